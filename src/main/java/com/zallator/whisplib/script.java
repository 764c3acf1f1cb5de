/*
 * Runs an XML script against a context document and produces new XML documents from it. execute
 * drives the whole run. It loads the script named by putName and dcf0.xml through GetDoc into the
 * shared whisp.openedDocument list, then reads Context values from the dcf. It builds the
 * $variable table in varName/varValue: built-in values first, then dcf, script and conditional
 * variables. It then collects function declarations and template names, turns each recordset
 * element into a new document via treewalk, and finally has BuildResult assemble ser0.srx before
 * whisp.saveList. Variable values are pasted into expressions as text, and whisp.xpath evaluates
 * an expression only when it contains an Operator character.
 */
package com.zallator.whisplib;

import android.location.Location;
import android.telephony.gsm.GsmCellLocation;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class script {

	/**
	 * Modes passed down through treewalk; only NODE_FOREACH changes how a row's attributes are
	 * evaluated.
	 */
	static int NODE_UNDEF = -1;
	static int NODE_ROOT = 0;
	static int NODE_IF = 1;
	static int NODE_FOREACH = 2;
	static int NODE_ROW = 2;

	/**
	 * Codes stored by putError and read back once by GetLastError.
	 */
	public static final int S_OK = 0;
	public static final int S_EMPTYNAME = 1;
	public static final int S_XMLFORMAT = 2;
	public static final int S_IOERROR = 3;
	public static final int S_XPATHNODES = 4;
	public static final int S_XPATHSTRING = 5;

	public static final String EXT = ".wsx";

	/**
	 * Set by putName; execute loads the script through GetDoc under filename.
	 */
	String processname = new String();
	String filename = new String();
	String dcfname = new String();
	File DirFile; // dossier de travail
	/**
	 * Set by init_env to a file URL built from whisp.Directory.
	 */
	String StrDirFile = new String();

	/**
	 * String forms are what variables hold; the _INT forms match after execute parses the
	 * variables with Integer.parseInt. For example, build-mode "0" gives iBuildMode 0, and
	 * BuildResult then emits no page.
	 */
	public static final String DISPLAY_MODE_HIDE = "0";
	public static final String DISPLAY_MODE_SHOW = "1";
	public static final String DISPLAY_MODE_NORMAL = "2";
	public static final String SERVICE_MODE_CONNECTED = "0";
	public static final String SERVICE_MODE_OFFLINE = "1";
	public static final String START_MODE_IHM = "0";
	public static final String START_MODE_SERVICE = "1";
	public static final String DISPLAY_STATUS_FOREGROUND = "0";
	public static final String DISPLAY_STATUS_BACKGROUND = "1";
	public static final String BUILD_MODE_NULLSERVICE = "0";
	public static final String BUILD_MODE_SERVICE = "1";
	public static final String BUILD_MODE_DIFFSERVICE = "2";
	public static final int DISPLAY_MODE_HIDE_INT = 0;
	public static final int DISPLAY_MODE_SHOW_INT = 1;
	public static final int DISPLAY_MODE_NORMAL_INT = 2;
	public static final int BUILD_MODE_NULLSERVICE_INT = 0;
	public static final int BUILD_MODE_SERVICE_INT = 1;
	public static final int BUILD_MODE_DIFFSERVICE_INT = 2;
	/**
	 * Read from the dcf Context element in execute.
	 */
	public int iCurPage;
	public int iPageInit;
	public int iPageMax;
	/**
	 * Prefix marking a reference to another document inside an expression, as in
	 * document('list0.xml')/xml/data/row. IsDocumentInselect extracts the name, and callers strip
	 * the whole document('...') part before evaluating the rest on that document.
	 */
	public static final String document = "document('";
	/**
	 * An expression containing any of these characters goes through XPath; otherwise its text is
	 * used literally. "Context/SerName" contains '/' and is evaluated, while "hello" is returned
	 * as is.
	 */
	String Operator = "()[].@,+-*/";
	int OperatorLength = Operator.length();
	/**
	 * Scratch fields reused by the execute loops; they hold only the last list or map read.
	 */
	NodeList oNodes;
	NamedNodeMap nnp;
	/**
	 * putError sets error and nothing clears it; errorCode is reset by GetLastError.
	 */
	boolean error = false;
	int errorCode = S_OK;

	/**
	 * oScript is the parsed script, used by treewalk and StringEvaluate when an expression names
	 * no document; oDcf is dcf0.xml.
	 */
	Document oScript;
	Document oDcf;
	/**
	 * Set at the end of execute from $page-goto, $build-mode and $display-mode, once all variables
	 * are final.
	 */
	public int iGotoPage;
	public int iTransacID;
	public int iSenderPage;
	public String sSerName = new String();
	public int iBuildMode;
	public int iDisplayMode;
	public int iRootNbPages;
	/**
	 * Template names indexed by their position attribute; BuildResult walks them in index order.
	 */
	public Vector<String> templates = new Vector<String>();

	/**
	 * Must run before execute, which loads filename. "main" gives filename "main.wsx", while
	 * dcfname is "dcf0.xml" whatever the name.
	 */
	boolean putName(String name) {
		if (name.length() == 0) {
			putError(S_EMPTYNAME);
			return false;
		}

		processname = name;
		filename = processname + EXT;
		dcfname = "dcf0.xml";

		return true;
	}

	/**
	 * Returns the last code and resets it to S_OK, so a second call sees S_OK unless a new error
	 * occurred; execute uses this to drop errors after each dcf variable.
	 */
	int GetLastError() {
		int errcode = errorCode;
		errorCode = S_OK;
		return errcode;
	}

	void putError(int errcode) {
		error = true;
		errorCode = errcode;
		System.out.println("error code : " + errorCode);
	}

	/**
	 * Returns -1 when the map is null, the attribute is missing or the value is not an integer.
	 */
	int GetIntAttributes(NamedNodeMap nodemanp, String attrname) {
		if (nodemanp != null && nodemanp.getNamedItem(attrname) != null) {
			String text = (nodemanp.getNamedItem(attrname)).getNodeValue();
			int value;
			try {
				// parseInt accepts no surrounding spaces, so a value " 3" falls into the catch and
				// yields -1.
				value = Integer.parseInt(text);
				return value;
			} catch (Exception e) {
				System.out.println(" exception " + e.getMessage());
				return -1;
			}
		}

		return -1;
	}

	/**
	 * Returns "" rather than null when the map or attribute is absent, so callers test length() ==
	 * 0.
	 */
	String GetStringAttributes(NamedNodeMap nodemanp, String attrname) {
		if (nodemanp != null && nodemanp.getNamedItem(attrname) != null) {
			return (nodemanp.getNamedItem(attrname)).getNodeValue();
		}

		return "";
	}

	/**
	 * Called first by execute.
	 */
	void init_env() {
		StrDirFile = "file://" + whisp.Directory;

	}

	/**
	 * Built-ins are defined before any script variable, so a script variable of the same name
	 * overwrites them through AffectVar. page-goto -1, build-mode service and display-mode normal
	 * act as defaults.
	 */
	void addLocalVariables() {
		// page-goto/build-mode/display-mode attention le type de ces variables
		// doit venir d'une source xml
		AffectVar("page-goto", "-1"); // vers aucune page
		AffectVar("build-mode", BUILD_MODE_SERVICE); // on attends le service
		AffectVar("display-mode", DISPLAY_MODE_NORMAL); // on affiche la page
		AffectVar("start-mode", whisp.startMode);
		AffectVar("service-mode", whisp.connectedMode);
		if (whisp.foreground)
			AffectVar("focus-mode", DISPLAY_STATUS_FOREGROUND);
		else
			AffectVar("focus-mode", DISPLAY_STATUS_BACKGROUND);

		// Date, Time and GetTimeValue all come from one instant; GetTimeValue is its millisecond
		// count.
		Date currDate = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

		String dateDate = dateFormat.format(currDate.getTime());
		String timeDate = timeFormat.format(currDate.getTime());
		AffectVar("Date", dateDate);
		AffectVar("Time", timeDate);
		AffectVar("GetTimeValue", Long.toString(currDate.getTime()));

		// Only a GSM cell location yields cell data; another location type or no telephony manager
		// gives NA fields.
		GsmCellLocation location = null;
		if (whisp.telephonyManager != null && whisp.telephonyManager.getCellLocation() instanceof GsmCellLocation)
			location = (GsmCellLocation) whisp.telephonyManager.getCellLocation();
		else
			location = null;

		if (location != null) {
			String networkOperator = whisp.telephonyManager.getNetworkOperator();
			// The operator string is split after three characters: "12345" gives mcc "123" and mnc
			// "45".
			String mcc = networkOperator.substring(0, 3);
			String mnc = networkOperator.substring(3);
			int cid = location.getCid();
			AffectVar("CellId", "CellId|time=" + dateDate + "T" + timeDate + "|mnc=" + mnc + "|mcc=" + mcc + "|lac="
					+ location.getLac() + "|cid=" + cid);
		} else {
			AffectVar("CellId", "CellId|time=" + dateDate + "T" + timeDate + "|mnc=NA|mcc=NA|lac=NA|cid=NA");
		}

		// Uses the last fix of the "gps" provider and formats that fix's own timestamp; with no
		// fix, NA fields carry the current date and time.
		Location lastKnownLocation = null;
		if (whisp.mLocationManager != null)
			lastKnownLocation = whisp.mLocationManager.getLastKnownLocation("gps");

		if (lastKnownLocation != null) {
			Date date = new Date(lastKnownLocation.getTime());
			AffectVar("GeolocGPS", "GPS|time=" + dateFormat.format(date.getTime()) + "T" + timeFormat.format(date.getTime()) + "|lat="
					+ lastKnownLocation.getLatitude() + "|long=" + lastKnownLocation.getLongitude() + "|altitude="
					+ lastKnownLocation.getAltitude() + "|speed=" + lastKnownLocation.getSpeed());
		} else {
			AffectVar("GeolocGPS", "GPS|time=" + dateDate + "T" + timeDate + "|lat=NA|long=NA|altitude=NA|speed=NA");
		}

		if (whisp.GetNetworkConnectivity())
			AffectVar("Connectivity", "1");
		else
			AffectVar("Connectivity", "0");
	}

	/**
	 * Returns the index of the entry with exactly this filename, or -1; nothing is loaded.
	 */
	static int FindDoc(String nomfichier) {
		int i = 0;
		while (i < whisp.openedDocument.size()) {
			if (whisp.openedDocument.elementAt(i).filename.equals(nomfichier))
				break;

			i++;
		}
		if (i >= whisp.openedDocument.size())
			return -1;

		return i;
	}

	/**
	 * si il est déjà chargé en mémoire on le parse sinon on le charge et on le
	 * parse...
	 */
	static int GetDoc(String nomfichier) {
		// An entry whose doc was dropped is parsed again. An unknown name is loaded, parsed and
		// appended, so the returned i, equal to the former size, is the new entry's index.
		int i = 0;
		while (i < whisp.openedDocument.size()) {
			if (whisp.openedDocument.elementAt(i).filename.equals(nomfichier)) {
				if (whisp.openedDocument.elementAt(i).doc == null) {
					whisp.openedDocument.elementAt(i).parseFileInit();
				}
				return i;
			}
			i++;
		}
		scriptfile doc = new scriptfile();
		doc.loadFileInit(nomfichier);
		doc.parseFileInit();
		whisp.openedDocument.addElement(doc);

		return i;
	}

	/**
	 * retourne un Document
	 */
	static Document OpenDoc(String nomfichier) {
		// Unlike GetDoc, an already open entry is parsed again through parseFileInit on every
		// call, and that result is returned.
		int i = 0;
		while (i < whisp.openedDocument.size()) {
			if (whisp.openedDocument.elementAt(i).filename.equals(nomfichier)) {
				// on a trouve le document ouvert on retourne son handle
				return whisp.openedDocument.elementAt(i).parseFileInit();
			}
			i++;
		}
		// on la cherche dans le dossier et on la charge
		scriptfile docfile = new scriptfile();
		docfile.loadFileInit(nomfichier);
		Document doc = docfile.parseFileInit();

		whisp.openedDocument.addElement(docfile);

		return doc;
	}

	// Variables
	Vector<String> varName = new Vector<String>();
	/**
	 * Parallel vectors: varName holds "$"-prefixed names, and the value at the same index sits in
	 * varValue. Insertion order sets the order of substitution.
	 */
	Vector<String> varValue = new Vector<String>();

	/**
	 * functions hold declarations named "package:function"; packageName holds each distinct
	 * package prefix once.
	 */
	Vector<Function> functions = new Vector<Function>();
	Vector<String> packageName = new Vector<String>();

	/**
	 * Expects the stored form with its leading "$".
	 */
	int FindVar(String var) {
		int i = 0;
		while (i < varName.size()) {
			if (varName.elementAt(i).equals(var)) {
				return i;
			}
			i++;
		}
		return -1;
	}

	/**
	 * cherche la variable sinon la cree
	 */
	boolean AffectVar(String var, String value) {
		if (var.length() == 0)
			return false;

		// Callers pass bare names: "Date" is stored as "$Date".
		var = "$" + var;

		int i = FindVar(var);

		// A value referencing a document is replaced by evaluating the rest on that document:
		// "document('list0.xml')/xml/data/row[1]/@id" evaluates "/xml/data/row[1]/@id" on
		// list0.xml.
		String documentname = IsDocumentInselect(value);
		if (documentname != null) {
			int index;

			index = GetDoc(documentname);
			Document doc = whisp.openedDocument.elementAt(index).doc;
			value = EvaluateString(doc, replace(value, document + documentname + "')", ""));
		}

		// Returns true only for a new variable; updating an existing one returns false.
		if (i == -1) {
			varName.add(var);
			varValue.add(value);
		} else {
			varValue.set(i, value);
			return false;
		}
		return true;
	}

	/**
	 * retourne la liste des noeuds correspondant a l'expression xpath
	 */
	NodeList FindNodes(Document document, String xpathExp) {
		// On a malformed expression, records S_XPATHNODES and returns null, so callers check for
		// null.
		try {
			return (NodeList) whisp.xpath.evaluate(xpathExp, document, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			putError(S_XPATHNODES);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * On an XPath error this version returns the expression text itself.
	 */
	String EvaluateString(Document document, String xpathExp) {
		try {
			if (xpathExp.length() > 0) {
				int i = 0;
				boolean eval = false;
				while (i < OperatorLength) {
					if (xpathExp.indexOf(Operator.charAt(i)) != -1) {
						eval = true;
						break;
					}
					i++;
				}
				if (eval) {
					return (String) whisp.xpath.evaluate(xpathExp, document, XPathConstants.STRING);
				}
			}
			return xpathExp;
		} catch (XPathExpressionException e) {
			putError(S_XPATHSTRING);
			System.out.println("Erreur evaluate " + xpathExp);
			e.printStackTrace();
		}
		return xpathExp;
	}

	String EvaluateString(Element e, String xpathExp) {

		try {
			if (xpathExp.length() > 0) {
				int i = 0;
				boolean eval = false;
				while (i < OperatorLength) {
					if (xpathExp.indexOf(Operator.charAt(i)) != -1) {
						eval = true;
						break;
					}
					i++;
				}
				if (eval) {
					return (String) whisp.xpath.evaluate(xpathExp, e, XPathConstants.STRING);
				}
			}
			return xpathExp;
		} catch (XPathExpressionException ex) {
			putError(S_XPATHSTRING);
			ex.printStackTrace();
		}
		return "";
	}

	boolean EvaluateBool(Document document, String xpathExp) {
		try {
			// With $page-goto = -1, "$page-goto >= 0" becomes "'-1' >= 0", which XPath compares as
			// numbers, giving false. An empty test or an XPath error also gives false.
			xpathExp = SubstituteVar(xpathExp);
			if (xpathExp.length() == 0)
				return false;
			return (Boolean) whisp.xpath.evaluate(xpathExp, document, XPathConstants.BOOLEAN);
		} catch (XPathExpressionException e) {
			putError(S_XPATHSTRING);
			e.printStackTrace();
		}
		return false;
	}

	int EvaluateInt(Document document, String xpathExp) {
		try {
			// Empty text counts as 0. Text with operators is evaluated to a string first, and text
			// that does not parse as an integer gives 0: "7" gives 7, and "Context/PageInit"
			// giving "" yields 0.
			if (xpathExp.length() > 0) {
				int i = 0;
				boolean eval = false;
				while (i < OperatorLength) {
					if (xpathExp.indexOf(Operator.charAt(i)) != -1) {
						eval = true;
						break;
					}
					i++;
				}
				if (eval) {
					xpathExp = (String) whisp.xpath.evaluate(xpathExp, document, XPathConstants.STRING);
				}
			} else {
				xpathExp = "0";
			}

			try {
				return Integer.parseInt(xpathExp);
			} catch (Exception e) {
				return 0;
			}

		} catch (XPathExpressionException e) {
			putError(S_XPATHSTRING);
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Remplace toutes les occurences de @p patron dans @p text par @p by
	 */
	public String replace(String text, String patron, String by) {
		// Matches are replaced left to right without overlap: replace("aaa", "aa", "b") gives
		// "ba".
		int i = 0;
		StringBuffer sb = new StringBuffer();

		while (true) {
			int j = text.indexOf(patron, i);
			if (j < 0) {
				sb.append(text.substring(i));
				return sb.toString();
			}
			sb.append(text.substring(i, j));
			sb.append(by);
			i = j + patron.length();
		}
	}

	/**
	 * Dump sur la console les variables
	 */
	void DumpVariable(String name, String value) {
		System.out.println("variable : " + name + " value :" + value);
	}

	void DumpAllVariables() {
		int i = 0;
		while (i < varName.size()) {
			String name;
			String value;
			name = varName.elementAt(i);
			value = varValue.elementAt(i);
			i++;
		}
	}

	/**
	 * Substitue les variables par leur valeur
	 */
	String SubstituteVar(String content) {
		// Each value is wrapped in single quotes unless it already starts with one, making it an
		// XPath string literal. With $name = abc, "concat($name,'x')" becomes "concat('abc','x')".
		// The loop stops once no '$' remains.
		String name;
		String value;
		int i = 0;
		while (i < varName.size()) {
			name = varName.elementAt(i);
			value = varValue.elementAt(i);

			// An empty value becomes "''".
			if (value.length() <= 0 || value.charAt(0) != '\'')
				value = "'" + value + "'";

			content = replace(content, name, value);
			if (content.indexOf("$") == -1)
				break;
			i++;
		}

		return content;

	}

	/**
	 * Substitue les variables par leur valeur
	 */
	String SubstituteContent(String content) {
		// Same walk as SubstituteVar but inserts raw values, for plain text such as the Object
		// contents in BuildResult.
		String name;
		String value;
		int i = 0;

		while (i < varName.size()) {
			name = varName.elementAt(i);
			value = varValue.elementAt(i);

			content = replace(content, name, value);
			if (content.indexOf("$") == -1)
				break;
			i++;
		}

		return content;

	}

	String StringEvaluate(String xpathExp) {

		if (xpathExp.length() == 0)
			return "";

		// Quoted substitution is used only to decide whether the result needs XPath.
		String tmp = SubstituteVar(xpathExp);

		int i = 0;
		boolean eval = false;
		while (i < OperatorLength) {
			if (tmp.indexOf(Operator.charAt(i)) != -1) {
				eval = true;
				break;
			}
			i++;
		}

		// With $name = abc, "$name" becomes "'abc'", which has no operator character, so the
		// unquoted substitution "abc" is returned. "concat($name,'x')" instead goes to XPath and
		// yields "abcx".
		if (!eval) {
			return SubstituteContent(xpathExp);
		}

		// A referenced document is evaluated without its document('...') prefix; otherwise the
		// expression runs against the script itself.
		String documentname = IsDocumentInselect(tmp);
		if (documentname != null) {
			int index;
			index = GetDoc(documentname);
			Document doc = whisp.openedDocument.elementAt(index).doc;
			return EvaluateString(doc, replace(tmp, document + documentname + "')", ""));
		} else {
			return EvaluateString(oScript, tmp);
		}

	}

	/**
	 * The parameter shadows the field, hence script.this. An unknown $name yields "", and text
	 * without a leading "$" comes back unchanged: "7" gives "7".
	 */
	String GetVarValue(String varName) {
		int i = 0;
		if (varName.indexOf("$") == 0) {
			while (i < script.this.varName.size()) {
				if (script.this.varName.elementAt(i).equals(varName)) {
					return script.this.varValue.elementAt(i);
				}
				i++;
			}
			// on a pas trouve on retourne la chaine vide
			varName = "";
		}
		return varName;
	}

	/**
	 * retourne une chaine contenant le nom du document s'il y a une reference a
	 * un document et retourne NULL dans le cas contraire
	 */
	String IsDocumentInselect(String Str) {
		// "document('list0.xml')/a" yields "list0.xml"; the name ends at the first "')" after the
		// prefix.
		int index = Str.indexOf(document);

		if (index == -1)
			return null;
		Str = Str.substring(index + document.length());
		int iindex = Str.indexOf("')");
		return Str.substring(0, iindex);
	}

	/**
	 * Compares against the full "package:function" name built in execute.
	 */
	int GetFunctionIndex(String functionName) {
		int i = 0;
		while (i < script.this.functions.size()) {
			if (functionName.equals(script.this.functions.elementAt(i).nameFunction)) {
				return i;
			}
			i++;
		}
		// on a pas trouve on retourne -1
		return -1;
	}

	/**
	 * Compares against the stored form, which ends with ":".
	 */
	int GetPackageIndex(String packageName) {
		int i = 0;
		while (i < script.this.packageName.size()) {
			if (packageName.equals(script.this.packageName.elementAt(i))) {
				return i;
			}
			i++;
		}
		// on a pas trouve on retourne -1
		return -1;
	}

	/**
	 * Serializes a whole document with indentation and an XML declaration.
	 */
	public String DocumentToString(Document doc) throws DatatypeConfigurationException {
		TransformerFactory transfac = null;
		Transformer trans = null;
		try {
			transfac = TransformerFactory.newInstance();
			try {
				trans = transfac.newTransformer();
			} catch (TransformerConfigurationException e) {
				e.printStackTrace();
			}
		} catch (TransformerFactoryConfigurationError e) {
			e.printStackTrace();
		}

		trans.setOutputProperty(OutputKeys.INDENT, "yes");
		StringWriter sw = new StringWriter();
		StreamResult result = new StreamResult(sw);
		DOMSource source = new DOMSource(doc);
		try {
			trans.transform(source, result);
		} catch (TransformerException e) {
			e.printStackTrace();
		}
		String xmlString = result.getWriter().toString();

		return xmlString;
	}

	/**
	 * Serializes a single node without the XML declaration.
	 */
	private String nodeToString(Node node) {
		StringWriter sw = new StringWriter();
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.transform(new DOMSource(node), new StreamResult(sw));
		} catch (TransformerException te) {
			System.out.println("nodeToString Transformer Exception");
		}
		return sw.toString();
	}

	/**
	 * Copies the structure under source into rows appended to doc, the data element of docResult.
	 * refdoc is the node selected by the enclosing for-each, and mode tells how the parent reached
	 * source. Returns false when an if test fails or a for-each names no document.
	 */
	boolean treewalk(Node source, Node refdoc, Element doc, Document docResult, int mode) {
		int newmode = NODE_UNDEF;
		if (source.hasChildNodes()) {
			NodeList list2 = source.getChildNodes();
			// The test is evaluated on the script after variable substitution; a false test
			// returns before any child is visited, so nothing inside it is produced.
			if (source.getNodeName().equals("if")) {
				Element main = (Element) source;
				String test = main.getAttribute("test");
				if (!this.EvaluateBool(this.oScript, test)) {
					return false;
				}
				newmode = NODE_IF;
				list2 = source.getChildNodes();
			} else if (source.getNodeName().equals("for-each")) {
				NodeList children = source.getChildNodes();
				NamedNodeMap nno = source.getAttributes();
				String select = GetStringAttributes(nno, "select");
				String documentname = IsDocumentInselect(select);
				if (documentname != null) {
					int index;
					index = GetDoc(documentname);
					Document doc2 = whisp.openedDocument.elementAt(index).doc;
					select = replace(select, document + documentname + "')", "");
					// Variables in the select are substituted after the document reference has
					// been stripped.
					select = SubstituteVar(select);
					NodeList list = this.FindNodes(doc2, select);
					// Every child is visited once per selected node, with that node as refdoc; 3
					// selected nodes and one row child give 3 rows. Text children have no children
					// and are not rows, so they produce nothing.
					for (int i = 0; i < list.getLength(); i++) {
						for (int j = 0; j < children.getLength(); j++) {
							treewalk(children.item(j), list.item(i), doc, docResult, NODE_FOREACH);
						}
					}
					return true;
				} else {
					return false;
				}
			}
			// Other containers recurse into element children with NODE_IF or NODE_UNDEF. Rows
			// deeper than the direct children of a for-each are therefore evaluated on the script,
			// not on the selected node.
			for (int i = 0; i < list2.getLength(); i++) {
				if (list2.item(i).getNodeType() == Node.ELEMENT_NODE)
					treewalk(list2.item(i), refdoc, doc, docResult, newmode);
			}
		} else {
			// creation d'un element
			if (source.getNodeName().equals("row")) {
				Element main = docResult.createElement("row");
				// In for-each mode, name="@id" on a selected <item id="4"/> gives "4"; text
				// without operator characters stays literal.
				if (mode == NODE_FOREACH) {
					NamedNodeMap attributes = source.getAttributes();

					for (int i = 0; i < attributes.getLength(); i++) {
						Node item = attributes.item(i);
						String name = item.getNodeName();
						String value = item.getNodeValue();
						value = SubstituteVar(value);
						value = EvaluateString((Element) refdoc, value);
						main.setAttribute(name, value);
					}
				} else {
					Element me = (Element) source;
					NamedNodeMap attributes = me.getAttributes();
					for (int i = 0; i < attributes.getLength(); i++) {
						Node item = attributes.item(i);
						String name = item.getNodeName();
						String value = item.getNodeValue();
						value = SubstituteVar(value);
						value = EvaluateString(oScript, value);
						main.setAttribute(name, value);
					}
				}
				doc.appendChild(main);
			}
		}
		return true;
	}

	/**
	 * Returns false when the script or dcf0.xml has no parsed document. Every later step relies on
	 * the variables defined before it.
	 */
	boolean execute() throws ParserConfigurationException, SAXException, IOException {
		init_env();
		int index = 0;
		index = GetDoc(filename);
		// Kept in oScript for treewalk, StringEvaluate and the template scan.
		Document main = this.oScript = whisp.openedDocument.elementAt(index).doc;
		if (main == null) {
			return false;
		}
		// chargement du dcf
		index = GetDoc("dcf0.xml");
		Document dcf = whisp.openedDocument.elementAt(index).doc;
		this.oDcf = dcf;
		if (dcf == null) {
			return false;
		}
		// Integer values become 0 when the Context entry is missing or not numeric.
		sSerName = this.EvaluateString(dcf, "Context/SerName");
		iPageInit = this.EvaluateInt(oDcf, "Context/PageInit");
		iPageMax = this.EvaluateInt(oDcf, "Context/PageMax");
		iRootNbPages = this.EvaluateInt(oDcf, "Context/RootNbPages");

		iCurPage = this.EvaluateInt(oDcf, "Context/CurPage");
		iSenderPage = this.EvaluateInt(oDcf, "Context/SenderID");
		iTransacID = this.EvaluateInt(oDcf, "Context/TransacID");

		/* variables constantes */
		addLocalVariables();

		NodeList list = this.FindNodes(main, "//script/function");
		if (list != null) {
			int i = 0;
			while (i < list.getLength()) {
				if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
					Element function = (Element) list.item(i);
					nnp = function.getAttributes();
					Function func = new Function();
					func.nameFunction = GetStringAttributes(nnp, "function-name");
					func.nameFile = GetStringAttributes(nnp, "package-filename");
					// The colon is appended before lookup: package "ui" and function "show" give
					// "ui:show".
					func.namePackage = GetStringAttributes(nnp, "package-name") + ":";
					if (GetPackageIndex(func.namePackage) == -1)
						packageName.add(func.namePackage);
					func.nameFunction = func.namePackage + func.nameFunction;
					String strType = GetStringAttributes(nnp, "package-type");
					// Any other package-type leaves typePackage at its initial value.
					if (strType.equals("script"))
						func.typePackage = Function.TYPE_SCRIPT;
					else if (strType.equals("lib"))
						func.typePackage = Function.TYPE_LIB;
					else if (strType.equals("service")) func.typePackage = Function.TYPE_SERVICE;

					// Any "as" other than "string", missing included, means INT.
					strType = GetStringAttributes(nnp, "as");
					if (strType.equals("string"))
						func.typeRet = Function.STRING;
					else
						func.typeRet = Function.INT;

					if (function.hasChildNodes()) {
						// recherche des parametres
						NodeList list2 = function.getChildNodes();
						int k = 0;
						while (k < list2.getLength()) {
							if (list2.item(k).getNodeType() == Node.ELEMENT_NODE) {
								if (list2.item(k).getNodeName().equals("param")) {
									parameter param = new parameter();
									Element paramElement = (Element) list2.item(k);
									param.name = paramElement.getAttribute("name");
									String str = paramElement.getAttribute("as");
									if (str.equals("string"))
										param.Type = Function.STRING;
									else
										param.Type = Function.INT;

									func.paramsCall.add(param);
								}
							}
							k++;
						}
					}
					functions.add(func);
				}
				i++;
			}
		}

		// chargement des templates
		oNodes = oScript.getElementsByTagName("template");
		templates.setSize(oNodes.getLength());

		int i = 0;
		while (i < oNodes.getLength()) {
			String str;
			nnp = ((Element) oNodes.item(i)).getAttributes();
			int iNum = GetIntAttributes(nnp, "position");
			str = GetStringAttributes(nnp, "name");
			templates.setElementAt(str, iNum);
			i++;
		}

		// chargement des variables externes
		list = this.FindNodes(main, "//script/dcf/variable");
		if (list != null) {
			int i2 = 0;
			while (i2 < list.getLength()) {
				nnp = ((Element) list.item(i2)).getAttributes();
				String name = GetStringAttributes(nnp, "name");
				if (name.length() > 0) {
					String attr = GetStringAttributes(nnp, "select");
					String value = this.EvaluateString(dcf, attr);
					GetLastError();
					AffectVar(name, value);// on definit sa valeur ou on la
											// recupere
				}
				i2++;
			}
		}

		// chargement des variables
		list = this.FindNodes(main, "//script/variable");
		if (list != null) {
			int i2 = 0;
			while (i2 < list.getLength()) {
				nnp = ((Element) list.item(i2)).getAttributes();
				String vname = GetStringAttributes(nnp, "name");
				String vvalue = GetStringAttributes(nnp, "select");
				vvalue = StringEvaluate(vvalue);
				AffectVar(vname, vvalue);
				i2++;
			}
		}

		// chargement des variables en fonction d'une condition
		list = this.FindNodes(main, "//script/if");
		if (list != null) {
			int i2 = 0;
			while (i2 < list.getLength()) {
				Element condition = (Element) list.item(i2);
				nnp = condition.getAttributes();
				String teststr = GetStringAttributes(nnp, "test");
				if (this.EvaluateBool(main, teststr)) {
					NodeList l = condition.getChildNodes();
					int t = 0;
					while (t < l.getLength()) {
						if (l.item(t).getNodeType() == Node.ELEMENT_NODE) {
							Element e = (Element) l.item(t);
							NamedNodeMap nnpt = e.getAttributes();
							String vname = GetStringAttributes(nnpt, "name");
							String vvalue = GetStringAttributes(nnpt, "select");
							vvalue = StringEvaluate(vvalue);
							AffectVar(vname, vvalue);

						}
						t++;
					}
				}
				i2++;
			}
		}

		// on execute les recordset....
		oNodes = oScript.getElementsByTagName("recordset");
		i = 0;
		while (i < oNodes.getLength()) {
			int sourcetype = -1;
			if (oNodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				nnp = ((Element) oNodes.item(i)).getAttributes();

				String name = GetStringAttributes(nnp, "name");
				sourcetype = GetIntAttributes(nnp, "type");
				index = GetDoc(name + "0.xml");
				// creation du document
				Element root;
				Document docResult;
				docResult = whisp.dBuilder.newDocument();
				docResult.setXmlVersion("1.0");
				docResult.setXmlStandalone(true);
				root = docResult.createElement("xml");
				docResult.appendChild(root);
				Element data = docResult.createElement("data");
				root.appendChild(data);

				treewalk(oNodes.item(i), null, data, docResult, -1);
				whisp.openedDocument.elementAt(index).modified = true;
				whisp.openedDocument.elementAt(index).doc = null;
				whisp.openedDocument.elementAt(index).doc = docResult;

				if (whisp.debugMode)
					whisp.openedDocument.elementAt(index).origine = scriptfile.SDCARD;
				else
					whisp.openedDocument.elementAt(index).origine = scriptfile.INTERNAL;
			}
			i++;
		}

		System.out.println("contenu des variable page-goto " + GetVarValue("$page-goto") + " $build-mode " + GetVarValue("$build-mode") + " $display-mode " + GetVarValue("$display-mode"));
		// These always exist from addLocalVariables but must hold integer text here, since
		// Integer.parseInt throws NumberFormatException otherwise.
		iGotoPage = Integer.parseInt(GetVarValue("$page-goto"));
		iBuildMode = Integer.parseInt(GetVarValue("$build-mode"));
		iDisplayMode = Integer.parseInt(GetVarValue("$display-mode"));
		System.out.println(" fin script pagegoto " + iGotoPage);

		// Runs after the variables are final, because it substitutes them into the Object text.
		BuildResult();
		whisp.saveList();
		return true;
	}

	/**
	 * Builds the result service ser0.srx (saved by saveList): the pages of the templates, in
	 * position order, numbered from Context/PageInit on, their objects' $variables replaced by
	 * their values. Build mode 0 gives no page. The entry page is page-goto, or the first page.
	 */
	void BuildResult() {
		Document res = whisp.dBuilder.newDocument();
		res.setXmlStandalone(true);
		Element service = res.createElement("Service");
		service.setAttribute("Creator", processname);
		res.appendChild(service);
		service.appendChild(res.createElement("ProcessInstr"));
		Element ident = res.createElement("Identifier");
		ident.setAttribute("ServiceName", sSerName);
		service.appendChild(ident);
		Element structure = res.createElement("Structure");
		service.appendChild(structure);
		int nbPages = 0;
		// In build mode 0 the loop never runs, so Structure stays empty with NumberOfPages 0.
		for (int t = 0; t < templates.size() && iBuildMode != BUILD_MODE_NULLSERVICE_INT; t++) {
			NodeList pages = whisp.openedDocument.elementAt(GetDoc(templates.elementAt(t))).doc.getElementsByTagName("Page");
			for (int p = 0; p < pages.getLength(); p++, nbPages++) {
				// A deep import copies the page into res and leaves the template document
				// untouched.
				Element page = (Element) res.importNode(pages.item(p), true);
				page.setAttribute("PageIndex", "" + (iPageInit + nbPages));
				NodeList objects = page.getElementsByTagName("Object");
				for (int o = 0; o < objects.getLength(); o++) {
					String content = SubstituteContent(objects.item(o).getTextContent());
					// Everything before the first comma becomes the page index. With iPageInit 10,
					// the second page overall turns "0,$Time" into "11," followed by the time.
					objects.item(o).setTextContent((iPageInit + nbPages) + content.substring(content.indexOf(',')));
				}
				structure.appendChild(page);
			}
		}
		// With no page built and page-goto -1, PageInit becomes -1.
		structure.setAttribute("PageInit", "" + ((iGotoPage >= 0 || nbPages == 0) ? iGotoPage : iPageInit));
		structure.setAttribute("NumberOfPages", "" + nbPages);
		// The result replaces the ser0.srx entry's document, and modify() flags the entry.
		int index = GetDoc("ser0.srx");
		whisp.openedDocument.elementAt(index).doc = res;
		whisp.openedDocument.elementAt(index).modify();
	}

	boolean DoEval(String var) {
		return true;
	}
}

/*
 * Runs script.execute on small .wsx bodies in a fresh temporary folder set as whisp.Directory,
 * with a context file dcf0.xml and a two-page template t.srx written first. Each test then parses
 * the written ser0.srx or recordset file to check the result. run wraps a body in a script element
 * and asserts that it executes. The whisp statics are set in setUp, so each test starts from its
 * own folder.
 */
package com.zallator.whisplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.nio.file.Files;

/**
 * The script engine (script.execute): variables, conditions, templates, recordsets and the result
 * ser0.srx that it leaves in whisp.Directory.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptTest
{
	/**
	 * Sender 7 and PageInit 2; form field 3 holds Bob.
	 */
	static final String DCF = "<Context><SerName>demo</SerName><PageInit>2</PageInit><SenderID>7</SenderID>"
			+ "<Form><Field FieldID='3' Value='Bob'/></Form></Context>";
	/**
	 * Template pages 0 and 1 take their object text from $greeting and $plain.
	 */
	static final String TEMPLATE = "<Service Creator='t'><ProcessInstr/><Identifier ServiceName='t'/>"
			+ "<Structure PageInit='0' NumberOfPages='2'>"
			+ "<Page PageIndex='0' NumberOfObjects='1'><Object>0,1,**X*$greeting*</Object></Page>"
			+ "<Page PageIndex='1' NumberOfObjects='1'><Object>1,1,**X*$plain*</Object></Page></Structure></Service>";

	File dir;

	@Before
	public void setUp() throws Exception
	{
		dir = Files.createTempDirectory("wsx").toFile();
		whisp.Directory = dir + File.separator;
		whisp.debugMode = true;
		whisp.propriete_script = "On";
		whisp.openedDocument.clear();
		whisp.init_script();
		write("dcf0.xml", DCF);
		write("t.srx", TEMPLATE);
	}

	void write(String name, String text) throws Exception
	{
		Files.write(new File(dir, name).toPath(), text.getBytes("UTF-8"));
	}

	Document read(String name) throws Exception
	{
		return whisp.dBuilder.parse(new File(dir, name));
	}

	script run(String body) throws Exception
	{
		write("p.wsx", "<script>" + body + "</script>");
		script s = new script();
		assertTrue(s.putName("p"));
		assertTrue(s.execute());
		// Cleared after each run as setUp does before the first, so a second run sees the same
		// starting state.
		whisp.openedDocument.clear();
		return s;
	}

	@Test
	public void variablesConditionsAndTemplatesMakeTheResult() throws Exception
	{
		// who is Bob from field 3, greeting concatenates, plain substitutes $who inside literal
		// text, the Bob test sets page-goto to 3, and the Al test is false so build-mode keeps its
		// default.
		script s = run("<dcf><variable name='who' select=\"Context/Form/Field[@FieldID='3']/@Value\"/></dcf>"
				+ "<variable name='greeting' select=\"concat('Hello ', $who)\"/>"
				+ "<variable name='plain' select='bye $who'/>"
				+ "<if test=\"$who = 'Bob'\"><set name='page-goto' select='3'/></if>"
				+ "<if test=\"$who = 'Al'\"><variable name='build-mode' select='0'/></if>"
				+ "<template name='t.srx' position='0'/>");
		assertEquals(7, s.iSenderPage);
		assertEquals(3, s.iGotoPage);
		Element structure = (Element) read("ser0.srx").getElementsByTagName("Structure").item(0);
		// PageInit takes page-goto 3; template pages 0 and 1 come out as 2 and 3, starting from
		// the context PageInit 2 in this run, and each object's prefix follows its page.
		assertEquals("3", structure.getAttribute("PageInit"));
		assertEquals("2", structure.getAttribute("NumberOfPages"));
		NodeList pages = structure.getElementsByTagName("Page");
		assertEquals("2", ((Element) pages.item(0)).getAttribute("PageIndex"));
		assertEquals("3", ((Element) pages.item(1)).getAttribute("PageIndex"));
		NodeList objects = structure.getElementsByTagName("Object");
		assertEquals("2,1,**X*Hello Bob*", objects.item(0).getTextContent());
		assertEquals("3,1,**X*bye Bob*", objects.item(1).getTextContent());
		// the context file is kept too
		assertEquals("demo", read("dcf0.xml").getElementsByTagName("SerName").item(0).getTextContent());
	}

	@Test
	public void buildModeZeroGivesNoPageAndTheEntryIsPageGoto() throws Exception
	{
		// With build-mode 0 the result holds no page, and PageInit is page-goto 1.
		run("<variable name='build-mode' select='0'/><variable name='page-goto' select='1'/>"
				+ "<template name='t.srx' position='0'/>");
		Element structure = (Element) read("ser0.srx").getElementsByTagName("Structure").item(0);
		assertEquals("1", structure.getAttribute("PageInit"));
		assertEquals("0", structure.getAttribute("NumberOfPages"));
	}

	@Test
	public void recordsetRowsAreKeptForTheNextRun() throws Exception
	{
		// n is the current row count plus 1; the for-each copies each old row, the late row is
		// added only past 5, and one new row is appended. From an empty data element the first run
		// writes row 1, and the second copies it and adds row 2.
		String body = "<variable name='n' select=\"count(document('visits0.xml')/xml/data/row) + 1\"/>"
				+ "<recordset name='visits' type='0'>"
				+ "<for-each select=\"document('visits0.xml')/xml/data/row\"><row n='@n'/></for-each>"
				+ "<if test='$n &gt; 5'><row n='late'/></if>"
				+ "<row n='string($n)'/></recordset>";
		write("visits0.xml", "<xml><data/></xml>");
		run(body);
		run(body);
		NodeList rows = read("visits0.xml").getElementsByTagName("row");
		assertEquals(2, rows.getLength());
		assertEquals("1", ((Element) rows.item(0)).getAttribute("n"));
		assertEquals("2", ((Element) rows.item(1)).getAttribute("n"));
	}

	@Test
	public void optionalAttributesMayBeLeftOut() throws Exception
	{
		script s = run("<function function-name='f' package-name='p' package-filename='p.wsx'/>"
				+ "<recordset name='r'><row n='1'/></recordset>");
		// Without a return type the function gets Function.INT, and a recordset without type still
		// runs.
		assertEquals(Function.INT, s.functions.elementAt(0).typeRet);
	}

	@Test
	public void aMissingScriptFails() throws Exception
	{
		script s = new script();
		assertTrue(s.putName("none"));
		// No none.wsx exists, so execute fails, while an empty name is refused by putName itself.
		assertFalse(s.execute());
		assertFalse(new script().putName(""));
	}
}

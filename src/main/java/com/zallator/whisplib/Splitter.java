/*
 * Builds static lookup tables that map a requested font family, style and pixel size to a typeface
 * and to the largest text size whose line height fits in that many pixels, then answers those
 * lookups. initfontsize fills fontdesc, fontfamilly and specfontsizes from the optional
 * fonts/fonts.xml catalog and from two built-in families, the system default and monospace. The
 * constructor and both getBestFont overloads call it first while init_table_fontsize is false.
 * getBestFont hands its chosen typefaces back through the shared static fields currentTypeface,
 * linkTypeface and currentlinear, so callers read them right after the call. Text splitting itself
 * goes through two native methods.
 */
package com.zallator.whisplib;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;


public class Splitter
{
	// static elements
	
	static final int DEFAULT_SIZE_FONT = 18;

	/**
	 * Number of families getBestFont searches: slot 0 plus one per parsed catalog font. It stays 1
	 * without a usable catalog, which makes getBestFont take its two-built-in-family path.
	 */
	static int nbavailablefonts = 1;
	
	static Typeface  linkTypeface; // typeface used to stroke the link
	static Typeface  currentTypeface; // typeface used to stroke the body of the text
	/**
	 * Copied from the matched catalog family's LINEAR attribute and reset to false at the start of
	 * every getBestFont call.
	 */
	static boolean   currentlinear = false;
	/**
	 * Family names indexed like fontdesc. Slot 0 is "default", and catalog names are stored with
	 * the "fonts/" prefix added in initfontsize, so a catalog family matches only a Family string
	 * that includes that prefix.
	 */
	static String    fontfamilly[];
	/**
	 * Slot 0 is the built-in default family. Slot 1 is the built-in monospace family unless a
	 * catalog family occupies it; catalog families fill slots 1 onward.
	 */
	static FontDescription fontdesc[];
	/**
	 * While parsing it is the next free slot (it starts at 1); afterwards it is the count of
	 * filled slots including slot 0.
	 */
	static int       nbfonts = 0;

	public static final String FONTS_CATALOG = "fonts.xml";
	public static final String EXT_FONT=".ttf";

	/**
	 * Exclusive upper bound for requested sizes and the length of specfontsizes' third dimension,
	 * so valid sizes run from 0 to 255.
	 */
	static final int MAX_FONTSIZE=256; 
	
	// specfontsizes[index_famille][index_style][index_taille]
	// TODO: maybe replace by a hash table
	static int    specfontsizes[][][];
	/**
	 * Set only on the last step of initfontsize. An XPath error makes it return early with this
	 * still false, so the next caller runs the whole initialisation again.
	 */
	static boolean init_table_fontsize = false; 
	
	
	TokenViewStatus status;
	int maxWidthToken;

	
	// results
	
	int totalHeight;
	int totalWidth;
	boolean truncated;
	int nbLines;
	
	int nbActions;
	int nbViews;
	
	int errorType;
	
	
	public Splitter (Context context)
	{
		// Tables are static and shared, so only the first Splitter built pays for the font
		// measurements.
		if (init_table_fontsize==false)
			initfontsize(context);
	}

	/**
	 * Returns specfontsizes[family][Style][FontSize] and sets currentTypeface as a side effect.
	 * Only the no-catalog path range-checks Style and FontSize.
	 */
	static int getBestFont(Context context,String Family,int Style,int FontSize)
	{
		if (init_table_fontsize==false)
			initfontsize(context);
		
		currentlinear=false;
		if (nbavailablefonts==1) // no user fonts.xml
		{
			// Style must be 1 to 9 and FontSize 1 to 255. Anything else falls back to style 1 at
			// DEFAULT_SIZE_FONT.
			if (Style<1 || Style>9 || FontSize<=0 || FontSize>=MAX_FONTSIZE) // style non reconnu définir valeur par défaut
			{
				if (Family.equals("Courier New")) 
				{
					currentTypeface = fontdesc[1].font[1];
				}
				else
				{
					currentTypeface = fontdesc[0].font[1];
				}
				
				// Reads row 0 even when Courier New was asked for, and leaves linkTypeface as it
				// was.
				return(specfontsizes[0][1][DEFAULT_SIZE_FONT]);
			}
			else
			{
				if (Family.equals("Courier New")) 
				{
					currentTypeface = fontdesc[1].font[Style];
					// Links use style 5 of the same family.
					linkTypeface = fontdesc[1].font[5];
					return(specfontsizes[1][Style][FontSize]);
				}
				else
				{
					currentTypeface = fontdesc[0].font[Style];
					linkTypeface = fontdesc[0].font[5];
					return(specfontsizes[0][Style][FontSize]);
				}
			}
		} else
		{

			// Linear search that also scans slot 0, so the name "default" selects the built-in
			// default family.
			int index_famille;
			for (index_famille=0;index_famille<nbavailablefonts;index_famille++)
				if  (Family.equals(Splitter.fontfamilly[index_famille])==true)
					break;
			if (index_famille<nbavailablefonts)
			{
				currentTypeface = fontdesc[index_famille].font[Style];
				currentlinear=fontdesc[index_famille].linearFlag;
				return(specfontsizes[index_famille][Style][FontSize]);
			}
			else // le nom de famille n'existe pas
			{
				// Unknown family names fall back to the built-in default family, keeping the
				// requested style and size.
				currentTypeface = fontdesc[0].font[Style];
				currentlinear=false;
				return(specfontsizes[0][Style][FontSize]);
			}

		}
	}

	static int getBestFont(Context context,int Style,int FontSize)
	{
		// check if data for Font already initialized
		if (init_table_fontsize==false)
			initfontsize(context);
		
		currentlinear=false;
		// Accepts styles 1 to 8 only, one fewer than the other overload. It always reads row 0 and
		// leaves currentTypeface unchanged.
		if (Style<1 || Style>8 || FontSize<=0 || FontSize>=MAX_FONTSIZE)
		{
			return(specfontsizes[0][1][DEFAULT_SIZE_FONT]);
		}
		else
		{
			return(specfontsizes[0][Style][FontSize]);
		}
	}


	/* init bestfontsizes
	 	bestfontsizes[FONT][STYLE][SIZE]=
	find font's best style
	 pour chaque font possible
	 	pour chaque style
	 	etablir la meilleure taille pour chaque taille donnée
	 	memoriser bestsize[font][style][size]
	*/
	public static void initfontsize(Context context)
	{
		
		
		AssetManager assets =whisp.activity.getAssets();
		/* read input file */
		
		try
		{
			// Entry names in the fonts asset folder. Its length also sizes fontfamilly below, one
			// extra for the "default" slot.
			String[] listefontsnames = assets.list("fonts");
		
			boolean foundfontcatalog=false;
			int windex = 0;
			while ( foundfontcatalog==false && windex<listefontsnames.length)
			{
				if (listefontsnames[windex].equals(FONTS_CATALOG)==true) 
				{
				  foundfontcatalog=true;
				}
				windex++;
			}
			
			Splitter.fontfamilly=new String[listefontsnames.length+1];
			Splitter.fontfamilly[0]="default";
			
			if (foundfontcatalog==true)
			{
					
			
				Document docxml;

				InputStream inputfonts;
				try
				{
					inputfonts =  whisp.activity.getAssets().open("fonts/"+FONTS_CATALOG);
				
			 
					// read full file   
					byte[] buffer = new byte[inputfonts.available()];
					inputfonts.read(buffer);
					inputfonts.close();
					InputStream fontsXml= new ByteArrayInputStream(buffer);
					
					docxml = whisp.dBuilder.parse(fontsXml );
		
										
			        XPathExpression exprnbfonts;
			        int nbfonts=0;
			        try
					{
						// If several /FONTS/FONTS elements exist, the last one's NBFONTS wins, and
						// a non-numeric value gives 0. This local nbfonts hides the static field
						// of the same name.
						exprnbfonts = whisp.xpath.compile("/FONTS/FONTS");
						NodeList fontslist = (NodeList) exprnbfonts.evaluate(docxml, XPathConstants.NODESET); 
						for ( int findfont =0; findfont< fontslist.getLength() ; findfont++ )
						{
							Node n = fontslist.item(findfont);
							if (n.getNodeType()==Node.ELEMENT_NODE)
							{
								String cle=((Element )n).getAttribute("NBFONTS");
								nbfonts=0;
								try
								{
									nbfonts=Integer.parseInt(cle);
								} catch(NumberFormatException e) {}  
							}
						}
							
						// enumerate list of font and fill table if possible, or manage errors
						XPathExpression expr;
						expr = whisp.xpath.compile("/FONTS/FONT");
						fontslist =  (NodeList) expr.evaluate(docxml, XPathConstants.NODESET); 
									
						// allocate table fontdesc (description, data)
						fontdesc=new FontDescription[ nbfonts+1]; 

						Splitter.nbfonts=1;
						if (nbfonts>0)
						{
							for ( int findfont =0; findfont< fontslist.getLength() ; findfont++ )
							{
								Node n = fontslist.item(findfont);
								if (n.getNodeType()==Node.ELEMENT_NODE)
								{
									Element e = (Element) fontslist.item(findfont);
									fontdesc[Splitter.nbfonts]=new FontDescription();
									
									// Each attribute becomes an asset path under fonts/, and that
									// path is later passed to Typeface.createFromAsset.
									fontdesc[Splitter.nbfonts].FONTFAMILLY=new String ("fonts/"+e.getAttribute("FONTFAMILLY")); 
									fontdesc[Splitter.nbfonts].NORMAL=new String ("fonts/"+e.getAttribute("NORMAL")); 
									fontdesc[Splitter.nbfonts].BOLD=new String("fonts/"+e.getAttribute("BOLD")); 
									fontdesc[Splitter.nbfonts].ITALIC=new String("fonts/"+e.getAttribute("ITALIC")); 
									fontdesc[Splitter.nbfonts].BOLDITALIC=new String("fonts/"+e.getAttribute("BOLDITALIC")); 
									fontdesc[Splitter.nbfonts].UNDERLINE=new String("fonts/"+e.getAttribute("UNDERLINE")); 
									fontdesc[Splitter.nbfonts].BOLDUNDERLINE=new String("fonts/"+e.getAttribute("BOLDUNDERLINE")); 
									fontdesc[Splitter.nbfonts].BOLDITALICUNDERLINE=new String("fonts/"+e.getAttribute("BOLDITALICUNDERLINE")); 
									fontdesc[Splitter.nbfonts].ITALICUNDERLINE=new String("fonts/"+e.getAttribute("ITALICUNDERLINE")); 
									fontdesc[Splitter.nbfonts].STRIKE=new String("fonts/"+e.getAttribute("STRIKE")); 
									String linearvalue = e.getAttribute("LINEAR");
									// Only the exact string "1" enables linear text; a missing
									// attribute reads as an empty string and leaves it off.
									if (linearvalue.equals("1")) 
										fontdesc[Splitter.nbfonts].linearFlag=true;
									else 
										fontdesc[Splitter.nbfonts].linearFlag=false;

									Splitter.fontfamilly[Splitter.nbfonts]=fontdesc[Splitter.nbfonts].FONTFAMILLY;
									Splitter.nbavailablefonts++;
									Splitter.nbfonts++;
								} 
							} 
						}
								
						// One row per filled slot, including the still-empty slot 0, with 10
						// styles by MAX_FONTSIZE sizes.
						specfontsizes = new int[Splitter.nbfonts][10][ MAX_FONTSIZE];
					}     
					catch(XPathExpressionException e)
					{
						 e.printStackTrace();
						 return;
					}
					
				} catch (SAXException e1)
				{
					e1.printStackTrace();
				}
			}
		} catch (IOException e2)
		{
			e2.printStackTrace();
		}
								
		// Slot 0 is skipped because the built-in families are measured further down.
		for (int nbfont=1;nbfont<Splitter.nbfonts;nbfont++) // skip 0 vector
		{

			for (int nstyle=0;nstyle<=9;nstyle++)
			{
				Paint p;
				// A LINEAR family is measured with the same flag it will be drawn with.
				if (fontdesc[nbfont].linearFlag==true) p = new Paint(Paint.LINEAR_TEXT_FLAG);
				else p = new Paint();
					
				try
				{

					// Style to file mapping: 1, 5 and 6 use NORMAL, 2 and 7 use BOLD, 3 and 9 use
					// ITALIC, 4 and 8 use BOLDITALIC. Style 0 falls to default, which writes slot
					// 1 rather than slot 0.
					switch(nstyle)
					{
						case 1:
							fontdesc[nbfont].font[1] =Typeface.createFromAsset(context.getAssets(),fontdesc[nbfont].NORMAL);
							break;
						case 9:
							fontdesc[nbfont].font[9] =Typeface.createFromAsset(context.getAssets(),fontdesc[nbfont].ITALIC);
							break;
						case 2:
							fontdesc[nbfont].font[2] =Typeface.createFromAsset(context.getAssets(),fontdesc[nbfont].BOLD);
							break;
						case 3:
							fontdesc[nbfont].font[3] =Typeface.createFromAsset(context.getAssets(),fontdesc[nbfont].ITALIC);
							break;
						case 4:
							fontdesc[nbfont].font[4] =Typeface.createFromAsset(context.getAssets(),fontdesc[nbfont].BOLDITALIC);
							break;
						case 5:
							fontdesc[nbfont].font[nstyle] =Typeface.createFromAsset(context.getAssets(),fontdesc[nbfont].NORMAL);
							break;
						case 6:
							fontdesc[nbfont].font[nstyle] =Typeface.createFromAsset(context.getAssets(),fontdesc[nbfont].NORMAL);
							break;
						case 7:
							fontdesc[nbfont].font[nstyle] =Typeface.createFromAsset(context.getAssets(),fontdesc[nbfont].BOLD);
							break;
						case 8:
							fontdesc[nbfont].font[nstyle] =Typeface.createFromAsset(context.getAssets(),fontdesc[nbfont].BOLDITALIC);
							break;
						default:
							fontdesc[nbfont].font[1] =Typeface.createFromAsset(context.getAssets(),fontdesc[nbfont].NORMAL);
							break;
					}

				}
				catch(Exception e)
				{
					// fall back to MONOSPACE if the asset font cannot be loaded
					fontdesc[nbfont].font[nstyle]=Typeface.create(Typeface.MONOSPACE,Typeface.NORMAL);

				}

				// For style 0 this reads font[0], which the switch never assigns.
				p.setTypeface(fontdesc[nbfont].font[nstyle]);

				int tailleeffective,resultref;
				// Steps each size down until the floored bottom-minus-top height fits in ntaille
				// pixels. For example, if size 18 measures 21 px and size 15 measures 18 px, entry
				// 18 holds 15. If it reaches 1 without fitting, it stores 0.
				for (int ntaille=0;ntaille<MAX_FONTSIZE;ntaille++)
				{
					p.setTextSize(ntaille);
					Paint.FontMetrics fmetrics = p.getFontMetrics();
					resultref=(int)Math.floor(fmetrics.bottom-fmetrics.top);
					tailleeffective=ntaille;
					while ( resultref>ntaille)
					{
						if (tailleeffective>1)
						{
							tailleeffective--;
							p.setTextSize(tailleeffective);
							fmetrics = p.getFontMetrics();
							resultref=(int)Math.floor(fmetrics.bottom-fmetrics.top);
						}
						else
						{
							tailleeffective=0;
							break;
						}
					}
					specfontsizes[nbfont][nstyle][ntaille]=tailleeffective;
				}
			}
		}
			
	
		
		// Null when no catalog table was allocated, and too small when the catalog gave no family
		// (NBFONTS missing or 0): the two built-in families then get their own tables.
		if (fontdesc==null || Splitter.nbfonts<2)
		{
			 // fallback tables for the two built-in families
			 fontdesc=new FontDescription[2];
			 specfontsizes=new int[2][10][ MAX_FONTSIZE];
		}

		// normal by default, regular-linear off

		// A catalog family in slot 1 keeps its typefaces and sizes: the built-in Courier New
		// family below only serves when there is no catalog.
		FontDescription catalog1 = (nbavailablefonts > 1) ? fontdesc[1] : null;
		// Keeps the catalog table aside, so the built-in loop writes into a fresh two-row table
		// and catalog row 1 is not overwritten.
		int[][][] catalogsizes = specfontsizes;
		if (catalog1 != null) specfontsizes = new int[2][10][MAX_FONTSIZE];
		// Slots 0 and 1 are replaced by the built-in families; a catalog family in slot 1 survives
		// in catalog1.
		fontdesc[0]=new FontDescription();
		fontdesc[0].linearFlag=false;
		fontdesc[1]=new FontDescription();		
		fontdesc[1].linearFlag=false;
		
		// Same style mapping as the catalog loop, using the DEFAULT and MONOSPACE system
		// typefaces.
		for (int stylenb=0;stylenb<=9;stylenb++)
		{
			Paint p=new Paint();
			try
			{
				switch(stylenb)
				{
					case 1:
						fontdesc[0].font[1]=Typeface.create(Typeface.DEFAULT,Typeface.NORMAL);
						fontdesc[1].font[1]=Typeface.create(Typeface.MONOSPACE,Typeface.NORMAL);
						break;
					case 9:
						fontdesc[0].font[9]=Typeface.create(Typeface.DEFAULT,Typeface.ITALIC);
						fontdesc[1].font[9]=Typeface.create(Typeface.MONOSPACE,Typeface.ITALIC);
						break;
					case 2:
						fontdesc[0].font[2]=Typeface.create(Typeface.DEFAULT,Typeface.BOLD);
						fontdesc[1].font[2]=Typeface.create(Typeface.MONOSPACE,Typeface.BOLD);
						break;
					case 3:
						fontdesc[0].font[3]=Typeface.create(Typeface.DEFAULT,Typeface.ITALIC);
						fontdesc[1].font[3]=Typeface.create(Typeface.MONOSPACE,Typeface.ITALIC);
						break;
					case 4:
						fontdesc[0].font[4]=Typeface.create(Typeface.DEFAULT,Typeface.BOLD | Typeface.ITALIC);
						fontdesc[1].font[4]=Typeface.create(Typeface.MONOSPACE,Typeface.BOLD | Typeface.ITALIC);
						break;
					case 5:
						fontdesc[0].font[stylenb]=Typeface.create(Typeface.DEFAULT,Typeface.NORMAL);
						fontdesc[1].font[stylenb]=Typeface.create(Typeface.MONOSPACE,Typeface.NORMAL);
						break;
					case 6:
						fontdesc[0].font[stylenb]=Typeface.create(Typeface.DEFAULT,Typeface.NORMAL);
						fontdesc[1].font[stylenb]=Typeface.create(Typeface.MONOSPACE,Typeface.NORMAL);
						break;
					case 7:
						fontdesc[0].font[stylenb]=Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD);
						fontdesc[1].font[stylenb]=Typeface.create(Typeface.MONOSPACE,Typeface.BOLD);
						break;
					case 8:
						fontdesc[0].font[stylenb]=Typeface.create(Typeface.DEFAULT,Typeface.BOLD | Typeface.ITALIC);
						fontdesc[1].font[stylenb]=Typeface.create(Typeface.MONOSPACE,Typeface.BOLD | Typeface.ITALIC);
						break;
					default:
						fontdesc[0].font[1]=Typeface.create(Typeface.DEFAULT,Typeface.NORMAL);
						fontdesc[1].font[1]=Typeface.create(Typeface.MONOSPACE,Typeface.NORMAL);
						break;
				}
				
			}
			catch(Exception e)
			{
				// The fallback refills only family 0; family 1 keeps whatever was set before the
				// failure.
				Log.d("initfontsize"," exception Typeface "+stylenb);
				fontdesc[0].font[stylenb]=Typeface.create(Typeface.DEFAULT,Typeface.NORMAL); 

			}
			
			
			p.setTypeface(fontdesc[0].font[stylenb]);
			
		
			int tailleeffective,resultref;
			// Integer metrics this time, plus one extra decrement after the search, with a floor
			// of 1. For example, if size 15 is the first to fit in 18 px, entry 18 holds 14. For
			// ntaille 0 the loop is skipped, the value drops to -1, and 1 is stored.
			for (int ntaille=0;ntaille<MAX_FONTSIZE;ntaille++)
			{
				p.setTextSize(ntaille);
				Paint.FontMetricsInt fmetrics = p.getFontMetricsInt();
				resultref=(fmetrics.bottom-fmetrics.top);
				tailleeffective=ntaille;
				while ( resultref>ntaille && tailleeffective>1)
				{
					tailleeffective--;
					p.setTextSize(tailleeffective);
					fmetrics = p.getFontMetricsInt();
					resultref=(fmetrics.bottom-fmetrics.top);
				}
				tailleeffective--;
				if (tailleeffective<=0)	specfontsizes[0][stylenb][ntaille]=1;
				else			        specfontsizes[0][stylenb][ntaille]=tailleeffective;
			}
			// Row 1 repeats the same search with the monospace typeface.
			p.setTypeface(fontdesc[1].font[stylenb]);
			
			
			for (int ntaille=0;ntaille<MAX_FONTSIZE;ntaille++)
			{
				p.setTextSize(ntaille);
				Paint.FontMetricsInt fmetrics = p.getFontMetricsInt();
				resultref=(fmetrics.bottom-fmetrics.top);
				tailleeffective=ntaille;
				while ( resultref>ntaille && tailleeffective>1)
				{
					tailleeffective--;
					
					try
					{
						p.setTextSize(tailleeffective);
						fmetrics = p.getFontMetricsInt();

					}
					catch (Exception ex)
					{
						System.out.println("initfontsize exception "+tailleeffective+" "+ex.getLocalizedMessage());
					}
					resultref=(fmetrics.bottom-fmetrics.top);
				}
				tailleeffective--;
				if (tailleeffective<=0)	specfontsizes[1][stylenb][ntaille]=1;
				else			        specfontsizes[1][stylenb][ntaille]=tailleeffective;
			}
		}
		// Restores the catalog family to slot 1. Only the built-in default row is copied into the
		// catalog table, so the built-in monospace row is dropped.
		if (catalog1 != null) {
			fontdesc[1] = catalog1;
			catalogsizes[0] = specfontsizes[0];
			specfontsizes = catalogsizes;
		}
		init_table_fontsize=true;
		
		System.out.println("initfontsize exit");
	}

	
	/**
	 * Declared native, so its body is bound through JNI at run time. Calling it before its library
	 * is loaded throws UnsatisfiedLinkError.
	 */
	public native TokenShortText[]  getTextViewAndStatus(int numeropage);
	
	
	/**
	 * Also native. Its TextPaint arguments are where callers can apply currentTypeface and
	 * linkTypeface chosen by getBestFont.
	 */
	public native int initSplitter(int left, int top, int width,
					TextPaint paint,TextPaint linkPaint,
					int fontPx, int linePitch,int alignOrLines,int style,
					String text,int len);
}

/*
 * Exercises the native Splitter under Robolectric. setUp prepares whisp's activity and XPath,
 * loads nativewhisp and builds the Splitter; split() then runs one text through initSplitter and
 * returns the tokens from getTextViewAndStatus. Expected widths are measured with the same
 * 20-pixel TextPaint. The tests cover word wrapping, line alignment, cutting an over-long word, a
 * line limit, inline markup for links, emphasis and icons, and getBestFont with a font catalog
 * that has no entries. Results are read from the tokens and from the splitter's status fields
 * after each split.
 */
package com.zallator.whisplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextPaint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;

/**
 * The native text splitter: word wrapping into single-line tokens, alignment, markup.
 */
@RunWith(RobolectricTestRunner.class)
public class SplitterTest
{
	Splitter s;
	/**
	 * This one paint is both paint argument of initSplitter and the ruler behind w(), so expected
	 * widths match what the splitter measures.
	 */
	TextPaint p = new TextPaint();

	@Before
	public void setUp()
	{
		Activity a = Robolectric.setupActivity(Activity.class);
		// whisp.activity and its XPath are set before the library loads and the Splitter is built;
		// the test stops here if nativewhisp cannot be loaded.
		whisp.activity = a;
		whisp.init_xpath();
		assertTrue(sharelibrary.loadLibrary("nativewhisp", a));
		s = new Splitter(a);
		p.setTextSize(20);
	}

	/**
	 * Rounds up to whole pixels, so a box width of w(t) holds t exactly.
	 */
	int w(String t)
	{
		return (int) Math.ceil(p.measureText(t));
	}

	/**
	 * The box starts at (10,5); successive lines are 24 apart, so two lines give a totalHeight of
	 * 48. alignOrLines is either a CLabel alignment or a negative line limit, as in
	 * lineLimitTruncates. initSplitter must return 1.
	 */
	TokenShortText[] split(int width, int alignOrLines, String text)
	{
		assertEquals(1, s.initSplitter(10, 5, width, p, p, 20, 24, alignOrLines, 1, text, text.length()));
		return s.getTextViewAndStatus(1);
	}

	@Test
	public void wrapsWordsAndAlignsLines()
	{
		// Two extra pixels fit the first two words but not the third, so "cccc" wraps onto line
		// two.
		int width = w("aaaa bbbb") + 2;
		TokenShortText[] t = split(width, CLabel.CENTER, "aaaa bbbb cccc");
		assertEquals(2, t.length);
		assertEquals("aaaa bbbb", t[0].text);
		assertEquals("cccc", t[1].text);
		// With centring, the 2-pixel slack on line one puts it at 10 + 1, and the shorter line
		// gets half of its larger slack.
		assertEquals(10 + (width - w("aaaa bbbb")) / 2, t[0].rect.left);
		assertEquals(10 + (width - w("cccc")) / 2, t[1].rect.left);
		assertEquals(5 + 24, t[1].rect.top);
		assertTrue(t[1].NewLine);
		assertEquals(2, s.nbLines);
		// totalWidth is the widest line that was set, not the box width.
		assertEquals(48, s.status.totalHeight);
		assertEquals(w("aaaa bbbb"), s.status.totalWidth);
		assertFalse(s.status.truncated);

		t = split(width, CLabel.RIGHTJUSTIFIED, "aaaa bbbb cccc");
		// When right-justified, each line's right edge meets the box edge: left = 10 + width -
		// line width.
		assertEquals(10 + width - w("cccc"), t[1].rect.left);
		t = split(width, CLabel.LEFTJUSTIFIED, "aaaa bbbb cccc");
		assertEquals(10, t[1].rect.left);
	}

	@Test
	public void wordWiderThanLineIsCut()
	{
		// A word wider than the box is cut at the width that holds "abc". Both the cut token and
		// the overall status report the truncation.
		TokenShortText[] t = split(w("abc"), CLabel.LEFTJUSTIFIED, "abcdef");
		assertEquals("abc", t[0].text);
		assertEquals("def", t[1].text);
		assertTrue(t[0].truncated);
		assertTrue(s.status.truncated);
	}

	@Test
	public void lineLimitTruncates()
	{
		// With a limit of -2, only two of the three lines this width needs are kept: 2 × 24 = 48
		// high, and the text is marked truncated.
		split(w("aaaa"), -2, "aaaa bbbb cccc");
		assertEquals(2, s.status.nbLines);
		assertEquals(48, s.status.totalHeight);
		assertTrue(s.status.truncated);
	}

	@Test
	public void markupGivesLinksEmphasisIconsAndEscapes()
	{
		// Tags sit between \-\ marks. LINK takes an action number, a parameter, a page and a
		// label; EMPH takes a style and a colour number; ICON takes a file, a width and a height.
		// \S, \P and \C become *, : and , and \n starts a new line.
		TokenShortText[] t = split(1000, CLabel.LEFTJUSTIFIED, "a \\-\\LINK\\-\\1\\-\\7\\-\\Page\\-\\go\\-\\"
				+ "\\-\\EMPH\\-\\2\\-\\255000000\\-\\b\\-\\\\-\\ICON\\-\\i.png\\-\\12\\-\\30\\-\\x\\Sy\\Pz\\Cw\nn \\-\\NOPE\\-\\");
		assertEquals(6, t.length);
		assertEquals("a ", t[0].text);
		assertEquals(CLabel.PRESENTATION_LINK, t[1].Presentation);
		assertEquals("go", t[1].text);
		assertEquals(1, t[1].action.actionNum);
		assertEquals(7, t[1].action.Param1);
		assertEquals("Page", t[1].action.Param2);
		assertEquals("go", t[1].action.LabelLink);
		assertEquals(CLabel.PRESENTATION_EMPHASIS, t[2].Presentation);
		assertEquals(2, t[2].emphasis.style);
		assertEquals(Color.RED, t[2].emphasis.forecolor);
		assertEquals(CLabel.PRESENTATION_ICON, t[3].Presentation);
		assertEquals("i.png", t[3].image.filename);
		assertEquals(12, t[3].rect.getWidth());
		assertEquals(30, t[3].image.height);
		assertEquals("x*y:z,w", t[4].text);
		// the icon makes its line higher; an unknown tag stays text
		assertEquals(5 + 30, t[5].rect.top);
		assertEquals("n \\-\\NOPE\\-\\", t[5].text);
		// Only the LINK tag counts as an action.
		assertEquals(1, s.status.nbActions);
	}

	@Test
	public void catalogWithoutFontCountKeepsTheBuiltInFamilies() throws Exception
	{
		// parse ignores its input and always reads a catalog that holds only an empty FONTS
		// element, so getBestFont must manage with no catalog fonts.
		final DocumentBuilder real = whisp.dBuilder;
		whisp.dBuilder = new DocumentBuilder() {	// reads this catalog instead of the shipped one
			public Document parse(InputSource is) throws java.io.IOException, org.xml.sax.SAXException {
				return real.parse(new InputSource(new StringReader("<FONTS><FONTS/></FONTS>")));
			}
			public boolean isNamespaceAware() { return false; }
			public boolean isValidating() { return false; }
			public void setEntityResolver(EntityResolver er) { }
			public void setErrorHandler(ErrorHandler eh) { }
			public Document newDocument() { return real.newDocument(); }
			public DOMImplementation getDOMImplementation() { return real.getDOMImplementation(); }
		};
		try {
			// These statics are reset so that getBestFont builds its font table on this call
			// rather than reusing one left by an earlier test.
			Splitter.init_table_fontsize = false;
			Splitter.fontdesc = null;
			Splitter.nbavailablefonts = 1;
			assertTrue(Splitter.getBestFont(whisp.activity, "Courier New", 1, 20) > 0);
			assertSame(Splitter.fontdesc[1].font[1], Splitter.currentTypeface);
		} finally {
			// The real builder is restored and the table rebuilt through initfontsize, so later
			// tests see the normal fonts.
			whisp.dBuilder = real;
			Splitter.init_table_fontsize = false;
			Splitter.fontdesc = null;
			Splitter.nbavailablefonts = 1;
			Splitter.initfontsize(whisp.activity);
		}
	}
}

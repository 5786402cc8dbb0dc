import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 6: bitmap text.
 */
public class TextTest
{
	static RichTextView font;

	// Frame 0 holds the metrics (baseline 5, ascent 1, line gap 2), frames 1 to 4 the glyphs A
	// (3 wide, advance 4, also every unmapped character), B (4 wide, advance 5), the space
	// (advance 3) and the underscore. The map has two buckets, each with one collision.
	@BeforeClass
	public static void start() throws Exception
	{
		Host.startPaused();
		SheetBuilder b = new SheetBuilder().image(0, 0).image(3, 5, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 0, 1, 1, 0, 1)
				.image(4, 5, 2, 2, 2, 0, 2, 0, 0, 2, 2, 2, 2, 0, 2, 0, 0, 2, 2, 2, 2, 0).image(4, 1, 3, 3, 3, 3)
				.frame(0, 0, -5, 0, 0, 0, 1, 0, 0, 0, 3, 0).frame(0, 4, 0, 0, 1, 0, -5, 0).frame(0, 5, 0, 0, 2, 0, -5, 0)
				.frame(0, 3, 0, 0).frame(0, 4, 0, 0, 3, 0, 0, 0);
		b.palettes = new int[][] { { 0, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF }, { 0, 0xFF0000FF, 0xFFFFFFFF, 0xFFFF0000 } };
		font = new RichTextView();
		font.loadFromBytes(b.build(), 0);
		font.setRemapTable(new short[] { 2, 'B', 2, 'A', 1, 0, 1, ' ', 3, 1, 1, '_', 4 });
	}

	// A row of the screen as letters: R, G, B, W for the colours, . for black.
	static String row(Image screen, int y, int x, int width)
	{
		StringBuffer row = new StringBuffer();
		for(int i = 0; i < width; i++)
		{
			int c = Host.pixel(screen, x + i, y);
			row.append(c == 0 ? '.' : c == 0xFF0000 ? 'R' : c == 0xFF00 ? 'G' : c == 0xFF ? 'B' : 'W');
		}
		return row.toString();
	}

	@Test
	public void drawTextDrawsGlyphsAndItsEscapes()
	{
		Image screen = Host.screen();
		// A, B, bold A, underlined "A B", A in bank 1 by \1, back to bank 0 by \0, bank 1 by
		// \u0001, the saved bank by \u0001\u00ff, then glyph 2 raw.
		font.drawText(Game.display, "AB\\^A\\^\\_A B\\_\\1A\\0\u0001\u0001A\u0001\u00ffA\u0002\u0002", 10, 10, 0);
		assertEquals("RRR.GGG..RRRR.RRR....GGG..BBB.BBB.RRR.GGG...", row(screen, 10, 10, 44));
		assertEquals("R.R.G..G.RRRR.R.R....G..G.B.B.B.B.R.R.G..G..", row(screen, 11, 10, 44));
		assertEquals("..............BBBBBBBBBBB...................", row(screen, 15, 10, 44));
	}

	@Test
	public void measuresWrapsAndCountsLines()
	{
		assertEquals(16, font.getTextWidth("AB A"));
		assertEquals(11, font.getTextWidth("\\^AB"));
		assertEquals(9, font.getTextWidth("AB\nA"));
		assertEquals("AB \nAB \nAB", font.wrapText("AB AB AB", 10));
		assertEquals("AB  \nAB\nA", font.wrapText("AB  AB\nA", 10));
		// A space before a newline is no place to break the next paragraph's long word.
		assertEquals("A B\nBBBB", font.wrapText("A B\nBBBB", 14));
		assertEquals(1, RichTextView.countLines(""));
		assertEquals(3, RichTextView.countLines("A\nB\n"));
		assertEquals(2, font.countLinesUpTo("AB AB AB", 0, 4, 10));
		assertEquals(3, font.countLinesUpTo("AB AB AB", 0, 7, 10));
	}

	@Test
	public void drawMultilineAnchorsTheBlockAndEachLine()
	{
		Image screen = Host.screen();
		font.drawMultiline(Game.display, "AB\nA", 30, 30, 32 | 8, 0, 4);
		// Bottom right: the lines end at x 29, the last line's glyphs at row 28.
		assertEquals("RRR.GGG..", row(screen, 16, 21, 9));
		assertEquals(".....RRR.", row(screen, 24, 21, 9));
		assertEquals(".....R.R.", row(screen, 28, 21, 9));
		assertEquals(".........", row(screen, 29, 21, 9));
		screen = Host.screen();
		font.drawMultiline(Game.display, "AB\nA", 30, 30, 2 | 1, 0, 4);
		// Centred: each line centred on x 30, the block on y 30.
		assertEquals("RRR.GGG.", row(screen, 23, 26, 8));
		assertEquals("..RRR...", row(screen, 31, 26, 8));
	}

	@Test
	public void drawTextLinesDrawsAWindowOfLines()
	{
		Image screen = Host.screen();
		assertEquals(2, font.drawTextLines(Game.display, "A\nB\nA\nB\nA", 10, 10, 0, 100, 1, 2));
		assertEquals("GGG.", row(screen, 10, 10, 4));
		assertEquals("RRR.", row(screen, 18, 10, 4));
		assertEquals("....", row(screen, 26, 10, 4));
		screen = Host.screen();
		assertEquals(3, font.drawTextLinesAt(Game.display, "AB AB AB", 10, 10, 0, 10, 0, -1));
		assertEquals("RRR.GGG.", row(screen, 26, 10, 8));
	}

	@Test
	public void argumentsAndTheVersionFillTheirEscapes()
	{
		RichTextView.addIntArg(42);
		RichTextView.addTextArg(0);
		Image screen = Host.screen();
		font.drawText(Game.display, "B\\d\\s\\v", 10, 10, 0);
		// B, then "42", "Welcome" (string 0) and "1.0.0" (the JAD's MIDlet-Version): 14
		// characters that draw glyph A.
		assertEquals("GGG..RRR.RRR", row(screen, 10, 10, 12));
		assertEquals(14 * 12, Host.count(screen, 0xFF0000));
		// The arguments apply to one draw: after it, \d is an escape that draws nothing.
		screen = Host.screen();
		font.drawText(Game.display, "\\d", 10, 10, 0);
		assertEquals(0, Host.count(screen, 0xFF0000));
	}
}

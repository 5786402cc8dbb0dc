/*
 * Draws sheets built by SheetBuilder onto the 480 by 800 test screen and checks where the pixels
 * land. The game is started and paused once, so the loop does not draw over the screen image while
 * a test runs.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 9: FlipRenderer draws each module a quarter turn round, (x, y) to (480 - y - extent, x).
 */
public class FlipRendererTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Host.startPaused();
	}

	static FlipRenderer load(byte[] bytes)
	{
		FlipRenderer sheet = new FlipRenderer();
		sheet.loadFromBytes(bytes, 0);
		return sheet;
	}

	// The columns and rows a drawing covers: minimum x, maximum x, minimum y, maximum y.
	static int[] extent(int[] pixels)
	{
		// The start values are out of range, so a blank drawing comes back with a minimum x above
		// its maximum.
		int[] e = { 480, -1, 800, -1 };
		for(int i = 0; i < pixels.length; i++)
		{
			if(pixels[i] != 0)
			{
				e[0] = Math.min(e[0], i % 480);
				e[1] = Math.max(e[1], i % 480);
				e[2] = Math.min(e[2], i / 480);
				e[3] = Math.max(e[3], i / 480);
			}
		}
		return e;
	}

	@Test
	public void turnsEachModuleOntoTheScreen()
	{
		FlipRenderer sheet = load(new SheetBuilder().image(3, 2, 1, 2, 3, 1, 1, 1).image(2, 200, new int[400])
				.frame(0, 0, 0, 0).frame(1, 0, 0, 0).build());
		// Module 1's pixels all use index 0, so that entry is made opaque white to make them show.
		sheet.palettes[0][0] = 0xFFFFFFFF;
		int[] small = Host.draw(sheet, 0, 10, 20, 0);
		// 3 wide and 2 tall at (10, 20) gives x = 480 - 20 - 2 = 458 to 459 and y = 10 to 12.
		assertArrayEquals(new int[] { 458, 459, 10, 12 }, extent(small));
		// Turned clockwise: the module's top row, red, green, blue, runs down the right column.
		assertArrayEquals(new int[] { 0xFF0000, 0xFF0000, 0xFF0000, 0x00FF00, 0xFF0000, 0x0000FF }, Host.region(small, 458, 10, 2, 3));
		// An extent of 200 is a negative byte, read as unsigned.
		assertArrayEquals(new int[] { 260, 459, 10, 11 }, extent(Host.draw(sheet, 1, 10, 20, 0)));
		// Mapped to module 1, module 0 takes module 1's place.
		sheet.loadRemap(1, new byte[] { 0, 0, 1, 0 });
		sheet.setRemapSet(1);
		assertArrayEquals(new int[] { 260, 459, 10, 11 }, extent(Host.draw(sheet, 0, 10, 20, 0)));
	}

	@Test
	public void cachingKeepsThePictureOfEachTransformAndModule()
	{
		// Frame 0: a 3 by 2 module, and the same flipped and turned (flags 5); frame 1 to 6: a
		// rect, filled rect, arc, line, gradient and translucent rect.
		byte[] bytes = new SheetBuilder().image(3, 2, 1, 2, 3, 1, 1, 1).shape(0xFF, 0xFFFF0000, 6, 4)
				.shape(0xFE, 0xFF00FF00, 6, 4).shape(0xFC, 0xFF0000FF, 10, 6, 0, 0, 90, 0).shape(0xF8, 0xFFFF00FF, 7, 3)
				.shape(0xF7, 0xFF000000, 0xFF, 0xFF, 0xFF, 0xFF, 0, 8, 4).shape(0xFE, 0x80FF0000, 6, 4)
				.frame(0, 5, 7, 0, 0, 9, 1, 5).frame(1, 0, 0, 0).frame(2, 0, 0, 0).frame(3, 0, 0, 0).frame(4, 0, 0, 0)
				.frame(5, 0, 0, 0).frame(6, 0, 0, 0).build();
		// Each frame, transform and bank mode gets a freshly loaded sheet, so a cache from an
		// earlier case cannot hide a difference.
		for(int frame = 0; frame < 7; frame++)
		{
			for(int t = 0; t < 8; t++)
			{
				for(int bankMode = 0; bankMode < 2; bankMode++)
				{
					FlipRenderer sheet = load(bytes);
					if(bankMode == 1)
					{
						sheet.enableBankMode(true);
					}
					int[] before = Host.draw(sheet, frame, 10, 20, t);
					sheet.prepareFrames(0, 0, -1, -1);
					String what = "frame " + frame + " transform " + t + " bank mode " + bankMode;
					// The picture made after prepareFrames must match the one drawn before it,
					// pixel for pixel.
					assertArrayEquals(what, before, Host.draw(sheet, frame, 10, 20, t));
					// At least one pixel is not black, so a case that draws nothing fails.
					assertTrue(what, Host.count(before, 0) < 480 * 800);
				}
			}
		}
	}
}

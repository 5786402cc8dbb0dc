/*
 * Builds small sheets in memory with SheetBuilder, loads them into SpriteSheet or RichTextView,
 * draws them through Host onto a screen 480 pixels wide and compares the read-back pixels, which
 * carry no alpha, with the colour constants. The tests cover loading and module mappings, palette
 * and pixel decoding, the eight transforms checked against the platform's drawRegion, shape
 * modules, nested frames with banks and remaps, and cached frames that must draw the same picture
 * as uncached ones.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 3 to 5: loading a sheet, drawing frames and animations, caching frames.
 */
public class SpriteSheetTest
{
	static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, WHITE = 0xFFFFFF;

	// A frame of a 3 by 2 module at (5, 7), and the same at (9, 1) flipped and turned (flags 5):
	// it spans x 5 to 10 and y 1 to 8.
	static final byte[] FRAME = new SheetBuilder().image(3, 2, 1, 2, 3, 1, 1, 1).frame(0, 5, 7, 0, 0, 9, 1, 5).build();

	@BeforeClass
	public static void start() throws Exception
	{
		Host.startPaused();
	}

	@Test
	public void loadResourceReadsModulesFramesAnimationsAndModuleMappings()
	{
		// Two images, one frame and one animation. withMappings adds a mapping which, once set 0
		// is chosen, draws the green second image where frame 0 drew the red first one.
		byte[] sheet = new SheetBuilder().image(2, 1, 1, 1).image(2, 1, 2, 2).frame(0, 0, 0, 0)
				.anim(0, 1, 0, 0, 0, 0, 1, 3, 0, 0).build();
		RichTextView view = new RichTextView();
		view.loadResource(SheetBuilder.withMappings(sheet, new int[] { 0, 1 }), 0);
		assertEquals(1, view.getFrameCount());
		assertEquals(2, view.getAnimLength(0));
		assertArrayEquals(new int[] { RED, RED }, Host.region(Host.draw(view, 0, 10, 10, 0), 10, 10, 2, 1));
		view.setRemapSet(0);
		assertArrayEquals(new int[] { GREEN, GREEN }, Host.region(Host.draw(view, 0, 10, 10, 0), 10, 10, 2, 1));

		// Without the tag, mapping 0 is the identity.
		view.loadResource(sheet, 0);
		view.setRemapSet(0);
		assertArrayEquals(new int[] { RED, RED }, Host.region(Host.draw(view, 0, 10, 10, 0), 10, 10, 2, 1));
	}

	@Test
	public void eachPaletteFormatExpandsToArgb()
	{
		// Each case is { format, raw entry, expected ARGB }. With 0x4444, 0x7A50 repeats each
		// four-bit digit to give 0x77AA5500. With 0x5515, 0x7C00 shifts its five red bits left by
		// three to give 0xF8, with alpha 0 since its top bit is clear.
		int[][] cases = { { 0x8888, 0x80123456, 0x80123456 }, { 0x4444, 0xF00F, 0xFF0000FF }, { 0x4444, 0x7A50, 0x77AA5500 },
				{ 0x5515, 0x801F, 0xFF0000F8 }, { 0x5515, 0x7C00, 0x00F80000 }, { 0x5515, 0x7C1F, 0x00FF00FF },
				{ 0x6505, 0xF800, 0xFFF80000 }, { 0x6505, 0xF81F, 0x00FF00FF } };
		for(int[] c : cases)
		{
			SheetBuilder builder = new SheetBuilder().image(1, 1, 0).frame(0, 0, 0, 0);
			builder.paletteFormat = c[0];
			builder.palettes = new int[][] { { c[1] } };
			SpriteSheet sheet = new SpriteSheet();
			sheet.loadFromBytes(builder.build(), 0);
			assertEquals(Integer.toHexString(c[0]), c[2], sheet.palettes[0][0]);
		}
	}

	@Test
	public void eachPixelPackingDecodesTheModule()
	{
		// Each row is { packing, packed data } for the same 4 by 2 module; every packing but 512
		// must decode to one picture, and 512's data has its own expected row.
		int[][] packed = { { 22018, 1, 1, 1, 2, 3, 3, 0, 1 }, { 5632, 0x11, 0x12, 0x33, 0x01 }, { 1024, 0x56, 0xF1 },
				{ 25840, 9, 2, 7, 0, 1 }, { 10225, 131, 1, 2, 130, 3, 0, 1 }, { 22258, 3, 1, 0x81, 2, 2, 3, 0x82, 0, 1 },
				{ 512, 0xE1 } };
		for(int[] p : packed)
		{
			int[] data = new int[p.length - 1];
			System.arraycopy(p, 1, data, 0, data.length);
			SheetBuilder builder = new SheetBuilder().image(4, 2, data).frame(0, 0, 0, 0);
			builder.packing = p[0];
			builder.palettes = new int[][] { { 0xFFFFFFFF, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF } };
			SpriteSheet sheet = new SpriteSheet();
			sheet.loadFromBytes(builder.build(), 0);
			int[] expected = p[0] == 512 ? new int[] { RED, RED, RED, WHITE, WHITE, WHITE, WHITE, RED }
					: new int[] { RED, RED, RED, GREEN, BLUE, BLUE, WHITE, RED };
			assertArrayEquals("packing " + p[0], expected, Host.region(Host.draw(sheet, 0, 10, 10, 0), 10, 10, 4, 2));
		}
	}

	// Transform to Sprite transform, as SpriteSheet's spriteTransforms.
	static final int[] REGION = { 0, 2, 1, 3, 5, 7, 4, 6 };

	@Test
	public void eachTransformDrawsAFrameAsDrawRegionDoes()
	{
		SpriteSheet sheet = new SpriteSheet();
		sheet.loadFromBytes(FRAME, 0);
		// The frame spans x 5 to 10 and y 1 to 8 from its origin, so when drawn at (50, 50) its 6
		// by 8 picture starts at (55, 51).
		Image plain = Image.createRGBImage(Host.region(Host.draw(sheet, 0, 50, 50, 0), 55, 51, 6, 8), 6, 8, false);
		int[] bounds = new int[4];
		for(int t = 0; t < 8; t++)
		{
			// measureBounds gives the transformed box relative to the origin, so for turned
			// transforms the width and height swap to 8 by 6.
			sheet.measureBounds(bounds, 0, 0, 0, t);
			int w = bounds[2] - bounds[0];
			int h = bounds[3] - bounds[1];
			Image expected = Image.createImage(8, 8);
			expected.getGraphics().drawRegion(plain, 0, 0, 6, 8, REGION[t], 0, 0, 0);
			int[] drawn = Host.region(Host.draw(sheet, 0, 50, 50, t), 50 + bounds[0], 50 + bounds[1], w, h);
			int[] want = new int[w * h];
			expected.getRGB(want, 0, w, 0, 0, w, h);
			for(int i = 0; i < want.length; i++)
			{
				// The screen read-back has no alpha, so the expected pixel is masked to its
				// colour.
				assertEquals("transform " + t + " pixel " + i, want[i] & 0xFFFFFF, drawn[i]);
			}
		}
	}

	@Test
	public void drawsEachShapeModule()
	{
		byte[] shapes = new SheetBuilder().shape(0xFF, 0xFFFF0000, 6, 4).shape(0xFE, 0xFF00FF00, 6, 4)
				.shape(0xFE, 0x80FF0000, 6, 4).shape(0xFB, 0xFF0000FF, 20, 20, 0, 0, 45, 0)
				.shape(0xF9, 0xFFFFFFFF, 8, 0, 0, 0, 0, 0, 8, 0).shape(0xF8, 0xFFFFFFFF, 5, 5)
				.shape(0xF7, 0xFF000000, 0xFF, 0xFF, 0xFF, 0xFF, 0, 10, 2)
				.frame(0, 0, 0, 0).frame(1, 0, 0, 0).frame(2, 0, 0, 0).frame(3, 0, 0, 0).frame(4, 0, 0, 0)
				.frame(5, 0, 0, 0).frame(6, 0, 0, 0).build();
		SpriteSheet sheet = new SpriteSheet();
		sheet.loadFromBytes(shapes, 0);
		// A 6 by 4 outline has 2 * 6 + 2 * 4 - 4 = 16 pixels; filled, it has 24.
		assertEquals("rect outline", 16, Host.count(Host.draw(sheet, 0, 20, 20, 0), RED));
		assertEquals("filled rect", 24, Host.count(Host.draw(sheet, 1, 20, 20, 0), GREEN));
		int[] translucent = Host.draw(sheet, 2, 20, 20, 0);
		// The blended colour is read at the rect's corner and then counted, so the test holds
		// whatever exact value the blend gives.
		assertEquals("translucent rect", 24, Host.count(translucent, translucent[20 * 480 + 20]));
		// Drawn at alpha 0x80, the pixel's red channel must be within 1 of 0x80.
		assertEquals(0x80, translucent[20 * 480 + 20] >> 16, 1);
		// A 45 degree arc from 3 o'clock, at x 20 to 39; flipped, it mirrors to x 19 to 0, but
		// for a few pixels of rounding.
		int[] arc = Host.draw(sheet, 3, 20, 20, 0);
		int[] flipped = Host.draw(sheet, 3, 20, 20, 1);
		int mirrored = 0;
		for(int i = 0; i < arc.length; i++)
		{
			// For pixel x of a row, i - 2 * (i % 480) + 39 is the pixel at x' = 39 - x in the same
			// row: x 20 pairs with 19, and x 39 with 0.
			mirrored += arc[i] == BLUE && flipped[i - 2 * (i % 480) + 39] == BLUE ? 1 : 0;
		}
		assertTrue(Host.count(arc, BLUE) > 20);
		assertTrue(mirrored > Host.count(arc, BLUE) * 3 / 4);
		int[] triangle = Host.draw(sheet, 4, 20, 20, 0);
		assertEquals(WHITE, triangle[21 * 480 + 21]);
		assertEquals(0, triangle[27 * 480 + 27]);
		int[] line = Host.draw(sheet, 5, 20, 20, 0);
		assertEquals(WHITE, line[23 * 480 + 23]);
		assertEquals(0, line[23 * 480 + 21]);
		int[] gradient = Host.draw(sheet, 6, 20, 20, 0);
		// The gradient runs from black at x 20 to white at x 29, ten pixels in all.
		assertArrayEquals(new int[] { 0, WHITE }, new int[] { gradient[20 * 480 + 20], gradient[20 * 480 + 29] });
		// Flipped about the frame's origin, it covers x 10 to 19 and runs the other way.
		gradient = Host.draw(sheet, 6, 20, 20, 1);
		assertArrayEquals(new int[] { WHITE, 0 }, new int[] { gradient[20 * 480 + 10], gradient[20 * 480 + 19] });
	}

	@Test
	public void drawsAnimationStepsNestedFramesBanksAndMappings()
	{
		SheetBuilder builder = new SheetBuilder().image(2, 1, 1, 1).image(2, 1, 2, 2).frame(0, 0, 0, 0)
				.frame(0, 5, 0, 16, 1, 0, 2, 0).anim(1, 1, 10, 3, 1);
		// Bank 1 uses the second palette, so index 1 draws blue instead of red.
		builder.palettes = new int[][] { { 0, 0xFFFF0000, 0xFF00FF00, 0 }, { 0, 0xFF0000FF, 0xFFFFFFFF, 0 } };
		RichTextView sheet = new RichTextView();
		sheet.loadFromBytes(builder.build(), 0);
		Image screen = Host.screen();
		// Step 0 of animation 0 draws frame 1 flipped at (+10, +3): the nested frame 0 from
		// (5, 0) goes to x -7, module 1 from (0, 2) to x -2.
		sheet.drawSubTile(Game.display, 0, 0, 100, 100, 0, 0, 0);
		int[] drawn = Host.pixels(screen);
		assertArrayEquals(new int[] { RED, RED, 0, 0, 0, 0, 0 }, Host.region(drawn, 103, 103, 7, 1));
		assertArrayEquals(new int[] { GREEN, GREEN }, Host.region(drawn, 108, 105, 2, 1));

		sheet.setCurrentBank(1);
		assertArrayEquals(new int[] { BLUE, BLUE }, Host.region(Host.draw(sheet, 1, 10, 10, 0), 15, 10, 2, 1));
		sheet.setCurrentBank(0);
		// Remap set 1 makes the pixels of frame 1 that drew red come out green, the colour of the
		// second image, while bank 0 stays selected.
		sheet.loadRemap(1, new byte[] { 0, 0, 1, 0 });
		sheet.setRemapSet(1);
		assertArrayEquals(new int[] { GREEN, GREEN }, Host.region(Host.draw(sheet, 1, 10, 10, 0), 15, 10, 2, 1));
	}

	// The host's getDisplayColor gives -1 (HOST.md), so the magenta key of a rendered frame stays
	// magenta here; it is cleared before comparing.
	static int[] unkeyed(int[] pixels)
	{
		for(int i = 0; i < pixels.length; i++)
		{
			pixels[i] = pixels[i] == 0xFF00FF ? 0 : pixels[i];
		}
		return pixels;
	}

	@Test
	public void cachingKeepsThePictureOfEachTransform()
	{
		// Odd modes turn bank mode on. Modes 0 and 1 cache with prepareFrames, and modes 2 and 3
		// with buildImages, which fills rendered images in mode 2 and frame arrays in mode 3.
		for(int mode = 0; mode < 4; mode++)
		{
			for(int t = 0; t < 8; t++)
			{
				RichTextView sheet = new RichTextView();
				sheet.loadFromBytes(FRAME, 0);
				if(mode % 2 == 1)
				{
					sheet.enableBankMode(true);
				}
				int[] before = Host.draw(sheet, 0, 50, 50, t);
				if(mode < 2)
				{
					sheet.prepareFrames(0, 0, -1, -1);
				}
				else
				{
					sheet.buildImages(0, 0, -1);
					assertTrue(mode == 2 ? sheet.getRenderedImage(0, 0) != null : sheet.getFrameArray(0, 0) != null);
					// releaseMemory drops the palettes, so the second draw can only come from the
					// cache.
					sheet.releaseMemory();
					assertNull(sheet.palettes);
				}
				assertArrayEquals("mode " + mode + " transform " + t, before, unkeyed(Host.draw(sheet, 0, 50, 50, t)));
			}
		}
	}

	@Test
	public void refreshCacheRendersTheFramesOfAnimationEight()
	{
		SheetBuilder builder = new SheetBuilder().image(2, 1, 1, 1);
		// There are 130 frames, so that frame 129 exists; animation 8 is built with 129 where the
		// others use 0.
		for(int f = 0; f < 130; f++)
		{
			builder.frame(0, 0, 0, 0);
		}
		for(int a = 0; a < 9; a++)
		{
			builder.anim(a == 8 ? 129 : 0, 1, 0, 0, 0);
		}
		RichTextView sheet = new RichTextView();
		sheet.loadFromBytes(builder.build(), 0);
		// Only the frames of animation 8 get an image: frame 0, used by the other animations,
		// stays unrendered.
		sheet.refreshCache(0, 0);
		assertNull(sheet.getRenderedImage(0, 0));
		// Frame ids of 128 and up are read unsigned.
		assertNotNull(sheet.getRenderedImage(129, 0));
	}
}

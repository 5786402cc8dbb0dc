/*
 * Builds small sheets, loads them into FlipRenderer or RichTextView, and checks drawn pixels or
 * the numbers the bounds methods return. The game is started and paused once for the class; each
 * test builds its own sheet.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 7, turning, scaling and fading a sprite, and job 8, bounds and collision boxes.
 */
public class RichTextViewTest
{
	static final int RED = 0xFF0000, GREEN = 0x00FF00;

	@BeforeClass
	public static void start() throws Exception
	{
		Host.startPaused();
	}

	// A 4 by 2 module, two red columns then two green, on the landscape FlipRenderer draws.
	static FlipRenderer sprite()
	{
		// Each row packs indices 1, 1, 2, 2: two red columns, then two green.
		SheetBuilder builder = new SheetBuilder().image(4, 2, 1, 1, 2, 2, 1, 1, 2, 2).frame(0, 0, 0, 0);
		builder.palettes = new int[][] { { 0xFF000000, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF } };
		return FlipRendererTest.load(builder.build());
	}

	@Test
	public void turnsScalesAndFadesOneDraw()
	{
		FlipRenderer sprite = sprite();
		int[] plain = Host.draw(sprite, 0, 10, 20, 0);
		// On screen the module stands 2 wide and 4 tall: red over green.
		assertArrayEquals(new int[] { RED, RED, RED, RED, GREEN, GREEN, GREEN, GREEN }, Host.region(plain, 458, 10, 2, 4));

		sprite.setScale(200);
		int[] scaled = Host.draw(sprite, 0, 10, 20, 0);
		// A scale of 200 doubles each side, so the 4 red pixels become 16.
		assertEquals(16, Host.count(scaled, RED));
		assertEquals(16, Host.count(scaled, GREEN));
		assertArrayEquals(new int[] { RED, RED, RED, RED }, Host.region(scaled, 456, 13, 4, 1));
		assertArrayEquals(new int[] { GREEN, GREEN, GREEN, GREEN }, Host.region(scaled, 456, 17, 4, 1));

		// A quarter turn lays it down, green left of red; -270 is the same turn.
		int[] turned = null;
		// The loop runs for 90, then -270, and stops at -630.
		for(int angle = 90; angle >= -270; angle -= 360)
		{
			sprite.setRotation(angle);
			turned = Host.draw(sprite, 0, 10, 20, 0);
			assertArrayEquals(new int[] { GREEN, GREEN, RED, RED, GREEN, GREEN, RED, RED }, Host.region(turned, 456, 8, 4, 2));
			assertEquals(4, Host.count(turned, RED));
		}
		assertArrayEquals("rotation and scale last one draw", plain, Host.draw(sprite, 0, 10, 20, 0));

		// The fade goes into the palette; the sheet blends only once marked dirty.
		sprite.setAlpha(128);
		assertEquals(0x80FF0000, sprite.palettes[0][1]);
		assertArrayEquals(plain, Host.draw(sprite, 0, 10, 20, 0));
		sprite.markDirty();
		// Red at alpha 0x80 over black gives a red channel of 0xFF * 128 / 255, about 0x80,
		// checked to within 1.
		assertEquals(0x80, Host.draw(sprite, 0, 10, 20, 0)[10 * 480 + 458] >> 16, 1);
	}

	@Test
	public void turnsAFrameThatIsNotSquareAboutItsOrigin()
	{
		// Frame 0: a red 4 by 4 rect over a green one; frame 1: an 8 by 8 blue module.
		SheetBuilder builder = new SheetBuilder().shape(0xFE, 0xFFFF0000, 4, 4).shape(0xFE, 0xFF00FF00, 4, 4)
				.image(8, 8, new int[64]).frame(0, 0, 0, 0, 1, 0, 4, 0).frame(2, 0, 0, 0);
		builder.palettes = new int[][] { { 0xFF0000FF } };
		FlipRenderer sprite = FlipRendererTest.load(builder.build());
		// The shared buffer is cleared, so this test grows it from empty.
		SpriteSheet.altPixelBuffer = null;
		// At landscape (100, 200), a point (dx, dy) from the origin goes to the origin plus
		// (dx, dy) turned: each case is the angle, then the red and the green square on screen.
		int[][] cases = { { 90, 276, 96, 276, 92 }, { 180, 280, 96, 284, 96 }, { 270, 280, 100, 280, 104 } };
		for(int[] c : cases)
		{
			sprite.setRotation(c[0]);
			int[] turned = Host.draw(sprite, 0, 100, 200, 0);
			assertEquals("red at " + c[0], 16, Host.count(Host.region(turned, c[1], c[2], 4, 4), RED));
			assertEquals("green at " + c[0], 16, Host.count(Host.region(turned, c[3], c[4], 4, 4), GREEN));
		}
		// The turn's small capture buffer does not stand in for the 19200 entries of a plain draw.
		assertEquals(64, Host.count(Host.draw(sprite, 1, 10, 20, 0), 0x0000FF));
	}

	@Test
	public void analyzeAlphaKeepsTheFadeFromCompoundingAndApplyAlphaBankMovesBlueToAlpha()
	{
		FlipRenderer sprite = sprite();
		sprite.bankCount = 2;
		sprite.palettes[0] = new int[] { 0, 0x80FF0000, 0xFF00FF00 };
		sprite.palettes[1] = new int[] { 0, 0xFF000040, 0xFF0000FF };
		// analyzeAlpha records each entry's alpha, and setAlpha scales that stored value, not the
		// current one: 0x80 * 128 / 256 = 0x40 and 0xFF * 128 / 256 = 0x7F.
		sprite.analyzeAlpha();
		sprite.setAlpha(128);
		assertArrayEquals(new int[] { 0, 0x40FF0000, 0x7F00FF00 }, sprite.palettes[0]);
		sprite.setAlpha(255);
		// 0x80 * 255 / 256 = 0x7F; scaling the faded 0x40 instead would give 0x3F.
		assertEquals(0x7FFF0000, sprite.palettes[0][1]);

		// Bank 1's entry 0 is made opaque blue, which shows that bank 0's entry 0 stays
		// transparent anyway; bank 1's entry 0 then ends at 0.
		sprite.palettes[1][0] = 0xFF0000FF;
		sprite.applyAlphaBank();
		// The transparent entry stays transparent; the others take bank 1's blue as alpha.
		assertArrayEquals(new int[] { 0, 0x40FF0000, 0xFF00FF00 }, sprite.palettes[0]);
		assertEquals(0, sprite.palettes[1][0]);

		// Partial alpha in a bank after an opaque one is kept too.
		sprite = sprite();
		sprite.bankCount = 2;
		sprite.palettes[0] = new int[] { 0, 0xFFFF0000 };
		sprite.palettes[1] = new int[] { 0, 0x80FF0000 };
		sprite.analyzeAlpha();
		sprite.setAlpha(128);
		assertEquals(0x40FF0000, sprite.palettes[1][1]);
	}

	// Modules 4 by 2 and 3 by 3; frame 0 holds both, at (0, 0) and (10, 5), with two boxes;
	// frame 1 the second at (-3, -3); frame 2 frame 0 nested at (2, 2), with one box.
	// Animation 0: frame 0 at (0, 0), then frame 1 flipped at (20, 0); animation 1: frame 2
	// flipped upside down at (1, 1).
	static RichTextView bounded()
	{
		SheetBuilder b = new SheetBuilder();
		// Bit 0x8000 adds the collision box section and a box count in each frame.
		b.flags |= 0x8000;
		b.image(4, 2, new int[8]).image(3, 3, new int[9]).boxes(1, 2, 3, 4, -5, 0, 2, 2).frame(0, 0, 0, 0, 1, 10, 5, 0)
				.frame(1, -3, -3, 0).boxes(0, 0, 6, 7).frame(0, 2, 2, 16).anim(0, 3, 0, 0, 0, 1, 4, 20, 0, 1)
				.anim(2, 7, 1, 1, 2);
		RichTextView view = new RichTextView();
		view.loadFromBytes(b.build(), 0);
		return view;
	}

	@Test
	public void measuresFramesAnimationStepsAndCollisionBoxes()
	{
		RichTextView view = bounded();
		int[] bounds = new int[4];
		view.measureBounds(bounds, 0, 0, 0, 0);
		// Module 0 spans (0, 0) to (4, 2), module 1 (10, 5) to (13, 8), so the bounds are 0, 0,
		// 13, 8; flipped, x runs from -13 to 0.
		assertArrayEquals(new int[] { 0, 0, 13, 8 }, bounds);
		view.measureBounds(bounds, 0, 0, 0, 1);
		assertArrayEquals(new int[] { -13, 0, 0, 8 }, bounds);
		view.measureBounds(bounds, 2, 0, 0, 0);
		assertArrayEquals(new int[] { 2, 2, 15, 10 }, bounds);
		view.measureBoundsTransformed(bounds, 0, 1, 0, 0, 0);
		// Step 1's frame 1 spans -3 to 0 each way, moved by the step's (20, 0) to x 20 to 23.
		assertArrayEquals(new int[] { 20, -3, 23, 0 }, bounds);
		view.measureBoundsTransformed(bounds, 0, 1, 0, 0, 1);
		assertArrayEquals(new int[] { -23, -3, -20, 0 }, bounds);
		assertArrayEquals(new int[] { 11, 8, 2, 2 }, new int[] { view.getWidth(2) - 2, view.getHeight(2), view.getOffsetX(2), view.getOffsetY(2) });

		view.readFrameBounds(0, 1, bounds, 3);
		assertArrayEquals(new int[] { 3, -2, 2, 2 }, bounds);
		view.readFrameBounds(0, 2, bounds, 0);
		assertArrayEquals(new int[4], bounds);
		view.drawFrameTransformed(1, 0, 0, bounds, 0, true);
		// Frame 2's box (0, 0, 6, 7) moves by the step's (1, 1) under its y flip: x = 1 and y =
		// -(0 + 7) + 1 = -6.
		assertArrayEquals(new int[] { 1, -6, 6, 7 }, bounds);
		// Flipped, the box and the step's offset (1, 1) flip together, as drawSubTile draws them.
		view.drawFrameTransformed(1, 0, 0, bounds, 1, true);
		assertArrayEquals(new int[] { -7, -6, 6, 7 }, bounds);
		view.drawFrameTransformed(1, 0, 0, bounds, 2, true);
		// A second y flip undoes the step's, so y = 0 + 1 = 1.
		assertArrayEquals(new int[] { 1, -1, 6, 7 }, bounds);

		int[] buf = new int[12];
		assertEquals(2, view.fillQuads(buf, 0, 100, 0, 0));
		// Boxes come back as corners: (1, 2, 3, 4) at x 100 gives 101, 2, 104, 6, and (-5, 0, 2,
		// 2) gives 95, 0, 97, 2.
		assertArrayEquals(new int[] { 101, 2, 104, 6, 95, 0, 97, 2, 0, 0, 0, 0 }, buf);
		buf = new int[12];
		assertEquals(1, view.fillRects(buf, 1, 0, 100, 0, 0));
		assertArrayEquals(new int[] { 101, -6, 107, 1, 0, 0, 0, 0, 0, 0, 0, 0 }, buf);

		assertArrayEquals(new int[] { 2, 0, 3, 7, 4 }, new int[] { view.getSubTileCount(0), view.getSubTileCount(1),
				view.getFrameCount(), view.getRowHeight(0), view.getFrameByte(0, 1) });
		assertTrue(view.hasPixels());
	}

	@Test
	public void collectsTileBoundsWithinTheLimitsOfOneCollection()
	{
		RichTextView view = bounded();
		int[] buf = new int[12];
		assertEquals(2, view.collectBounds(buf, 0, 100, 100, 0));
		// Module 0 at (100, 100) covers 4 by 2, and module 1 at (110, 105) covers 3 by 3.
		assertArrayEquals(new int[] { 100, 100, 104, 102, 110, 105, 113, 108, 0, 0, 0, 0 }, buf);
		// setLimits keeps tiles 2 to 3 in size, for the next collection only.
		RichTextView.setLimits(0, 3, 0, 3);
		buf = new int[12];
		assertEquals(1, view.collectBounds(buf, 0, 100, 100, 0));
		assertArrayEquals(new int[] { 110, 105, 113, 108 }, Host.region(buf, 0, 0, 4, 1));
		assertEquals(2, view.collectBounds(new int[12], 0, 100, 100, 0));
		// A buffer with room for one tile takes one.
		assertEquals(1, view.collectBounds(new int[4], 0, 100, 100, 0));

		buf = new int[4];
		assertEquals(1, view.collectBoundsOffset(buf, 0, 1, 50, 50, 0));
		assertArrayEquals(new int[] { 70, 47, 73, 50 }, buf);
		view.drawToBuffer(buf, 0, 1, 50, 50, 0);
		assertArrayEquals(new int[] { 20, -3, 23, 0 }, buf);
	}
}

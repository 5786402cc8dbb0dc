/*
 * Checks BitUtil's fixed-point arithmetic, bit masks, byte readers and tile and frame helpers,
 * some through the static state in SoundManagerGame and BitUtil that each test sets first.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * Job 11: the BitUtil helpers, on the game state they share in SoundManagerGame.
 */
public class BitUtilTest
{
	@Test
	public void fixedPointAndBits()
	{
		// 100000 * 50000 overflows an int, so this result shows the product is kept wider before
		// the division.
		assertEquals(5000000, BitUtil.multiplyDivide(100000, 50000, 1000));
		// 384 * 512 = 196608, and dropping 8 fraction bits gives 768; divideFixed(1, 2) gives 1 <<
		// 8 over 2, which is 128.
		assertEquals(768, BitUtil.multiplyFixed(384, 512));
		assertEquals(-768, BitUtil.multiplyFixed(-384, 512));
		assertEquals(128, BitUtil.divideFixed(1, 2));
		assertEquals((byte) 0x85, BitUtil.setBits((byte) 0x81, 4));
		assertEquals((byte) 0x01, BitUtil.clearBits((byte) 0x81, 0x80));
		assertTrue(BitUtil.testBits(6, 2));
		assertFalse(BitUtil.testBits(6, 1));
		// maskFlags clears the second argument's bits (6 & ~2 = 4), and combineFlags ORs them in
		// (6 | 1 = 7).
		assertEquals(4, BitUtil.maskFlags(6, 2));
		assertEquals(7, BitUtil.combineFlags(6, 1));
		try
		{
			BitUtil.divideFixed(1, 0);
			fail();
		}
		catch(ArithmeticException expected)
		{
		}
	}

	@Test
	public void flagWord()
	{
		// 10 sets bits 1 and 3; clearing flag 3 leaves 2, and clearing the unset flag 2 changes
		// nothing.
		SoundManagerGame.flags = 10;
		assertTrue(BitUtil.isFlagSet(1));
		assertFalse(BitUtil.isFlagSet(2));
		BitUtil.clearFlag(3);
		BitUtil.clearFlag(2);
		assertEquals(2, SoundManagerGame.flags);
	}

	@Test
	public void readersCountBytesAndStopAtTheEnd() throws Exception
	{
		BitUtil.input = new ByteArrayInputStream(new byte[] { 1, 2, 3, 4, 5, (byte) 0x86 });
		BitUtil.readCount = 0;
		assertEquals(0x01020304, BitUtil.readInt());
		assertEquals(4, BitUtil.readCount);
		// Past the end each missing byte reads as 0xff and is not counted.
		assertEquals(0x0586FFFF, BitUtil.readInt());
		assertEquals(6, BitUtil.readCount);

		byte[] data = { 9, (byte) 0x80, 0, 0x34, 0x12 };
		// readIntAt is big-endian, while readShortAt is little-endian and does not sign-extend
		// 0x80.
		assertEquals(0x80003412, BitUtil.readIntAt(data, 1));
		assertEquals(0x1234, BitUtil.readShortAt(data, 3));
		assertEquals(0x0080, BitUtil.readShortAt(data, 1));
	}

	@Test
	public void tilesOffsetsAndCodes()
	{
		assertEquals(1, BitUtil.toTileIndex(71));
		assertEquals(2, BitUtil.toTileIndex(72));
		assertEquals(72, BitUtil.toPixel(2));
		assertEquals(28, BitUtil.computeOffset(2, 3));
		short[] bounds = { 1, 2, 10, 20 };
		BitUtil.addOffsets(bounds);
		// The third and fourth entries gain the first and second, turning width and height into
		// right and bottom edges.
		assertArrayEquals(new short[] { 1, 2, 11, 22 }, bounds);
		assertTrue(BitUtil.isSpecialCode(2000) && BitUtil.isSpecialCode(2002));
		assertFalse(BitUtil.isSpecialCode(1999) || BitUtil.isSpecialCode(2003));

		SoundManagerGame.frameOffsets = new int[] { 0, 10, 25 };
		// A frame's size is the next start minus its own: 25 - 10 = 15.
		assertEquals(15, BitUtil.getFrameSize(1));
		try
		{
			BitUtil.getFrameSize(2);
			fail("the last frame needs an end offset");
		}
		catch(ArrayIndexOutOfBoundsException expected)
		{
		}
	}

	@Test
	public void viewOffsetsFollowTheSizeTheGameSets() throws Exception
	{
		Host.startPaused();
		assertEquals(Game.game.getWidth(), SoundManagerGame.viewWidth);
		assertEquals(Game.game.getHeight(), SoundManagerGame.viewHeight);
		assertEquals(100 - (Game.game.getWidth() - 240), BitUtil.adjustX(100));
		assertEquals(100 - (Game.game.getHeight() - 400), BitUtil.adjustY(100));
	}
}

/*
 * Static helpers for 8.8 fixed-point arithmetic, bit masks, big- and little-endian integer reads,
 * 36-pixel tile conversion and bit flags held in SoundManagerGame.flags. readInt draws four bytes
 * through readByte from the shared static input stream, which must be assigned before the first
 * read, and readByte counts each byte it gets in readCount.
 */
import java.io.IOException;
import java.io.InputStream;

public final class BitUtil
{
    public static int multiplyDivide(int a, int b, int c)
    {
        // The product is formed in a long, so 100000 * 100000 / 1000 gives 10000000 instead of
        // overflowing an int; a zero c throws ArithmeticException.
        return (int)((long)a * b / c);
    }

    public static int computeOffset(int index, int stride)
    {
        return index * 8 + stride * 4;
    }

    public static int adjustX(int x)
    {
        return x - (SoundManagerGame.viewWidth - 240);
    }

    public static int maskFlags(int flags, int mask)
    {
        return flags & ~mask;
    }

    static int readInt() throws IOException
    {
        // The first byte read is the most significant, so bytes 01 02 03 04 give 0x01020304.
        return (readByte() & 0xff) << 24 |
               (readByte() & 0xff) << 16 |
               (readByte() & 0xff) << 8 |
               (readByte() & 0xff);
    }

    public static byte setBits(byte value, int mask)
    {
        return (byte)(value | mask);
    }

    public static boolean testBits(int value, int mask)
    {
        return (value & mask) != 0;
    }

    public static int readIntAt(byte[] data, int offset)
    {
        return ((data[offset] & 0xff) << 24) |
               ((data[offset + 1] & 0xff) << 16) |
               ((data[offset + 2] & 0xff) << 8) |
               (data[offset + 3] & 0xff);
    }

    public static int adjustY(int y)
    {
        return y - (SoundManagerGame.viewHeight - 400);
    }

    public static int getFrameSize(int frameIndex)
    {
        return SoundManagerGame.frameOffsets[frameIndex + 1] - SoundManagerGame.frameOffsets[frameIndex];
    }

    public static void clearFlag(int flagIndex)
    {
        SoundManagerGame.flags = SoundManagerGame.flags & ~(1 << flagIndex);
    }

    public static int toTileIndex(int pixels)
    {
        // Integer division truncates, so 71 pixels give tile 1.
        return pixels / 36;
    }

    public static int divideFixed(int a, int b)
    {
        // Shifting a left by 8 in a long keeps 8 fractional bits, so divideFixed(1, 2) gives 128,
        // which is 0.5 in this format.
        return (int)(((long)a << 8) / b);
    }

    public static void addOffsets(short[] bounds)
    {
        // Turns a width and a height into right and bottom edges: {10, 20, 5, 7} becomes {10, 20,
        // 15, 27}.
        bounds[2] = (short)(bounds[0] + bounds[2]);
        bounds[3] = (short)(bounds[1] + bounds[3]);
    }

    public static int multiplyFixed(int a, int b)
    {
        // 384 (1.5) times 512 (2.0) is 196608, and shifting right by 8 gives 768 (3.0).
        return (int)((long)a * b >> 8);
    }

    public static int readShortAt(byte[] data, int offset)
    {
        // Unlike readIntAt, this is little-endian: bytes 0x34 0x12 give 0x1234, always in
        // 0..65535.
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    public static byte clearBits(byte value, int mask)
    {
        return (byte)(value & ~mask);
    }

    public static boolean isSpecialCode(int code)
    {
        return code == 2001 || code == 2000 || code == 2002;
    }

    private static int readByte() throws IOException
    {
        int value = input.read();
        if(value >= 0)
        {
            // The end-of-stream result -1 is returned but not counted.
            readCount++;
        }
        return value;
    }

    public static int combineFlags(int flags1, int flags2)
    {
        return flags1 | flags2;
    }

    public static int toPixel(int tileIndex)
    {
        return tileIndex * 36;
    }

    public static boolean isFlagSet(int flagIndex)
    {
        return testBits(SoundManagerGame.flags, 1 << flagIndex);
    }

    static int readCount = 0;
    public static InputStream input;
}

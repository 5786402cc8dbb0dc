/*
 * Writes sprite sheet bytes for tests. Each call buffers its part in its own stream and keeps the
 * counts, and build writes the header, then each section with its count ahead of it. The format
 * bits in flags decide which sections are written and whether a field is 1 or 2 bytes, so flags
 * must be set before the first part is added.
 */
import java.io.ByteArrayOutputStream;

/**
 * Builds sprite sheet bytes in the layout SpriteSheet.load reads: modules, sub-tiles, quads,
 * frames, animation steps, animations, then palettes and pixels when the format has them.
 */
final class SheetBuilder
{
	/**
	 * build writes palettes and pixels only while this bit is set.
	 */
	static final int PIXELS = 0x1000000;

	int flags = PIXELS;
	/**
	 * 0x8888 makes each palette entry 4 bytes; any other value makes them 2.
	 */
	int paletteFormat = 0x8888;
	int packing = 22018;
	int[][] palettes = { { 0, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF } };

	private final ByteArrayOutputStream modules = new ByteArrayOutputStream();
	private final ByteArrayOutputStream pixels = new ByteArrayOutputStream();
	private final ByteArrayOutputStream subs = new ByteArrayOutputStream();
	private final ByteArrayOutputStream quads = new ByteArrayOutputStream();
	private final ByteArrayOutputStream frames = new ByteArrayOutputStream();
	private final ByteArrayOutputStream steps = new ByteArrayOutputStream();
	private final ByteArrayOutputStream anims = new ByteArrayOutputStream();
	private int moduleCount, subCount, quadCount, frameCount, stepCount, animCount, boxCount;

	/**
	 * Low byte first; write keeps only the low 8 bits, so -3 in 2 bytes is 0xFD, 0xFF.
	 */
	private static void le(ByteArrayOutputStream out, int value, int bytes)
	{
		for(int i = 0; i < bytes; i++)
		{
			out.write(value >> 8 * i);
		}
	}

	/**
	 * A field is 2 bytes while the given format bit is set, and 1 byte otherwise.
	 */
	private int wide(int flag)
	{
		return (flags & flag) != 0 ? 2 : 1;
	}

	/**
	 * An image module of packed pixel bytes, in the current packing.
	 */
	SheetBuilder image(int width, int height, int... packed)
	{
		return module(0, new int[] { width, height }, packed);
	}

	/**
	 * A module of the given type byte (0xFF rect, 0xFE filled rect, 0xFC arc, 0xFB filled arc,
	 * 0xFA triangle, 0xF9 filled triangle, 0xF8 line, 0xF7 gradient) and its little-endian
	 * fields: colour (4 bytes), then for a gradient the end colour (4) and direction (1), then
	 * width and height (1 each), then for an arc start and length (2 each) or for a triangle
	 * x1, y1, x2, y2 (2 each, and no width and height).
	 */
	SheetBuilder shape(int type, int color, int... fields)
	{
		// The colour's 4 bytes come first, low byte first. Every field goes out as one byte, so a
		// 2-byte field is passed as its low and high byte, as the arc's 90, 0 in FlipRendererTest.
		int[] head = new int[fields.length + 4];
		for(int i = 0; i < 4; i++)
		{
			head[i] = color >> 8 * i & 255;
		}
		System.arraycopy(fields, 0, head, 4, fields.length);
		return module(type, head, new int[0]);
	}

	private SheetBuilder module(int type, int[] fields, int[] packed)
	{
		modules.write(type);
		for(int i = 0; i < fields.length; i++)
		{
			modules.write(fields[i]);
		}
		// Every module gets a 2-byte pixel length, and a shape gets 0.
		le(pixels, packed.length, 2);
		for(int i = 0; i < packed.length; i++)
		{
			pixels.write(packed[i]);
		}
		moduleCount++;
		return this;
	}

	/**
	 * A frame of sub-tiles, each given as module (or frame, with flag 16), x, y, flags; with
	 * the 0x4000 format bit a bank follows the flags.
	 */
	SheetBuilder frame(int... parts)
	{
		// The bank byte is written before the flags, which is not the order of the arguments.
		int each = (flags & 0x4000) != 0 ? 5 : 4;
		frames.write(parts.length / each);
		le(frames, subCount, 2);
		if((flags & 0x8000) != 0)
		{
			// The count of the last boxes call goes with this frame, and the reset keeps it from
			// carrying to the next.
			frames.write(boxCount);
			boxCount = 0;
		}
		for(int i = 0; i < parts.length; i += each)
		{
			le(subs, parts[i], wide(0x100000));
			le(subs, parts[i + 1], wide(0x400));
			le(subs, parts[i + 2], wide(0x400));
			if(each == 5)
			{
				subs.write(parts[i + 4]);
			}
			subs.write(parts[i + 3]);
			subCount++;
		}
		frameCount++;
		return this;
	}

	/**
	 * Collision boxes of the next frame, each x, y, width, height (with the 0x8000 format bit).
	 */
	SheetBuilder boxes(int... boxes)
	{
		for(int i = 0; i < boxes.length; i++)
		{
			le(quads, boxes[i], wide(0x400));
		}
		quadCount += boxes.length / 4;
		boxCount = boxes.length / 4;
		return this;
	}

	/**
	 * An animation of steps, each frame, duration byte, x, y, flags.
	 */
	SheetBuilder anim(int... parts)
	{
		anims.write(parts.length / 5);
		le(anims, stepCount, 2);
		for(int i = 0; i < parts.length; i += 5)
		{
			// The step's frame index is 2 bytes under bit 0x200000; duration, x, y and flags are
			// one byte each.
			le(steps, parts[i], wide(0x200000));
			for(int k = 1; k < 5; k++)
			{
				steps.write(parts[i + k]);
			}
			stepCount++;
		}
		animCount++;
		return this;
	}

	byte[] build()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		le(out, 0, 2);
		le(out, flags, 4);
		le(out, moduleCount, 2);
		out.write(modules.toByteArray(), 0, modules.size());
		le(out, subCount, 2);
		out.write(subs.toByteArray(), 0, subs.size());
		if((flags & 0x8000) != 0)
		{
			le(out, quadCount, 2);
			out.write(quads.toByteArray(), 0, quads.size());
		}
		le(out, frameCount, 2);
		out.write(frames.toByteArray(), 0, frames.size());
		if((flags & 0x1000) == 0)
		{
			// Without bit 0x1000, each frame gets a zeroed block of four fields, each 1 or 2 bytes
			// wide.
			out.write(new byte[frameCount * 4 * wide(0x400)], 0, frameCount * 4 * wide(0x400));
		}
		le(out, stepCount, 2);
		out.write(steps.toByteArray(), 0, steps.size());
		le(out, animCount, 2);
		out.write(anims.toByteArray(), 0, anims.size());
		if((flags & PIXELS) != 0)
		{
			le(out, paletteFormat, 2);
			out.write(palettes.length);
			// Only the first palette's length is written, so every palette needs that many
			// entries.
			out.write(palettes[0].length);
			int size = paletteFormat == 0x8888 ? 4 : 2;
			for(int b = 0; b < palettes.length; b++)
			{
				for(int i = 0; i < palettes[b].length; i++)
				{
					le(out, palettes[b][i], size);
				}
			}
			le(out, packing, 2);
			out.write(pixels.toByteArray(), 0, pixels.size());
		}
		return out.toByteArray();
	}

	/**
	 * The bytes followed by module mappings, each a list of from, to pairs, and the
	 * WithModuleMapping tag.
	 */
	static byte[] withMappings(byte[] sheet, int[]... mappings)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(sheet, 0, sheet.length);
		le(out, mappings.length, 2);
		for(int k = 0; k < mappings.length; k++)
		{
			// The length counts bytes: each from or to value takes 2.
			le(out, mappings[k].length * 2, 2);
			for(int i = 0; i < mappings[k].length; i++)
			{
				le(out, mappings[k][i], 2);
			}
		}
		// The sheet's own length and then the tag close the data.
		le(out, sheet.length, 4);
		byte[] tag = "WithModuleMapping".getBytes();
		out.write(tag, 0, tag.length);
		return out.toByteArray();
	}
}

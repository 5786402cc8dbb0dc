/*
 * Extends the sprite sheet with text drawing that fills escapes from a queue of arguments, palette
 * alpha control, collection of tile bounding boxes and a software rotate-and-scale path for tiles.
 * addIntArg and addTextArg push onto a static queue that the next drawText or drawTextLines
 * expands and then empties. The two collect methods set static flags and a target buffer, run a
 * draw with a null Graphics so the drawTile override records each tile's box, then clear the flags
 * and reset the size limits. setRotation and setScale act on the next drawTileWithSubs, which puts
 * both back to their defaults after a rotated or scaled draw, so they must be set again before
 * each such draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RichTextView extends SpriteSheet implements Entity {

	/**
	 * When set, setAlpha takes each entry's base alpha from the low byte of the last palette bank
	 * instead of from alphaChannel.
	 */
	public boolean premultiplied;
	/**
	 * Original alpha byte of each entry, per bank, kept by analyzeAlpha only when some entry is
	 * partly transparent, so repeated setAlpha calls scale from the original and do not compound.
	 */
	private byte[][] alphaChannel;
	/**
	 * Per frame, one palette index byte per pixel; mapPalette turns these into ARGB through a
	 * chosen bank.
	 */
	private byte[][] pixelIndices;

	/**
	 * Current fade, 0 to 255, where 255 means none; sprites without palettes are faded by hand in
	 * drawTileWithSubs.
	 */
	private int alpha = 255;
	/**
	 * Stays -1 until analyzeAlpha finds an entry with zero alpha in every bank; setAlpha leaves
	 * that entry clear.
	 */
	private int transparentIndex = -1;
	private boolean hasPerPixelAlpha;

	/**
	 * Kept within Game.turnUnits by setRotation and reset to 0 after each rotated draw.
	 */
	private int rotation = 0;
	/**
	 * Used as a divisor for the inverse factors in drawTileWithSubs, so it must not be 0 when a
	 * rotated or scaled draw runs.
	 */
	private int scalePercent = 100;

	/**
	 * rendering is true while drawTileWithSubs builds its rotated copy, so nested calls fall
	 * through to the base draw; useOffset is set by drawSubTile when rotating so tiles pivot
	 * around its origin.
	 */
	private boolean rendering, useOffset;
	private int originX, originY;

	/**
	 * Receives four ints per accepted tile during collection, as minX, minY, maxX, maxY.
	 */
	private static int[] collectedBounds;
	private static boolean hasSubstitutions;
	private static boolean collectingBounds;
	/**
	 * Write position while arguments are queued and read position while escapes are expanded.
	 */
	private static int substitutionIndex;
	private static int boundsCount;
	private static String[] substitutions = new String[16];
	/**
	 * Size filter on collected boxes, open by default; both collect methods reset it afterwards.
	 */
	private static int limitMinX = Integer.MIN_VALUE;
	private static int limitMaxX = Integer.MAX_VALUE;
	private static int limitMinY = Integer.MIN_VALUE;
	private static int limitMaxY = Integer.MAX_VALUE;

	/**
	 * Reuses buf when it holds at least as many pixels as the frame and allocates otherwise, so
	 * callers must keep the returned array rather than buf.
	 */
	private int[] mapPalette(int frame, int bank, int[] buf) {
		int[] result = buf;
		int len = this.pixelIndices[frame].length;
		if ((buf == null) || (buf.length < len)) {
			result = new int[len];
		}
		byte[] indices = this.pixelIndices[frame];
		for (int i = 0; i < len; i++) {
			// The mask reads index bytes as 0 to 255, so byte 0x80 selects entry 128 rather than a
			// negative index.
			result[i] = this.palettes[bank][(indices[i] & 0xFF)];
		}
		return result;
	}

	static int countLines(String text) {
		// Counts newlines plus one, so "" gives 1 and "a\nb\n" gives 3.
		int count = 1;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				count++;
			}
		}
		return count;
	}

	/**
	 * Replaces the escapes \d, \D, \s and \S with the queued substitutions
	 * and \v, \V with the MIDlet version.
	 */
	private static String expandEscapes(String text) {
		// Reset so expansion reads the queued arguments from the first slot.
		substitutionIndex = 0;
		StringBuffer acc = new StringBuffer();
		int length = text.length();
		for (int i = 0; i < length; i++) {
			if ('\\' == text.charAt(i)) {
				// A backslash as the last character is dropped.
				if (i >= length - 1) {
					break;
				}
				char ch2 = text.charAt(i + 1);
				// Each of these four letters takes the next queued argument in order: with 3 and 7
				// queued, "\d of \d" becomes "3 of 7".
				if ((ch2 == 'd') || (ch2 == 'D') || (ch2 == 's') || (ch2 == 'S')) {
					acc.append(substitutions[substitutionIndex]);
					substitutionIndex++;
				} else if ((ch2 == 'v') || (ch2 == 'V')) {
					acc.append(Game.midlet.getAppProperty("MIDlet-Version"));
				}
				// Skips the escape letter; a backslash followed by any other letter is dropped
				// together with that letter.
				i++;
			} else {
				acc.append(text.charAt(i));
			}
		}
		return acc.toString();
	}

	static void addIntArg(int value) {
		// The int is queued as decimal text. At most 16 arguments fit before the next draw resets
		// the index.
		substitutions[substitutionIndex] = String.valueOf(value);
		substitutionIndex++;
		hasSubstitutions = true;
	}

	/**
	 * The filter holds only for the next collection, because both collect methods call resetLimits
	 * when done, so set it right before collecting.
	 */
	public static void setLimits(int minWidth, int maxWidth, int minHeight, int maxHeight) {
		limitMinX = 2;
		limitMaxX = maxWidth;
		limitMinY = 2;
		limitMaxY = maxHeight;
	}

	/**
	 * Queues the looked-up string for the next escape to expand.
	 */
	static void addTextArg(int textId) {
		substitutions[substitutionIndex] = Game.getString(textId);
		substitutionIndex++;
		hasSubstitutions = true;
	}

	final int collectBoundsOffset(int[] buf, int animIndex, int frameIndex, int x,
									int y, int transform) {
		// Measure mode with a null Graphics turns the draw into a pass where the drawTile override
		// only records boxes; the flags must be cleared afterwards or later real draws would keep
		// writing into buf.
		SpriteSheet.measureMode = 1;
		collectedBounds = buf;
		boundsCount = 0;
		collectingBounds = true;
		drawSubTile(null, animIndex, frameIndex, x, y, transform, 0, 0);
		collectedBounds = null;
		collectingBounds = false;
		SpriteSheet.measureMode = 0;
		resetLimits();
		// Number of boxes written; buf holds four ints for each.
		return boundsCount;
	}

	final int drawTextLinesAt(Graphics g, String text, int x, int y,
						int anchor, int width, int startLine, int maxLines) {
		return drawTextLines(g, text, x, y, anchor, width, startLine, maxLines);
	}

	final int collectBounds(int[] buf, int frameIndex, int x, int y, int transform) {
		SpriteSheet.measureMode = 1;
		collectedBounds = buf;
		boundsCount = 0;
		collectingBounds = true;
		// With a null Graphics the override passes straight to the base draw, which reaches
		// drawTile for recording.
		drawTileWithSubs(null, frameIndex, x, y, transform, 0, 0);
		collectedBounds = null;
		collectingBounds = false;
		SpriteSheet.measureMode = 0;
		resetLimits();
		return boundsCount;
	}

	public final int getFrameCount() {
		return this.subTileCount.length;
	}

	public final boolean hasPixels()
	{
		return this.subTileCount != null;
	}

	final int getRowHeight(int index)
	{
		int total = 0;
		// Sums the frame bytes of the given animation; sumFrameBytes computes the same total.
		int count = getAnimLength(index);
		for (int i = 0; i < count; i++) {
			total += getFrameByte(index, i);
		}
		return total;
	}

	final int sumFrameBytes(int index) {
		int total = 0;
		int count = getAnimLength(index);
		for (int i = 0; i < count; i++) {
			total += getFrameByte(index, i);
		}
		return total;
	}

	final int getTextWidth(String text) {
		// measureText leaves its result in the static measuredTextWidth, which is read right after.
		measureText(text, null);
		return SpriteSheet.measuredTextWidth;
	}

	final int getFrame() {
		return getAscent();
	}

	final int countLinesUpTo(String text, int flags, int lineIndex, int maxWidth) {
		// lineIndex is used as a character index: only text up to and including that character is
		// wrapped and its lines counted, and an index past the end throws.
		String wrapped = wrapText(text.substring(0, lineIndex + 1), maxWidth);

		return countLines(wrapped);
	}

	final int drawText(Graphics g, String text, int x, int y, int anchor) {
		String prepared = text;
		// Expansion runs only when something was queued; otherwise backslashes reach the base draw
		// unchanged.
		if (RichTextView.hasSubstitutions) {
			prepared = expandEscapes(text);
			RichTextView.hasSubstitutions = false;
			RichTextView.substitutionIndex = 0;
		}
		drawText(g, prepared, x, y, anchor, true);
		return 0;
	}

	public final void setAlpha(int alpha) {
		if (this.alpha != alpha) {
			// Without palettes the value is only stored and applied per pixel at draw time.
			if (this.palettes == null)
			{
				this.alpha = alpha;
			}
			else
			{
				// Rewrites the alpha byte of every entry in every bank in place. A base alpha of
				// 200 faded to 128 gives 200 * 128 >> 8 = 100; the shift means 255 on 255 gives
				// 254.
				for (int j = 0; j < this.bankCount; j++) {
					int[] vector = this.palettes[j];
					for (int i = 0; i < vector.length; i++)
						if (this.premultiplied) {
							int a = this.palettes[(this.bankCount - 1)][i] & 0xFF;
							a = a * alpha >> 8;
							vector[i] = (vector[i] & 0xFFFFFF | a << 24);
						} else if (this.hasPerPixelAlpha) {
							int a = this.alphaChannel[j][i] & 0xFF;
							a = a * alpha >> 8;
							vector[i] = (vector[i] & 0xFFFFFF | a << 24);
						} else if (i != this.transparentIndex) {
							// Plain palettes get the new alpha outright, except the transparent
							// entry, which stays clear.
							vector[i] = (vector[i] & 0xFFFFFF | alpha << 24);
						}
				}
				this.alpha = alpha;
			}
		}
	}

	/**
	 * Finds the first palette entry that is transparent in every bank and,
	 * when some entries are partly transparent, keeps a copy of the alpha values.
	 */
	public final void analyzeAlpha() {
		// Walks the entries of bank 0 and indexes every bank with the same entry, so all banks
		// need at least that many entries.
		for (int i = 0; i < this.palettes[0].length; i++) {
			boolean fullyTransparent = true;
			for (int j = 0; j < this.bankCount; j++) {
				int color = this.palettes[j][i];
				// An alpha byte that is neither 0xFF nor 0, such as 0x80, marks per-pixel alpha.
				if (((color & 0xFF000000) != 0xFF000000) && ((color & 0xFF000000) != 0)) {
					this.hasPerPixelAlpha = true;
				}
				if ((color & 0xFF000000) != 0) {
					fullyTransparent = false;
				}
			}
			// Only the first entry clear in all banks is kept.
			if (fullyTransparent && (this.transparentIndex < 0)) {
				this.transparentIndex = i;
			}
		}
		if (this.hasPerPixelAlpha) {
			this.alphaChannel = new byte[this.bankCount][this.palettes[0].length];
			for (int j = 0; j < this.bankCount; j++) {
				for (int i = 0; i < this.palettes[0].length; i++) {
					// The unsigned shift keeps the alpha byte positive, so 0x80 stays 128 before
					// the byte cast.
					this.alphaChannel[j][i] = (byte) (this.palettes[j][i] >>> 24);
				}
			}
		}
	}

	/**
	 * Uses the blue channel of the last palette bank as the alpha of all other banks.
	 */
	public final void applyAlphaBank() {
		int alphaBank = this.bankCount - 1;
		// Zeroing the alpha source of the transparent entry keeps that entry fully clear in every
		// bank.
		if (this.transparentIndex >= 0) {
			this.palettes[alphaBank][this.transparentIndex] = 0;
		}
		for (int j = 0; j < this.bankCount - 1; j++) {
			for (int i = 0; i < this.palettes[j].length; i++) {
				// The low byte of the last bank becomes the alpha: an entry 0x00000080 there gives
				// alpha 0x80 to the same entry of each other bank; the last bank itself is left
				// unchanged.
				this.palettes[j][i] = this.palettes[j][i] & 0xFFFFFF | (this.palettes[alphaBank][i] & 0xFF) << 24;
			}
		}
		// Per-pixel state is dropped, so later setAlpha calls take the premultiplied or plain
		// branch.
		this.hasPerPixelAlpha = false;
		this.alphaChannel = null;
	}

	public final void setScale(int percent)
	{
		this.scalePercent = percent;
	}

	public final void setRotation(int units) {
		// Java's remainder keeps the sign, so negative input stays negative.
		this.rotation = (units % Game.turnUnits);
	}

	final int fillQuads(int[] buf, int frameIndex, int ox, int oy, int transform) {
		int count = getSubTileCount(frameIndex);
		for (int offset = 0; offset < count; offset++) {
			// tmpRect comes back as x, y, width, height and is turned into corner pairs: a rect 3,
			// 4, 10, 5 at offset 100, 200 gives 103, 204, 113, 209.
			readFrameBounds(frameIndex, offset, RichTextView.tmpRect, transform);
			int bufIdx = offset << 2;

			buf[bufIdx] = (RichTextView.tmpRect[0] + ox);
			buf[(bufIdx + 1)] = (RichTextView.tmpRect[1] + oy);
			buf[(bufIdx + 2)] = (RichTextView.tmpRect[0] + ox + RichTextView.tmpRect[2]);
			buf[(bufIdx + 3)] = (RichTextView.tmpRect[1] + oy + RichTextView.tmpRect[3]);
		}
		return count;
	}

	final int fillRects(int[] buf, int animIndex, int frameIndex, int ox, int oy, int transform) {
		int offset = 0;
		while (true) {
			// The count is not known ahead; the loop stops at the first rect with zero width or
			// height and returns how many it wrote, and buf must hold four ints for each.
			drawFrameTransformed(animIndex, frameIndex, offset, RichTextView.tmpRect, transform, true);
			if ((RichTextView.tmpRect[2] == 0) || (RichTextView.tmpRect[3] == 0)) {
				return offset;
			}
			int bufIdx = offset << 2;
			buf[bufIdx] = (RichTextView.tmpRect[0] + ox);
			buf[(bufIdx + 1)] = (RichTextView.tmpRect[1] + oy);
			buf[(bufIdx + 2)] = (RichTextView.tmpRect[0] + ox + RichTextView.tmpRect[2]);
			buf[(bufIdx + 3)] = (RichTextView.tmpRect[1] + oy + RichTextView.tmpRect[3]);
			offset++;
		}
	}

	public final void markDirty() {
		this.hasAlpha = true;
	}

	final void refreshCache(int leftCrop, int topCrop) {
		if ((this.formatFlags & 0x20000000) == 0) {
			// Only when bit 0x20000000 of formatFlags is clear, images are built for each frame of
			// animation 8.
			int localFrameCount = getAnimLength(8);
			for (int i = 0; i < localFrameCount; i++) {
				int frameIndex = this.frameStart[8] + i;
				// The id joins the frame byte with the top two flip bits moved to bits 8 and 9:
				// frame 0x05 with flip 0x40 gives 0x105.
				int frameId = this.frameIds[frameIndex] & 0xFF | (this.flipFlags[frameIndex] & 0xC0) << 2;
				buildImages(0, frameId, frameId);
			}
		}
	}

	public static void resetLimits() {
		limitMinX = Integer.MIN_VALUE;
		limitMaxX = Integer.MAX_VALUE;
		limitMinY = Integer.MIN_VALUE;
		limitMaxY = Integer.MAX_VALUE;
	}

	@Override
	void drawTile(Graphics g, int frame, int px, int py, int transform) {
		// While collecting, the clip extents start as an inverted box, and the extents left after
		// super.drawTile are read as this tile's box.
		boolean collecting = collectingBounds;
		if (collecting) {
			SpriteSheet.clipMinX = Integer.MAX_VALUE;
			SpriteSheet.clipMinY = Integer.MAX_VALUE;
			SpriteSheet.clipMaxX = Integer.MIN_VALUE;
			SpriteSheet.clipMaxY = Integer.MIN_VALUE;
		}
		super.drawTile(g, frame, px, py, transform);
		if (collecting) {
			int width = SpriteSheet.clipMaxX - SpriteSheet.clipMinX;
			int height = SpriteSheet.clipMaxY - SpriteSheet.clipMinY;
			// A box is stored only if its size lies within the limits and four more ints fit; with
			// an 8-int buffer two boxes are stored and a third is dropped, since 8 <= 4 fails.
			if ((width >= RichTextView.limitMinX) && (width <= RichTextView.limitMaxX)
				&& (height >= RichTextView.limitMinY) && (height <= RichTextView.limitMaxY)
				&& (RichTextView.boundsCount << 2 <= RichTextView.collectedBounds.length - 4)) {
				RichTextView.collectedBounds[(RichTextView.boundsCount << 2)] = SpriteSheet.clipMinX;
				RichTextView.collectedBounds[((RichTextView.boundsCount << 2) + 1)] = SpriteSheet.clipMinY;
				RichTextView.collectedBounds[((RichTextView.boundsCount << 2) + 2)] = SpriteSheet.clipMaxX;
				RichTextView.collectedBounds[((RichTextView.boundsCount << 2) + 3)] = SpriteSheet.clipMaxY;
				RichTextView.boundsCount += 1;
			}
		}
	}

	@Override
	final void drawTileWithSubs(Graphics g, int frameIndex, int x, int y, int transform, int reserved1, int reserved2) {
		// Measuring passes and nested calls made while a rotated copy is built go straight to the
		// base draw.
		if ((g == null) || (this.rendering)) {
			super.drawTileWithSubs(g, frameIndex, x, y, transform, reserved1, reserved2);
			return;
		}

		// Palette sprites are faded by setAlpha rewriting their entries, so manual fading is
		// needed only without palettes.
		boolean needsManualFade = (this.alpha != 255) && (this.palettes == null);

		if ((this.rotation == 0) && (this.scalePercent == 100)) {
			// For index-only frames, the mapped pixels are placed in the frame cache slot of the
			// current bank so the base draw uses them, then the slot is cleared so no cache entry
			// keeps pointing at the shared scratch buffer.
			if ((this.pixelData == null) && (this.images == null) && (this.pixelIndices != null) && (this.pixelIndices[frameIndex] != null)) {
				int bankIndex = getCurrentBank();
				Game.scratchBuffer = mapPalette(frameIndex, bankIndex, Game.scratchBuffer);
				if (this.frameCache == null) {
					this.frameCache = new int[this.bankCount][this.subTileCount.length][];
					enableBankMode(true);
				}
				this.frameCache[getCurrentBank()][frameIndex] = Game.scratchBuffer;
				super.drawTileWithSubs(g, frameIndex, x, y, transform, reserved1, reserved2);
				this.frameCache[getCurrentBank()][frameIndex] = null;
				return;
			}
			if (!needsManualFade) {
				super.drawTileWithSubs(g, frameIndex, x, y, transform, reserved1, reserved2);
				return;
			}
		}

		// From here nested calls to this method take the base path.
		this.rendering = true;

		// inside drawSubTile the tile is rotated around the sub-tile origin
		int ox = 0;
		int oy = 0;
		// The draw pivots at the recorded origin, and the tile's displacement from it is rotated
		// below with the tile.
		if (this.useOffset) {
			ox = x - this.originX;
			oy = y - this.originY;
			x = this.originX;
			y = this.originY;
		}

		// measureBounds gives min and max corners; the next two lines turn them into width and
		// height.
		measureBounds(RichTextView.tmpBounds, frameIndex, 0, 0, transform);
		RichTextView.tmpBounds[2] -= RichTextView.tmpBounds[0];
		RichTextView.tmpBounds[3] -= RichTextView.tmpBounds[1];

		int frameMinX = RichTextView.tmpBounds[0];
		int frameMinY = RichTextView.tmpBounds[1];
		int outWidth = RichTextView.tmpBounds[2];
		int outHeight = RichTextView.tmpBounds[3];

		if ((outWidth > 0) && (outHeight > 0)) {
			int rotation = this.rotation;
			// The trig values are fixed point with 16384 as one, as the >> 14 shifts show; the
			// scaled factors map source to screen and the inverse factors map back, so scale 200
			// doubles the first and halves the second.
			int cosA = Game.lookupTrig(Game.quarterTurn - rotation);
			int sinA = Game.lookupTrig(rotation);
			int cosScaled = cosA * this.scalePercent / 100;
			int sinScaled = sinA * this.scalePercent / 100;
			int cosInverse = 100 * cosA / this.scalePercent;
			int sinInverse = 100 * sinA / this.scalePercent;

			// Corners of the turned frame box from the origin, with width and height placed on
			// swapped axes; their minima and maxima give the output box.
			int p1x = outHeight * sinScaled;
			int p1y = outHeight * cosScaled;

			int p2x = -outWidth * cosScaled;
			int p2y = outWidth * sinScaled;

			int p3x = p1x + p2x;
			int p3y = p1y + p2y;

			int minRotX = Game.minOf(0, p1x, p2x, p3x);
			int minRotY = Game.minOf(0, p1y, p2y, p3y);

			int maxRotX = Game.maxOf(0, p1x, p2x, p3x);
			int maxRotY = Game.maxOf(0, p1y, p2y, p3y);

			int mapMinX = minRotX >> 14;
			int mapMinY = minRotY >> 14;

			maxRotX -= minRotX;
			maxRotY -= minRotY;

			// Rounds the span up to whole pixels and adds one: a span of 3 * 16384 + 1 gives
			// (49153 + 16383) >> 14 = 4, then 5.
			maxRotX = 1 + (maxRotX + 16384 - 1 >> 14);
			maxRotY = 1 + (maxRotY + 16384 - 1 >> 14);

			int rotatedOffsetX = frameMinX * sinScaled - frameMinY * cosScaled >> 14;
			int rotatedOffsetY = frameMinX * cosScaled + frameMinY * sinScaled >> 14;

			if (this.useOffset) {
				rotatedOffsetX += (ox * sinScaled - oy * cosScaled >> 14);
				rotatedOffsetY += (ox * cosScaled + oy * sinScaled >> 14);
			}

			int screenX = x + rotatedOffsetX + mapMinX;
			int screenY = y + rotatedOffsetY + mapMinY;
			// A box lying wholly outside 800 by 480 is skipped, with rotation, scale and the guard
			// reset as after a draw.
			if ((screenX > 800) || (screenY > 480)
				|| (screenX + maxRotX < 0) || (screenY + maxRotY < 0)) {
				this.rotation = 0;
				this.scalePercent = 100;
				this.rendering = false;
				return;
			}

			// Source pixels are tried in order: the cached ARGB frame, index bytes mapped through
			// the current bank, a rendered image read back, and last a draw into the scratch
			// image.
			int[] sourceBuffer = getFrameArray(frameIndex, getCurrentBank());

			if ((sourceBuffer == null) && (this.pixelIndices != null) && (this.pixelIndices[frameIndex] != null)) {
				int bankIndex = getCurrentBank();
				int[] remappedPixels = mapPalette(frameIndex, bankIndex, SpriteSheet.altPixelBuffer);
				SpriteSheet.altPixelBuffer = remappedPixels;
				sourceBuffer = remappedPixels;
			}

			Image frameImage;
			if (sourceBuffer == null) {
				frameImage = getRenderedImage(frameIndex, getCurrentBank());
				if (frameImage != null) {
					int bufSize = outWidth * outHeight;
					if ((SpriteSheet.altPixelBuffer == null) || (SpriteSheet.altPixelBuffer.length < bufSize)) {
						SpriteSheet.altPixelBuffer = new int[bufSize];
					}
					Game.getImageRGB(frameImage, SpriteSheet.altPixelBuffer, 0, outWidth, 0, 0, outWidth, outHeight);

					// Pixels read from the image are not yet transformed, so flips are done by
					// hand: bit 1 mirrors each row and bit 2 each column; with width 5, columns 0
					// and 4 and columns 1 and 3 swap and 2 stays.
					if (transform != 0) {
						int[] pixels = SpriteSheet.altPixelBuffer;

						if ((transform & 0x1) == 1) {
							int halfWidth = outWidth >> 1;
							for (int row = 0; row < outHeight; row++) {
								int leftIndex = row * outWidth;
								int rightIndex = (row + 1) * outWidth - 1;
								for (int j = 0; j < halfWidth; j++) {
									int tmp = pixels[(leftIndex + j)];
									pixels[(leftIndex + j)] = pixels[(rightIndex - j)];
									pixels[(rightIndex - j)] = tmp;
								}
							}
						}

						if ((transform & 0x2) == 2) {
							int midHeight = outHeight >> 1;
							for (int col = 0; col < outWidth; col++) {
								for (int row = 0; row < midHeight; row++) {
									int topIndex = row * outWidth + col;
									int bottomIndex = (outHeight - row - 1) * outWidth + col;

									int tmp = pixels[topIndex];
									pixels[topIndex] = pixels[bottomIndex];
									pixels[bottomIndex] = tmp;
								}
							}
						}
					}
					sourceBuffer = SpriteSheet.altPixelBuffer;
				}
			}

			if (sourceBuffer == null) {
				Image offscreen = RichTextView.scratchImage;
				// The scratch image is 128 by 128; a larger frame falls back to a plain unrotated
				// base draw and the rotation and scale are dropped.
				if ((outWidth > offscreen.getWidth()) || (outHeight > offscreen.getHeight())) {
					this.rotation = 0;
					this.scalePercent = 100;
					this.rendering = false;
					super.drawTileWithSubs(g, frameIndex, x, y, transform, reserved1, reserved2);
					return;
				}
				Graphics offG = offscreen.getGraphics();
				// The fill colour serves as a key; getDisplayColor gives the value the device
				// actually stores for it, so the comparison below still matches on displays with
				// fewer colour bits.
				offG.setColor(16711935);
				offG.fillRect(0, 0, outHeight, outWidth);
				super.drawTileWithSubs(offG, frameIndex, -frameMinX, 480 - frameMinY - outHeight, transform, 0, 0);
				if ((SpriteSheet.altPixelBuffer == null) || (SpriteSheet.altPixelBuffer.length < outWidth * outHeight)) {
					SpriteSheet.altPixelBuffer = new int[outWidth * outHeight];
				}
				offscreen.getRGB(SpriteSheet.altPixelBuffer, 0, outHeight, 0, 0, outHeight, outWidth);

				int transparentKey = offG.getDisplayColor(16711935);
				if (needsManualFade) {
					for (int k = 0; k < SpriteSheet.altPixelBuffer.length; k++) {
						if ((SpriteSheet.altPixelBuffer[k] & 0xFFFFFF) == transparentKey) {
							SpriteSheet.altPixelBuffer[k] = 0;
						} else {
							int rgb = SpriteSheet.altPixelBuffer[k] & 0xFFFFFF;
							// Existing alpha times the fade, shifted by 8: an opaque pixel at fade
							// 128 gets 255 * 128 >> 8 = 127.
							int alpha = (SpriteSheet.altPixelBuffer[k] >>> 24) * this.alpha >> 8;
							SpriteSheet.altPixelBuffer[k] = (rgb | alpha << 24);
						}
					}
				} else {
					for (int k = 0; k < SpriteSheet.altPixelBuffer.length; k++) {
						if ((SpriteSheet.altPixelBuffer[k] & 0xFFFFFF) == transparentKey) {
							SpriteSheet.altPixelBuffer[k] = 0;
						}
					}
				}
				sourceBuffer = SpriteSheet.altPixelBuffer;
			}

			if (sourceBuffer == null) {
				this.rotation = 0;
				this.scalePercent = 100;
				this.rendering = false;
				return;
			}

			// The output goes into the shared Game.scratchBuffer, grown when the rotated box needs
			// more pixels.
			int bufLen = maxRotX * maxRotY;
			if ((Game.scratchBuffer == null) || (Game.scratchBuffer.length < bufLen)) {
				Game.scratchBuffer = new int[bufLen];
			}
			int[] rotAccum = Game.scratchBuffer;


			// At rotation 0 each output pixel maps back by the single factor sinInverse on both
			// axes, a pure scale.
			if (this.rotation == 0) {
				for (int row = 0; row < maxRotY; row++) {
					int target = maxRotX * row;
					int srcY = (row + mapMinY) * sinInverse >> 14;
					if (srcY < outWidth) {
						int col;
						// With a positive step, srcX only shrinks as col falls, so once one column
						// is in range every column left of it is too, and the next loop copies
						// them unchecked.
						for (col = maxRotX - 1; col >= 0; col--) {
							int srcX = (col + mapMinX) * sinInverse >> 14;
							if (srcX < outHeight) {
								rotAccum[(col + target)] = sourceBuffer[(srcX + outHeight * srcY)];
								break;
							}
							rotAccum[(col + target)] = 0;
						}

						for (; col >= 0; col--) {
							rotAccum[(col + target)] = sourceBuffer[((col + mapMinX) * sinInverse >> 14) + outHeight * srcY];
						}
					} else {
						for (int k = 0; k < maxRotX; k++) {
							rotAccum[(k + target)] = 0;
						}
					}
				}
			} else { for (int row = 0; row < maxRotY; row++) {
					int target = row * maxRotX;
					int srcY = row + mapMinY;
					int colB = srcY * sinInverse;
					int contrib = srcY * cosInverse;
					int left = maxRotX - 1;
					int col;
					for (col = 0; col < maxRotX; col++) {
						int iX = col + mapMinX;

						int frameX = iX * sinInverse + contrib >> 14;
						int frameY = colB - iX * cosInverse >> 14;
						if ((frameX < 0) || (frameX >= outHeight) || (frameY < 0)
							|| (frameY >= outWidth)) {
							rotAccum[(col + target)] = 0;
						} else {
							left = col;
							rotAccum[(col + target)] = sourceBuffer[(frameX + outHeight * frameY)];
							break;
						}
					}
					col = 0;
					for (int col2 = maxRotX - 1; col2 >= 0; col2--) {
						int ix = col2 + mapMinX;

						int frameX = ix * sinInverse + contrib >> 14;
						int frameY = colB - ix * cosInverse >> 14;
						if ((frameX < 0) || (frameX >= outHeight) || (frameY < 0)
							|| (frameY >= outWidth)) {
							rotAccum[(col2 + target)] = 0;
						} else {
							col = col2;
							rotAccum[(col2 + target)] = sourceBuffer[(frameX + outHeight * frameY)];
							break;
						}
					}
					// If the line misses the source, left stays maxRotX - 1 and col stays 0, so
					// this loop runs zero times and the line keeps the zeros from the left scan.
					for (int k = left + 1; k < col; k++) {
						int ix = k + mapMinX;
						rotAccum[(k + target)] = sourceBuffer[((ix * sinInverse + contrib >> 14) + outHeight * (colB - ix * cosInverse >> 14))];
					}
				}
			}

			// The capture is turned in screen orientation: its minima and its corner p1 place the box
			// where the landscape turn puts it, less one pixel on a side whose minimum is negative,
			// which the loops above sample one pixel late.
			g.drawRGB(rotAccum, 0, maxRotX, 480 - (y + rotatedOffsetY) + mapMinX - (p1x >> 14) - (mapMinX < 0 ? 1 : 0),
				x + rotatedOffsetX + mapMinY - (p1y >> 14) - (mapMinY < 0 ? 1 : 0), maxRotX, maxRotY, true);
			this.rotation = 0;
			this.scalePercent = 100;
			this.rendering = false;
		} else {
			this.rotation = 0;
			this.scalePercent = 100;
			this.rendering = false;
		}
	}

	@Override
	final void drawSubTile(Graphics g, int animIndex, int frameIndex, int x, int y, int transform, int reserved1, int reserved2) {
		try {
			// When rotating or scaling, the origin is recorded and useOffset set so rotated tile
			// draws reached through the base call pivot around (x, y); any exception in either
			// path is caught and the sub-tile is left undrawn.
			if ((this.rotation == 0) && (this.scalePercent == 100)) {
				super.drawSubTile(g, animIndex, frameIndex, x, y, transform, reserved1, reserved2);
			} else {
				this.originX = x;
				this.originY = y;
				this.useOffset = true;
				super.drawSubTile(g, animIndex, frameIndex, x, y, transform, reserved1, reserved2);
				this.useOffset = false;
			}
		}
		catch (Exception ignored)
		{
		}
	}

	final void loadResource(byte[] data, int flags) {
		loadFromBytes(data, 0);
	}

	/**
	 * Loads the sprite data; data ending in "WithModuleMapping" carries
	 * a table of module mappings whose offset is stored just before that tag.
	 */
	@Override
	final void load(byte[] data, int offset, int flags, int mode, Image image) {
		int length = data.length;
		String tag = "";
		int pos;
		// The last 17 bytes are read as characters, the length of "WithModuleMapping"; data
		// shorter than 17 bytes throws.
		for (pos = 1; pos <= 17; pos++) {
			tag = (char) data[length - pos] + tag;
		}
		boolean hasMapping = false;
		if ("WithModuleMapping".equals(tag)) {
			int tableOffset = length - 17 - 4;
			// The four bytes before the tag are a little-endian table offset: bytes 10 01 00 00
			// give 0x110, which is 272.
			pos = data[tableOffset] & 0xFF | (data[tableOffset + 1] & 0xFF) << 8
				| (data[tableOffset + 2] & 0xFF) << 16 | (data[tableOffset + 3] & 0xFF) << 24;
			hasMapping = true;
		}
		// The base load runs first; the remap tables are loaded after it.
		super.load(data, offset, flags, mode, image);
		if (!hasMapping) {
			// Without a table a single empty remap is loaded and the remap set is cleared to -1.
			loadRemap(0, null);
			setRemapSet(-1);
		} else {
			// The table is a two-byte count, then for each entry a two-byte size followed by that
			// many mapping bytes, passed to loadRemap in order.
			int count = BitUtil.readShortAt(data, pos);
			int cursor = pos + 2;
			for (int k = 0; k < count; k++) {
				int size = BitUtil.readShortAt(data, cursor);
				cursor += 2;
				byte[] mapping = new byte[size];
				System.arraycopy(data, cursor, mapping, 0, size);
				cursor += size;
				loadRemap(k, mapping);
			}
		}
	}

	final void drawToBuffer(int[] buf, int animIndex, int frameIndex, int x, int y, int transform) {
		// Collects the boxes at origin 0, 0 into buf and discards the count.
		collectBoundsOffset(buf, animIndex, frameIndex, 0, 0, transform);
	}

	final void releaseMemory() {
		// Releases the sheet's data, then asks the VM to collect garbage.
		release(true);
		System.gc();
	}

	/**
	 * Wraps the text to width and draws maxLines lines from startLine on; 0 and -1 draw everything.
	 */
	final int drawTextLines(Graphics g, String text, int x, int y,
				int anchor, int width, int startLine, int maxLines) {
		String prepared = text;
		if (RichTextView.hasSubstitutions) {
			prepared = expandEscapes(text);
			substitutionIndex = 0;
			RichTextView.hasSubstitutions = false;
		}

		text = wrapText(prepared, width);
		int totalLines = countLines(text);
		if ((startLine == 0) && (maxLines == -1)) {
			drawMultiline(g, text, x, y, anchor, 0, text.length());
			return totalLines;
		}

		// Counts the lines in the window. For startLine 2 and maxLines 3, drawing starts after the
		// second newline, stops at the fifth, and 3 is returned.
		totalLines = 1;

		int startIndex = -1;
		int endIndex = -1;
		int currentLine = 0;
		for (int idx = 0; idx < text.length(); idx++) {
			// startIndex marks the first character after startLine newlines; if the text has fewer
			// lines it stays -1 and falls back to 0 below.
			if ((currentLine == startLine) && (startIndex < 0)) {
				startIndex = idx;
			}
			if (text.charAt(idx) == '\n') {
				currentLine++;
				// Stops at the newline that closes the window, so that newline is not drawn.
				if (currentLine == startLine + maxLines) {
					endIndex = idx;
					break;
				}

				if (startIndex >= 0) {
					totalLines++;
				}
			}
		}
		startIndex = startIndex == -1 ? 0 : startIndex;
		endIndex = endIndex == -1 ? text.length() : endIndex;
		String limited = text.substring(startIndex, endIndex);
		drawMultiline(g, limited, x, y, anchor, 0, limited.length());
		return totalLines;
	}

	static {
		RichTextView.tmpRect = new int[4];
		// The 128 by 128 scratch image caps the frame size of the offscreen rotate path; tmpRect
		// and tmpBounds are shared by every instance.
		RichTextView.scratchImage = Image.createImage(128, 128);
		RichTextView.tmpBounds = new int[4];
	}
	private static int[] tmpRect;
	private static Image scratchImage;
	private static int[] tmpBounds;


}

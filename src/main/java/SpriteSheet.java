import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {

   byte[] widths;
   byte[] heights;
   byte[] subTileCount;
   private byte[] subTileIdBytes;
   private short[] subTileIds;
   private short[] subTileBounds;
   private byte[] subTileBanks;
   private short[] offsetX;
   private short[] offsetY;
   private byte[] subTileFlags;
   private int[] colors;
   private byte[] tileTypes;
   private byte[] tileExtra;
   private short[] shapeCoords;
   byte[] frameIds;
   private short[] frameIdsLong;
   private byte[] frameIndices;
   private byte[] offsetXs;
   private byte[] offsetYs;
   byte[] flipFlags;
   byte[] animLengths;
   short[] frameStart;
   private short[] subTileStart;
   private short[] keyMap;
   byte[] pixelData;
   private int[] pixelOffsets;
   private int[] tempBounds = new int[4];
   public static boolean initialized = false;
   public static boolean loaded = false;
   public static int currentFrame = 0;
   public static int frameLimit = 0;
   private static final boolean debugMode = false;
   int formatFlags;
   private int lineSpacing;
   private int baseline;
   private int spaceWidth;
   private int lineGap;
   private int paletteCount;
   int bankCount;
   private int flags;
   private int indexShift;
   private int indexMask;
   private int currentBank;
   int remapSet;
   private int lastIndex = -1;
   private int lastBank = -1;
   private int lastFrame = -1;
   private int anchorMode = -1;
   int frameTotal;
   private boolean underlined = false;
   private boolean underscoreMode = false;
   private boolean extraSpacing = false;
   boolean hasAlpha;
   private boolean hasSemiTransparent;
   private boolean mirrored = false;
   int[][][] bankPixels;
   int[][] palettes;
   short[][] indexMaps;
   private short rangeCount;
   private short packingMode;
   private short[][] remapTable;
   static int[] pixelBuffer;
   static int[] altPixelBuffer;
   private static int[] pixelCache = null;
   private Image[][] renderedImages;
   Image[][] images;
   int[][][] frameCache;
   private static int textStart = -1;
   private static int textEnd = -1;
   private static int textMaxLength = -1;
   private static int scratchY = -1;
   private static int scratchZ = -1;
   static int measureMode = 0;
   static int measuredTextWidth;
   static int textCursorY;
   static int clipMinX;
   static int clipMinY;
   static int clipMaxX;
   static int clipMaxY;
   private short[] quadData;
   private byte[] quadBytes;
   private short[][] spareTable;
   private byte[] spareBytes;
   private static int[] spriteTransforms = new int[]{0, 2, 1, 3, 5, 7, 4, 6};
   private static int[] mirrorXTransforms = new int[]{1, 0, 3, 2, 6, 7, 4, 5};
   private static int[] mirrorYTransforms = new int[]{2, 3, 0, 1, 5, 4, 7, 6};
   final static int[] quarterTurnTransforms = new int[]{4, 5, 6, 7, 3, 2, 1, 0};
   private static short[] lineBreakTable;
   private static int[] boundsBuffer = new int[4];
   private static boolean gcEnabled = true;
   static char separatorChar = '|';
   private byte[] pendingBytes = null;
   private int pendingIndex = -1;
   private static boolean hasTransparency;
   private static int savedBank;
   private static byte[] pngSignature = new byte[]{(byte)-119, (byte)80, (byte)78, (byte)71, (byte)13, (byte)10, (byte)26, (byte)10};
   private static byte[] chunkTypeIHDR = new byte[]{(byte)73, (byte)72, (byte)68, (byte)82};
   private static byte[] chunkTypePLTE = new byte[]{(byte)80, (byte)76, (byte)84, (byte)69};
   private static byte[] chunkTypeTRNS = new byte[]{(byte)116, (byte)82, (byte)78, (byte)83};
   private static byte[] chunkTypeIDAT = new byte[]{(byte)73, (byte)68, (byte)65, (byte)84};
   private static byte[] ihdrTail = new byte[]{8, 3, 0, 0, 0};
   private static byte[] iendChunk = new byte[]{0, 0, 0, 0, (byte)73, (byte)69, (byte)78, (byte)68, (byte)-82, (byte)66, (byte)96, (byte)-126};
   private static byte[] zlibHeader = new byte[]{(byte)120, (byte)-100, (byte)1};
   private static int[] crcTable = new int[256];
   private static boolean dirtyFlag = false;

   SpriteSheet() {
   }

    private int findValue(int val) {
        if(keyMap != null) {
            for(int i = 0; i < keyMap.length; i += 2) {
                if(keyMap[i] == val) {
                    return keyMap[i + 1];
                }
            }
        }
        return -1;
   }

    private static int readShorts(byte[] data, int pos, short[] target, int offset, int count, boolean signed) {
        for(int i = 0; i < count; ++i) {
            target[i] = signed ?
                    (short)data[pos++] :
                    (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
        }
        return pos;
   }

    private void ensureBankArrays(int bank) {
        if((flags & 1) != 0) {
            if(bankPixels == null) {
                bankPixels = new int[bankCount][][];
            }
            if(bankPixels[bank] == null) {
                bankPixels[bank] = new int[frameTotal][];
            }
        } else {
            if(images == null) {
                images = new Image[bankCount][];
            }
            if(images[bank] == null) {
                images[bank] = new Image[frameTotal];
            }
        }
   }

    private boolean hasPixelData(int frame) {
        return pixelOffsets != null && pixelData != null;
   }

    private boolean decodePixels(byte[] data, int pos, int w, int h) {
        int index = 0;
        int count = w * h;
        // The bit-packed formats fill out their last byte, up to 7 pixels past the module.
        if(pixelBuffer == null || pixelBuffer.length < count + 7) {
            pixelBuffer = new int[Math.max(19200, count + 7)];
        }
        boolean result;
        if(palettes == null) {
            result = false;
        } else {
            int[] palette = palettes[currentBank];
            if(palette == null) {
                result = false;
            } else {
                if(packingMode == 25840) {
                    // low bits hold the palette index, high bits the run length
                    while(index < count) {
                        int value = data[pos++] & 255;
                        int color = palette[value & indexMask];
                        int run = value >> indexShift;
                        while(run-- >= 0) {
                            pixelBuffer[index++] = color;
                        }
                    }
                } else if(packingMode == 10225) {
                    while(index < count) {
                        int value = data[pos++] & 255;
                        if(value > 127) {
                            int color = palette[data[pos++] & 255];
                            value -= 128;
                            while(value-- > 0) {
                                pixelBuffer[index++] = color;
                            }
                            continue;
                        }
                        pixelBuffer[index++] = palette[value];
                    }
                } else if(packingMode == 22258) {
                    int src = pos - 1;
                    int dst = -1;
                    --count;
                    while(dst < count) {
                        ++src;
                        int run = data[src];
                        if(run < 0) {
                            // literal run
                            run += 128;
                            do {
                                ++dst;
                                ++src;
                                pixelBuffer[dst] = palette[data[src] & 255];
                            } while(--run > 0);
                            continue;
                        }
                        ++src;
                        int color = palette[data[src] & 255];
                        do {
                            ++dst;
                            pixelBuffer[dst] = color;
                        } while(--run > 0);
                    }
                } else if(packingMode == 5632) {
                    int bytes = count + ((count & 1) == 0 ? 0 : 2) >> 1;
                    while(--bytes >= 0) {
                        byte packed = data[pos++];
                        pixelBuffer[index++] = palette[packed >> 4 & 15];
                        pixelBuffer[index++] = palette[packed & 15];
                    }
                } else if(packingMode == 1024) {
                    int bytes = count + ((count & 3) == 0 ? 0 : 4) >> 2;
                    while(--bytes >= 0) {
                        byte packed = data[pos++];
                        pixelBuffer[index++] = palette[packed >> 6 & 3];
                        pixelBuffer[index++] = palette[packed >> 4 & 3];
                        pixelBuffer[index++] = palette[packed >> 2 & 3];
                        pixelBuffer[index++] = palette[packed & 3];
                    }
                } else if(packingMode == 512) {
                    int bytes = count + ((count & 7) == 0 ? 0 : 8) >> 3;
                    while(--bytes >= 0) {
                        byte packed = data[pos++];
                        pixelBuffer[index++] = palette[packed >> 7 & 1];
                        pixelBuffer[index++] = palette[packed >> 6 & 1];
                        pixelBuffer[index++] = palette[packed >> 5 & 1];
                        pixelBuffer[index++] = palette[packed >> 4 & 1];
                        pixelBuffer[index++] = palette[packed >> 3 & 1];
                        pixelBuffer[index++] = palette[packed >> 2 & 1];
                        pixelBuffer[index++] = palette[packed >> 1 & 1];
                        pixelBuffer[index++] = palette[packed & 1];
                    }
                } else if(packingMode == 22018) {
                    while(--count >= 0) {
                        pixelBuffer[index++] = palette[data[pos++] & 255];
                    }
                }
                result = true;
            }
        }
        return result;
   }

    private int[] loadFramePixels(int frame) {
        return hasPixelData(frame) &&
                decodePixels(pixelData, pixelOffsets[frame], widths[frame] & 255, heights[frame] & 255) ?
                pixelBuffer :
                null;
   }

    private int[] renderFrameToArray(int frame, int bank, int[] target, int mode) {
        boolean transparent = false;
        int width = getWidth(frame);
        int height = getHeight(frame);
        int originX = -getOffsetX(frame);
        int originY = -getOffsetY(frame);
        int pixelCount = width * height;
        int[] pixels;
        if(width != 0 && height != 0) {
            pixels = new int[pixelCount];
            int previousBank = currentBank;
            currentBank = bank;
            Image image = Image.createImage(width, height);
            Graphics graphics = image.getGraphics();
            graphics.setColor(-65281);
            graphics.fillRect(0, 0, width, height);
            drawTileWithSubs(graphics, frame, originX, originY, 0, 0, 0);
            Game.getImageRGB(image, pixels, 0, width, 0, 0, width, height);
            int keyColor = Game.display.getDisplayColor(16711935);

            // pixels matching the magenta background become the transparent key
            while(pixelCount > 0) {
                --pixelCount;
                if((pixels[pixelCount] & 16777215) == keyColor) {
                    pixels[pixelCount] = 16711935;
                    transparent = true;
                }
            }

            hasTransparency = transparent;
            currentBank = previousBank;
        } else {
            pixels = null;
        }

        return pixels;
   }

    public static int[] pickScratchBuffer(int[] currentBuffer) {
        // A scratch buffer holds 19200 pixels, or more to match the buffer it is picked for.
        int size = currentBuffer == null ? 19200 : Math.max(19200, currentBuffer.length);
        int[] buffer;
        if(currentBuffer != null && currentBuffer == pixelBuffer) {
            if(currentBuffer == altPixelBuffer) {
                buffer = null;
            } else {
                if(altPixelBuffer == null || altPixelBuffer.length < size) {
                    altPixelBuffer = new int[size];
                }

                buffer = altPixelBuffer;
            }
        } else {
            if(pixelBuffer == null || pixelBuffer.length < size) {
                pixelBuffer = new int[size];
            }

            buffer = pixelBuffer;
        }

        return buffer;
    }

    static final int[] transformPixels(int[] src, int width, int height, int flags) {
        int[] dst = src;
        if((flags & 7) != 0) {
            dst = pickScratchBuffer(src);
            int dstIdx = 0;
            int srcIdx = 0;
            switch(flags & 7) {
                case 1: {
                    // Mirror each row
                    int out = width * height;
                    int from = width * (height - 1);
                    while(--height >= 0) {
                        int col = width;
                        while(--col >= 0) {
                            dst[--out] = src[from++];
                        }
                        from -= width << 1;
                    }
                    break;
                }
                case 2: {
                    // Flip rows vertically
                    int out = (height - 1) * width;
                    while(--height >= 0) {
                        System.arraycopy(src, srcIdx, dst, out, width);
                        out -= width;
                        srcIdx += width;
                    }
                    break;
                }
                case 3: {
                    // 180° rotation: reverse all pixels
                    int from = width * height - 1;
                    while(from >= 0) {
                        dst[dstIdx++] = src[from--];
                    }
                    break;
                }
                case 4: {
                    int out = width * height;
                    int row = height;
                    while(--row >= 0) {
                        int from = row;
                        int col = width;
                        while(--col >= 0) {
                            dst[--out] = src[from];
                            from += height;
                        }
                    }
                    break;
                }
                case 5: {
                    int out = width * height;
                    int row = height;
                    while(--row >= 0) {
                        int from = height - 1 - row;
                        int col = width;
                        while(--col >= 0) {
                            dst[--out] = src[from];
                            from += height;
                        }
                    }
                    break;
                }
                case 6: {
                    int out = width * height;
                    int start = out - 1;
                    int row = height;
                    while(--row >= 0) {
                        int from = start--;
                        int col = width;
                        while(--col >= 0) {
                            dst[--out] = src[from];
                            from -= height;
                        }
                    }
                    break;
                }
                case 7: {
                    int out = width * height;
                    int start = out - height;
                    int row = height;
                    while(--row >= 0) {
                        int from = start++;
                        int col = width;
                        while(--col >= 0) {
                            dst[--out] = src[from];
                            from -= height;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }

        return dst;
   }

    private int lookupRemap(int charCode) {
        short glyph;
        if(remapTable == null) {
            glyph = 0;
        } else {
            int bucket = charCode % rangeCount;
            if(remapTable[bucket][0] == charCode) {
                glyph = remapTable[bucket][1];
            } else {
                int i = 2;
                int length = remapTable[bucket].length;

                while(i < length && remapTable[bucket][i] != charCode) {
                    i += 2;
                }

                glyph = i >= length ? 1 : remapTable[bucket][i + 1];
            }
        }

        return glyph;
   }

    private int getSubTileX(int index, int offset) {
        short start = subTileStart[index];
        return this.offsetX[start];
   }

    private int getSubTileY(int index, int offset) {
        int position = subTileStart[0] + offset;
        return this.offsetY[position];
   }

    final int getFrameByte(int frameIdx, int byteOffset) {
        return frameIndices[frameStart[frameIdx] + byteOffset] & 255;
   }

   final String wrapText(String text, int maxWidth) {
        String wrapped = "";
        short prevBreak = 0;
        if(lineBreakTable == null) {
            lineBreakTable = new short[256];
        }
        int textLength = text.length();
        short lineWidth = 0;
        short tableIndex = 1;
        short lastSpace = 0;
        boolean boldAtSpace = extraSpacing;
        boolean canBreak = false;
        short wordWidth = 0;
        boolean bold = extraSpacing;

        for(int i = 0; i < textLength; ++i) {
            char c = text.charAt(i);
            if(c == ' ') {
                lineWidth += spaceWidth;
                lastSpace = (short)i;
                boldAtSpace = bold;
                canBreak = true;
                wordWidth = 0;
                if(lineWidth > maxWidth) {
                    canBreak = false;

                    for(int j = lastSpace; j >= 0 && text.charAt(j) == ' '; --j) {
                        lineWidth -= spaceWidth;
                    }

                    while(lastSpace < textLength && text.charAt(lastSpace) == ' ') {
                        ++lastSpace;
                    }

                    lastSpace = (short)(lastSpace - 1);
                    i = lastSpace;
                    bold = boldAtSpace;
                    lineBreakTable[tableIndex++] = (short)(lastSpace + 1);
                    lineBreakTable[tableIndex++] = lineWidth;
                    lineWidth = 0;
                }
            } else if(c == '\\') {
                ++i;
                if(text.charAt(i) == '^') {
                    bold = !bold;
                }
            } else if(c == '\n') {
                lineBreakTable[tableIndex++] = (short)i;
                lineBreakTable[tableIndex++] = lineWidth;
                lineWidth = 0;
                wordWidth = 0;
                canBreak = false;
            } else {
                int glyph;
                if(c < ' ') {
                    if(c == '\u0001') {
                        ++i;
                        continue;
                    }

                    if(c != '\u0002') {
                        continue;
                    }

                    ++i;
                    glyph = text.charAt(i);
                } else {
                    glyph = lookupRemap(c);
                }

                if(glyph >= getTileCount()) {
                    glyph = 0;
                }

                int advance = getSubTileX(glyph, 0);
                if(bold) {
                    ++advance;
                }

                wordWidth += advance;
                lineWidth = (short)(lineWidth + advance);
                if(lineWidth > maxWidth && canBreak) {
                    // break the line at the last space and restart after it
                    canBreak = false;

                    for(int j = lastSpace; j >= 0 && text.charAt(j) == ' '; --j) {
                        lineWidth -= spaceWidth;
                    }

                    lineBreakTable[tableIndex++] = (short)(lastSpace + 1);
                    lineBreakTable[tableIndex++] = (short)(lineWidth - wordWidth);
                    lineWidth = 0;
                    i = lastSpace;
                    bold = boldAtSpace;
                }
            }
        }

        lineBreakTable[tableIndex++] = (short)textLength;
        lineBreakTable[tableIndex] = lineWidth;
        lineBreakTable[0] = (short)((short)(tableIndex + 1) / 2);
        short[] breaks = lineBreakTable;

        for(int line = 0; line < breaks[0]; ++line) {
            if(prevBreak != 0 && (prevBreak >= text.length() || text.charAt(prevBreak) != '\n')) {
                wrapped += "\n";
            }

            wrapped += text.substring(prevBreak, breaks[(line << 1) + 1]);
            prevBreak = breaks[(line << 1) + 1];
        }

        return wrapped;
   }

    final Image getRenderedImage(int frame, int bank) {
        return renderedImages != null && renderedImages[bank] != null ? renderedImages[bank][frame] : null;
   }

    final void buildImages(int bank, int startFrame, int endFrame) {
        int total = getTileCount();
        if(endFrame == -1 || endFrame >= total) {
            endFrame = total - 1;
        }

        if((flags & 1) != 0) {
            if(frameCache == null) {
                frameCache = new int[bankCount][][];
            }

            if(frameCache[bank] == null) {
                frameCache[bank] = new int[total][];
            }

            for(int frame = startFrame; frame <= endFrame; ++frame) {
                frameCache[bank][frame] = renderFrameToArray(frame, bank, null, 2);
            }
        } else {
            if(renderedImages == null) {
                renderedImages = new Image[bankCount][];
            }

            if(renderedImages[bank] == null) {
                renderedImages[bank] = new Image[total];
            }

            for(int frame = startFrame; frame <= endFrame; ++frame) {
                int width = getWidth(frame);
                int height = getHeight(frame);
                Image image;
                if(width != 0 && height != 0) {
                    int[] result = renderFrameToArray(frame, bank, null, 2);
                    image = result == null ? null : Image.createRGBImage(result, width, height, hasTransparency);
                } else {
                    image = null;
                }

                renderedImages[bank][frame] = image;
            }
        }

   }

    final void drawFrameTransformed(int sequence, int step, int part, int[] bounds, int transform, boolean unused) {
        int index = frameStart[sequence] + step;
        readFrameBounds((formatFlags & 2097152) != 0 ? frameIdsLong[index] : frameIds[index] & 255, part, bounds,
                transform ^ flipFlags[index] & 15);
        bounds[0] += (transform & 1) != 0 ? -offsetXs[index] : offsetXs[index];
        bounds[1] += (transform & 2) != 0 ? -offsetYs[index] : offsetYs[index];
   }

    final void readFrameBounds(int tile, int part, int[] bounds, int transform) {
        if(subTileBounds != null && bounds != null) {
            short first = subTileBounds[tile];
            int partCount = subTileBounds[tile + 1] - first;
            if(partCount > 0 && part < partCount) {
                int quad = first + part << 2;
                if((formatFlags & 1024) != 0) {
                    if(quadData != null) {
                        bounds[0] = quadData[quad];
                        bounds[1] = quadData[quad + 1];
                        bounds[2] = quadData[quad + 2] & '\uffff';
                        bounds[3] = quadData[quad + 3] & '\uffff';
                    }
                } else if(quadBytes != null) {
                    bounds[0] = quadBytes[quad];
                    bounds[1] = quadBytes[quad + 1];
                    bounds[2] = quadBytes[quad + 2] & 255;
                    bounds[3] = quadBytes[quad + 3] & 255;
                }

                if((transform & 1) != 0) {
                    bounds[0] = -bounds[0] - bounds[2];
                }

                if((transform & 2) != 0) {
                    bounds[1] = -bounds[1] - bounds[3];
                }
            } else {
                bounds[0] = 0;
                bounds[1] = 0;
                bounds[2] = 0;
                bounds[3] = 0;
            }
        }

   }

    final void loadRemap(int bankIdx, byte[] raw) {
        if(indexMaps[bankIdx] == null) {
            indexMaps[bankIdx] = new short[frameTotal];

            for(int i = 0; i < frameTotal; ++i) {
                indexMaps[bankIdx][i] = (short)i;
            }
        }

        if(raw != null) {
            int pos = 0;

            while(pos < raw.length) {
                int low = raw[pos++] & 255;
                int high = raw[pos++] & 255;
                int from = low + (high << 8);
                low = raw[pos++] & 255;
                high = raw[pos++] & 255;
                int to = low + (high << 8);
                indexMaps[bankIdx][from] = (short)to;
            }
        }

   }

    final void measureText(String str, char[] arr) {
        if(str != null || arr != null) {
            measuredTextWidth = 0;
            textCursorY = this.lineSpacing;
            int lineWidth = 0;
            boolean fromString = str != null;
            int pos = textStart >= 0 ? textStart : 0;
            int end = fromString ? (textEnd >= 0 ? textEnd : str.length()) : (textEnd >= 0 ? textEnd : arr.length);
            boolean bold = extraSpacing;

            for(; pos < end; ++pos) {
                char c = fromString ? str.charAt(pos) : arr[pos];
                if(c == '\\') {
                    ++pos;
                    if((fromString ? str.charAt(pos) : arr[pos]) == '^') {
                        bold = !bold;
                    }
                } else {
                    int glyph;
                    if(c > ' ') {
                        glyph = lookupRemap(c);
                    } else {
                        if(c == ' ') {
                            lineWidth += this.spaceWidth;
                            continue;
                        }
                        if(c == '\n') {
                            if(lineWidth > measuredTextWidth) {
                                measuredTextWidth = lineWidth;
                            }

                            lineWidth = 0;
                            textCursorY += lineGap + lineSpacing;
                            continue;
                        }
                        if(c == '\u0001') {
                            ++pos;
                            continue;
                        }
                        if(c != '\u0002') {
                            continue;
                        }

                        ++pos;
                        glyph = fromString ? str.charAt(pos) : arr[pos];
                    }

                    lineWidth += this.getSubTileX(glyph, 0);
                    if(bold) {
                        ++lineWidth;
                    }
                }
            }

            if(lineWidth > measuredTextWidth) {
                measuredTextWidth = lineWidth;
            }

        }
    }

    void drawTile(Graphics graphics, int frame, int px, int py, int transform) {
        if(remapSet >= 0) {
            frame = indexMaps[remapSet][frame];
        }

        int width = widths[frame] & 255;
        int height = heights[frame] & 255;
        int srcWidth = width;
        int srcHeight = height;
        if((transform & 4) != 0) {
            int swap = width;
            width = height;
            height = swap;
        }

        if(this.tileTypes[frame] != 0 && graphics != null) {
            graphics.setColor(this.colors[frame]);
            switch(this.tileTypes[frame]) {
            case 1:
                --width;
                --height;
                Game.drawRect(px, py, width, height);
                break;
            case 2:
                if((this.colors[frame] & -16777216) != -16777216 && (this.colors[frame] & -16777216) != 0) {
                    Game.setAlphaColor(this.colors[frame]);
                    Game.fillAlphaRect(graphics, px, py, width, height);
                    break;
                }
                Game.fillRect(graphics, px, py, width, height);
                break;
            case 3:
            case 4: {
                int shape = findValue(frame);
                if(shape != -1) {
                    int startAngle = shapeCoords[shape];
                    int arcAngle = shapeCoords[shape + 1];
                    if((transform & 1) != 0) {
                        startAngle = 180 - startAngle - arcAngle;
                    }

                    if((transform & 2) != 0) {
                        startAngle = -startAngle;
                        arcAngle = -arcAngle;
                    }

                    if((transform & 4) != 0) {
                        startAngle -= 90;
                    }

                    if(this.tileTypes[frame] == 3) {
                        graphics.drawArc(px, py, width, height, startAngle, arcAngle);
                        break;
                    }
                    graphics.fillArc(px, py, width, height, startAngle, arcAngle);
                }
                break;
            }
            case 6:
            case 7: {
                int shape = findValue(frame);
                if(shape != -1) {
                    short x1 = shapeCoords[shape];
                    short y1 = shapeCoords[shape + 1];
                    short x2 = shapeCoords[shape + 2];
                    short y2 = shapeCoords[shape + 3];
                    if(this.tileTypes[frame] == 6) {
                        graphics.drawLine(px, py, px + x1, py + y1);
                        graphics.drawLine(px + x1, py + y1, px + x2, py + y2);
                        graphics.drawLine(px, py, px + x2, py + y2);
                        break;
                    }
                    graphics.fillTriangle(px, py, px + x1, py + y1, px + x2, py + y2);
                }
                break;
            }
            case 8: {
                int startX = px;
                int endX = px + width;
                int startY = py;
                int endY = py + height;
                if((transform & 1) != 0) {
                    startX = endX;
                    endX = px;
                }

                if((transform & 2) != 0) {
                    startY = endY;
                    endY = py;
                }

                if((transform & 4) != 0) {
                    int swap = startX;
                    startX = endX;
                    endX = swap;
                }

                Game.drawLine(graphics, startX, startY, endX, endY);
                break;
            }
            case 9: {
                int shape = findValue(frame);
                if(shape != -1) {
                    int fromColor = this.colors[frame];
                    int toColor = (shapeCoords[shape] & '\uffff') | (shapeCoords[shape + 1] << 16 & ~0xffff);
                    short direction = shapeCoords[shape + 2];
                    if((transform & 1) != 0 && direction < 2) {
                        int swap = fromColor;
                        fromColor = toColor;
                        toColor = swap;
                    }

                    if((transform & 2) != 0 && direction > 1) {
                        int swap = fromColor;
                        fromColor = toColor;
                        toColor = swap;
                    }

                    int mode;
                    if(direction == 0) {
                        mode = Graphics.LEFT;
                    } else if(direction == 1) {
                        mode = Graphics.RIGHT;
                    } else if(direction == 2) {
                        mode = Graphics.TOP;
                    } else {
                        mode = Graphics.BOTTOM;
                    }

                    if((transform & 4) != 0) {
                        if(mode == Graphics.LEFT) {
                            mode = Graphics.TOP;
                        } else if(mode == Graphics.RIGHT) {
                            mode = Graphics.BOTTOM;
                        } else if(mode == Graphics.TOP) {
                            mode = Graphics.RIGHT;
                        } else if(mode == Graphics.BOTTOM) {
                            mode = Graphics.LEFT;
                        }
                    }

                    Game.fillGradient(px, py, width, height, fromColor, toColor, mode);
                }
                break;
            }
            default:
                break;
            }
        } else if(measureMode == 1) {
            if(px < clipMinX) {
                clipMinX = px;
            }

            if(py < clipMinY) {
                clipMinY = py;
            }

            if(px + width > clipMaxX) {
                clipMaxX = px + width;
            }

            if(py + height > clipMaxY) {
                clipMaxY = py + height;
            }
        } else if(width > 0 && height > 0) {
            if(graphics != null) {
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                if(px + width < clipX || py + height < clipY || px >= clipX + clipWidth || py >= clipY + clipHeight) {
                    return;
                }
            }

            int[] pixels = null;
            Image image = null;

            if((formatFlags & 16777224) != 0) {
                if(images != null && images[currentBank] != null) {
                    image = images[currentBank][frame];
                }

                if(bankPixels != null && bankPixels[currentBank] != null) {
                    pixels = bankPixels[currentBank][frame];
                }

                boolean alpha = hasAlpha;
                if((flags & 1) != 0) {
                    if(pixels == null) {
                        pixels = this.loadFramePixels(frame);
                    }

                    if(pixels != null) {
                        Game.drawRGB(graphics, pixels, 0, srcWidth, px, py, srcWidth, srcHeight, alpha, alpha, transform, anchorMode);
                    }
                } else if(image == null) {
                    int[] decoded = pixels;
                    if(decoded == null) {
                        decoded = loadFramePixels(frame);
                    }

                    if(decoded != null) {
                        Game.drawRGB(graphics, decoded, 0, srcWidth, px, py, srcWidth, srcHeight, alpha, alpha, transform, -1);
                    }
                } else {
                    int imageWidth = image.getWidth();
                    int imageHeight = image.getHeight();
                    int region = spriteTransforms[transform & 7];
                    if(region == 0) {
                        graphics.drawImage(image, px, py, 0);
                    } else {
                        graphics.drawRegion(image, 0, 0, imageWidth, imageHeight, region, px, py, 0);
                    }
                }
            }
        }

   }

    void drawTileWithSubs(Graphics graphics, int tile, int x, int y, int transform, int reserved1, int reserved2) {
        int tileCount = subTileCount[tile] & 255;
        if(measureMode == 0) {
            int bank = currentBank;
            boolean cached = renderedImages != null && renderedImages[bank] != null && renderedImages[bank][tile] != null
                    || frameCache != null && frameCache[bank] != null && frameCache[bank][tile] != null;
            if(cached) {
                boolean drawn = false;
                int frameWidth = getWidth(tile);
                int frameHeight = getHeight(tile);
                int offX = getOffsetX(tile);
                int offY = getOffsetY(tile);
                if((transform & 1) != 0) {
                    offX = -offX - frameWidth;
                }
                if((transform & 2) != 0) {
                    offY = -offY - frameHeight;
                }
                if((transform & 4) != 0) {
                    int swap = offX;
                    offX = -offY - frameHeight;
                    offY = swap;
                }
                int drawX = x + offX;
                int drawY = y + offY;
                if((flags & 1) != 0) {
                    int[] pixels = getFrameArray(tile, currentBank);
                    if(pixels != null) {
                        Game.drawRGB(graphics, pixels, 0, frameWidth, drawX, drawY, frameWidth, frameHeight, true, true,
                                transform, anchorMode);
                        drawn = true;
                    } else {
                        Image image = getRenderedImage(tile, currentBank);
                        if(image != null) {
                            int rot = spriteTransforms[transform & 7];
                            if(rot == 0) {
                                graphics.drawImage(image, drawX, drawY, 0);
                                drawn = true;
                            } else {
                                graphics.drawRegion(image, 0, 0, frameWidth, frameHeight, rot, drawX, drawY, 0);
                                drawn = true;
                            }
                        }
                    }
                } else {
                    Image image = getRenderedImage(tile, currentBank);
                    if(image != null) {
                        int rot = spriteTransforms[transform & 7];
                        if(rot == 0) {
                            graphics.drawImage(image, drawX, drawY, 0);
                            drawn = true;
                        } else {
                            graphics.drawRegion(image, 0, 0, frameWidth, frameHeight, rot, drawX, drawY, 0);
                            drawn = true;
                        }
                    } else {
                        int[] pixels = getFrameArray(tile, currentBank);
                        if(pixels != null) {
                            Game.drawRGB(graphics, pixels, 0, frameWidth, drawX, drawY, frameWidth, frameHeight, true, true,
                                    transform, -1);
                            drawn = true;
                        }
                    }
                }

                if(drawn) {
                    tileCount = -1;
                }
            }
        }

        if(tileCount > 0) {
            for(int part = 0; part < tileCount; ++part) {
                int index = subTileStart[tile] + part;
                int partFlags = subTileFlags[index] & 255;
                int partId = (formatFlags & 1048576) != 0 ? subTileIds[index] : subTileIdBytes[index] & 255;
                if((formatFlags & 16384) != 0) {
                    currentBank = subTileBanks[index] & 255;
                }

                int originalId = partId;
                if((partFlags & 16) == 0 && remapSet >= 0) {
                    partId = indexMaps[remapSet][partId];
                }

                int partWidth = 0;
                int partHeight = 0;
                if((partFlags & 16) == 0) {
                    partWidth = widths[partId] & 255;
                    partHeight = heights[partId] & 255;
                }

                int partX = offsetX[index];
                int partY = offsetY[index];
                if((partFlags & 4) != 0) {
                    int swap = partWidth;
                    partWidth = partHeight;
                    partHeight = swap;
                }

                if((transform & 1) != 0) {
                    partFlags = partFlags & -8 | mirrorXTransforms[partFlags & 7];
                    partX = -partX - partWidth;
                }

                if((transform & 2) != 0) {
                    partFlags = partFlags & -8 | mirrorYTransforms[partFlags & 7];
                    partY = -partY - partHeight;
                }

                if((transform & 4) != 0) {
                    partFlags = partFlags & -8 | quarterTurnTransforms[partFlags & 7];
                    int swap = partX;
                    partX = -partY - partHeight;
                    partY = swap;
                }

                int drawX = x + partX;
                int drawY = y + partY;
                // bit 16 marks a nested tile
                if((partFlags & 16) != 0) {
                    drawTileWithSubs(graphics, partId, drawX, drawY, partFlags & 15, reserved1, reserved2);
                } else {
                    drawTile(graphics, originalId, drawX, drawY, partFlags & 15);
                }
            }
        }

    }

    void drawSubTile(Graphics graphics, int anim, int step, int x, int y, int transform, int reserved1, int reserved2) {
        int idx = frameStart[anim] + step;
        int tileIdx = (formatFlags & 0x200000) != 0 ? frameIdsLong[idx] : frameIds[idx] & 255;
        int dx = offsetXs[idx];
        int dy = offsetYs[idx];
        int partFlags = flipFlags[idx] & 15;

        // Mirror X
        if ((transform & 1) != 0) {
            partFlags = partFlags & -8 | mirrorXTransforms[partFlags & 7];
            dx = -dx;
        }

        // Mirror Y
        if ((transform & 2) != 0) {
            partFlags = partFlags & -8 | mirrorYTransforms[partFlags & 7];
            dy = -dy;
        }

        // 90° rotation
        if ((transform & 4) != 0) {
            partFlags = partFlags & -8 | quarterTurnTransforms[partFlags & 7];
            int tmp = dx;
            dx = -dy;
            dy = tmp;
        }

        drawTileWithSubs(graphics, tileIdx, x + dx, y + dy, partFlags, reserved1, reserved2);
    }

    final void drawMultiline(Graphics graphics, String text, int x, int y, int anchor, int reserved, int length) {
        int tokenCount = 2;

        int segCount;
        for(segCount = 0; segCount < length; ++segCount) {
            if(text.charAt(segCount) == '\n') {
                ++tokenCount;
            }
        }

        int[] indices = new int[tokenCount];
        segCount = 0;
        indices[segCount] = -1;

        for(int i = 0; i < length; ++i) {
            if(text.charAt(i) == '\n') {
                ++segCount;
                indices[segCount] = i;
            }
        }

        ++segCount;
        indices[segCount] = length;
        int adjustedY = y;
        int lineHeight = lineGap + lineSpacing;
        if((anchor & Graphics.BOTTOM) != 0) {
            adjustedY = y - lineHeight * (segCount - 1);
        } else if((anchor & Graphics.VCENTER) != 0) {
            adjustedY = y - (lineHeight * (segCount - 1) >> 1);
        }

        for(int line = 0; line < segCount; ++line) {
            textStart = indices[line] + 1;
            textEnd = indices[line + 1];
            drawText(graphics, text, x, adjustedY + line * lineHeight, anchor, false);
        }

        textStart = -1;
        textEnd = -1;
   }

    final void drawText(Graphics graphics, String text, int x, int y, int anchor, boolean restoreBank) {
        if(text != null) {
            int cursorY = y + baseline;
            measureText(text, null);
            if((anchor & (Graphics.RIGHT | Graphics.HCENTER | Graphics.BOTTOM | Graphics.VCENTER)) != 0) {
                if((anchor & Graphics.RIGHT) != 0) {
                    x -= measuredTextWidth;
                } else if((anchor & Graphics.HCENTER) != 0) {
                    x -= measuredTextWidth >> 1;
                }

                if((anchor & Graphics.BOTTOM) != 0) {
                    cursorY -= textCursorY;
                } else if((anchor & Graphics.VCENTER) != 0) {
                    cursorY -= textCursorY >> 1;
                }
            }

            int cursorX = x;
            if(restoreBank) {
                savedBank = currentBank;
            }

            int pos = textStart >= 0 ? textStart : 0;
            int end = textEnd >= 0 ? textEnd : text.length();
            if(textMaxLength >= 0 && end > textMaxLength) {
                end = textMaxLength;
            }

            for(; pos < end; ++pos) {
                char c = text.charAt(pos);
                if(c == '\\') {
                    ++pos;
                    char code = text.charAt(pos);
                    if(code == '_') {
                        underscoreMode = !underscoreMode;
                    } else if(code == '^') {
                        extraSpacing = !extraSpacing;
                    } else {
                        setCurrentBank((code & 255) - 48);
                    }
                } else {
                    int glyph;
                    if(c > ' ') {
                        glyph = this.lookupRemap(c);
                    } else {
                        if(c == ' ') {
                            if(underscoreMode) {
                                int underscore = lookupRemap('_');
                                drawTileWithSubs(graphics, underscore, cursorX + (this.spaceWidth - getSubTileX(underscore, 0) >> 1), cursorY, 0, 0, 0);
                            }

                            cursorX += this.spaceWidth;
                            continue;
                        }

                        if(c == '\n') {
                            cursorX = x;
                            cursorY += this.lineGap + this.lineSpacing;
                            continue;
                        }

                        if(c == '\u0001') {
                            ++pos;
                            char bank = text.charAt(pos);
                            if(bank < bankCount) {
                                setCurrentBank(bank);
                            }

                            if(bank == '\u00ff') {
                                currentBank = savedBank;
                            }
                            continue;
                        }

                        if(c != '\u0002') {
                            continue;
                        }

                        ++pos;
                        glyph = text.charAt(pos);
                    }

                    drawTileWithSubs(graphics, glyph, cursorX, cursorY, 0, 0, 0);
                    if(underscoreMode) {
                        int underscore = lookupRemap('_');
                        drawTileWithSubs(graphics, underscore, cursorX + (getSubTileX(glyph, 0) - getSubTileX(underscore, 0) >> 1), cursorY, 0, 0, 0);
                    }

                    if(extraSpacing) {
                        ++cursorX;
                        drawTileWithSubs(graphics, glyph, cursorX, cursorY, 0, 0, 0);
                    }

                    cursorX += getSubTileX(glyph, 0);
                }
            }

            if(restoreBank) {
                currentBank = savedBank;
            }

        }
    }
    
   final void release(boolean unused) {
      spareBytes = null;
      spareTable = null;
      palettes = null;
      pixelData = null;
      pixelOffsets = null;
      if(gcEnabled) {
         System.gc();
      }

   }

    void load(byte[] data, int srcIdx, int palette, int frameCount, Image image) {
        if(data != null) {
            try {
                if(gcEnabled) {
                    System.gc();
                }
                // Skip the two leading header bytes
                srcIdx += 2;
                formatFlags = (data[srcIdx++] & 0xFF) + ((data[srcIdx++] & 0xFF) << 8)
                        + ((data[srcIdx++] & 0xFF) << 16) + ((data[srcIdx++] & 0xFF) << 24);

                // Read frame count
                frameTotal = (short) ((data[srcIdx++] & 0xFF) + ((data[srcIdx++] & 0xFF) << 8));

                // Read frame data if present
                if(frameTotal > 0) {
                    widths = new byte[frameTotal];
                    heights = new byte[frameTotal];
                    int shapeCount = 0;
                    int coordCount = 0;
                    short[][] shapeTable = null;
                    tileTypes = new byte[frameTotal];
                    colors = new int[frameTotal];

                    if((formatFlags & 4) != 0) {
                        tileExtra = new byte[frameTotal];
                    }

                    boolean hasColor = false;
                    boolean hasSize = false;

                    for(int i = 0; i < frameTotal; ++i) {
                        boolean hasArc = false;
                        boolean hasTriangle = false;
                        boolean hasGradient = false;

                        if((data[srcIdx] & 0xFF) == 0) {
                            ++srcIdx;
                            tileTypes[i] = 0;
                            hasColor = false;
                            hasSize = true;

                            if((formatFlags & 4) != 0) {
                                tileExtra[i] = data[srcIdx++];
                            }
                        } else if((data[srcIdx] & 0xFF) == 0xFF) {
                            ++srcIdx;
                            tileTypes[i] = 1;
                            hasColor = true;
                            hasSize = true;
                        } else if((data[srcIdx] & 0xFF) == 0xFE) {
                            ++srcIdx;
                            tileTypes[i] = 2;
                            hasColor = true;
                            hasSize = true;
                        } else if((data[srcIdx] & 0xFF) == 0xFD) {
                            ++srcIdx;
                            tileTypes[i] = 5;
                            hasColor = false;
                            hasSize = true;
                        } else if((data[srcIdx] & 0xFF) == 0xFC) {
                            ++srcIdx;
                            tileTypes[i] = 3;
                            hasColor = true;
                            hasSize = true;
                            hasArc = true;
                        } else if((data[srcIdx] & 0xFF) == 0xFB) {
                            ++srcIdx;
                            tileTypes[i] = 4;
                            hasColor = true;
                            hasSize = true;
                            hasArc = true;
                        } else if((data[srcIdx] & 0xFF) == 0xFA) {
                            ++srcIdx;
                            tileTypes[i] = 6;
                            hasColor = true;
                            hasSize = false;
                            hasTriangle = true;
                        } else if((data[srcIdx] & 0xFF) == 0xF9) {
                            ++srcIdx;
                            tileTypes[i] = 7;
                            hasColor = true;
                            hasSize = false;
                            hasTriangle = true;
                        } else if((data[srcIdx] & 0xFF) == 0xF8) {
                            ++srcIdx;
                            tileTypes[i] = 8;
                            hasColor = true;
                            hasSize = true;
                            hasTriangle = false;
                        } else if((data[srcIdx] & 0xFF) == 0xF7) {
                            ++srcIdx;
                            tileTypes[i] = 9;
                            hasColor = true;
                            hasGradient = true;
                            hasSize = true;
                            hasTriangle = false;
                        }

                        if(hasColor) {
                            colors[i] = ((data[srcIdx++] & 0xFF)) | ((data[srcIdx++] & 0xFF) << 8) |
                                    ((data[srcIdx++] & 0xFF) << 16) | ((data[srcIdx++] & 0xFF) << 24);
                        }

                        if(hasGradient) {
                            if(shapeTable == null) {
                                shapeTable = new short[frameTotal][];
                            }

                            short[] shape = new short[3];
                            int packed = (data[srcIdx++] & 0xFF) | ((data[srcIdx++] & 0xFF) << 8) |
                                    ((data[srcIdx++] & 0xFF) << 16) | ((data[srcIdx++] & 0xFF) << 24);
                            shape[0] = (short) packed;
                            shape[1] = (short) (packed >> 16);
                            shape[2] = (short) data[srcIdx++];

                            shapeTable[i] = shape;
                            ++shapeCount;
                            coordCount += 3;
                        }

                        if(hasSize) {
                            widths[i] = data[srcIdx++];
                            heights[i] = data[srcIdx++];
                        }

                        if(hasArc) {
                            if(shapeTable == null) {
                                shapeTable = new short[frameTotal][];
                            }

                            short[] shape2 = new short[2];
                            shape2[0] = (short) ((data[srcIdx++] & 0xFF) | ((data[srcIdx++] & 0xFF) << 8));
                            shape2[1] = (short) ((data[srcIdx++] & 0xFF) | ((data[srcIdx++] & 0xFF) << 8));

                            shapeTable[i] = shape2;
                            ++shapeCount;
                            coordCount += 2;
                        }

                        if(hasTriangle) {
                            if(shapeTable == null) {
                                shapeTable = new short[frameTotal][];
                            }

                            short[] shape4 = new short[4];
                            shape4[0] = (short) ((data[srcIdx++] & 0xFF) | ((data[srcIdx++] & 0xFF) << 8));
                            shape4[1] = (short) ((data[srcIdx++] & 0xFF) | ((data[srcIdx++] & 0xFF) << 8));
                            shape4[2] = (short) ((data[srcIdx++] & 0xFF) | ((data[srcIdx++] & 0xFF) << 8));
                            shape4[3] = (short) ((data[srcIdx++] & 0xFF) | ((data[srcIdx++] & 0xFF) << 8));

                            shapeTable[i] = shape4;
                            ++shapeCount;
                            coordCount += 4;
                        }
                    }

                    if(shapeCount > 0) {
                        // Pack per-frame shape coordinates into one array indexed by keyMap
                        shapeCoords = new short[coordCount];
                        keyMap = new short[shapeCount << 1];
                        int entry = 0;
                        short coord = 0;

                        for(int frame = 0; frame < frameTotal; ++frame) {
                            int size;
                            if(tileTypes[frame] != 3 && tileTypes[frame] != 4) {
                                if(tileTypes[frame] == 6 || tileTypes[frame] == 7) {
                                    size = 4;
                                } else if(tileTypes[frame] == 9) {
                                    size = 3;
                                } else {
                                    size = -1;
                                }
                            } else {
                                size = 2;
                            }

                            if(size > 0) {
                                keyMap[entry << 1] = (short) frame;
                                keyMap[(entry << 1) + 1] = coord;

                                for(int k = 0; k < size; ++k) {
                                    shapeCoords[coord] = shapeTable[frame][k];
                                    ++coord;
                                }

                                shapeTable[frame] = null;
                                ++entry;
                            }
                        }
                    }
                }

                // Read sub-tile data if present
                short subTileTotal = (short) ((data[srcIdx++] & 255) + ((data[srcIdx++] & 255) << 8));
                if(subTileTotal > 0) {
                    if((formatFlags & 1048576) != 0) {
                        subTileIds = new short[subTileTotal];
                    } else {
                        subTileIdBytes = new byte[subTileTotal];
                    }

                    offsetX = new short[subTileTotal];
                    offsetY = new short[subTileTotal];
                    subTileFlags = new byte[subTileTotal];
                    if((formatFlags & 16384) != 0) {
                        subTileBanks = new byte[subTileTotal];
                    }

                    for(int part = 0; part < subTileTotal; ++part) {
                        // Read sub-tile ID
                        if((formatFlags & 1048576) != 0) {
                            subTileIds[part] = (short) ((data[srcIdx++] & 255) | ((data[srcIdx++] & 255) << 8));
                        } else {
                            subTileIdBytes[part] = data[srcIdx++];
                        }

                        // Read position
                        if((formatFlags & 1024) == 0) {
                            offsetX[part] = (short) data[srcIdx++];
                            offsetY[part] = (short) data[srcIdx++];
                        } else {
                            offsetX[part] = (short) ((data[srcIdx++] & 255) | ((data[srcIdx++] & 255) << 8));
                            offsetY[part] = (short) ((data[srcIdx++] & 255) | ((data[srcIdx++] & 255) << 8));
                        }

                        // Read bank if present
                        if((formatFlags & 16384) != 0) {
                            subTileBanks[part] = data[srcIdx++];
                        }

                        // Read sub-tile flags
                        subTileFlags[part] = data[srcIdx++];
                    }
                }

                // Read quad region data if present
                if((formatFlags & 32768) != 0) {
                    short quadCount = (short) ((data[srcIdx++] & 255) | ((data[srcIdx++] & 255) << 8));

                    if((formatFlags & 1024) == 0) {
                        quadBytes = new byte[quadCount << 2];
                        System.arraycopy(data, srcIdx, quadBytes, 0, quadCount << 2);
                        srcIdx += quadCount << 2;
                    } else {
                        quadData = new short[quadCount << 2];
                        srcIdx = readShorts(data, srcIdx, quadData, 0, quadCount << 2, false);
                    }
                }

                // Read tile table
                short tileCount = (short) ((data[srcIdx++] & 255) | ((data[srcIdx++] & 255) << 8));
                if(tileCount > 0) {
                    subTileCount = new byte[tileCount];
                    subTileStart = new short[tileCount];

                    if((formatFlags & 32768) != 0) {
                        subTileBounds = new short[tileCount + 1];
                    }

                    short boundsStart = 0;

                    for(int i = 0; i < tileCount; ++i) {
                        // Read number of sub-tiles
                        subTileCount[i] = data[srcIdx++];

                        // Read first sub-tile index
                        subTileStart[i] = (short) ((data[srcIdx++] & 255) | ((data[srcIdx++] & 255) << 8));

                        // Calculate boundaries if needed
                        if((formatFlags & 32768) != 0) {
                            subTileBounds[i] = boundsStart;
                            boundsStart = (short) (boundsStart + data[srcIdx++]);
                        }
                    }

                    // Set final boundary
                    if((formatFlags & 32768) != 0) {
                        subTileBounds[subTileBounds.length - 1] = boundsStart;
                    }

                    // Skip per-tile bounds that are not kept
                    if((formatFlags & 4096) == 0) {
                        if((formatFlags & 1024) == 0) {
                            srcIdx += tileCount << 2; // 4 bytes per tile
                        } else {
                            srcIdx += tileCount << 3; // 8 bytes per tile
                        }
                    }
                }

                // Read sequence step data
                short subIndexCount = (short) ((data[srcIdx++] & 255) | ((data[srcIdx++] & 255) << 8));
                if(subIndexCount > 0) {
                    if((formatFlags & 2097152) != 0) {
                        frameIdsLong = new short[subIndexCount];
                    } else {
                        frameIds = new byte[subIndexCount];
                    }
                    frameIndices = new byte[subIndexCount];
                    offsetXs = new byte[subIndexCount];
                    offsetYs = new byte[subIndexCount];
                    flipFlags = new byte[subIndexCount];

                    for(int step = 0; step < subIndexCount; ++step) {
                        // Read frame ID
                        if((formatFlags & 2097152) != 0) {
                            frameIdsLong[step] = (short) (data[srcIdx++] & 255 | (data[srcIdx++] & 255) << 8);
                        } else {
                            frameIds[step] = data[srcIdx++];
                        }

                        // Read index
                        frameIndices[step] = data[srcIdx++];

                        // Read offsets and flags
                        offsetXs[step] = data[srcIdx++];
                        offsetYs[step] = data[srcIdx++];
                        flipFlags[step] = data[srcIdx++];
                    }
                }

                // Read each animation's length and first step
                short sequenceCount = (short) ((data[srcIdx++] & 255) | ((data[srcIdx++] & 255) << 8));
                if(sequenceCount > 0) {
                    animLengths = new byte[sequenceCount];
                    frameStart = new short[sequenceCount];

                    for(int i = 0; i < sequenceCount; ++i) {
                        animLengths[i] = data[srcIdx++];
                        frameStart[i] = (short) ((data[srcIdx++] & 255) | ((data[srcIdx++] & 255) << 8));
                    }
                }

                // Check if we have valid frames and data
                if(frameTotal <= 0) {
                    if(gcEnabled) {
                        System.gc();
                    }
                } else {
                    // Check for pixel data
                    if((formatFlags & 0x1000000) != 0 && srcIdx < data.length) {
                        // Read pixel data header
                        short paletteFormat = (short) ((data[srcIdx++] & 255) | ((data[srcIdx++] & 255) << 8));
                        bankCount = data[srcIdx++] & 255;
                        paletteCount = data[srcIdx++] & 255;

                        // Handle special palette count
                        if(paletteCount == 0) {
                            paletteCount = 256;
                        }

                        // Read palette data
                        if(palettes == null) {
                            palettes = new int[16][];
                        }

                        for(int bank = 0; bank < bankCount; ++bank) {
                            palettes[bank] = new int[paletteCount];

                            // Load palette based on format
                            if(paletteFormat == -30584) { // ARGB8888
                                for(int entry = 0; entry < paletteCount; ++entry) {
                                    int color = (data[srcIdx++] & 255) | ((data[srcIdx++] & 255) << 8)
                                            | ((data[srcIdx++] & 255) << 16) | ((data[srcIdx++] & 255) << 24);

                                    // Check for alpha
                                    if((color & -16777216) != -16777216) {
                                        hasAlpha = true;
                                        if((color & -16777216) != 0) {
                                            hasSemiTransparent = true;
                                        }
                                    }

                                    palettes[bank][entry] = color;
                                }
                            } else if(paletteFormat == 17476) { // ARGB4444
                                for(int entry = 0; entry < paletteCount; ++entry) {
                                    short packed = (short) ((data[srcIdx++] & 255) | ((data[srcIdx++] & 255) << 8));

                                    if((packed & 0xF000) != 61440) {
                                        hasAlpha = true;
                                        if((packed & 0xF000) != 0) {
                                            hasSemiTransparent = true;
                                        }
                                    }

                                    // Expand 4-bit channels to 8-bit
                                    int color = ((packed & 0xF000) << 16) | ((packed & 0xF000) << 12);  // Alpha
                                    color |= ((packed & 0xF00) << 12) | ((packed & 0xF00) << 8);       // Red
                                    color |= ((packed & 0xF0) << 8) | ((packed & 0xF0) << 4);          // Green
                                    color |= ((packed & 0xF) << 4) | (packed & 0xF);                   // Blue

                                    palettes[bank][entry] = color;
                                }
                            } else if(paletteFormat == 21781) { // ARGB1555
                                for(int entry = 0; entry < paletteCount; ++entry) {
                                    short packed = (short) ((data[srcIdx++] & 255) | ((data[srcIdx++] & 255) << 8));
                                    int color = 0xFF000000;

                                    // Top bit clear means transparent
                                    if((packed & 0x8000) != 32768) {
                                        color = 0;
                                        hasAlpha = true;
                                    }

                                    color |= (packed & 0x7C00) << 9;  // Red
                                    color |= (packed & 0x3E0) << 6;   // Green
                                    color |= (packed & 0x1F) << 3;    // Blue

                                    // Convert transparent magenta to the full magenta key
                                    if(color == 16253176) {
                                        color = 16711935;
                                    }

                                    palettes[bank][entry] = color;
                                }
                            } else if(paletteFormat == 25861) { // RGB565
                                for(int entry = 0; entry < paletteCount; ++entry) {
                                    short packed = (short) ((data[srcIdx++] & 255) | ((data[srcIdx++] & 255) << 8));
                                    int color = 0xFF000000;

                                    if((packed & 0xFFFF) == 63519) { // Special transparency marker
                                        color = 0;
                                        hasAlpha = true;
                                    }

                                    color |= (packed & 0xF800) << 8;  // Red
                                    color |= (packed & 0x7E0) << 5;   // Green
                                    color |= (packed & 0x1F) << 3;    // Blue

                                    if(color == 16253176) {
                                        color = 16711935;
                                    }

                                    palettes[bank][entry] = color;
                                }
                            }
                        }

                        // Read pixel packing mode
                        packingMode = (short) ((data[srcIdx++] & 255) | ((data[srcIdx++] & 255) << 8));

                        if(packingMode == 25840 || packingMode == -22976) {
                            // Number of bits needed for a palette index
                            int remaining = paletteCount - 1;
                            indexMask = 1;
                            indexShift = 0;

                            while(remaining != 0) {
                                remaining >>= 1;
                                indexMask <<= 1;
                                ++indexShift;
                            }

                            --indexMask;
                        }

                        // Load pixel data if available
                        if(frameTotal > 0) {
                            pixelOffsets = new int[frameTotal];
                            int totalSize = 0;
                            int copyIdx = srcIdx;

                            // First pass: calculate total size and offsets
                            for(int i = 0; i < frameTotal; ++i) {
                                int size;
                                if((formatFlags & 128) != 0) {
                                    // 4-byte size
                                    size = (data[srcIdx++] & 255)
                                            | ((data[srcIdx++] & 255) << 8)
                                            | ((data[srcIdx++] & 255) << 16)
                                            | ((data[srcIdx++] & 255) << 24);
                                } else {
                                    // 2-byte size
                                    size = (short) ((data[srcIdx++] & 255)
                                            | ((data[srcIdx++] & 255) << 8));
                                }

                                pixelOffsets[i] = totalSize;
                                totalSize += size;
                                srcIdx += size;
                            }

                            pixelData = new byte[totalSize];

                            // Second pass: copy pixel data
                            for(int i = 0; i < frameTotal; ++i) {
                                int size;
                                if((formatFlags & 128) != 0) {
                                    // 4-byte size
                                    size = (data[copyIdx++] & 255)
                                            | ((data[copyIdx++] & 255) << 8)
                                            | ((data[copyIdx++] & 255) << 16)
                                            | ((data[copyIdx++] & 255) << 24);
                                } else {
                                    // 2-byte size
                                    size = (short) ((data[copyIdx++] & 255)
                                            | ((data[copyIdx++] & 255) << 8));
                                }

                                System.arraycopy(data, copyIdx, pixelData, pixelOffsets[i], size);
                                copyIdx += size;
                            }
                        }
                    }

                    // Initialize remaps
                    indexMaps = new short[16][];
                    remapSet = -1;

                    if(gcEnabled) {
                        System.gc();
                    }
                }
            } catch(Exception e) {
                // malformed data leaves the sheet partly loaded
            }

        }

   }

    final void measureBounds(int[] bounds, int tile, int x, int y, int transform) {
      clipMinX = Integer.MAX_VALUE;
      clipMinY = Integer.MAX_VALUE;
      clipMaxX = Integer.MIN_VALUE;
      clipMaxY = Integer.MIN_VALUE;
      measureMode = 1;
      drawTileWithSubs(null, tile, 0, 0, transform, 0, 0);
      measureMode = 0;
      bounds[0] = clipMinX;
      bounds[1] = clipMinY;
      bounds[2] = clipMaxX;
      bounds[3] = clipMaxY;
   }

    final void setRemapTable(short[] table) {
        rangeCount = table[0];
        remapTable = new short[rangeCount][];

        int pos = 1;
        for(int i = 0; i < rangeCount; ++i) {
            remapTable[i] = new short[2];
            remapTable[i][0] = table[pos++];
            remapTable[i][1] = table[pos++];
        }

        // Buckets with collisions get their extra key/value pairs appended
        while(pos < table.length) {
            short bucket = table[pos++];
            short extra = table[pos++];
            short[] entries = new short[(extra << 1) + 2];
            entries[0] = remapTable[bucket][0];
            entries[1] = remapTable[bucket][1];

            for(int i = 0; i < extra; ++i) {
                entries[(i << 1) + 2] = table[pos++];
                entries[(i << 1) + 3] = table[pos++];
            }

            remapTable[bucket] = entries;
        }

        baseline = -getSubTileY(0, 0);
        int ascent = getSubTileY(0, 1);
        lineSpacing = baseline + ascent;
        lineGap = getSubTileY(0, 2) - getSubTileY(0, 1);
        spaceWidth = getSubTileX(lookupRemap(' '), 0);
    }

    final int[] getFrameArray(int index, int cacheIndex) {
        return frameCache != null && frameCache[cacheIndex] != null ? frameCache[cacheIndex][index] : null;
    }

    void prepareFrames(int bank, int startFrame, int endFrame, int sourceBank) {
        ensureBankArrays(bank);
        if(this.frameTotal != 0) {
            if(endFrame == -1) {
                endFrame = this.frameTotal - 1;
            }

            if((this.formatFlags & 16777224) != 0) {
                if(sourceBank >= 0) {
                    for(; startFrame <= endFrame; ++startFrame) {
                        if((this.flags & 1) != 0) {
                            bankPixels[bank][startFrame] = bankPixels[sourceBank][startFrame];
                        } else {
                            images[bank][startFrame] = images[sourceBank][startFrame];
                        }
                    }
                } else {
                    int previousBank = currentBank;
                    currentBank = bank;
                    if(gcEnabled) {
                        System.gc();
                    }

                    for(; startFrame <= endFrame; ++startFrame) {
                        if(tileTypes[startFrame] == 0) {
                            int width = widths[startFrame] & 255;
                            int height = heights[startFrame] & 255;
                            if(width > 0 && height > 0) {
                                int[] pixels = loadFramePixels(startFrame);
                                if(pixels != null) {
                                    int count = width * height;
                                    if((this.flags & 1) == 0) {
                                        boolean alpha = false;

                                        for(int i = 0; i < count; ++i) {
                                            if((pixels[i] & -16777216) != -16777216) {
                                                alpha = true;
                                                break;
                                            }
                                        }

                                        images[bank][startFrame] = Image.createRGBImage(pixels, width, height, alpha);
                                        continue;
                                    }

                                    if(bankPixels[bank][startFrame] == null ||
                                       bankPixels[bank][startFrame].length != count) {
                                        bankPixels[bank][startFrame] = new int[count];
                                    }

                                    System.arraycopy(pixels, 0, bankPixels[bank][startFrame], 0, count);
                                }
                            }
                        }
                    }

                    if(gcEnabled) {
                        System.gc();
                    }

                    currentBank = previousBank;
                }
            }

            if(gcEnabled) {
                System.gc();
            }

        }
   }

    final void enableBankMode(boolean enabled) {
      this.flags = enabled ? this.flags | 1 : this.flags & ~1;
   }

    final void loadFromBytes(byte[] data, int offset) {
      load(data, offset, 16777215, 1, null);
   }

    final void measureBoundsTransformed(int[] bounds, int sequence, int step, int x, int y, int transform) {
      clipMinX = Integer.MAX_VALUE;
      clipMinY = Integer.MAX_VALUE;
      clipMaxX = Integer.MIN_VALUE;
      clipMaxY = Integer.MIN_VALUE;
      measureMode = 1;
      drawSubTile(null, sequence, step, x, y, transform, 0, 0);
      measureMode = 0;
      bounds[0] = clipMinX;
      bounds[1] = clipMinY;
      bounds[2] = clipMaxX;
      bounds[3] = clipMaxY;
   }

    final int getTileCount() {
        return subTileCount == null ? 0 : subTileCount.length;
    }

    final int getAnimLength(int anim) {
        return animLengths[anim] & 255;
    }

    final int getLineGap() {
        return lineGap;
    }

    final int getWidth(int tileIndex) {
        measureBounds(boundsBuffer, tileIndex, 0, 0, 0);
        return boundsBuffer[2] - boundsBuffer[0];
    }

    final int getLineSpacing() {
        return lineSpacing;
    }

    final int getHeight(int tileIndex) {
        measureBounds(boundsBuffer, tileIndex, 0, 0, 0);
        return boundsBuffer[3] - boundsBuffer[1];
    }

    final int getAscent() {
        return lineSpacing;
    }

    final int getOffsetX(int tileIndex) {
        measureBounds(boundsBuffer, tileIndex, 0, 0, 0);
        return boundsBuffer[0];
    }

    final void setRemapSet(int remapSet) {
        this.remapSet = remapSet;
    }

    final int getCurrentBank() {
        return currentBank;
    }

    final int getOffsetY(int tileIndex) {
        measureBounds(boundsBuffer, tileIndex, 0, 0, 0);
        return boundsBuffer[1];
    }

    final void setCurrentBank(int bank) {
        if(bank < bankCount && bank >= 0) {
            currentBank = bank;
        }

    }

    final int getSubTileCount(int tileIndex) {
        if(subTileBounds != null) {
            return subTileBounds[tileIndex + 1] - subTileBounds[tileIndex];
        } else {
            return 0;
        }
    }
}

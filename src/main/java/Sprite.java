import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite of a data pack: modules (plain rectangles of a given size, or an image set later),
 * frames made of modules at offsets, animations of frame offsets and palettes of a colour per
 * module.
 * A font is a sprite given a character map; its text is drawn with the phone's own font in the
 * colour of the current palette.
 *
 * Entry layout, little-endian: u16 module count, per module u8 width and u8 height; u16 frame
 * count, per frame u8 part count and per part u16 module, s16 x, s16 y, u8 flags (bit 0 mirrors
 * the module); u8 animation count, per animation u8 length and per step u16 frame, s8 x, s8 y;
 * u8 palette count, per palette a u32 RGB colour per module.
 */
public final class Sprite {
    /** Width of the text last measured. */
    static int textWidth;

    int paletteCount;
    private int[][] palettes;
    private int palette;
    private int[] moduleWidths;
    private int[] moduleHeights;
    private short[][] frameParts;
    private byte[][] animations;
    private Image[][] moduleImages;
    private short[] charMap;
    private Font font;

    void load(byte[] data, int offset) {
        DataReader reader = new DataReader(data);
        reader.position = offset;
        // readShort is signed, so module and frame counts must stay below 32768.
        int modules = reader.readShort();
        moduleWidths = new int[modules];
        moduleHeights = new int[modules];
        for (int i = 0; i < modules; i++) {
            // Masked, so module sizes run 0 to 255.
            moduleWidths[i] = reader.readByte() & 0xFF;
            moduleHeights[i] = reader.readByte() & 0xFF;
        }
        int frames = reader.readShort();
        frameParts = new short[frames][];
        for (int i = 0; i < frames; i++) {
            int parts = reader.readByte() & 0xFF;
            // Each part takes four shorts: module, x, y and flags.
            short[] frame = new short[parts * 4];
            for (int p = 0; p < parts; p++) {
                frame[p * 4] = reader.readShort();
                frame[p * 4 + 1] = reader.readShort();
                frame[p * 4 + 2] = reader.readShort();
                // The flags byte is sign-extended into the short; only bit 0 is tested when
                // drawing.
                frame[p * 4 + 3] = reader.readByte();
            }
            frameParts[i] = frame;
        }
        int count = reader.readByte() & 0xFF;
        animations = new byte[count][];
        for (int i = 0; i < count; i++) {
            int length = reader.readByte() & 0xFF;
            // Each step takes two bytes: its x offset, then its y offset.
            byte[] animation = new byte[length * 2];
            for (int s = 0; s < length; s++) {
                // The step's frame index is read and dropped; only its offsets are kept.
                reader.readShort();
                animation[s * 2] = reader.readByte();
                animation[s * 2 + 1] = reader.readByte();
            }
            animations[i] = animation;
        }
        paletteCount = reader.readByte() & 0xFF;
        palettes = new int[paletteCount][modules];
        for (int i = 0; i < paletteCount; i++) {
            for (int m = 0; m < modules; m++) {
                // The u32 is read as two shorts: the low 16 bits, then the next byte as bits 16 to
                // 23, with the top byte dropped. For example, bytes 0x56 0x34 0x12 0x00 give
                // 0x123456.
                palettes[i][m] = reader.readShort() & 0xFFFF | (reader.readShort() & 0xFF) << 16;
            }
        }
        // Images start null, so drawModule fills with the palette colour until buildCache or
        // setModuleImage sets an image.
        moduleImages = new Image[paletteCount][modules];
        palette = 0;
    }

    /** Sets the character map of a font: the glyph of each character code, below 0 for none. */
    void load(short[] map) {
        charMap = map;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /** Builds the images of modules first to last (-1: to the end) in palette pal. */
    void buildCache(int pal, int first, int last, int sourcePal) {
        // Passing -1 builds through the last module.
        if (last < 0) {
            last = moduleWidths.length - 1;
        }
        for (int m = first; m <= last; m++) {
            Image image = Image.createImage(moduleWidths[m], moduleHeights[m]);
            Graphics g = image.getGraphics();
            g.setColor(palettes[pal][m]);
            g.fillRect(0, 0, moduleWidths[m], moduleHeights[m]);
            moduleImages[pal][m] = image;
        }
    }

    /**
     * Frees the palette colours the images were built from: called once every module of every
     * palette has its image, since drawModule reads the colour of a module without image and
     * drawLine the text colour (fonts keep theirs).
     */
    void releaseData(boolean all) {
        if (all) {
            palettes = null;
        }
    }

    void setModuleImage(Image image, int module, int pal) {
        moduleImages[pal][module] = image;
    }

    void setPalette(int pal) {
        palette = pal;
    }

    void drawModule(Graphics g, int module, int x, int y, int flags, int hx, int hy) {
        // The image is taken from the current palette, so switching the palette switches images
        // without any rebuild.
        Image image = moduleImages[palette][module];
        if (image != null) {
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
                    (flags & 1) != 0 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR
                    : javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(palettes[palette][module]);
            g.fillRect(x, y, moduleWidths[module], moduleHeights[module]);
        }
    }

    /** Draws a frame at x, y; flags bit 0 mirrors it to the left of x. */
    void paintFrame(Graphics g, int frame, int x, int y, int flags, int hx, int hy) {
        short[] parts = frameParts[frame];
        for (int p = 0; p < parts.length; p += 4) {
            int module = parts[p];
            // XOR means mirroring an already mirrored part draws it unmirrored.
            int partFlags = parts[p + 3] ^ flags;
            // When mirrored, the part is reflected about x. With offset 4, width 10 and x 100, it
            // is drawn at 100 - 4 - 10 = 86.
            int px = (flags & 1) != 0 ? x - parts[p + 1] - moduleWidths[module] : x + parts[p + 1];
            drawModule(g, module, px, y + parts[p + 2], partFlags, hx, hy);
        }
    }

    int frameCount() {
        return frameParts.length;
    }

    int getFrameWidth(int frame) {
        short[] parts = frameParts[frame];
        // Both bounds start at 0, so the width always reaches the frame origin. Parts spanning 5
        // to 15 give a width of 15, not 10.
        int left = 0;
        int right = 0;
        for (int p = 0; p < parts.length; p += 4) {
            left = Math.min(left, parts[p + 1]);
            right = Math.max(right, parts[p + 1] + moduleWidths[parts[p]]);
        }
        return right - left;
    }

    /**
     * Fills out with the middle x and the bottom edge of the frame's first four parts, in pairs;
     * the pairs past the last part repeat it. The middle stays the same point when the frame is
     * drawn mirrored about the tile (36 - x). Returns null for a frame without parts.
     */
    int[] getFrameBounds(int frame, int[] out, int hx, int hy) {
        short[] parts = frameParts[frame];
        if (parts.length == 0) {
            return null;
        }
        for (int i = 0; i < out.length / 2; i++) {
            // Past the last part, the index clamps to it. With two parts and an 8-entry out, the
            // pairs come from parts 0, 1, 1 and 1.
            int p = Math.min(i, parts.length / 4 - 1) * 4;
            // The width is halved with integer division, so an odd width rounds down.
            out[i * 2] = parts[p + 1] + moduleWidths[parts[p]] / 2 + hx;
            out[i * 2 + 1] = parts[p + 2] + moduleHeights[parts[p]] + hy;
        }
        return out;
    }

    /** x offset of step frame of animation animation; 0 past its end. */
    int frameOffsetX(int animation, int frame) {
        if (animation >= animations.length || frame * 2 >= animations[animation].length) {
            return 0;
        }
        // Stored as a signed byte, so an offset runs -128 to 127.
        return animations[animation][frame * 2];
    }

    int frameOffsetY(int animation, int frame) {
        if (animation >= animations.length || frame * 2 >= animations[animation].length) {
            return 0;
        }
        return animations[animation][frame * 2 + 1];
    }

    int getLineHeight() {
        return font.getHeight();
    }

    /** Sets textWidth to the width of text. */
    void measureText(String text, int[] size) {
        // Measured as drawn, with unmapped characters as spaces; size is not written.
        textWidth = font.stringWidth(glyphs(text, 0, text.length()));
    }

    /** Draws text at x, y; the anchor takes the Graphics bits, top when no vertical bit is set. */
    void drawString(Graphics g, String text, int x, int y, int anchor, boolean clip) {
        drawSubstring(g, text, x, y, anchor, 0, text.length());
    }

    /** Draws text[start, end), one line per line break. */
    void drawSubstring(Graphics g, String text, int x, int y, int anchor, int start, int end) {
        // Lines are counted first so the whole block can be centred or bottom-aligned. For 3 lines
        // with a line height of 14, VCENTER moves y up by 21.
        int lines = 1;
        for (int i = start; i < end; i++) {
            if (text.charAt(i) == '\n') {
                lines++;
            }
        }
        int lineHeight = getLineHeight() + 1;
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lines * lineHeight / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= lines * lineHeight;
        }
        int lineStart = start;
        // The bound is inclusive so that i == end closes the last line, which has no break after
        // it.
        for (int i = start; i <= end; i++) {
            if (i == end || text.charAt(i) == '\n') {
                drawLine(g, glyphs(text, lineStart, i), x, y, anchor);
                y += lineHeight;
                lineStart = i + 1;
            }
        }
    }

    private void drawLine(Graphics g, String line, int x, int y, int anchor) {
        int width = font.stringWidth(line);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        g.setFont(font);
        // The text colour is module 0 of the current palette, so palettes must still be loaded.
        g.setColor(palettes[palette][0]);
        // Horizontal alignment is already applied and vertical alignment was applied by the
        // caller, so the platform always gets top-left.
        g.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** The characters of text[start, end) that the character map holds; others become spaces. */
    private String glyphs(String text, int start, int end) {
        StringBuffer buffer = new StringBuffer(end - start);
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            // Characters beyond the map's length pass through unchanged; only characters mapped
            // below 0 become spaces.
            buffer.append(c < charMap.length && charMap[c] < 0 ? ' ' : c);
        }
        return buffer.toString();
    }

    /**
     * Breaks text into lines no wider than width, at spaces and line breaks. Returns the line
     * count followed by the start and end of each line.
     */
    short[] wrapText(String text, int width, boolean keepSpaces) {
        // This leaves room for text.length() + 1 lines, the most the loop can produce; text must
        // stay under 32768 characters because offsets are shorts.
        short[] lines = new short[1 + 2 * (text.length() + 1)];
        int count = 0;
        int start = 0;
        int length = text.length();
        // Empty text yields one empty line, and a trailing line break yields an empty last line.
        while (start <= length) {
            int end = start;
            int lastBreak = -1;
            while (end < length && text.charAt(end) != '\n') {
                if (text.charAt(end) == ' ') {
                    lastBreak = end;
                }
                // The end > start check keeps at least one character per line, even when that
                // character is wider than width.
                if (font.stringWidth(glyphs(text, start, end + 1)) > width && end > start) {
                    // The line breaks at the last space after its start; with no such space, the
                    // word is cut where it overflows.
                    if (lastBreak > start) {
                        end = lastBreak;
                    }
                    break;
                }
                end++;
            }
            lines[1 + count * 2] = (short) start;
            lines[2 + count * 2] = (short) end;
            count++;
            if (end >= length) {
                break;
            }
            // The space or break that ends a line is skipped, while a cut word continues on the
            // next line.
            start = text.charAt(end) == ' ' || text.charAt(end) == '\n' ? end + 1 : end;
        }
        lines[0] = (short) count;
        return lines;
    }

    /** Draws lineCount (-1: all) lines of wrapText's result from firstLine on, one under another. */
    void drawWrapped(Graphics g, String text, short[] lines, int x, int y, int firstLine, int lineCount, int anchor, int maxWidth) {
        // Passing -1 draws every line; otherwise the count is clamped to the lines wrapText
        // produced.
        int last = lineCount < 0 ? lines[0] : Math.min(lines[0], firstLine + lineCount);
        for (int i = firstLine; i < last; i++) {
            drawLine(g, glyphs(text, lines[1 + i * 2], lines[2 + i * 2]), x, y, anchor);
            // This uses the same spacing as drawSubstring: font height plus 1.
            y += getLineHeight() + 1;
        }
    }

    /**
     * Returns the pixel block rgb turned by transform into a block w wide and h high: bit 0
     * mirrors it left to right, bit 1 top to bottom, and bit 2 swaps the axes (rgb is then h wide
     * and w high).
     */
    static int[] transformPixels(int[] rgb, int w, int h, int transform) {
        // The output has the same length as rgb, since it holds w * h pixels either way.
        int[] out = new int[rgb.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int sx = (transform & 1) != 0 ? w - 1 - x : x;
                int sy = (transform & 2) != 0 ? h - 1 - y : y;
                // With bit 2, the source is h wide, so out (x, y) reads source column sy, row sx.
                // For w 2 and h 3, out (1, 0) reads rgb[3].
                out[y * w + x] = (transform & 4) != 0 ? rgb[sx * h + sy] : rgb[sy * w + sx];
            }
        }
        return out;
    }
}

import javax.microedition.lcdui.Graphics;

// A sprite of the packs and the bitmap font drawn with it. GameEngine.loadRasterizer(index, a, b) returns
// new Rasterizer((short[]) MathUtil.getData(index), a, b): a = make the blank images at once (else at their first
// draw), b = then drop the image sizes (freeImages() can no longer be undone). The entry is a `shorts` list:
//   images:   count, then per image: width height
//   modules:  count, then per module: image x y width height
//   frames:   count, then per frame: pieces boxes, pieces x (module dx dy flags), boxes x (x y width height)
//   anims:    count, then per anim: frames, then per frame: (frame duration dx dy flags)   duration in ticks
//   palettes: count
//   font (optional, for fonts): height lineSpacing charGap spaceWidth
// Flags: 1 mirrors horizontally, 2 vertically. The char map (setCharMap) is pairs (char module). In a text,
// a backslash and a digit select that palette for the chars after it; '\n' starts a new line.
// Line lists (splitLines, breakLines, drawLines) are {count, start0, end0, start1, end1, ...} into the text.
final class Rasterizer extends SpriteData {
    /**
     * Every static here is shared by all fonts, so setRange, marks, palette slots and the last
     * prepareText result are global.
     */
    public static int rangeStart;
    public static int rangeEnd;
    private static int[] marks = new int[0];
    private static int textWidth;
    private static int textHeight;
    private static int paletteSlot;
    private static int[][] paletteColors = new int[0][];

    private short[] charMap;
    private int fontHeight;
    private int lineSpacing;
    private int charGap;
    private int spaceWidth;

    Rasterizer(short[] data, boolean cacheImages, boolean freeSource) {
        super(data, cacheImages, freeSource);
        // The font numbers are read only when at least 4 shorts follow the palette count.
        // Otherwise fontHeight is the tallest module, and lineSpacing, charGap and spaceWidth stay
        // 0.
        if (data != null && end + 4 <= data.length) {
            fontHeight = data[end];
            lineSpacing = data[end + 1];
            charGap = data[end + 2];
            spaceWidth = data[end + 3];
        } else {
            for (int m = 0; m < moduleCount; m++) {
                if (moduleHeight(m) > fontHeight) {
                    fontHeight = moduleHeight(m);
                }
            }
        }
    }

    // Chars after which a line may break, besides the space.
    static void setMarkCount(int count) {
        marks = new int[count];
    }

    static void setMark(int index, int c) {
        marks[index] = c;
    }

    // The chars of the char array that drawChars draws.
    static void setRange(int start, int end) {
        rangeStart = start;
        rangeEnd = end;
    }

    // Colour data of palette slot `slot`, shared by every sprite; setPaletteSlot names the slot being set.
    static void setPaletteSlot(int slot) {
        paletteSlot = slot;
    }

    static void setPaletteColors(int slot, int[] colors) {
        // The array grows to slot + 1 and the slots skipped stay null. For example, length 2 and
        // slot 5 give 6 entries.
        if (slot >= paletteColors.length) {
            int[][] grown = new int[slot + 1][];
            System.arraycopy(paletteColors, 0, grown, 0, paletteColors.length);
            paletteColors = grown;
        }
        paletteColors[slot] = colors;
    }

    void setCharMap(short[] map) {
        charMap = map;
    }

    int getFontHeight() {
        return fontHeight;
    }

    int getLineSpacing() {
        return lineSpacing;
    }

    private int glyph(char c) {
        if (charMap != null) {
            // Pairs are searched in order, so for a duplicated char the first pair wins. An odd
            // last entry is ignored.
            for (int i = 0; i + 1 < charMap.length; i += 2) {
                if (charMap[i] == c) {
                    return charMap[i + 1];
                }
            }
        }
        return -1;
    }

    private int charWidth(char c) {
        // A space or an unmapped char is spaceWidth wide with no gap. A mapped char is its module
        // width + charGap, e.g. 6 + 1 = 7.
        int module = c == ' ' ? -1 : glyph(c);
        return module < 0 ? spaceWidth : moduleWidth(module) + charGap;
    }

    private static boolean isCode(String text, int i, int end) {
        // A backslash at the last index of the range is not a code and is measured as a char.
        if (text.charAt(i) != '\\' || i + 1 >= end) {
            return false;
        }
        char next = text.charAt(i + 1);
        return next >= '0' && next <= '9';
    }

    private int width(String text, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            if (isCode(text, i, end)) {
                i++;
            } else {
                w += charWidth(text.charAt(i));
            }
        }
        return w;
    }

    private static boolean isMark(char c) {
        for (int i = 0; i < marks.length; i++) {
            if (marks[i] == c) {
                return true;
            }
        }
        return false;
    }

    // Breaks text into lines no wider than width: at '\n', after a space (dropped) or a mark char, else inside
    // a word that is wider than the line.
    short[] breakLines(String text, int width, boolean unused) {
        int length = text.length();
        // Each char can end at most one line, and one more pair is needed for the last line: 1 + 2
        // * (length + 1) shorts.
        short[] lines = new short[3 + 2 * length];
        int count = 0;
        int start = 0;
        int lineWidth = 0;
        int lastBreak = -1;
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (isCode(text, i, length)) {
                i++;
                continue;
            }
            int w = c == '\n' ? 0 : charWidth(c);
            // i > start keeps at least one char on every line, so a char wider than width still
            // gets a line of its own.
            boolean full = lineWidth + w > width && i > start;
            // '\n' always ends a line. A space that overflows ends it and is left out of both
            // lines.
            if (c == '\n' || c == ' ' && full) {
                lines[1 + 2 * count] = (short) start;
                lines[2 + 2 * count++] = (short) i;
                start = i + 1;
                lineWidth = 0;
                lastBreak = -1;
                continue;
            }
            if (full) {
                lines[1 + 2 * count] = (short) start;
                if (lastBreak >= 0) {
                    // Breaking at a space ends the line before it. Breaking at a mark keeps the
                    // mark on the line.
                    lines[2 + 2 * count++] = (short) (text.charAt(lastBreak) == ' ' ? lastBreak : lastBreak + 1);
                    start = lastBreak + 1;
                } else {
                    lines[2 + 2 * count++] = (short) i;
                    start = i;
                }
                // The width of the part carried to the new line, without char i, which is added
                // below.
                lineWidth = width(text, start, i);
                lastBreak = -1;
            }
            if (c == ' ' || isMark(c)) {
                lastBreak = i;
            }
            lineWidth += w;
        }
        // The last line is always added: empty text gives {1, 0, 0}, and text ending in '\n' gets
        // an empty last line.
        lines[1 + 2 * count] = (short) start;
        lines[2 + 2 * count++] = (short) length;
        lines[0] = (short) count;
        short[] result = new short[1 + 2 * count];
        System.arraycopy(lines, 0, result, 0, result.length);
        return result;
    }

    short[] splitLines(String text, int width) {
        return breakLines(text, width, false);
    }

    // The text with a '\n' at each place where it breaks to fit width.
    String wrapText(String text, int width) {
        short[] lines = splitLines(text, width);
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < lines[0]; i++) {
            if (i > 0) {
                buffer.append('\n');
            }
            buffer.append(text.substring(lines[1 + 2 * i], lines[2 + 2 * i]));
        }
        return buffer.toString();
    }

    int getTextHeight(int lineCount) {
        // For example, 3 lines with fontHeight 10 and lineSpacing 2 give 3 * 10 + 2 * 2 = 34.
        return lineCount <= 0 ? 0 : lineCount * fontHeight + (lineCount - 1) * lineSpacing;
    }

    // Measures text (its lines are split at '\n'): getTextWidth() / getTextHeight() tell the result.
    void prepareText(String text) {
        // With no width limit, only '\n' breaks a line.
        short[] lines = breakLines(text, Integer.MAX_VALUE, false);
        textWidth = 0;
        for (int i = 0; i < lines[0]; i++) {
            int w = width(text, lines[1 + 2 * i], lines[2 + 2 * i]);
            if (w > textWidth) {
                textWidth = w;
            }
        }
        textHeight = getTextHeight(lines[0]);
    }

    static int getTextWidth() {
        return textWidth;
    }

    static int getTextHeight() {
        return textHeight;
    }

    // Draws lines [startLine, startLine + lineCount) of a line list (lineCount -1: to the last); the anchor
    // places each line horizontally and the block vertically.
    void drawLines(Graphics g, String text, short[] lines, int x, int y, int startLine, int lineCount, int anchor) {
        // A count reaching past the last line is cut to the lines that remain.
        if (lineCount < 0 || startLine + lineCount > lines[0]) {
            lineCount = lines[0] - startLine;
        }
        int top = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            top = y - getTextHeight(lineCount) / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            // BOTTOM and BASELINE both put the bottom of the block at y.
            top = y - getTextHeight(lineCount);
        }
        // Palette codes in the text change this sprite's palette and carry over to the next lines.
        // The caller's palette is restored at the end.
        int savedPalette = getPalette();
        for (int line = startLine; line < startLine + lineCount; line++) {
            int start = lines[1 + 2 * line];
            int end = lines[2 + 2 * line];
            int left = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                left = x - width(text, start, end) / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                left = x - width(text, start, end);
            }
            for (int i = start; i < end; i++) {
                char c = text.charAt(i);
                if (isCode(text, i, end)) {
                    // The digit after the backslash selects palette 0 to 9.
                    setPalette(text.charAt(++i) - '0');
                    continue;
                }
                int module = c == ' ' ? -1 : glyph(c);
                if (module >= 0) {
                    drawModule(g, module, left, top, 0);
                }
                left += charWidth(c);
            }
            top += fontHeight + lineSpacing;
        }
        setPalette(savedPalette);
    }

    void drawString(Graphics g, String text, int x, int y, int anchor) {
        drawLines(g, text, breakLines(text, Integer.MAX_VALUE, false), x, y, 0, -1, anchor);
    }

    // Draws text, or when text is null the chars of the array (those of setRange when ranged).
    void drawChars(Graphics g, String text, char[] chars, int x, int y, int anchor, boolean ranged, boolean unused) {
        if (text == null) {
            // rangeEnd is exclusive.
            text = ranged ? new String(chars, rangeStart, rangeEnd - rangeStart) : new String(chars);
        }
        drawString(g, text, x, y, anchor);
    }
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A sprite read from one `shorts` entry of a pack (the format is described in full in Rasterizer's top comment):
// images cut into modules, frames made of module pieces with offsets and collision boxes, animations made of
// frames with durations and offsets, and a palette count. Images are blank transparent placeholders made with
// Image.createRGBImage from the sizes that the data gives. Every sprite that the game loads is a Rasterizer
// (the same sprite with the bitmap font members); Actor and Animation see it through this class.
// Draw flags: 1 mirrors horizontally, 2 mirrors vertically (a frame mirrors around its origin).
class SpriteData {
    // Bit 0x4000 is set by Actor and GameEngine.setFontShadow around drawing with a palette; the placeholder art
    // is blank, so no bit changes what is drawn.
    public int flags;
    // animOffsets[anim] = index of the anim's first frame in the list of all animation frames
    // (the index that frameOffsetX/Y take).
    public int[] animOffsets;

    short[] data;
    int imageCount;
    int[] imageWidths;
    int[] imageHeights;
    Image[] images;
    int moduleCount;
    private int modulePos;
    int frameCount;
    private int[] framePos;
    int animCount;
    private int[] animLengths;
    private int[] animFramePos;
    int palette;
    int paletteOverride = -1;
    int speed = 100;
    int[] fades = new int[0];
    // index in data just after the palette count (where a font's optional numbers start)
    int end;

    SpriteData(short[] data, boolean cacheImages, boolean freeSource) {
        this.data = data;
        if (data == null) {
            animOffsets = new int[0];
            return;
        }
        int p = 0;
        imageCount = data[p++];
        imageWidths = new int[imageCount];
        imageHeights = new int[imageCount];
        for (int i = 0; i < imageCount; i++) {
            imageWidths[i] = data[p++];
            imageHeights[i] = data[p++];
        }
        moduleCount = data[p++];
        modulePos = p;
        p += moduleCount * 5;
        frameCount = data[p++];
        framePos = new int[frameCount];
        for (int f = 0; f < frameCount; f++) {
            framePos[f] = p;
            // A frame is 2 count shorts plus 4 per piece and 4 per box. For example, 3 pieces and
            // 1 box take 2 + 16 = 18 shorts.
            p += 2 + (data[p] + data[p + 1]) * 4;
        }
        animCount = data[p++];
        animOffsets = new int[animCount];
        animLengths = new int[animCount];
        // The first pass totals the frames of all anims to size animFramePos. The second pass,
        // from the same start, records where each frame entry is.
        int start = p;
        int total = 0;
        for (int a = 0; a < animCount; a++) {
            animOffsets[a] = total;
            animLengths[a] = data[p];
            total += data[p];
            // An anim is its frame count plus 5 shorts per frame.
            p += 1 + data[p] * 5;
        }
        animFramePos = new int[total];
        p = start;
        for (int a = 0, k = 0; a < animCount; a++) {
            int n = data[p++];
            for (int i = 0; i < n; i++, p += 5) {
                animFramePos[k++] = p;
            }
        }
        // The palette count is skipped, not kept.
        p++; // the palette count
        end = p;
        if (cacheImages) {
            for (int i = 0; i < imageCount; i++) {
                image(i);
            }
            // Without the sizes, image() can no longer make an image. After freeImages, draws find
            // a null image and draw nothing.
            if (freeSource) {
                imageWidths = null;
                imageHeights = null;
            }
        }
    }

    // The blank image i, made at its first use when it was not made at load.
    private Image image(int i) {
        if (images == null) {
            images = new Image[imageCount];
        }
        if (images[i] == null && imageWidths != null) {
            // A zeroed pixel array with alpha on gives a fully transparent image.
            images[i] = Image.createRGBImage(new int[imageWidths[i] * imageHeights[i]], imageWidths[i],
                    imageHeights[i], true);
        }
        return images[i];
    }

    int moduleWidth(int module) {
        return data[modulePos + module * 5 + 3];
    }

    int moduleHeight(int module) {
        return data[modulePos + module * 5 + 4];
    }

    public void drawModule(Graphics g, int module, int x, int y, int drawFlags) {
        int p = modulePos + module * 5;
        Image img = image(data[p]);
        if (img == null) {
            return;
        }
        int transform;
        // Flag 1 maps to a horizontal mirror, 2 to a vertical one (a mirror turned 180 degrees),
        // and 3 to both, which is a 180-degree turn.
        switch (drawFlags & 3) {
            case 1:
                transform = 2; // Sprite.TRANS_MIRROR
                break;
            case 2:
                transform = 1; // Sprite.TRANS_MIRROR_ROT180
                break;
            case 3:
                transform = 3; // Sprite.TRANS_ROT180
                break;
            default:
                transform = 0;
                break;
        }
        g.drawRegion(img, data[p + 1], data[p + 2], data[p + 3], data[p + 4], transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Draws frame `frame` with its origin at (x, y) less the hot spot (hx, hy).
    public void drawFrame(Graphics g, int frame, int x, int y, int drawFlags, int hx, int hy) {
        int p = framePos[frame];
        int pieces = data[p];
        x -= hx;
        y -= hy;
        for (int i = 0, q = p + 2; i < pieces; i++, q += 4) {
            int module = data[q];
            int dx = data[q + 1];
            int dy = data[q + 2];
            if ((drawFlags & 1) != 0) {
                // The piece is mirrored around the frame origin. A piece at dx 3 that is 5 wide
                // covers -8 to -3.
                dx = -dx - moduleWidth(module);
            }
            if ((drawFlags & 2) != 0) {
                dy = -dy - moduleHeight(module);
            }
            // XOR combines the piece's own flags with the draw flags, so mirroring twice cancels.
            drawModule(g, module, x + dx, y + dy, drawFlags ^ data[q + 3]);
        }
    }

    public void drawFrame(Graphics g, int frame, int x, int y, int drawFlags) {
        drawFrame(g, frame, x, y, drawFlags, 0, 0);
    }

    // Draws the first frame of animation `anim` (Actor draws an item's icon this way).
    public void drawFrame(Graphics g, int anim, int x, int y) {
        drawAnimFrame(g, anim, 0, x, y, 0, 0, 0);
    }

    public void drawAnimFrame(Graphics g, int anim, int animFrame, int x, int y, int drawFlags, int hx, int hy) {
        int p = animFramePos[animOffsets[anim] + animFrame];
        // The animation frame's offset is mirrored as well, and its flags are combined with the
        // draw flags by XOR.
        drawFrame(g, data[p], x + offsetX(p, drawFlags), y + offsetY(p, drawFlags), drawFlags ^ data[p + 4], hx, hy);
    }

    // The offset of the animation frame at p, mirrored as drawFlags say.
    private int offsetX(int p, int drawFlags) {
        return (drawFlags & 1) != 0 ? -data[p + 2] : data[p + 2];
    }

    private int offsetY(int p, int drawFlags) {
        return (drawFlags & 2) != 0 ? -data[p + 3] : data[p + 3];
    }

    // The frame shown by frame `animFrame` of animation `anim`, or -1 when the anim has no such frame.
    public int frameIndex(int anim, int animFrame) {
        // Only this accessor checks its arguments. The others expect a valid anim and frame.
        if (anim < 0 || anim >= animCount || animFrame < 0 || animFrame >= animLengths[anim]) {
            return -1;
        }
        return data[animFramePos[animOffsets[anim] + animFrame]];
    }

    public int frameDuration(int anim, int animFrame) {
        return data[animFramePos[animOffsets[anim] + animFrame] + 1];
    }

    public int animLength(int anim) {
        return animLengths[anim];
    }

    // Offset of an animation frame, by its index in the list of all animation frames (animOffsets[anim] + frame).
    public int frameOffsetX(int index) {
        return data[animFramePos[index] + 2];
    }

    public int frameOffsetY(int index) {
        return data[animFramePos[index] + 3];
    }

    // Bounds of a frame's pieces relative to its origin, mirrored by drawFlags: {left, top, right, bottom}.
    private void frameRect(int frame, int drawFlags, int[] rect) {
        int p = framePos[frame];
        int pieces = data[p];
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        for (int i = 0, q = p + 2; i < pieces; i++, q += 4) {
            int x = data[q + 1];
            int y = data[q + 2];
            int r = x + moduleWidth(data[q]);
            int b = y + moduleHeight(data[q]);
            // The first piece seeds the bounds. A frame with no pieces gives {0, 0, 0, 0}.
            if (i == 0 || x < left) {
                left = x;
            }
            if (i == 0 || y < top) {
                top = y;
            }
            if (i == 0 || r > right) {
                right = r;
            }
            if (i == 0 || b > bottom) {
                bottom = b;
            }
        }
        // Mirroring swaps and negates the sides: 2 to 10 becomes -10 to -2.
        if ((drawFlags & 1) != 0) {
            int t = left;
            left = -right;
            right = -t;
        }
        if ((drawFlags & 2) != 0) {
            int t = top;
            top = -bottom;
            bottom = -t;
        }
        rect[0] = left;
        rect[1] = top;
        rect[2] = right;
        rect[3] = bottom;
    }

    public int frameWidth(int frame) {
        int[] rect = new int[4];
        frameRect(frame, 0, rect);
        return rect[2] - rect[0];
    }

    public int frameHeight(int frame) {
        int[] rect = new int[4];
        frameRect(frame, 0, rect);
        return rect[3] - rect[1];
    }

    public int getFrameOffsetX(int frame) {
        int[] rect = new int[4];
        frameRect(frame, 0, rect);
        return rect[0];
    }

    public int getFrameOffsetY(int frame) {
        int[] rect = new int[4];
        frameRect(frame, 0, rect);
        return rect[1];
    }

    // Fills rect with {left, top, right, bottom} of an animation frame drawn at (x, y) with drawFlags.
    public void getAnimFrameRect(int[] rect, int anim, int animFrame, int x, int y, int drawFlags) {
        int p = animFramePos[animOffsets[anim] + animFrame];
        int dx = offsetX(p, drawFlags);
        int dy = offsetY(p, drawFlags);
        frameRect(data[p], drawFlags ^ data[p + 4], rect);
        rect[0] += x + dx;
        rect[1] += y + dy;
        rect[2] += x + dx;
        rect[3] += y + dy;
    }

    public int boxCount(int frame) {
        return data[framePos[frame] + 1];
    }

    // Box `box` of the frame shown by frame `animFrame` of `anim`, as {x, y, width, height} from the frame origin,
    // mirrored by drawFlags (and by the animation frame's own flags).
    public void getBox(int anim, int animFrame, int box, int[] out, int drawFlags) {
        int p = animFramePos[animOffsets[anim] + animFrame];
        int frame = data[p];
        drawFlags ^= data[p + 4];
        // The boxes come after the pieces: skip the 2 count shorts and 4 shorts per piece.
        int q = framePos[frame] + 2 + data[framePos[frame]] * 4 + box * 4;
        int x = data[q];
        int y = data[q + 1];
        int w = data[q + 2];
        int h = data[q + 3];
        if ((drawFlags & 1) != 0) {
            // The same mirror as for pieces: x 2 with width 4 becomes -6.
            x = -x - w;
        }
        if ((drawFlags & 2) != 0) {
            y = -y - h;
        }
        out[0] = x;
        out[1] = y;
        out[2] = w;
        out[3] = h;
    }

    // The frame's look as ARGB pixels, frameWidth(frame) x frameHeight(frame).
    public int[] getFramePixels(int frame) {
        int[] rect = new int[4];
        frameRect(frame, 0, rect);
        int width = rect[2] - rect[0];
        int[] pixels = new int[width * (rect[3] - rect[1])];
        int p = framePos[frame];
        // Pieces are copied in order, so later pieces cover earlier ones. Fully transparent pixels
        // are skipped and leave what is under them.
        for (int i = 0, q = p + 2; i < data[p]; i++, q += 4) {
            int m = modulePos + data[q] * 5;
            Image img = image(data[m]);
            int mw = data[m + 3];
            int mh = data[m + 4];
            if (img == null || mw <= 0 || mh <= 0) {
                continue;
            }
            int[] piece = new int[mw * mh];
            img.getRGB(piece, 0, mw, data[m + 1], data[m + 2], mw, mh);
            for (int py = 0; py < mh; py++) {
                for (int px = 0; px < mw; px++) {
                    // The piece's own flags mirror it within its module.
                    int sx = (data[q + 3] & 1) != 0 ? mw - 1 - px : px;
                    int sy = (data[q + 3] & 2) != 0 ? mh - 1 - py : py;
                    int argb = piece[sy * mw + sx];
                    if ((argb >>> 24) != 0) {
                        // Positions are relative to the frame's left and top, so the leftmost and
                        // topmost piece edges land on column and row 0.
                        pixels[(data[q + 2] - rect[1] + py) * width + data[q + 1] - rect[0] + px] = argb;
                    }
                }
            }
        }
        return pixels;
    }

    public void setPalette(int palette) {
        this.palette = palette;
    }

    public int getPalette() {
        return palette;
    }

    // Opacity (0..255) of palette `palette`; kept for the art, which is blank.
    public void setFade(int palette, int alpha) {
        if (palette >= fades.length) {
            int[] grown = new int[palette + 1];
            System.arraycopy(fades, 0, grown, 0, fades.length);
            fades = grown;
        }
        fades[palette] = alpha;
    }

    public void setPaletteOverride(int palette) {
        paletteOverride = palette;
    }

    // Animation speed of every animation of this sprite, in percent of the normal speed.
    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void freeImages() {
        images = null;
    }

    public void freeData() {
        // After this, any call that reads data, including every draw, cannot be made.
        data = null;
        framePos = null;
        animFramePos = null;
    }

    public void dispose() {
        freeImages();
        freeData();
    }
}

// Plays one animation of a sprite at a screen position. An animation frame lasts its duration in ticks of
// `delay` ms (scaled by the sprite's speed percent); update() moves on one tick, update(ms) by ms.
// setAnim(anim, loops): loops -1 plays for ever, n plays n times and then stays finished on the last frame;
// setting the anim that is playing and not finished changes only its loops (Actor.setAnim sets anim -1 first
// to restart it). flags: 1 mirrors horizontally, 2 vertically.
final class Animation {
    static final int TICK = 62;

    public int flags;
    public int delay = TICK;
    private SpriteData data;
    private int x;
    private int y;
    private int anim = -1;
    private int frame;
    private int elapsed;
    private int loops;
    private int palette = -1;
    private int tint;

    Animation() {
    }

    Animation(SpriteData data, int x, int y) {
        this.data = data;
        this.x = x;
        this.y = y;
    }

    void setSprite(Rasterizer sprite) {
        data = sprite;
        anim = -1;
        frame = 0;
    }

    SpriteData getData() {
        return data;
    }

    Rasterizer getDefinition() {
        return (Rasterizer) data;
    }

    void setAnim(int anim, int loops) {
        // Asking again for the anim that is playing leaves its frame and time alone, so calling
        // this every frame does not restart it. Only the play count is taken.
        if (anim == this.anim && !isFinished()) {
            this.loops = loops;
            return;
        }
        this.anim = anim;
        this.loops = loops;
        frame = 0;
        elapsed = 0;
    }

    boolean isFinished() {
        return anim < 0 || loops == 0;
    }

    int getAnim() {
        return anim;
    }

    int getFrame() {
        return frame;
    }

    void setFrame(int frame) {
        this.frame = frame;
        elapsed = 0;
    }

    int getFrameCount() {
        if (data == null || anim < 0) {
            return 0;
        }
        return data.animLength(anim);
    }

    // Plays left: -1 for ever, 0 finished.
    int getLoopsLeft() {
        return loops;
    }

    void update() {
        update(delay);
    }

    void update(int ms) {
        if (data == null || isFinished()) {
            return;
        }
        int count = getFrameCount();
        // Time is scaled by the sprite's speed percent: 62 ms at speed 150 adds 93, and at speed
        // 50 adds 31.
        elapsed += ms * data.speed / 100;
        while (!isFinished()) {
            // A frame lasts its duration in ticks times delay: 3 ticks of 62 ms is 186 ms.
            int length = data.frameDuration(anim, frame) * delay;
            // At least 1 ms, so a frame of duration 0 still costs time. Each pass takes at least 1
            // from elapsed, so the loop always ends.
            if (length < 1) {
                length = 1;
            }
            if (elapsed < length) {
                break;
            }
            elapsed -= length;
            if (frame + 1 < count) {
                frame++;
            } else if (loops == 1) {
                loops = 0;
                elapsed = 0;
            } else {
                // Only a count above 1 goes down. -1 never changes, so the animation loops for
                // ever.
                if (loops > 1) {
                    loops--;
                }
                frame = 0;
            }
        }
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    // The palette to draw with; -1 draws with the sprite's own.
    void setPalette(int palette) {
        this.palette = palette;
    }

    // Colour laid over the frames; kept for the art, which is blank.
    void setTint(int color) {
        tint = color;
    }

    // Draws the current frame at the position (screen coordinates) on MathUtil.graphics.
    void draw() {
        int count = getFrameCount();
        if (count == 0) {
            return;
        }
        // The sprite's own palette is put back after the draw, so the override lasts only for this
        // draw.
        int saved = data.getPalette();
        if (palette >= 0) {
            data.setPalette(palette);
        }
        // The frame is held within the animation, since setFrame takes any value.
        data.drawAnimFrame(MathUtil.graphics, anim, frame < count ? frame : count - 1, x, y, flags, 0, 0);
        data.setPalette(saved);
    }
}

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// A text effect shown over the game: the texts firstText..lastText (text ids), one after another, each for
// `time` ms (PAGE_TIME when time <= 0), drawn by render() with the font given to init, at the bottom of the
// screen. It runs on the clock, so a screen that only asks isActive() sees it end; update() moves it on,
// finish() ends it at once (skipped), release() ends it and lets go of its font; clearAll() ends every effect
// still running.
final class Effect {
    private static final int PAGE_TIME = 2000;
    private static final Vector live = new Vector();

    private Rasterizer font;
    private int firstText;
    private int lastText;
    private int current;
    private int pageTime;
    private long startTime;
    private boolean active;

    final void init(Rasterizer font, int firstText, int lastText, int time) {
        this.font = font;
        this.firstText = firstText;
        // A last text before the first is raised to it, so an effect always has at least one page.
        this.lastText = lastText < firstText ? firstText : lastText;
        this.current = firstText;
        this.pageTime = time > 0 ? time : PAGE_TIME;
        this.startTime = System.currentTimeMillis();
        this.active = true;
        // Calling init again on a running effect restarts it without listing it twice.
        if (!live.contains(this)) {
            live.addElement(this);
        }
    }

    final void update() {
        if (!active) {
            return;
        }
        // The page comes from the wall clock since init: after 4500 ms at 2000 ms a page, it is
        // page 2.
        int page = (int) ((System.currentTimeMillis() - startTime) / pageTime);
        // Past the last page the effect finishes itself, so isActive() turns false without anyone
        // calling finish().
        if (firstText + page > lastText) {
            finish();
            return;
        }
        current = firstText + page;
    }

    final boolean isActive() {
        update();
        return active;
    }

    final void finish() {
        active = false;
        live.removeElement(this);
    }

    final void release() {
        finish();
        font = null;
    }

    final void render() {
        if (!active || font == null) {
            return;
        }
        String text = GameScreen.getText(current);
        if (text != null && text.length() > 0) {
            font.drawString(MathUtil.graphics, text, 120, 300, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    static void clearAll() {
        // release() takes the effect out of the list through finish(), so the list shrinks by one
        // each pass and the loop ends.
        while (live.size() > 0) {
            ((Effect) live.elementAt(0)).release();
        }
    }
}

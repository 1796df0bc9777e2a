import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet named in the JAD: creates the game's canvas and shows it; showing it starts MathUtil's game loop.
public final class GloftSPHO extends MIDlet {
    static GloftSPHO instance;
    private GameScreen screen;

    public GloftSPHO() {
        instance = this;
    }

    protected void startApp() {
        // The canvas is made once; a startApp after pauseApp shows the same screen again, with its
        // state kept.
        if (screen == null) {
            screen = new GameScreen(this, Display.getDisplay(this));
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    protected void pauseApp() {
        if (screen != null) {
            screen.hideNotify();
        }
    }

    // Ends the game: the loop stops, the sound stops, the MIDlet is gone. (GameScreen saves before it calls this.)
    public void destroyApp(boolean unconditional) {
        // Stops the loop before the sound and before the MIDlet is gone, so no frame runs after
        // notifyDestroyed.
        MathUtil.running = false;
        SoundPlayer.stopAll();
        notifyDestroyed();
    }
}

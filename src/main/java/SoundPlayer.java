import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// The sound worker that GameScreen starts as a thread: play(id) hands it GameScreen.soundStreams[id], which it
// plays as GameScreen.mimeTypes[id] through the Manager, keeping the player in GameScreen.musicPlayer (one
// sound at a time: a new one stops the last). An empty sound entry has no stream and plays nothing.
final class SoundPlayer implements Runnable {
    private static final Object lock = new Object();
    /**
     * -1 means no request. Only the latest request is kept: two plays before the worker wakes
     * start only the second.
     */
    private static int requested = -1;

    public final void run() {
        while (true) {
            int id;
            synchronized (lock) {
                // Waiting in a loop means a wakeup without a request goes back to waiting.
                while (requested < 0) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                    }
                }
                id = requested;
                requested = -1;
            }
            start(id);
        }
    }

    static void play(int id) {
        synchronized (lock) {
            requested = id;
            lock.notify();
        }
    }

    static void stopAll() {
        synchronized (lock) {
            // This also drops a request that the worker has not taken yet.
            requested = -1;
            closePlayer();
        }
    }

    private static void start(int id) {
        synchronized (lock) {
            closePlayer();
            ByteArrayInputStream stream = GameScreen.soundStreams[id];
            if (stream == null || GameScreen.mimeTypes[id] == null) {
                return;
            }
            try {
                // The stream goes back to its mark, so a sound plays from its start on each play.
                stream.reset();
                Player player = Manager.createPlayer(stream, GameScreen.mimeTypes[id]);
                GameScreen.musicPlayer = player;
                player.realize();
                player.prefetch();
                player.start();
            } catch (Exception e) {
                // A player that fails part way is closed and musicPlayer is cleared.
                closePlayer();
            }
        }
    }

    private static void closePlayer() {
        Player player = GameScreen.musicPlayer;
        GameScreen.musicPlayer = null;
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
            player.close();
        }
    }
}

/**
 * Opens GameScreen.urlText through MathUtil.openUrl on its own thread, printing any exception.
 */
final class ScriptThread extends Thread {
    public final void run() {
        try {
            MathUtil.openUrl(GameScreen.urlText);
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return;
    }
}

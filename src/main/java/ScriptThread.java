final class ScriptThread extends Thread {
    public final void run() {
        try {
            MathUtil.runLoop(GameScreen.urlText);
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return;
    }
}

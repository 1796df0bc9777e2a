/**
 * Calls MathUtil.poll about once a second while MathUtil.running is true.
 */
final class PollingTask implements Runnable {

	public final void run() {
		while (MathUtil.running) {
			MathUtil.poll();

			try {
				Thread.sleep(1000L);
			} catch (Exception exception) {
			}
		}
	}
}

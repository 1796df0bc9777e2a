/*
 * Timer task that, unless the purchase has finished, flags a close request and closes the shared
 * purchase connection, catching any failure.
 */
import java.util.TimerTask;

import javax.microedition.io.Connection;

final class CloseConnectionTask extends TimerTask {

	public final void run() {
		if (Purchase.finished) {
			return;
		}

		try {
			Purchase.closeRequested = true;
			((Connection) Purchase.connection).close();
			return;
		} catch (Exception e) {
			new StringBuffer().append("PaySMS::buy: Failed to close connection in timer. Exception: ").append(e.toString());
		}
	}
}

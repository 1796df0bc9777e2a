import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

// The SMS payment: one message to the billing gateway at `address` (an IAP-Profiles address, opened through
// Connector) and its one-line answer. A purchase runs as a thread (MathUtil.submitPurchase, requestCode) and
// leaves its answer in `answer` for MathUtil.poll; checkUnlockCode asks with exchange() directly.
// A CloseConnectionTask closes a connection that hangs for TIMEOUT ms (closeRequested tells that it did).
// Messages: "BUY <profile> <language>", "CODE <profile>", "CHECK <profile> <code>".
final class Purchase extends Thread {
    static final long TIMEOUT = 30000L;

    static Object connection;
    static boolean finished = true;
    static boolean closeRequested;
    /** The answer of the last purchase thread; null while it runs or when no answer came. */
    static String answer;
    /** True once the last purchase thread has ended. */
    static boolean done = true;

    private final String address;
    private final String message;

    Purchase(String address, String message) {
        this.address = address;
        this.message = message;
        // These are reset here, before the thread starts, so a poll made just after submitting
        // sees done false and not the last answer.
        answer = null;
        done = false;
    }

    public void run() {
        String reply = exchange(address, message);
        answer = reply;
        done = true;
    }

    // Sends message and reads the answer line; null when the gateway can't be reached or gives no answer.
    static synchronized String exchange(String address, String message) {
        finished = false;
        closeRequested = false;
        Timer timer = new Timer();
        StreamConnection stream = null;
        try {
            // This is scheduled before Connector.open, so the timeout also counts the time spent
            // opening.
            timer.schedule(new CloseConnectionTask(), TIMEOUT);
            stream = (StreamConnection) Connector.open(address);
            connection = stream;
            OutputStream out = stream.openOutputStream();
            out.write(message.getBytes("UTF-8"));
            out.write('\n');
            out.flush();
            out.close();
            InputStream in = stream.openInputStream();
            StringBuffer line = new StringBuffer();
            int c;
            // The answer ends at the first '\n' or at the end of the stream. '\r' is dropped, so a
            // CRLF answer reads the same as an LF one.
            while ((c = in.read()) != -1 && c != '\n') {
                if (c != '\r') {
                    line.append((char) c);
                }
            }
            in.close();
            // An empty line counts as no answer.
            return line.length() > 0 ? line.toString().trim() : null;
        } catch (Exception e) {
            return null;
        } finally {
            finished = true;
            // The timer is cancelled on every path, so it never fires after the exchange has
            // ended.
            timer.cancel();
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }
            connection = null;
        }
    }
}

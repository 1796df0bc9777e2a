import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The base of GameScreen: the full-screen canvas with the game loop, the frame clock, drawing helpers over the
 * frame's Graphics, fixed-point maths, random numbers, resource and text packs and the save record.
 *
 * Conventions: world positions and speeds are fixed point with 8 fraction bits (256 = one pixel). Angles run
 * 0..255 for one turn, 0 along +x, 64 along +y (down the screen), 128 along -x, 192 along -y; sin/cos return
 * values scaled by 256 (256 = 1.0).
 */
public abstract class MathUtil extends Canvas implements Runnable {
    /** The MIDlet that runs the game. */
    static MIDlet midlet;
    /** What a frame draws on: the off-screen frame, shown by paint() once the frame is drawn. */
    static Graphics graphics;
    /**
     * The same off-screen Graphics as graphics: drawing on either lands on the frame.
     */
    static Graphics screenGraphics;
    private static Image frame;

    /** The loop runs while this is true. */
    static volatile boolean running;
    private static Thread loop;
    /** Milliseconds between two frames. */
    private static final int FRAME_MS = 50;
    /** Milliseconds since the previous frame. */
    static int deltaMs;
    /** Frames since the loop started. */
    static int frameTicks;
    private static long lastFrameTime;
    /** True for the first frame after the canvas is shown again: the screen is drawn again in full. */
    static boolean forceRedraw;

    /** The tint of the cut-scene text animation; nothing sets it: 0. */
    static int accentColor;

    MathUtil(Object owner, Object display) {
        midlet = (MIDlet) owner;
        setFullScreenMode(true);
        // The frame is fixed at 240 x 320, whatever the screen; drawArrow centres on x = 120, half
        // its width.
        frame = Image.createImage(240, 320);
        graphics = frame.getGraphics();
        screenGraphics = graphics;
    }

    /** One step of the game: input, logic, screen changes. */
    public abstract void tick();

    /** Draws the frame on graphics. */
    abstract void renderFrame();

    /**
     * The game loop starts when the canvas is first shown (the MIDlet's Display.setCurrent(screen)) and runs until
     * running is set false (the MIDlet does it when the game quits).
     */
    protected void showNotify() {
        forceRedraw = true;
        // Only the first showing starts the thread; a later showNotify after the canvas was hidden
        // only asks for a full redraw.
        if (loop == null) {
            running = true;
            loop = new Thread(this);
            loop.start();
        }
    }

    public void run() {
        lastFrameTime = System.currentTimeMillis();
        while (running) {
            long start = System.currentTimeMillis();
            // Measured from the start of the previous frame, so it includes that frame's sleep;
            // the first frame gets about 0.
            deltaMs = (int) (start - lastFrameTime);
            lastFrameTime = start;
            frameTicks++;
            try {
                tick();
                // Cleared after tick and before renderFrame, so only tick sees it true; if tick
                // throws, it stays true for the next frame.
                forceRedraw = false;
                renderFrame();
            } catch (Exception e) {
                e.printStackTrace();
            }
            repaint();
            // Waits until paint has copied the frame, so the next tick never draws into the image
            // while it is being shown.
            serviceRepaints();
            long spent = System.currentTimeMillis() - start;
            try {
                // Keeps frames 50 ms apart: 30 ms of work sleeps 20 ms; 50 ms or more still sleeps
                // 1 ms so other threads get to run.
                Thread.sleep(spent < FRAME_MS ? FRAME_MS - spent : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Opens a link (the support or operator page): asks the phone to open url, and ends the game when the phone
     * can only open it once the game has quit.
     */
    static void openUrl(String url) throws ConnectionNotFoundException {
        // platformRequest is true when the MIDlet must exit before the phone can handle the
        // request.
        if (midlet.platformRequest(url)) {
            running = false;
            midlet.notifyDestroyed();
        }
    }

    // ---- drawing on the frame -----------------------------------------------------------------------------

    static void setColor(int color) {
        graphics.setColor(color);
    }

    static void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    static void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    static void drawRect(Graphics g, int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    static void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    /** Sets the clip of g (GameScreen also restores a saved clip with it). */
    static void clipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    static int getClipX() {
        return graphics.getClipX();
    }

    static int getClipY() {
        return graphics.getClipY();
    }

    static int getClipWidth() {
        return graphics.getClipWidth();
    }

    static int getClipHeight() {
        return graphics.getClipHeight();
    }

    static void drawString(String text, int x, int y, int anchor) {
        graphics.drawString(text, x, y, anchor);
    }

    /** A scroll arrow centred on the screen: its tip at y = tipY, its base from (leftY) to (rightY). */
    static void drawArrow(Graphics g, int tipY, int leftY, int rightY) {
        // The triangle is as wide on each side as it is tall: tip at 10, base at 18 gives a base
        // from x 112 to 128.
        int half = abs(leftY - tipY);
        g.fillTriangle(120, tipY, 120 - half, leftY, 120 + half, rightY);
    }

    /** An image made of ARGB pixels. */
    static Image createImage(int[] argb, int w, int h, boolean alpha) {
        return Image.createRGBImage(argb, w, h, alpha);
    }

    // ---- fixed point and angles -----------------------------------------------------------------------------

    private static final int[] SIN = new int[256];
    /** tan of 0..32 (0..45 degrees) scaled by 65536. */
    private static final int[] TAN = new int[33];

    static {
        for (int i = 0; i < 256; i++) {
            // Rounded to the nearest: SIN[64] = 256, SIN[128] = 0, SIN[192] = -256.
            SIN[i] = (int) Math.floor(Math.sin(i * Math.PI / 128) * 256 + 0.5);
        }
        for (int i = 0; i <= 32; i++) {
            // TAN[32] = tan(45 degrees) * 65536 = 65536, the largest ratio atanOctant can meet;
            // TAN[16] is about 27146.
            TAN[i] = (int) Math.floor(Math.tan(i * Math.PI / 128) * 65536 + 0.5);
        }
    }

    static int abs(int value) {
        return value < 0 ? -value : value;
    }

    static int max(int a, int b) {
        return a > b ? a : b;
    }

    static int sin(int angle) {
        // The mask wraps every angle, negatives too: sin(-64) = SIN[192] = -256.
        return SIN[angle & 255];
    }

    static int cos(int angle) {
        // A quarter turn ahead of sin; + binds before &, so this is (angle + 64) & 255.
        return SIN[angle + 64 & 255];
    }

    /** The angle (0..255) of the vector (dx, dy); 0 for (0, 0). */
    static int atan2(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return 0;
        }
        int ax = abs(dx);
        int ay = abs(dy);
        // Works in the first octant and mirrors: the steeper half uses 64 minus the angle of
        // dx/dy. (0, -1) gives 64, then 192.
        int angle = ay <= ax ? atanOctant(ay, ax) : 64 - atanOctant(ax, ay);
        if (dx < 0) {
            angle = 128 - angle;
        }
        if (dy < 0) {
            angle = 256 - angle;
        }
        // Turns the 256 that dy < 0 gives for a near-zero angle back into 0.
        return angle & 255;
    }

    /** atan(small / big) in 0..32, the nearest step. */
    private static int atanOctant(int small, int big) {
        // Scaled by 65536 like TAN; long keeps small << 16 from overflowing. big is above 0
        // because small <= big and both are not 0.
        long ratio = ((long) small << 16) / big;
        int step = 0;
        // The last step whose tangent is not above the ratio; the ratio is at most 65536, so step
        // stays within 0..32.
        while (step < 32 && TAN[step + 1] <= ratio) {
            step++;
        }
        // Rounds up when the next step's tangent is nearer than this one's.
        if (step < 32 && TAN[step + 1] - ratio < ratio - TAN[step]) {
            step++;
        }
        return step;
    }

    static int angleToDegrees(int angle) {
        // Truncates: 64 gives 90, 255 gives 358.
        return (angle & 255) * 360 >> 8;
    }

    /** Fixed point (8 fraction bits) to whole units. */
    static int fromFixed(int value) {
        // The shift floors toward minus infinity: 384 gives 1, -1 gives -1.
        return value >> 8;
    }

    /** Whole units to fixed point (8 fraction bits). */
    static int toWorldScale(int value) {
        // Only -8388608..8388607 fit; larger values overflow.
        return value << 8;
    }

    // ---- lines and rectangles (rectangles are x, y, width, height) ------------------------------------------

    /** The points where the last intersectLineWithRect met the rectangle, by x then y. */
    static int[][] intersectionPoints = new int[2][2];

    /**
     * Where the line through (x1, y1) and (x2, y2) crosses the border of the rectangle: fills intersectionPoints,
     * ordered by x (then y), and returns how many points there are (0, 1 or 2).
     */
    static int intersectLineWithRect(int x1, int y1, int x2, int y2, int rx, int ry, int rw, int rh) {
        // Two equal points give no direction, so no line.
        if (x1 == x2 && y1 == y2) {
            return 0;
        }
        int count = 0;
        // long so that (px - x1) * dy cannot overflow int.
        long dx = x2 - x1;
        long dy = y2 - y1;
        // Sides 0 and 1 are the left and right edges, 2 and 3 the top and bottom; the line is
        // unbounded, not cut at its two points.
        for (int side = 0; side < 4; side++) {
            int px;
            int py;
            if (side < 2) {
                if (dx == 0) {
                    continue;
                }
                px = side == 0 ? rx : rx + rw;
                // Integer division truncates toward zero.
                py = (int) (y1 + (px - x1) * dy / dx);
                // Edges count as inside, so a line through a corner finds that corner on two
                // sides.
                if (py < ry || py > ry + rh) {
                    continue;
                }
            } else {
                if (dy == 0) {
                    continue;
                }
                py = side == 2 ? ry : ry + rh;
                px = (int) (x1 + (py - y1) * dx / dy);
                if (px < rx || px > rx + rw) {
                    continue;
                }
            }
            // A corner found twice is kept once; only the first point is compared.
            if (count == 1 && intersectionPoints[0][0] == px && intersectionPoints[0][1] == py) {
                continue;
            }
            // At most two points are kept; any later one is dropped.
            if (count == 2) {
                break;
            }
            intersectionPoints[count][0] = px;
            intersectionPoints[count][1] = py;
            count++;
        }
        // Orders the two points by x, then by y.
        if (count == 2 && (intersectionPoints[1][0] < intersectionPoints[0][0]
                || intersectionPoints[1][0] == intersectionPoints[0][0]
                && intersectionPoints[1][1] < intersectionPoints[0][1])) {
            int[] first = intersectionPoints[0];
            intersectionPoints[0] = intersectionPoints[1];
            intersectionPoints[1] = first;
        }
        return count;
    }

    /** 1 if some part of the segment (x1, y1)-(x2, y2) lies in the rectangle, else 0. */
    static int segmentIntersectsRect(int x1, int y1, int x2, int y2, int rx, int ry, int rw, int rh) {
        // Parameters along the segment: 0 at (x1, y1), 1 at (x2, y2); each edge narrows the range.
        double from = 0;
        double to = 1;
        int dx = x2 - x1;
        int dy = y2 - y1;
        // One pair per edge: left, right, top, bottom.
        int[] p = {-dx, dx, -dy, dy};
        int[] q = {x1 - rx, rx + rw - x1, y1 - ry, ry + rh - y1};
        for (int i = 0; i < 4; i++) {
            // Parallel to this edge: inside its band or wholly out.
            if (p[i] == 0) {
                if (q[i] < 0) {
                    return 0;
                }
            } else {
                double t = (double) q[i] / p[i];
                // A negative p enters the rectangle and raises the start; a positive p leaves it
                // and lowers the end.
                if (p[i] < 0) {
                    if (t > from) {
                        from = t;
                    }
                } else if (t < to) {
                    to = t;
                }
                // An empty range means no part of the segment is inside; touching an edge still
                // counts.
                if (from > to) {
                    return 0;
                }
            }
        }
        return 1;
    }

    /** The point at progress t (0..progressSpan) of the curve from (x0, y0) to (x2, y2) bent toward (x1, y1). */
    static final int progressSpan = 256;
    static int spanX;
    static int spanY;

    /**
     * The weights u*u, 2*u*t and t*t add up to 65536, hence the shift by 16. From (0, 0) bent
     * toward (256, 0) and back to (0, 0), t = 128 gives x 128. Coordinates must stay below 32768
     * in size or the sums overflow int.
     */
    static void interpolate(int x0, int y0, int x1, int y1, int x2, int y2, int t) {
        int u = progressSpan - t;
        spanX = (u * u * x0 + 2 * u * t * x1 + t * t * x2) >> 16;
        spanY = (u * u * y0 + 2 * u * t * y1 + t * t * y2) >> 16;
    }

    // ---- random numbers ---------------------------------------------------------------------------------------

    private static final Random RANDOM = new Random();

    /** A random number from low up to high, high excluded. */
    static int random(int low, int high) {
        // high must be above low; Random.nextInt throws on a bound of 0 or below.
        return low + RANDOM.nextInt(high - low);
    }

    /** A random number from -range to range. */
    static int randomSigned(int range) {
        // range + 1 includes range itself: 3 gives -3..3.
        return random(-range, range + 1);
    }

    /** A random angle below limit. */
    static int randomAngle(int limit) {
        // 0..limit-1; limit must be above 0.
        return random(0, limit);
    }

    // ---- resource packs ---------------------------------------------------------------------------------------
    //
    // A pack is a resource holding UTF-8 text (the encoding that setEncoding names):
    //   lines starting with '#' are comments, blank lines are skipped;
    //   "@<index> <type>" starts entry <index> (0-based; entries not written are null), which runs to the next
    //   '@' line or the end of the file. Types:
    //     bytes  -> byte[],  shorts -> short[],  ints -> int[]: decimal numbers separated by blanks and lines;
    //     table  -> int[][]: one row of numbers a line ("-" alone is an empty row);
    //     text   -> String[]: one string a line; "\n" is a new line, "\\" a backslash, "\e" alone the empty string.
    // A name starting with '/' is a resource of that name; any other name is taken under the resource path.

    private static String resourcePath = "";
    private static String encoding = "UTF-8";
    private static InputStream packStream;
    private static Object[] packEntries = new Object[0];
    /**
     * Five text packs, 0..4, the pack number in a string id.
     */
    private static String[][] textPacks = new String[5][];

    static void setResourcePath(String path) {
        resourcePath = path;
    }

    static void setEncoding(String name) {
        encoding = name;
    }

    /** Reads the pack name; its entries stay readable until the next openPack. A pack that cannot be read throws. */
    static void openPack(String name) {
        // Only the stream is closed; if the new pack cannot be read, the previous pack's entries
        // stay in packEntries.
        closePack();
        try {
            packStream = openResource(name);
            packEntries = readPack(packStream);
        } catch (IOException e) {
            // Unchecked, so callers need no handling; only the message text is kept.
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * The entries were read in full, so they stay readable after this.
     */
    static void closePack() {
        if (packStream != null) {
            try {
                packStream.close();
            } catch (IOException e) {
            }
            packStream = null;
        }
    }

    /** A bytes entry of the open pack. */
    static byte[] getResource(int index) {
        return (byte[]) getData(index);
    }

    /** An entry of the open pack: byte[], short[], int[], int[][] or String[]; null if not written. */
    static Object getData(int index) {
        // An index past the last written entry gives null; a negative one throws.
        return index < packEntries.length ? packEntries[index] : null;
    }

    static void freeMemory() {
        System.gc();
    }

    private static InputStream openResource(String name) throws IOException {
        // With a resource path of "/data", "img" becomes "/data/img".
        String path = name.startsWith("/") ? name : new StringBuffer(resourcePath).append('/').append(name).toString();
        InputStream in = MathUtil.class.getResourceAsStream(path);
        // getResourceAsStream gives null for a missing resource; it becomes an IOException.
        if (in == null) {
            throw new IOException(new StringBuffer("no resource ").append(path).toString());
        }
        return in;
    }

    private static Object[] readPack(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // The whole resource is read before decoding, so no multibyte character is cut at a buffer
        // edge.
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        byte[] data = bytes.toByteArray();
        String text = new String(data, 0, data.length, encoding);
        Vector entries = new Vector();
        Vector values = new Vector();
        int index = -1;
        String type = null;
        int start = 0;
        // <= also takes the text after the last '\n'; a file ending in '\n' leaves an empty last
        // line, which is skipped.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            start = end + 1;
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            // Blank lines never reach an entry, so a text entry holds an empty string only as
            // "\e". A string starting with '#' is written "\#".
            if (line.trim().length() == 0 || line.startsWith("#")) {
                continue;
            }
            // The entry read so far is stored before the header replaces index and type.
            if (line.startsWith("@")) {
                storeEntry(entries, index, type, values);
                line = line.trim();
                int space = line.indexOf(' ');
                // The header needs a space after the index, or substring throws.
                index = Integer.parseInt(line.substring(1, space));
                type = line.substring(space + 1).trim();
                values.removeAllElements();
            } else if (type.equals("text")) {
                values.addElement(unescape(line));
            } else if (type.equals("table")) {
                values.addElement(line.trim().equals("-") ? new int[0] : toInts(line));
            } else {
                // bytes, shorts and ints; an unknown type collects numbers too and then throws in
                // storeEntry.
                int[] numbers = toInts(line);
                for (int i = 0; i < numbers.length; i++) {
                    values.addElement(new Integer(numbers[i]));
                }
            }
        }
        storeEntry(entries, index, type, values);
        // Length is the highest index + 1; indexes never written stay null.
        Object[] result = new Object[entries.size()];
        entries.copyInto(result);
        return result;
    }

    private static void storeEntry(Vector entries, int index, String type, Vector values) {
        // -1: no header seen yet, nothing to store.
        if (index < 0) {
            return;
        }
        int count = values.size();
        Object entry;
        if (type.equals("bytes")) {
            byte[] array = new byte[count];
            for (int i = 0; i < count; i++) {
                // The cast keeps the low 8 bits: 200 is stored as -56; shorts likewise, 40000 as
                // -25536.
                array[i] = (byte) ((Integer) values.elementAt(i)).intValue();
            }
            entry = array;
        } else if (type.equals("shorts")) {
            short[] array = new short[count];
            for (int i = 0; i < count; i++) {
                array[i] = (short) ((Integer) values.elementAt(i)).intValue();
            }
            entry = array;
        } else if (type.equals("ints")) {
            int[] array = new int[count];
            for (int i = 0; i < count; i++) {
                array[i] = ((Integer) values.elementAt(i)).intValue();
            }
            entry = array;
        } else if (type.equals("table")) {
            int[][] array = new int[count][];
            values.copyInto(array);
            entry = array;
        } else if (type.equals("text")) {
            String[] array = new String[count];
            values.copyInto(array);
            entry = array;
        } else {
            throw new IllegalArgumentException(new StringBuffer("pack entry ").append(index)
                    .append(": type ").append(type).toString());
        }
        // Grows with nulls up to index; an index written twice keeps its last entry.
        if (entries.size() <= index) {
            entries.setSize(index + 1);
        }
        entries.setElementAt(entry, index);
    }

    private static int[] toInts(String line) {
        Vector numbers = new Vector();
        int length = line.length();
        int i = 0;
        while (i < length) {
            // Every character up to ' ' (spaces, tabs, control characters) separates numbers;
            // anything else that isn't a number throws.
            while (i < length && line.charAt(i) <= ' ') {
                i++;
            }
            int begin = i;
            while (i < length && line.charAt(i) > ' ') {
                i++;
            }
            if (i > begin) {
                numbers.addElement(line.substring(begin, i));
            }
        }
        int[] result = new int[numbers.size()];
        for (int k = 0; k < result.length; k++) {
            result[k] = Integer.parseInt((String) numbers.elementAt(k));
        }
        return result;
    }

    private static String unescape(String line) {
        // Only a line that is "\e" alone; inside other text "\e" gives 'e'.
        if (line.equals("\\e")) {
            return "";
        }
        StringBuffer text = new StringBuffer(line.length());
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // A backslash takes the next character as it is ("\\" gives "\"), except 'n'; a
            // backslash ending the line stays.
            if (c == '\\' && i + 1 < line.length()) {
                char next = line.charAt(++i);
                text.append(next == 'n' ? '\n' : next);
            } else {
                text.append(c);
            }
        }
        return text.toString();
    }

    // ---- text packs -------------------------------------------------------------------------------------------

    /** Text packs are the text entries of the language pack "/" + getLanguageCode(language). */
    static String getLanguageCode(int language) {
        // The game ships one language, English: languageId 10.
        return language == 10 ? "en" : null;
    }

    /** Loads the text entry index of the pack path as text pack index; the open pack is left as it is. */
    static void loadTextPack(String path, int index) {
        try {
            // Uses its own stream, so packStream and packEntries are untouched.
            InputStream in = openResource(path);
            try {
                Object[] entries = readPack(in);
                // index names both the slot (0..4) and the entry in the file; an entry that is not
                // text throws.
                textPacks[index] = index < entries.length ? (String[]) entries[index] : null;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    static void unloadTextPack(int index) {
        textPacks[index] = null;
    }

    /** String id: text pack id >> 10, string id & 1023; "" if that pack is not loaded or lacks it. */
    static String getString(int id) {
        // id 2053 is pack 2, string 5; ids must be 0..5119, other ids throw.
        String[] pack = textPacks[id >> 10];
        int index = id & 1023;
        return pack == null || index >= pack.length ? "" : pack[index];
    }

    /** The name of a purchase offer: its kind and number ("Cash 2"); "" when there is no kind. */
    static String makeText(int number, String kind) {
        return kind == null ? "" : new StringBuffer(kind).append(' ').append(number).toString();
    }

    // ---- the save record --------------------------------------------------------------------------------------
    //
    // Numbers in a byte array are big-endian.

    /** Writes data as the one record of the record store name. */
    static void saveRecord(String name, byte[] data) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            // The first save adds the store's first record, which gets id 1; later saves overwrite
            // record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } finally {
            // Each open must be matched by a close, even when the write throws.
            store.closeRecordStore();
        }
    }

    /** The record that saveRecord wrote in the record store name; null if there is none. */
    static byte[] loadRecord(String name) throws RecordStoreException {
        RecordStore store;
        try {
            // false, so loading never creates an empty store; a missing store gives null.
            store = RecordStore.openRecordStore(name, false);
        } catch (RecordStoreNotFoundException e) {
            return null;
        }
        try {
            return store.getNumRecords() == 0 ? null : store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    static void writeByte(byte[] data, int offset, byte value) {
        data[offset] = value;
    }

    static void writeShort(byte[] data, int offset, short value) {
        // Big-endian: 0x1234 is written as 0x12, 0x34; writeInt likewise from the top byte down.
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    static void writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }

    /** The save time (milliseconds) at bytes 12..19 of the save record, after the seconds at 8..11. */
    static void writeTime(byte[] data, long time) {
        // High 32 bits at 12..15, low 32 bits at 16..19.
        writeInt(data, 12, (int) (time >> 32));
        writeInt(data, 16, (int) time);
    }

    static short readShort(byte[] data, int offset) {
        // Masks the low byte so its sign doesn't spread; the high byte keeps the sign: 0xFF, 0x38
        // gives -200.
        return (short) (data[offset] << 8 | data[offset + 1] & 0xff);
    }

    // ---- in-app purchases: cash and coin packs paid by SMS ------------------------------------------
    //
    // The packs are the JAD property IAP-Profiles, parsed by GameEngine.parseProfiles into the iap* tables below:
    // each has a profile id, a kind ("Cash" or "Coin"), a tier 1..4, a price label, a number of units (a pack of
    // tier t gives base * units, getPrice) and the SMS address of the billing gateway (Purchase).
    // The purchase states that getIapState gives and GameScreen acts on:
    //   0 ready: nothing under way                   5 a pack is chosen: GameScreen calls startPurchase
    //   6 started: GameScreen submits the chosen pack (submitPurchase)
    //   1 the message is on its way: GameScreen waits (and resets everything after 40 s)
    //   10 the gateway closed a hung message: GameScreen submits it once more
    //   2 the code was sent to the player by SMS: GameScreen offers to type it
    //   7 paid: GameScreen confirms the pack       3 refused (unpaid)       8 the gateway can't be reached
    // Paying and unlock codes are the gateway's only: checkUnlockCode asks it, nothing here decides a code.

    static String[] iapIds = new String[0];
    static String[] iapKinds = new String[0];
    static int[] iapTiers = new int[0];
    static String[] iapLabels = new String[0];
    static int[] iapUnits = new int[0];
    static String[] iapAddresses = new String[0];
    static int iapCount;
    /**
     * volatile: poll runs on PollingTask's thread while the game loop reads the state.
     */
    static volatile int iapState;
    static String iapLanguage = "en";
    private static boolean iapPolling;
    private static boolean iapResent;

    /** True when the JAD offers packs (IAP-Profiles). */
    static boolean isIapAvailable() {
        // midlet is null until the game's canvas exists.
        return midlet != null && midlet.getAppProperty("IAP-Profiles") != null;
    }

    static int getIapState() {
        return iapState;
    }

    /** The language of the messages to the gateway (its SMS to the player come in it). */
    static void setIapLanguage(String code) {
        iapLanguage = code;
    }

    /** The price label of the pack of this tier and kind; "" when IAP-Profiles has none. */
    static String getPriceLabel(int tier, String kind) {
        int i = findProfile(tier, kind);
        return i < 0 ? "" : iapLabels[i];
    }

    /** What the pack of this tier gives: base * its units; 0 when there is no pack of this tier. */
    static long getPrice(long base, int tier) {
        for (int i = 0; i < iapCount; i++) {
            // Matches the tier only, whatever the kind; the first profile of that tier counts.
            // Base 100 with 5 units gives 500.
            if (iapTiers[i] == tier) {
                return base * iapUnits[i];
            }
        }
        return 0L;
    }

    /** A chosen pack starts: from now on the answers of the gateway are polled (PollingTask, once a second). */
    static void startPurchase() {
        // Only a chosen pack (5) moves to started; any other state is left as it is.
        if (iapState == 5) {
            iapState = 6;
        }
        // At most one PollingTask: nothing here sets iapPolling back to false.
        if (!iapPolling) {
            iapPolling = true;
            new Thread(new PollingTask()).start();
        }
    }

    /** Sends the purchase message of the pack (tier, kind) to the gateway. */
    static void submitPurchase(int tier, String kind) {
        int i = findProfile(tier, kind);
        if (i < 0) {
            // An unknown pack ends as 8, like a gateway out of reach.
            iapState = 8;
            return;
        }
        // Stored before sending, so requestCode and checkUnlockCode find this pack later.
        AppSettings.set("rmsPackageId", iapIds[i]);
        AppSettings.set("rmsItemType", iapKinds[i]);
        // True when this is the resend after 10; poll then gives no second resend.
        iapResent = iapState == 10;
        // Set before the send starts: poll acts only in state 1.
        iapState = 1;
        new Purchase(iapAddresses[i], new StringBuffer("BUY ").append(iapIds[i]).append(' ').append(iapLanguage).toString()).start();
    }

    /** Asks the gateway to send the code of the pack bought last once more. */
    static void requestCode() {
        int i = pendingProfile();
        if (i < 0) {
            iapState = 8;
            return;
        }
        // A message closed by the gateway now ends as 8, not as another resend.
        iapResent = true;
        iapState = 1;
        new Purchase(iapAddresses[i], new StringBuffer("CODE ").append(iapIds[i]).toString()).start();
        // Makes sure polling runs; state 1 is not 5, so it stays.
        startPurchase();
    }

    /** True only when the billing gateway accepts this code for the pack bought last. */
    static boolean checkUnlockCode(int code) {
        int i = pendingProfile();
        if (i < 0) {
            return false;
        }
        // Only the exact answer ACCEPTED counts; null or any other answer gives false.
        return "ACCEPTED".equals(Purchase.exchange(iapAddresses[i], new StringBuffer("CHECK ").append(iapIds[i]).append(' ').append(code).toString()));
    }

    /** Forgets every purchase under way and the stored purchase settings. */
    static void resetIap() {
        iapState = 0;
        iapResent = false;
        // Drops any answer still held.
        Purchase.answer = null;
        Purchase.done = true;
        try {
            // Deletes the whole settings store, rmsPackageId with it; a missing store is ignored.
            RecordStore.deleteRecordStore(AppSettings.STORE);
        } catch (Exception e) {
        }
    }

    /** The support page of the purchases. */
    static String getSupportUrl() {
        return midlet.getAppProperty("URL-SUPPORT");
    }

    /** Once a second (PollingTask): takes the gateway's answer to the last message into the state. */
    static void poll() {
        // Acts only while a message is out and its exchange has finished.
        if (iapState != 1 || !Purchase.done) {
            return;
        }
        String answer = Purchase.answer;
        if (answer == null) {
            // No answer: one resend if the gateway closed the message and this was not already a
            // resend; otherwise the gateway counts as out of reach.
            if (Purchase.closeRequested && !iapResent) {
                iapState = 10;
            } else {
                iapState = 8;
            }
        } else if (answer.equals("PAID")) {
            iapState = 7;
        } else if (answer.equals("SENT")) {
            iapState = 2;
        } else {
            // Any answer other than PAID or SENT counts as refused.
            iapState = 3;
        }
    }

    private static int findProfile(int tier, String kind) {
        for (int i = 0; i < iapCount; i++) {
            // kind must match exactly, case included.
            if (iapTiers[i] == tier && iapKinds[i].equals(kind)) {
                return i;
            }
        }
        return -1;
    }

    /** The profile of the pack bought last (stored as rmsPackageId); -1 when none. */
    static int pendingProfile() {
        String id = AppSettings.get("rmsPackageId");
        // No stored id: the loop never runs and -1 is returned.
        for (int i = 0; id != null && i < iapCount; i++) {
            if (iapIds[i].equals(id)) {
                return i;
            }
        }
        return -1;
    }

}

/*
 * STAND-IN for the SMS billing gateway (the operator's billing server). It is NOT the billing service and
 * charges nothing: it ANSWERS UNPAID. No purchase succeeds and no unlock code is accepted, whatever is sent;
 * only a test's own call to setPaid(true, code) makes it answer paid.
 *
 * It is MicroEmulator's handler of the "sms:" protocol: with the folder stubs/ (compiled) on the class path of
 * the JVM that runs MicroEmulator or the tests, Connector.open("sms://...") - the addresses in the JAD property
 * IAP-Profiles - comes here. Without it, "sms:" has no handler and every purchase fails to connect.
 *
 * One connection = one message and its one-line answer (see Purchase):
 *   "BUY <profile> <language>" -> "UNPAID"              (paid: "PAID")
 *   "CODE <profile>"           -> "UNPAID"              (paid: "SENT")
 *   "CHECK <profile> <code>"   -> "REFUSED"             (paid and code == the test's code: "ACCEPTED")
 */
package org.microemu.cldc.sms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, StreamConnection {
    private static boolean paid;
    private static int code = -1;

    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();

    /** For tests only: makes the stand-in answer paid (and accept `code`), or unpaid again. */
    public static synchronized void setPaid(boolean isPaid, int unlockCode) {
        paid = isPaid;
        code = isPaid ? unlockCode : -1;
    }

    public javax.microedition.io.Connection open(String name) {
        return new Connection();
    }

    public OutputStream openOutputStream() {
        return sent;
    }

    public DataOutputStream openDataOutputStream() {
        return new DataOutputStream(sent);
    }

    public InputStream openInputStream() {
        return new ByteArrayInputStream((answer(new String(sent.toByteArray()).trim()) + "\n").getBytes());
    }

    public DataInputStream openDataInputStream() {
        return new DataInputStream(openInputStream());
    }

    public void close() {
    }

    static synchronized String answer(String message) {
        String[] words = message.split(" ");
        if (words[0].equals("BUY")) {
            return paid ? "PAID" : "UNPAID";
        }
        if (words[0].equals("CODE")) {
            return paid ? "SENT" : "UNPAID";
        }
        if (words[0].equals("CHECK")) {
            return paid && words.length == 3 && words[2].equals(String.valueOf(code)) ? "ACCEPTED" : "REFUSED";
        }
        return "UNPAID";
    }
}

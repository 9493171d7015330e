/*
 * Stand-in for the ESC/POS printer library that no registry here serves: own code written from
 * the app's callers (EscPosBitmapHelper, PribetoSocketConnection), with only the members they call.
 */
package com.dantsu.escposprinter.connection;

import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.io.IOException;
import java.io.OutputStream;

/** A printer link: bytes are queued in {@code data} and sent to {@code outputStream} by send(). */
public abstract class DeviceConnection {
    protected OutputStream outputStream;
    protected byte[] data;

    public DeviceConnection() {
        outputStream = null;
        data = new byte[0];
    }

    public abstract DeviceConnection connect() throws EscPosConnectionException;

    public abstract DeviceConnection disconnect();

    public boolean isConnected() {
        return outputStream != null;
    }

    /** Queues bytes until the next send(). */
    public void write(byte[] bytes) {
        byte[] joined = new byte[data.length + bytes.length];
        System.arraycopy(data, 0, joined, 0, data.length);
        System.arraycopy(bytes, 0, joined, data.length, bytes.length);
        data = joined;
    }

    /** Writes the queued bytes to the printer and empties the queue. */
    public void send() throws EscPosConnectionException {
        if (!isConnected()) {
            throw new EscPosConnectionException("Printer tidak terhubung");
        }
        try {
            outputStream.write(data);
            outputStream.flush();
            data = new byte[0];
        } catch (IOException e) {
            throw new EscPosConnectionException(e.getMessage());
        }
    }
}

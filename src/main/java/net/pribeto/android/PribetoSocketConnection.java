/*
 * Adapts an already connected BluetoothSocket to the ESC/POS library's DeviceConnection by giving
 * it the socket's output stream. connect only checks that the socket is connected and never opens
 * it, so the socket must come from a successful connect; disconnect closes the socket.
 */
package net.pribeto.android;

import android.bluetooth.BluetoothSocket;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.io.IOException;

/** Koneksi thermal lewat socket Bluetooth yang sudah dibuka. */
public class PribetoSocketConnection extends DeviceConnection {
    private final BluetoothSocket socket;

    public PribetoSocketConnection(BluetoothSocket socket) throws IOException {
        super();
        this.socket = socket;
        this.outputStream = socket.getOutputStream();
        this.data = new byte[0];
    }

    @Override
    public DeviceConnection connect() throws EscPosConnectionException {
        if (!socket.isConnected()) {
            throw new EscPosConnectionException("Socket printer belum terhubung");
        }
        return this;
    }

    @Override
    public DeviceConnection disconnect() {
        try {
            socket.close();
        } catch (Exception ignored) {
        }
        return this;
    }

    @Override
    public boolean isConnected() {
        return socket != null && socket.isConnected() && outputStream != null;
    }
}

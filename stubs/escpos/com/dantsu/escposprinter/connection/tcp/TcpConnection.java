/*
 * Stand-in for the ESC/POS printer library that no registry here serves: own code written from
 * the app's callers (EscPosBitmapHelper), with only the members they call.
 */
package com.dantsu.escposprinter.connection.tcp;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/** Raw TCP link to a network printer (usually port 9100). */
public class TcpConnection extends DeviceConnection {
    private final String address;
    private final int port;
    private final int timeout;
    private Socket socket;

    public TcpConnection(String address, int port, int timeout) {
        this.address = address;
        this.port = port;
        this.timeout = timeout;
    }

    @Override
    public boolean isConnected() {
        return socket != null && socket.isConnected() && super.isConnected();
    }

    @Override
    public TcpConnection connect() throws EscPosConnectionException {
        if (isConnected()) {
            return this;
        }
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(address, port), timeout);
            outputStream = socket.getOutputStream();
            data = new byte[0];
        } catch (IOException e) {
            disconnect();
            throw new EscPosConnectionException("Tidak bisa konek ke printer " + address + ":" + port);
        }
        return this;
    }

    @Override
    public TcpConnection disconnect() {
        data = new byte[0];
        outputStream = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
        return this;
    }
}

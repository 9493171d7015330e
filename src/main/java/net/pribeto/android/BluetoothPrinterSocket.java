/*
 * Opens an RFCOMM connection to a Bluetooth printer by address, writes bytes to it and closes it
 * again. send wraps a byte array in a StreamWriter that writes it in flushed chunks. sendStreaming
 * resolves the device, gets a socket from open, runs the writer, flushes, waits, then closes the
 * socket in a finally block. open tries each candidate UUID insecure then secure, then channels 1
 * to 5 through reflection. Each attempt is bounded by connectWithTimeout, which runs the connect
 * on a helper thread.
 */
package net.pribeto.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Kirim byte ESC/POS ke printer Bluetooth lewat SPP.
 * Koneksi: per UUID insecure RFCOMM lalu secure, kemudian fallback channel RFCOMM 1–5.
 */
public final class BluetoothPrinterSocket {
    /**
     * Always first in the candidate list; UUIDs the device advertises are appended after it.
     */
    private static final UUID SPP_UUID =
        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** Jeda setelah kirim agar byte terkirim sebelum socket ditutup */
    private static final int POST_WRITE_SLEEP_MS = 500;
    /**
     * Bound per connect attempt. When the device advertises no other UUID, a printer that never
     * answers costs 2 UUID attempts plus 10 channel attempts, so open can block up to 12 × 18 s =
     * 216 s before throwing.
     */
    private static final int CONNECT_TIMEOUT_MS = 18000;

    private BluetoothPrinterSocket() {
    }

    public static void send(String address, byte[] bytes) throws Exception {
        // Defaults: 1024-byte chunks, no pause between chunks, and the 500 ms wait before closing.
        send(address, bytes, 1024, 0L, POST_WRITE_SLEEP_MS);
    }

    public static void send(String address, byte[] bytes, int chunkSize, long delayMs, int postWriteSleepMs)
        throws Exception {
        // Wrapping the array in a StreamWriter lets the byte-array and streaming paths share one
        // connect, flush and close sequence.
        sendStreaming(address, new StreamWriter() {
            @Override
            public void write(OutputStream out) throws Exception {
                writeChunks(out, bytes, chunkSize, delayMs);
            }
        }, postWriteSleepMs);
    }

    public static void sendStreaming(String address, StreamWriter writer, int postWriteSleepMs)
        throws Exception {
        if (address == null || address.trim().isEmpty()) {
            throw new IllegalStateException("Alamat printer Bluetooth kosong");
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new IllegalStateException("Bluetooth tidak tersedia");
        }
        BluetoothSocket socket = null;
        try {
            // The address is trimmed here as well, so one with surrounding spaces still resolves.
            // If getRemoteDevice throws on a malformed address, the finally block runs with socket
            // still null.
            BluetoothDevice device = adapter.getRemoteDevice(address.trim());
            socket = open(device);
            OutputStream out = socket.getOutputStream();
            writer.write(out);
            out.flush();
            // The wait has a floor of 350 ms: a caller passing 0 or a negative value still waits
            // 350 ms.
            Thread.sleep(Math.max(350, postWriteSleepMs));
        } finally {
            // Runs after success and after any exception from connecting, writing or sleeping, so
            // a socket returned by open is closed before this method exits.
            closeQuietly(socket);
        }
    }

    /** Coba insecure RFCOMM lalu secure untuk tiap UUID, kemudian channel RFCOMM langsung. */
    public static BluetoothSocket open(BluetoothDevice device) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            // Any ongoing discovery scan is cancelled before connecting, because a running scan
            // interferes with RFCOMM connects.
            adapter.cancelDiscovery();
        }
        // Holds the most recent failure. Each failed attempt overwrites it, and it is thrown only
        // when every route fails, so the caller sees the last error rather than the first.
        IOException last = new IOException("Tidak bisa konek ke printer Bluetooth");
        // For each UUID in list order the insecure socket is tried before the secure one, and the
        // raw channel fallback runs only after all UUIDs fail.
        for (UUID uuid : candidateUuids(device)) {
            try {
                BluetoothSocket insecure = device.createInsecureRfcommSocketToServiceRecord(uuid);
                connectWithTimeout(insecure, CONNECT_TIMEOUT_MS);
                if (insecure.isConnected()) {
                    return insecure;
                }
                closeQuietly(insecure);
            } catch (IOException e) {
                last = e;
            }
            try {
                BluetoothSocket secure = device.createRfcommSocketToServiceRecord(uuid);
                connectWithTimeout(secure, CONNECT_TIMEOUT_MS);
                if (secure.isConnected()) {
                    return secure;
                }
                closeQuietly(secure);
            } catch (IOException e) {
                last = e;
            }
        }
        // Fallback: channel RFCOMM 1–5 lewat refleksi
        for (int channel = 1; channel <= 5; channel++) {
            // Ten more attempts, channels 1 to 5, each insecure then secure. Reflection errors
            // such as a missing method are wrapped in IOException so the loop keeps going.
            for (boolean insecure : new boolean[] { true, false }) {
                try {
                    BluetoothSocket socket = createChannelSocket(device, channel, insecure);
                    connectWithTimeout(socket, CONNECT_TIMEOUT_MS);
                    if (socket.isConnected()) {
                        return socket;
                    }
                    closeQuietly(socket);
                } catch (IOException e) {
                    last = e;
                } catch (Exception e) {
                    last = new IOException(e);
                }
            }
        }
        throw last;
    }

    /**
     * Runs the blocking connect on a separate thread and waits on join, at least 1000 ms, so an
     * unresponsive printer cannot hang the caller past the timeout. Success is read from
     * socket.isConnected, not from the thread.
     */
    private static void connectWithTimeout(final BluetoothSocket socket, int timeoutMs) throws IOException {
        final java.util.concurrent.atomic.AtomicReference<IOException> err =
            new java.util.concurrent.atomic.AtomicReference<IOException>();
        Thread connector = new Thread(
            new Runnable() {
                @Override
                public void run() {
                    try {
                        socket.connect();
                    } catch (IOException e) {
                        err.set(e);
                    }
                }
            },
            "PribeToBtConnect"
        );
        connector.start();
        try {
            // join returns when connect succeeds, when it fails, or when the time runs out; the
            // code below tells these apart with isConnected and err.
            connector.join(Math.max(1000, timeoutMs));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // Closing the socket aborts the blocking connect on the helper thread, which then ends
            // by itself.
            closeQuietly(socket);
            throw new IOException("Koneksi Bluetooth dibatalkan");
        }
        if (socket.isConnected()) {
            return;
        }
        // Closing here also stops a connect that is still pending on the helper thread after a
        // timeout.
        closeQuietly(socket);
        // A stored exception means connect failed before the timeout; null means the wait ran out
        // while connect was still pending. For example, timeoutMs 18000 puts "18 dtk" in the
        // message.
        IOException failed = err.get();
        if (failed != null) {
            throw failed;
        }
        throw new IOException(
            "Timeout koneksi printer Bluetooth (" + (timeoutMs / 1000) + " dtk). "
                + "Nyalakan printer dan pastikan sudah dipair di Pengaturan PribeTo."
        );
    }

    private static BluetoothSocket createChannelSocket(BluetoothDevice device, int channel, boolean insecure)
        throws Exception {
        // Calls BluetoothDevice methods that take a channel number instead of a UUID. Lookup or
        // invocation exceptions propagate to open, which wraps them.
        String method = insecure ? "createInsecureRfcommSocket" : "createRfcommSocket";
        Method m = device.getClass().getMethod(method, int.class);
        return (BluetoothSocket) m.invoke(device, channel);
    }

    /**
     * Returns the SPP UUID plus the device's advertised UUIDs, skipping nulls and duplicates. An
     * exception while reading keeps what was gathered so far, so the list always holds at least
     * the SPP entry.
     */
    private static List<UUID> candidateUuids(BluetoothDevice device) {
        List<UUID> out = new ArrayList<UUID>();
        out.add(SPP_UUID);
        try {
            ParcelUuid[] advertised = device.getUuids();
            if (advertised != null) {
                for (ParcelUuid item : advertised) {
                    if (item == null || item.getUuid() == null) {
                        continue;
                    }
                    UUID uuid = item.getUuid();
                    if (!out.contains(uuid)) {
                        out.add(uuid);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /** Tulis chunk langsung dari buffer (tanpa salinan array). */
    private static void writeChunks(OutputStream out, byte[] bytes, int chunkSize, long delayMs)
        throws Exception {
        if (bytes == null || bytes.length == 0) {
            return;
        }
        int size = chunkSize > 0 ? chunkSize : 512;
        for (int offset = 0; offset < bytes.length; offset += size) {
            int len = Math.min(size, bytes.length - offset);
            writeChunkSafe(out, bytes, offset, len);
            out.flush();
            if (delayMs > 0 && offset + len < bytes.length) {
                Thread.sleep(delayMs);
            }
        }
    }

    static void writeStrip(OutputStream out, byte[] strip) throws Exception {
        if (strip == null || strip.length == 0) {
            return;
        }
        out.write(strip);
        out.flush();
    }

    /**
     * Called by sendStreaming with the connected socket's stream; the socket is closed as soon as
     * write returns, so the stream must not be kept.
     */
    public interface StreamWriter {
        void write(OutputStream out) throws Exception;
    }

    /** Tulis satu segmen lalu flush. */
    static void writeChunkSafe(OutputStream out, byte[] chunk, int offset, int length)
        throws Exception {
        if (chunk == null || length <= 0) {
            return;
        }
        out.write(chunk, offset, length);
        out.flush();
    }

    /**
     * Close errors are swallowed so that cleanup never replaces the exception that led to it.
     */
    private static void closeQuietly(BluetoothSocket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (Exception ignored) {
        }
    }
}

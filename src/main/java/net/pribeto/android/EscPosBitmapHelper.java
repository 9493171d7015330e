/*
 * Prints one bitmap on an ESC/POS thermal printer over Bluetooth or TCP. Each public print method
 * opens its own connection, passes it to printBitmap, sleeps so the output can drain, and
 * disconnects in a finally block. printBitmap sets the bitmap to 203 DPI and rejects almost-blank
 * images before it builds a printer for 48 mm or 72 mm paper. It then turns the image into the
 * library's hex image tag, prints it centred and feeds the requested blank lines. The class keeps
 * no state, so calls share nothing but the connection passed in.
 */
package net.pribeto.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.connection.tcp.TcpConnection;
import com.dantsu.escposprinter.textparser.PrinterTextParserImg;

/**
 * Helper untuk cetak bitmap ke printer thermal ESC/POS 48mm atau 72mm
 * lewat Bluetooth maupun WiFi (TCP), memakai esc-pos-lib.
 */
public final class EscPosBitmapHelper {

    /**
     * One density used in three places: the bitmap, the drawable's target density and the
     * EscPosPrinter; keeping them equal stops the conversion from rescaling the image.
     */
    private static final int PRINTER_DPI = 203;
    /**
     * Applied after every successful print on both transports, so each job takes at least 1.5 s
     * longer than the print itself.
     */
    private static final int POST_PRINT_SLEEP_MS = 1500;

    private EscPosBitmapHelper() {
    }

    /**
     * Cetak bitmap lewat Bluetooth.
     */
    public static void printBitmapBluetooth(String mac, Bitmap bitmap, boolean is72mm, int feedLines) throws Exception {
        // Returns null on devices without Bluetooth, which is turned into a readable error before
        // the MAC is used.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new IllegalStateException("Bluetooth tidak tersedia");
        }
        // mac must be non-null; it is trimmed so stray whitespace from settings does not make the
        // address invalid.
        BluetoothSocket socket = BluetoothPrinterSocket.open(adapter.getRemoteDevice(mac.trim()));
        PribetoSocketConnection connection = new PribetoSocketConnection(socket);
        try {
            connection.connect();
            printBitmap(connection, bitmap, is72mm, feedLines);
            // Beri waktu buffer BT menguras sebelum koneksi ditutup
            Thread.sleep(POST_PRINT_SLEEP_MS);
        } finally {
            // Runs even when printing throws; unlike the TCP path, an exception from disconnect
            // here propagates to the caller.
            connection.disconnect();
        }
    }

    public static void printBitmapWifi(String ip, int port, Bitmap bitmap, boolean is72mm, int feedLines) throws Exception {
        if (ip == null || ip.trim().isEmpty()) {
            throw new IllegalStateException("IP printer kosong");
        }
        // A port of zero or below falls back to the raw printing port 9100, e.g. port -1 connects
        // to 9100.
        int p = port > 0 ? port : 9100;
        TcpConnection connection = new TcpConnection(ip.trim(), p, 5000);
        try {
            connection.connect();
            printBitmap(connection, bitmap, is72mm, feedLines);
            Thread.sleep(POST_PRINT_SLEEP_MS);
        } finally {
            // Errors while closing are swallowed so they cannot hide a print error or turn a
            // finished print into a failure.
            try {
                connection.disconnect();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Pastikan bitmap punya DPI cetak 203.
     */
    public static Bitmap ensurePrinterDpi(Bitmap bitmap) {
        // A null bitmap passes through unchanged and is rejected afterwards by assertHasInk.
        if (bitmap == null) {
            return null;
        }
        // Changes the density of the caller's bitmap in place and returns that same instance
        // rather than a copy.
        if (bitmap.getDensity() != PRINTER_DPI) {
            bitmap.setDensity(PRINTER_DPI);
        }
        return bitmap;
    }

    /** Bitmap putih penuh / kosong = tidak ada yang bisa dicetak. */
    public static void assertHasInk(Bitmap bitmap) throws Exception {
        if (bitmap == null) {
            throw new IllegalStateException("Bitmap kosong");
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Samples a grid of about 64 by 64 pixels, whatever the image size: a 384x600 bitmap gives
        // steps 6 and 9, so 64 columns by 67 rows; images under 64 px wide or high use step 1.
        int stepX = Math.max(1, w / 64);
        int stepY = Math.max(1, h / 64);
        int inkPixels = 0;
        for (int y = 0; y < h; y += stepY) {
            for (int x = 0; x < w; x += stepX) {
                int c = bitmap.getPixel(x, y);
                // Nearly transparent pixels count as paper, not ink.
                if (Color.alpha(c) < 24) {
                    continue;
                }
                // Integer luma with weights 0.299/0.587/0.114; pure red (255,0,0) gives 76 and
                // counts as ink, light grey (210,210,210) gives 210 and does not.
                int luma = (299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000;
                if (luma < 200) {
                    inkPixels++;
                }
            }
        }
        // At least three dark samples are required, so a few stray dots still count as an empty
        // image.
        if (inkPixels < 3) {
            throw new IllegalStateException("Bitmap tidak punya tinta (semua putih)");
        }
    }

    /**
     * The checks come before the printer is created, so a null or white bitmap fails without any
     * image data being written.
     */
    static void printBitmap(DeviceConnection connection, Bitmap bitmap, boolean is72mm, int feedLines) throws Exception {
        bitmap = ensurePrinterDpi(bitmap);
        assertHasInk(bitmap);
        EscPosPrinter printer = createPrinter(connection, is72mm);
        BitmapDrawable drawable = new BitmapDrawable(bitmap);
        drawable.setTargetDensity(PRINTER_DPI);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        String hex = PrinterTextParserImg.bitmapToHexadecimalString(printer, drawable, true);
        if (hex == null || hex.isEmpty()) {
            throw new IllegalStateException("Konversi bitmap ke ESC/POS gagal");
        }
        // Center align + 1 blok gambar.
        printer.printFormattedText("[C]<img>" + hex + "</img>\n");
        feed(printer, feedLines);
    }

    private static EscPosPrinter createPrinter(DeviceConnection connection, boolean is72mm) throws Exception {
        // 72 mm paper uses 48 characters per line and 48 mm uses 32.
        float paperMm = is72mm ? 72f : 48f;
        int charPerLine = is72mm ? 48 : 32;
        return new EscPosPrinter(connection, PRINTER_DPI, paperMm, charPerLine);
    }

    private static void feed(EscPosPrinter printer, int feedLines) throws Exception {
        // Clamps to 0..8: a request of 12 feeds 8 lines, and 0 or a negative value returns without
        // feeding.
        int lines = Math.max(0, Math.min(8, feedLines));
        if (lines <= 0) {
            return;
        }
        StringBuilder blank = new StringBuilder();
        for (int i = 0; i < lines; i++) {
            blank.append('\n');
        }
        printer.printFormattedText(blank.toString());
        // A separate single-newline call follows the blank block, so a positive request always
        // ends with one more line break.
        printer.printFormattedText("\n");
    }
}

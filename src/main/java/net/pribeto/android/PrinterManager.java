/*
 * Stores the chosen printer (type, Bluetooth address or WiFi host and port, paper width and
 * profile) in "pribeto_printer" and turns each kind of print job into ESC/POS bytes. Text jobs go
 * through printText, generated or decoded bitmaps through printRaster, which fits, encodes and
 * recycles them, and page captures through printCaptured, which hands them to EscPosBitmapHelper.
 * printText and printRaster end in sendBytes, which picks Bluetooth or a TCP socket from the
 * stored type; any other type throws the "no printer" error. Every getter reads the prefs again on
 * each call, so a setting change applies to the next job.
 */
package net.pribeto.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Html;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Printer pilihan pengguna (Bluetooth / WiFi) dan semua jenis cetak ke printer thermal ESC/POS.
 * Pengaturan disimpan di SharedPreferences "pribeto_printer".
 */
public class PrinterManager {
    static final String PREFS = "pribeto_printer";
    /** Lebar label Marklife P50 / NIIMBOT B21 dalam dot. */
    private static final int LABEL_WIDTH_PX = 384;
    /**
     * ESC @ resets the printer's mode settings and starts most jobs here.
     */
    private static final byte[] INIT = {0x1b, 0x40};
    /**
     * GS V feed-and-cut command, appended only when a job asks for a cut.
     */
    private static final byte[] CUT = {0x1d, 0x56, 0x42, 0x00};

    private final Context context;
    private final SharedPreferences prefs;

    public PrinterManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String getType() { return prefs.getString("type", "none"); }

    public String getBluetoothAddress() { return prefs.getString("bt_address", ""); }

    public String getBluetoothName() { return prefs.getString("bt_name", ""); }

    public String getWifiHost() { return prefs.getString("wifi_host", ""); }

    /**
     * 9100 is the usual raw-print TCP port and the fallback for an unset or non-positive port.
     */
    public int getWifiPort() { return prefs.getInt("wifi_port", 9100); }

    public String getPaper() { return prefs.getString("paper", "58"); }

    public String getPrinterProfile() { return prefs.getString("profile", "generic"); }

    /** "80", "80mm" dst. menjadi "80"; nilai lain menjadi "58". */
    public void setPaper(String paper) {
        // Examples: " 80mm" becomes "80"; "76" or null becomes "58".
        prefs.edit().putString("paper", paper != null && paper.trim().startsWith("80") ? "80" : "58").apply();
    }

    public void setType(String type) { prefs.edit().putString("type", type).apply(); }

    public void setBluetoothDevice(String address, String name) {
        prefs.edit().putString("bt_address", address).putString("bt_name", name == null ? "" : name).apply();
    }

    public void setWifiPrinter(String host, int port) {
        // A port of 0 or less is stored as 9100.
        prefs.edit().putString("wifi_host", host).putInt("wifi_port", port > 0 ? port : 9100).apply();
    }

    public void setPrinterProfile(String profile) { prefs.edit().putString("profile", profile).apply(); }

    public String status() {
        String printer;
        if ("bluetooth".equals(getType())) {
            printer = "Bluetooth: " + getBluetoothName() + " (" + getBluetoothAddress() + ")";
        } else if ("wifi".equals(getType())) {
            printer = "WiFi: " + getWifiHost() + ":" + getWifiPort();
        } else {
            printer = "Printer belum dipilih";
        }
        // Example: "WiFi: host:9100 · kertas 58 mm".
        return printer + " · kertas " + getPaper() + " mm";
    }

    public void printTest() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(INIT);
        // ESC a 1 centres and ESC E 1 turns bold on for the heading; the next line switches both
        // back off.
        out.write(new byte[] {0x1b, 0x61, 0x01, 0x1b, 0x45, 0x01});
        // Text is encoded as ISO-8859-1, so characters outside Latin-1 come out as '?'.
        out.write("PribeTo Test Print\n".getBytes(StandardCharsets.ISO_8859_1));
        out.write(new byte[] {0x1b, 0x45, 0x00, 0x1b, 0x61, 0x00});
        out.write((status() + "\n").getBytes(StandardCharsets.ISO_8859_1));
        appendFeed(out, 3);
        sendBytes(out.toByteArray());
    }

    public void resetPrinter() throws Exception {
        sendBytes(INIT);
    }

    public void printSampleBitmap() throws Exception {
        int width = paperWidthPx();
        // A 200 px high sample at full paper width, sent without dithering and followed by 3 feed
        // lines.
        printRaster(drawSample(width, 200, "PribeTo", "Test bitmap " + getPaper() + " mm"), width, false, 3, false);
    }

    public void printSampleLabel(String profile) throws Exception {
        printRaster(drawSample(LABEL_WIDTH_PX, 240, "Label", profile), LABEL_WIDTH_PX, false, 3, false);
    }

    public void printPngRawBtStyle(String pngBase64, int feedLines) throws Exception {
        String data = pngBase64 == null ? "" : pngBase64.trim();
        // Drops a data-URI prefix, so "data:image/png;base64,AAA" decodes only "AAA".
        if (data.contains(",")) data = data.substring(data.indexOf(',') + 1);
        byte[] png = Base64.decode(data, Base64.DEFAULT);
        // Empty data or bytes that do not decode as an image both end in the invalid-PNG error.
        Bitmap bitmap = png.length == 0 ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
        if (bitmap == null) throw new IllegalArgumentException("Gambar PNG tidak valid");
        printRaster(bitmap, paperWidthPx(), false, feedLines, false);
    }

    /** Bitmap hasil capture halaman; pemanggil yang me-recycle. */
    public void printCapturedBitmap(Bitmap bitmap, int feedLines) throws Exception {
        printCaptured(bitmap, feedLines, getPaper().startsWith("80"));
    }

    public void printVoucherHtml(String html, String routerName, String title, String baseUrl, int feedLines)
            throws Exception {
        if (html == null || html.trim().isEmpty()) throw new IllegalArgumentException("HTML voucher kosong");
        int width = paperWidthPx();
        Bitmap bitmap = HtmlBitmapRenderer.render(context, html, width, 2f, baseUrl);
        // A feed of 0 or less is replaced by 3.
        printRaster(bitmap, width, false, feedLines > 0 ? feedLines : 3, false);
    }

    public void printJson(String json) throws Exception {
        JSONObject p;
        try {
            p = new JSONObject(json == null ? "" : json);
        } catch (JSONException e) {
            throw new IllegalArgumentException("JSON cetak tidak valid");
        }
        // The paper in a job is saved, so it also applies to later jobs.
        if (p.has("paper")) setPaper(p.optString("paper"));
        String html = p.optString("html", "");
        String text = p.optString("text", "");
        if (html.trim().isEmpty() && text.trim().isEmpty()) {
            throw new IllegalArgumentException("Tidak ada isi untuk dicetak (html/text kosong)");
        }
        // render_mode wins over render, and bitmap is the default. Example: {"render":"text"}
        // takes the text path.
        String mode = p.optString("render_mode", p.optString("render", "bitmap")).trim().toLowerCase();
        String printerMode = p.optString("printer_mode", "");
        // The label width is used for the modem_label type or for either label printer mode.
        boolean label = "modem_label".equals(p.optString("type"))
                || "marklife_p50".equals(printerMode) || "niimbot_b21".equals(printerMode);
        int feed = p.optInt("feed_lines", 3);
        // Either cut_after or cut enables the cut.
        boolean cut = p.optBoolean("cut_after", false) || p.optBoolean("cut", false);
        // The text path is taken for a text mode or when html is blank. If text is blank, the HTML
        // is flattened to plain text.
        if ("text".equals(mode) || "escpos".equals(mode) || "thermal_text".equals(mode) || html.trim().isEmpty()) {
            printText(text.trim().isEmpty() ? Html.fromHtml(html).toString().trim() : text, feed, cut);
            return;
        }
        int width = label ? LABEL_WIDTH_PX : paperWidthPx();
        String baseUrl = p.optString("baseUrl", p.optString("base_url", ""));
        Bitmap bitmap = HtmlBitmapRenderer.render(context, html, width, (float) p.optDouble("bitmap_scale", 2.0), baseUrl);
        // Dithering is on unless dither_mode is exactly "threshold".
        printRaster(bitmap, width, !"threshold".equals(p.optString("dither_mode")), feed, cut);
    }

    public void printPdfFromFile(File file, int copies) throws Exception {
        RawBtPdfEngine.printPdfFile(this, file, copies);
    }

    /** Dipanggil print service: voucher di spool dicetak lebih dulu; file PDF selalu dihapus. */
    public void printPdfFromFileRawBt(File file, int copies) throws Exception {
        try {
            // A voucher spooled by MainActivity is printed instead of the PDF. The PDF file is
            // deleted in either case, even when printing throws.
            VoucherPrintSpool.Pending pending = VoucherPrintSpool.take();
            if (pending == null) {
                printPdfFromFile(file, copies);
                return;
            }
            try {
                printCaptured(pending.bitmap, RawBtPdfEngine.VOUCHER_TAIL_FEED_LINES, pending.paper.startsWith("80"));
            } finally {
                // This method owns the spooled bitmap once taken, so it recycles it even when
                // printing fails.
                pending.bitmap.recycle();
            }
        } finally {
            if (file != null && file.exists()) file.delete();
        }
    }

    private void printCaptured(Bitmap bitmap, int feedLines, boolean is80mm) throws Exception {
        String type = getType();
        if ("bluetooth".equals(type)) {
            EscPosBitmapHelper.printBitmapBluetooth(getBluetoothAddress(), bitmap, is80mm, feedLines);
        } else if ("wifi".equals(type)) {
            EscPosBitmapHelper.printBitmapWifi(getWifiHost(), getWifiPort(), bitmap, is80mm, feedLines);
        } else {
            throw noPrinter();
        }
    }

    private void printText(String text, int feedLines, boolean cut) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(INIT);
        // CRLF becomes LF, so each line break feeds only once.
        out.write(text.replace("\r\n", "\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write('\n');
        appendFeed(out, feedLines);
        if (cut) out.write(CUT);
        sendBytes(out.toByteArray());
    }

    /** Satu jalur bitmap → GS v 0: sesuaikan lebar, raster, feed, potong; bitmap di-recycle di sini. */
    private void printRaster(Bitmap bitmap, int widthPx, boolean dither, int feedLines, boolean cut) throws Exception {
        // prepare may return the same bitmap or a new one; finally recycles the new one only when
        // it differs, then always the input.
        Bitmap fitted = RawBtRasterEncoder.prepare(bitmap, widthPx);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (dither) {
                out.write(INIT);
                RawBtRasterEncoder.appendRaster(out, fitted, true);
                // The dither path always feeds at least one line, even when feedLines is 0.
                appendFeed(out, Math.max(1, feedLines));
            } else {
                // Without dithering, the encoder builds the whole payload, feed included.
                out.write(RawBtRasterEncoder.buildPrintPayload(fitted, feedLines));
            }
            if (cut) out.write(CUT);
            sendBytes(out.toByteArray());
        } finally {
            if (fitted != bitmap) fitted.recycle();
            bitmap.recycle();
        }
    }

    /** Satu jalur kirim byte ke printer terpilih. */
    private void sendBytes(byte[] bytes) throws Exception {
        String type = getType();
        if ("bluetooth".equals(type)) {
            BluetoothPrinterSocket.send(getBluetoothAddress(), bytes);
        } else if ("wifi".equals(type)) {
            String host = getWifiHost().trim();
            if (host.isEmpty()) throw new IllegalStateException("IP printer kosong");
            try (Socket socket = new Socket()) {
                // Connect waits at most 5 s. The socket is closed by try-with-resources once the
                // bytes are flushed.
                socket.connect(new InetSocketAddress(host, getWifiPort()), 5000);
                OutputStream os = socket.getOutputStream();
                os.write(bytes);
                os.flush();
            }
        } else {
            throw noPrinter();
        }
    }

    private static IllegalStateException noPrinter() {
        return new IllegalStateException("Printer belum dipilih. Buka Pengaturan printer PribeTo.");
    }

    private static void appendFeed(ByteArrayOutputStream out, int lines) {
        out.write(0x1b);
        out.write(0x64);
        // ESC d n feeds n lines; n is clamped to 0..8, so 12 gives 8 and -1 gives 0.
        out.write(Math.max(0, Math.min(8, lines)));
    }

    private int paperWidthPx() {
        // A paper value starting with "80" selects the wide width.
        return RawBtRasterEncoder.targetWidthPx(getPaper().startsWith("80"));
    }

    private static Bitmap drawSample(int width, int height, String title, String subtitle) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        // A 4 px inset border, the title and subtitle text, and a solid bar 30–50 px above the
        // bottom edge give a visible test of width and edges.
        canvas.drawRect(4, 4, width - 4, height - 4, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(40);
        canvas.drawText(title, 20, 70, paint);
        paint.setTextSize(28);
        canvas.drawText(subtitle == null ? "" : subtitle, 20, 120, paint);
        canvas.drawRect(20, height - 50, width - 20, height - 30, paint);
        return bitmap;
    }
}

/*
 * Turns a spooled PDF print job into one tall receipt bitmap and sends it as ESC/POS raster bytes
 * to a Bluetooth or network thermal printer. copyPdfFromPipe drains the print pipe into a cache
 * file. printPdfFile then opens that file with PdfRenderer and renders every page scaled to the
 * paper's dot width. It trims near-white margins, stacks the pages with a gap and a blank tail,
 * and hands the result to the matching transport. Each send waits afterwards for a time that grows
 * with bitmap height. Every intermediate bitmap is recycled once its successor exists, so a bitmap
 * passed to a helper must not be used afterwards.
 */
package net.pribeto.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

final class RawBtPdfEngine {
    static final int VOUCHER_TAIL_FEED_LINES = 1;
    /** Jarak antar halaman PDF saat digabung. */
    private static final int INTER_PAGE_GAP_PX = 20;
    /** Ruang teardrop sobek di bawah. */
    private static final int BOTTOM_TEARDROP_PX = 66;
    /**
     * Chunk size passed to BluetoothPrinterSocket.send; the post-sleep constant below is also the
     * minimum wait that postSleepMs ever returns.
     */
    private static final int RAWBT_BT_CHUNK = 1024;
    private static final int RAWBT_BT_POST_SLEEP_MS = 500;

    private RawBtPdfEngine() {}

    static File copyPdfFromPipe(Context context, ParcelFileDescriptor readEnd) throws Exception {
        if (readEnd == null) throw new IllegalStateException("Dokumen cetak kosong");
        // The timestamp keeps successive jobs from overwriting each other's cache file; the file
        // is returned for the caller to print and delete.
        File out = new File(context.getCacheDir(), "pribeto_rawbt_" + System.currentTimeMillis() + ".pdf");
        try (InputStream in = new FileInputStream(readEnd.getFileDescriptor());
             FileOutputStream fos = new FileOutputStream(out)) {
            byte[] buf = new byte[8192];
            int n;
            // Reads until the writing side closes its end of the pipe, so this blocks for as long
            // as the document is still being produced.
            while ((n = in.read(buf)) != -1) {
                if (n > 0) fos.write(buf, 0, n);
            }
            fos.flush();
        }
        // Anything shorter than 64 bytes is treated as an unfinished render: the file is deleted
        // and an error raised instead of passing a stub PDF on.
        if (!out.isFile() || out.length() < 64) {
            out.delete();
            throw new IllegalStateException("PDF cetak kosong — tunggu Chrome selesai render");
        }
        return out;
    }

    static void printPdfFile(PrinterManager printer, File pdfFile, int coreCopies) throws Exception {
        if (pdfFile == null || !pdfFile.isFile()) {
            throw new IllegalStateException("PDF cetak kosong");
        }
        String type = printer.getType();
        if ("none".equals(type)) {
            throw new IllegalStateException("Printer belum dipilih. Buka Pengaturan printer PribeTo → pair Bluetooth.");
        }
        // A paper setting starting with "80" selects the 576-dot width; any other value gives 384.
        int paperPx = RawBtRasterEncoder.targetWidthPx(printer.getPaper().startsWith("80"));
        // Copies are clamped to 1..2: zero or negative becomes 1, 5 becomes 2.
        int copies = coreCopies <= 0 ? 1 : Math.min(2, coreCopies);

        // PdfRenderer closes pfd when it is closed; pfd is a resource too, so it is also closed when
        // PdfRenderer rejects the file, and closing it twice is harmless.
        try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(pfd)) {
            int pageCount = renderer.getPageCount();
            if (pageCount <= 0) {
                throw new IllegalStateException("PDF cetak tidak valid");
            }
            // All pages are combined first, so the printer receives one continuous raster instead
            // of separate jobs per page.
            Bitmap merged = renderMergedPdf(renderer, pageCount, paperPx);
            try {
                if ("bluetooth".equals(type)) {
                    printMergedBluetooth(printer.getBluetoothAddress(), merged, copies);
                } else if ("wifi".equals(type)) {
                    printMergedWifi(printer.getWifiHost(), printer.getWifiPort(), merged, copies);
                } else {
                    throw new IllegalStateException("Tipe printer tidak didukung untuk PDF: " + type);
                }
            } finally {
                // Recycled whether the send succeeds or throws.
                merged.recycle();
            }
        }
    }

    private static Bitmap renderMergedPdf(PdfRenderer renderer, int pageCount, int paperPx) throws Exception {
        java.util.List<Bitmap> pages = new java.util.ArrayList<>(pageCount);
        try {
            for (int i = 0; i < pageCount; i++) {
                pages.add(renderPdfPage(renderer, i, paperPx));
            }
            // A single page gets no gap; several pages get 20 px between each pair.
            int gap = pageCount > 1 ? INTER_PAGE_GAP_PX : 0;
            return mergeVertically(pages, gap, BOTTOM_TEARDROP_PX);
        } finally {
            // Always recycles the page bitmaps, including rescaled copies that mergeVertically
            // stored back into this same list.
            for (Bitmap bm : pages) {
                if (bm != null && !bm.isRecycled()) bm.recycle();
            }
        }
    }

    private static void printMergedBluetooth(String address, Bitmap merged, int copies) throws Exception {
        byte[] payload = RawBtRasterEncoder.buildPrintPayload(merged, copies);
        // No delay before sending; the height-based wait after sending gives the printer time to
        // consume the data.
        BluetoothPrinterSocket.send(address, payload, RAWBT_BT_CHUNK, 0L, postSleepMs(merged.getHeight(), 1));
    }

    private static void printMergedWifi(String host, int port, Bitmap merged, int copies) throws Exception {
        if (host == null || host.trim().isEmpty()) {
            throw new IllegalStateException("IP printer kosong");
        }
        // Port zero or below falls back to 9100, the usual raw printing port; the connect gives up
        // after 5 seconds.
        int printPort = port <= 0 ? 9100 : port;
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(host.trim(), printPort), 5000);
        try {
            OutputStream os = socket.getOutputStream();
            byte[] payload = RawBtRasterEncoder.buildPrintPayload(merged, copies);
            os.write(payload);
            os.flush();
            // Same height-based wait as the Bluetooth path, done before the socket is closed.
            Thread.sleep(postSleepMs(merged.getHeight(), 1));
        } finally {
            try { socket.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Wait is 500 ms plus 5 ms per pixel row plus 200 ms per extra send, clamped to 500..15000.
     * Example: 1000 rows and one send give 500 + 5000 = 5500 ms; 3000 rows would give 15500,
     * capped at 15000.
     */
    private static int postSleepMs(int heightPx, int sendCount) {
        int h = Math.max(0, heightPx);
        int base = RAWBT_BT_POST_SLEEP_MS + h * 5;
        int copyExtra = Math.max(0, sendCount - 1) * 200;
        return Math.min(15000, Math.max(RAWBT_BT_POST_SLEEP_MS, base + copyExtra));
    }

    /** Render 1 halaman PDF full-bleed, trim marjin putih + fill lebar kertas. */
    private static Bitmap renderPdfPage(PdfRenderer renderer, int index, int paperPx) throws Exception {
        PdfRenderer.Page page = renderer.openPage(index);
        try {
            int pw = page.getWidth();
            int ph = page.getHeight();
            if (pw <= 0 || ph <= 0) throw new IllegalStateException("Halaman PDF tidak valid");
            // Scale maps the page width in points to paper dots, e.g. a 192-pt page on 384-dot
            // paper scales by 2.0; height follows the same factor and is at least 1 px.
            float scale = (float) paperPx / pw;
            Bitmap bitmap = Bitmap.createBitmap(paperPx, Math.max(1, Math.round(ph * scale)), Bitmap.Config.ARGB_8888);
            // Starting from white makes unpainted areas count as margin when trimming.
            bitmap.eraseColor(Color.WHITE);
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            page.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
            // Trimming before rescaling lets the content, not the page margins, fill the paper
            // width; true also removes trailing blank rows.
            Bitmap trimmed = trimWhiteMargins(bitmap, true);
            // trimWhiteMargins returns the same object when nothing was cut, so only a distinct
            // crop frees the original.
            if (trimmed != bitmap) bitmap.recycle();
            return scaleToFullWidth(trimmed, paperPx);
        } finally {
            page.close();
        }
    }

    /**
     * Moves inward from each edge while a sampled row or column is at least 96% white: top, then
     * bottom if asked, then left and right over the kept rows only. Returns src itself when
     * nothing was cut or the remainder would be under 24 px either way, so callers compare
     * identity before recycling.
     */
    private static Bitmap trimWhiteMargins(Bitmap src, boolean trimBottom) {
        if (src == null) return src;
        int w = src.getWidth();
        int h = src.getHeight();
        if (w <= 0 || h <= 0) return src;
        int top = 0;
        int bottom = h - 1;
        int left = 0;
        int right = w - 1;
        while (top < h - 1 && isMostlyWhiteRow(src, top, w)) top++;
        if (trimBottom) {
            while (bottom > top && isMostlyWhiteRow(src, bottom, w)) bottom--;
        }
        while (left < w - 1 && isMostlyWhiteCol(src, left, h, top, bottom)) left++;
        while (right > left && isMostlyWhiteCol(src, right, h, top, bottom)) right--;
        int cw = right - left + 1;
        int ch = bottom - top + 1;
        // Keeps a nearly blank image from being cut down to a sliver.
        if (cw < 24 || ch < 24) return src;
        if (left == 0 && right == w - 1 && top == 0 && bottom == h - 1) return src;
        return Bitmap.createBitmap(src, left, top, cw, ch);
    }

    /**
     * The first page sets the width; any other width is rescaled to it and the copy replaces the
     * entry in the list, so the caller's cleanup frees it.
     */
    private static Bitmap mergeVertically(java.util.List<Bitmap> pages, int gapPx, int bottomPadPx) throws Exception {
        if (pages == null || pages.isEmpty()) throw new IllegalStateException("PDF cetak kosong");
        int maxW = pages.get(0).getWidth();
        int totalH = bottomPadPx;
        for (int i = 0; i < pages.size(); i++) {
            Bitmap p = pages.get(i);
            // Null or zero-size pages contribute neither height nor gap to the total.
            if (p == null || p.getWidth() <= 0 || p.getHeight() <= 0) continue;
            if (p.getWidth() != maxW) {
                Bitmap scaled = scaleToFullWidth(p, maxW);
                if (scaled != p) {
                    pages.set(i, scaled);
                    p = scaled;
                }
            }
            totalH += p.getHeight();
            if (i < pages.size() - 1) totalH += Math.max(0, gapPx);
        }
        // The pad counted into totalH is taken off here and added only after trimming, because
        // trimming would strip a blank tail. Example: two 500-px pages and a 20-px gap give totalH
        // 1086 and a 1020-px canvas.
        Bitmap merged = Bitmap.createBitmap(maxW, Math.max(1, totalH - bottomPadPx), Bitmap.Config.ARGB_8888);
        merged.eraseColor(Color.WHITE);
        android.graphics.Canvas canvas = new android.graphics.Canvas(merged);
        int y = 0;
        for (int i = 0; i < pages.size(); i++) {
            Bitmap p = pages.get(i);
            if (p == null) continue;
            canvas.drawBitmap(p, 0, y, null);
            y += p.getHeight();
            if (i < pages.size() - 1) y += Math.max(0, gapPx);
        }
        Bitmap trimmed = trimWhiteMargins(merged, true);
        if (trimmed != merged) merged.recycle();
        if (bottomPadPx <= 0) return trimmed;
        // Appends the pad as white rows under the trimmed image, e.g. 900 rows become 966.
        Bitmap padded = Bitmap.createBitmap(maxW, trimmed.getHeight() + bottomPadPx, Bitmap.Config.ARGB_8888);
        padded.eraseColor(Color.WHITE);
        new android.graphics.Canvas(padded).drawBitmap(trimmed, 0, 0, null);
        trimmed.recycle();
        return padded;
    }

    private static boolean isMostlyWhiteRow(Bitmap bitmap, int y, int width) {
        // Samples about 48 evenly spaced pixels instead of the whole row: 384 px gives step 8 and
        // 48 samples, of which 46 must be white.
        int step = Math.max(1, width / 48);
        int white = 0;
        int total = 0;
        for (int x = 0; x < width; x += step) {
            total++;
            if (isWhitePixel(bitmap.getPixel(x, y))) white++;
        }
        return total > 0 && white >= total * 96 / 100;
    }

    private static boolean isMostlyWhiteCol(Bitmap bitmap, int x, int height, int top, int bottom) {
        // The column step uses only the kept row range, so trimmed top and bottom rows do not
        // count.
        int step = Math.max(1, (bottom - top + 1) / 48);
        int white = 0;
        int total = 0;
        for (int y = top; y <= bottom; y += step) {
            total++;
            if (isWhitePixel(bitmap.getPixel(x, y))) white++;
        }
        return total > 0 && white >= total * 96 / 100;
    }

    private static boolean isWhitePixel(int color) {
        // Nearly transparent pixels count as white whatever their RGB.
        if (Color.alpha(color) < 24) return true;
        // Integer Rec. 601 luma; grey (200,200,200) gives 200, below the 245 cutoff, so light grey
        // content still stops trimming.
        int lum = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return lum >= 245;
    }

    private static Bitmap scaleToFullWidth(Bitmap src, int targetWidth) {
        if (src == null) return null;
        int w = src.getWidth();
        if (w <= 0) return src;
        if (w == targetWidth) return src;
        int h = Math.max(1, Math.round(src.getHeight() * ((float) targetWidth / w)));
        Bitmap out = Bitmap.createScaledBitmap(src, targetWidth, h, true);
        // The source is recycled once a new bitmap exists; callers must only use the returned
        // bitmap afterwards.
        if (out != src) src.recycle();
        return out;
    }

}

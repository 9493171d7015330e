/*
 * Stand-in for the ESC/POS printer library that no registry here serves: own code written from
 * the app's callers (EscPosBitmapHelper), with only the members they call.
 */
package com.dantsu.escposprinter.textparser;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.dantsu.escposprinter.EscPosPrinter;

/** Turns a drawable into a GS v 0 raster command, written as hexadecimal text. */
public class PrinterTextParserImg {
    private PrinterTextParserImg() {
    }

    /**
     * The image keeps its aspect and is shrunk to the printer's dot width when wider; with
     * {@code gradient} grey levels are dithered (Floyd-Steinberg), otherwise cut at mid grey.
     */
    public static String bitmapToHexadecimalString(EscPosPrinter printer, Drawable drawable, boolean gradient) {
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        int maxWidth = printer.getPrinterWidthPx();
        if (bitmap.getWidth() > maxWidth) {
            int height = Math.max(1, Math.round(bitmap.getHeight() * (maxWidth / (float) bitmap.getWidth())));
            bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, height, true);
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int rowBytes = (w + 7) / 8;
        float[] lum = new float[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = bitmap.getPixel(x, y);
                lum[y * w + x] = Color.alpha(c) < 128 ? 255f
                        : Color.red(c) * 0.299f + Color.green(c) * 0.587f + Color.blue(c) * 0.114f;
            }
        }
        StringBuilder hex = new StringBuilder();
        for (int b : new int[] {0x1d, 0x76, 0x30, 0x00, rowBytes & 0xff, rowBytes >> 8, h & 0xff, h >> 8}) {
            hex.append(String.format("%02X", b & 0xff));
        }
        for (int y = 0; y < h; y++) {
            for (int byteX = 0; byteX < rowBytes; byteX++) {
                int value = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = byteX * 8 + bit;
                    if (x < w && isBlack(lum, w, h, x, y, gradient)) {
                        value |= 0x80 >> bit;
                    }
                }
                hex.append(String.format("%02X", value));
            }
        }
        return hex.toString();
    }

    private static boolean isBlack(float[] lum, int w, int h, int x, int y, boolean gradient) {
        int i = y * w + x;
        boolean black = lum[i] < 128f;
        if (gradient) {
            float err = lum[i] - (black ? 0f : 255f);
            if (x + 1 < w) lum[i + 1] += err * 7f / 16f;
            if (y + 1 < h) {
                if (x > 0) lum[i + w - 1] += err * 3f / 16f;
                lum[i + w] += err * 5f / 16f;
                if (x + 1 < w) lum[i + w + 1] += err / 16f;
            }
        }
        return black;
    }
}

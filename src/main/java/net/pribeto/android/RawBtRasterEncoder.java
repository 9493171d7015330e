/*
 * Converts a bitmap into ESC/POS raster bytes: a printer reset, the image as GS v 0 blocks of at
 * most 48 rows, then a paper feed. Each block is sliced from the source and reduced to one bit per
 * dot, by threshold or error diffusion, with the leftmost dot in the high bit. The block is
 * written after its header and then freed. An optional pause between blocks lets a slow output
 * stream drain.
 */
package net.pribeto.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * ESC/POS raster (GS v 0).
 * Bitmap threshold 127 → bit 1 = hitam.
 */
public final class RawBtRasterEncoder {
   /**
    * Shared by plain thresholding and error diffusion; luminance strictly below it prints black.
    */
   public static final int THRESHOLD = 127;

   private RawBtRasterEncoder() {}

   /** Resize ke lebar target (salinan ARGB_8888 bila lebar sudah sama). */
   public static Bitmap prepare(Bitmap source, int targetWidthPx) {
      if (source == null) return null;
      int w = source.getWidth();
      int h = source.getHeight();
      if (w <= 0 || h <= 0) return source;
      if (w == targetWidthPx) {
         // Even at the right width a new ARGB_8888 copy is returned, so the result can be recycled
         // without touching the source; if copying fails the source itself is returned.
         Bitmap copy = source.copy(Bitmap.Config.ARGB_8888, false);
         return copy != null ? copy : source;
      }
      // Height keeps the aspect ratio: 1000x500 scaled to 384 wide becomes 384x192.
      int targetHeight = Math.max(1, Math.round(h * (targetWidthPx / (float) w)));
      return Bitmap.createScaledBitmap(source, targetWidthPx, targetHeight, true);
   }

   /**
    * {@code ESC @}, lalu strip {@code GS v 0 m xL xH yL yH} + raster, lalu {@code ESC 'd' n} feed
    * (n = copies, dibatasi 1..8).
    */
   public static byte[] buildPrintPayload(Bitmap bitmap, int copies) throws Exception {
      if (bitmap == null) throw new IllegalStateException("Bitmap kosong");
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // ESC @ — Initialize printer
      baos.write(0x1b);
      baos.write(0x40);
      appendRaster(baos, bitmap, /*dither*/false);
      // Feed count after the image is copies clamped to 1..8 (0 becomes 1, 12 becomes 8); the
      // image itself is written once.
      int feedLines = Math.max(1, Math.min(8, copies));
      baos.write(0x1b);
      baos.write(0x64);
      baos.write(feedLines & 0xff);
      return baos.toByteArray();
   }

   /**
    * Only the GS v 0 strip stream, without printer init.
    */
   public static void appendRaster(ByteArrayOutputStream baos, Bitmap bitmap, boolean ditherHalftone)
           throws Exception {
      appendRaster(baos, bitmap, ditherHalftone, 0L);
   }

   /**
    * Stream raster top-to-bottom in strips. If {@code stripPauseMs > 0}, sleep between strips.
    */
   public static void appendRaster(OutputStream out, Bitmap bitmap, boolean ditherHalftone, long stripPauseMs)
           throws Exception {
      int w = bitmap.getWidth();
      int h = bitmap.getHeight();
      // Bytes per row, rounded up: 384 dots give 48 bytes, 390 give 49; sent as low and high byte.
      int xL = (w + 7) / 8;
      for (int y = 0; y < h; y += STRIP_HEIGHT) {
         int strip = Math.min(STRIP_HEIGHT, h - y);
         final Bitmap slice;
         // An image that fits in one strip is packed without copying; otherwise each strip is a
         // new bitmap freed in the finally block.
         if (y == 0 && strip == h) {
            slice = bitmap;
         } else {
            slice = Bitmap.createBitmap(bitmap, 0, y, w, strip);
         }
         try {
            byte[] raw = packStrip(slice, ditherHalftone);
            out.write(0x1d);
            out.write(0x76);
            out.write(0x30);
            // Mode byte m = 0, normal density.
            out.write(0x00);
            out.write(xL & 0xff);
            out.write((xL >> 8) & 0xff);
            // Strip height as low and high byte; the last strip may be shorter, e.g. 100 rows go
            // out as 48, 48 and 4.
            out.write(strip & 0xff);
            out.write((strip >> 8) & 0xff);
            BluetoothPrinterSocket.writeStrip(out, raw);
            out.flush();
            // No pause after the final strip.
            if (stripPauseMs > 0L && y + strip < h) {
               Thread.sleep(stripPauseMs);
            }
         } finally {
            if (slice != bitmap) slice.recycle();
         }
      }
   }

   private static final int STRIP_HEIGHT = 48;
   private static final long STRIP_PAUSE_MS = 120L;

   /**
    * ARGB → luminance 0.299R+0.587G+0.114B; black if L < 127.
    * Bit MSB kiri, semantik ESC/POS GS v 0: 1 = print (hitam).
    * Jika ditherHalftone=true, luminance diproses Floyd-Steinberg error-diffusion.
    */
   private static byte[] packStrip(Bitmap strip, boolean ditherHalftone) {
      int w = strip.getWidth();
      int h = strip.getHeight();
      int rowBytes = (w + 7) / 8;
      float[] lum = new float[w * h];
      for (int y = 0; y < h; y++) {
         for (int x = 0; x < w; x++) {
            int color = strip.getPixel(x, y);
            // Piksel transparan dianggap putih.
            if (Color.alpha(color) < 128) {
               lum[y * w + x] = 255f;
            } else {
               lum[y * w + x] = Color.red(color) * 0.299f
                     + Color.green(color) * 0.587f
                     + Color.blue(color) * 0.114f;
            }
         }
      }
      byte[] buf = new byte[rowBytes * h];
      if (!ditherHalftone) {
         for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
               if (lum[y * w + x] < THRESHOLD) {
                  int byteIndex = y * rowBytes + x / 8;
                  // x & 7 picks the bit, most significant first: x = 10 sets 0x20 in the row's
                  // second byte.
                  buf[byteIndex] |= (byte) (0x80 >> (x & 7));
               }
            }
         }
         return buf;
      }
      for (int y = 0; y < h; y++) {
         for (int x = 0; x < w; x++) {
            int idx = y * w + x;
            float current = lum[idx];
            // Quantises to 0 or 255, then spreads the difference to unvisited neighbours with
            // 7/16, 3/16, 5/16 and 1/16; e.g. luminance 100 prints black and adds 43.75 to the
            // right neighbour.
            int bit = (current < THRESHOLD) ? 0 : 255;
            float err = current - bit;
            if (bit == 0) {
               int byteIndex = y * rowBytes + x / 8;
               buf[byteIndex] |= (byte) (0x80 >> (x & 7));
            }
            if (x + 1 < w) lum[idx + 1] += err * 7f / 16f;
            // Diffusion stops at the strip's last row, so error never carries across strips.
            if (y + 1 < h) {
               if (x > 0) lum[idx + w - 1] += err * 3f / 16f;
               lum[idx + w] += err * 5f / 16f;
               if (x + 1 < w) lum[idx + w + 1] += err * 1f / 16f;
            }
         }
      }
      return buf;
   }

   public static int targetWidthPx(boolean is80mm) {
      return is80mm ? 576 : 384;
   }
}

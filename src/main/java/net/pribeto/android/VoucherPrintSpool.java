/*
 * Holds at most one pending bitmap and its paper size in static fields, guarded by one lock.
 * setPending recycles any bitmap still pending before storing the new one. take hands the bitmap
 * over without recycling it, resetting the fields so the caller owns it, while clear recycles it.
 * The paper defaults to "58" whenever blank or reset.
 */
package net.pribeto.android;

import android.graphics.Bitmap;

/**
 * Menyimpan satu gambar voucher di memori sampai diambil.
 */
final class VoucherPrintSpool {
  private static final Object LOCK = new Object();
  private static Bitmap pendingBitmap;
  private static String pendingPaper = "58";

  private VoucherPrintSpool() {}

  static void setPending(Bitmap bitmap, String paper) {
    synchronized (LOCK) {
      clearLocked();
      pendingBitmap = bitmap;
      pendingPaper = paper == null || paper.trim().isEmpty() ? "58" : paper;
    }
  }

  static Pending take() {
    synchronized (LOCK) {
      // A recycled bitmap counts as nothing pending; the fields are left as they are in that case.
      if (pendingBitmap == null || pendingBitmap.isRecycled()) return null;
      Pending out = new Pending(pendingBitmap, pendingPaper);
      pendingBitmap = null;
      pendingPaper = "58";
      return out;
    }
  }

  static void clear() {
    synchronized (LOCK) {
      clearLocked();
    }
  }

  private static void clearLocked() {
    if (pendingBitmap != null && !pendingBitmap.isRecycled()) {
      try {
        pendingBitmap.recycle();
      } catch (Throwable ignored) {}
    }
    pendingBitmap = null;
    pendingPaper = "58";
  }

  static final class Pending {
    final Bitmap bitmap;
    final String paper;

    Pending(Bitmap bitmap, String paper) {
      this.bitmap = bitmap;
      this.paper = paper;
    }
  }
}

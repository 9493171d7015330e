/*
 * Runs a PDF print on a background thread and reports through ResultCallback, either
 * asynchronously or by blocking the caller on a latch. When MainActivity has an active instance
 * its context is used and the worker is started from the UI thread; otherwise the service's own
 * context is used. The PDF file is deleted when the attempt ends, whatever the outcome.
 */
package net.pribeto.android;

import android.content.Context;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Meneruskan cetak PDF ke PrinterManager.printPdfFromFile di thread latar;
 * file PDF dihapus setelah dicetak.
 */
final class ThermalPrintRelay {
   interface ResultCallback {
      void onSuccess();
      void onError(String message);
   }

   private ThermalPrintRelay() {}

   static void printPdfFile(PribetoPrintService service, File pdfFile, int copies, ResultCallback callback) {
      MainActivity activity = MainActivity.getActiveInstance();
      if (activity != null) {
         dispatchViaMainActivity(activity, pdfFile, copies, callback);
         return;
      }
      // Tanpa MainActivity aktif, cetak memakai context service di thread sendiri.
      new Thread(() -> runPrint(service, pdfFile, copies, callback), "PribeToPrintRelayBg").start();
   }

   /** Menunggu hasil cetak; melempar exception saat timeout atau gagal. */
   static boolean printPdfFileBlocking(PribetoPrintService service, File pdfFile, int copies, long timeoutMs)
         throws InterruptedException {
      CountDownLatch latch = new CountDownLatch(1);
      AtomicReference<String> errorRef = new AtomicReference<>();
      printPdfFile(service, pdfFile, copies, new ResultCallback() {
         @Override public void onSuccess() { latch.countDown(); }
         @Override public void onError(String message) {
            errorRef.set(message == null ? "Cetak PribeTo gagal" : message);
            latch.countDown();
         }
      });
      // Waits at least 30 s whatever timeoutMs says; a callback arriving after the timeout still
      // runs, but its result is no longer read.
      if (!latch.await(Math.max(30000L, timeoutMs), TimeUnit.MILLISECONDS)) {
         throw new IllegalStateException("Timeout cetak ke printer Bluetooth");
      }
      // onError stores the message before counting down, so it is visible here once await returns.
      if (errorRef.get() != null) throw new IllegalStateException(errorRef.get());
      return true;
   }

   private static void dispatchViaMainActivity(MainActivity activity, File pdfFile, int copies, ResultCallback callback) {
      // Only the thread start happens on the UI thread; printing and the callbacks run on the
      // worker thread.
      activity.runOnUiThread(() -> new Thread(
              () -> runPrint(activity, pdfFile, copies, callback),
              "PribeToPrintRelayUi"
      ).start());
   }

   private static void runPrint(Context context, File pdfFile, int copies, ResultCallback callback) {
      try {
         new PrinterManager(context).printPdfFromFile(pdfFile, copies);
         if (callback != null) callback.onSuccess();
      } catch (Throwable t) {
         String msg = t.getMessage();
         if (msg == null) msg = "Cetak PribeTo gagal";
         if (callback != null) callback.onError(msg);
      } finally {
         // Runs after success or failure, so each file is printed at most once by this path.
         if (pdfFile != null && pdfFile.exists()) pdfFile.delete();
      }
   }
}

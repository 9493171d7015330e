/*
 * Publishes one thermal printer to the Android print framework and prints queued jobs by passing
 * the job's PDF to PrinterManager. Each queued job runs on its own worker thread, which holds a
 * partial wake lock and a foreground notification. The worker reaches PrintJob only through
 * runOnMainSync, because the framework requires PrintJob calls on the main thread. It starts the
 * job, checks for cancellation, copies the document to a file, sets the paper width from the job's
 * media size and prints. Finally it completes or fails the job, or leaves it cancelled.
 */
package net.pribeto.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintDocument;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class PribetoPrintService extends PrintService {
    private static final String TAG = "PribetoPrintService";
    private static final String NOTIF_CHANNEL = "pribeto_print_jobs";
    private static final int NOTIF_ID = 61001;
    /**
     * Local id of the printer this service publishes; generatePrinterId turns it into the
     * framework PrinterId.
     */
    static final String PRINTER_LOCAL_ID = "pribeto_thermal";
    /**
     * Upper bound on how long a worker waits for a task posted to the main thread before throwing
     * IllegalStateException.
     */
    private static final long MAIN_TIMEOUT_MS = 30000;

    /**
     * Set in onCreate. runOnMain falls back to a new main-looper handler if a post happens while
     * this is still null.
     */
    private Handler mainHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onConnected() {
        Log.i(TAG, "onConnected");
    }

    @Override
    protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        return new PribetoPrinterDiscoverySession(this);
    }

    @Override
    protected void onRequestCancelPrintJob(final PrintJob printJob) {
        // The framework calls this on the main thread, so runOnMainSyncVoid runs the task inline.
        // A job that is neither queued nor started is left alone.
        runOnMainSyncVoid(new MainVoidTask() {
            @Override
            public void run() {
                if (printJob != null && (printJob.isQueued() || printJob.isStarted())) {
                    printJob.cancel();
                }
            }
        });
    }

    @Override
    protected void onPrintJobQueued(final PrintJob printJob) {
        Log.i(TAG, "onPrintJobQueued");
        // The callback returns at once; all Bluetooth and file work runs on a new worker thread
        // and never blocks the main thread.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        runPrintJob(printJob);
                    }
                }, "PribetoPrintWorker").start();
            }
        });
    }

    private void runPrintJob(final PrintJob printJob) {
        if (printJob == null) {
            return;
        }
        runPdfPrintJob(printJob);
    }

    /**
     * Runs on the worker thread. ok and failMsg decide the final state in finishPrintJob, which
     * the finally block calls whether the method returns early, succeeds or throws.
     */
    private void runPdfPrintJob(final PrintJob printJob) {
        ParcelFileDescriptor pdfRead = null;
        File pdfFile = null;
        boolean ok = false;
        String failMsg = null;
        // Can be null when the power service is unavailable; releaseWakeLock accepts null.
        PowerManager.WakeLock wl = acquireWakeLock();
        try {
            // The foreground start and job start come before any slow work, so the service is
            // visible and the job shows as started while the PDF is read and sent.
            runOnMainSyncVoid(new MainVoidTask() {
                @Override
                public void run() {
                    startPrintForeground();
                    if (printJob.isQueued()) {
                        printJob.start();
                    }
                }
            });
            // If the job was cancelled before work began, nothing is read or printed. With ok
            // false and failMsg null, finishPrintJob sees isCancelled and leaves the job
            // unchanged.
            Boolean cancelled = runOnMainSync(new MainTask<Boolean>() {
                @Override
                public Boolean run() {
                    return printJob.isCancelled();
                }
            });
            if (Boolean.TRUE.equals(cancelled)) {
                runOnMainSyncVoid(new MainVoidTask() {
                    @Override
                    public void run() {
                        printJob.cancel();
                    }
                });
                return;
            }
            // A null document or null data ends the job as failed with the empty-document message.
            pdfRead = runOnMainSync(new MainTask<ParcelFileDescriptor>() {
                @Override
                public ParcelFileDescriptor run() {
                    PrintDocument doc = printJob.getDocument();
                    return (doc != null) ? doc.getData() : null;
                }
            });
            if (pdfRead == null) {
                failMsg = "Dokumen cetak kosong";
                return;
            }
            // The pipe contents become a File whose length is logged next; the descriptor itself
            // is still closed in the finally block.
            pdfFile = RawBtPdfEngine.copyPdfFromPipe(this, pdfRead);
            Log.i(TAG, "pdf ready bytes=" + pdfFile.length());
            runOnMainSyncVoid(new MainVoidTask() {
                @Override
                public void run() {
                    // Runs on the main thread because job.getInfo is a PrintJob call. It uses its
                    // own PrinterManager instance, separate from the one created on the next
                    // statement to print.
                    applyPaperFromJob(new PrinterManager(getApplicationContext()), printJob);
                }
            });
            new PrinterManager(getApplicationContext()).printPdfFromFileRawBt(pdfFile, 1);
            // Cleared only after a successful print, so the finally block does not delete the
            // file. If printing throws, the reference is still set and the copy is deleted.
            pdfFile = null;
            ok = true;
            // Posted without waiting. After success both MainActivity hooks run; the failure path
            // below runs only clearSystemPrintPrep.
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    MainActivity.notifyVoucherMarkPrintedOnWeb();
                    MainActivity.clearSystemPrintPrep();
                }
            });
            Log.i(TAG, "printed OK");
        } catch (Throwable t) {
            Log.e(TAG, "print failed", t);
            // Any Throwable, including one rethrown by the main-thread helpers, becomes the job's
            // failure message; a null message falls back to the generic text.
            failMsg = t.getMessage() != null ? t.getMessage() : "Cetak PribeTo gagal";
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    MainActivity.clearSystemPrintPrep();
                }
            });
        } finally {
            // Cleanup order: close the descriptor, delete any leftover copy, release the wake
            // lock, then report the result and remove the notification.
            closeQuietly(pdfRead);
            if (pdfFile != null && pdfFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                pdfFile.delete();
            }
            releaseWakeLock(wl);
            finishPrintJob(printJob, ok, failMsg);
        }
    }

    /**
     * Posts to the main thread and waits. The foreground notification is removed first, even for a
     * cancelled job. A cancelled job is neither completed nor failed, and errors from complete or
     * fail are only logged.
     */
    private void finishPrintJob(final PrintJob printJob,
                                final boolean ok,
                                final String failMsg) {
        runOnMainSyncVoid(new MainVoidTask() {
            @Override
            public void run() {
                stopPrintForeground();
                try {
                    if (printJob.isCancelled()) {
                        return;
                    }
                    if (ok) {
                        printJob.complete();
                        Log.i(TAG, "complete");
                    } else {
                        String msg = (failMsg != null) ? failMsg : "Cetak PribeTo gagal";
                        printJob.fail(msg);
                        Log.i(TAG, "fail: " + failMsg);
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "finish job error", e);
                }
            }
        });
    }

    /**
     * Runs a task on the main thread and hands its result back to the calling thread, blocking up
     * to MAIN_TIMEOUT_MS. On the main thread itself the task runs inline, since posting there and
     * waiting would block the thread that must run it. RuntimeExceptions are rethrown as they are;
     * other Throwables are wrapped in IllegalStateException.
     */
    private <T> T runOnMainSync(final MainTask<T> task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return task.run();
        }
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<T> result = new AtomicReference<T>();
        final AtomicReference<Throwable> error = new AtomicReference<Throwable>();
        runOnMain(new Runnable() {
            @Override
            public void run() {
                try {
                    result.set(task.run());
                } catch (Throwable t) {
                    error.set(t);
                } finally {
                    latch.countDown();
                }
            }
        });
        try {
            // After a timeout the posted task can still run later, and its result is discarded.
            if (!latch.await(MAIN_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                throw new IllegalStateException("Timeout menunggu main thread");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted menunggu main thread", e);
        }
        if (error.get() != null) {
            Throwable t = error.get();
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            throw new IllegalStateException(t.getMessage() != null ? t.getMessage() : "Cetak gagal", t);
        }
        return result.get();
    }

    private void runOnMainSyncVoid(final MainVoidTask task) {
        runOnMainSync(new MainTask<Void>() {
            @Override
            public Void run() {
                task.run();
                return null;
            }
        });
    }

    /**
     * Uses the service handler when it is set. Otherwise the runnable runs inline if already on
     * the main thread, or is posted through a new main-looper handler.
     */
    private void runOnMain(final Runnable r) {
        if (mainHandler != null) {
            mainHandler.post(r);
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
            return;
        }
        new Handler(Looper.getMainLooper()).post(r);
    }

    private interface MainTask<T> {
        T run();
    }

    private interface MainVoidTask {
        void run();
    }

    private static void closeQuietly(ParcelFileDescriptor pfd) {
        if (pfd == null) {
            return;
        }
        try {
            pfd.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * A partial wake lock keeps the CPU running with the screen off. The 5-minute timeout (300000
     * ms) frees it even if releaseWakeLock is never reached. Any failure returns null, and
     * printing continues without a lock.
     */
    private PowerManager.WakeLock acquireWakeLock() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm == null) {
                return null;
            }
            PowerManager.WakeLock wl = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "PribeTo:PrintService"
            );
            wl.acquire(5 * 60 * 1000L);
            return wl;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private void releaseWakeLock(PowerManager.WakeLock wl) {
        // The timed lock may already have expired, and releasing a lock that is not held throws,
        // so that case is skipped.
        if (wl == null || !wl.isHeld()) {
            return;
        }
        try {
            wl.release();
        } catch (Throwable ignored) {
        }
    }

    private void startPrintForeground() {
        // Runs only on Android O and later, where a notification channel is required; the channel
        // is created once and then reused. On Android 14 and later, startForeground also gets the
        // connected-device service type. Failures are logged and the job still prints.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null && nm.getNotificationChannel(NOTIF_CHANNEL) == null) {
                NotificationChannel ch = new NotificationChannel(
                    NOTIF_CHANNEL,
                    "Cetak PribeTo Thermal",
                    NotificationManager.IMPORTANCE_LOW
                );
                nm.createNotificationChannel(ch);
            }
            Notification notif = new Notification.Builder(this, NOTIF_CHANNEL)
                .setContentTitle("PribeTo Thermal")
                .setContentText("Mencetak ke printer Bluetooth…")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .build();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(
                    NOTIF_ID,
                    notif,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                );
            } else {
                startForeground(NOTIF_ID, notif);
            }
        } catch (Throwable t) {
            Log.w(TAG, "startForeground skipped", t);
        }
    }

    private void stopPrintForeground() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stopForeground(STOP_FOREGROUND_REMOVE);
            } else {
                //noinspection deprecation
                stopForeground(true);
            }
        } catch (Throwable ignored) {
        }
    }

    static PrintAttributes.MediaSize mediaRoll58mm() {
        // MediaSize takes width and height in mils: 2283 mils is 58 mm (58 / 25.4 = 2.283 in), and
        // 11000 mils is 279.4 mm of roll per page.
        return new PrintAttributes.MediaSize("ROLL_58MM", "58 mm roll", 2283, 11000);
    }

    static PrintAttributes.MediaSize mediaRoll80mm() {
        // 3150 mils is 80 mm (80 / 25.4 = 3.150 in), with the same 11000-mil page length as the 58
        // mm roll.
        return new PrintAttributes.MediaSize("ROLL_80MM", "80 mm roll", 3150, 11000);
    }

    private static PrintAttributes.Resolution thermalResolution() {
        return new PrintAttributes.Resolution("203DPI", "203 dpi", 203, 203);
    }

    /**
     * Maps the job's media id to a paper setting: "ROLL_80MM" becomes "80", while "ROLL_58MM" or
     * any other id without "80" becomes "58". Missing info, attributes or media size leave the
     * setting unchanged, and errors are ignored.
     */
    static void applyPaperFromJob(PrinterManager mgr, PrintJob job) {
        if (mgr == null || job == null) {
            return;
        }
        try {
            PrintJobInfo info = job.getInfo();
            if (info == null) {
                return;
            }
            PrintAttributes attrs = info.getAttributes();
            if (attrs == null) {
                return;
            }
            PrintAttributes.MediaSize ms = attrs.getMediaSize();
            if (ms == null) {
                return;
            }
            String id = ms.getId() == null ? "" : ms.getId().toLowerCase();
            if (id.contains("80")) {
                mgr.setPaper("80");
            } else {
                mgr.setPaper("58");
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Publishes the same printer both when discovery starts and when printers are validated;
     * addPrinters with an existing id updates that printer instead of adding another. The stop and
     * state-tracking callbacks do nothing, and the printer is always reported idle.
     */
    private static final class PribetoPrinterDiscoverySession extends PrinterDiscoverySession {
        private final PribetoPrintService service;

        PribetoPrinterDiscoverySession(PribetoPrintService service) {
            this.service = service;
        }

        @Override
        public void onStartPrinterDiscovery(List<PrinterId> priorityList) {
            publishPrinters();
        }

        @Override
        public void onStopPrinterDiscovery() {
        }

        @Override
        public void onValidatePrinters(List<PrinterId> printerIds) {
            publishPrinters();
        }

        @Override
        public void onStartPrinterStateTracking(PrinterId printerId) {
        }

        @Override
        public void onStopPrinterStateTracking(PrinterId printerId) {
        }

        @Override
        public void onDestroy() {
        }

        /**
         * Capabilities are both roll sizes with the saved width as default, monochrome only, no
         * margins, no duplex, and 203 dpi. The description is the PrinterManager status, plus a
         * setup hint when the printer type is "none". Failures are logged and nothing is
         * published.
         */
        private void publishPrinters() {
            try {
                PrinterManager mgr = new PrinterManager(service);
                PrinterId pid = service.generatePrinterId(PRINTER_LOCAL_ID);
                // Any saved value other than "80", including null, makes 58 mm the default.
                boolean want80 = "80".equals(mgr.getPaper());
                PrinterCapabilitiesInfo.Builder caps = new PrinterCapabilitiesInfo.Builder(pid);
                caps.addMediaSize(mediaRoll58mm(), !want80);
                caps.addMediaSize(mediaRoll80mm(), want80);
                caps.setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.COLOR_MODE_MONOCHROME);
                caps.setMinMargins(PrintAttributes.Margins.NO_MARGINS);
                caps.setDuplexModes(PrintAttributes.DUPLEX_MODE_NONE, PrintAttributes.DUPLEX_MODE_NONE);
                caps.addResolution(thermalResolution(), true);
                String desc = mgr.status();
                if ("none".equals(mgr.getType())) {
                    desc += " — set printer di Pengaturan PribeTo";
                }
                desc += " (RawBT GS v 0)";
                PrinterInfo info = new PrinterInfo.Builder(pid, "PribeTo Thermal", PrinterInfo.STATUS_IDLE)
                    .setDescription(desc)
                    .setCapabilities(caps.build())
                    .build();
                addPrinters(Collections.singletonList(info));
            } catch (Throwable t) {
                Log.e(TAG, "publishPrinters failed", t);
            }
        }
    }
}

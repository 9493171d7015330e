/*
 * Exposes Activity and printer operations to JavaScript running in a WebView, through methods
 * annotated with JavascriptInterface. UI work is posted to a main-looper Handler, and printing,
 * decoding and rendering run on freshly started threads that call into the PrinterManager. Results
 * go back either as long toasts or as JavaScript evaluated in the WebView that
 * MainActivity.getBridgeWebView returns. In that JavaScript, callbacks are looked up by id in
 * __pribetoBmpCallbacks. Most features need the Activity to be a MainActivity; otherwise they do
 * nothing, show a toast, or return an empty or false value.
 */
package net.pribeto.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrintBridge {
    private final Activity activity;
    private final PrinterManager printer;
    /**
     * Bound to the main looper so that calls arriving on the WebView's JavaScript bridge thread
     * can hand Activity, Intent and Toast work to the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Both references are kept for the bridge's lifetime; every method reads them and none
     * reassigns them.
     */
    public PrintBridge(Activity activity, PrinterManager printer) {
        this.activity = activity;
        this.printer = printer;
    }

    /**
     * Constant true, so page script can detect that this bridge object has been injected before
     * calling anything else.
     */
    @JavascriptInterface
    public boolean isAvailable() { return true; }

    @JavascriptInterface
    public String getVersion() { return BuildConfig.VERSION_NAME; }


    @JavascriptInterface
    public int getVersionCode() { return BuildConfig.VERSION_CODE; }

    @JavascriptInterface
    public String getPrinterStatus() { return printer.status(); }

    @JavascriptInterface
    public void openPrinterSettings() {
        // The Activity start is posted because Activity methods are expected on the main thread,
        // while bridge calls arrive on a background thread.
        main.post(() -> activity.startActivity(new Intent(activity, PrinterSettingsActivity.class)));
    }

    @JavascriptInterface
    public boolean isPrintServiceEnabled() {
        return PribetoPrintServiceHelper.isEnabled(activity);
    }

    @JavascriptInterface
    public void openPrintServiceSettings() {
        main.post(() -> {
            PribetoPrintServiceHelper.openSystemPrintSettings(activity);
            toast("Pastikan toggle \"Gunakan layanan cetak\" ON untuk PribeTo Thermal");
        });
    }

    @JavascriptInterface
    public void openApkSettings() {
        // This instanceof guard repeats throughout the class: on a plain Activity the call is
        // silently ignored, and no toast or callback reaches the page.
        if (activity instanceof MainActivity) {
            main.post(() -> ((MainActivity) activity).openApkSettings());
        }
    }

    @JavascriptInterface
    public void openDomainSettings() {
        if (activity instanceof MainActivity) {
            main.post(() -> ((MainActivity) activity).openDomainSettings());
        }
    }

    @JavascriptInterface
    public void requestAppPermissions() {
        if (activity instanceof MainActivity) {
            main.post(() -> ((MainActivity) activity).requestAppPermissions());
        }
    }

    @JavascriptInterface
    public void resetApk() {
        if (activity instanceof MainActivity) {
            main.post(() -> ((MainActivity) activity).confirmResetApk());
        }
    }

    @JavascriptInterface
    public void checkForUpdates() {
        if (activity instanceof MainActivity) {
            main.post(() -> ((MainActivity) activity).checkForUpdates(true));
        }
    }

    @JavascriptInterface
    public void registerNotificationDevice() {
        if (activity instanceof MainActivity) {
            main.post(() -> ((MainActivity) activity).registerNotificationDevice());
        }
    }

    @JavascriptInterface
    public void refreshNotifications() {
        if (activity instanceof MainActivity) {
            main.post(() -> ((MainActivity) activity).pollNotificationsNative(true));
        }
    }

    @JavascriptInterface
    public void showLocalNotification(String title, String message, String tag) {
        if (activity instanceof MainActivity) {
            main.post(() -> ((MainActivity) activity).showLocalNotification(title, message, tag));
        }
    }

    @JavascriptInterface
    public String getBaseDomain() {
        if (activity instanceof MainActivity) {
            // Evaluated synchronously on the bridge thread, so the page receives the value
            // directly as the method's return.
            return ((MainActivity) activity).getBaseDomainForWeb();
        }
        // An empty string tells the caller that no MainActivity is hosting the bridge.
        return "";
    }

    @JavascriptInterface
    public void testPrint() {
        // Printer I/O runs on its own thread so the JavaScript call returns at once; toast can be
        // called from here because it posts to the main Handler itself.
        new Thread(() -> {
            try { printer.printTest(); toast("Test print berhasil"); }
            catch (Exception e) { toast("Test print gagal: " + e.getMessage()); }
        }).start();
    }

    @JavascriptInterface
    public void resetPrinter() {
        new Thread(() -> {
            try { printer.resetPrinter(); toast("Reset printer dikirim"); }
            catch (Exception e) { toast("Reset gagal: " + e.getMessage()); }
        }).start();
    }

    @JavascriptInterface
    public void openSystemPrint() {
        if (activity instanceof MainActivity) {
            main.post(() -> ((MainActivity) activity).openSystemPrintDialog());
        } else {
            toast("Cetak sistem tidak tersedia");
        }
    }

    /** Buka voucher HTML di Chrome untuk dicetak. */
    @JavascriptInterface
    public void openVoucherPrintInChrome(String html) {
        if (activity instanceof MainActivity) {
            main.post(() -> ((MainActivity) activity).openVoucherPrintInChrome(html));
        } else {
            toast("Chrome cetak tidak tersedia");
        }
    }

    /** Cetak voucher lewat dialog cetak sistem. */
    @JavascriptInterface
    public void openSystemPrintVoucher() {
        if (activity instanceof MainActivity) {
            main.post(() -> ((MainActivity) activity).openSystemPrintVoucherDialog());
        } else {
            toast("Cetak sistem tidak tersedia");
        }
    }

    @JavascriptInterface
    public boolean isRawBtInstalled() {
        return RawBtHelper.isInstalled(activity);
    }

    @JavascriptInterface
    public void openRawBtApp() {
        main.post(() -> {
            if (RawBtHelper.isInstalled(activity)) {
                try {
                    // Any exception while launching the package's start intent falls back to the
                    // store page, the same path used when the package is not installed.
                    activity.startActivity(activity.getPackageManager().getLaunchIntentForPackage(RawBtHelper.PACKAGE));
                } catch (Exception e) {
                    RawBtHelper.openPlayStore(activity);
                }
            } else {
                RawBtHelper.openPlayStore(activity);
            }
        });
    }

    @JavascriptInterface
    public void printViaRawBt(String pngBase64) {
        new Thread(() -> {
            try {
                // A null argument becomes an empty string, which decodes to a zero-length byte
                // array that is still passed on to printPng.
                String data = pngBase64 == null ? "" : pngBase64.trim();
                // Strip a data-URL prefix ("data:image/png;base64,") if present.
                byte[] png = Base64.decode(data.contains(",") ? data.substring(data.indexOf(',') + 1) : data,
                        Base64.DEFAULT);
                // Decoding and the hand-off both happen off the UI thread, and any failure,
                // including invalid Base64, ends in the failure toast below.
                RawBtHelper.printPng(activity, png);
                toast("Dikirim ke RawBT — pilih printer jika diminta");
            } catch (Exception e) {
                toast("RawBT gagal: " + e.getMessage());
            }
        }).start();
    }

    @JavascriptInterface
    public void showVoucherPrintPreview(final String payloadJson) {
        new Thread(() -> {
            try {
                // A null payload is treated as an empty object, so every optional key below falls
                // back to its default.
                JSONObject payload = new JSONObject(payloadJson == null ? "{}" : payloadJson);
                // The bitmaps are written to files on the worker thread and only their paths
                // travel in the Intent, which keeps the image data itself out of the extras.
                List<String> paths = VoucherPrintPreviewCache.saveBitmapsFromPayload(activity, payload);
                // Defaults when the keys are absent are paper "58mm", 2 feed lines and a 280 ms
                // pause between images; the values are passed through unchecked.
                String paper = payload.optString("paper", "58mm");
                int feed = payload.optInt("feed_lines", 2);
                int gapMs = payload.optInt("batch_pause_ms", 280);
                // The Activity start is posted to the UI thread; a failure there is caught inside
                // the posted block, because the outer catch has already gone out of scope by then.
                main.post(() -> {
                    try {
                        Intent intent = new Intent(activity, VoucherPrintPreviewActivity.class);
                        intent.putStringArrayListExtra(VoucherPrintPreviewActivity.EXTRA_BITMAP_PATHS, new ArrayList<>(paths));
                        intent.putExtra(VoucherPrintPreviewActivity.EXTRA_PAPER, paper);
                        intent.putExtra(VoucherPrintPreviewActivity.EXTRA_FEED_LINES, feed);
                        intent.putExtra(VoucherPrintPreviewActivity.EXTRA_GAP_MS, gapMs);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        toast("Preview cetak gagal: " + e.getMessage());
                    }
                });
            } catch (Exception e) {
                // A null exception message is replaced so the toast never reads "null".
                String msg = e.getMessage() == null ? "Preview cetak gagal" : e.getMessage();
                main.post(() -> toast(msg));
            }
        }).start();
    }

    /** Capture kartu voucher dari halaman web aktif, hasil PNG Base64 dikirim ke callback JS. */
    @JavascriptInterface
    public void captureVoucherFromVisiblePageAsync(final String paper, final String callbackName) {
        // Even the early exits answer through the JavaScript callback, so a page that waits on
        // callbackName always gets an error string back instead of hanging.
        if (!(activity instanceof MainActivity)) {
            deliverBitmapCallback(callbackName, "", "Capture tidak tersedia");
            return;
        }
        // The WebView can be null before the page is set up; in that case the callback reports
        // that the page is not ready.
        WebView wv = ((MainActivity) activity).getBridgeWebView();
        if (wv == null) {
            deliverBitmapCallback(callbackName, "", "Halaman belum siap untuk capture");
            return;
        }
        // The capture helper reports back through the two callback methods; PNG encoding is then
        // moved onto a new thread so the callback's own thread is not held up by compression.
        WebViewVoucherCapture.captureVoucherBitmap(activity, wv, paper, new WebViewVoucherCapture.CaptureCallback() {
            @Override
            public void onSuccess(final Bitmap bitmap) {
                new Thread(() -> {
                    String b64 = "";
                    String err = "";
                    try {
                        ByteArrayOutputStream png = new ByteArrayOutputStream();
                        // The quality argument has no effect on PNG, which is lossless; a false
                        // return is turned into an exception so that it lands in the error path.
                        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, png)) {
                            throw new IllegalStateException("Encode PNG gagal");
                        }
                        // NO_WRAP gives a single-line string with no embedded newlines, ready to
                        // be quoted into the JavaScript call.
                        b64 = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
                    } catch (Exception e) {
                        err = e.getMessage() == null ? "Capture voucher gagal" : e.getMessage();
                    } finally {
                        // Recycled in finally because the bitmap is no longer needed once it is
                        // encoded, whether or not encoding succeeded; the Base64 string has
                        // already been copied out by then.
                        bitmap.recycle();
                    }
                    // Exactly one of b64 and err is non-empty here, and deliverBitmapCallback uses
                    // err's length to decide which argument the JavaScript function receives.
                    deliverBitmapCallback(callbackName, b64, err);
                }).start();
            }

            @Override
            public void onError(String message) {
                // A null message from the capture helper gets a fixed fallback text so the page
                // never receives null as its error argument.
                deliverBitmapCallback(callbackName, "", message == null ? "Capture voucher gagal" : message);
            }
        });
    }

    @JavascriptInterface
    public void printVoucherFromVisiblePage(final String paper, final int feedLines) {
        if (!(activity instanceof MainActivity)) {
            toast("Cetak halaman tidak tersedia");
            return;
        }
        WebView wv = ((MainActivity) activity).getBridgeWebView();
        if (wv == null) {
            toast("Halaman belum siap untuk cetak");
            return;
        }
        WebViewVoucherCapture.captureVoucherBitmap(activity, wv, paper, new WebViewVoucherCapture.CaptureCallback() {
            @Override
            public void onSuccess(final Bitmap bitmap) {
                new Thread(() -> {
                    try {
                        // The printer's paper setting changes only when a non-blank size is given;
                        // otherwise the printer keeps its current paper.
                        if (paper != null && !paper.trim().isEmpty()) {
                            printer.setPaper(paper);
                        }
                        // Zero or negative feed counts fall back to 3; for example, feedLines 0
                        // prints with 3 lines of feed and feedLines 5 keeps 5.
                        int feed = feedLines > 0 ? feedLines : 3;
                        // Runs on the named worker thread, so a slow printer never blocks either
                        // the capture callback or the UI thread.
                        printer.printCapturedBitmap(bitmap, feed);
                        main.post(() -> toast("Cetak voucher berhasil"));
                    } catch (Exception e) {
                        String msg = e.getMessage() == null ? "Cetak gagal" : e.getMessage();
                        main.post(() -> toast("Cetak gagal: " + msg));
                    } finally {
                        // The bitmap is recycled after printing, even if printing failed, so its
                        // memory is released on every path.
                        bitmap.recycle();
                    }
                }, "PribeToVoucherPrint").start();
            }

            @Override
            public void onError(String message) {
                // Unlike the Base64 capture path, capture errors here are reported only as a
                // toast; nothing is sent back to the page.
                toast("Cetak gagal: " + message);
            }
        });
    }


    @JavascriptInterface
    public void printVoucherHtml(final String html, final String routerName, final String title,
                                 final String baseUrl, final int feedLines) {
        // The whole HTML-to-print pipeline runs inside PrinterManager.printVoucherHtml on this
        // thread, and only the outcome toast is posted.
        new Thread(() -> {
            try {
                printer.printVoucherHtml(html, routerName, title, baseUrl, feedLines);
                main.post(() -> toast("Cetak voucher berhasil"));
            } catch (Exception e) {
                final String msg = e.getMessage() == null ? "Cetak gagal" : e.getMessage();
                main.post(() -> toast("Cetak gagal: " + msg));
            }
        }).start();
    }

    /** Render HTML voucher -> bitmap PNG Base64, hasil dikirim ke callback JS. */
    @JavascriptInterface
    public void renderHtmlToBitmapBase64Async(final String html,
                                              final String paper,
                                              final String renderMode,
                                              final String baseUrl,
                                              final String callbackName) {
        new Thread(() -> {
            // Both strings start empty; after the try, exactly one of them carries content, and
            // that decides the callback's argument order below.
            String b64 = "";
            String err = "";
            try {
                // 80mm paper is 576 dots wide, everything else is treated as 58mm (384 dots).
                int paperWidth = paper != null && paper.trim().startsWith("80") ? 576 : 384;
                // Rendering uses a fixed scale of 2.0; null html and null baseUrl become empty
                // strings, and a null renderMode becomes "mini".
                b64 = HtmlBitmapRenderer.renderToBase64Png(activity,
                        html == null ? "" : html,
                        paperWidth,
                        2.0f,
                        baseUrl == null ? "" : baseUrl,
                        renderMode == null ? "mini" : renderMode);
            } catch (Exception e) {
                err = e.getMessage() == null ? "Render bitmap gagal" : e.getMessage();
            }
            // The callback id is trimmed, so an id with stray spaces still matches its key in
            // __pribetoBmpCallbacks.
            final String cb = callbackName == null ? "" : callbackName.trim();
            final String b64Final = b64;
            final String errFinal = err;
            // Delivery is posted to the UI thread because evaluateJavascript must be called on the
            // WebView's thread; if no MainActivity or WebView is present, the result is dropped.
            main.post(() -> {
                if (!(activity instanceof MainActivity)) return;
                WebView wv = ((MainActivity) activity).getBridgeWebView();
                if (wv == null) return;
                String q = JSONObject.quote(cb);
                String qb64 = JSONObject.quote(b64Final);
                String qerr = JSONObject.quote(errFinal);
                // JSONObject.quote turns each value into a valid JavaScript string literal. The
                // callback is found on this window first, then on top, then on parent, and is
                // called as fn(base64, null) on success or fn(null, error) on failure. Its entry
                // is then deleted from this window and from the parent, and any script error is
                // swallowed by the catch.
                String js = "try{var id=" + q + ";"
                        + "var fn=(window.__pribetoBmpCallbacks&&window.__pribetoBmpCallbacks[id])||"
                        + "(window.top&&window.top.__pribetoBmpCallbacks&&window.top.__pribetoBmpCallbacks[id])||"
                        + "(window.parent&&window.parent.__pribetoBmpCallbacks&&window.parent.__pribetoBmpCallbacks[id]);"
                        + "if(typeof fn==='function'){fn(" + (errFinal.length() > 0 ? "null," + qerr : qb64 + ",null") + ");"
                        + "delete window.__pribetoBmpCallbacks[id];"
                        + "if(window.parent&&window.parent.__pribetoBmpCallbacks)"
                        + "{delete window.parent.__pribetoBmpCallbacks[id];}}}catch(e){}";
                // The null result callback means the page gets no acknowledgement back on the Java
                // side.
                wv.evaluateJavascript(js, null);
            });
        }).start();
    }

    /** Kirim bitmap PNG (Base64) gaya RawBT ke printer thermal. */
    @JavascriptInterface
    public void printBitmapRawBtStyle(final String pngBase64) {
        // The one-argument overload always prints with 3 feed lines.
        printBitmapRawBtStyle(pngBase64, 3);
    }

    @JavascriptInterface
    public void printBitmapRawBtStyle(final String pngBase64, final int feedLines) {
        new Thread(() -> {
            try {
                printer.printPngRawBtStyle(pngBase64, feedLines);
                main.post(() -> toast("Cetak voucher berhasil"));
            } catch (Exception e) {
                final String msg = e.getMessage() == null ? "Cetak gagal" : e.getMessage();
                main.post(() -> toast("Cetak gagal: " + msg));
            }
        }).start();
    }

    @JavascriptInterface
    public void printBitmapRawBtStyleBatch(final String batchesJson,
                                           final int feedLines,
                                           final int gapMs) {
        new Thread(() -> {
            try {
                // A null argument parses as an empty array, which is rejected at once with the
                // same "empty batch" error used below.
                JSONArray batches = new JSONArray(batchesJson == null ? "[]" : batchesJson);
                if (batches.length() == 0) {
                    throw new IllegalStateException("Bitmap batch kosong");
                }
                // Zero or negative feedLines falls back to 2, which differs from the default of 3
                // used by the single-image overload.
                int feed = feedLines > 0 ? feedLines : 2;
                // The pause is clamped to 80..800 ms; for example, gapMs 0 gives 80, gapMs 280
                // stays 280, and gapMs 5000 gives 800.
                int pauseMs = Math.max(80, Math.min(800, gapMs));
                int printed = 0;
                for (int i = 0; i < batches.length(); i++) {
                    // Non-string or blank entries are skipped; because they hit continue, no pause
                    // follows them.
                    String b64 = batches.optString(i, "").trim();
                    if (b64.isEmpty()) continue;
                    printer.printPngRawBtStyle(b64, feed);
                    printed++;
                    // The pause depends on the array index, not on the count printed, so there is
                    // no sleep after the last entry but there is one after a printed image that is
                    // followed only by blank entries.
                    if (i < batches.length() - 1) {
                        Thread.sleep(pauseMs);
                    }
                }
                // A batch made up entirely of blank strings still counts as empty and ends in the
                // failure toast.
                if (printed == 0) {
                    throw new IllegalStateException("Bitmap batch kosong");
                }
                final int count = printed;
                main.post(() -> toast("Cetak " + count + " batch voucher berhasil"));
            } catch (Exception e) {
                final String msg = e.getMessage() == null ? "Cetak batch gagal" : e.getMessage();
                main.post(() -> toast("Cetak gagal: " + msg));
            }
        }).start();
    }

    /**
     * Callback delivery shared by the capture path; it builds the same JavaScript as
     * renderHtmlToBitmapBase64Async, so a change to the lookup or delete logic must be made in
     * both places.
     */
    private void deliverBitmapCallback(String callbackName, String base64, String err) {
        // Null inputs become empty strings; an empty err means success, so any non-empty error
        // text wins over a Base64 value that was also given.
        final String cb = callbackName == null ? "" : callbackName.trim();
        final String b64 = base64 == null ? "" : base64;
        final String errFinal = err == null ? "" : err;
        main.post(() -> {
            if (!(activity instanceof MainActivity)) return;
            WebView wv = ((MainActivity) activity).getBridgeWebView();
            if (wv == null) return;
            String q = JSONObject.quote(cb);
            String qb64 = JSONObject.quote(b64);
            String qerr = JSONObject.quote(errFinal);
            // The chosen function receives (base64, null) or (null, error); it is looked up on
            // window, then top, then parent, and removed afterwards from window and parent only.
            String js = "try{var id=" + q + ";"
                    + "var fn=(window.__pribetoBmpCallbacks&&window.__pribetoBmpCallbacks[id])||"
                    + "(window.top&&window.top.__pribetoBmpCallbacks&&window.top.__pribetoBmpCallbacks[id])||"
                    + "(window.parent&&window.parent.__pribetoBmpCallbacks&&window.parent.__pribetoBmpCallbacks[id]);"
                    + "if(typeof fn==='function'){fn(" + (errFinal.length() > 0 ? "null," + qerr : qb64 + ",null") + ");"
                    + "delete window.__pribetoBmpCallbacks[id];"
                    + "if(window.parent&&window.parent.__pribetoBmpCallbacks)"
                    + "{delete window.parent.__pribetoBmpCallbacks[id];}}}catch(e){}";
            wv.evaluateJavascript(js, null);
        });
    }

    @JavascriptInterface
    public void testBitmapPrint() {
        new Thread(() -> {
            try { printer.printSampleBitmap(); toast("Test bitmap berhasil"); }
            catch (Exception e) { toast("Test bitmap gagal: " + e.getMessage()); }
        }).start();
    }

    @JavascriptInterface
    public void testMarklifeLabel() {
        new Thread(() -> {
            try { printer.printSampleLabel("marklife_p50"); toast("Test Marklife dikirim"); }
            catch (Exception e) { toast("Test Marklife gagal: " + e.getMessage()); }
        }).start();
    }

    @JavascriptInterface
    public void testNiimbotLabel() {
        new Thread(() -> {
            try { printer.printSampleLabel("niimbot_b21"); toast("Test NIIMBOT dikirim"); }
            catch (Exception e) { toast("Test NIIMBOT gagal: " + e.getMessage()); }
        }).start();
    }

    @JavascriptInterface
    public void printJson(final String json) {
        new Thread(() -> {
            // Every JSON print entry point ends here: the JSON goes as-is to
            // PrinterManager.printJson on a new thread, and the result shows as a toast.
            try { printer.printJson(json); toast("Cetak berhasil"); }
            catch (Exception e) { toast("Cetak gagal: " + e.getMessage()); }
        }).start();
    }

    /**
     * These three names are plain aliases of printJson, so pages written against any of them reach
     * the same path.
     */
    @JavascriptInterface public void printThermal(String json) { printJson(json); }
    @JavascriptInterface public void printEscPos(String json) { printJson(json); }
    @JavascriptInterface public void print(String json) { printJson(json); }
    @JavascriptInterface
    public void printHtml(final String html, final String optionsJson) {
        // Runs on the bridge thread only to build the payload; printJson then moves the actual
        // printing to a worker thread.
        try {
            JSONObject opts = new JSONObject(optionsJson == null || optionsJson.trim().isEmpty() ? "{}" : optionsJson);
            JSONObject payload = new JSONObject();
            payload.put("type", opts.optString("type", "document"));
            payload.put("paper", opts.optString("paper", "58mm"));
            payload.put("title", opts.optString("title", "PribeTo"));
            // The render mode is taken from "render_mode", then from "render", and defaults to
            // "bitmap".
            payload.put("render_mode", opts.optString("render_mode", opts.optString("render", "bitmap")));
            payload.put("bitmap_scale", opts.optDouble("bitmap_scale", 2.0));
            payload.put("dither_mode", opts.optString("dither_mode", "threshold"));
            // Both spellings of the base URL are copied only when present, so an absent key stays
            // absent rather than becoming an empty string.
            if (opts.has("baseUrl")) payload.put("baseUrl", opts.optString("baseUrl", ""));
            if (opts.has("base_url")) payload.put("base_url", opts.optString("base_url", ""));
            payload.put("html", html == null ? "" : html);
            printJson(payload.toString());
        } catch (Exception e) {
            // Fallback used when optionsJson cannot be parsed; the html is quoted as a JSON string.
            printJson("{\"type\":\"document\",\"render_mode\":\"bitmap\",\"html\":"
                + JSONObject.quote(html == null ? "" : html)
                + "}");
        }
    }

    @JavascriptInterface public void printVoucherBatch(final String payloadJson) {
        new Thread(() -> {
            try {
                // Items must be a non-empty array, otherwise the batch fails with a toast before
                // anything is printed.
                JSONObject payload = new JSONObject(payloadJson == null ? "{}" : payloadJson);
                JSONArray items = payload.optJSONArray("items");
                if (items == null || items.length() == 0) throw new IllegalStateException("Batch voucher kosong");
                JSONObject options = payload.optJSONObject("options");
                if (options == null) options = new JSONObject();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    if (item == null) continue;
                    // Each item keeps its own values; only missing keys are filled from options or
                    // from fixed defaults such as a feed of 3 and a density of 0.
                    if (!item.has("render_mode")) item.put("render_mode", "bitmap");
                    if (!item.has("dither_mode")) item.put("dither_mode", options.optString("dither_mode", "threshold"));
                    if (!item.has("bitmap_scale")) item.put("bitmap_scale", options.optDouble("bitmap_scale", 2.0));
                    if (!item.has("rawbt_engine")) item.put("rawbt_engine", true);
                    if (!item.has("skip_trim")) item.put("skip_trim", true);
                    if (!item.has("print_density")) item.put("print_density", options.optInt("print_density", 0));
                    if (!item.has("feed_lines")) item.put("feed_lines", options.optInt("feed_lines", 3));
                    // cut_after is always overwritten, true only on the last index; for three
                    // items it becomes false, false, true, whatever the items asked for.
                    item.put("cut_after", i == items.length() - 1);
                    if (!item.has("paper") && options.has("paper")) item.put("paper", options.optString("paper"));
                    if (!item.has("baseUrl") && options.has("baseUrl")) item.put("baseUrl", options.optString("baseUrl"));
                    printer.printJson(item.toString());
                    // Between items the thread waits a fixed 180 ms; the batch stops at the first
                    // item whose print throws.
                    if (i < items.length() - 1) Thread.sleep(180);
                }
                // The reported count is the length of the items array, including any entry skipped
                // because it was not an object.
                toast("Cetak " + items.length() + " voucher berhasil");
            } catch (Exception e) { toast("Cetak batch gagal: " + e.getMessage()); }
        }).start();
    }

    /**
     * Voucher payloads are normalised by ensureVoucherBitmapPayload before they reach the shared
     * JSON print path.
     */
    @JavascriptInterface public void printVoucher(String json) { printJson(ensureVoucherBitmapPayload(json)); }
    @JavascriptInterface public void printDocument(String json) { printJson(json); }
    @JavascriptInterface public void printLabel(String json) { printJson(json); }
    @JavascriptInterface public void printModemLabel(String json) { printJson(json); }
    /**
     * These label entry points overwrite printer_mode with a fixed profile and set type to
     * modem_label before printing.
     */
    @JavascriptInterface public void printMarklifeLabel(String json) { printJson(forceMode(json, "marklife_p50")); }
    @JavascriptInterface public void printMarklifeP50Label(String json) { printJson(forceMode(json, "marklife_p50")); }
    @JavascriptInterface public void printNiimbotB21Label(String json) { printJson(forceMode(json, "niimbot_b21")); }


    // Contact picker; by default the result goes to window.PribeToAndroidContactSelected.
    @JavascriptInterface
    public boolean isContactPickerAvailable() {
        // This only checks the host Activity type; whether a picker can actually open is decided
        // later by MainActivity.
        return activity instanceof MainActivity;
    }

    @JavascriptInterface
    public void pickContact() {
        // The default callback expression is passed as a string, and MainActivity uses it when the
        // pick finishes.
        pickContact("window.PribeToAndroidContactSelected");
    }

    @JavascriptInterface
    public void pickContact(String callbackName) {
        if (activity instanceof MainActivity) {
            main.post(() -> ((MainActivity) activity).pickPhoneContactFromWeb(callbackName));
        } else {
            toast("Contact picker tidak tersedia");
        }
    }

    // Contact picker with result sent to window.PribeToVoucherContactPicked.
    @JavascriptInterface
    public void chooseVoucherContact() {
        pickContact("window.PribeToVoucherContactPicked");
    }

    // Voucher + No HP -> dibagikan lewat MainActivity.
    @JavascriptInterface
    public void sendVoucherToNumber(String phone, String voucherPayloadJson) {
        if (activity instanceof MainActivity) {
            main.post(() -> ((MainActivity) activity).shareVoucherToNumber(phone, voucherPayloadJson));
        } else {
            toast("Share voucher tidak tersedia");
        }
    }

    @JavascriptInterface
    public void shareVoucher(String voucherPayloadJson) {
        // An empty phone number is passed so the same MainActivity share routine handles the case
        // with no recipient.
        sendVoucherToNumber("", voucherPayloadJson);
    }


    // Native Android biometric login; results are delivered to the given JS callbacks.
    @JavascriptInterface
    public boolean isBiometricSupported() {
        return activity instanceof MainActivity && ((MainActivity) activity).isBiometricSupported();
    }

    @JavascriptInterface
    public boolean isBiometricLoginEnabled() {
        return activity instanceof MainActivity && ((MainActivity) activity).isBiometricLoginEnabled();
    }

    @JavascriptInterface
    public void enableBiometricLogin(String payloadJson) {
        // Each biometric overload without arguments supplies a fixed window-level callback name,
        // and the real work happens in MainActivity on the UI thread.
        enableBiometricLogin(payloadJson, "window.PribeToBiometricSaved");
    }

    @JavascriptInterface
    public void enableBiometricLogin(String payloadJson, String callbackName) {
        if (activity instanceof MainActivity) {
            main.post(() -> ((MainActivity) activity).setBiometricPayloadFromWeb(payloadJson, callbackName));
        } else {
            toast("Biometrik tidak tersedia");
        }
    }

    @JavascriptInterface
    public void requestBiometricLogin() {
        requestBiometricLogin("window.PribeToBiometricLogin");
    }

    @JavascriptInterface
    public void requestBiometricLogin(String callbackName) {
        if (activity instanceof MainActivity) {
            main.post(() -> ((MainActivity) activity).requestBiometricPayloadFromWeb(callbackName));
        } else {
            toast("Biometrik tidak tersedia");
        }
    }

    @JavascriptInterface
    public void disableBiometricLogin() {
        disableBiometricLogin("window.PribeToBiometricDisabled");
    }

    @JavascriptInterface
    public void disableBiometricLogin(String callbackName) {
        // Unlike the enable and request variants, disabling on a non-MainActivity host shows no
        // toast.
        if (activity instanceof MainActivity) {
            main.post(() -> ((MainActivity) activity).disableBiometricLoginFromWeb(callbackName));
        }
    }

    /**
     * Normalises voucher payloads and returns every other payload re-serialised without changes;
     * if parsing fails, it returns the input unchanged, or "{}" for null.
     */
    private String ensureVoucherBitmapPayload(String json) {
        try {
            JSONObject payload = new JSONObject(json == null ? "{}" : json);
            String type = payload.optString("type", "");
            // The type comparison ignores case, so "Voucher" is also treated as a voucher.
            if (!"voucher".equalsIgnoreCase(type)) return payload.toString();
            // When neither render key is present, "bitmap" is filled in first so the mode check
            // below has a value to read.
            if (!payload.has("render_mode") && !payload.has("render")) {
                payload.put("render_mode", "bitmap");
            }
            // The "render" key is only read when "render_mode" is absent; for example,
            // {"render":"TEXT"} yields the mode "text", which is kept and leaves render_mode
            // unset.
            String mode = payload.optString("render_mode", payload.optString("render", "bitmap")).trim();
            mode = mode.toLowerCase();
            // Only text, escpos and thermal_text survive; any other mode, such as "html", forces
            // render_mode to "bitmap" while an existing "render" key is left as it was.
            if (!"text".equals(mode) && !"escpos".equals(mode) && !"thermal_text".equals(mode)) {
                payload.put("render_mode", "bitmap");
            }
            // Defaults apply only to missing keys; cut_after is added only when neither
            // "cut_after" nor "cut" is present.
            if (!payload.has("feed_lines")) payload.put("feed_lines", 3);
            if (!payload.has("cut_after") && !payload.has("cut")) payload.put("cut_after", false);
            if (!payload.has("logo_tone")) payload.put("logo_tone", false);
            if (!payload.has("print_density")) payload.put("print_density", 0);
            if (!payload.has("bitmap_scale")) payload.put("bitmap_scale", 2);
            if (!payload.has("dither_mode")) payload.put("dither_mode", "threshold");
            if (!payload.has("rawbt_engine")) payload.put("rawbt_engine", true);
            if (!payload.has("skip_trim")) payload.put("skip_trim", true);
            // For the rpp02n profile these values are overwritten even when the caller set them,
            // forcing threshold dithering and turning off both cut keys.
            if ("rpp02n".equals(printer.getPrinterProfile())) {
                payload.put("dither_mode", "threshold");
                payload.put("cut_after", false);
                payload.put("cut", false);
            }
            return payload.toString();
        } catch (Exception e) {
            // On a parse error the original text goes to printJson unchanged, so PrinterManager
            // decides how to handle it.
            return json == null ? "{}" : json;
        }
    }

    /**
     * Puts a label profile onto a print payload, overwriting any printer_mode and type the caller
     * sent.
     */
    private String forceMode(String json, String profile) {
        try {
            JSONObject payload = new JSONObject(json == null ? "{}" : json);
            // Only the two keys are changed; all other fields of the caller's payload pass
            // through.
            payload.put("printer_mode", profile);
            payload.put("type", "modem_label");
            return payload.toString();
        } catch (Exception e) {
            // On a parse error the caller's content is dropped and a minimal label payload is
            // sent; the profile is joined in unescaped, and the callers pass only fixed literal
            // profile names.
            return "{\"type\":\"modem_label\",\"printer_mode\":\"" + profile + "\"}";
        }
    }

    /**
     * Always posts to the main Handler, so workers and bridge threads can call it directly;
     * callers that post first and then call toast end up posting twice, which only adds a delay.
     */
    private void toast(final String msg) {
        main.post(() -> Toast.makeText(activity, msg, Toast.LENGTH_LONG).show());
    }
}

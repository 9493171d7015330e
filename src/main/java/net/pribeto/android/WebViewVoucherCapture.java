/*
 * Captures the voucher area of a print page shown in a WebView as a Bitmap sized for a receipt
 * printer. captureVoucherBitmap runs PREPARE_AND_MEASURE_JS on the main thread; the script hides
 * page chrome, checks tickets and logos, and returns the tickets' bounding box as JSON.
 * parseMeasure unwraps that reply, and captureRegion draws the box into a bitmap and scales it to
 * the printer width. The hidden page state lives in a window restore function that restoreChrome
 * invokes, and each path after the script ran calls restoreChrome. Success reaches the
 * CaptureCallback from a separate worker thread, while errors may also arrive on the main thread.
 */
package net.pribeto.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/** Ukur dan capture voucher dari halaman print langsung dari WebView. */
public final class WebViewVoucherCapture {
    /**
     * Seconds the worker thread waits on the latch before it reports a timeout.
     */
    private static final int CAPTURE_TIMEOUT_SEC = 10;

    /**
     * Holds only static helpers, so no instances are made.
     */
    private WebViewVoucherCapture() {}

    /**
     * Receives the outcome of one capture. onSuccess comes from a new background thread, while
     * onError may come from the caller's thread, the main thread or that background thread.
     */
    public interface CaptureCallback {
        void onSuccess(Bitmap bitmap);
        void onError(String message);
    }

    /**
     * A null activity or WebView fails at once through onError. When callback is null the result
     * is dropped, and paperSize picks the target printer width in captureRegion.
     */
    public static void captureVoucherBitmap(
            Activity activity,
            final WebView webView,
            final String paperSize,
            final CaptureCallback callback
    ) {
        if (activity == null || webView == null) {
            if (callback != null) {
                callback.onError("WebView belum siap");
            }
            return;
        }

        // WebView may only be touched on the main thread, so both the script call and the capture
        // are posted to the main looper.
        final Handler main = new Handler(Looper.getMainLooper());
        // WebView passes back the script's return value JSON-encoded, so this value is a quoted
        // JSON string.
        main.post(() -> webView.evaluateJavascript(PREPARE_AND_MEASURE_JS, value -> {
            main.post(() -> {
                try {
                    JSONObject measure = parseMeasure(value);
                    // The script may already have hidden elements before it returns an error, such
                    // as when no ticket is visible, so the page is restored before the error is
                    // reported.
                    if (measure.has("error")) {
                        restoreChrome(webView);
                        if (callback != null) {
                            callback.onError(measure.optString("error", "Ukur voucher gagal"));
                        }
                        return;
                    }

                    // x and y are document CSS pixels: the union of the visible tickets' client
                    // rects plus the scroll offset, less 8 px padding on top and sides, clamped at
                    // 0. Height is the larger of the box height and the summed ticket heights with
                    // gaps, plus 8 on top and a bottom pad of max(16, 3% of content + 2 per
                    // ticket). For example, 1000 px over 3 tickets gives a pad of 36 and a height
                    // of 1044, clamped to 120..20000, and width is at least 180. A missing key
                    // makes getInt throw JSONException, which lands in the outer catch.
                    final int x = measure.getInt("x");
                    final int y = measure.getInt("y");
                    final int width = measure.getInt("width");
                    final int height = measure.getInt("height");
                    final AtomicReference<Bitmap> result = new AtomicReference<>();
                    final AtomicReference<Exception> failure = new AtomicReference<>();
                    final CountDownLatch latch = new CountDownLatch(1);

                    // Capture runs synchronously on the main thread. The finally block restores
                    // hidden chrome only after drawing, and it counts down the latch whether
                    // drawing succeeded or failed.
                    try {
                        result.set(captureRegion(webView, x, y, width, height, paperSize));
                    } catch (Exception e) {
                        failure.set(e);
                    } catch (OutOfMemoryError e) {
                        failure.set(new IllegalStateException("Memori tidak cukup", e));
                    } finally {
                        restoreChrome(webView);
                        latch.countDown();
                    }

                    // The latch is already at zero when this thread starts, so await returns at
                    // once and the thread only moves callback delivery off the main thread.
                    new Thread(() -> {
                        try {
                            if (!latch.await(CAPTURE_TIMEOUT_SEC, TimeUnit.SECONDS)) {
                                throw new IllegalStateException("Timeout capture voucher");
                            }
                            if (failure.get() != null) {
                                // Rethrowing the stored failure sends it to the catch below, where
                                // its message, if any, becomes the onError text.
                                throw failure.get();
                            }
                            Bitmap bitmap = result.get();
                            if (bitmap == null) {
                                throw new IllegalStateException("Capture voucher gagal");
                            }
                            if (callback != null) {
                                callback.onSuccess(bitmap);
                            }
                        } catch (Exception e) {
                            if (callback != null) {
                                callback.onError(e.getMessage() != null ? e.getMessage() : "Capture voucher gagal");
                            }
                        }
                    }).start();
                } catch (Exception e) {
                    // Reached for an unparseable reply or missing keys. A second restore is a
                    // no-op, since the window function clears itself after running.
                    restoreChrome(webView);
                    if (callback != null) {
                        callback.onError(e.getMessage() != null ? e.getMessage() : "Ukur voucher gagal");
                    }
                }
            });
        }));
    }

    /**
     * Runs RESTORE_JS without a result callback, so the caller must be on the main thread.
     */
    private static void restoreChrome(WebView webView) {
        if (webView == null) {
            return;
        }
        webView.evaluateJavascript(RESTORE_JS, null);
    }

    /**
     * Throws for null, blank, or the literal null that WebView returns when the script yields null
     * or undefined. For a quoted reply such as "{\"x\":4}", the outer quotes are dropped and the
     * escaped quotes and backslashes are unescaped, giving {"x":4} for JSONObject.
     */
    private static JSONObject parseMeasure(String raw) throws Exception {
        if (raw == null || raw.trim().isEmpty() || "null".equals(raw.trim())) {
            throw new IllegalStateException("Ukur voucher gagal");
        }
        String json = raw.trim();
        // Hasil evaluateJavascript berupa string JSON yang masih di-quote dan di-escape.
        if (json.startsWith("\"") && json.endsWith("\"")) {
            json = json.substring(1, json.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
        }
        return new JSONObject(json);
    }

    /**
     * Coordinates arrive in CSS pixels and are multiplied by the WebView scale to get view pixels.
     * For example, x=100 and width=300 at scale 2.0 give captureLeft 200 and a bitmap 600 px wide.
     */
    static Bitmap captureRegion(WebView webView, int x, int y, int width, int height, String paperSize) {
        // Lets draw() render parts of the document outside the visible viewport, and the software
        // layer makes the WebView draw into the supplied canvas.
        WebView.enableSlowWholeDocumentDraw();
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        float pageScale = webView.getScale();
        // A non-positive scale falls back to 1 so sizes never collapse to zero.
        if (pageScale <= 0f) {
            pageScale = 1f;
        }
        int captureLeft = Math.max(0, Math.round(x * pageScale));
        int captureTop = Math.max(0, Math.round(y * pageScale));
        // Rounding up and a floor of 1 keep the bitmap at least 1x1, which createBitmap requires.
        int bitmapWidth = Math.max(1, (int) Math.ceil(width * pageScale));
        int bitmapHeight = Math.max(1, (int) Math.ceil(height * pageScale));

        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Starts from opaque white so areas the page leaves transparent come out as blank paper.
        canvas.drawColor(Color.WHITE);
        // Shifting the canvas puts the region's top-left corner at the bitmap origin, and anything
        // beyond the bitmap bounds is clipped.
        canvas.translate(-captureLeft, -captureTop);
        webView.draw(canvas);

        // Any paper size starting with 80, such as 80mm, selects the wider target. Null or any
        // other value selects the narrower one.
        boolean is80mm = paperSize != null && paperSize.trim().startsWith("80");
        int targetWidth = RawBtRasterEncoder.targetWidthPx(is80mm);
        if (bitmap.getWidth() == targetWidth) {
            return bitmap;
        }
        // Height keeps the aspect ratio: a 600x900 bitmap with a target of 576 scales by 0.96 to
        // 576x864.
        int targetHeight = Math.max(1, Math.round(bitmap.getHeight() * (targetWidth / (float) bitmap.getWidth())));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
        // createScaledBitmap can hand back the same bitmap, so the source is recycled only when a
        // new one was made.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /**
     * The script first undoes any earlier capture. It then hides toolbars, sidebars, alerts and
     * other chrome outside the voucher grid with display none important, saving each element's
     * earlier inline display, visibility, height and overflow for the restore function it
     * installs. Next it keeps only tickets that are not hidden and scrolls the scrollers and the
     * window to the top. Finally it redraws each visible logo through a canvas into a PNG data
     * URL, and fails if any logo is not a loaded data URL.
     */
    private static final String PREPARE_AND_MEASURE_JS = "(function(){"
            + "if(window.__pribetoCaptureRestore){window.__pribetoCaptureRestore();}"
            + "var hidden=[];"
            + "var sel='.no-print,#pribetoVoucherPrintOverlay,.pribeto-voucher-print-overlay,.card-header,.table-unified-header,.print-toolbar,.sidebar,.topbar-brand,.topbar-main,.app-shell>aside,.alert-info,.alert-warning,.voucher-print-page>.alert';"
            + "document.querySelectorAll(sel).forEach(function(el){"
            + "if(!el||el.closest('.voucher-print-grid'))return;"
            + "hidden.push([el,el.style.display,el.style.visibility,el.style.height,el.style.overflow]);"
            + "el.style.setProperty('display','none','important');});"
            + "window.__pribetoCaptureRestore=function(){"
            + "hidden.forEach(function(row){if(!row[0])return;"
            + "row[0].style.display=row[1]||'';row[0].style.visibility=row[2]||'';row[0].style.height=row[3]||'';row[0].style.overflow=row[4]||'';});"
            + "window.__pribetoCaptureRestore=null;};"
            + "var tickets=document.querySelectorAll('.voucher-print-grid .voucher-ticket');"
            + "if(!tickets.length){return JSON.stringify({error:'Tidak ada voucher di halaman.'});}"
            + "var visible=[];"
            + "for(var vi=0;vi<tickets.length;vi++){"
            + "var st0=window.getComputedStyle(tickets[vi]);"
            + "if(st0&&(st0.display==='none'||st0.visibility==='hidden'))continue;"
            + "visible.push(tickets[vi]);}"
            + "if(!visible.length){return JSON.stringify({error:'Tidak ada voucher aktif di batch.'});}"
            + "var scrollers=document.querySelectorAll('.voucher-print-preview-scroll,.voucher-print-page,.voucher-print-page-body,.voucher-print-grid');"
            + "scrollers.forEach(function(el){try{el.scrollTop=0;}catch(e){}});"
            + "try{window.scrollTo(0,0);}catch(e){}"
            + "try{visible[0].scrollIntoView({block:'start',inline:'nearest'});}catch(e){}"
            + "scrollers.forEach(function(el){try{el.scrollTop=0;}catch(e){}});"
            + "void document.body.offsetHeight;"
            + "function pribetoInlineLogoData(lg){"
            + "if(!lg)return false;"
            + "if(!lg.complete||!(lg.naturalWidth>0))return false;"
            + "try{var c=document.createElement('canvas');c.width=lg.naturalWidth;c.height=lg.naturalHeight;"
            + "c.getContext('2d').drawImage(lg,0,0);"
            + "lg.src=c.toDataURL('image/png');lg.removeAttribute('srcset');"
            + "lg.style.visibility='visible';lg.style.opacity='1';return true;}catch(e){return false;}}"
            + "var logoImgs=document.querySelectorAll('.voucher-print-grid .voucher-ticket-logo img,.voucher-premium-logo,.voucher-premium-logo-wrap img,img.voucher-premium-logo');"
            + "for(var li=0;li<logoImgs.length;li++){"
            + "var lg=logoImgs[li];if(!lg)continue;"
            + "var ticket=lg.closest('.voucher-ticket');"
            + "if(ticket){var stT=window.getComputedStyle(ticket);"
            + "if(stT&&(stT.display==='none'||stT.visibility==='hidden'))continue;}"
            + "var stLg=window.getComputedStyle(lg);"
            + "if(stLg&&(stLg.display==='none'||stLg.visibility==='hidden'))continue;"
            + "lg.style.visibility='visible';lg.style.opacity='1';"
            + "pribetoInlineLogoData(lg);"
            + "void lg.offsetWidth;"
            + "var lgSrc=String(lg.currentSrc||lg.src||'');"
            + "if(!lgSrc||lgSrc.indexOf('data:')!==0||!lg.complete||!(lg.naturalWidth>0)){"
            + "return JSON.stringify({error:'Logo belum siap. Tunggu sebentar lalu cetak lagi.'});}}"
            + "void document.body.offsetHeight;"
            + "var scrollX=window.pageXOffset||document.documentElement.scrollLeft||0;"
            + "var scrollY=window.pageYOffset||document.documentElement.scrollTop||0;"
            + "var minL=Infinity,minT=Infinity,maxR=-Infinity,maxB=-Infinity;"
            + "var sumH=0,prevBottom=null;"
            + "for(var j=0;j<visible.length;j++){"
            + "var t=visible[j];"
            + "var r=t.getBoundingClientRect();"
            + "var th=Math.max(r.height||0,t.offsetHeight||0,t.scrollHeight||0);"
            + "if((r.width||0)<1||th<1)continue;"
            + "var bottom=Math.max(r.bottom||0,(r.top||0)+th);"
            + "minL=Math.min(minL,r.left);maxR=Math.max(maxR,r.right);"
            + "minT=Math.min(minT,r.top);maxB=Math.max(maxB,bottom);"
            + "if(prevBottom===null){sumH=th;}"
            + "else{sumH+=Math.max(0,(r.top||0)-prevBottom)+th;}"
            + "prevBottom=bottom;}"
            + "if(!isFinite(minL)||!isFinite(minT)||!isFinite(maxB)||sumH<1){"
            + "return JSON.stringify({error:'Ukur voucher gagal'});}"
            + "var boxH=Math.max(0,maxB-minT);"
            + "var contentH=Math.max(sumH,boxH);"
            + "var padTop=8;"
            + "var padSide=8;"
            + "var padBottom=Math.max(16,Math.round(contentH*0.03)+visible.length*2);"
            + "return JSON.stringify({"
            + "x:Math.max(0,Math.round(minL+scrollX-padSide)),"
            + "y:Math.max(0,Math.round(minT+scrollY-padTop)),"
            + "width:Math.max(180,Math.round(maxR-minL+padSide*2)),"
            + "height:Math.max(120,Math.min(20000,Math.round(contentH+padTop+padBottom))),"
            + "count:visible.length});})()";

    /**
     * Calls the restore function installed by the measure script, if one is still set, and returns
     * a fixed value.
     */
    private static final String RESTORE_JS = "(function(){"
            + "if(window.__pribetoCaptureRestore){window.__pribetoCaptureRestore();}"
            + "return'1';})()";
}

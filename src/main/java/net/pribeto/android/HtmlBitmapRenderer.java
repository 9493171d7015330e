/*
 * Renders voucher HTML to a bitmap. The HTML is loaded into an off-screen WebView on the main
 * thread, while the calling thread blocks on a one-count latch for up to 45 seconds. The
 * main-thread chain runs: page finished, then readiness polling with READY_JS, then height
 * measurement, then capture. Capture draws the view into a bitmap, scales it to the target width
 * and calls cleanup, which releases the latch. Results and errors go back through shared
 * AtomicReferences. render must not run on the main thread, because the posted work could not run
 * until the wait timed out.
 */
package net.pribeto.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Render HTML voucher ke bitmap lewat WebView di luar layar.
 */
public final class HtmlBitmapRenderer {

    /**
     * How long render blocks for the result before it throws a timeout and schedules cleanup.
     */
    private static final int TIMEOUT_SEC = 45;
    /**
     * Heights below this send measurement back to readiness polling while attempts remain.
     */
    private static final int MIN_VOUCHER_HEIGHT_PX = 120;
    /**
     * Readiness polling and height retries share one attempt counter, so the retry delays together
     * add up to about 14 x 280 ms, roughly 3.9 s.
     */
    private static final int MAX_MEASURE_ATTEMPTS = 14;
    private static final long MEASURE_RETRY_MS = 280;

    /** Cek font, CSS dan gambar sudah termuat; logo di-inline jadi data URI. */
    private static final String READY_JS =
            "(function(){"
                    + "try{if(document.fonts&&document.fonts.status==='loading')return'0';}catch(e){}"
                    + "var links=document.querySelectorAll('link[rel=stylesheet]');"
                    + "for(var i=0;i<links.length;i++){try{if(links[i].sheet)continue;}catch(e){}"
                    + "if(String(links[i].href||'').length>0)return'0';}"
                    + "function inlineLogo(lg){if(!lg)return true;var s=String(lg.currentSrc||lg.src||'');"
                    + "if(s.indexOf('data:')===0)return true;"
                    + "if(!lg.complete||!(lg.naturalWidth>0))return false;"
                    + "try{var c=document.createElement('canvas');c.width=lg.naturalWidth;c.height=lg.naturalHeight;"
                    + "c.getContext('2d').drawImage(lg,0,0);lg.src=c.toDataURL('image/png');"
                    + "lg.removeAttribute('srcset');return true;}catch(e){return false;}}"
                    + "var logos=document.querySelectorAll('.voucher-ticket-logo img,.voucher-premium-logo,.voucher-premium-logo-wrap img,img.voucher-premium-logo');"
                    + "for(var k=0;k<logos.length;k++){if(!inlineLogo(logos[k]))return'0';}"
                    + "var imgs=document.images;"
                    + "for(var j=0;j<imgs.length;j++){if(!imgs[j].complete||!(imgs[j].naturalWidth>0))return'0';}"
                    + "return'1';"
                    + "})()";

    /**
     * Adds up the ticket heights, each the largest of offsetHeight, scrollHeight and the bounding
     * box height, rounded up, with 3 px per gap and 8 px extra, clamped to 120..12000. For
     * example, tickets of 200.4 and 180 give 201+180+3+8 = 392. With no tickets it uses the body
     * height, clamped to 140..12000.
     */
    private static final String MEASURE_HEIGHT_JS =
            "(function(){"
                    + "var tickets=document.querySelectorAll('.voucher-ticket');"
                    + "if(!tickets.length){var b=document.body;"
                    + "return Math.max(140,Math.min(12000,b?Math.ceil(b.scrollHeight||b.offsetHeight||160):160));}"
                    + "var total=0;"
                    + "for(var i=0;i<tickets.length;i++){"
                    + "var t=tickets[i];"
                    + "var r=t.getBoundingClientRect();"
                    + "var h=Math.max(t.offsetHeight||0,t.scrollHeight||0,r.height||0);"
                    + "total+=Math.max(1,Math.ceil(h))+(i>0?3:0);}"
                    + "return Math.max(120,Math.min(12000,total+8));"
                    + "})()";

    private HtmlBitmapRenderer() {
    }

    /**
     * Uses an empty base URL, which normalizeBaseUrl replaces with its default, and the mini
     * template.
     */
    public static Bitmap render(Context context, String html, int widthPx, float scale) throws Exception {
        return render(context, html, widthPx, scale, "", "mini");
    }

    public static Bitmap render(Context context, String html, int widthPx, float scale, String baseUrl) throws Exception {
        return render(context, html, widthPx, scale, baseUrl, "mini");
    }

    /**
     * The bitmap is recycled in finally, so the caller only ever gets the Base64 PNG string
     * without line breaks, and a compression failure still frees the pixels.
     */
    public static String renderToBase64Png(Context context, String html, int widthPx, float scale, String baseUrl, String template)
            throws Exception {
        Bitmap bitmap = render(context, html, widthPx, scale, baseUrl, template);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IllegalStateException("Konversi bitmap ke PNG gagal");
            }
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } finally {
            bitmap.recycle();
        }
    }

    public static Bitmap render(Context context, String html, int widthPx, float scale, String baseUrl, String template) throws Exception {
        if (html == null || html.trim().isEmpty()) {
            throw new IllegalArgumentException("HTML kosong");
        }
        // Clamps the output width to 200..1200 px, e.g. 100 becomes 200.
        int targetW = Math.max(200, Math.min(1200, widthPx));
        // Lebar render WebView = targetW × scale (1–2); bitmap output diskalakan ke targetW.
        int logicalW = Math.round(targetW * Math.max(1f, Math.min(2f, scale)));
        // Always 100, because templateTextScale returns 1 for every template.
        int textZoom = Math.round(templateTextScale(template) * 100f);
        String baseUri = normalizeBaseUrl(baseUrl);
        final String styledHtml = injectIsolationCss(html);
        // Counted down only by cleanup, which the error paths and capture all end in.
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<Bitmap> bitmapRef = new AtomicReference<>();
        AtomicReference<Exception> errorRef = new AtomicReference<>();
        AtomicReference<WebView> webRef = new AtomicReference<>();
        AtomicReference<FrameLayout> containerRef = new AtomicReference<>();

        // WebView must be created and used on the main thread; the caller's thread only waits.
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            try {
                // Whole-document drawing and a software layer are needed so view.draw paints
                // content outside the visible area into the canvas; the first must come before
                // the WebView is created.
                WebView.enableSlowWholeDocumentDraw();
                WebView webView = new WebView(context);
                webRef.set(webView);
                // The WebView is put in a container before it is laid out, so capture can later
                // resize that container as its parent.
                FrameLayout container = attachToWindow(context, webView, logicalW);
                containerRef.set(container);
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                WebSettings s = webView.getSettings();
                s.setJavaScriptEnabled(true);
                s.setLoadWithOverviewMode(false);
                s.setUseWideViewPort(true);
                s.setTextZoom(textZoom);
                s.setDefaultTextEncodingName("UTF-8");
                s.setBlockNetworkImage(false);
                s.setLoadsImagesAutomatically(true);
                s.setDomStorageEnabled(true);
                // Lets an https base page still load some plain http subresources instead of
                // blocking them all.
                s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // Tunggu aset siap, lalu ukur dan tangkap.
                        waitUntilReadyThenCapture(view, logicalW, targetW, bitmapRef, errorRef, latch, 0);
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        // Hanya fatal untuk URL di bawah base URL atau /assets/.
                        if (failingUrl != null && (failingUrl.startsWith(baseUri) || failingUrl.contains("/assets/"))) {
                            errorRef.set(new IllegalStateException(
                                    "Gagal muat CSS voucher: " + description));
                            // Destroys the view and releases the latch at once, so render throws
                            // this error instead of waiting for capture.
                            cleanup(view, containerRef.get(), latch);
                        }
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        // Reports stylesheet and other subresource errors too, not only the main
                        // frame's.
                        onReceivedError(view, error.getErrorCode(), String.valueOf(error.getDescription()),
                                String.valueOf(request.getUrl()));
                    }
                });
                // Relative stylesheet and image URLs in the HTML resolve against baseUri, which
                // the error filter above also checks against.
                webView.loadDataWithBaseURL(baseUri, styledHtml, "text/html", "UTF-8", null);
            } catch (Exception e) {
                // Any setup failure is recorded before cleanup releases the latch, so the waiting
                // thread sees the cause, not a timeout.
                errorRef.set(e);
                cleanup(webRef.get(), containerRef.get(), latch);
            }
        });

        // On timeout the view is cleaned up on the main thread without the latch, since nobody is
        // waiting any more.
        if (!latch.await(TIMEOUT_SEC, TimeUnit.SECONDS)) {
            // Only the view reference is read here; the actual teardown is posted because WebView
            // calls belong on the main thread.
            WebView wv = webRef.get();
            if (wv != null) {
                main.post(() -> cleanup(wv, containerRef.get(), null));
            }
            throw new IllegalStateException("Timeout render bitmap HTML");
        }
        // An error takes precedence over any bitmap that may also have been stored.
        if (errorRef.get() != null) {
            throw errorRef.get();
        }
        Bitmap bmp = bitmapRef.get();
        if (bmp == null) {
            throw new IllegalStateException("Bitmap HTML kosong");
        }
        return bmp;
    }

    /**
     * Sisipkan CSS agar hanya grid voucher yang tampil, tanpa margin/padding.
     */
    private static String injectIsolationCss(String html) {
        // Forces a white background, removes page margins and hides every direct child of body
        // other than .voucher-print-grid, so only the voucher grid is drawn.
        String css = "<style>"
                + "html,body{margin:0!important;padding:0!important;background:#fff!important;overflow:visible!important}"
                + ".voucher-print-grid{display:block!important;padding:0!important;margin:0!important;overflow:visible!important}"
                + ".voucher-ticket{overflow:visible!important}"
                + "body>:not(.voucher-print-grid){display:none!important}"
                + "</style>";
        // Only the first closing head tag gets the style; HTML without one gets the style block
        // placed in front of everything.
        if (html.contains("</head>")) {
            return html.replaceFirst("</head>", css + "</head>");
        }
        return css + html;
    }

    /**
     * Polls READY_JS every 280 ms. Once it reports ready, or the attempts run out, it moves on to
     * measuring anyway, so a page that never becomes ready is still captured.
     */
    private static void waitUntilReadyThenCapture(
            WebView view,
            int layoutPx,
            int targetW,
            AtomicReference<Bitmap> bitmapRef,
            AtomicReference<Exception> errorRef,
            CountDownLatch latch,
            int attempt
    ) {
        view.evaluateJavascript(READY_JS, value -> {
            // evaluateJavascript delivers JSON, so the string 0 arrives with its quotes; null or
            // any other value counts as ready.
            if ("\"0\"".equals(String.valueOf(value)) && attempt < MAX_MEASURE_ATTEMPTS) {
                new Handler(Looper.getMainLooper()).postDelayed(
                        () -> waitUntilReadyThenCapture(view, layoutPx, targetW, bitmapRef, errorRef, latch, attempt + 1),
                        MEASURE_RETRY_MS);
                return;
            }
            measureAndCapture(view, layoutPx, targetW, bitmapRef, errorRef, latch, attempt);
        });
    }

    /**
     * The final height is the larger of the script's result and the WebView's own scaled content
     * height.
     */
    private static void measureAndCapture(
            WebView view,
            int layoutPx,
            int targetW,
            AtomicReference<Bitmap> bitmapRef,
            AtomicReference<Exception> errorRef,
            CountDownLatch latch,
            int attempt
    ) {
        view.evaluateJavascript(MEASURE_HEIGHT_JS, value -> {
            int measured = parseMeasuredHeight(value);
            int webContentHeight = contentHeightPx(view);
            int logicalH = Math.max(measured, webContentHeight);
            // The script never returns less than 120, so this retry fires only when its result
            // could not be parsed and the WebView's content height is also short.
            if (logicalH < MIN_VOUCHER_HEIGHT_PX && attempt < MAX_MEASURE_ATTEMPTS) {
                new Handler(Looper.getMainLooper()).postDelayed(
                        () -> waitUntilReadyThenCapture(view, layoutPx, targetW, bitmapRef, errorRef, latch, attempt + 1),
                        MEASURE_RETRY_MS);
                return;
            }
            if (logicalH < MIN_VOUCHER_HEIGHT_PX) {
                // After the last attempt the height is floored at 120, e.g. unparseable script
                // output and a content height of 90 capture 120 px.
                logicalH = Math.max(MIN_VOUCHER_HEIGHT_PX, Math.max(webContentHeight, measured));
            }
            capture(view, layoutPx, logicalH, targetW, bitmapRef, errorRef, latch);
        });
    }

    private static int contentHeightPx(WebView view) {
        if (view == null) {
            return 0;
        }
        // A zero, negative or NaN scale counts as 1; e.g. a content height of 300 at scale 1.5
        // gives 450 px.
        float webScale = view.getScale();
        if (!(webScale > 0)) {
            webScale = 1f;
        }
        return Math.max(0, Math.round(view.getContentHeight() * webScale));
    }

    /**
     * "392" gives 392, "\"392.6\"" gives 393, and "null" or any text that is not a number gives 0;
     * results are clamped to 0..12000.
     */
    private static int parseMeasuredHeight(String value) {
        if (value == null) {
            return 0;
        }
        String s = value.trim();
        if (s.startsWith("\"") && s.endsWith("\"")) {
            s = s.substring(1, s.length() - 1);
        }
        try {
            float h = Float.parseFloat(s);
            return Math.max(0, Math.min(12000, Math.round(h)));
        } catch (Exception e) {
            return 0;
        }
    }

    private static void capture(
            WebView view,
            int layoutPx,
            int heightPx,
            int targetW,
            AtomicReference<Bitmap> bitmapRef,
            AtomicReference<Exception> errorRef,
            CountDownLatch latch
    ) {
        FrameLayout container = null;
        try {
            // The container and the WebView are both resized to the measured height; the explicit
            // measure and layout with exact sizes then apply that size before drawing, without
            // waiting for a layout pass.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent instanceof FrameLayout) {
                container = (FrameLayout) parent;
                ViewGroup.LayoutParams clp = container.getLayoutParams();
                if (clp != null) {
                    clp.width = layoutPx;
                    clp.height = heightPx;
                    container.setLayoutParams(clp);
                }
                ViewGroup.LayoutParams vlp = view.getLayoutParams();
                if (vlp != null) {
                    vlp.width = layoutPx;
                    vlp.height = heightPx;
                    view.setLayoutParams(vlp);
                }
            }
            view.measure(
                    View.MeasureSpec.makeMeasureSpec(layoutPx, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(heightPx, View.MeasureSpec.EXACTLY)
            );
            view.layout(0, 0, layoutPx, heightPx);

            Bitmap bitmap = Bitmap.createBitmap(layoutPx, heightPx, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Filled white first so transparent areas of the page come out as paper white, not
            // black, when printed.
            canvas.drawColor(Color.WHITE);
            view.draw(canvas);

            if (layoutPx != targetW) {
                // Keeps the aspect ratio, e.g. layout 576x600 scaled to width 384 gives height
                // 400; filtering is off, so pixels are picked, not blended.
                int outH = Math.max(1, Math.round(heightPx * (targetW / (float) layoutPx)));
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, targetW, outH, false);
                // createScaledBitmap can return the same instance when the size is unchanged;
                // recycling only a distinct source avoids freeing the result.
                if (scaled != bitmap) {
                    bitmap.recycle();
                }
                bitmap = scaled;
            }

            bitmapRef.set(bitmap);
        } catch (Exception e) {
            errorRef.set(e);
        } catch (OutOfMemoryError e) {
            // Large layouts at scale 2 and up to 12000 px high can run out of memory; this is
            // turned into an exception so render can throw it.
            errorRef.set(new IllegalStateException("Memori tidak cukup", e));
        } finally {
            // Runs on success and failure alike, so the latch is always released and the WebView
            // destroyed once capture starts.
            cleanup(view, container, latch);
        }
    }

    /**
     * The container is transparent and moved 30000 px to the left, so it is laid out in the window
     * without being seen. It is attached to the activity's content view only when the context is
     * an Activity; otherwise it stays detached.
     */
    private static FrameLayout attachToWindow(Context context, WebView webView, int widthPx) {
        FrameLayout container = new FrameLayout(context);
        container.setAlpha(0f);
        container.setTranslationX(-30000f);
        container.setClipChildren(false);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                widthPx,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        container.addView(webView, lp);
        if (context instanceof Activity) {
            ViewGroup root = ((Activity) context).findViewById(android.R.id.content);
            if (root != null) {
                root.addView(container, new ViewGroup.LayoutParams(widthPx, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        return container;
    }

    /**
     * Each step swallows its own exception so the later steps and the latch release always run; a
     * null latch, as on the timeout path, only tears down the view.
     */
    private static void cleanup(WebView view, FrameLayout container, CountDownLatch latch) {
        if (view != null) {
            try {
                view.stopLoading();
            } catch (Exception ignored) {
            }
            try {
                view.destroy();
            } catch (Exception ignored) {
            }
        }
        if (container != null) {
            try {
                ViewGroup parent = (ViewGroup) container.getParent();
                if (parent != null) {
                    parent.removeView(container);
                }
            } catch (Exception ignored) {
            }
        }
        if (latch != null) {
            latch.countDown();
        }
    }

    static String normalizeBaseUrl(String baseUrl) {
        String b = baseUrl == null ? "" : baseUrl.trim();
        if (b.length() == 0) {
            return "https://local.example/";
        }
        if (!b.startsWith("http://") && !b.startsWith("https://")) {
            b = "https://" + b;
        }
        if (!b.endsWith("/")) {
            b = b + "/";
        }
        return b;
    }

    /** Skala teks tetap 1 untuk semua template. */
    private static float templateTextScale(String template) {
        return 1f;
    }
}

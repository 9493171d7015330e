/*
 * Hosts the tenant web app in one WebView and gives its pages native services through a bridge
 * object registered as "PribeToAndroid". Page requests such as contact picking, biometric login,
 * sharing and printing report back by running a named page callback through callWebCallback on the
 * UI thread. Calls to the tenant server (update check, device registration, notification polling)
 * each run on their own thread through http(). http() builds every URL from the stored base
 * domain, and results come back as toasts or dialogs posted to the UI thread. The static
 * activeInstance lets code outside the activity reach the live WebView; it is set in onCreate and
 * cleared in onDestroy.
 */
package net.pribeto.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/** Layar utama: WebView aplikasi tenant dengan jembatan PribeToAndroid. */
public class MainActivity extends Activity {
    static final String PREFS = "pribeto_app";
    static final String KEY_BASE_DOMAIN = "base_domain";
    private static final String KEY_DEVICE_ID = "device_id";
    /**
     * Holds the highest notification id already shown, sent as the after query value. It is
     * dropped when the domain changes, so polling a different server starts again from 0.
     */
    private static final String KEY_AFTER = "after";
    /** One notification check at a time, so a second one sees the first one's {@code after}. */
    private static final Object POLL_LOCK = new Object();
    /**
     * SecureStore key for the login payload JSON. Biometric login counts as enabled exactly when
     * this key exists.
     */
    private static final String KEY_BIOMETRIC = "biometric_login_payload";
    private static final String NOTIF_CHANNEL = "pribeto_notifications";
    /**
     * Fixed notification id used for every tagged notification, and the start value of the counter
     * for untagged ones, so the first untagged notification gets 62002.
     */
    private static final int NOTIF_ID = 62001;
    private static final int REQ_PICK_CONTACT = 7101;
    private static final int REQ_PERMISSIONS = 7102;

    /**
     * Volatile because worker threads and static helpers read it; it is null before onCreate and
     * after this activity's onDestroy.
     */
    private static volatile MainActivity activeInstance;
    /**
     * Shared by every instance, so untagged notification ids keep rising for the life of the
     * process and never reuse an earlier id.
     */
    private static final AtomicInteger notificationCounter = new AtomicInteger(NOTIF_ID);

    private WebView webView;
    private SharedPreferences prefs;
    /**
     * Callback name stored between starting the contact picker and onActivityResult. Only one pick
     * can be pending; starting another overwrites the first name.
     */
    private String contactCallback;

    public static MainActivity getActiveInstance() {
        return activeInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activeInstance = this;
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Must come before the first WebView, so voucher capture can draw outside the viewport.
        WebView.enableSlowWholeDocumentDraw();
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // The bridge receives this activity, so page scripts reach the public methods here through
        // it.
        webView.addJavascriptInterface(new PrintBridge(this, new PrinterManager(this)), "PribeToAndroid");
        setContentView(webView);
        webView.loadUrl(baseUrl());
        // Silent check: only a newer version shows a dialog, and failures are not shown.
        checkForUpdates(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground; with manual false, nothing is shown unless new
        // notifications arrive.
        pollNotificationsNative(false);
    }

    @Override
    protected void onDestroy() {
        // Cleared only when it still points here, because a newer instance may already have
        // replaced it in its own onCreate.
        if (activeInstance == this) activeInstance = null;
        webView.destroy();
        super.onDestroy();
    }

    public WebView getBridgeWebView() {
        return webView;
    }

    public String getBaseDomainForWeb() {
        // Falls back to the build-time domain until the user saves one in openDomainSettings.
        return prefs.getString(KEY_BASE_DOMAIN, BuildConfig.BASE_DOMAIN);
    }

    private String baseUrl() {
        // http() appends relative paths such as api/android/version directly to this value.
        return HtmlBitmapRenderer.normalizeBaseUrl(getBaseDomainForWeb());
    }

    // ---- Pengaturan aplikasi ----

    public void openDomainSettings() {
        EditText input = new EditText(this);
        input.setText(getBaseDomainForWeb());
        new AlertDialog.Builder(this)
                .setTitle("Domain PribeTo")
                .setView(input)
                .setPositiveButton("Simpan", (d, w) -> {
                    String domain = input.getText().toString().trim();
                    // An empty entry is rejected with a toast and nothing is saved; the dialog
                    // still closes.
                    if (domain.isEmpty()) {
                        toast("Domain tidak boleh kosong");
                        return;
                    }
                    // Compared before the new domain is written; a changed domain drops the stored
                    // after value, because ids from the old server mean nothing to the new one.
                    if (!domain.equals(getBaseDomainForWeb())) prefs.edit().remove(KEY_AFTER).apply();
                    prefs.edit().putString(KEY_BASE_DOMAIN, domain).apply();
                    webView.loadUrl(baseUrl());
                })
                .setNegativeButton("Batal", null)
                .show();
    }

    public void confirmResetApk() {
        new AlertDialog.Builder(this)
                .setTitle("Reset aplikasi?")
                .setMessage("Domain, printer, login biometrik, cookie dan cache akan dihapus.")
                .setPositiveButton("Reset", (d, w) -> {
                    // Clearing the app prefs also drops the device id and the after value, so
                    // deviceId() makes a fresh UUID next time and polling restarts at 0.
                    prefs.edit().clear().apply();
                    getSharedPreferences(PrinterManager.PREFS, MODE_PRIVATE).edit().clear().apply();
                    new SecureStore(this).remove(KEY_BIOMETRIC);
                    CookieManager.getInstance().removeAllCookies(null);
                    webView.clearCache(true);
                    webView.loadUrl(baseUrl());
                    toast("Aplikasi direset");
                })
                .setNegativeButton("Batal", null)
                .show();
    }

    public void openApkSettings() {
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null)));
    }

    public void requestAppPermissions() {
        List<String> wanted = new ArrayList<>();
        // Bluetooth connect and scan are requested from Android 12, and the notification
        // permission from Android 13; contacts are requested on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            wanted.add(Manifest.permission.BLUETOOTH_CONNECT);
            wanted.add(Manifest.permission.BLUETOOTH_SCAN);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            wanted.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        wanted.add(Manifest.permission.READ_CONTACTS);
        List<String> missing = new ArrayList<>();
        // Below Android 6 permissions come with the install, so missing stays empty and the "all
        // granted" toast is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : wanted) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            toast("Semua izin sudah diberikan");
        } else {
            requestPermissions(missing.toArray(new String[0]), REQ_PERMISSIONS);
        }
    }

    // ---- Cetak sistem ----

    public void openSystemPrintDialog() {
        PrintManager pm = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        // Prints the whole current page through the system print UI, using the WebView's own print
        // adapter.
        pm.print("PribeTo", webView.createPrintDocumentAdapter("PribeTo"), new PrintAttributes.Builder().build());
    }

    public void openSystemPrintVoucherDialog() {
        // The paper setting is read once here and used both for the capture width and for the
        // media size, so the two always agree.
        String paper = new PrinterManager(this).getPaper();
        WebViewVoucherCapture.captureVoucherBitmap(this, webView, paper, new WebViewVoucherCapture.CaptureCallback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                runOnUiThread(() -> {
                    // The bitmap is spooled before print() starts;
                    // PrinterManager.printPdfFromFileRawBt takes this spooled bitmap and prints it
                    // instead of the PDF it receives.
                    VoucherPrintSpool.setPending(bitmap, paper);
                    PrintAttributes attributes = new PrintAttributes.Builder()
                            .setMediaSize("80".equals(paper) ? PribetoPrintService.mediaRoll80mm() : PribetoPrintService.mediaRoll58mm())
                            .build();
                    PrintManager pm = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                    pm.print("PribeTo-Voucher", new PribetoVoucherPrintAdapter(), attributes);
                });
            }

            @Override
            public void onError(String message) {
                runOnUiThread(() -> toast("Capture voucher gagal: " + message));
            }
        });
    }

    public static void clearSystemPrintPrep() {
        VoucherPrintSpool.clear();
    }

    public static void notifyVoucherMarkPrintedOnWeb() {
        MainActivity activity = activeInstance;
        if (activity == null) return;
        // The page function is called only if the page defines it, so pages without it are left
        // untouched.
        activity.runOnUiThread(() -> activity.webView.evaluateJavascript(
                "if(typeof window.PribeToVoucherMarkPrinted==='function'){window.PribeToVoucherMarkPrinted();}", null));
    }

    public void openVoucherPrintInChrome(String html) {
        if (html == null || html.trim().isEmpty()) {
            toast("HTML voucher kosong");
            return;
        }
        // The HTML travels as a base64 data URI; NO_WRAP keeps line breaks out of the encoded text
        // so the URI stays in one piece.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("data:text/html;base64,"
                + Base64.encodeToString(html.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
        intent.setPackage("com.android.chrome");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // If no app with that package can open the intent, the package is cleared and any
            // handler of a data URI may open it.
            intent.setPackage(null);
            startOrToast(intent, "Browser tidak ditemukan");
        }
    }

    // ---- Kontak dan bagikan voucher ----

    public void pickPhoneContactFromWeb(String callbackName) {
        contactCallback = callbackName;
        try {
            startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI),
                    REQ_PICK_CONTACT);
        } catch (ActivityNotFoundException e) {
            // The stored callback name stays set after this error, but the next pick overwrites
            // it.
            callWebCallback(callbackName, null, "Aplikasi kontak tidak ditemukan");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_PICK_CONTACT) return;
        // Read and cleared first, so a later result cannot run the same callback twice.
        String callback = contactCallback;
        contactCallback = null;
        // A cancelled picker or an empty result reaches the page as an error with a null result.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            callWebCallback(callback, null, "Kontak tidak dipilih");
            return;
        }
        // The projection order fixes the column indexes used below: 0 is the display name and 1 is
        // the number.
        String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER};
        try (Cursor cursor = getContentResolver().query(data.getData(), projection, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) throw new IllegalStateException("Kontak tidak ditemukan");
            callWebCallback(callback, new JSONObject()
                    .put("name", cursor.getString(0))
                    .put("phone", cursor.getString(1)), null);
        } catch (Exception e) {
            // Covers a null or empty cursor as well as query and JSON failures; a null exception
            // message falls back to a fixed text.
            callWebCallback(callback, null, e.getMessage() == null ? "Kontak gagal dibaca" : e.getMessage());
        }
    }

    public void shareVoucherToNumber(String phone, String voucherPayloadJson) {
        JSONObject payload;
        try {
            // Null or malformed JSON is treated as an empty object, which then ends in the "empty
            // voucher" toast unless another field fills the message.
            payload = new JSONObject(voucherPayloadJson == null ? "{}" : voucherPayloadJson);
        } catch (Exception e) {
            payload = new JSONObject();
        }
        // Takes "message" first, then "text". Only if both are blank is the message built from the
        // code (or username), password and profile.
        String message = payload.optString("message", payload.optString("text", "")).trim();
        if (message.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            appendLine(sb, "Voucher", payload.optString("code", payload.optString("username", "")));
            appendLine(sb, "Password", payload.optString("password", ""));
            appendLine(sb, "Paket", payload.optString("profile", ""));
            // Example: {"code":"AB12","password":"x9"} gives "Voucher: AB12\nPassword: x9", and
            // the Paket line is skipped because profile is blank.
            message = sb.toString().trim();
        }
        if (message.isEmpty()) {
            toast("Data voucher kosong");
            return;
        }
        // Keeps only digits, then swaps a leading 0 for 62. Example: "0812-3456" becomes
        // "08123456", then "628123456".
        String number = phone == null ? "" : phone.replaceAll("[^0-9]", "");
        if (number.startsWith("0")) number = "62" + number.substring(1);
        Intent intent;
        // With no usable number, a generic text share chooser is shown; otherwise a chat link on
        // that number is opened with the message URL-encoded.
        if (number.isEmpty()) {
            intent = Intent.createChooser(new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, message), "Bagikan voucher");
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + number + "?text=" + Uri.encode(message)));
        }
        startOrToast(intent, "Aplikasi untuk berbagi tidak ditemukan");
    }

    private static void appendLine(StringBuilder sb, String label, String value) {
        // Blank values add no line. optString defaults keep value non-null here.
        if (!value.trim().isEmpty()) sb.append(label).append(": ").append(value.trim()).append('\n');
    }

    // ---- Update dan notifikasi (server tenant) ----

    public void checkForUpdates(boolean manual) {
        new Thread(() -> {
            try {
                // Missing fields read as 0 or empty strings, so a reply without version_code never
                // offers an update.
                JSONObject version = new JSONObject(http("GET", "api/android/version", null));
                int code = version.optInt("version_code", 0);
                String name = version.optString("version_name", "");
                String url = version.optString("url", "");
                runOnUiThread(() -> {
                    // The request may finish after the activity is closing; showing a dialog then
                    // is skipped.
                    if (isFinishing()) return;
                    if (code > BuildConfig.VERSION_CODE) {
                        new AlertDialog.Builder(this)
                                .setTitle("Update tersedia")
                                .setMessage("Versi " + name + " tersedia (terpasang " + BuildConfig.VERSION_NAME + ").")
                                .setPositiveButton("Update", (d, w) ->
                                        startOrToast(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), "Browser tidak ditemukan"))
                                .setNegativeButton("Nanti", null)
                                .show();
                    } else if (manual) {
                        toast("Aplikasi sudah versi terbaru (" + BuildConfig.VERSION_NAME + ")");
                    }
                });
            } catch (Exception e) {
                // Failures of the automatic check at startup stay silent; only a manual check
                // reports them.
                if (manual) uiToast("Cek update gagal: " + e.getMessage());
            }
        }, "PribeToUpdateCheck").start();
    }

    public void registerNotificationDevice() {
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject()
                        .put("device_id", deviceId())
                        .put("tenant_id", BuildConfig.TENANT_ID)
                        .put("version_code", BuildConfig.VERSION_CODE);
                JSONObject answer = new JSONObject(http("POST", "api/android/devices", body.toString()));
                // A reply without "ok", or with ok false, is reported as a refusal rather than an
                // error.
                uiToast(answer.optBoolean("ok", false)
                        ? "Perangkat terdaftar untuk notifikasi" : "Registrasi notifikasi ditolak server");
            } catch (Exception e) {
                uiToast("Registrasi notifikasi gagal: " + e.getMessage());
            }
        }, "PribeToRegister").start();
    }

    public void pollNotificationsNative(boolean manual) {
        new Thread(() -> {
            // The lock covers reading after, the request and saving the new value, so two polls
            // cannot fetch the same range and show it twice.
            synchronized (POLL_LOCK) {
                try {
                    long after = prefs.getLong(KEY_AFTER, 0L);
                    JSONArray list = new JSONObject(http("GET", "api/android/notifications?device_id="
                            + Uri.encode(deviceId()) + "&after=" + after, null)).optJSONArray("notifications");
                    int count = list == null ? 0 : list.length();
                    long last = after;
                    for (int i = 0; i < count; i++) {
                        JSONObject n = list.getJSONObject(i);
                        // Saves the largest id seen, whatever the order. Example: after=5 with ids
                        // 7 and 6 gives last=7; an empty list keeps 5.
                        last = Math.max(last, n.optLong("id", 0L));
                        // Each notification is posted to the UI thread as its own task; n is a
                        // fresh local for each pass, so each task shows its own entry.
                        runOnUiThread(() -> showLocalNotification(n.optString("title", ""),
                                n.optString("message", ""), n.optString("tag", "")));
                    }
                    // Written only after the whole list has been queued; a failure earlier leaves
                    // the old value, so the same range is fetched again next time.
                    prefs.edit().putLong(KEY_AFTER, last).apply();
                    if (manual) uiToast(count == 0 ? "Tidak ada notifikasi baru" : count + " notifikasi baru");
                } catch (Exception e) {
                    if (manual) uiToast("Cek notifikasi gagal: " + e.getMessage());
                }
            }
        }, "PribeToNotifications").start();
    }

    public void showLocalNotification(String title, String message, String tag) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String text = message == null ? "" : message;
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Every notification uses request code 0 with FLAG_UPDATE_CURRENT, so all share one
        // PendingIntent that brings this activity to the front; the immutable flag is added from
        // Android 6.
        PendingIntent tap = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        Notification.Builder builder;
        // From Android 8 a notification must name a channel, so the channel is created (again,
        // harmlessly, on each call) and the builder is bound to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(MainActivity$$ExternalSyntheticApiModelOutline0.createNotificationChannel(
                    NOTIF_CHANNEL, "Notifikasi PribeTo", NotificationManager.IMPORTANCE_DEFAULT));
            builder = MainActivity$$ExternalSyntheticApiModelOutline0.createNotificationBuilder(this, NOTIF_CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title == null || title.trim().isEmpty() ? "PribeTo" : title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(tap)
                .setAutoCancel(true);
        // With a tag, the pair (tag, NOTIF_ID) replaces any earlier notification with the same
        // tag. Without one, each call takes a new counter id, so untagged notifications stack up.
        String key = tag == null || tag.trim().isEmpty() ? null : tag.trim();
        nm.notify(key, key == null ? notificationCounter.incrementAndGet() : NOTIF_ID, builder.build());
    }

    /**
     * Synchronized because the update, register and poll threads can all call it; this keeps one
     * activity from writing two different UUIDs.
     */
    private synchronized String deviceId() {
        String id = prefs.getString(KEY_DEVICE_ID, "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }

    private String http(String method, String path, String body) throws Exception {
        // Timeouts are 10 s to connect and 15 s to read; either raises an exception to the calling
        // thread.
        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Accept", "application/json");
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            // Any non-2xx status throws with just the status code, and the response body is not
            // read.
            if (status < 200 || status >= 300) throw new IllegalStateException("HTTP " + status);
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) != -1) buf.write(chunk, 0, n);
                // The whole body is buffered and decoded as UTF-8, ready to pass to a JSONObject
                // constructor.
                return buf.toString("UTF-8");
            }
        } finally {
            conn.disconnect();
        }
    }

    // ---- Login biometrik ----

    public boolean isBiometricSupported() {
        // Android 11+ asks for weak biometrics. Android 10 uses the no-argument check. Android 9
        // requires fingerprint hardware with at least one enrolled finger. Older versions always
        // report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            BiometricManager bm = getSystemService(BiometricManager.class);
            return bm != null && bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                    == BiometricManager.BIOMETRIC_SUCCESS;
        }
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            BiometricManager bm = getSystemService(BiometricManager.class);
            return bm != null && bm.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
        }
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            FingerprintManager fm = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
            return fm != null && fm.isHardwareDetected() && fm.hasEnrolledFingerprints();
        }
        return false;
    }

    public boolean isBiometricLoginEnabled() {
        // Reports only that a payload is stored, not whether the device can still authenticate.
        return new SecureStore(this).contains(KEY_BIOMETRIC);
    }

    public void setBiometricPayloadFromWeb(String payloadJson, String callbackName) {
        if (payloadJson == null || payloadJson.trim().isEmpty()) {
            callWebCallback(callbackName, null, "Data login kosong");
            return;
        }
        if (!isBiometricSupported()) {
            callWebCallback(callbackName, null, "Biometrik tidak didukung perangkat ini");
            return;
        }
        try {
            // The payload is stored trimmed and is not parsed here; it is parsed only when it is
            // read back after a successful prompt.
            new SecureStore(this).putString(KEY_BIOMETRIC, payloadJson.trim());
            callWebCallback(callbackName, new JSONObject().put("enabled", true), null);
        } catch (Exception e) {
            callWebCallback(callbackName, null, "Simpan login biometrik gagal: " + e.getMessage());
        }
    }

    public void requestBiometricPayloadFromWeb(String callbackName) {
        if (!isBiometricLoginEnabled()) {
            callWebCallback(callbackName, null, "Login biometrik belum diaktifkan");
            return;
        }
        // The prompt API needs Android 9, so older devices are refused even when a payload is
        // stored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            callWebCallback(callbackName, null, "Biometrik tidak didukung perangkat ini");
            return;
        }
        BiometricPrompt prompt = MainActivity$$ExternalSyntheticApiModelOutline0.createBiometricPromptBuilder(this)
                .setTitle("Login PribeTo")
                .setSubtitle("Konfirmasi dengan biometrik")
                .setNegativeButton("Batal", MainActivity$$ExternalSyntheticApiModelOutline0.getMainExecutor(this),
                        (d, w) -> callWebCallback(callbackName, null, "Login biometrik dibatalkan"))
                .build();
        prompt.authenticate(new CancellationSignal(), MainActivity$$ExternalSyntheticApiModelOutline0.getMainExecutor(this),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        try {
                            // The stored text is parsed back into JSON; a payload that was not a
                            // JSON object ends in the "unreadable" error.
                            callWebCallback(callbackName,
                                    new JSONObject(new SecureStore(MainActivity.this).getString(KEY_BIOMETRIC)), null);
                        } catch (Exception e) {
                            callWebCallback(callbackName, null, "Data login biometrik tidak terbaca");
                        }
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        // System errors, including ones raised when the prompt is dismissed, pass
                        // the system's message to the page.
                        callWebCallback(callbackName, null,
                                errString == null ? "Login biometrik gagal" : errString.toString());
                    }
                });
    }

    public void disableBiometricLoginFromWeb(String callbackName) {
        // Removal happens before the callback and does not depend on it; the ignored catch only
        // covers building the JSON.
        new SecureStore(this).remove(KEY_BIOMETRIC);
        try {
            callWebCallback(callbackName, new JSONObject().put("enabled", false), null);
        } catch (Exception ignored) {
        }
    }

    // ---- Bantuan ----

    /** Panggil callback halaman sekali di UI thread: callback(result, error). */
    void callWebCallback(String callbackName, JSONObject result, String error) {
        // The name is inserted into the script as a JavaScript expression. Example: onPick with
        // result {"phone":"1"} gives try{var f=onPick;if(typeof
        // f==='function'){f({"phone":"1"},null);}}catch(e){}.
        String callback = callbackName == null ? "" : callbackName.trim();
        if (callback.isEmpty()) return;
        String js = "try{var f=" + callback + ";if(typeof f==='function'){f("
                + (result == null ? "null" : result.toString()) + ","
                + (error == null ? "null" : JSONObject.quote(error)) + ");}}catch(e){}";
        // evaluateJavascript must run on the UI thread, so callers on worker threads or in
        // callbacks can use this directly.
        runOnUiThread(() -> webView.evaluateJavascript(js, null));
    }

    /**
     * Turns a missing handler for the intent into a toast instead of an exception.
     */
    private void startOrToast(Intent intent, String failMessage) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            toast(failMessage);
        }
    }

    private void uiToast(String msg) {
        // Lets worker threads show a toast, which must be made on the UI thread.
        runOnUiThread(() -> toast(msg));
    }

    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
}

package net.pribeto.android;

import static net.pribeto.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Update check and notifications against the tenant server's stand-in, stubs/TenantServer.java. */
@RunWith(RobolectricTestRunner.class)
public class TenantServerJobsTest {
  private final List<Process> servers = new ArrayList<>();
  private String url;

  /** Starts the stand-in with the given version, as the README does, on a free port; returns its domain. */
  private String startServer(String versionCode, String versionName) throws Exception {
    int port;
    try (ServerSocket probe = new ServerSocket(0)) {
      port = probe.getLocalPort();
    }
    Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TenantServer.java",
        String.valueOf(port), versionCode, versionName, "https://example.org/pribeto.apk").start();
    servers.add(server);
    new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    url = "http://127.0.0.1:" + port + "/";
    return "http://127.0.0.1:" + port;
  }

  private MainActivity startWithServer(String versionCode, String versionName) throws Exception {
    MainActivity activity = startApp(startServer(versionCode, versionName));
    waitFor("first poll", () -> prefs().contains("after"));
    return activity;
  }

  private static android.content.SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS, 0);
  }

  private String call(String method, String path, String body) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) new URL(url + path).openConnection();
    conn.setRequestMethod(method);
    if (body != null) {
      conn.setDoOutput(true);
      try (OutputStream out = conn.getOutputStream()) {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
    }
    return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
  }

  private static List<Notification> notifications() {
    Context app = RuntimeEnvironment.getApplication();
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
  }

  @After
  public void stopServers() {
    servers.forEach(Process::destroy);
  }

  @Test
  public void checkForUpdates_newerVersionShowsDialogThatOpensUrl() throws Exception {
    MainActivity activity = startWithServer("89", "V089");
    waitFor("update dialog at start", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
    ShadowAlertDialog.reset();
    bridge(activity).checkForUpdates();
    waitFor("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Update tersedia", shadowOf(dialog).getTitle().toString());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(android.os.Looper.getMainLooper()).idle();
    Intent open = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, open.getAction());
    assertEquals("https://example.org/pribeto.apk", open.getDataString());
  }

  @Test
  public void checkForUpdates_sameVersionSaysUpToDate() throws Exception {
    MainActivity activity = startWithServer("88", "V088");
    bridge(activity).checkForUpdates();
    assertEquals("Aplikasi sudah versi terbaru (V088)", waitForToast("Aplikasi sudah"));
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void registerDevice_isCountedByServer() throws Exception {
    MainActivity activity = startWithServer("88", "V088");
    bridge(activity).registerNotificationDevice();
    assertEquals("Perangkat terdaftar untuk notifikasi", waitForToast("Perangkat"));
    String deviceId = prefs().getString("device_id", "");
    assertEquals(36, deviceId.length());
    assertEquals("{\"devices\":[{\"device_id\":\"" + deviceId + "\",\"tenant_id\":\"18\",\"version_code\":88}]}",
        call("GET", "api/android/devices", null));
  }

  @Test
  public void refreshNotifications_showsNewOnesOnce() throws Exception {
    MainActivity activity = startWithServer("88", "V088");
    call("POST", "api/android/notifications", "{\"title\":\"Promo\",\"message\":\"Voucher baru\",\"tag\":\"promo\"}");
    call("POST", "api/android/notifications", "{\"title\":\"\",\"message\":\"Server update\",\"tag\":\"\"}");
    bridge(activity).refreshNotifications();
    assertEquals("2 notifikasi baru", waitForToast("2 notifikasi"));
    List<Notification> shown = notifications();
    assertEquals(2, shown.size());
    assertEquals(2L, prefs().getLong("after", 0));

    bridge(activity).refreshNotifications();
    assertEquals("Tidak ada notifikasi baru", waitForToast("Tidak ada"));
    assertEquals(2, notifications().size());

    // A newly saved domain's server counts its ids from 1 again.
    String domainB = startServer("88", "V088");
    call("POST", "api/android/notifications", "{\"title\":\"B\",\"message\":\"Dari server B\",\"tag\":\"\"}");
    bridge(activity).openDomainSettings();
    shadowOf(android.os.Looper.getMainLooper()).idle();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) shadowOf(dialog).getView()).setText(domainB);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    bridge(activity).refreshNotifications();
    assertEquals("1 notifikasi baru", waitForToast("1 notifikasi"));
    assertEquals(3, notifications().size());
  }

  @Test
  public void showLocalNotification_postsOnChannelAndSameTagReplaces() throws Exception {
    MainActivity activity = startApp(NO_SERVER);
    bridge(activity).showLocalNotification("", "Halo", "promo");
    bridge(activity).showLocalNotification("Promo", "Halo lagi", "promo");
    waitFor("notifications", () -> notifications().size() == 1
        && "Promo".equals(notifications().get(0).extras.getString(Notification.EXTRA_TITLE)));
    bridge(activity).showLocalNotification(null, "Tanpa tag", null);
    waitFor("second notification", () -> notifications().size() == 2);
    Notification untagged = notifications().get(1);
    assertEquals("PribeTo", untagged.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("pribeto_notifications", untagged.getChannelId());
    assertNotNull(untagged.contentIntent);
  }
}

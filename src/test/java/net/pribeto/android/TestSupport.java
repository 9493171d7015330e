package net.pribeto.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import keystore.AndroidKeyStoreStub;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Shared steps of the tests: the app's start, waiting, and the printers' stand-ins. */
final class TestSupport {
  /** A port on this machine where nothing listens: server calls fail at once. */
  static final String NO_SERVER = "http://127.0.0.1:9";

  private TestSupport() {}

  /** Does the device's part (AndroidKeyStore) and starts MainActivity on the given domain. */
  static MainActivity startApp(String domain) {
    AndroidKeyStoreStub.install();
    RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS, 0).edit()
        .putString(MainActivity.KEY_BASE_DOMAIN, domain).commit();
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  static PrintBridge bridge(MainActivity activity) {
    return (PrintBridge) shadowOf(activity.getBridgeWebView()).getJavascriptInterface("PribeToAndroid");
  }

  static PrinterManager printer() {
    return new PrinterManager(RuntimeEnvironment.getApplication());
  }

  static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 30000;
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      Thread.sleep(20);
    }
    fail("Timed out waiting for " + what);
  }

  static String waitForToast(String prefix) throws InterruptedException {
    waitFor("toast " + prefix, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(prefix));
    return ShadowToast.getTextOfLatestToast();
  }

  static String lastScript(WebView webView) {
    return shadowOf(webView).getLastEvaluatedJavascript();
  }

  static <T extends View> T findView(View root, Class<T> type, String text) {
    if (type.isInstance(root) && (text == null || (root instanceof TextView
        && (text.equals(((TextView) root).getText().toString()) || text.equals(String.valueOf(((TextView) root).getHint())))))) {
      return type.cast(root);
    }
    if (root instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) root;
      for (int i = 0; i < group.getChildCount(); i++) {
        T found = findView(group.getChildAt(i), type, text);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** Answers the off-screen WebView of HtmlBitmapRenderer as a loaded page would. */
  static void answerRenderer(MainActivity activity, String height) throws InterruptedException {
    View content = activity.findViewById(android.R.id.content);
    WebView[] renderer = new WebView[1];
    waitFor("renderer WebView", () -> {
      ViewGroup root = (ViewGroup) content;
      for (int i = 0; i < root.getChildCount(); i++) {
        WebView wv = findView(root.getChildAt(i), WebView.class, null);
        if (wv != null && wv != activity.getBridgeWebView()) renderer[0] = wv;
      }
      return renderer[0] != null;
    });
    shadowOf(renderer[0]).getWebViewClient().onPageFinished(renderer[0], "https://local.example/");
    shadowOf(renderer[0]).getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
    shadowOf(renderer[0]).getLastEvaluatedJavascriptCallback().onReceiveValue(height);
  }

  /** A paired Bluetooth printer from Robolectric's shadows; its socket's bytes go to the sink. */
  static ByteArrayOutputStream pairBluetoothPrinter(String address) throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
    BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    shadowOf(device).setName("RPP02N");
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(java.util.Collections.singleton(device));
    InputStream sink = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
    ByteArrayOutputStream received = new ByteArrayOutputStream();
    Thread reader = new Thread(() -> {
      byte[] buf = new byte[4096];
      while (true) {
        try {
          int n = sink.read(buf);
          if (n > 0) {
            synchronized (received) {
              received.write(buf, 0, n);
            }
          }
        } catch (Exception e) {
          try {
            Thread.sleep(20);
          } catch (InterruptedException stop) {
            return;
          }
        }
      }
    });
    reader.setDaemon(true);
    reader.start();
    return received;
  }

  /** A network printer on this machine: {@code nc -lk PORT > file} collecting the raw bytes. */
  static final class NetPrinter implements AutoCloseable {
    final int port;
    final File out;
    private final Process nc;

    NetPrinter() throws Exception {
      try (ServerSocket probe = new ServerSocket(0)) {
        port = probe.getLocalPort();
      }
      out = File.createTempFile("printer", ".bin");
      nc = new ProcessBuilder("nc", "-lk", "127.0.0.1", String.valueOf(port))
          .redirectOutput(out).redirectErrorStream(false).start();
      long end = System.currentTimeMillis() + 10000;
      while (true) {
        try (Socket ignored = new Socket("127.0.0.1", port)) {
          return;
        } catch (Exception e) {
          if (System.currentTimeMillis() > end) throw e;
          Thread.sleep(50);
        }
      }
    }

    /** Points the app's printer setting at this printer. */
    NetPrinter select() {
      PrinterManager pm = printer();
      pm.setWifiPrinter("127.0.0.1", port);
      pm.setType("wifi");
      return this;
    }

    byte[] bytes() throws Exception {
      return Files.readAllBytes(out.toPath());
    }

    /** The bytes once they reach the given length and stop growing. */
    byte[] awaitBytes(int minLength) throws Exception {
      long end = System.currentTimeMillis() + 30000;
      int last = -1;
      while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle();
        int now = bytes().length;
        if (now >= minLength && now == last) return bytes();
        last = now;
        Thread.sleep(100);
      }
      fail("printer received " + bytes().length + " bytes");
      return null;
    }

    @Override
    public void close() {
      nc.destroy();
      out.delete();
    }
  }
}

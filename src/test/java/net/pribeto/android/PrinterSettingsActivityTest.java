package net.pribeto.android;

import static net.pribeto.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The printer settings screen opened from the bridge, and the RawBT hand-over. */
@RunWith(RobolectricTestRunner.class)
public class PrinterSettingsActivityTest {
  private MainActivity activity;
  private PrintBridge bridge;

  @Before
  public void setUp() {
    activity = startApp(NO_SERVER);
    bridge = bridge(activity);
  }

  /** Opens the screen the way the page does: the bridge's intent, started. */
  private View openSettings() {
    bridge.openPrinterSettings();
    shadowOf(Looper.getMainLooper()).idle();
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(PrinterSettingsActivity.class.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(PrinterSettingsActivity.class, intent).setup().get()
        .getWindow().getDecorView();
  }

  private static void click(View root, Class<? extends View> type, String text) {
    findView(root, type, text).performClick();
  }

  private static EditText field(View root, String hint) {
    return findView(root, EditText.class, hint);
  }

  @Test
  public void wifiPrinter_savedFromScreen_changesStatusAndWherePrintsGo() throws Exception {
    try (NetPrinter net = new NetPrinter()) {
      View screen = openSettings();
      click(screen, RadioButton.class, "WiFi / LAN");
      field(screen, "IP / host printer").setText("127.0.0.1");
      field(screen, "Port (9100)").setText(String.valueOf(net.port));
      click(screen, RadioButton.class, "80 mm");
      click(screen, RadioButton.class, "rpp02n");
      click(screen, Button.class, "Simpan");
      assertEquals("Pengaturan printer disimpan", ShadowToast.getTextOfLatestToast());
      assertEquals("WiFi: 127.0.0.1:" + net.port + " · kertas 80 mm", bridge.getPrinterStatus());
      assertEquals("rpp02n", printer().getPrinterProfile());

      bridge.testPrint();
      waitForToast("Test print berhasil");
      assertTrue(new String(net.awaitBytes(20), StandardCharsets.ISO_8859_1).contains("PribeTo Test Print"));
    }
  }

  @Test
  public void wifiWithEmptyHost_isRefusedAndNothingSaved() {
    View screen = openSettings();
    click(screen, RadioButton.class, "WiFi / LAN");
    field(screen, "IP / host printer").setText(" ");
    click(screen, RadioButton.class, "80 mm");
    click(screen, Button.class, "Simpan");
    assertEquals("Isi IP / host printer WiFi dulu", ShadowToast.getTextOfLatestToast());
    assertEquals("Printer belum dipilih · kertas 58 mm", bridge.getPrinterStatus());
  }

  @Test
  public void pairedBluetoothPrinter_isPickedAndTestPrinted() throws Exception {
    ByteArrayOutputStream received = pairBluetoothPrinter("00:11:22:33:44:66");
    View screen = openSettings();
    click(screen, RadioButton.class, "Bluetooth");
    click(screen, Button.class, "Simpan");
    assertEquals("Pilih printer Bluetooth dulu", ShadowToast.getTextOfLatestToast());

    click(screen, RadioButton.class, "RPP02N (00:11:22:33:44:66)");
    click(screen, Button.class, "Test print");
    assertEquals("Bluetooth: RPP02N (00:11:22:33:44:66) · kertas 58 mm", bridge.getPrinterStatus());
    waitForToast("Test print berhasil");
    synchronized (received) {
      assertTrue(new String(received.toByteArray(), StandardCharsets.ISO_8859_1).contains("PribeTo Test Print"));
    }
  }

  @Test
  public void rawBt_detectedOnceInstalled_thenGetsThePng() throws Exception {
    assertFalse(bridge.isRawBtInstalled());
    bridge.openRawBtApp();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("market://details?id=ru.a402d.rawbtprinter", shadowOf(activity).getNextStartedActivity().getDataString());
    bridge.printViaRawBt("iVBORw0K");
    assertEquals("RawBT gagal: RawBT belum terpasang", waitForToast("RawBT gagal"));

    PackageInfo rawBt = new PackageInfo();
    rawBt.packageName = RawBtHelper.PACKAGE;
    shadowOf(activity.getPackageManager()).installPackage(rawBt);
    assertTrue(bridge.isRawBtInstalled());
    bridge.printViaRawBt("data:image/png;base64,iVBORw0K");
    waitForToast("Dikirim ke RawBT");
    Intent sent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, sent.getAction());
    assertEquals(RawBtHelper.PACKAGE, sent.getPackage());
    assertEquals("rawbt:data:image/png;base64," + Base64.encodeToString(Base64.decode("iVBORw0K", 0), Base64.NO_WRAP),
        sent.getDataString());
  }
}

package net.pribeto.android;

import static net.pribeto.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;
import android.widget.Button;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Print jobs from the PribeToAndroid bridge to a network printer (nc) and a Bluetooth one. */
@RunWith(RobolectricTestRunner.class)
public class PrinterManagerTest {
  private static final int GS_V0_HEADER = 8;
  private MainActivity activity;
  private PrintBridge bridge;
  private NetPrinter printer;

  @Before
  public void setUp() throws Exception {
    activity = startApp(NO_SERVER);
    bridge = bridge(activity);
    printer = new NetPrinter().select();
  }

  @After
  public void tearDown() {
    printer.close();
  }

  private static String text(byte[] bytes) {
    return new String(bytes, StandardCharsets.ISO_8859_1);
  }

  /** Index of the first GS v 0 command, asserting its width in bytes and height in rows. */
  private static int raster(byte[] bytes, int from, int rowBytes, int rows) {
    int at = text(bytes).indexOf("\u001dv0\u0000", from);
    assertTrue("GS v 0 expected", at >= 0);
    assertEquals(rowBytes, (bytes[at + 4] & 0xff) | (bytes[at + 5] & 0xff) << 8);
    assertEquals(rows, (bytes[at + 6] & 0xff) | (bytes[at + 7] & 0xff) << 8);
    return at;
  }

  private static String png(int width, int height) {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.BLACK);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
  }

  @Test
  public void testPrintAndReset_sendEscPosTextAndInit() throws Exception {
    bridge.testPrint();
    assertEquals("Test print berhasil", waitForToast("Test print"));
    byte[] receipt = printer.awaitBytes(20);
    assertTrue(text(receipt).startsWith("\u001b@"));
    assertTrue(text(receipt).contains("PribeTo Test Print\n"));
    assertTrue(text(receipt).contains("WiFi: 127.0.0.1:" + printer.port + " · kertas 58 mm"));
    assertTrue(text(receipt).endsWith("\u001bd\u0003"));

    bridge.resetPrinter();
    assertEquals("Reset printer dikirim", waitForToast("Reset"));
    assertTrue(text(printer.awaitBytes(receipt.length + 2)).endsWith(text(receipt) + "\u001b@"));
  }

  @Test
  public void sampleBitmapAndLabel_areRasterAtPaperAndLabelWidth() throws Exception {
    printer().setPaper("80mm");
    bridge.testBitmapPrint();
    waitForToast("Test bitmap berhasil");
    byte[] sample = printer.awaitBytes(72 * 200);
    raster(sample, 0, 72, 48);

    bridge.testMarklifeLabel();
    waitForToast("Test Marklife dikirim");
    byte[] both = printer.awaitBytes(sample.length + 48 * 240);
    raster(both, sample.length, 48, 48);
  }

  @Test
  public void pngRawBtStyle_isFittedToPaperWidth_andBatchPrintsEachImage() throws Exception {
    bridge.printBitmapRawBtStyle(png(192, 20), 2);
    waitForToast("Cetak voucher berhasil");
    byte[] one = printer.awaitBytes(48 * 40);
    raster(one, 0, 48, 40);
    assertEquals((byte) 0xff, one[GS_V0_HEADER + 2]);
    assertTrue(text(one).endsWith("\u001bd\u0002"));

    bridge.printBitmapRawBtStyleBatch("[\"" + png(384, 10) + "\",\"\",\"" + png(384, 10) + "\"]", 0, 0);
    assertEquals("Cetak 2 batch voucher berhasil", waitForToast("Cetak 2"));
    byte[] all = printer.awaitBytes(one.length + 2 * (2 + GS_V0_HEADER + 480 + 3));
    raster(all, raster(all, one.length, 48, 10) + 1, 48, 10);
  }

  @Test
  public void printJson_textMode_sendsTextFeedAndCut() throws Exception {
    bridge.printJson("{\"render_mode\":\"text\",\"text\":\"Voucher ABC\",\"feed_lines\":2,\"cut\":true}");
    waitForToast("Cetak berhasil");
    assertEquals("\u001b@Voucher ABC\n\u001bd\u0002\u001dVB\u0000", text(printer.awaitBytes(20)));
  }

  @Test
  public void printJson_htmlMode_rendersAtPaperWidth() throws Exception {
    bridge.printJson("{\"html\":\"<div class='voucher-ticket'>A</div>\",\"paper\":\"80\",\"dither_mode\":\"threshold\"}");
    answerRenderer(activity, "150");
    waitForToast("Cetak berhasil");
    assertEquals(2, raster(printer.awaitBytes(72 * 75), 0, 72, 48));
    assertEquals("80", printer().getPaper());
  }

  @Test
  public void printJson_labelMode_usesLabelWidthAndCutAfter() throws Exception {
    printer().setPaper("80");
    bridge.printMarklifeLabel("{\"html\":\"<b>Modem</b>\",\"cut_after\":true}");
    answerRenderer(activity, "120");
    waitForToast("Cetak berhasil");
    byte[] bytes = printer.awaitBytes(48 * 60);
    raster(bytes, 0, 48, 48);
    assertTrue(text(bytes).endsWith("\u001dVB\u0000"));
  }

  @Test
  public void voucherBatchAndVoucher_printEachItemWithCutOnlyAfterLast() throws Exception {
    bridge.printVoucherBatch("{\"items\":[{\"text\":\"V1\",\"render_mode\":\"text\"},"
        + "{\"text\":\"V2\",\"render_mode\":\"text\"}],\"options\":{\"feed_lines\":1}}");
    waitForToast("Cetak 2 voucher berhasil");
    assertEquals("\u001b@V1\n\u001bd\u0001\u001b@V2\n\u001bd\u0001\u001dVB\u0000", text(printer.awaitBytes(20)));

    bridge.printVoucher("{\"type\":\"voucher\",\"html\":\"<p>V3</p>\"}");
    answerRenderer(activity, "130");
    waitForToast("Cetak berhasil");
    byte[] bytes = printer.awaitBytes(20 + 48 * 65);
    raster(bytes, 20, 48, 48);
    assertTrue(text(bytes).endsWith("\u001bd\u0003"));
  }

  @Test
  public void mistakes_areToastedAndSendNothing() throws Exception {
    bridge.printJson("{\"paper\":\"58\"}");
    assertEquals("Cetak gagal: Tidak ada isi untuk dicetak (html/text kosong)", waitForToast("Cetak gagal"));
    bridge.printJson("not json");
    assertEquals("Cetak gagal: JSON cetak tidak valid", waitForToast("Cetak gagal: JSON"));
    bridge.printBitmapRawBtStyle("data:image/png;base64," + Base64.encodeToString("text".getBytes(), 0), 3);
    assertEquals("Cetak gagal: Gambar PNG tidak valid", waitForToast("Cetak gagal: Gambar"));
    bridge.printVoucherHtml(" ", "Router", "Voucher", "", 0);
    assertEquals("Cetak gagal: HTML voucher kosong", waitForToast("Cetak gagal: HTML"));
    printer().setType("none");
    bridge.testPrint();
    assertTrue(waitForToast("Test print gagal").contains("Printer belum dipilih"));
    assertEquals(0, printer.bytes().length);
  }

  @Test
  public void bluetoothPrinter_receivesTestPrint() throws Exception {
    ByteArrayOutputStream received = pairBluetoothPrinter("00:11:22:33:44:55");
    printer().setBluetoothDevice("00:11:22:33:44:55", "RPP02N");
    printer().setType("bluetooth");
    bridge.testPrint();
    assertEquals("Test print berhasil", waitForToast("Test print"));
    synchronized (received) {
      assertTrue(text(received.toByteArray()).contains("Bluetooth: RPP02N (00:11:22:33:44:55)"));
    }
  }

  @Test
  public void voucherPreview_printsEachBatchAndMarksPrintedOnPage() throws Exception {
    String b64 = png(384, 12).substring(22);
    bridge.showVoucherPrintPreview("{\"bitmaps\":[\"" + b64 + "\",\"" + b64 + "\"],\"paper\":\"58mm\",\"feed_lines\":1}");
    waitFor("preview screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
    Intent start = shadowOf(activity).getNextStartedActivity();
    ActivityController<VoucherPrintPreviewActivity> controller = Robolectric.buildActivity(
        VoucherPrintPreviewActivity.class, start).setup();
    Configuration turned = new Configuration(controller.get().getResources().getConfiguration());
    turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
    turned.screenWidthDp = turned.screenHeightDp;
    turned.screenHeightDp = controller.get().getResources().getConfiguration().screenWidthDp;
    controller.configurationChange(turned);
    // A recreation the screen does not handle itself keeps the vouchers too.
    VoucherPrintPreviewActivity preview = controller.recreate().get();
    findView(preview.getWindow().getDecorView(), Button.class, "Cetak 2 batch ke printer").performClick();
    // Cancelling while the run prints closes the screen, yet both batches print; then the files go.
    findView(preview.getWindow().getDecorView(), Button.class, "Batal").performClick();
    controller.pause().stop().destroy();
    assertEquals("Cetak 2 batch berhasil", waitForToast("Cetak 2 batch"));
    for (String path : start.getStringArrayListExtra(VoucherPrintPreviewActivity.EXTRA_BITMAP_PATHS)) {
      assertFalse(new File(path).exists());
    }
    byte[] bytes = printer.awaitBytes(2 * (2 + GS_V0_HEADER + 48 * 12 + 3));
    raster(bytes, raster(bytes, 0, 48, 12) + 1, 48, 12);
    assertTrue(text(bytes).endsWith("\u001bd\u0001"));
    assertTrue(lastScript(activity.getBridgeWebView()).contains("window.PribeToVoucherMarkPrinted()"));
  }

  @Test
  public void printServiceFile_printsSpooledVoucherAndDeletesFile() throws Exception {
    Bitmap voucher = Bitmap.createBitmap(576, 60, Bitmap.Config.ARGB_8888);
    voucher.eraseColor(Color.BLACK);
    VoucherPrintSpool.setPending(voucher, "80");
    File pdf = File.createTempFile("job", ".pdf");
    printer().printPdfFromFileRawBt(pdf, 1);
    assertFalse(pdf.exists());
    assertTrue(voucher.isRecycled());
    assertNull(VoucherPrintSpool.take());
    byte[] bytes = printer.awaitBytes(72 * 60);
    raster(bytes, 0, 72, 60);
  }
}

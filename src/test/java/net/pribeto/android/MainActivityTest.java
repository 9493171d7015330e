/*
 * Starts MainActivity under Robolectric and drives the screen jobs the page triggers through the
 * bridge. These are domain settings, reset, app settings and permissions, system printing of the
 * page or a captured voucher, print-service hooks, opening voucher HTML in Chrome, picking a
 * contact and sharing a voucher. SystemPrintDialog records PrintManager.print calls and Contacts
 * answers the picker with one fixed row. Most bridge calls post their work to the main looper, so
 * tests idle it before checking toasts, dialogs, started intents or the last script.
 */
package net.pribeto.android;

import static net.pribeto.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Base64;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The start and the screen jobs that the page calls on the PribeToAndroid bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.SystemPrintDialog.class)
public class MainActivityTest {
  /** Android's print spooler, which Robolectric lacks: records each print call. */
  @Implements(PrintManager.class)
  public static class SystemPrintDialog {
    /**
     * Static, so it outlives each test; setUp clears it. Each entry holds the name, adapter and
     * attributes at indexes 0, 1 and 2.
     */
    static final List<Object[]> calls = new ArrayList<>();

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
      calls.add(new Object[] {name, adapter, attributes});
      return null;
    }
  }

  /** The contacts provider behind the picker's answer. */
  public static class Contacts extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    /**
     * Ignores the URI and selection and returns a single name and phone row in the requested
     * projection. MatrixCursor rejects a row of the wrong length, so the projection must have
     * exactly two columns.
     */
    @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
      MatrixCursor cursor = new MatrixCursor(projection);
      cursor.addRow(new Object[] {"Budi", "0812 3456"});
      return cursor;
    }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
  }

  private MainActivity activity;
  private PrintBridge bridge;

  @Before
  public void setUp() {
    // The recorded calls are static and would otherwise leak between tests.
    SystemPrintDialog.calls.clear();
    activity = startApp(NO_SERVER);
    bridge = bridge(activity);
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void start_loadsBaseUrlRegistersBridgeAndTracksActiveInstance() {
    RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS, 0).edit()
        .putString(MainActivity.KEY_BASE_DOMAIN, "127.0.0.1:9").commit();
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity started = controller.get();
    assertEquals("https://127.0.0.1:9/", shadowOf(started.getBridgeWebView()).getLastLoadedUrl());
    assertTrue(started.getBridgeWebView().getSettings().getJavaScriptEnabled());
    assertEquals("127.0.0.1:9", bridge(started).getBaseDomain());
    // The activity counts as active while alive, and destroying it clears that.
    assertSame(started, MainActivity.getActiveInstance());
    controller.destroy();
    assertNull(MainActivity.getActiveInstance());
  }

  @Test
  public void domainSettings_savesAndLoadsNewDomain_refusesEmpty() {
    bridge.openDomainSettings();
    idle();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) shadowOf(dialog).getView()).setText("  ");
    // A blank entry is refused with a toast, and the loaded URL stays at NO_SERVER plus a slash,
    // so nothing is reloaded.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals("Domain tidak boleh kosong", ShadowToast.getTextOfLatestToast());
    assertEquals(NO_SERVER + "/", shadowOf(activity.getBridgeWebView()).getLastLoadedUrl());

    bridge.openDomainSettings();
    idle();
    dialog = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) shadowOf(dialog).getView()).setText("http://127.0.0.1:9/app");
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals("http://127.0.0.1:9/app/", shadowOf(activity.getBridgeWebView()).getLastLoadedUrl());
  }

  @Test
  public void resetApk_afterConfirm_clearsSettingsLoginAndCache() throws Exception {
    // Printer and login state are set first, so the test can show that reset clears them.
    printer().setType("wifi");
    new SecureStore(activity).putString("biometric_login_payload", "{}");
    bridge.resetApk();
    idle();
    // Nothing is reset until the positive button of the confirmation dialog is clicked.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals("none", printer().getType());
    assertFalse(activity.isBiometricLoginEnabled());
    assertEquals(BuildConfig.BASE_DOMAIN, bridge.getBaseDomain());
    assertTrue(shadowOf(activity.getBridgeWebView()).wasClearCacheCalled());
    assertEquals("https://18.tenant.example/", shadowOf(activity.getBridgeWebView()).getLastLoadedUrl());
  }

  @Test
  public void apkSettingsAndPermissions_openDetailsAndAskForMissing() {
    bridge.openApkSettings();
    idle();
    Intent details = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
    assertEquals("package:net.pribeto.android.t18", details.getDataString());

    bridge.requestAppPermissions();
    idle();
    String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    // Only missing permissions are requested, and the list is compared in order.
    assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_CONTACTS), Arrays.asList(asked));
    shadowOf(activity).grantPermissions(asked);
    // Once all are granted, a second request asks for nothing and shows a toast instead.
    bridge.requestAppPermissions();
    idle();
    assertEquals("Semua izin sudah diberikan", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void systemPrint_printsThePageThroughPrintManager() {
    bridge.openSystemPrint();
    idle();
    assertEquals(1, SystemPrintDialog.calls.size());
    assertEquals("PribeTo", SystemPrintDialog.calls.get(0)[0]);
  }

  @Test
  public void systemPrintVoucher_spoolsCaptureAndOpensRollSizedPrint() throws Exception {
    // Paper 80 determines both the roll media size and the captured bitmap width checked below.
    printer().setPaper("80");
    bridge.openSystemPrintVoucher();
    idle();
    // The test answers the page's capture script as evaluateJavascript would for a string result:
    // a JSON string literal holding the escaped rectangle JSON.
    shadowOf(activity.getBridgeWebView()).getLastEvaluatedJavascriptCallback()
        .onReceiveValue("\"{\\\"x\\\":0,\\\"y\\\":0,\\\"width\\\":300,\\\"height\\\":200}\"");
    // The print call arrives after the callback returns, so the test polls instead of asserting at
    // once.
    waitFor("print call", () -> SystemPrintDialog.calls.size() == 1);
    assertTrue(SystemPrintDialog.calls.get(0)[1] instanceof PribetoVoucherPrintAdapter);
    assertEquals("ROLL_80MM", ((PrintAttributes) SystemPrintDialog.calls.get(0)[2]).getMediaSize().getId());
    VoucherPrintSpool.Pending pending = VoucherPrintSpool.take();
    assertEquals("80", pending.paper);
    // For 80 mm paper the spooled bitmap is 576 pixels wide and the media id is ROLL_80MM.
    assertEquals(576, pending.bitmap.getWidth());

    bridge.openSystemPrintVoucher();
    idle();
    // When the captured JSON has an error field, a toast reports it with a prefix.
    shadowOf(activity.getBridgeWebView()).getLastEvaluatedJavascriptCallback()
        .onReceiveValue("\"{\\\"error\\\":\\\"Tidak ada voucher di halaman.\\\"}\"");
    assertEquals("Capture voucher gagal: Tidak ada voucher di halaman.", waitForToast("Capture"));
  }

  @Test
  public void printServiceHooks_markPrintedOnPageAndClearSpool() {
    VoucherPrintSpool.setPending(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), "58");
    // Clearing the print preparation empties the spool, so take returns null.
    MainActivity.clearSystemPrintPrep();
    assertNull(VoucherPrintSpool.take());
    // The hook posts a script that calls the page's mark-printed function once the looper runs.
    MainActivity.notifyVoucherMarkPrintedOnWeb();
    idle();
    assertTrue(lastScript(activity.getBridgeWebView()).contains("window.PribeToVoucherMarkPrinted()"));
  }

  @Test
  public void voucherInChrome_opensDataUrl_refusesEmptyHtml() {
    bridge.openVoucherPrintInChrome("<p>Voucher</p>");
    idle();
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals("com.android.chrome", view.getPackage());
    String data = view.getDataString();
    assertTrue(data.startsWith("data:text/html;base64,"));
    // The 22 characters skipped are the "data:text/html;base64," prefix; decoding the rest gives
    // back the exact HTML.
    assertEquals("<p>Voucher</p>", new String(Base64.decode(data.substring(22), Base64.DEFAULT)));

    bridge.openVoucherPrintInChrome("");
    idle();
    assertEquals("HTML voucher kosong", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void pickContact_returnsNameAndPhone_orCancelError() {
    // Registering Contacts under the contacts authority makes the picker's returned URI resolve to
    // its one row.
    Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    bridge.pickContact("window.cb");
    idle();
    Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_PICK, pick.getAction());
    assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pick.getData());
    // The row id in the returned URI does not matter, since the provider ignores it.
    shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
        new Intent().setData(Uri.parse("content://com.android.contacts/data/7")));
    idle();
    assertTrue(lastScript(activity.getBridgeWebView()).contains("f({\"name\":\"Budi\",\"phone\":\"0812 3456\"},null)"));

    bridge.chooseVoucherContact();
    idle();
    // chooseVoucherContact takes no callback name and answers the fixed page global
    // PribeToVoucherContactPicked. A cancelled pick gives an error there.
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
        Activity.RESULT_CANCELED, null);
    idle();
    String script = lastScript(activity.getBridgeWebView());
    assertTrue(script.startsWith("try{var f=window.PribeToVoucherContactPicked;"));
    assertTrue(script.contains("f(null,\"Kontak tidak dipilih\")"));
  }

  @Test
  public void shareVoucher_toWhatsAppNumberOrShareSheet_refusesEmptyPayload() {
    // The number is normalized by dropping the dashes and replacing the leading 0 with 62, so
    // 0812-3456-789 becomes /628123456789. The message is built from code, password and profile as
    // three labeled lines.
    bridge.sendVoucherToNumber("0812-3456-789", "{\"code\":\"AB12\",\"password\":\"x9\",\"profile\":\"1 Hari\"}");
    idle();
    Uri wa = shadowOf(activity).getNextStartedActivity().getData();
    assertEquals("wa.me", wa.getHost());
    assertEquals("/628123456789", wa.getPath());
    assertEquals("Voucher: AB12\nPassword: x9\nPaket: 1 Hari", wa.getQueryParameter("text"));

    // A message field is sent unchanged as EXTRA_TEXT of a send intent wrapped in a chooser.
    bridge.shareVoucher("{\"message\":\"Kode AB12\"}");
    idle();
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("Kode AB12", send.getStringExtra(Intent.EXTRA_TEXT));

    // An object with no usable fields is refused with a toast.
    bridge.shareVoucher("{}");
    idle();
    assertEquals("Data voucher kosong", ShadowToast.getTextOfLatestToast());
  }
}

/*
 * Exercises the biometric login calls of PrintBridge on a MainActivity started with no server,
 * with the shadow BiometricManager set to report support. Each bridge call answers by evaluating a
 * script in the bridge WebView. Each test therefore idles the main looper and reads the last
 * script to see the callback and its arguments. The tests cover enabling, the refusals, a prompt
 * that succeeds or fails, and disabling.
 */
package net.pribeto.android;

import static net.pribeto.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** Biometric login from the bridge, kept encrypted by SecureStore in the AndroidKeyStore stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BiometricLoginTest {
  /**
   * The username appears in the JSON so the storage check can prove that it is not kept as plain
   * text.
   */
  private static final String PAYLOAD = "{\"username\":\"kasir\",\"token\":\"s3cr3t\"}";
  private MainActivity activity;
  private PrintBridge bridge;

  @Before
  public void setUp() {
    activity = startApp(NO_SERVER);
    bridge = bridge(activity);
    ((ShadowBiometricManager) Shadow.extract(activity.getSystemService(BiometricManager.class)))
        .setCanAuthenticate(true);
  }

  /**
   * Draining the main looper first is required, because the callback script is only evaluated once
   * the posted work runs.
   */
  private String afterIdle() {
    shadowOf(Looper.getMainLooper()).idle();
    return lastScript(activity.getBridgeWebView());
  }

  @Test
  public void enable_storesPayloadEncryptedAndCallsBack() {
    assertTrue(bridge.isBiometricSupported());
    bridge.enableBiometricLogin(PAYLOAD);
    // Without a callback name, enabling calls the fixed page global PribeToBiometricSaved, guarded
    // by a typeof check so a page without that function gets no error.
    assertTrue(afterIdle().contains("var f=window.PribeToBiometricSaved;if(typeof f==='function'){f({\"enabled\":true},null);}"));
    assertTrue(bridge.isBiometricLoginEnabled());
    // Reads the raw stored value: it must contain a colon and must not contain the username, so
    // the JSON is not kept readable.
    String stored = activity.getSharedPreferences("pribeto_secure_store", 0).getString("biometric_login_payload", "");
    assertTrue(stored.contains(":"));
    assertFalse(stored.contains("kasir"));
  }

  @Test
  public void enable_refusesEmptyPayloadAndUnsupportedDevice() {
    // A whitespace-only payload counts as empty. The second argument names the callback that
    // receives the error.
    bridge.enableBiometricLogin(" ", "window.cb");
    assertTrue(afterIdle().contains("f(null,\"Data login kosong\")"));
    ((ShadowBiometricManager) Shadow.extract(activity.getSystemService(BiometricManager.class)))
        .setCanAuthenticate(false);
    // Once support is switched off, enabling reports the unsupported error and stores nothing.
    bridge.enableBiometricLogin(PAYLOAD, "window.cb");
    assertTrue(afterIdle().contains("f(null,\"Biometrik tidak didukung perangkat ini\")"));
    assertFalse(bridge.isBiometricLoginEnabled());
  }

  @Test
  public void request_afterPromptSuccess_callsBackStoredPayload() {
    bridge.enableBiometricLogin(PAYLOAD);
    afterIdle();
    bridge.requestBiometricLogin();
    shadowOf(Looper.getMainLooper()).idle();
    // The prompt exists only after the looper has run the posted request.
    assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    String script = afterIdle();
    assertTrue(script.startsWith("try{var f=window.PribeToBiometricLogin;"));
    // The stored payload reaches the page as a JavaScript object literal rather than a quoted
    // string.
    assertTrue(script.contains("f({\"username\":\"kasir\",\"token\":\"s3cr3t\"},null)"));

    bridge.requestBiometricLogin("window.cb");
    shadowOf(Looper.getMainLooper()).idle();
    // The prompt's error message is forwarded unchanged as the callback's second argument.
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "Dibatalkan pengguna");
    assertTrue(afterIdle().contains("f(null,\"Dibatalkan pengguna\")"));
  }

  @Test
  public void disable_removesLogin_thenRequestIsAnError() {
    bridge.enableBiometricLogin(PAYLOAD);
    afterIdle();
    bridge.disableBiometricLogin();
    assertTrue(afterIdle().contains("var f=window.PribeToBiometricDisabled;if(typeof f==='function'){f({\"enabled\":false},null);}"));
    assertFalse(bridge.isBiometricLoginEnabled());
    // With no stored login, the request fails straight away, without a prompt.
    bridge.requestBiometricLogin();
    assertTrue(afterIdle().contains("f(null,\"Login biometrik belum diaktifkan\")"));
  }
}

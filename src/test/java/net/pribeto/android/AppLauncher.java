package net.pribeto.android;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, and prints what it shows; not a test, and not part of
 * the plain test run. Start: mvn -q test -Dtest=AppLauncher -Dpribeto.domain=http://127.0.0.1:8080
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
  @Test
  public void start() {
    MainActivity activity = TestSupport.startApp(System.getProperty("pribeto.domain", BuildConfig.BASE_DOMAIN));
    PrintBridge bridge = TestSupport.bridge(activity);
    System.out.println("Loaded URL: " + shadowOf(activity.getBridgeWebView()).getLastLoadedUrl());
    System.out.println("PribeToAndroid.getVersion(): " + bridge.getVersion());
    System.out.println("PribeToAndroid.getPrinterStatus(): " + bridge.getPrinterStatus());
  }
}

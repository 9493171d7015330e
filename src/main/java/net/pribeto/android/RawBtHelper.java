/*
 * Hands a PNG to the RawBT app by opening a rawbt: URI that carries the image as base64, after
 * checking that the app is installed. openPlayStore sends the user to the app's store page
 * instead. Every launch goes through startView, which adds FLAG_ACTIVITY_NEW_TASK so that a
 * non-Activity Context can start it.
 */
package net.pribeto.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;

/** Serah cetak PNG ke aplikasi RawBT. */
final class RawBtHelper {
    /**
     * Used both by the install check and as the explicit target of the print intent.
     */
    static final String PACKAGE = "ru.a402d.rawbtprinter";

    private RawBtHelper() {}

    static boolean isInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    static void openPlayStore(Context context) {
        try {
            // Tries the market: scheme first and falls back to the https store page when no app
            // handles it. The fallback itself can still throw ActivityNotFoundException.
            startView(context, "market://details?id=" + PACKAGE, null);
        } catch (ActivityNotFoundException e) {
            startView(context, "https://play.google.com/store/apps/details?id=" + PACKAGE, null);
        }
    }

    static void printPng(Context context, byte[] pngBytes) {
        // Null or empty bytes are rejected before the install check. NO_WRAP keeps the base64 on
        // one line, since a line break would split the URI.
        if (pngBytes == null || pngBytes.length == 0) throw new IllegalArgumentException("Gambar PNG kosong");
        if (!isInstalled(context)) throw new IllegalStateException("RawBT belum terpasang");
        startView(context, "rawbt:data:image/png;base64," + Base64.encodeToString(pngBytes, Base64.NO_WRAP), PACKAGE);
    }

    private static void startView(Context context, String uri, String targetPackage) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // A null package leaves the intent implicit, which is how openPlayStore lets any store app
        // or browser answer.
        intent.setPackage(targetPackage);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

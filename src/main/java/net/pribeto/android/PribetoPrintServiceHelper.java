/*
 * Reports whether the PribeTo print service appears among the system's enabled print services, and
 * opens the Android print settings. isEnabled reads the colon-separated "enabled_print_services"
 * secure setting, and statusLabel turns its answer into a user-facing line.
 */
package net.pribeto.android;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Cek registrasi PrintService PribeTo Thermal di sistem Android (driver GS v 0 RawBT-style).
 */
public final class PribetoPrintServiceHelper {
    private PribetoPrintServiceHelper() {
    }

    /**
     * Returns false only when the setting contains a "/" and nothing matches. A match is either an
     * entry equal, ignoring case, to package + "/" + service class name, or text that contains
     * both the package name and "bilmikprintservice". A null context, an empty or unreadable
     * setting, or one with no "/" all count as enabled. For example, an unrelated
     * "com.other/com.other.Svc" alone gives false.
     */
    public static boolean isEnabled(Context context) {
        if (context == null) {
            return true;
        }
        try {
            String enabled = Settings.Secure.getString(
                context.getContentResolver(),
                "enabled_print_services"
            );
            if (enabled == null || enabled.trim().isEmpty()) {
                return true;
            }
            String pkg = context.getPackageName().toLowerCase();
            String flat = enabled.toLowerCase();
            if (flat.contains(pkg) && flat.contains("bilmikprintservice")) {
                return true;
            }
            String full = context.getPackageName() + "/" + PribetoPrintService.class.getName();
            String[] parts = enabled.split(":");
            for (String part : parts) {
                String p = part == null ? "" : part.trim();
                if (p.equalsIgnoreCase(full)) {
                    return true;
                }
                if (p.toLowerCase().contains(pkg) && p.toLowerCase().contains("bilmikprintservice")) {
                    return true;
                }
            }
            return !flat.contains("/");
        } catch (Throwable ignored) {
        }
        return true;
    }

    public static String statusLabel(Context context) {
        if (isEnabled(context)) {
            return "Layanan cetak PribeTo Thermal: AKTIF (driver GS v 0 — selaras RawBT)";
        }
        return "Layanan cetak PribeTo Thermal: matikan lalu nyalakan lagi di Pengaturan Android";
    }

    public static void openSystemPrintSettings(Context context) {
        if (context == null) {
            return;
        }
        try {
            // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity. If
            // print settings cannot be opened, the general settings screen is tried, and a second
            // failure is ignored.
            Intent intent = new Intent(Settings.ACTION_PRINT_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Throwable ignored) {
            try {
                Intent fallback = new Intent(Settings.ACTION_SETTINGS);
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(fallback);
            } catch (Throwable ignored2) {
            }
        }
    }
}

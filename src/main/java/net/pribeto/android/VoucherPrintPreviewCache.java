/*
 * Writes the Base64 images of a JSON job's "bitmaps" array as PNG files in a dedicated cache
 * subdirectory, and removes such files again. saveBitmapsFromPayload empties the directory before
 * writing, so only the latest job's files remain, and returns their absolute paths. deletePaths
 * removes a list of such paths, as the preview activity does when it closes.
 */
package net.pribeto.android;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class VoucherPrintPreviewCache {
  private VoucherPrintPreviewCache() {}

  static File cacheDir(Context context) {
    File dir = new File(context.getCacheDir(), "voucher_print_preview");
    if (!dir.exists()) dir.mkdirs();
    return dir;
  }

  static List<String> saveBitmapsFromPayload(Context context, JSONObject job) throws Exception {
    JSONArray bitmaps = job.optJSONArray("bitmaps");
    if (bitmaps == null || bitmaps.length() == 0) {
      // A missing or empty array is rejected before the directory is cleared, so earlier files
      // survive that case.
      throw new IllegalStateException("Bitmap voucher kosong");
    }
    File dir = cacheDir(context);
    clearDir(dir);
    List<String> paths = new ArrayList<>();
    long stamp = System.currentTimeMillis();
    for (int i = 0; i < bitmaps.length(); i++) {
      String base64 = bitmaps.optString(i, "").trim();
      if (base64.isEmpty()) continue;
      // Everything up to and including the first comma is dropped, which strips a data URL header:
      // "data:image/png;base64,AAAA" becomes "AAAA".
      if (base64.contains(",")) base64 = base64.substring(base64.indexOf(',') + 1);
      byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
      if (bytes == null || bytes.length == 0) continue;
      // One timestamp is shared by the whole job and the name keeps the array index, so skipped
      // entries leave gaps: entries 0 and 2 give voucher_batch_0_… and voucher_batch_2_….
      File out = new File(dir, "voucher_batch_" + i + "_" + stamp + ".png");
      try (FileOutputStream fos = new FileOutputStream(out)) {
        fos.write(bytes);
      }
      paths.add(out.getAbsolutePath());
    }
    // Thrown when every entry was blank or decoded to no bytes.
    if (paths.isEmpty()) throw new IllegalStateException("Bitmap voucher tidak valid");
    return paths;
  }

  static void clearDir(File dir) {
    if (dir == null || !dir.isDirectory()) return;
    File[] files = dir.listFiles();
    if (files == null) return;
    for (File f : files) {
      try {
        if (f.isFile()) f.delete();
      } catch (Exception ignored) {}
    }
  }

  /**
   * Null entries and failed deletions are skipped so the remaining paths are still tried.
   */
  static void deletePaths(List<String> paths) {
    if (paths == null) return;
    for (String path : paths) {
      if (path == null) continue;
      try {
        new File(path).delete();
      } catch (Exception ignored) {}
    }
  }
}

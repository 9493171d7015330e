/*
 * Shows a scrollable preview of voucher image files whose paths arrive in the launching Intent,
 * then prints them to a thermal printer on a background thread. onCreate reads the extras, decodes
 * each file for display and builds the buttons. startPrint reads each file's raw bytes,
 * Base64-encodes them and passes them to PrinterManager one by one with a pause between, then
 * reports the result on the UI thread. The printing flag is shared by the worker's callbacks and
 * onDestroy, so the cached files are deleted by whichever of the two runs after the print has
 * ended.
 */
package net.pribeto.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class VoucherPrintPreviewActivity extends Activity {
  /**
   * Extra keys a caller uses to launch this screen; the paths must be put as a String ArrayList,
   * since onCreate reads them with getStringArrayListExtra.
   */
  public static final String EXTRA_BITMAP_PATHS = "bitmap_paths";
  public static final String EXTRA_PAPER = "paper";
  public static final String EXTRA_FEED_LINES = "feed_lines";
  public static final String EXTRA_GAP_MS = "gap_ms";

  private PrinterManager printer;
  private ArrayList<String> bitmapPaths;
  private String paper;
  private int feedLines;
  private int gapMs;
  /**
   * True from the print tap until the worker's result callback runs on the UI thread; onDestroy
   * reads it to decide whether the cache files may be deleted yet.
   */
  private volatile boolean printing;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    printer = new PrinterManager(this);
    bitmapPaths = getIntent().getStringArrayListExtra(EXTRA_BITMAP_PATHS);
    // A missing or empty list closes the screen at once; onDestroy then calls deletePaths with
    // that list, which returns without work on null.
    if (bitmapPaths == null || bitmapPaths.isEmpty()) {
      toast("Preview voucher kosong");
      finish();
      return;
    }
    paper = getIntent().getStringExtra(EXTRA_PAPER);
    if (paper == null || paper.trim().isEmpty()) paper = "58mm";
    feedLines = getIntent().getIntExtra(EXTRA_FEED_LINES, 2);
    gapMs = getIntent().getIntExtra(EXTRA_GAP_MS, 280);
    // Values below 80 ms are replaced by the default rather than raised to 80: 50 becomes 280,
    // while 80 stays 80.
    if (gapMs < 80) gapMs = 280;

    ScrollView scroll = new ScrollView(this);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(24, 24, 24, 32);
    root.setBackgroundColor(Color.WHITE);
    scroll.addView(root);

    TextView title = new TextView(this);
    title.setText("Preview Cetak Voucher");
    title.setTextSize(20);
    title.setTextColor(0xFF0F2A5F);
    root.addView(title);

    TextView hint = new TextView(this);
    hint.setText("Driver printer PribeTo — periksa tampilan lalu cetak ke printer thermal.");
    hint.setTextSize(13);
    hint.setTextColor(0xFF475569);
    hint.setPadding(0, 6, 0, 12);
    root.addView(hint);

    TextView info = new TextView(this);
    info.setText(bitmapPaths.size() + " lembar · kertas " + paper + " · " + printer.status());
    info.setTextSize(12);
    info.setTextColor(0xFF334155);
    info.setPadding(0, 0, 0, 16);
    root.addView(info);

    // The loop index, not a count of decoded images, feeds the label, so labels keep the print
    // order: if the second of three files fails to decode, the labels read "Batch 1 / 3" and
    // "Batch 3 / 3".
    for (int i = 0; i < bitmapPaths.size(); i++) {
      Bitmap bitmap = decodePreviewBitmap(bitmapPaths.get(i));
      if (bitmap == null) continue;
      if (bitmapPaths.size() > 1) {
        TextView batchLabel = new TextView(this);
        batchLabel.setText("Batch " + (i + 1) + " / " + bitmapPaths.size());
        batchLabel.setTextSize(12);
        batchLabel.setTextColor(0xFF64748B);
        // Only labels after the first get 12 px of top padding, which spaces each batch from the
        // image above it.
        batchLabel.setPadding(0, i > 0 ? 12 : 0, 0, 4);
        root.addView(batchLabel);
      }
      ImageView image = new ImageView(this);
      image.setAdjustViewBounds(true);
      image.setBackgroundColor(Color.WHITE);
      image.setImageBitmap(bitmap);
      LinearLayout.LayoutParams imgLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
      imgLp.bottomMargin = 12;
      image.setLayoutParams(imgLp);
      root.addView(image);
    }

    LinearLayout actions = new LinearLayout(this);
    actions.setOrientation(LinearLayout.VERTICAL);
    actions.setPadding(0, 16, 0, 0);

    Button btnPrint = new Button(this);
    btnPrint.setText(bitmapPaths.size() > 1
      ? "Cetak " + bitmapPaths.size() + " batch ke printer"
      : "Cetak ke printer");
    // The lambda captures the button so the worker's callbacks can disable and later restore it.
    btnPrint.setOnClickListener((View v) -> startPrint(btnPrint));
    actions.addView(btnPrint);

    Button btnSettings = new Button(this);
    btnSettings.setText("Pengaturan printer");
    btnSettings.setOnClickListener((View v) -> startActivity(new Intent(this, PrinterSettingsActivity.class)));
    actions.addView(btnSettings);

    Button btnCancel = new Button(this);
    btnCancel.setText("Batal");
    btnCancel.setOnClickListener((View v) -> finish());
    actions.addView(btnCancel);

    root.addView(actions);
    setContentView(scroll);
  }

  /**
   * Returns null for a blank path, for a file BitmapFactory cannot decode, or on any exception.
   * RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, which halves preview memory at the
   * cost of the alpha channel.
   */
  private Bitmap decodePreviewBitmap(String path) {
    if (path == null || path.trim().isEmpty()) return null;
    try {
      BitmapFactory.Options opts = new BitmapFactory.Options();
      opts.inPreferredConfig = Bitmap.Config.RGB_565;
      return BitmapFactory.decodeFile(path, opts);
    } catch (Exception e) {
      return null;
    }
  }

  private void startPrint(Button btnPrint) {
    // The flag blocks a second tap from starting a parallel print run. It is cleared when the run
    // ends; a successful run also finishes the activity.
    if (printing) return;
    printing = true;
    btnPrint.setEnabled(false);
    btnPrint.setText("Mencetak...");
    // Reading, encoding, printing and sleeping all run off the UI thread; every view change and
    // finish() goes back through runOnUiThread.
    new Thread(() -> {
      try {
        // onCreate already replaces a blank paper with "58mm", so this check passes whenever the
        // screen got past onCreate.
        if (paper != null && !paper.trim().isEmpty()) printer.setPaper(paper);
        int printed = 0;
        for (int i = 0; i < bitmapPaths.size(); i++) {
          byte[] data = readFileBytes(bitmapPaths.get(i));
          // Unreadable or empty files are skipped without counting and without the pause. For
          // three valid files the pause runs twice, after the first and second, never after the
          // last.
          if (data == null || data.length == 0) continue;
          String base64 = Base64.encodeToString(data, Base64.NO_WRAP);
          printer.printPngRawBtStyle(base64, feedLines);
          printed++;
          if (i < bitmapPaths.size() - 1) Thread.sleep(gapMs);
        }
        // A run in which no file could be read goes to the failure path with this message.
        if (printed == 0) throw new IllegalStateException("Gambar voucher tidak valid");
        final int done = printed;
        runOnUiThread(() -> {
          printing = false;
          // If the screen was destroyed mid-print, onDestroy skipped deletion because the flag was
          // still set, so the callback deletes the files here; otherwise finish() leads to
          // onDestroy, which now sees the flag cleared.
          if (isDestroyed() && !isChangingConfigurations()) VoucherPrintPreviewCache.deletePaths(bitmapPaths);
          toast("Cetak " + done + " batch berhasil");
          notifyWebMarkPrinted();
          setResult(RESULT_OK);
          finish();
        });
      } catch (Exception e) {
        // Exceptions without a message fall back to a generic text.
        final String msg = e.getMessage() == null ? "Cetak gagal" : e.getMessage();
        runOnUiThread(() -> {
          toast("Cetak gagal: " + msg);
          btnPrint.setEnabled(true);
          btnPrint.setText(bitmapPaths.size() > 1
            ? "Cetak " + bitmapPaths.size() + " batch ke printer"
            : "Cetak ke printer");
          printing = false;
          if (isDestroyed() && !isChangingConfigurations()) VoucherPrintPreviewCache.deletePaths(bitmapPaths);
        });
      }
    }).start();
  }

  private byte[] readFileBytes(String path) {
    try {
      File file = new File(path);
      if (!file.isFile()) return null;
      // The buffer is sized from the file length and filled by one read call; if fewer bytes come
      // back, only that prefix is returned, e.g. 900 read of 1000 gives a 900-byte array. A
      // missing path, a non-regular file, zero bytes read or any exception give null.
      byte[] data = new byte[(int) file.length()];
      try (FileInputStream in = new FileInputStream(file)) {
        int read = in.read(data);
        if (read <= 0) return null;
        if (read < data.length) {
          byte[] trimmed = new byte[read];
          System.arraycopy(data, 0, trimmed, 0, read);
          return trimmed;
        }
        return data;
      }
    } catch (Exception e) {
      return null;
    }
  }

  @Override
  protected void onDestroy() {
    // The cached files are removed when the screen closes, whether the print succeeded, failed or
    // was cancelled. A recreated screen reads them again, and a running print removes them itself
    // once it ends.
    if (!printing && !isChangingConfigurations()) VoucherPrintPreviewCache.deletePaths(bitmapPaths);
    super.onDestroy();
  }

  private void notifyWebMarkPrinted() {
    // Delegates to MainActivity's static method.
    MainActivity.notifyVoucherMarkPrintedOnWeb();
  }

  private void toast(String msg) {
    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
  }
}

/*
 * Builds a printer settings screen entirely in code inside a ScrollView, where the user picks the
 * printer type, a paired Bluetooth device or a WiFi host and port, the paper width and the printer
 * profile. Each section is appended to the shared root layout in the order onCreate calls the
 * helpers, so call order is on-screen order. Every radio button carries its stored value as its
 * tag. save reads the tags of the checked buttons, writes them to PrinterManager and refreshes the
 * status line. The test print saves first, then runs printTest on a worker thread and posts the
 * outcome back as a toast.
 */
package net.pribeto.android;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Set;

/** Pilih printer (Bluetooth / WiFi), kertas dan profil; simpan lewat PrinterManager. */
public class PrinterSettingsActivity extends Activity {
  /**
   * TYPES and TYPE_LABELS are parallel: index i of the labels is shown and index i of TYPES
   * becomes the tag, so both need the same length and order; index 0, "none", is the fallback
   * choice.
   */
  private static final String[] TYPES = {"none", "bluetooth", "wifi"};
  private static final String[] TYPE_LABELS = {"Tidak ada", "Bluetooth", "WiFi / LAN"};
  /**
   * onCreate pairs PAPERS with the labels "58 mm" and "80 mm", so 58 is the default when the
   * stored paper matches neither value.
   */
  private static final String[] PAPERS = {"58", "80"};
  /**
   * PROFILES serves as both labels and tags, so the stored profile string is exactly the text the
   * user sees.
   */
  private static final String[] PROFILES = {"generic", "rpp02n", "marklife_p50", "niimbot_b21"};

  /**
   * All reads and writes of printer settings on this screen go through this instance, created once
   * in onCreate.
   */
  private PrinterManager printer;
  /**
   * root must exist before label, input, button or choices run, because each of them appends
   * straight to it.
   */
  private LinearLayout root;
  /**
   * Kept so that save can replace its text with the fresh printer.status() after writing settings.
   */
  private TextView status;
  private RadioGroup typeGroup;
  /**
   * Filled by listPairedDevices; it stays empty when Bluetooth is missing, denied or has no paired
   * devices, and save then refuses the bluetooth type.
   */
  private RadioGroup deviceGroup;
  private RadioGroup paperGroup;
  private RadioGroup profileGroup;
  /**
   * hostInput and portInput are read only when the wifi type is checked at save time.
   */
  private EditText hostInput;
  private EditText portInput;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must be created before any helper call below, since the initial text and checked choices
    // come from its getters.
    printer = new PrinterManager(this);

    ScrollView scroll = new ScrollView(this);
    root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(24, 24, 24, 32);
    root.setBackgroundColor(Color.WHITE);
    scroll.addView(root);

    label("Pengaturan Printer", 20, 0xFF0F2A5F);
    status = label(printer.status(), 13, 0xFF334155);
    label(PribetoPrintServiceHelper.statusLabel(this), 12, 0xFF475569);
    button("Pengaturan cetak Android", v -> PribetoPrintServiceHelper.openSystemPrintSettings(this));

    label("Jenis printer", 14, 0xFF0F2A5F);
    typeGroup = choices(TYPE_LABELS, TYPES, printer.getType());

    label("Printer Bluetooth (sudah dipair)", 14, 0xFF0F2A5F);
    // The group is added to root before it is filled, so the device radios sit under their heading
    // and any warning label from listPairedDevices lands after the empty group.
    deviceGroup = new RadioGroup(this);
    root.addView(deviceGroup);
    listPairedDevices();

    label("Printer WiFi / LAN", 14, 0xFF0F2A5F);
    hostInput = input("IP / host printer", printer.getWifiHost(), InputType.TYPE_CLASS_TEXT);
    // The stored port is shown as text; save parses it back and falls back to 9100 if the text is
    // not a number.
    portInput = input("Port (9100)", String.valueOf(printer.getWifiPort()), InputType.TYPE_CLASS_NUMBER);

    label("Kertas", 14, 0xFF0F2A5F);
    paperGroup = choices(new String[] {"58 mm", "80 mm"}, PAPERS, printer.getPaper());
    label("Profil printer", 14, 0xFF0F2A5F);
    profileGroup = choices(PROFILES, PROFILES, printer.getPrinterProfile());

    // The toast appears only on success; on failure save has already shown the reason.
    button("Simpan", v -> {
      if (save()) toast("Pengaturan printer disimpan");
    });
    button("Test print", v -> testPrint());
    // The ScrollView, not root, becomes the content view, so the whole form scrolls.
    setContentView(scroll);
  }

  /**
   * Adds one radio per bonded device, tagged with its address and name. It stops with a warning
   * label instead when there is no adapter, when reading bonded devices throws SecurityException
   * (Bluetooth permission not granted), or when the set is null or empty.
   */
  private void listPairedDevices() {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    if (adapter == null) {
      label("Bluetooth tidak tersedia di perangkat ini", 12, 0xFFB91C1C);
      return;
    }
    Set<BluetoothDevice> devices;
    try {
      devices = adapter.getBondedDevices();
    } catch (SecurityException e) {
      label("Izin Bluetooth belum diberikan", 12, 0xFFB91C1C);
      return;
    }
    if (devices == null || devices.isEmpty()) {
      label("Belum ada printer Bluetooth yang dipair", 12, 0xFF64748B);
      return;
    }
    for (BluetoothDevice device : devices) {
      // An unnamed device falls back to its address, so an unnamed device at AA:BB shows as "AA:BB
      // (AA:BB)" and its tag name is the address.
      String name = device.getName() == null ? device.getAddress() : device.getName();
      RadioButton rb = new RadioButton(this);
      rb.setText(name + " (" + device.getAddress() + ")");
      // save unpacks this two-element array as address then name for setBluetoothDevice.
      rb.setTag(new String[] {device.getAddress(), name});
      deviceGroup.addView(rb);
      // Preselects the stored device. If the stored address matches no bonded device, nothing is
      // checked and save refuses the bluetooth type until one is picked.
      if (device.getAddress().equals(printer.getBluetoothAddress())) rb.setChecked(true);
    }
  }

  /**
   * Validates the type-specific fields, then writes type, paper and profile. It returns false
   * after a toast when bluetooth has no checked device or the wifi host is blank. Both refusals
   * return before anything is written, so a rejected save leaves all settings unchanged. Type none
   * skips both branches and leaves the stored device and host as they were.
   */
  private boolean save() {
    // choices checks index 0 of every group it builds, so this group and the paper and profile
    // groups have a checked button.
    String type = (String) selected(typeGroup).getTag();
    if ("bluetooth".equals(type)) {
      View device = selected(deviceGroup);
      if (device == null) {
        toast("Pilih printer Bluetooth dulu");
        return false;
      }
      String[] picked = (String[]) device.getTag();
      printer.setBluetoothDevice(picked[0], picked[1]);
    } else if ("wifi".equals(type)) {
      String host = hostInput.getText().toString().trim();
      if (host.isEmpty()) {
        toast("Isi IP / host printer WiFi dulu");
        return false;
      }
      int port;
      try {
        // Empty or non-numeric text such as "91a" becomes 9100. There is no range check, so
        // "70000" is passed on as is.
        port = Integer.parseInt(portInput.getText().toString().trim());
      } catch (NumberFormatException e) {
        port = 9100;
      }
      printer.setWifiPrinter(host, port);
    }
    printer.setType(type);
    printer.setPaper((String) selected(paperGroup).getTag());
    printer.setPrinterProfile((String) selected(profileGroup).getTag());
    status.setText(printer.status());
    return true;
  }

  /**
   * Saving first makes the test print use what is on screen; a refused save prints nothing.
   */
  private void testPrint() {
    if (!save()) return;
    // The print runs off the UI thread so the screen stays responsive. The toasts go back through
    // runOnUiThread because a Toast has to be shown from the UI thread.
    new Thread(() -> {
      try {
        printer.printTest();
        runOnUiThread(() -> toast("Test print berhasil"));
      } catch (Exception e) {
        // A thrown exception with no message yields a toast ending in "null".
        runOnUiThread(() -> toast("Test print gagal: " + e.getMessage()));
      }
    }).start();
  }

  /**
   * Builds one radio per label, tagged with the value at the same index. values must be at least
   * as long as labels, because the loop runs over labels.length.
   */
  private RadioGroup choices(String[] labels, String[] values, String current) {
    RadioGroup group = new RadioGroup(this);
    for (int i = 0; i < labels.length; i++) {
      RadioButton rb = new RadioButton(this);
      rb.setText(labels[i]);
      rb.setTag(values[i]);
      group.addView(rb);
      // Index 0 is checked first as the default, and a later match takes over because a RadioGroup
      // keeps only one button checked. With PAPERS and a current value of "80", index 0 is checked
      // and then index 1, leaving "80 mm". A null or unknown current value leaves the first option
      // checked.
      if (values[i].equals(current) || i == 0) rb.setChecked(true);
    }
    root.addView(group);
    return group;
  }

  private static View selected(RadioGroup group) {
    // With nothing checked the id is -1, and findViewById returns null for a negative id. save
    // relies on this to detect that no Bluetooth device was picked.
    return group.findViewById(group.getCheckedRadioButtonId());
  }

  /**
   * Returns the view so a caller can update it later, as onCreate does with status. The size is in
   * sp and the padding is in pixels.
   */
  private TextView label(String text, int size, int color) {
    TextView view = new TextView(this);
    view.setText(text);
    view.setTextSize(size);
    view.setTextColor(color);
    view.setPadding(0, 12, 0, 6);
    root.addView(view);
    return view;
  }

  private EditText input(String hint, String value, int inputType) {
    EditText edit = new EditText(this);
    edit.setHint(hint);
    edit.setText(value);
    edit.setInputType(inputType);
    root.addView(edit);
    return edit;
  }

  private void button(String text, View.OnClickListener listener) {
    Button button = new Button(this);
    button.setText(text);
    button.setOnClickListener(listener);
    root.addView(button);
  }

  private void toast(String msg) {
    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
  }
}

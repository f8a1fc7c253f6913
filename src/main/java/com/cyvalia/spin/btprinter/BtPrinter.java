/*
 * Exposes classic Bluetooth printing to Godot scripts: it requests the Android 12+ Bluetooth
 * permissions, lists bonded devices as name|address strings, opens an RFCOMM socket to one address
 * and sends raw byte buffers. The socket, its output stream and the connected address are shared
 * state guarded by the instance monitor, which connectInternal, disconnect_printer and each print
 * job hold. Print jobs are queued on one background thread and each reports its outcome through
 * the print_done signal, while connect_printer blocks its caller. disconnect_printer clears all
 * three fields and is reused after every failure.
 */
package com.cyvalia.spin.btprinter;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;

/**
 * Classic Bluetooth SPP printer plugin (RFCOMM).
 *
 * Flow:
 *   1. Godot: BtPrinter.request_permissions()
 *   2. Godot: var list = BtPrinter.list_paired()   // ["Name|MAC", ...]
 *   3. Godot: BtPrinter.connect_printer(mac)
 *   4. Godot: BtPrinter.print_bytes(bytes)         // async, emits print_done
 *   5. On exit: BtPrinter.disconnect_printer()
 */
public class BtPrinter extends GodotPlugin {

    /**
     * Serial Port Profile service UUID; the printer must offer this service for the RFCOMM connect
     * to succeed.
     */
    private static final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";

    private BluetoothSocket socket = null;
    private OutputStream outputStream = null;
    /**
     * An empty string means no current connection; disconnect_printer resets it, so after any
     * failure there is no address left for print_bytes to reconnect to.
     */
    private String connectedAddress = "";
    /**
     * A single worker thread means print jobs never overlap and write in the order print_bytes was
     * called.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public BtPrinter(Godot godot) {
        super(godot);
    }

    @Override
    public String getPluginName() {
        return "BtPrinter";
    }

    @Override
    public List<String> getPluginMethods() {
        // These are the names Godot scripts may call, and each matches a public @UsedByGodot
        // method below.
        return Arrays.asList(
                "request_permissions",
                "is_bluetooth_on",
                "list_paired",
                "connect_printer",
                "print_bytes",
                "disconnect_printer"
        );
    }

    @Override
    public Set<SignalInfo> getPluginSignals() {
        // Every emitSignal call below passes a Boolean and then a String, matching this
        // declaration.
        Set<SignalInfo> signals = new HashSet<>();
        /** (success: bool, message: String) */
        signals.add(new SignalInfo("print_done", Boolean.class, String.class));
        return signals;
    }

    // ── Permissions ──────────────────────────────────────────────────────────

    @UsedByGodot
    public void request_permissions() {
        // BLUETOOTH_CONNECT and BLUETOOTH_SCAN are runtime permissions only from API 31, so older
        // versions have nothing to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }
        Activity act = getActivity();
        if (act == null) {
            return;
        }
        List<String> missing = new ArrayList<>();
        if (act.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        if (act.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.BLUETOOTH_SCAN);
        }
        // Only the missing permissions are requested. The request is asynchronous and its result
        // is not awaited, so callers return empty or false and must try again after the user
        // answers.
        if (!missing.isEmpty()) {
            act.requestPermissions(missing.toArray(new String[0]), 1001);
        }
    }

    // ── Bluetooth state ──────────────────────────────────────────────────────

    @UsedByGodot
    public boolean is_bluetooth_on() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth hardware has a null default adapter and is reported as off.
        return adapter != null && adapter.isEnabled();
    }

    /** @return "Friendly Name|MAC" entries for bonded (paired) devices */
    @UsedByGodot
    public String[] list_paired() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return new String[0];
        }
        Activity act = getActivity();
        // On API 31+ reading bonded devices needs BLUETOOTH_CONNECT; without it the prompt is
        // raised and an empty list is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && act != null) {
            if (act.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                request_permissions();
                return new String[0];
            }
        }
        try {
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            if (bonded == null || bonded.isEmpty()) {
                return new String[0];
            }
            List<String> out = new ArrayList<>();
            for (BluetoothDevice d : bonded) {
                String name = d.getName();
                String addr = d.getAddress();
                // A device with a null or blank name falls back to its address, giving an
                // "address|address" entry.
                if (name == null || name.trim().isEmpty()) {
                    name = addr;
                }
                out.add(name + "|" + addr);
            }
            return out.toArray(new String[0]);
        } catch (SecurityException e) {
            request_permissions();
            return new String[0];
        } catch (Exception e) {
            return new String[0];
        }
    }

    // ── Connect / disconnect ─────────────────────────────────────────────────

    @UsedByGodot
    public boolean connect_printer(String address) {
        // Blank input returns false without touching the current connection.
        if (address == null || address.trim().isEmpty()) {
            return false;
        }
        return connectInternal(address.trim());
    }

    private synchronized boolean connectInternal(String address) {
        // A live connection to the same device is reused. The comparison ignores case, so upper
        // and lower case forms of one address match.
        if (socket != null && socket.isConnected() && address.equalsIgnoreCase(connectedAddress)) {
            return true;
        }
        // Any other connection is closed first, so at most one socket is open.
        disconnect_printer();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return false;
        }
        Activity act = getActivity();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && act != null) {
            if (act.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                request_permissions();
                return false;
            }
        }
        try {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            if (device == null) {
                return false;
            }
            // A discovery in progress slows RFCOMM connections, so it is stopped before
            // connecting.
            adapter.cancelDiscovery();
            socket = device.createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID));
            // This call blocks until the link is up or it throws, which is why print jobs call it
            // off the main thread.
            socket.connect();
            outputStream = socket.getOutputStream();
            // The address is set only after the stream is obtained, so a non-empty address means a
            // connection was completed.
            connectedAddress = address;
            return true;
        } catch (Exception e) {
            // A failure in lookup, socket creation or connect releases any partial state and
            // clears the address.
            disconnect_printer();
            return false;
        }
    }

    // ── Print ────────────────────────────────────────────────────────────────

    /**
     * Send raw bytes to the printer on a background thread, reconnecting to the
     * last address if needed. Emits print_done(success, message) when finished.
     */
    @UsedByGodot
    public boolean print_bytes(byte[] data) {
        // Empty input is rejected synchronously: the signal is emitted on the calling thread and
        // no job is queued.
        if (data == null || data.length == 0) {
            emitSignal("print_done", false, "Empty data");
            return false;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                String msg = "";
                // This is the same monitor used by connectInternal and disconnect_printer. Java
                // locks are reentrant, so the nested calls below don't deadlock, and
                // connect_printer waits while a job writes.
                synchronized (BtPrinter.this) {
                    try {
                        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                        // Each early return emits its own print_done and skips the emit at the
                        // end, so every job emits exactly once.
                        if (adapter == null || !adapter.isEnabled()) {
                            msg = "Turn on Bluetooth";
                            emitSignal("print_done", false, msg);
                            return;
                        }
                        // A reconnect happens only when the stream is unusable but an address is
                        // still recorded, for example when the socket reports not connected while
                        // connectedAddress still holds the last device.
                        if (socket == null || !socket.isConnected() || outputStream == null) {
                            if (connectedAddress.isEmpty()) {
                                msg = "Pair the printer in phone Bluetooth settings first";
                                emitSignal("print_done", false, msg);
                                return;
                            }
                            if (!connectInternal(connectedAddress)) {
                                msg = "Printer not reachable";
                                emitSignal("print_done", false, msg);
                                return;
                            }
                        }
                        outputStream.write(data);
                        // Buffered bytes are pushed to the socket before success is reported.
                        outputStream.flush();
                        ok = true;
                        msg = "";
                    } catch (IOException e) {
                        msg = "Printer not reachable";
                        // A failed write drops the connection and clears the address, so later
                        // jobs report the pairing message until connect_printer is called again.
                        disconnect_printer();
                    } catch (Exception e) {
                        msg = "Print error: " + e.getMessage();
                        disconnect_printer();
                    }
                }
                emitSignal("print_done", ok, msg);
            }
        });
        // true only means the job was queued; the printing outcome arrives through print_done.
        return true;
    }

    @UsedByGodot
    public synchronized void disconnect_printer() {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Exception ignored) {}
            outputStream = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception ignored) {}
            socket = null;
        }
        connectedAddress = "";
    }

    @Override
    public void onMainDestroy() {
        // The connection is closed first; shutdown then lets already queued jobs run but accepts
        // no new ones.
        disconnect_printer();
        executor.shutdown();
        super.onMainDestroy();
    }
}

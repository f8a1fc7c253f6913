/*
 * The start: does Godot's part for BtPrinter, with the engine stand-in from stubs/ and Robolectric
 * as the Android device. It registers the plugin, connects print_done, and calls each script method
 * by name as a game's script would. It is not one of the tests. Run it with
 *   mvn -q test -Dtest=BtPrinterExample -Dsurefire.failIfNoSpecifiedTests=false -Dtext="Hello"
 */
package com.cyvalia.spin.btprinter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.PipedInputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class BtPrinterExample {

    @Test
    public void run() throws Exception {
        // The engine: the game's Activity, Godot on it, and the plugin that the manifest names.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Godot godot = new Godot(activity);
        GodotPlugin plugin = new BtPrinter(godot);
        System.out.println("plugin " + plugin.getPluginName() + " methods " + plugin.getPluginMethods());
        for (SignalInfo signal : plugin.getPluginSignals()) {
            System.out.println("signal " + signal.getName() + Arrays.toString(signal.getParamTypes()));
        }
        BlockingQueue<Object[]> printDone = new LinkedBlockingQueue<>();
        godot.setSignalListener((pluginName, signalName, args) -> {
            System.out.println(signalName + Arrays.toString(args));
            printDone.add(args);
        });

        // The phone: Bluetooth on and two bonded devices, one without a name.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice receipts = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(receipts).setName("Receipt printer");
        BluetoothDevice unnamed = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(unnamed).setName("");
        shadowOf(adapter).setBondedDevices(Set.of(receipts, unnamed));

        // The script.
        call(plugin, "request_permissions");
        // The user grants what was asked for.
        shadowOf(activity.getApplication())
                .grantPermissions(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        call(plugin, "is_bluetooth_on");
        String[] paired = (String[]) call(plugin, "list_paired");
        String mac = paired[0].split("\\|")[1];
        call(plugin, "connect_printer", mac);

        // The printer: what arrives on the socket until it is closed.
        PipedInputStream sink = shadowOf(ShadowBluetoothDevice.newInstance(mac)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")))
                .getOutputStreamSink();
        FutureTask<byte[]> received = new FutureTask<>(sink::readAllBytes);
        new Thread(received).start();

        call(plugin, "print_bytes", (Object) new byte[0]);
        printDone.take();
        byte[] text = (System.getProperty("text", "Hello from Godot") + "\n").getBytes(StandardCharsets.UTF_8);
        call(plugin, "print_bytes", (Object) text);
        if (printDone.poll(10, TimeUnit.SECONDS) == null) {
            System.out.println("no print_done");
        }
        call(plugin, "disconnect_printer");
        byte[] got = received.get(10, TimeUnit.SECONDS);
        System.out.println("printer got " + got.length + " bytes " + Arrays.toString(got));
        plugin.onMainDestroy();
        System.out.println("onMainDestroy()");
    }

    /** Calls a script method by name, as Godot does, and prints the call with its result. */
    private static Object call(GodotPlugin plugin, String name, Object... args) throws Exception {
        for (Method method : plugin.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                Object result = method.invoke(plugin, args);
                String shown = result instanceof Object[] ? Arrays.toString((Object[]) result) : String.valueOf(result);
                System.out.println(name + Arrays.deepToString(args) + " -> " + shown);
                return result;
            }
        }
        throw new NoSuchMethodException(name);
    }
}

/*
 * Checks BtPrinter's behaviour on Robolectric's simulated Android by calling its script methods
 * directly, as a game's script would. Each test gets a fresh Activity and Godot whose listener
 * puts every emitted signal into a queue, and helpers set the adapter state and grant permissions
 * through Robolectric shadows. Tests then assert return values, the print_done results taken from
 * the queue, and the state of the RFCOMM socket Robolectric gives for the test address. Print jobs
 * report from another thread, so most checks wait on the queue with a timeout.
 */
package com.cyvalia.spin.btprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
public class BtPrinterTest {

    /**
     * The one address the connecting tests use; socket() looks up the socket for this address, so
     * a test that inspects the socket must connect with it.
     */
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    /**
     * The print_done message expected whenever no printer address is held, whether none was ever
     * connected, a connect failed, or the address was dropped.
     */
    private static final String PAIR_FIRST = "Pair the printer in phone Bluetooth settings first";
    /**
     * Six bytes, "Hello" and a newline, read back from the socket by exactly this length.
     */
    private static final byte[] DATA = "Hello\n".getBytes(StandardCharsets.US_ASCII);

    private Activity activity;
    private BtPrinter printer;
    /** Each print_done as (success, message, emitting thread). */
    private final BlockingQueue<Object[]> printDone = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Godot godot = new Godot(activity);
        // The emitting thread is stored as well so a test can tell a refusal given on the caller's
        // thread from a report by a job; the listener reads args[0] and args[1], which holds for
        // print_done's two arguments.
        godot.setSignalListener((plugin, signal, args) ->
                printDone.add(new Object[] {args[0], args[1], Thread.currentThread()}));
        printer = new BtPrinter(godot);
    }

    private void setBluetoothOn(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    private void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    /** Robolectric hands out one socket a test: the one the plugin connects. */
    private BluetoothSocket socket() throws Exception {
        return ShadowBluetoothDevice.newInstance(MAC)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /**
     * Turns Bluetooth on, grants both permissions and connects MAC, then returns that same socket
     * so a test can inspect it or break it.
     */
    private BluetoothSocket connected() throws Exception {
        setBluetoothOn(true);
        grant(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        assertTrue(printer.connect_printer(MAC));
        return socket();
    }

    private void assertPrintDone(boolean success, String message) throws InterruptedException {
        // Five seconds covers the worker thread; a null here means print_done never came.
        Object[] done = printDone.poll(5, TimeUnit.SECONDS);
        assertNotNull("no print_done", done);
        assertEquals(success, done[0]);
        assertEquals(message, done[1]);
    }

    private void assertPrintGives(String message) throws InterruptedException {
        // print_bytes accepts the job and returns true even when the job will fail, because the
        // failure arrives only through print_done.
        assertTrue(printer.print_bytes(DATA));
        assertPrintDone(false, message);
    }

    @Test
    public void registersNameMethodsAndSignalAsTheManifestNamesIt() throws Exception {
        assertEquals("BtPrinter", printer.getPluginName());
        // Each name the plugin registers must be a public method marked UsedByGodot, or Godot
        // could not call it.
        for (String name : printer.getPluginMethods()) {
            // getMethods() holds the public methods only.
            Method method = Arrays.stream(BtPrinter.class.getMethods())
                    .filter(m -> m.getName().equals(name)).findFirst().orElse(null);
            assertNotNull(name, method);
            assertTrue(name, method.isAnnotationPresent(UsedByGodot.class));
        }
        // Counting distinct names pins the script methods at six, so adding or dropping one fails
        // here.
        assertEquals(6, new HashSet<>(printer.getPluginMethods()).size());
        // Only the first declared signal is checked.
        SignalInfo signal = printer.getPluginSignals().iterator().next();
        assertEquals("print_done", signal.getName());
        assertArrayEquals(new Class<?>[] {Boolean.class, String.class}, signal.getParamTypes());

        // The path is relative, so it resolves against the working directory and the test must run
        // from the project root.
        NodeList metas = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("meta-data");
        String pluginClass = null;
        for (int i = 0; i < metas.getLength(); i++) {
            Element meta = (Element) metas.item(i);
            // The key is the plugin prefix followed by the plugin name; if several entries match,
            // the last one wins.
            if (meta.getAttribute("android:name").equals("org.godotengine.plugin.v1." + printer.getPluginName())) {
                pluginClass = meta.getAttribute("android:value");
            }
        }
        assertEquals(BtPrinter.class.getName(), pluginClass);
    }

    @Test
    public void requestPermissionsAsksOnlyForThoseMissing() {
        ShadowActivity shadow = shadowOf(activity);
        printer.request_permissions();
        // With nothing granted, both permissions are asked for, in this order.
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN},
                shadow.getLastRequestedPermission().requestedPermissions);

        grant(Manifest.permission.BLUETOOTH_CONNECT);
        printer.request_permissions();
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_SCAN},
                shadow.getLastRequestedPermission().requestedPermissions);

        grant(Manifest.permission.BLUETOOTH_SCAN);
        ShadowActivity.PermissionsRequest last = shadow.getLastRequestedPermission();
        printer.request_permissions();
        // Once both are granted, no new request is made, which shows as the same request object
        // staying last.
        assertSame(last, shadow.getLastRequestedPermission());
    }

    @Test
    public void bluetoothIsOnOnlyWhenTheAdapterIs() {
        // Relies on the adapter starting disabled in each test.
        assertFalse(printer.is_bluetooth_on());
        setBluetoothOn(true);
        assertTrue(printer.is_bluetooth_on());
    }

    @Test
    public void listPairedGivesNameAndAddressOfEachBondedDevice() {
        BluetoothDevice named = ShadowBluetoothDevice.newInstance(MAC);
        shadowOf(named).setName("Printer");
        BluetoothDevice blank = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF");
        // A name of only a space is expected to be replaced by the address, giving the entry
        // "AA:BB:CC:DD:EE:FF|AA:BB:CC:DD:EE:FF".
        shadowOf(blank).setName(" ");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(List.of(named, blank)));
        grant(Manifest.permission.BLUETOOTH_CONNECT);

        // Bluetooth is off, so the list is empty even with bonded devices and the permission
        // granted.
        assertEquals(0, printer.list_paired().length);
        setBluetoothOn(true);
        // Compared as sets because the bonded devices come back in no fixed order.
        assertEquals(new HashSet<>(List.of("Printer|" + MAC, "AA:BB:CC:DD:EE:FF|AA:BB:CC:DD:EE:FF")),
                new HashSet<>(Arrays.asList(printer.list_paired())));
    }

    @Test
    public void listPairedWithoutConnectPermissionAsksForItAndGivesNothing() {
        setBluetoothOn(true);
        // Without BLUETOOTH_CONNECT the list is empty and that permission is the first one asked
        // for.
        assertEquals(0, printer.list_paired().length);
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void connectPrinterKeepsReusesOrRefuses() throws Exception {
        grant(Manifest.permission.BLUETOOTH_CONNECT);
        // Connecting fails while Bluetooth is still off.
        assertFalse(printer.connect_printer(MAC));
        BluetoothSocket socket = connected();
        assertTrue(socket.isConnected());
        // A blank address is refused without touching the existing connection.
        assertFalse(printer.connect_printer("  "));
        assertTrue(socket.isConnected());
        // Reconnecting would close the one socket and fail on it.
        assertTrue(printer.connect_printer(MAC.toLowerCase()));
        assertTrue(socket.isConnected());

        setBluetoothOn(false);
        assertFalse(printer.connect_printer("AA:BB:CC:DD:EE:02"));
        // With Bluetooth off, a connect to another address fails and the current socket ends up
        // closed.
        assertFalse(socket.isConnected());
    }

    @Test
    public void failedConnectLeavesNothingConnected() throws Exception {
        setBluetoothOn(true);
        grant(Manifest.permission.BLUETOOTH_CONNECT);
        // Robolectric's socket refuses to connect once closed.
        socket().close();
        assertFalse(printer.connect_printer(MAC));
        // The failed connect kept no address, so printing reports that no printer is paired.
        assertPrintGives(PAIR_FIRST);
    }

    @Test
    public void printBytesWritesToTheSocketAndReportsSuccess() throws Exception {
        BluetoothSocket socket = connected();
        assertTrue(printer.print_bytes(DATA));
        assertPrintDone(true, "");
        // The sink holds what the plugin wrote, byte for byte.
        assertArrayEquals(DATA, shadowOf(socket).getOutputStreamSink().readNBytes(DATA.length));
    }

    @Test
    public void printBytesRefusesEmptyDataAtOnce() {
        assertFalse(printer.print_bytes(new byte[0]));
        // poll without waiting: the signal must already be queued when print_bytes returns false,
        // and the array check also requires that it came from the test's own thread.
        Object[] done = printDone.poll();
        assertNotNull(done);
        assertArrayEquals(new Object[] {false, "Empty data", Thread.currentThread()}, done);
    }

    @Test
    public void printBytesReportsWhyItCannotPrint() throws Exception {
        // Bluetooth being off is reported before the missing connection.
        assertPrintGives("Turn on Bluetooth");
        setBluetoothOn(true);
        assertPrintGives(PAIR_FIRST);
    }

    @Test
    public void failedWriteGivesNotReachableAndDisconnects() throws Exception {
        BluetoothSocket socket = connected();
        // Closing the sink makes the next write to the socket fail.
        shadowOf(socket).getOutputStreamSink().close();
        assertPrintGives("Printer not reachable");
        assertFalse(socket.isConnected());
        // After the failed write the address is dropped too, so the next job finds no printer.
        assertPrintGives(PAIR_FIRST);
    }

    @Test
    public void lostLinkThatCannotBeReconnectedGivesNotReachable() throws Exception {
        // The address is kept, so the job reconnects, on the one socket, which is closed.
        connected().close();
        // The job still returns true here; only print_done reports the failure.
        assertPrintGives("Printer not reachable");
    }

    @Test
    public void disconnectClosesTheSocketAndForgetsTheAddress() throws Exception {
        BluetoothSocket socket = connected();
        printer.disconnect_printer();
        assertFalse(socket.isConnected());
        // Disconnecting also drops the address, so a later job reports that no printer is paired.
        assertPrintGives(PAIR_FIRST);
    }

    @Test
    public void onMainDestroyDisconnectsFinishesQueuedJobsAndTakesNoMore() throws Exception {
        BluetoothSocket socket = connected();
        synchronized (printer) {
            // The job is queued but waits for the monitor until the exit is done.
            assertTrue(printer.print_bytes(DATA));
            printer.onMainDestroy();
        }
        // The exit has closed the socket before the queued job gets to run.
        assertFalse(socket.isConnected());
        // The queued job still runs after the exit and finds no address, since the exit
        // disconnected.
        assertPrintDone(false, PAIR_FIRST);
        // New jobs after the exit throw from print_bytes itself instead of being reported, and no
        // print_done follows.
        assertThrows(RejectedExecutionException.class, () -> printer.print_bytes(DATA));
        assertNull(printDone.poll());
    }
}

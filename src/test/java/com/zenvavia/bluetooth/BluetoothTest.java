/*
 * Runs the printer library against Robolectric's Bluetooth shadows: discovery through device
 * broadcasts, and a print session over a shadow RFCOMM socket whose far end a PrinterPeer plays.
 * Broadcasts reach receivers only when the main looper is idled, so tests idle it before checking.
 * The adapter is enabled before every test, and one test turns it off again.
 */
package com.zenvavia.bluetooth;

import static com.zenvavia.PrinterPeer.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zenvavia.PrinterPeer;
import com.zenvavia.io.bluetooth.BluetoothControl;
import com.zenvavia.printer.Sam4sFinder;
import com.zenvavia.printer.Sam4sPrint;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private final Context context = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void enableAdapter() {
        shadowOf(adapter).setEnabled(true);
    }

    /** Plays the printer on the socket that the library gets for the device at ADDRESS. */
    private PrinterPeer printer() throws IOException {
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        // The peer reads from the sink behind the socket's output stream and writes into the
        // feeder behind its input stream, crossing the two directions so that the library's writes
        // reach the peer and the peer's answers reach the library.
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        return new PrinterPeer(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
    }

    private void found(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    @Test
    public void findsPrintersByName() throws Exception {
        Sam4sFinder finder = new Sam4sFinder();
        // Starting a Bluetooth search is expected to put the adapter into discovery.
        finder.startSearch(context, Sam4sFinder.DEVTYPE_BLUETOOTH);
        assertTrue(adapter.isDiscovering());
        // Three devices, one of them reported twice: the test expects each printer name kept once,
        // in arrival order, and the headset left out.
        found("00:00:00:00:00:01", "ELLIX 30");
        found("00:00:00:00:00:02", "Headset");
        found("00:00:00:00:00:03", "GIANT-100");
        found("00:00:00:00:00:01", "ELLIX 30");
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[] {"00:00:00:00:00:01", "00:00:00:00:00:03", null}, finder.getResult());
        // stopSearch is expected to end discovery.
        finder.stopSearch();
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void findsNothingWithTheAdapterDisabled() throws Exception {
        // With the adapter off, the search must find nothing even when a printer's broadcast
        // arrives.
        shadowOf(adapter).setEnabled(false);
        Sam4sFinder finder = new Sam4sFinder();
        finder.startSearch(context, Sam4sFinder.DEVTYPE_BLUETOOTH);
        found("00:00:00:00:00:01", "ELLIX 30");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(finder.getResult());
    }

    @Test
    public void printsQueriesAndClosesOverBluetooth() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        PrinterPeer peer = printer();
        Sam4sPrint print = new Sam4sPrint(context);
        print.openPrinter(Sam4sPrint.DEVTYPE_BLUETOOTH, ADDRESS);
        print.setConnectListener(PrinterPeer.recorder(events));
        // The link may come up after openPrinter returns, so the test polls for it.
        await(() -> print.IsConnected(Sam4sPrint.DEVTYPE_BLUETOOTH));
        // Another device's link goes down; the printer's stays up.
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:00:00:00:00:09")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(print.IsConnected(Sam4sPrint.DEVTYPE_BLUETOOTH));

        peer.assertPrintJob(print);

        print.closePrinter();
        // Checked without waiting, so the close event must already be recorded when closePrinter
        // returns.
        assertTrue(events.contains("close"));
        assertFalse(print.IsConnected(Sam4sPrint.DEVTYPE_BLUETOOTH));
        // Once closed, a status query is expected to throw IOException rather than return null.
        assertThrows(IOException.class, print::getPrinterStatus);
    }

    @Test
    public void openPrinterRejectsAnAddressThatIsNotBluetooth() {
        Sam4sPrint print = new Sam4sPrint(context);
        // An IP address given where a Bluetooth address belongs is refused at once.
        assertThrows(IllegalArgumentException.class, () -> print.openPrinter(Sam4sPrint.DEVTYPE_BLUETOOTH, "192.168.1.10"));
    }

    @Test
    public void receiveListenerGetsRawReadsThenZeroEndedPieces() throws Exception {
        PrinterPeer peer = printer();
        LinkedBlockingQueue<String> pieces = new LinkedBlockingQueue<>();
        // Uses BluetoothControl on its own, below Sam4sPrint, to see exactly what its receive
        // listener is handed.
        BluetoothControl control = new BluetoothControl(context, adapter.getRemoteDevice(ADDRESS));
        control.SetOnReceiveListener(data -> pieces.add(new String(data)));
        control.BluetoothOpen();
        await(control::IsConnected);
        // Reads are passed on as they came until setBinaryMode(false) switches the control to
        // pieces that end at 0x00.
        peer.assertReceivedPieces(pieces, () -> control.setBinaryMode(false));
        control.BluetoothClose();
    }
}

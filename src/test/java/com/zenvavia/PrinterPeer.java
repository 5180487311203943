package com.zenvavia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zenvavia.io.OnConnectListener;
import com.zenvavia.printer.Sam4sBuilder;
import com.zenvavia.printer.Sam4sPrint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The printer's side of a test connection: records what it is sent and answers the status
 * request 10 04 02 with its status byte and the name request 1D 49 43 with its name.
 */
public class PrinterPeer extends Thread {
    public static final String NAME = "TEST PRINTER";
    public volatile byte status = 0x12;
    private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();
    private final InputStream mIn;
    private final OutputStream mOut;

    public PrinterPeer(InputStream in, OutputStream out) {
        mIn = in;
        mOut = out;
        setDaemon(true);
        start();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[1024];
        int last = 0; // the last three bytes received
        try {
            int n = 0;
            while (n >= 0) {
                // Robolectric's Bluetooth pipe wakes a blocked reader only once a second unless
                // flushed, so the peer polls instead.
                if (mIn.available() == 0) {
                    Thread.sleep(5);
                    continue;
                }
                n = mIn.read(buffer);
                for (int i = 0; i < n; i++) {
                    synchronized (mReceived) {
                        mReceived.write(buffer[i]);
                    }
                    last = (last << 8 | buffer[i] & 0xFF) & 0xFFFFFF;
                    if (last == 0x100402) {
                        send(new byte[] {status});
                    } else if (last == 0x1D4943) {
                        send(NAME.getBytes());
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            // The connection ended.
        }
    }

    public synchronized void send(byte[] data) throws IOException {
        mOut.write(data);
        mOut.flush();
    }

    public byte[] received() {
        synchronized (mReceived) {
            return mReceived.toByteArray();
        }
    }

    /** Waits until what the peer received ends with expected, and fails after five seconds. */
    public void awaitReceivedEnding(byte[] expected) {
        await(() -> {
            byte[] data = received();
            return data.length >= expected.length
                    && Arrays.equals(Arrays.copyOfRange(data, data.length - expected.length, data.length), expected);
        });
    }

    /** Records the connection events that listener gets in events. */
    public static OnConnectListener recorder(List<String> events) {
        return new OnConnectListener() {
            public void OnPrnConnect(boolean connected) { events.add("connect " + connected); }
            public void OnPrnClose() { events.add("close"); }
            public void OnPrnError() { events.add("error"); }
        };
    }

    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs an app's print job through print, opened to this printer, and checks what reaches the
     * printer and what comes back.
     */
    public void assertPrintJob(Sam4sPrint print) throws Exception {
        Sam4sBuilder builder = new Sam4sBuilder();
        builder.addCommand("Receipt\n".getBytes());
        builder.addCommand(new byte[] {0x1B, 0x64, 0x03, 0x00});
        byte[] receipt = "Receipt\n\u001Bd\u0003\u0000".getBytes();
        assertEquals(receipt.length, print.sendData(builder));
        awaitReceivedEnding(receipt);
        assertArrayEquals(receipt, received());

        assertEquals("Printer Ready", print.getPrinterStatus());
        assertEquals(NAME, print.getPrinterName());
        print.resetPrinter();
        awaitReceivedEnding(new byte[] {0x1D, 0x28, 0x4D, 0x02, 0x00, 0x03, (byte) 0xFF});

        send("paper low".getBytes());
        Thread.sleep(500);
        assertEquals("paper low", print.ReceiveData());
    }

    /**
     * Checks a receive listener that adds what it gets to pieces: each read as it came, then,
     * after textMode runs, pieces that end at 0x00 while the tail waits.
     */
    public void assertReceivedPieces(BlockingQueue<String> pieces, Runnable textMode) throws Exception {
        send("AB".getBytes());
        assertEquals("AB", pieces.poll(5, TimeUnit.SECONDS));
        send("CD".getBytes());
        assertEquals("CD", pieces.poll(5, TimeUnit.SECONDS));

        textMode.run();
        send("AB\0C".getBytes());
        assertEquals("AB\0", pieces.poll(5, TimeUnit.SECONDS));
        assertNull(pieces.poll(300, TimeUnit.MILLISECONDS));
        send("D\0".getBytes());
        assertEquals("CD\0", pieces.poll(5, TimeUnit.SECONDS));
    }
}

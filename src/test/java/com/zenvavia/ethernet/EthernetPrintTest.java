/*
 * Checks Sam4sPrint and EthernetControl over real loopback TCP, with a ServerSocket in the
 * printer's place. Each test opens from the library side, accepts on the server side, then polls
 * IsConnected, because the link may only be up after openPrinter returns. Connection events go to
 * one recorder that the tests of an instance share.
 */
package com.zenvavia.ethernet;

import static com.zenvavia.PrinterPeer.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenvavia.PrinterPeer;
import com.zenvavia.io.OnConnectListener;
import com.zenvavia.io.ethernet.EthernetControl;
import com.zenvavia.printer.Sam4sBuilder;
import com.zenvavia.printer.Sam4sPrint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EthernetPrintTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final OnConnectListener listener = PrinterPeer.recorder(events);

    @Test
    public void printsQueriesAndClosesOverEthernet() throws Exception {
        // Port 0 lets the system pick a free port, bound to loopback only, so the test never
        // clashes with another listener.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Sam4sPrint print = new Sam4sPrint(context);
            print.openPrinter(Sam4sPrint.DEVTYPE_ETHERNET, "127.0.0.1", server.getLocalPort());
            print.setConnectListener(listener);
            // Blocks until the library's connection arrives, which may be after openPrinter has
            // returned.
            Socket socket = server.accept();
            PrinterPeer peer = new PrinterPeer(socket.getInputStream(), socket.getOutputStream());
            await(() -> print.IsConnected(Sam4sPrint.DEVTYPE_ETHERNET));

            peer.assertPrintJob(print);

            // The peer answers each status request with whatever status holds at that moment, so
            // each query below sees the byte just set.
            peer.status = 0x72;
            assertEquals("No Paper", print.getPrinterStatus());
            peer.status = 0x56;
            assertEquals("Cover Open", print.getPrinterStatus());
            peer.status = 0x76;
            assertEquals("Cover Open", print.getPrinterStatus());
            // A byte that none of the other cases match is expected back as its character, so 0x41
            // gives "A".
            peer.status = 0x41;
            assertEquals("A", print.getPrinterStatus());

            print.closePrinter();
            assertTrue(events.contains("close"));
            assertFalse(print.IsConnected(Sam4sPrint.DEVTYPE_ETHERNET));
            // Closing the accepted socket as well ends the peer's read loop.
            socket.close();
        }
    }

    @Test
    public void reportsAFailedConnection() throws Exception {
        int port;
        // A port that was bound and then released leaves nothing listening there, so the
        // connection is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        Sam4sPrint print = new Sam4sPrint(context);
        print.openPrinter(Sam4sPrint.DEVTYPE_ETHERNET, "127.0.0.1", port);
        print.setConnectListener(listener);
        // The refusal is expected to arrive as OnPrnConnect(false).
        await(() -> events.contains("connect false"));
        assertFalse(print.IsConnected(Sam4sPrint.DEVTYPE_ETHERNET));
        // With no connection, the status query gives null instead of throwing.
        assertNull(print.getPrinterStatus());
    }

    @Test
    public void twoArgumentOpenConnectsToPort6001() throws Exception {
        // The two-argument openPrinter takes no port, and a server on 6001 is what it reaches.
        try (ServerSocket server = new ServerSocket()) {
            // Reuse must be set before bind so that the fixed port can be bound again while an
            // earlier socket on it lingers.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 6001));
            // Each accept fails after five seconds instead of hanging the test when no connection
            // comes.
            server.setSoTimeout(5000);
            Sam4sPrint print = new Sam4sPrint(context);
            print.openPrinter(Sam4sPrint.DEVTYPE_ETHERNET, "127.0.0.1");
            try (Socket socket = server.accept()) {
                // Leaving this block closes the accepted socket, which is the printer hanging up.
                await(() -> print.IsConnected(Sam4sPrint.DEVTYPE_ETHERNET));
            }
            // The printer dropped the connection, and the app opens it again.
            await(() -> !print.IsConnected(Sam4sPrint.DEVTYPE_ETHERNET));
            print.openPrinter(Sam4sPrint.DEVTYPE_ETHERNET, "127.0.0.1");
            try (Socket socket = server.accept()) {
                new PrinterPeer(socket.getInputStream(), socket.getOutputStream());
                await(() -> print.IsConnected(Sam4sPrint.DEVTYPE_ETHERNET));
                assertEquals("Printer Ready", print.getPrinterStatus());
            }
            // Closing and opening again at once gives a connection that works.
            Sam4sBuilder builder = new Sam4sBuilder();
            builder.addCommand("x".getBytes());
            // Each of twenty rounds closes and at once reopens, and the new connection must carry
            // the single byte through.
            for (int round = 0; round < 20; round++) {
                print.closePrinter();
                print.openPrinter(Sam4sPrint.DEVTYPE_ETHERNET, "127.0.0.1");
                try (Socket socket = server.accept()) {
                    // A read that gets no data fails after five seconds instead of blocking.
                    socket.setSoTimeout(5000);
                    await(() -> print.IsConnected(Sam4sPrint.DEVTYPE_ETHERNET));
                    assertEquals(1, print.sendData(builder));
                    assertEquals('x', socket.getInputStream().read());
                }
            }
            print.closePrinter();
        }
    }

    @Test
    public void sendsALargeJobWhole() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Sam4sPrint print = new Sam4sPrint(context);
            print.openPrinter(Sam4sPrint.DEVTYPE_ETHERNET, "127.0.0.1", server.getLocalPort());
            try (Socket socket = server.accept()) {
                await(() -> print.IsConnected(Sam4sPrint.DEVTYPE_ETHERNET));
                // One MiB of seeded random bytes, so every run sends the same job and any lost,
                // repeated or reordered byte shows in the comparison.
                byte[] job = new byte[1 << 20];
                new Random(1).nextBytes(job);
                Sam4sBuilder builder = new Sam4sBuilder();
                builder.addCommand(job);
                // The printer reads while the app queues the job, round after round.
                socket.setSoTimeout(5000);
                // The reader starts on another thread before any send, so the 32 MiB drain while
                // sendData is being called.
                CompletableFuture<byte[]> printed = CompletableFuture.supplyAsync(() -> {
                    try {
                        return socket.getInputStream().readNBytes(32 * job.length);
                    } catch (IOException e) {
                        return null;
                    }
                });
                ByteArrayOutputStream sent = new ByteArrayOutputStream();
                for (int round = 0; round < 32; round++) {
                    // Each call is expected to report the full MiB as sent.
                    assertEquals(job.length, print.sendData(builder));
                    sent.write(job);
                }
                assertArrayEquals(sent.toByteArray(), printed.get());
            }
            print.closePrinter();
        }
    }

    @Test
    public void receiveListenerGetsRawReadsThenZeroEndedPieces() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            LinkedBlockingQueue<String> pieces = new LinkedBlockingQueue<>();
            // EthernetControl on its own, with the listener set before the socket opens.
            EthernetControl control = new EthernetControl(context);
            control.SetOnReceiveListener(data -> pieces.add(new String(data)));
            control.socketOpen("127.0.0.1", server.getLocalPort());
            Socket socket = server.accept();
            await(control::IsConnected);
            new PrinterPeer(socket.getInputStream(), socket.getOutputStream())
                    .assertReceivedPieces(pieces, () -> control.setBinaryMode(false));
            control.socketClose();
            socket.close();
        }
    }
}

/*
 * Checks the Ethernet search: the finder is expected to send its probe to the broadcast address
 * built from the WiFi DHCP information and to collect the printers that answer on UDP port 2918.
 * The test sends those answers itself as 35-byte frames, and every test also checks that
 * stopSearch returns.
 */
package com.zenvavia.ethernet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.zenvavia.printer.Sam4sFinder;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EthernetSearchTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Frames start with two 0xAA bytes and end with two 0x55 bytes; byte 2 carries the command and
     * bytes 3 to 6 the address that the finder should report, whose last byte is lastByte.
     */
    private static byte[] reply(int command, int lastByte) {
        byte[] frame = new byte[35];
        frame[0] = frame[1] = (byte) 0xAA;
        frame[2] = (byte) command;
        frame[3] = (byte) 192;
        frame[4] = (byte) 168;
        frame[5] = 1;
        frame[6] = (byte) lastByte;
        frame[33] = frame[34] = 0x55;
        return frame;
    }

    /**
     * stopSearch runs on a daemon thread, so that if it hangs the test fails after five seconds
     * and the stuck thread does not keep the JVM alive.
     */
    private static void assertStops(Sam4sFinder finder) throws InterruptedException {
        Thread stop = new Thread(() -> {
            try {
                finder.stopSearch();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        stop.setDaemon(true);
        stop.start();
        stop.join(5000);
        assertFalse("stopSearch has not returned", stop.isAlive());
    }

    @Test
    public void findsEachAnsweringPrinterOnce() throws Exception {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;   // 127.0.0.1, little-endian as Android gives it
        dhcp.netmask = 0xFFFFFFFF;     // so the probe's broadcast address is 127.0.0.1 too
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);

        Sam4sFinder finder = new Sam4sFinder();
        finder.startSearch(context, Sam4sFinder.DEVTYPE_ETHERNET);
        String[] result = null;
        try (DatagramSocket printers = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // UDP replies sent before the finder listens are dropped, so the four are sent again,
            // up to five times, until two printers are listed.
            for (int attempt = 0; attempt < 5 && (result == null || result.length < 2); attempt++) {
                // A repeat of the first printer and a reply with command 3 are mixed in, and the
                // expected result keeps each address once and only those with commands 1 and 2.
                for (byte[] frame : new byte[][] {reply(1, 10), reply(2, 20), reply(1, 10), reply(3, 30)}) {
                    printers.send(new DatagramPacket(frame, frame.length, InetAddress.getLoopbackAddress(), 2918));
                }
                result = finder.getResult();
            }
        }
        assertArrayEquals(new String[] {"192.168.1.10", "192.168.1.20"}, result);
        assertStops(finder);
    }

    @Test
    public void findsNothingWithoutDhcpInformation() throws Exception {
        // No DHCP information is set here, so the search is expected to find nothing and still
        // stop.
        Sam4sFinder finder = new Sam4sFinder();
        finder.startSearch(context, Sam4sFinder.DEVTYPE_ETHERNET);
        assertNull(finder.getResult());
        assertStops(finder);
    }
}

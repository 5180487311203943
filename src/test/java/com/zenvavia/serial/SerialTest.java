/*
 * Runs Sam4sPrint over a real serial port against stubs/printer.py in serial mode, started as a
 * child process for each test and killed after it. The script first prints its port's path and
 * then what it receives, which a background thread collects into printed for the tests to poll.
 */
package com.zenvavia.serial;

import static com.zenvavia.PrinterPeer.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.fazecast.jSerialComm.SerialPort;
import com.zenvavia.io.serial.sap.SerialControl;
import com.zenvavia.printer.Sam4sBuilder;
import com.zenvavia.printer.Sam4sFinder;
import com.zenvavia.printer.Sam4sPrint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SerialTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Process printer;
    /**
     * A StringBuffer, because the reader thread appends to it while the test thread reads it.
     */
    private final StringBuffer printed = new StringBuffer();

    /** Starts the printer stand-in's serial mode and returns its port's path. */
    private String startPrinter(String... options) throws IOException {
        String[] command = {"python3", "stubs/printer.py", "serial", "--name", "SERIAL PRINTER"};
        // Extra options, such as the status byte to report, go after the fixed arguments.
        String[] all = Arrays.copyOf(command, command.length + options.length);
        System.arraycopy(options, 0, all, command.length, options.length);
        // Error output is merged into the same stream, so any message from the script also lands
        // in printed.
        printer = new ProcessBuilder(all).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(printer.getInputStream()));
        String path = out.readLine();
        Thread reader = new Thread(() -> {
            try {
                // Read one character at a time, so output without a line end still shows up.
                for (int c; (c = out.read()) >= 0; ) printed.append((char) c);
            } catch (IOException e) {
                // The stand-in stopped.
            }
        });
        reader.setDaemon(true);
        reader.start();
        return path;
    }

    private Sam4sPrint open(String path) throws Exception {
        Sam4sPrint print = new Sam4sPrint(context);
        // Every test uses 115200 baud, 8 data bits, 1 stop bit, RTS/CTS and no parity.
        print.openPrinter(Sam4sPrint.DEVTYPE_SERIAL_SAP4K, path, SerialControl.BAUD.BAUD_115200,
                SerialControl.DATABITS.DATABITS_8, SerialControl.STOPBITS.STOPBITS_1,
                SerialControl.FLOW_CONTROL.RTS_CTS, SerialControl.PARITY_CHECK.NONE);
        return print;
    }

    @After
    public void stopPrinter() {
        if (printer != null) printer.destroy();
    }

    @Test
    public void printsQueriesAndClosesOverSerial() throws Exception {
        String path = startPrinter();
        Sam4sPrint print = open(path);
        Sam4sBuilder builder = new Sam4sBuilder();
        builder.addCommand("Receipt\n".getBytes());
        builder.addCommand(new byte[] {0x1B, 0x64, 0x03});
        // 8 bytes of text plus 3 command bytes.
        assertEquals(11, print.sendData(builder));
        // The script shows bytes that are not printable as two hex digits in brackets.
        await(() -> printed.toString().equals("Receipt\n[1B]d[03]"));

        assertEquals("Printer Ready", print.getPrinterStatus());
        assertEquals("SERIAL PRINTER", print.getPrinterName());
        print.resetPrinter();
        await(() -> printed.toString().endsWith("[1D](M[02][00][03][FF]"));

        Sam4sBuilder nameRequest = new Sam4sBuilder();
        // The name request is sent as ordinary data, and its answer is left for ReceiveData to
        // pick up.
        nameRequest.addCommand(new byte[] {0x1D, 0x49, 0x43});
        print.sendData(nameRequest);
        Thread.sleep(500);
        assertEquals("SERIAL PRINTER", print.ReceiveData());
        // Opening a port that is already held is expected to fail, and once closePrinter runs the
        // port opens again.
        assertThrows(IOException.class, () -> open(path));
        print.closePrinter();
        open(path).closePrinter();
    }

    @Test
    public void decodesTheStatusThatThePrinterGives() throws Exception {
        // The script is told to report 0x72, which is expected to come back as No Paper.
        Sam4sPrint print = open(startPrinter("--status", "0x72"));
        assertEquals("No Paper", print.getPrinterStatus());
        print.closePrinter();
    }

    @Test
    public void openPrinterThrowsForAPathThatIsNoPort() {
        assertThrows(IOException.class, () -> open("/dev/no-such-port"));
    }

    @Test
    public void findsSerialPortsOnlyForASystemApp() throws Exception {
        Sam4sFinder finder = new Sam4sFinder();
        finder.startSearch(context, Sam4sFinder.DEVTYPE_SERIAL_SAP4K);
        assertNull(finder.getResult());

        // Marks the app as a system app; without this flag the same search found nothing.
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_SYSTEM;
        finder.startSearch(context, Sam4sFinder.DEVTYPE_SERIAL_SAP4K);
        String[] expected = Arrays.stream(SerialPort.getCommPorts()).map(SerialPort::getSystemPortPath).toArray(String[]::new);
        // The finder is expected to return jSerialComm's own listing, or null when that listing is
        // empty.
        assertArrayEquals(expected.length == 0 ? null : expected, finder.getResult());
    }
}

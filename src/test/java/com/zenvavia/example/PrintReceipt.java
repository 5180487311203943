/*
 * Opens an Ethernet printer with the two-argument openPrinter, polls until it connects, then
 * prints its name, its status and a short receipt before closing. It gives up with a message when
 * no connection comes within about ten seconds.
 */
package com.zenvavia.example;

import com.zenvavia.printer.Sam4sBuilder;
import com.zenvavia.printer.Sam4sPrint;

/**
 * The app's part, as an example: opens the Ethernet printer at the address given, shows its name
 * and status, prints one short receipt and closes. The README tells how to run it against
 * stubs/printer.py.
 */
public class PrintReceipt {
    public static void main(String[] args) throws Exception {
        String address = args.length > 0 ? args[0] : "127.0.0.1";
        Sam4sPrint printer = new Sam4sPrint();
        printer.openPrinter(Sam4sPrint.DEVTYPE_ETHERNET, address);
        // At most 100 waits of 100 ms each, so about ten seconds in all.
        for (int i = 0; i < 100 && !printer.IsConnected(Sam4sPrint.DEVTYPE_ETHERNET); i++) {
            Thread.sleep(100);
        }
        if (!printer.IsConnected(Sam4sPrint.DEVTYPE_ETHERNET)) {
            System.out.println("No printer answers at " + address + ":6001");
            // closePrinter is called on this path too, even though no connection came up.
            printer.closePrinter();
            return;
        }
        System.out.println("Printer name: " + printer.getPrinterName());
        System.out.println("Printer status: " + printer.getPrinterStatus());

        Sam4sBuilder receipt = new Sam4sBuilder();
        receipt.addCommand("ZENVAVIA CAFE\nCoffee        3.50\nCroissant     2.20\nTOTAL         5.70\n\n".getBytes());
        receipt.addCommand(new byte[] {0x1D, 0x56, 0x42, 0x00}); // feed and cut
        // sendData returns the number of bytes it was handed.
        System.out.println("Sent " + printer.sendData(receipt) + " bytes");
        Thread.sleep(500); // the data goes out on the connection's own thread
        printer.closePrinter();
    }
}

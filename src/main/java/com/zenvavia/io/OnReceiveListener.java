/*
 * A single callback that gets each piece of data read from the printer.
 */
package com.zenvavia.io;

/**
 * Receives the data read from a printer, as it came in binary mode or split at 0x00 otherwise.
 */
public interface OnReceiveListener {
    void OnNewData(byte[] data);
}

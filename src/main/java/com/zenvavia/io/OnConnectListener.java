/*
 * Callbacks for a printer link: whether opening it succeeded, that it closed, and that it failed.
 */
package com.zenvavia.io;

/**
 * Connection events of an Ethernet or Bluetooth printer, handed in by the app through
 * Sam4sPrint.setConnectListener.
 */
public interface OnConnectListener {
    void OnPrnConnect(boolean bConnected);

    void OnPrnClose();

    void OnPrnError();
}

/*
 * Lists serial ports with jSerialComm: startSearching takes the system path of each port found and
 * keeps the list until the next search, and getSearchingResult hands it back, or null when the
 * list is empty or no search has run.
 */
package com.zenvavia.io.serial.sap;

import android.content.Context;

import com.fazecast.jSerialComm.SerialPort;

/**
 * Lists the serial ports of this device, by the system paths that SerialControl.Open takes.
 */
public class Sam4sSerial {
    private String[] mPortList = null;

    /**
     * The context is not used.
     */
    public Sam4sSerial(Context mCaller) {
    }

    public void startSearching() {
        SerialPort[] mPorts = SerialPort.getCommPorts();
        mPortList = new String[mPorts.length];
        for (int i = 0; i < mPorts.length; i++) {
            mPortList[i] = mPorts[i].getSystemPortPath();
        }
    }

    /**
     * The listing ends within startSearching, so nothing is left running to stop.
     */
    public void stopSearching() {
    }

    /**
     * Null when no search ran or no port was found.
     */
    public String[] getSearchingResult() {
        if (mPortList == null || mPortList.length == 0) {
            return null;
        }
        return mPortList;
    }
}

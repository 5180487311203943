/*
 * Opens one serial port with jSerialComm, sets its line parameters, and writes to and reads from
 * it. The enums turn each setting into the value jSerialComm takes. Open must succeed before
 * SerialWrite or SerialRead, which use mPort without a null check, and Close returns to the
 * unopened state.
 */
package com.zenvavia.io.serial.sap;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import java.io.IOException;

/**
 * Drives one serial port through jSerialComm. Reads never block; writes wait until every byte is
 * written.
 */
public class SerialControl {

    /**
     * The terminal's fixed serial ports.
     */
    public enum SERIAL_NO {
        COM1("/dev/ttyS0"), COM2("/dev/ttyS1"), COM3("/dev/ttyS2"), COM4("/dev/ttyS3");

        final String mPath;

        SERIAL_NO(String pPath) {
            mPath = pPath;
        }
    }

    public enum BAUD {
        BAUD_9600(9600), BAUD_19200(19200), BAUD_38400(38400), BAUD_57600(57600), BAUD_115200(115200);

        final int mValue;

        BAUD(int pValue) {
            mValue = pValue;
        }
    }

    public enum DATABITS {
        DATABITS_7(7), DATABITS_8(8);

        final int mValue;

        DATABITS(int pValue) {
            mValue = pValue;
        }
    }

    public enum STOPBITS {
        /**
         * These hold jSerialComm's stop-bit constants, not bit counts, unlike BAUD and DATABITS,
         * which hold the numbers themselves.
         */
        STOPBITS_1(SerialPort.ONE_STOP_BIT), STOPBITS_2(SerialPort.TWO_STOP_BITS);

        final int mValue;

        STOPBITS(int pValue) {
            mValue = pValue;
        }
    }

    public enum FLOW_CONTROL {
        NONE(SerialPort.FLOW_CONTROL_DISABLED),
        /**
         * Both flags are ORed into the one mask that setFlowControl takes, so both directions are
         * controlled.
         */
        RTS_CTS(SerialPort.FLOW_CONTROL_RTS_ENABLED | SerialPort.FLOW_CONTROL_CTS_ENABLED),
        XON_XOFF(SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED | SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED);

        final int mValue;

        FLOW_CONTROL(int pValue) {
            mValue = pValue;
        }
    }

    public enum PARITY_CHECK {
        NONE(SerialPort.NO_PARITY), ODD(SerialPort.ODD_PARITY), EVEN(SerialPort.EVEN_PARITY);

        final int mValue;

        PARITY_CHECK(int pValue) {
            mValue = pValue;
        }
    }

    /**
     * Null before the first successful Open and after Close.
     */
    private SerialPort mPort = null;

    public SerialControl() {
    }

    public void Open(SERIAL_NO pPort, BAUD pBaudRate, DATABITS pDatabit, STOPBITS pStopBit,
                     FLOW_CONTROL pFlowControl, PARITY_CHECK pParity) throws IOException {
        Open(pPort.mPath, pBaudRate, pDatabit, pStopBit, pFlowControl, pParity);
    }

    public void Open(String pPortPath, BAUD pBaudRate, DATABITS pDatabit, STOPBITS pStopBit,
                     FLOW_CONTROL pFlowControl, PARITY_CHECK pParity) throws IOException {
        SerialPort mNewPort;
        try {
            // A path jSerialComm rejects surfaces as the unchecked SerialPortInvalidPortException;
            // rewrapping it means callers catch one IOException for both ways opening can fail.
            mNewPort = SerialPort.getCommPort(pPortPath);
        } catch (SerialPortInvalidPortException ex) {
            throw new IOException("Cannot open serial port " + pPortPath, ex);
        }
        // Parameters and flow control are set before openPort, so the port opens with them.
        mNewPort.setComPortParameters(pBaudRate.mValue, pDatabit.mValue, pStopBit.mValue, pParity.mValue);
        mNewPort.setFlowControl(pFlowControl.mValue);
        // Only the write flag is given, with zero timeouts, so writeBytes waits for every byte
        // while reads return at once.
        mNewPort.setComPortTimeouts(SerialPort.TIMEOUT_WRITE_BLOCKING, 0, 0);
        if (!mNewPort.openPort()) {
            throw new IOException("Cannot open serial port " + pPortPath);
        }
        // Stored only after openPort succeeds, so a failed Open throws and leaves mPort as it was.
        mPort = mNewPort;
    }

    /**
     * Calling it again, or before any Open, does nothing.
     */
    public void Close() {
        if (mPort != null) {
            mPort.closePort();
            mPort = null;
        }
    }

    public int SerialWrite(byte[] pData) {
        // Sends the whole array and returns the count that writeBytes reports.
        return mPort.writeBytes(pData, pData.length);
    }

    /**
     * Returns every byte waiting, or "" when nothing waits.
     */
    public String SerialRead() {
        // The buffer is sized to what is waiting right now: with 3 bytes waiting it asks for 3 and
        // decodes only as many as readBytes reports, so a short read gives a shorter string and a
        // failed one gives the empty string.
        int mSize = mPort.bytesAvailable();
        if (mSize <= 0) {
            return "";
        }
        byte[] mData = new byte[mSize];
        int mRead = mPort.readBytes(mData, mSize);
        return mRead <= 0 ? "" : new String(mData, 0, mRead);
    }
}

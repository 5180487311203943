/*
 * Opens a printer link over Ethernet, Bluetooth or serial, sends command bytes through it and
 * reads replies. Each openPrinter overload records the device type and, for the transport it
 * handles, replaces or reuses that controller. sendData, ReceiveData, getPrinterName,
 * getPrinterStatus and resetPrinter then dispatch on the recorded type, so they act on the most
 * recently opened kind of link and need it opened first. The query methods share one pattern:
 * write fixed command bytes, sleep 500 ms on the calling thread, then read the reply. Controllers
 * for the three transports live in separate fields, and closePrinter closes them together.
 */
package com.zenvavia.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.zenvavia.io.OnConnectListener;
import com.zenvavia.io.bluetooth.BluetoothControl;
import com.zenvavia.io.ethernet.EthernetControl;
import com.zenvavia.io.serial.sap.SerialControl;

import java.io.IOException;

public class Sam4sPrint {

    //------------------------------------------------------------------------------------------------------------
    // Constant
    //------------------------------------------------------------------------------------------------------------
    public static final int DEVTYPE_ETHERNET    = 0;  //※本定数値を使用して下さい。
    /**
     * The three values equal Sam4sFinder's, so one type code serves both searching and opening.
     */
    public static final int DEVTYPE_BLUETOOTH   = 1;  //※本定数値を使用して下さい。
    public static final int DEVTYPE_SERIAL_SAP4K= 2;  //※本定数値を使用して下さい。

    /**
     * Null when built with the no-argument constructor; it is passed as is to every
     * EthernetControl and BluetoothControl created here.
     */
    private Context mContext;

    //------------------------------------------------------------------------------------------------------------
    // Members
    //------------------------------------------------------------------------------------------------------------
    private int mDeviceType = DEVTYPE_ETHERNET;
    /**
     * Each controller field is null until its transport is first opened, and the dispatching
     * methods call them without a null check, so using a type that was never opened throws
     * NullPointerException.
     */
    private EthernetControl  mEC = null;
    private BluetoothControl mBC = null;
    private SerialControl    mSCs4k = null;
    //------------------------------------------------------------------------------------------------------------
    // Printer common command
    //------------------------------------------------------------------------------------------------------------
    private byte[] mGetPrinterName   = new byte[] {0x1D, 0x49, 0x43};
    private byte[] mGetPrinterStatus = new byte[] {0x10, 0x04, 0x02};
    private byte[] mTurnOffASB       = new byte[] {0x1D, 0x61, 0x00};
    private byte[] mResetPrinter     = new byte[] {0x1D, 0x28, 0x4D, 0x02, 0x00, 0x03, (byte) 0xFF};

    //------------------------------------------------------------------------------------------------------------
    // Method:public Sam4sPrint()
    //------------------------------------------------------------------------------------------------------------
    public Sam4sPrint() {
        mContext = null;
    }

    public Sam4sPrint(Context pContext) {
        mContext = pContext;
    }

    //------------------------------------------------------------------------------------------------------------
    // Method:public void openPrinter(int pDevType, String pAddress) throws Exception
    //           openPrinter(pDevType, "192.168.123.123") ;//Ethernet IPを指定して、openPrinterする場合の例。
    //           openPrinter(pDevType, "00:11:22:33:44:55");//Bluetoothアドレスを指定して、openPrinterする場合の例。
    //------------------------------------------------------------------------------------------------------------
    public void openPrinter(int pDevType, String pAddress) throws Exception {
        // This overload always uses port 6001 and reuses an existing EthernetControl. The
        // three-argument overload takes the port from the caller and always builds a new one,
        // closing the old one first.
        this.mDeviceType = pDevType;
        switch(mDeviceType) {
            case DEVTYPE_ETHERNET:
                if(mEC == null) {
                    this.mEC = new EthernetControl(mContext);
                }
                this.mEC.socketOpen(pAddress, 6001);
                break;

            case DEVTYPE_BLUETOOTH:
                // On a device without Bluetooth getDefaultAdapter returns null and this branch
                // throws; discovery is cancelled first because a running scan slows connections.
                BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
                mBtAdapter.cancelDiscovery();

                // A malformed address makes getRemoteDevice throw IllegalArgumentException before
                // any existing connection is closed.
                BluetoothDevice mBt = mBtAdapter.getRemoteDevice(pAddress);

                // Any previous BluetoothControl is closed before it is replaced.
                if (this.mBC != null) {
                    this.mBC.BluetoothClose();
                }
                this.mBC = new BluetoothControl(this.mContext, mBt);
                // mBC already holds the new object here, so if BluetoothOpen throws it keeps
                // referring to that unopened control.
                this.mBC.BluetoothOpen();
                break;

            // A serial type only records mDeviceType here; the serial overloads are what open the
            // port.
            case DEVTYPE_SERIAL_SAP4K:
                break;

            default:
                break;
        }
    }

    //------------------------------------------------------------------------------------------------------------
    // Method:public void openPrinter(int pDevType, String pIPAddress, int pPortNo) throws Exception
    //------------------------------------------------------------------------------------------------------------
    public void openPrinter(int pDevType, String pIPAddress, int pPortNo) throws Exception {
        this.mDeviceType = pDevType;
        // Unlike the two-argument overload, Bluetooth and serial types only record mDeviceType
        // here, and a type with no case passes through silently.
        switch(pDevType)
        {
            case DEVTYPE_ETHERNET:
                if (this.mEC != null) {
                    // The old socket is closed before replacement, so if socketClose throws, mEC
                    // is left unchanged and nothing new is opened.
                    this.mEC.socketClose();
                }
                this.mEC = new EthernetControl(this.mContext);
                this.mEC.socketOpen(pIPAddress, pPortNo);
                break;

            case DEVTYPE_BLUETOOTH:
                break;

            case DEVTYPE_SERIAL_SAP4K:
                break;
        }
    }

    //------------------------------------------------------------------------------------------------------------
    // Method:public void openPrinter(int pDevType, SerialControl.SERIAL_NO pPort,
    //                                   SerialControl.BAUD pBaudRate, SerialControl.DATABITS pDatabit, SerialControl.STOPBITS pStopBit,
    //                                   SerialControl.FLOW_CONTROL pFlowControl, SerialControl.PARITY_CHECK pParity) throws Exception
    // Description:SAP4K(BC-260等)のシリアル接続時に、使用。
    //------------------------------------------------------------------------------------------------------------
    public void openPrinter(int pDevType, SerialControl.SERIAL_NO pPort,
                            SerialControl.BAUD pBaudRate, SerialControl.DATABITS pDatabit, SerialControl.STOPBITS pStopBit,
                            SerialControl.FLOW_CONTROL pFlowControl, SerialControl.PARITY_CHECK pParity ) throws Exception {

        this.mDeviceType = pDevType;
        // Only the serial type opens anything; any other value just becomes the recorded type.
        switch(pDevType) {
            case DEVTYPE_SERIAL_SAP4K:
                // Any previous SerialControl is closed before it is replaced.
                if (this.mSCs4k != null) {
                    this.mSCs4k.Close();
                }
                this.mSCs4k = new SerialControl();
                this.mSCs4k.Open(pPort, pBaudRate, pDatabit, pStopBit, pFlowControl, pParity);
                break;

            default:
                break;
        }
    }

    //------------------------------------------------------------------------------------------------------------
    // Method:public void openPrinter(int pDevType, String pPort,
    //                                   SerialControl.BAUD pBaudRate, SerialControl.DATABITS pDatabit, SerialControl.STOPBITS pStopBit,
    //                                   SerialControl.FLOW_CONTROL pFlowControl, SerialControl.PARITY_CHECK pParity) throws Exception
    // Description:SAP4K(BC-260等)のシリアル接続時に、使用。
    //------------------------------------------------------------------------------------------------------------
    public void openPrinter(int pDevType, String pPort,
                            SerialControl.BAUD pBaudRate, SerialControl.DATABITS pDatabit, SerialControl.STOPBITS pStopBit,
                            SerialControl.FLOW_CONTROL pFlowControl, SerialControl.PARITY_CHECK pParity ) throws Exception {

        this.mDeviceType = pDevType;
        switch(pDevType) {
            case DEVTYPE_SERIAL_SAP4K:
                // Same close-then-replace sequence as the enum-port overload, except that the port
                // goes to Open as a string.
                if (this.mSCs4k != null) {
                    this.mSCs4k.Close();
                }
                this.mSCs4k = new SerialControl();
                this.mSCs4k.Open(pPort, pBaudRate, pDatabit, pStopBit, pFlowControl, pParity);
                break;

            default:
                break;
        }
    }

    //------------------------------------------------------------------------------------------------------------
    // Method:public void closePrinter()
    //------------------------------------------------------------------------------------------------------------
    public void closePrinter() {

        // Ethernet, Bluetooth and serial are closed in that order inside one try, so the first
        // close that throws skips the remaining ones.
        try
        {
            if(this.mEC != null){
                this.mEC.socketClose();
            }

            if(this.mBC != null){
                this.mBC.BluetoothClose();
            }

            if(this.mSCs4k != null) {
                this.mSCs4k.Close();
            }

        } catch (Exception ex) {
            // Fields are cleared only on failure; after a normal close they keep the closed
            // controllers, which the two-argument Ethernet openPrinter then reuses for mEC.
            this.mEC   = null;
            this.mBC   = null;
            this.mSCs4k= null;
            ex.printStackTrace();
        }
    }

    //------------------------------------------------------------------------------------------------------------
    // Method:public boolean IsConnected(int pDevType)
    // Description: 現在の接続状態を取得します。
    //------------------------------------------------------------------------------------------------------------
    public boolean IsConnected(int pDevType) {
        // Uses the type passed in rather than mDeviceType, so either link can be checked whichever
        // was opened last; serial and unknown types always report false.
        boolean bIsConnected = false;
        switch(pDevType)
        {
            case DEVTYPE_ETHERNET:
                if(mEC != null) {
                    bIsConnected = this.mEC.IsConnected();
                }
                break;

            case DEVTYPE_BLUETOOTH:
                if(mBC != null)
                    bIsConnected = this.mBC.IsConnected();
                break;

            default:
                break;
        }

        return bIsConnected;
    }

    //------------------------------------------------------------------------------------------------------------
    // Method:public int sendData(Sam4sBuilder pBuilder) throws Exception
    //------------------------------------------------------------------------------------------------------------
    public int sendData(Sam4sBuilder pBuilder) throws Exception {
        int mReturn =0;
        switch(mDeviceType)
        {
            case DEVTYPE_ETHERNET:
                // Each case sends the whole array from the builder's mCommandData and returns the
                // transport write's result; an unknown type sends nothing and returns 0.
                mReturn = this.mEC.socketWrite(pBuilder.mCommandData.toByteArray());
                break;

            case DEVTYPE_BLUETOOTH:
                mReturn = this.mBC.BluetoothWrite(pBuilder.mCommandData.toByteArray());
                break;

            case DEVTYPE_SERIAL_SAP4K:
                mReturn = this.mSCs4k.SerialWrite(pBuilder.mCommandData.toByteArray());
                break;

            default:
                mReturn = 0;
                break;
        }

        return mReturn;
    }

    //------------------------------------------------------------------------------------------------------------
    // Method:public String ReceiveData() throws Exception
    //------------------------------------------------------------------------------------------------------------
    public String ReceiveData() throws Exception {
        String mReturn;
        // Unknown types return null; a known type whose controller was never created throws
        // NullPointerException.
        switch(mDeviceType)
        {
            case DEVTYPE_ETHERNET:
                mReturn = this.mEC.SocketRead();
                break;

            case DEVTYPE_BLUETOOTH:
                mReturn = this.mBC.BluetoothRead();
                break;

            case DEVTYPE_SERIAL_SAP4K:
                mReturn = this.mSCs4k.SerialRead();
                break;

            default:
                mReturn = null;
                break;
        }

        return mReturn;
    }
    //------------------------------------------------------------------------------------------------------------
    // Method:public String getPrinterName() throws Exception
    //------------------------------------------------------------------------------------------------------------
    public String getPrinterName() throws Exception {
        // Each helper writes mGetPrinterName, waits 500 ms and returns the next read unparsed.
        switch(mDeviceType) {
            case DEVTYPE_ETHERNET:
                return getPrnNameEthernet();

            case DEVTYPE_BLUETOOTH:
                return getPrnNameBluetooth();

            case DEVTYPE_SERIAL_SAP4K:
                return getPrnNameSerialSap4k();
        }
        //未定の場合は、nullを返す
        return null;
    }

    private String getPrnNameEthernet() throws Exception {
        // The first read acts only as a gate: if it returns null the request is never sent and
        // null is returned, and a non-null result is discarded.
        if(mEC.SocketRead() == null) {
            return null;
        } else {
            this.mEC.socketWrite(this.mGetPrinterName);

            // An interrupted pause is caught and ignored, so the read after it still runs.
            try {
                Thread.sleep(500);
            } catch (InterruptedException ie) {
            }

            return this.mEC.SocketRead();
        }
    }

    /**
     * Unlike the Ethernet helper, the first read's result is discarded rather than checked, and
     * the request is always sent.
     */
    private String getPrnNameBluetooth() throws Exception {
        this.mBC.BluetoothRead();
        this.mBC.BluetoothWrite(this.mGetPrinterName);

        try {
            Thread.sleep(500);
        } catch (InterruptedException ie) { }

        return this.mBC.BluetoothRead();
    }

    /**
     * Same discard, write, wait and read sequence as the Bluetooth helper, over the serial
     * controller.
     */
    private String getPrnNameSerialSap4k() throws Exception {
        this.mSCs4k.SerialRead();
        this.mSCs4k.SerialWrite(this.mGetPrinterName);

        try {
            Thread.sleep(500);
        } catch (InterruptedException ie) { }

        return this.mSCs4k.SerialRead();
    }

    //------------------------------------------------------------------------------------------------------------
    // Method:public String getPrinterStatus() throws Exception
    //------------------------------------------------------------------------------------------------------------
    public String getPrinterStatus() throws Exception {
        // Stays null for an unknown type, which then returns null.
        String mReturnStr = null;
        switch(mDeviceType) {
            case DEVTYPE_ETHERNET:
                mReturnStr = getPrnStatusEthernet();
                break;

            case DEVTYPE_BLUETOOTH:
                mReturnStr = getPrnStatusBluetooth();
                break;

            case DEVTYPE_SERIAL_SAP4K:
                mReturnStr = getPrnStatusSerialSap4k();
                break;
        }

        if (mReturnStr == null) {
            return null;
        }

        // An empty reply has no first byte to inspect, so it is returned as is instead of indexing
        // into an empty array.
        if (mReturnStr.isEmpty()) {
            return mReturnStr;
        } else {
            // getBytes uses the platform default charset and only the first byte is examined: a
            // reply starting with 0x72 becomes "No Paper", one starting with 0x56 or 0x76 becomes
            // "Cover Open", and any other first byte leaves the raw reply unchanged.
            byte mTempByte = mReturnStr.getBytes()[0];
            switch (mTempByte) {
                case 0x12:
                    mReturnStr = "Printer Ready";
                    break;

                case 0x72:
                    mReturnStr = "No Paper";
                    break;

                case 0x56: case 0x76:
                    mReturnStr = "Cover Open";
                    break;
            }
        }

        return mReturnStr;
    }

    //------------------------------------------------------------------------------------------------------------
    // Method:private String getPrnStatusEthernet() throws Exception
    //------------------------------------------------------------------------------------------------------------
    private String getPrnStatusEthernet() throws Exception {
        // Same null gate as getPrnNameEthernet; when it passes, mTurnOffASB is written before the
        // status request, and the reply read after 500 ms is what getPrinterStatus maps.
        if(mEC.SocketRead() == null) {
            return null;
        } else {
            this.mEC.socketWrite(this.mTurnOffASB);
            this.mEC.socketWrite(this.mGetPrinterStatus);

            try {
                Thread.sleep(500);
            } catch (InterruptedException ie) { }

            return this.mEC.SocketRead();
        }
    }

    //------------------------------------------------------------------------------------------------------------
    // Method:private String getPrnStatusBluetooth() throws Exception
    //------------------------------------------------------------------------------------------------------------
    private String getPrnStatusBluetooth() throws Exception {
        // Bluetooth is the only status path that checks the connection first, throwing IOException
        // instead of reading or writing.
        if(!this.mBC.IsConnected()) {
            throw new IOException("Bluetooth's not Connected");
        } else {
            this.mBC.BluetoothRead();

            this.mBC.BluetoothWrite(this.mTurnOffASB);
            this.mBC.BluetoothWrite(this.mGetPrinterStatus);

            try {
                Thread.sleep(500);
            } catch (InterruptedException ie) { }

            return this.mBC.BluetoothRead();
        }
    }

    //------------------------------------------------------------------------------------------------------------
    // Method:private String getPrnStatusSerialSap4k() throws Exception
    //------------------------------------------------------------------------------------------------------------
    private String getPrnStatusSerialSap4k() throws Exception {
        // No connection check or gate: the first read is discarded and both commands are always
        // written.
        this.mSCs4k.SerialRead();
        this.mSCs4k.SerialWrite(this.mTurnOffASB);
        this.mSCs4k.SerialWrite(this.mGetPrinterStatus);

        try {
            Thread.sleep(500);
        } catch (InterruptedException ie) { }

        return this.mSCs4k.SerialRead();
    }

    public void resetPrinter() throws Exception {
        // An unknown type does nothing; the helpers return no reply and only wait 500 ms after
        // writing mResetPrinter.
        switch(mDeviceType) {
            case DEVTYPE_ETHERNET:
                resetPrinterEthernet();
                break;

            case DEVTYPE_BLUETOOTH:
                resetPrinterBluetooth();
                break;

            case DEVTYPE_SERIAL_SAP4K:
                resetPrinterSerialSap4k();
                break;
        }
    }

    private void resetPrinterEthernet() throws Exception {
        // Unlike the Bluetooth and serial reset helpers, no read comes before the write here.
        this.mEC.socketWrite(this.mResetPrinter);

        try {
            Thread.sleep(500);
        } catch (InterruptedException ie) { }
    }

    /**
     * The read's result is discarded, and nothing is read after the reset command.
     */
    private void resetPrinterBluetooth() throws Exception {
        this.mBC.BluetoothRead();
        this.mBC.BluetoothWrite(this.mResetPrinter);

        try {
            Thread.sleep(500);
        } catch (InterruptedException ie) { }
    }

    /**
     * Same read, write and wait sequence as the Bluetooth reset, over the serial controller.
     */
    private void resetPrinterSerialSap4k() throws Exception {
        this.mSCs4k.SerialRead();
        this.mSCs4k.SerialWrite(this.mResetPrinter);

        try {
            Thread.sleep(500);
        } catch (InterruptedException ie) { }
    }

    //------------------------------------------------------------------------------------------------------------
    // Method:public void setConnectListener(OnConnectListener pConnectListener)
    // Description: EthernetとBluetooth時にコールバック処理が必要な場合に使用。
    //------------------------------------------------------------------------------------------------------------
    public void setConnectListener(OnConnectListener pConnectListener){
        // Dispatches on mDeviceType, so call this after the matching openPrinter. mBC must already
        // exist; a missing mEC is created here, and the two-argument openPrinter then uses it.
        // Serial and unknown types ignore the listener.
        switch(mDeviceType) {
            case DEVTYPE_ETHERNET:
                if(this.mEC == null) {
                    System.out.println("mEc is null");
                    this.mEC = new EthernetControl(this.mContext);
                }
                this.mEC.SetSocketEventListener(pConnectListener);
                break;

            case DEVTYPE_BLUETOOTH:
                this.mBC.SetOnConnectListener(pConnectListener);
                break;

            default:
                break;
        }
    }
}

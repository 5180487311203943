/*
 * Manages one RFCOMM serial connection to a single Bluetooth device and moves its traffic through
 * two ring buffers. BluetoothOpen starts a ConnectThread that connects with retries. On success
 * BluetoothConnected opens the socket streams and starts a WriteThread, which drains the write
 * ring to the output stream, and a ReadThread, which fills the receive ring from the input stream
 * and can hand data to an OnReceiveListener. The app queues bytes with BluetoothWrite and takes
 * them with BluetoothRead. When built with a Context, a broadcast receiver follows link events for
 * this device, and the volatile flag bDeviceConnected keeps both worker threads looping until it
 * is cleared.
 */
package com.zenvavia.io.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.zenvavia.io.OnConnectListener;
import com.zenvavia.io.OnReceiveListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothControl extends Thread {

    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord in the ConnectThread
     * constructor.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Private action that ConnectThread broadcasts when its retries run out; the receiver
     * registered in BluetoothOpen turns it into a BluetoothConnectionFail call.
     */
    private static final String ACTION_CONNECTION_FAIL = "com.zenvavia.io.onconnect.timeout";

    /**
     * IsConnected, IsConnectInProcess and GetBluetoothStatus compare mDeviceState against these
     * values.
     */
    public final static int State_None = 0;
    public final static int State_Connecting = 0x10;
    public final static int State_Connected = 0x11;
    public final static int State_Closing = 0x20;
    public final static int State_Closed = 0x22;

    /**
     * Volatile because the connect, read and write threads and the receiver set it, while the
     * app's thread reads it through the status methods.
     */
    private volatile int mDeviceState;
    private BluetoothDevice mCurrentDevice;
    /**
     * Set by ConnectThread, which creates it and replaces it between retries. While it is null,
     * BluetoothDisconnected, BluetoothConnectionFail and the close path in BluetoothClose do
     * nothing.
     */
    private BluetoothSocket mmSocket = null;
    private BluetoothAdapter mBluetoothAdapter;

    private InputStream mInput = null;
    private OutputStream mOutput = null;

    /**
     * A new instance is made on each BluetoothOpen; WriteThread and ReadThread call its cancel to
     * tear the link down after an I/O error.
     */
    private ConnectThread mConnectThread;

    /**
     * Staging buffer for step, so each socket read moves at most 1024 bytes into the receive ring.
     */
    private byte[] mReadBuffer = new byte[1024];

    /**
     * Both ring buffer sizes must stay powers of two, because indices are taken as pointer &
     * (length-1). The pointers only ever grow and are masked on each access. They are volatile
     * because the app's thread and the read and write threads share them.
     */
    private byte[] RecvRingBuffer = new byte[65536];
    /**
     * WPTR is advanced only by step. RPTR is advanced by the BluetoothRead methods, or by step
     * when a listener takes the data. The ring is empty when the two are equal.
     */
    private volatile int RecvRingBuffer_RPTR = 0;
    private volatile int RecvRingBuffer_WPTR = 0;

    private byte[] WriteRingBuffer = new byte[262144];
    /**
     * WPTR is advanced only by BluetoothWrite and RPTR only by writestep, so each pointer has a
     * single writer thread.
     */
    private volatile int WriteRingBuffer_RPTR = 0;
    private volatile int WriteRingBuffer_WPTR = 0;
    /**
     * Running count of bytes written to the socket; BluetoothOpen resets it and BluetoothClose
     * prints it.
     */
    private int TotalSendBytes = 0;

    /**
     * Null when the one-argument constructor is used; then no receiver is registered and
     * ConnectThread reports a failed connect by a direct call.
     */
    private Context mContext = null;
    private CustomBroadcastReceiver mReceiver;

    /**
     * Chooses how step hands data to the listener: true passes each read chunk as it is, false
     * splits the stream at zero bytes.
     */
    boolean bBinaryMode = true;
    /**
     * True while the worker threads should keep looping. ConnectThread or the ACL_CONNECTED event
     * sets it; close, I/O errors and link-loss events clear it.
     */
    private volatile boolean bDeviceConnected = false;

    private OnConnectListener mOnConnectListener = null;
    private OnReceiveListener mOnReceiveListener = null;

    //********************************************************************************
    // Settings
    //********************************************************************************
    public BluetoothControl(BluetoothDevice device) {
        super();
        mContext = null;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mDeviceState = State_None;
        mCurrentDevice = device;
    }

    /**
     * With a Context, BluetoothOpen also registers the link-event receiver and failure is reported
     * by broadcast.
     */
    public BluetoothControl(Context context, BluetoothDevice device) {
        mContext = context;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mDeviceState = State_None;
        mCurrentDevice = device;
    }
    @Override
    protected void finalize() throws Throwable { // destructor...
        // Unregisters the receiver if no close or disconnect did so already; errors are swallowed
        // so the finalizer always reaches super.finalize.
        try {
            if ((mReceiver != null)&& (mContext != null)) {
                mContext.unregisterReceiver(mReceiver);
                mReceiver = null;
            }
        } catch (Exception e) {}
        super.finalize();
    }

    //********************************************************************************
    // Bluetooth low-level control
    //********************************************************************************
    public void SetOnConnectListener(OnConnectListener onconnect) {
        mOnConnectListener = onconnect; // callback and monitor the connection
    }
    public void SetOnReceiveListener(OnReceiveListener onreceive) {
        mOnReceiveListener = onreceive; // receive data from remote device
    }

    public void BluetoothOpen() throws Exception {
        // Resetting the pointers drops anything queued or unread from an earlier session before a
        // new connection starts.
        mDeviceState = State_None;
        RecvRingBuffer_WPTR = 0;
        RecvRingBuffer_RPTR = 0;
        WriteRingBuffer_WPTR = 0;
        WriteRingBuffer_RPTR = 0;
        TotalSendBytes = 0;

        // Both checks throw before the receiver is registered or a thread is started, so a failed
        // open leaves nothing behind to release.
        if (mBluetoothAdapter == null) {  // check availability
            throw new IOException("Null Adaptor");
        }

        if (!mBluetoothAdapter.isEnabled()) { // bluetooth control
            throw new IOException("Adaptor disabled");
        }

        // The null check stops a second registration while a receiver from an earlier open is
        // still registered.
        if (mReceiver == null && mContext != null) {
            mReceiver = new CustomBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_CONNECTION_FAIL);
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            mContext.registerReceiver(mReceiver, filter);
        }
        // The ConnectThread constructor creates the socket on this thread, but the connect runs in
        // the background. The method returns before the link is up, and callers learn the result
        // through OnConnectListener or IsConnected.
        mConnectThread = new ConnectThread(mCurrentDevice);
        mConnectThread.start();
    }

    public void BluetoothClose() throws Exception {
        // Clearing the flag makes the WriteThread and ReadThread loops end at their next check.
        bDeviceConnected = false;
        RecvRingBuffer_WPTR = 0;
        RecvRingBuffer_RPTR = 0;
        System.out.printf("Data Sent(%d)\n",TotalSendBytes);

        // A non-null socket means an attempt or a link exists. cancel stops the retry loop, closes
        // the socket and runs BluetoothDisconnected.
        if (mmSocket != null){
            mDeviceState = State_Closing;
            mConnectThread.cancel();
        }

        if (mReceiver != null && mContext != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        // A missing or disabled adapter is reported after the socket and receiver are released.
        if (mBluetoothAdapter == null) {
            throw new IOException("Null Adaptor");
        }

        if (!mBluetoothAdapter.isEnabled()) {
            throw new IOException();
        }
    }

    //********************************************************************************
    // Device Status Controls
    //********************************************************************************
    public boolean IsConnected() {
        // True only from a successful BluetoothConnected until a close, an I/O error or a link
        // event changes the state.
        return (mDeviceState == State_Connected);
    }
    public boolean IsConnectInProcess() {
        return (mDeviceState == State_Connecting);
    }

    //********************************************************************************
    // Internal Error Code Definition
    //********************************************************************************
    public int GetBluetoothStatus() {

        // Return codes: -128 when the adapter is missing or off, -2 while connecting, -4 in any
        // state other than Connected or Connecting, and 0 when connected.
        if (mBluetoothAdapter == null) {
            return -(1<<7);
        }
        if (!mBluetoothAdapter.isEnabled()) {
            return -(1<<7);
        }
        if (IsConnectInProcess()) {// connecting ...
            return -(1<<1);
        }
        if (!IsConnected()) { // device not connected.
            return -(1<<2);
        }
        if (mDeviceState == State_Closing){
            return -(1<<3);
        }
        return 0;
    }

    //********************************************************************************
    // Bluetooth Data Writing
    //********************************************************************************
    public int BluetoothWrite (byte[] mData){
        // Copies as much of mData as fits and returns the count taken, which can be less than
        // mData.length or 0 when full. The caller must resend the rest.
        int BufSize;
        int WriteSize = 0;
        if (mData == null){
            return -1;
        }
        // Free space with one slot always kept empty, so a full ring differs from an empty one.
        // With RPTR=WPTR=0 this gives (0+262144-1-0)&262143 = 262143. With WPTR 10 ahead it gives
        // 262133.
        BufSize = ((WriteRingBuffer_RPTR + WriteRingBuffer.length - 1) - WriteRingBuffer_WPTR) & (WriteRingBuffer.length-1);
        if (BufSize > mData.length ){
            WriteSize = mData.length;
        }
        else {
            WriteSize = BufSize;
        }
        for (int i = 0; i<WriteSize; i++) {
            // WriteThread picks these bytes up in writestep once WPTR has moved past them.
            WriteRingBuffer[(WriteRingBuffer_WPTR & (WriteRingBuffer.length-1))] = mData[i];
            WriteRingBuffer_WPTR ++;
        }
        Log.d("BluetoothControl", "BluetoothWrite");
        return WriteSize;
    }
    //********************************************************************************
    // Bluetooth Data Reading ( return the actually-read data length )
    //********************************************************************************
    public int BluetoothRead (byte[] data) {
        // Copies until data is full or the ring is empty and returns the count, which is 0 when
        // nothing is waiting.
        int ReadSize = 0;
        for (int i = 0; i<data.length; i++) {
            if (RecvRingBuffer_RPTR == RecvRingBuffer_WPTR) {
                return ReadSize;
            }
            data[i] = RecvRingBuffer[(RecvRingBuffer_RPTR & (RecvRingBuffer.length-1))];
            RecvRingBuffer_RPTR ++;
            ReadSize ++;
        }
        return ReadSize;
    }
    public int BluetoothRead (byte[] data, int offset) {
        int ReadSize = 0;
        // Fills data from offset to its end. The return value counts the bytes stored, not the end
        // index, and an offset at or past data.length returns 0.
        for (int i = offset; i<data.length; i++) {
            if (RecvRingBuffer_RPTR == RecvRingBuffer_WPTR) {
                return ReadSize;
            }
            data[i] = RecvRingBuffer[(RecvRingBuffer_RPTR & (RecvRingBuffer.length-1))];
            RecvRingBuffer_RPTR ++;
            ReadSize ++;
        }
        return ReadSize;
    }
    public String BluetoothRead () {
        // The masked difference equals the unread count, because the throttle in step keeps unread
        // bytes below the ring length.
        int BufSize = (RecvRingBuffer_WPTR - RecvRingBuffer_RPTR) & (RecvRingBuffer.length -1);
        if (BufSize == 0)  {
            // Returns null, not an empty string, when nothing is waiting.
            return null;
        }
        byte[] ReadData = new byte[BufSize];
        for (int i = 0; i < BufSize; i++) {
            if (RecvRingBuffer_RPTR == RecvRingBuffer_WPTR) {
                break;
            }
            ReadData[i] = RecvRingBuffer[(RecvRingBuffer_RPTR & (RecvRingBuffer.length-1))];
            RecvRingBuffer_RPTR ++;
        }
        // new String(byte[]) decodes with the platform default charset.
        return new String(ReadData);
    }
    //********************************************************************************
    // Data Processing ( Text or Binary Mode)
    //********************************************************************************
    public void setBinaryMode(boolean b) {
        bBinaryMode = b;
    }

    //********************************************************************************
    // Internal Controls
    //********************************************************************************
    private void BluetoothConnected() {
        // Reached from ConnectThread after connect succeeds and from the receiver on
        // ACL_CONNECTED. The null check on the streams means only the first call after a
        // connection starts the worker threads. Callers set bDeviceConnected to true first,
        // because the threads exit at once if it is false.
        if (mmSocket != null) { //successfully connected.
            try {
                if (mInput == null && mOutput == null) {
                    mInput = mmSocket.getInputStream();
                    mOutput = mmSocket.getOutputStream();
                    // The state is set before the threads start, so IsConnected is already true
                    // when they run.
                    mDeviceState = State_Connected;
                    WriteThread mWriteThread = new WriteThread();
                    mWriteThread.start();
                    Log.d("BluetoothControl", "WriteThread Start");
                    ReadThread mReadThread = new ReadThread();
                    mReadThread.start();
                    Log.d("BluetoothControl", "ReadThread start");
                }
            } catch (Exception e) {
                // If the streams cannot be obtained, the state returns to None and both streams
                // are cleared so a later call can try again.
                mDeviceState = State_None;
                e.printStackTrace();
                mInput = null;
                mOutput = null;
            }
            if (mOnConnectListener != null) {
                mOnConnectListener.OnPrnConnect(true);
            }
        }
    }
    private synchronized void BluetoothDisconnected(){
        // Acts only while a socket exists, so repeated calls, also from the read and write threads
        // at once, are no-ops. Clearing the streams lets a later BluetoothConnected open new ones.
        if (mmSocket != null) {
            try {
                mmSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mInput = null;
            mOutput = null;
            mmSocket = null;
            mDeviceState = State_Closed;
            // Unregistering here means the next BluetoothOpen registers a fresh receiver.
            if (mReceiver != null && mContext != null) {
                mContext.unregisterReceiver(mReceiver);
                mReceiver = null;
            }
            if (mOnConnectListener != null) {
                mOnConnectListener.OnPrnClose();
            }
        }
    }
    private void BluetoothConnectionFail() {
        // Used when the connect attempts run out. The socket is not closed here because
        // ConnectThread closed it in its catch block after the last failed attempt.
        if (mmSocket != null) {
            mInput = null;
            mOutput = null;
            mmSocket = null;
            mDeviceState = State_Closed;
            if (mReceiver != null && mContext != null) {
                mContext.unregisterReceiver(mReceiver);
                mReceiver = null;
            }
            if (mOnConnectListener != null) {
                mOnConnectListener.OnPrnClose();
            }
        }
    }

    //********************************************************************************
    // CustomBroadcastReceiver ( Callback Functions )
    //********************************************************************************
    public class CustomBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String mAction = intent.getAction();
            // Link events of other devices are not this connection's.
            BluetoothDevice mDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Intents without a device extra, such as the failure broadcast, pass this filter.
            if (mDevice != null && !mDevice.equals(mCurrentDevice)) {
                return;
            }
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(mAction)) {
                // bDeviceConnected is set before BluetoothConnected, because the worker threads it
                // starts loop only while this flag is true. The link can come up before the socket
                // has connected; ConnectThread reports the connection then.
                if (!bDeviceConnected && mmSocket != null && mmSocket.isConnected()) {
                    // Guarded by !bDeviceConnected, so it does nothing if ConnectThread has
                    // already reported the connection.
                    bDeviceConnected = true;
                    BluetoothConnected();
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(mAction)) {
                // Clearing the flag stops the worker loops; the socket stays until a close or a
                // link event tears it down.
                bDeviceConnected = false;
                mDeviceState = State_Closing;
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(mAction)) {
                // Only the first disconnect event for a live connection runs the teardown.
                if (bDeviceConnected) {
                    bDeviceConnected = false;
                    BluetoothDisconnected();
                }
            } else if(ACTION_CONNECTION_FAIL.equals(mAction)) {
                // Sent by ConnectThread after its final failed attempt.
                bDeviceConnected = false;
                BluetoothConnectionFail();
            }
        }
    }

    //********************************************************************************
    // ConnectThread -> BluetoothSocket Create
    // If the first connect attempt fails, the socket is recreated through
    // getMethod("createRfcommSocket") and the connection is retried.
    //********************************************************************************
    private class ConnectThread extends Thread {
        /**
         * Kept so a retry can build a replacement socket on the same device.
         */
        private BluetoothDevice mmDevice;
        /**
         * Volatile because cancel runs on other threads and clears it.
         */
        volatile boolean bThreadRunning = false;

        //****************************************************************************
        // ConnectThread -> BluetoothSocket Create
        //****************************************************************************
        ConnectThread(BluetoothDevice device) {
            mmDevice = device;
            try {
                // Runs on the thread that calls BluetoothOpen, so mmSocket is set before start
                // returns and BluetoothClose finds a socket to cancel even mid-connect.
                mmSocket = mmDevice.createRfcommSocketToServiceRecord(MY_UUID);
            } catch (IOException e) {
                e.printStackTrace();
                mmSocket = null;
            }
            // Worker threads from an earlier connection stop when they next check the flag.
            bDeviceConnected = false;
        }

        //****************************************************************************
        // ConnectThread -> BluetoothSocket Connect
        //****************************************************************************
        @Override
        public void run() {
            int timeout = 0;
            boolean bexception = true;
            mDeviceState = State_Connecting;
            bThreadRunning = true; // cleared by cancel() to stop the retry loop
            if (mmSocket == null) {
                return;
            }
            if (mmSocket.isConnected()) {
                return;
            }
            // Discovery is cancelled first because an active discovery slows a connection.
            if (mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
            }
            // Repeats while the last attempt threw and cancel has not been called.
            while (bexception && bThreadRunning) {
                try {
                    bexception = false;
                    mDeviceState = State_Connecting;
                    // connect blocks until the link is up or throws IOException.
                    mmSocket.connect(); //如果系統設定sppSocket執行連線失敗則會拋
                } catch (IOException connectException) {
                    connectException.printStackTrace();
                    // State is Closed between attempts; the next pass sets Connecting again.
                    mDeviceState = State_Closed;
                    try {
                        if (mmSocket != null) {
                            mmSocket.close();
                        }
                    } catch (IOException closeException) {
                        closeException.printStackTrace();
                    }
                    bexception = true;
                }
                if (bexception) {
                    // The check runs before the increment. The n-th failure compares n-1 with 32,
                    // so the thread gives up at the 34th failed attempt, after 33 retries with 250
                    // ms pauses between them.
                    if (timeout++ > 32) { // give up after too many failed attempts
                        if (mContext != null) {
                            Intent intent = new Intent(ACTION_CONNECTION_FAIL);
                            intent.putExtra("BluetoothControl.Mesg", "Timeout");
                            mContext.sendBroadcast(intent);
                        }
                        else {
                            BluetoothConnectionFail();
                        }
                        return;
                    }
                    // A cancel during a failed attempt ends the thread without a failure report;
                    // cancel has already run BluetoothDisconnected.
                    if (!bThreadRunning) {
                        return; // socket is closed, then return this thread.
                    }
                    /* 如果sppSocket連線失敗，需先把sppSocket關掉再執行一次 */
                    try {
                        Thread.sleep(250);
                        // Replacement socket on RFCOMM channel 1, made by reflection. If the call
                        // throws, the closed socket stays in mmSocket for the next attempt.
                        mmSocket = (BluetoothSocket) mmDevice.getClass().getMethod("createRfcommSocket", new Class[]{int.class}).invoke(mmDevice, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
            // A cancel that arrives while connect succeeds stops here without starting the
            // workers.
            if (!bThreadRunning) {
                return; // socket is closed, then return this thread.
            }
            // Set before BluetoothConnected, because the worker threads it starts loop only while
            // this is true.
            bDeviceConnected  = true;
            BluetoothConnected();
        }

        //********************************************************************************
        // Cancel Threads
        //********************************************************************************
        void cancel() {
            // stop the connect retry loop
            bThreadRunning = false;
            // Closing the socket also makes a connect or read blocked on it fail, which unblocks
            // those threads.
            if (mmSocket != null) {
                try {
                    mmSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                BluetoothDisconnected();
            }
        }
    }

    //********************************************************************************
    // Write Thread
    //********************************************************************************
    private class WriteThread extends Thread {
        @Override
        public void run() {
            try {Thread.sleep(100);} catch (Exception e) {}
            while (bDeviceConnected) {
                try {
                    writestep();
                } catch (IOException e) {
                    // After a write error, clearing the flag also stops ReadThread, and cancel
                    // closes the socket and calls OnPrnClose through BluetoothDisconnected.
                    mDeviceState = State_Closed; bDeviceConnected = false;
                    try {
                        mConnectThread.cancel();
                    } catch (Exception e2) { e2.printStackTrace();                      }
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    //********************************************************************************
    // Read Thread
    //********************************************************************************
    private class ReadThread extends Thread {
        @Override
        public void run() {
            while (bDeviceConnected) {
                try {
                    step();
                } catch (IOException e) {
                    // Read errors are handled the same way as write errors in WriteThread: both
                    // loops stop and cancel tears the link down.
                    mDeviceState = State_Closed; bDeviceConnected = false;
                    try {
                        mConnectThread.cancel();
                    } catch (Exception e2) { e2.printStackTrace();                      }
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }
    //********************************************************************************
    // Buffer Threads
    //********************************************************************************
    private void writestep() throws Exception  {
        int n;
        int i;
        byte[] outBuff = null ;
        // Sends at most 4096 bytes per call; with nothing queued it sleeps 100 ms, so the writer
        // polls.
        if (WriteRingBuffer_RPTR != WriteRingBuffer_WPTR) {
             // Both pointers only grow, so the plain difference is the queued count without
             // masking.
             n = WriteRingBuffer_WPTR - WriteRingBuffer_RPTR;
            if (n > 4096) {
                n = 4096;
            }
            outBuff = new byte[n] ;
            for ( i = 0; i< n; i++) {
                outBuff[i] = WriteRingBuffer[(WriteRingBuffer_RPTR & (WriteRingBuffer.length-1))];
                WriteRingBuffer_RPTR ++;
            }
        }
        if (outBuff != null) {
            mOutput.write(outBuff,0,outBuff.length);
            TotalSendBytes = TotalSendBytes + outBuff.length;
        }
        else {
            Thread.sleep(100);
        }
    }
    private void step() throws Exception {
        // Blocks until data arrives. A return of -1 at the end of the stream falls through to the
        // sleep branch.
        int len = mInput.read(mReadBuffer);
        int i;

        if (len>0) {
            for (i=0; i<len; i++) {
                RecvRingBuffer[(RecvRingBuffer_WPTR & (RecvRingBuffer.length-1))] = mReadBuffer[i];
                RecvRingBuffer_WPTR ++;
            }
            if (mOnReceiveListener != null) { //如果有註冊 Receiver
                if (bBinaryMode) { //以 Binary 模式接收
                    byte[] result = new byte[len];// 將接收到的資料，送至接收事件
                    System.arraycopy(mReadBuffer, 0, result, 0, len);
                    mOnReceiveListener.OnNewData(result);
                    // In binary mode the data counts as consumed once the listener has it, so
                    // BluetoothRead only sees bytes stored before this line runs.
                    RecvRingBuffer_RPTR = RecvRingBuffer_WPTR;
                } else { //以 Text 模式接收，將傳入的 String 資料包裝成 byte[] 送至接收事件
                    // Text mode scans every unread byte, including a tail left over from earlier
                    // reads.
                    int ReadSize = RecvRingBuffer_WPTR - RecvRingBuffer_RPTR;
                    byte[] ReadData = new byte[ReadSize];
                    int bytecount = 0;

                    for (i = 0; i < ReadSize; i++) {
                        ReadData[i] = RecvRingBuffer[((RecvRingBuffer_RPTR + i) & (RecvRingBuffer.length-1))];
                        bytecount++;
                        // Each chunk ends at and includes a zero byte. With unread bytes A, B, 0,
                        // C, the scan delivers A, B, 0 at i=2, and C is left with bytecount 1.
                        if (ReadData[i] == 0) {
                            byte[] result = new byte[bytecount];// 將接收到的資料，送至接收事件
                            // i + 1 - bytecount is the index where the current chunk started in
                            // ReadData.
                            System.arraycopy(ReadData, i + 1 - bytecount, result, 0, bytecount);
                            mOnReceiveListener.OnNewData(result);
                            bytecount = 0;
                        }
                    }
                    // Advances past complete chunks only: in the example, 4 - 1 = 3 bytes, so C
                    // stays unread until its zero byte arrives.
                    RecvRingBuffer_RPTR = RecvRingBuffer_RPTR + i - bytecount;
                }
            }
            // Stops reading while 57344 of 65536 bytes (7/8) are waiting unread, so the next read
            // cannot overwrite them.
            while (bDeviceConnected && ( RecvRingBuffer_WPTR - RecvRingBuffer_RPTR ) >= (RecvRingBuffer.length/8*7)){
                Thread.sleep(50);
            }
        }
        else {
            Thread.sleep(50);
        }
    }
}

/*
 * Keeps one TCP connection over a non-blocking SocketChannel and moves bytes between it and the
 * caller. socketOpen connects on a new thread. On success a TranceiveThread waits on a Selector,
 * sends the chunks that socketWrite queued and stores incoming bytes in a 64 KiB ring buffer.
 * Incoming bytes either go straight to the OnReceiveListener or wait in the ring buffer for
 * socketRead and SocketRead. The bConnected and bConnectionClosed flags are shared by the caller,
 * connect and transfer threads and decide what the public read and write calls return. closeSocket
 * tears down the thread, the selector and the channel, and both the public close and the failure
 * paths reach it.
 */
package com.zenvavia.io.ethernet;

import android.content.Context;

import com.zenvavia.io.OnConnectListener;
import com.zenvavia.io.OnReceiveListener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EthernetControl {
    public Context mContext = null;
    public static String TAG = "com.zenvavia.io.ethernet";
    /**
     * Ring buffer of 65536 bytes. The read and write pointers only grow and are masked with 0xFFFF
     * on access, and their difference is the count of unread bytes.
     */
    private byte[] RecvRingBuffer = new byte[65536];
    private int RecvRingBuffer_RPTR = 0;
    private int RecvRingBuffer_WPTR = 0;
    /**
     * Outgoing chunks of at most packet_size bytes each. socketWrite adds them on the caller's
     * thread, and SendDataBuffer takes them in order on the transfer thread, so the list is
     * synchronized.
     */
    private List<ByteBuffer> WriteArrayList = Collections.synchronizedList(new ArrayList<ByteBuffer>(256));

    private OnConnectListener mSocketEventListener = null;
    private OnReceiveListener mOnReceiveListener = null;
    private Selector mSelector = null;
    private SocketChannel client = null;
    private boolean bConnected = false;
    private boolean bConnectionClosed = false;
    private boolean mRunRead = false;
    private TranceiveThread mTranceiveThread = null;
    private static final int packet_size = 1024;

    /**
     * When true, each chunk read goes to the receive listener as it is. When false, the listener
     * gets zero-terminated messages.
     */
    boolean bBinaryMode = true;

    public EthernetControl(Context context) {
        mContext = context;
        WriteArrayList.clear();
    }

    public void SetSocketEventListener(OnConnectListener pSocketEventListener) {
        this.mSocketEventListener = pSocketEventListener;
    }

    public void SetOnReceiveListener(OnReceiveListener onreceive) {
        this.mOnReceiveListener = onreceive;
    }

    /**
     * Returns at once; the outcome arrives later through OnPrnConnect. Any earlier connection is
     * closed first, and pointers and flags are reset so reads after a reconnect never see the old
     * session's data.
     */
    public void socketOpen(final String ip, final int port) {
        closeSocket();
        RecvRingBuffer_WPTR = 0;
        RecvRingBuffer_RPTR = 0;
        bConnected = false;
        bConnectionClosed = false;
        new Thread() {
            public void run() {
                Connect(ip, port);
            }
        }.start();
    }

    public void socketClose() {
        RecvRingBuffer_WPTR = 0;
        RecvRingBuffer_RPTR = 0;
        closeSocket();
    }

    /**
     * Queues data instead of sending it. Returns -1 before a connection and throws once it is
     * closed; otherwise it returns mData.length at once and the transfer thread sends later. For
     * example, 2500 bytes become chunks of 1024, 1024 and 452.
     */
    public int socketWrite(byte[] mData) {
        if (bConnected == false) {
            return -1;
        }
        if (bConnectionClosed) {
            throw new NonWritableChannelException();
        }
        if (mData != null) {
            int size = mData.length;
            int offset = 0;
            while (size > 0) {
                int len = size >= packet_size ? packet_size : size;
                ByteBuffer bytebufferData = ByteBuffer.allocate(len);
                bytebufferData.put(mData, offset, len);
                // put() left the position at the end of the data, so flip() makes the chunk
                // readable from position 0.
                bytebufferData.flip();
                WriteArrayList.add(bytebufferData);
                size -= len;
                offset += len;
            }
            return mData.length;
        }
        return 0;
    }

    /**
     * Drains every unread byte and decodes it with the platform default charset. Returns null when
     * not connected and "" when nothing is buffered. It shares the object lock with
     * ReceiveDataBuffer, so it never sees the pointers mid-update.
     */
    public synchronized String SocketRead() {
        if (bConnected == false) {
            return null;
        }
        if (bConnectionClosed) {
            throw new NonWritableChannelException();
        }
        int size = RecvRingBuffer_WPTR - RecvRingBuffer_RPTR;
        if (size > 0) {
            byte[] data = new byte[size];
            for (int i = 0; i < data.length; i++) {
                if (RecvRingBuffer_RPTR != RecvRingBuffer_WPTR) {
                    data[i] = RecvRingBuffer[RecvRingBuffer_RPTR & 0x0000FFFF];
                    RecvRingBuffer_RPTR++;
                } else {
                    break;
                }
            }
            return new String(data);
        }
        return "";
    }

    /**
     * Copies at most data.length unread bytes into data and returns that count: 0 when nothing is
     * buffered, -1 when not connected. Bytes beyond data.length stay for the next call.
     */
    public synchronized int socketRead(byte[] data) {
        if (bConnected == false) {
            return -1;
        }
        if (bConnectionClosed) {
            throw new NonWritableChannelException();
        }
        int size = RecvRingBuffer_WPTR - RecvRingBuffer_RPTR;
        if (size > data.length) {
            size = data.length;
        }
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                if (RecvRingBuffer_RPTR != RecvRingBuffer_WPTR) {
                    data[i] = RecvRingBuffer[RecvRingBuffer_RPTR & 0x0000FFFF];
                    RecvRingBuffer_RPTR++;
                } else {
                    break;
                }
            }
            return size;
        }
        return 0;
    }


    /**
     * Runs on the thread that socketOpen starts and registers for read and write before the
     * connect completes. It then polls finishConnect every 100 ms and gives up after 80 failed
     * polls, about 8 seconds. Any exception, such as an unresolvable host or a refused connection,
     * closes the socket and reports OnPrnConnect(false).
     */
    private boolean Connect(String site, int port) {
        boolean ret = false;
        try {
            mSelector = Selector.open();
            client = SocketChannel.open();
            client.socket().setSoTimeout(5000);
            client.configureBlocking(false);
            InetSocketAddress isa = new InetSocketAddress(site, port);
            boolean isconnect = client.connect(isa);
            client.register(mSelector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
            long waittimes = 0;
            if (isconnect == false) {
                while (true) {
                    if (client.finishConnect()) {
                        break;
                    }
                    Thread.sleep(100);
                    if (waittimes < 80) {
                        waittimes++;
                    } else {
                        bConnectionClosed = true;
                        closeSocket();
                        if (mSocketEventListener != null) {
                            mSocketEventListener.OnPrnConnect(false);
                        }
                        return false;
                    }
                }
            }
            // finishConnect returns true again on a channel that is already connected, so this
            // branch covers both an immediate connect and a completed wait.
            if (client.finishConnect()) {
                bConnected = true;

                if (mSocketEventListener != null) {
                    mSocketEventListener.OnPrnConnect(true);
                }
                // The listener starts only after bConnected is set, so socketWrite already accepts
                // data when the transfer loop begins.
                startListener();
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                Thread.sleep(100);
            } catch (Exception doubleE) {
            }
            bConnectionClosed = true;
            closeSocket();
            if (mSocketEventListener != null) {
                mSocketEventListener.OnPrnConnect(false);
            }
            ret = false;
        }
        return ret;
    }

    /**
     * Blocks in select() until the channel is readable or writable, then reads before writing.
     * Both interests stay set, so it keeps waking while data is queued. A failed read or write, or
     * any exception, marks the connection closed and reports OnPrnError before the thread ends.
     */
    private class TranceiveThread extends Thread {

        TranceiveThread() {
            // The flag is set in the constructor, before start(), so a closeSocket that clears it
            // afterwards still stops the loop.
            mRunRead = true;
        }

        public void run() {
            while ((!isInterrupted()) && mRunRead) {
                try {
                    if (!client.isOpen()) {
                        break;
                    }
                    boolean bResult = false;
                    int eventcount = mSelector.select();
                    if (eventcount > 0) {
                        for (SelectionKey key : mSelector.selectedKeys()) {
                            mSelector.selectedKeys().remove(key);
                            if (key.isValid()) {
                                if (key.isReadable()) {
                                    //读取服务器端数据
                                    bResult = ReceiveDataBuffer((SocketChannel) key.channel());
                                    if (bResult == false) {
                                        bConnectionClosed = true;
                                        throw new Exception();
                                    }
                                    key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                                }
                                if (key.isWritable()) {
                                    bResult = SendDataBuffer((SocketChannel) key.channel());
                                    if (bResult == false) {
                                        bConnectionClosed = true;
                                        throw new Exception();
                                    } else {
                                        key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                                    }
                                }
                            }
                        }
                        mSelector.selectedKeys().clear();
                    }
                } catch (Exception e) {
                    mRunRead = false;
                    bConnectionClosed = true;
                    if (mSocketEventListener != null) {
                        mSocketEventListener.OnPrnError();
                    }
                    if (e instanceof InterruptedException) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
            // Set on every way out of the loop, including an interrupt from closeSocket, so
            // IsConnected reports false once the thread has ended.
            bConnectionClosed = true;
        }
    }

    private void startListener() {
        // closeSocket sets the field back to null, so each successful connect gets a fresh thread.
        if (mTranceiveThread == null || mTranceiveThread.isInterrupted()) {
            mTranceiveThread = new TranceiveThread();
            mTranceiveThread.start();
        }
    }

    /**
     * Reads chunks until one is shorter than packet_size, and no more than the ring buffer has
     * room for, so unread bytes are never overwritten. Returns false only at end of stream or on
     * an I/O error; a 0-byte read counts as success.
     */
    private synchronized boolean ReceiveDataBuffer(SocketChannel aSocketChannel) {
        try {
            while (true) {
                // Asks for at most the free space in the ring buffer. For example, with 65000
                // bytes unread only 536 are free, so at most 536 bytes are read.
                ByteBuffer readBuffer = ByteBuffer.allocate(Math.min(packet_size,
                        RecvRingBuffer.length - (RecvRingBuffer_WPTR - RecvRingBuffer_RPTR)));
                int readsize = aSocketChannel.read(readBuffer);
                if (readsize <= 0)
                    return readsize < 0 ? false : true;

                readBuffer.flip();
                // array() returns the whole backing array, and only its first readsize bytes are
                // copied.
                byte[] readbytes = readBuffer.array();
                for (int i = 0; i < readsize; i++) {
                    RecvRingBuffer[RecvRingBuffer_WPTR & 0x0000FFFF] = readbytes[i];
                    RecvRingBuffer_WPTR++;
                }

                if (mOnReceiveListener != null) {
                    // The chunk is delivered directly and the read pointer jumps to the write
                    // pointer, so socketRead and SocketRead never return these bytes.
                    if (bBinaryMode) {
                        byte[] result = new byte[readsize];
                        System.arraycopy(readbytes, 0, result, 0, readsize);
                        mOnReceiveListener.OnNewData(result);
                        RecvRingBuffer_RPTR = RecvRingBuffer_WPTR;
                    } else {
                        // Scans all unread bytes and delivers each segment ending in 0x00, zero
                        // included, leaving an unterminated tail for later. For example, unread
                        // "AB\0C" delivers "AB\0"; offset ends at 4 and length at 1, so the read
                        // pointer moves by 3 and "C" waits.
                        int size = RecvRingBuffer_WPTR - RecvRingBuffer_RPTR;
                        byte[] data = new byte[size];
                        int length = 0;
                        int offset = 0;
                        for (offset = 0; offset < size; offset++) {
                            data[offset] = RecvRingBuffer[(RecvRingBuffer_RPTR + offset) & 0x0000FFFF];
                            length++;
                            if (data[offset] == 0x00) {
                                byte[] result = new byte[length];
                                System.arraycopy(data, offset + 1 - length, result, 0, length);
                                mOnReceiveListener.OnNewData(result);
                                length = 0;
                            }
                        }
                        RecvRingBuffer_RPTR = RecvRingBuffer_RPTR + offset - length;
                    }
                }

                readBuffer.clear();
                readBuffer.flip();

                // A full packet_size read may mean more is waiting, so the loop reads again. A
                // shorter read ends this pass, and select() wakes the thread for anything left.
                if (readsize < packet_size)
                    break;
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends what the socket takes of the oldest queued chunk and drops the chunk once all of it is
     * sent. An empty queue counts as success.
     */
    private boolean SendDataBuffer(SocketChannel aSocketChannel) {
        try {
            if (WriteArrayList.isEmpty()) {
                return true;
            }
            ByteBuffer WriteBuffer = WriteArrayList.get(0);
            int writesize = aSocketChannel.write(WriteBuffer);
            if (writesize < 0) {
                return false;
            } else {
                // A full socket takes only part of the chunk, or none; the rest goes next pass.
                if (!WriteBuffer.hasRemaining()) {
                    WriteArrayList.remove(0);
                }
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Resets the ring buffer and stops the listener thread, waiting until it has ended.
     * OnPrnClose is reported only when an open client closes without error.
     */
    private void closeSocket() {
        RecvRingBuffer_WPTR = 0;
        RecvRingBuffer_RPTR = 0;
        mRunRead = false;
        if (mTranceiveThread != null && !mTranceiveThread.isInterrupted()) {
            mTranceiveThread.interrupt();
            // The thread marks the connection closed as it ends, so it must end before a
            // reconnect resets the flags; a listener that closes from that thread cannot wait.
            if (mTranceiveThread != Thread.currentThread()) {
                try {
                    mTranceiveThread.join();
                } catch (InterruptedException e) {
                }
            }
            mTranceiveThread = null;
        }

        // When called from another thread, the join above means the transfer thread no longer uses
        // the selector by the time it is closed.
        if (mSelector != null && mSelector.isOpen()) {
            try {
                mSelector.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mSelector = null;
        }

        if (client != null) {
            try {
                client.close();
                client = null;
                if (mSocketEventListener != null) {
                    mSocketEventListener.OnPrnClose();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        System.gc();
    }

    /**
     * True only when a channel exists, the connect succeeded, and neither a failure nor the end of
     * the transfer loop has marked the connection closed.
     */
    public boolean IsConnected() {
        if (client == null) {
            return false;
        } else if (bConnectionClosed) {
            return false;
        } else {
            return bConnected;
        }
    }

    public void setBinaryMode(boolean b) {
        this.bBinaryMode = b;
    }

}

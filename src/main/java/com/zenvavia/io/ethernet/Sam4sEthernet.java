/*
 * Finds devices on the local Wi-Fi network by UDP broadcast. The constructor works out the subnet
 * broadcast address from the Wi-Fi DHCP info and builds a 35-byte query framed by 0xAA 0xAA and
 * 0x55 0x55. startSearching runs run() on a new thread. That thread repeatedly broadcasts the
 * query and adds the IPv4 address from each valid reply to a shared list, once per address.
 * Callers poll getSearchingResult for a copy, and stopSearching closes the socket and waits for
 * the thread to end.
 */
package com.zenvavia.io.ethernet;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Sam4sEthernet implements Runnable {

    private String mDeviceIP = null;
    private InetAddress hostAddress = null;
    private WifiManager mWifi = null;
    private List<String> mDeviceList = null;

    /**
     * Volatile because the receiver thread reads it while the caller's thread clears it.
     */
    private volatile boolean mKeepBroadcasting = true;

    private Thread mUdpReceiverThread = null;
    private byte[] mFindPrinter = new byte[35];
    private DatagramSocket mSocket = null;
    private DatagramPacket mSendPacket = null;

    /************************************************
     * 方法说明 : 该类的初始化函数
     ************************************************/
    public Sam4sEthernet(Context mCaller) throws IOException {
        mWifi = (WifiManager) mCaller.getSystemService(Context.WIFI_SERVICE);
        hostAddress = getBroadcastAddress();
        mFindPrinter[0] = (byte) 0xAA;
        mFindPrinter[1] = (byte) 0xAA;
        mFindPrinter[mFindPrinter.length - 2] = (byte) 0x55;
        mFindPrinter[mFindPrinter.length - 1] = (byte) 0x55;
    }

    private InetAddress getBroadcastAddress() throws IOException {
        DhcpInfo mDhcp = mWifi.getDhcpInfo();
        if (mDhcp == null) {
            return null;
        }
        mDeviceIP = mDhcp.toString();
        // Keeps the second space-separated token of the DhcpInfo's text form.
        mDeviceIP = mDeviceIP.substring(mDeviceIP.indexOf(" ") + 1);
        mDeviceIP = mDeviceIP.substring(0, mDeviceIP.indexOf(" ")).trim();
        int mBroadcast = (mDhcp.ipAddress & mDhcp.netmask) | ~mDhcp.netmask;
        byte[] mQuads = new byte[4];
        for (int i = 0; i < 4; i++) {
            // The low byte becomes the first octet, the order in which DhcpInfo packs its
            // addresses.
            mQuads[i] = (byte) (mBroadcast >> (i * 8));
        }
        return InetAddress.getByAddress(mQuads);
    }


    public void startSearching() throws Exception {
        startReceiverThread();
    }

    /**
     * Closing the socket first makes a blocked receive() throw, so the receiver loop can see the
     * cleared flag and exit; this waits until the receiver thread has ended. The socket is
     * recreated on the next search.
     */
    public void stopSearching() throws Exception {
        if (mSocket != null) {
            mSocket.close();
        }
        // An interrupt does not wake a blocked DatagramSocket.receive; the close above does. So
        // the flag and interrupt are repeated until the thread is seen to have ended.
        do {
            stopReceiverThread();
        } while (mUdpReceiverThread.isAlive());
        // Set to null so that run() binds a new socket on the next search.
        mSocket = null;
    }


    /**********************
     * 开启UDP广播
     **********************/
    private void startReceiverThread() throws Exception {
        // Each search starts with an empty result list.
        // The receiver thread adds to the list while getSearchingResult reads it.
        mDeviceList = Collections.synchronizedList(new ArrayList<String>());
        if (mUdpReceiverThread != null) {
            // Spins clearing the flag until the previous thread ends. The socket stays open, so
            // this can last up to the 3-second receive timeout.
            while (true) {
                if (mUdpReceiverThread.isAlive()) mKeepBroadcasting = false;
                else break;
            }
        }
        mKeepBroadcasting = true;
        mUdpReceiverThread = new Thread(this);
        mUdpReceiverThread.start();
    }

    /**********************
     * 停止UDP广播
     **********************/
    private void stopReceiverThread() throws Exception {
        mKeepBroadcasting = false;
        mUdpReceiverThread.interrupt();
    }


    /********************************************
     * 判断接收到的数据包是否有效，同时查看是否为打印机回复
     * 1. 2字节的数据包头sind为0xAAAA
     * 2. 第3字节为指令ID:0x01或0x02
     * 3. 第4字节至第33字节有效数据
     * 4. 数据包最后两个字节为数据包尾eind为0x5555
     * @param res 接收到的数据包
     * @return 返回值类型
     *         true 返回有效数据
     *         false 返回无效数据
     *******************************************/
    private boolean isRespPacket(byte[] res) {
        // Checks only the frame bytes and the command id. The address bytes 3 to 6 are taken as
        // they are.
        if (res[0] != (byte) 0xAA) return false;
        if (res[1] != (byte) 0xAA) return false;
        if (res[2] != (byte) 0x01 && res[2] != (byte) 0x02 ) return false;
        if (res[33] != (byte) 0x55) return false;
        if (res[34] != (byte) 0x55) return false;
        return true;
    }

    /**********************
     * 获取UDP广播查询结果
     **********************/
    public String[] getSearchingResult() throws Exception {
        try {
            // Returns null both before any search and when nothing has been found, never an empty
            // array.
            if (mDeviceList == null) return null;
            int mDeviceListSize = mDeviceList.size();
            if (mDeviceListSize <= 0) return null;
            String[] mSearchResult = new String[mDeviceListSize];
            for (int i = 0; i < mDeviceListSize; i++) {
                mSearchResult[i] = mDeviceList.get(i);
            }
            return mSearchResult;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }


    /**********************
     * 接收发送广播包的回复数据包
     * 从数据包提取出网络设备的IP地址
     * 把获得的IP地址放到列表中
     **********************/
    @Override
    public void run() {
        try {
            // The same port is bound locally and used as the broadcast destination.
            final int PORT = 2918;
            byte[] buffer = new byte[64];
            DatagramPacket mReceivePacket = new DatagramPacket(buffer, buffer.length);
            while (mKeepBroadcasting) {
                if (mSocket == null) {
                    // Created inside the loop so that a search after stopSearching gets a new
                    // socket.
                    mSocket = new DatagramSocket(PORT);
                    mSocket.setBroadcast(true);
                    mSocket.setSoTimeout(3000);
                }
                if (mSendPacket == null) {
                    mSendPacket = new DatagramPacket(mFindPrinter, mFindPrinter.length, hostAddress, PORT);
                }
                // One query per outer pass. The inner loop keeps receiving and ends only when 3
                // seconds pass without a packet or an error occurs, and then the query is sent
                // again.
                mSocket.send(mSendPacket);
                while (mKeepBroadcasting) {
                    try {
                        mSocket.receive(mReceivePacket);
                        byte[] result = mReceivePacket.getData();
                        if (isRespPacket(result) == true) {
                            byte[] data = new byte[4];
                            data[0] = result[3];
                            data[1] = result[4];
                            data[2] = result[5];
                            data[3] = result[6];
                            // The four bytes after the command id form the device's IPv4 address,
                            // first octet first.
                            InetAddress address = InetAddress.getByAddress(data);
                            String mSearchingResult = address.getHostAddress();
                            boolean mIsAlreadyList = false;
                            // Addresses already listed are skipped, so repeated broadcasts list
                            // each device once.
                            for (String ip : mDeviceList) {
                                if (mSearchingResult.equals(ip)) {
                                    mIsAlreadyList = true;
                                    break;
                                }
                            }
                            if (mIsAlreadyList == false) {
                                mDeviceList.add(mSearchingResult);
                            }
                        }
                    } catch (Exception ex) {
                        // After a timeout the outer loop resends. After stopSearching closes the
                        // socket, either the cleared flag or the failing send ends the thread.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

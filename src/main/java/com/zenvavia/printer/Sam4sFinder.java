/*
 * Finds printers over Ethernet, Bluetooth or a serial link through one lazily created searcher per
 * transport. startSearch records the chosen type and starts that searcher. getResult waits one
 * second, then reads from the searcher of the last started type. stopSearch stops every searcher
 * created so far. Searchers are reused across calls, so each keeps the Context it was first built
 * with.
 */
package com.zenvavia.printer;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.zenvavia.io.bluetooth.Sam4sBluetooth;
import com.zenvavia.io.ethernet.Sam4sEthernet;
import com.zenvavia.io.serial.sap.Sam4sSerial;

public class Sam4sFinder {
    //------------------------------------------------------------------------------------------------------------
    // Constant
    //------------------------------------------------------------------------------------------------------------
    public static final int DEVTYPE_ETHERNET    = 0;  //※本定数値を使用して下さい。
    public static final int DEVTYPE_BLUETOOTH   = 1;  //※本定数値を使用して下さい。
    public static final int DEVTYPE_SERIAL_SAP4K= 2;  //※本定数値を使用して下さい。
    //------------------------------------------------------------------------------------------------------------
    // Members
    //------------------------------------------------------------------------------------------------------------
    private Sam4sBluetooth mBluetooth = null;
    private Sam4sEthernet  mEthernet  = null;
    private Sam4sSerial    mSerial    = null;

    /**
     * -1 matches no type, so a getResult call before any startSearch returns null after its
     * one-second wait.
     */
    private int mSearchType = -1;

    public Sam4sFinder() {
    }

    /**
     * The type is stored even when it matches no case; an unknown type starts nothing and does not
     * throw, and a later getResult then returns null.
     */
    public void startSearch(Context mContext, int mDeviceType) throws Exception {
        this.mSearchType = mDeviceType;

        switch (mSearchType) {
            case DEVTYPE_ETHERNET:
                if (mEthernet == null) {
                    this.mEthernet = new Sam4sEthernet(mContext);
                }
                this.mEthernet.startSearching();
                break;

            case DEVTYPE_BLUETOOTH:
                if (mBluetooth == null) {
                    this.mBluetooth = new Sam4sBluetooth(mContext);
                }
                this.mBluetooth.startSearching();
                break;

            case DEVTYPE_SERIAL_SAP4K:
                // For an app without FLAG_SYSTEM nothing is created or started, so getResult for
                // this type returns null.
                if ((mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    // システムアプリの場合のみシリアル接続でSAP4K(BC-260等)を検索する
                    if(mSerial == null) {
                        mSerial = new Sam4sSerial(mContext);
                    }
                    mSerial.startSearching();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Stops every searcher created so far, not only the last type's, and keeps them for reuse;
     * searchers never created are skipped.
     */
    public void stopSearch() throws Exception{
        if(mBluetooth != null) {
            this.mBluetooth.stopSearching();
        }

        if(mEthernet != null) {
            this.mEthernet.stopSearching();
        }

        if(mSerial != null) {
            this.mSerial.stopSearching();
        }
    }

    public String[] getResult() throws Exception{
        String[] mResult = null;

        // The pause runs on the calling thread on every call, and an interruption is caught and
        // ignored, so results are still read.
        try {
            // サーチ結果の取得前に1秒待つ。
            Thread.sleep(1000);

        } catch (Exception ex) {
        }

        // Dispatches on the type from the last startSearch rather than on a parameter; a searcher
        // that was never created yields null.
        switch (mSearchType) {
            case DEVTYPE_ETHERNET:
                if(mEthernet != null) {
                    mResult = this.mEthernet.getSearchingResult();
                }
                break;

            case DEVTYPE_BLUETOOTH:
                if(mBluetooth != null) {
                    mResult = this.mBluetooth.getSearchingResult();
                }
                break;

            case DEVTYPE_SERIAL_SAP4K:
                if(mSerial != null) {
                    mResult = this.mSerial.getSearchingResult();
                }
                break;

            default:
                break;
        }

        return mResult;
    }

}

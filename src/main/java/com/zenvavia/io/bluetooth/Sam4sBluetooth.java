/*
 * Finds nearby Bluetooth devices by running discovery in repeated rounds, then reports the
 * addresses of those whose names match. The constructor asks the user to turn Bluetooth on when it
 * is off. startSearching registers a receiver and starts discovery; the receiver adds each new
 * device by address and restarts discovery whenever a round ends, until stopSearching clears the
 * flag and unregisters. getSearchingResult reads the list built so far and can be called at any
 * time.
 */
package com.zenvavia.io.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;

/**
 * Sam4sBluetooth to search bluetooth printer
 */
public class Sam4sBluetooth {
    //********************************************************************************
    // Bluetooth Manager ( searches remote Bluetooth devices )
    //********************************************************************************
    private BluetoothAdapter mBtAdapter;
    /**
     * Never cleared, so devices accumulate across searches for the life of this object.
     */
    private ArrayList<BluetoothDevice> mDeviceList;
    private BroadcastReceiver mReceiver = null;
    private Context mContext;
    /**
     * Read by the DISCOVERY_FINISHED handler; stopSearching clears it so discovery is not
     * restarted.
     */
    private boolean bFinderEnable = true;

    public Sam4sBluetooth(Context mCaller) throws Exception {

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        mContext = mCaller;

        // The enable request is asynchronous and the constructor does not wait. If the adapter is
        // still off when startSearching runs, that call does nothing.
        if (!mBtAdapter.isEnabled()) {
            Intent mBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Needed to start an activity from a Context that is not an Activity.
            mBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mCaller.startActivity(mBtIntent);
        }
        mDeviceList = new ArrayList<BluetoothDevice>();
    }

    /**
     * Search runs in the background and results build up in mDeviceList. The return value is -1 on
     * every path; a failure to register the receiver or start discovery is thrown.
     */
    public int startSearching() throws InterruptedException {

        // Bluetooth Adaptor started!
        if (mBtAdapter.isEnabled()) {
            mReceiver = new CustomBroadcastReceiver(); // instance BroadcastReceiver
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            mContext.registerReceiver(mReceiver, filter); // register BroadcastReceiver
            bFinderEnable = true;
            mBtAdapter.startDiscovery(); // search devices
        }
        return -1;
    }

    public int stopSearching() throws Exception {
        try {
            if (mBtAdapter.isEnabled()) {
                // The flag is cleared before cancelDiscovery, so the resulting DISCOVERY_FINISHED
                // event does not restart the search.
                bFinderEnable = false;
                mBtAdapter.cancelDiscovery();
            }
            if (mReceiver != null)  {
                mContext.unregisterReceiver(mReceiver);
            }
        } catch (Exception e) {
             return -1;
        } finally {
            // Runs even when unregistering throws, so a later startSearching makes a fresh
            // receiver.
            mReceiver = null;
        }
        return -1;
    }

    public String[] getSearchingResult() throws Exception {
        String[] mSearchResult = null;
        if (mDeviceList != null) {
            int mDeviceListSize = mDeviceList.size();
            // Returns null, not an empty array, when no device has been found.
            if (mDeviceListSize > 0) {
                mSearchResult = new String[mDeviceListSize];
                int i = 0;
                String stringELLIX = "ELLIX";
                String stringGIANT = "GIANT";
                for (BluetoothDevice bd : mDeviceList) {
                    if (bd.getName() != null) {
                        // Keeps only devices whose name contains one of the two substrings;
                        // devices with no name are skipped.
                        if (bd.getName().contains(stringELLIX) || bd.getName().contains(stringGIANT)) {
                            mSearchResult[i++] = bd.getAddress();
                        }
                    }
                }
            }
        }
        return mSearchResult;
    }

    //********************************************************************************
    // CustomBroadcastReceiver ( Callback Functions )
    //********************************************************************************
    private class CustomBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // On DISCOVERY_FINISHED the receiver starts discovery again while bFinderEnable is
            // true, so the search runs in rounds until stopSearching.
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                /* search started...*/
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                boolean mIsAlreadyList = false;
                int i;
                /* check if this device is already in ArrayList... */
                for (i = 0; i < mDeviceList.size(); i++) {
                    // A device found again in a later round is recognised by its address and is
                    // not added twice.
                    if (mDeviceList.get(i).getAddress().equals(device.getAddress())) {
                        mIsAlreadyList = true;
                    }
                }
                /* Add the detected into the ArrayList... */
                if (mIsAlreadyList == false) {
                    mDeviceList.add(device);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                /* remote device finder finished...*/
                if (bFinderEnable) {
                    /* start searching again */
                    mBtAdapter.startDiscovery();
                }
            }
        }
    }

}

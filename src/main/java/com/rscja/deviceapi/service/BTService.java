/*
 * A bound service that a caller reaches through LocalBinder. The caller calls initialize, then
 * startBTScan or connect. connect opens GATT, and the callback chain runs connection, service
 * discovery, enabling TX notifications and the descriptor write. Only a successful descriptor
 * write sets the status to CONNECTED, and writeRXCharacteristic refuses to send before that.
 * Incoming notifications are split: trigger frames go to the key callback and everything else goes
 * to the data callback with an end-of-frame flag. Unbinding closes the connection.
 */
package com.rscja.deviceapi.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.rscja.deviceapi.RFIDWithUHFBluetooth.BTStatusCallback;
import com.rscja.deviceapi.RFIDWithUHFBluetooth.KeyEventCallback;
import com.rscja.deviceapi.RFIDWithUHFBluetooth.ScanBTCallback;
import com.rscja.deviceapi.RFIDWithUHFBluetooth.StatusEnum;

import java.util.UUID;

/**
 * 蓝牙服务
 * Bluetooth LE client of the reader's UART service: frames go out on the RX characteristic and
 * come back as notifications on the TX characteristic.
 */
public class BTService extends Service {
    private static final String TAG = "DeviceAPI_BTService";

    public static final UUID UART_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Command byte of the frame the reader sends when its trigger is pressed; the byte after it
     * is the key code.
     */
    public static final byte KEY_EVENT_COMMAND = (byte) 0xE5;

    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private BTStatusCallback mStatusCallback;
    private KeyEventCallback mKeyEventCallback;
    private IDataCallBack mDataCallBack;
    /**
     * Volatile because GATT callbacks write it on a Bluetooth thread while app threads read it
     * through getBTConnectStatus and writeRXCharacteristic.
     */
    private volatile StatusEnum mStatus = StatusEnum.DISCONNECTED;

    public interface IDataCallBack {
        void receiveBTData(byte[] data, boolean flag);
    }

    public class LocalBinder extends Binder {
        public BTService getService() {
            return BTService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Releases the GATT connection when the last client unbinds, so it does not outlive its
        // users.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Must succeed before scanning or connecting: both return early while mBluetoothAdapter is
     * null. Returns false when there is no BluetoothManager or no adapter.
     */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null) {
            return false;
        }
        mBluetoothAdapter = manager.getAdapter();
        return mBluetoothAdapter != null;
    }

    public void startBTScan(final ScanBTCallback callback) {
        if (mBluetoothAdapter == null || callback == null) {
            return;
        }
        // Stops any earlier scan first. Once mLeScanCallback is replaced, the old callback can no
        // longer be passed to stopLeScan.
        stopBTScan();
        mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                callback.getDevices(device, rssi, scanRecord);
            }
        };
        mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    public void stopBTScan() {
        if (mBluetoothAdapter != null && mLeScanCallback != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        // Cleared so a second stopBTScan does nothing.
        mLeScanCallback = null;
    }

    public boolean connect(String address, BTStatusCallback callback) {
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        // Drops any earlier GATT connection and resets the status before the new attempt.
        // CONNECTING is reported to the new callback before connectGatt runs. Returning true only
        // means connectGatt returned a handle; CONNECTED comes later through the callbacks.
        close();
        mStatusCallback = callback;
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        setStatus(StatusEnum.CONNECTING, device);
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    public void disconnect() {
        // Keeps mBluetoothGatt, so the DISCONNECTED state change still reaches setStatus. Only
        // close releases the handle.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        // Resets the status without calling the status callback, unlike a disconnect reported by
        // GATT.
        mStatus = StatusEnum.DISCONNECTED;
    }

    public StatusEnum getBTConnectStatus() {
        return mStatus;
    }

    public void setKeyEventCallback(KeyEventCallback callback) {
        mKeyEventCallback = callback;
    }

    public void setDataCallBack(IDataCallBack callBack) {
        mDataCallBack = callBack;
    }

    public boolean writeRXCharacteristic(byte[] value) {
        // Local copy, so a close on another thread that nulls the field cannot cause a null
        // dereference between the check and the write.
        BluetoothGatt gatt = mBluetoothGatt;
        // CONNECTED is set only after notifications are enabled, so no command can be sent before
        // a reply could be received.
        if (gatt == null || mStatus != StatusEnum.CONNECTED) {
            return false;
        }
        BluetoothGattService service = gatt.getService(UART_SERVICE_UUID);
        if (service == null) {
            return false;
        }
        BluetoothGattCharacteristic rx = service.getCharacteristic(RX_CHAR_UUID);
        if (rx == null) {
            return false;
        }
        rx.setValue(value);
        return gatt.writeCharacteristic(rx);
    }

    /**
     * Stores the status before calling back, so getBTConnectStatus already returns the new value
     * inside the callback.
     */
    private void setStatus(StatusEnum status, BluetoothDevice device) {
        mStatus = status;
        if (mStatusCallback != null) {
            mStatusCallback.getStatus(status, device);
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Being linked is not reported as CONNECTED; the status stays CONNECTING until
                // discovery and the descriptor write succeed.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                setStatus(StatusEnum.DISCONNECTED, gatt.getDevice());
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(UART_SERVICE_UUID);
            BluetoothGattCharacteristic tx = service == null ? null : service.getCharacteristic(TX_CHAR_UUID);
            BluetoothGattDescriptor descriptor = tx == null ? null : tx.getDescriptor(CCCD_UUID);
            // A failed discovery, a missing service, characteristic or descriptor, or a refused
            // notification setting all end in disconnect. The resulting state change reports
            // DISCONNECTED to the status callback.
            if (status != BluetoothGatt.GATT_SUCCESS || descriptor == null
                    || !gatt.setCharacteristicNotification(tx, true)) {
                Log.e(TAG, "UART service not found");
                gatt.disconnect();
                return;
            }
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // A failed descriptor write leaves the status at CONNECTING.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                setStatus(StatusEnum.CONNECTED, gatt.getDevice());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();
            if (data == null || data.length == 0) {
                return;
            }
            // Requires more than 5 bytes so that index 5 exists. The key code is read unsigned, so
            // a byte 0x80 is reported as 128. Trigger frames never reach the data callback, even
            // when no key callback is set.
            if (data.length > 5 && data[0] == (byte) 0xA5 && data[1] == 0x5A && data[4] == KEY_EVENT_COMMAND) {
                if (mKeyEventCallback != null) {
                    mKeyEventCallback.getKeyEvent(data[5] & 0xFF);
                }
                return;
            }
            // True only when the packet ends in CR LF; a one-byte packet is always false. Every
            // packet that is not a trigger frame goes to the data callback with this flag.
            boolean frameEnd = data.length >= 2 && data[data.length - 2] == 0x0D && data[data.length - 1] == 0x0A;
            if (mDataCallBack != null) {
                mDataCallBack.receiveBTData(data, frameEnd);
            }
        }
    };
}

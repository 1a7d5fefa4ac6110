/*
 * Constructing the reader registers a connection interceptor, so when BTService connects to this
 * address, accept builds the UART service, wraps the app's callback and only then reports the
 * connection. Notifications go to the app's own callback in 20-byte parts and are dropped before
 * accept or once the shadow GATT is disconnected.
 */
package com.rscja.deviceapi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;

import com.rscja.deviceapi.service.BTService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;

/**
 * STAND-IN for the Bluetooth UHF reader, a BLE peripheral at an address, on Robolectric's shadows.
 * It offers the UART service to the BluetoothGatt that BTService opens, answers each frame written
 * to RX from its simulated reader with notifications on TX (20 bytes each), advertises to the
 * running LE scans and sends a key-press frame when its trigger is pressed.
 *
 * {@link #bindService(Application)} stands in for Android's service manager: Robolectric does not
 * start a service on bindService, so this creates BTService and registers its binder.
 */
public class BluetoothUHFReader {
    public static final int TRIGGER_KEY_CODE = 1;

    private final UHFReaderSimulator reader = new UHFReaderSimulator();
    private final String address;
    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback client;
    private BluetoothGattCharacteristic tx;

    public BluetoothUHFReader(String address) {
        this.address = address;
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    public static BTService bindService(Application application) {
        BTService service = Robolectric.buildService(BTService.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, BTService.class), service.onBind(null));
        // Android calls onServiceDisconnected only when the service's process dies, not on unbind.
        shadowOf(application).setUnbindServiceCallsOnServiceDisconnected(false);
        return service;
    }

    /** The reader's field, scanner and battery. */
    public UHFReaderSimulator getReader() {
        return reader;
    }

    /** One advertisement, with the reader's name, to every running LE scan. */
    public void advertise(int rssi) {
        byte[] name = "UHF reader".getBytes();
        byte[] record = UHFReaderSimulator.concat(new byte[] {2, 0x01, 0x06, (byte) (name.length + 1), 0x09}, name);
        for (BluetoothAdapter.LeScanCallback callback
                : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            callback.onLeScan(device, rssi, record);
        }
    }

    public void pressTrigger() {
        notifyTx(UHFReaderSimulator.frame(BTService.KEY_EVENT_COMMAND, new byte[] {TRIGGER_KEY_CODE}));
    }

    private void accept(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        final BluetoothGattCallback original = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(BTService.UART_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(BTService.RX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BTService.TX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(BTService.CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                original.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                original.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                original.onDescriptorWrite(g, descriptor, status);
            }

            // The app's callback never gets onCharacteristicWrite here, unlike Android, which
            // reports each completed write to it; a write only triggers the simulator's reply.
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic written, int status) {
                byte[] reply = reader.answer(written.getValue());
                if (reply != null) {
                    notifyTx(reply);
                }
            }
        });
        gatt = newGatt;
        client = original;
        tx = notify;
        shadow.notifyConnection(address);
    }

    private void notifyTx(byte[] data) {
        if (gatt == null || !shadowOf(gatt).isConnected()) {
            return;
        }
        for (int k = 0; k < data.length; k += 20) {
            byte[] part = Arrays.copyOfRange(data, k, Math.min(data.length, k + 20));
            tx.setValue(part);
            client.onCharacteristicChanged(gatt, tx, part);
        }
    }
}

/*
 * Callback contract for BLE GATT events: connection state changes, discovered services, and
 * characteristic reads, change notifications and writes are each delivered to the implementer.
 */
package com.zenvetia.worldcam.interfaces.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;

public interface BluetoothGattListener {
    void onConnectionStateChange(int newState);
    void onServicesDiscovered(List<BluetoothGattService> services);
    void onCharacteristicRead(BluetoothGattCharacteristic characteristic);
    void onCharacteristicChanged(BluetoothGattCharacteristic characteristic);
    void onCharacteristicWrite(BluetoothGattCharacteristic characteristic);
}

/*
 * Stands in for the lift board and drives the app's side of the BLE link in tests. The constructor
 * resets the shared statics and arranges for every new GATT on the device to discover FFE0.
 * advertise feeds the running scans, linkUp reports the link, and connect chains handleConnection,
 * advertise and linkUp. idle must follow anything that posts work, because the app's handlers run
 * on the main looper and on BleBusiness's own work thread, and those run only when idle drains
 * them.
 */
package com.renvifen.kitliftswivel;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.HandlerThread;
import android.os.Looper;

import com.renvifen.kit.bleservice.BLECommand;
import com.renvifen.kit.bleservice.BleBusiness;
import com.renvifen.kit.bleservice.KITService;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.util.ReflectionHelpers;

/**
 * The controller board, simulated with Robolectric's Bluetooth shadows: it advertises under a name
 * and serves FFE0 with a writable, notifying FFE1 that has the 2902 descriptor.
 */
final class Board {

    static final String ADDRESS = "00:11:22:33:AA:BB";

    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    final BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
    final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
            BLECommand.KIT_CHARAC_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE);

    Board(String name) {
        // BleBusiness and KITService keep their statics from one test to the next.
        BleBusiness.getInstance().connectStatus = BleBusiness.STATUS_DISCONNECTED;
        KITService.androidBluetoothGatt = null;
        shadowOf(adapter).setEnabled(true);
        shadowOf(device).setName(name);
        characteristic.addDescriptor(new BluetoothGattDescriptor(
                BLECommand.DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(
                BLECommand.KIT_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        // The interceptor runs for every new GATT on this device, so every connection discovers
        // FFE0. A test can pass null to get a board without that service.
        shadowOf(device).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(service));
        idle();
    }

    /** Answers every LE scan that is running. */
    void advertise() {
        advertise(device);
    }

    /** Answers every LE scan that is running as this device. */
    void advertise(BluetoothDevice device) {
        // The callbacks are copied first because the app stops its scan once it finds the board,
        // and that would change the list during the loop.
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            scan.onLeScan(device, -60, new byte[] {0x02, 0x01, 0x06});
        }
        idle();
    }

    /** Accepts the app's latest connection: link up, then service discovery and notifications. */
    void linkUp() {
        // Reports a connection on the newest GATT. Service discovery and enabling notifications
        // follow from the app's callback, which idle then runs.
        shadowOf(gatt()).notifyConnection(ADDRESS);
        idle();
    }

    /** Advertises, accepts the connection and waits until the app reports it connected. */
    void connect() {
        BleBusiness.getInstance().handleConnection();
        advertise();
        linkUp();
    }

    /** Sends a notification of FFE1 with these bytes. */
    void send(byte[] value) {
        characteristic.setValue(value);
        // The callback is invoked directly on the calling thread and nothing is idled, so anything
        // it posts stays queued until the next idle.
        shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), characteristic, value);
    }

    List<BluetoothGatt> gatts() {
        return shadowOf(device).getBluetoothGatts();
    }

    BluetoothGatt gatt() {
        // Takes the newest GATT, because reconnecting after a reset or to another device adds a
        // new one. With no GATT yet, get(-1) throws IndexOutOfBoundsException.
        return gatts().get(gatts().size() - 1);
    }

    byte[] written() {
        // Returns the latest write on the newest GATT, or null when nothing was written.
        return shadowOf(gatt()).getLatestWrittenBytes();
    }

    /** Runs what the app posted: the BLE work thread first, then the main thread's toasts. */
    static void idle() {
        // This first pass runs clicks and broadcasts, which may hand work to the BLE thread.
        shadowOf(Looper.getMainLooper()).idle();
        HandlerThread work = ReflectionHelpers.getField(BleBusiness.getInstance(), "mWorkHandlerThread");
        shadowOf(work.getLooper()).idle();
        // A second main-looper pass delivers what the work thread posted back, such as toasts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

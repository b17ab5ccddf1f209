/*
 * Runs Bluetooth Low Energy work for the app as a bound service. It scans for peripherals whose
 * trimmed name matches one of three fixed names, opens a GATT connection, enables notifications on
 * one characteristic and writes five-byte command frames to it. Progress is reported only by
 * posting Message codes to the Handler given to setWorkHandler, so a caller sets that handler and
 * calls initialize() before scan() or connect(); both do nothing or return false while the adapter
 * is null. After a link comes up, the callback chain runs service discovery, then
 * enableNotification, and the descriptor write completion signals that commands can be sent. The
 * open connection, the device and the handler are static fields shared by every instance.
 */
package com.renvifen.kit.bleservice;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.Arrays;

import org.json.JSONException;

@SuppressLint("NewApi")
public class KITService extends Service {

	/**
	 * Taken from the runtime class, so a subclass logs under its own simple name.
	 */
	private final String TAG = getClass().getSimpleName();

	private BluetoothAdapter mBluetoothAdapter = null;

	/**
	 * Shared open connection; null means none is open. close() sets it back to null, and write()
	 * and the connection callbacks check it before use.
	 */
	public static BluetoothGatt androidBluetoothGatt;

	public static final int MSG_CONFIRM_OK = 0x01;
	/**
	 * Codes posted to the work handler: link up, link down, matching device found, and
	 * notifications enabled so commands can flow.
	 */
	public static final int MSG_CONNECT = 0xc9;
	public static final int MSG_DISCONNECT = 0xca;
	public static final int MSG_GATT_DEVICE_FOUND = 0xcb;
	public static final int MSG_CAN_COMUNICATION = 0xcc;


	/**
	 * Address passed to the last connect() that created a connection; a later connect() with the
	 * same address reuses that connection instead of creating one.
	 */
	public String mBluetoothDeviceAddress;
	/**
	 * Device of the most recent connection, stored when the link comes up and attached to the
	 * MSG_CAN_COMUNICATION message.
	 */
	private static BluetoothDevice mDevice;
	/**
	 * Target of every Message this service posts; static, so setWorkHandler on any instance
	 * replaces it for all.
	 */
	private static Handler mWorkHandler = null;


	private BluetoothManager mBluetoothManager;

	/**
	 * Initializes a reference to the local Bluetooth adapter.
	 * 
	 * @return Return true if the initialization is successful.
	 */
	public boolean initialize() {
		// Get a reference to BluetoothAdapter through BluetoothManager
		if (mBluetoothManager == null) {
			// The manager is fetched once and kept, but the adapter below is looked up again on
			// each call.
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e("info", "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e("info", "Unable to obtain a BluetoothAdapter.");
			return false;
		}

		return true;
	}

	/**
	 * Called by the adapter for each advertisement received while scanning; filtering is left to
	 * sendScanResult.
	 */
	private LeScanCallback mLeScanCallback = new LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
                             final byte[] scanRecord) {
			sendScanResult(device, scanRecord);
		}
	};

    /**
     * Drives the connection sequence: connected posts MSG_CONNECT and starts discovery, discovery
     * enables notifications, and the descriptor write completion posts MSG_CAN_COMUNICATION.
     */
    private BluetoothGattCallback androidGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            try {
                Log.d(TAG, "onConnectionStateChange newState : " + newState);
                // Both branches require an open connection, so state changes arriving after
                // close() has nulled the field post nothing.
                if (newState == BluetoothProfile.STATE_CONNECTED
                        && androidBluetoothGatt != null) {
                    // Saved before posting so the later readiness message can carry the device.
                    mDevice = gatt.getDevice();
                    Message msg = Message.obtain(mWorkHandler, MSG_CONNECT);
                    msg.sendToTarget();

                    // start service discovery
                    androidBluetoothGatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED
                        && androidBluetoothGatt != null) {

                    Message msg = Message.obtain(mWorkHandler,
                            MSG_DISCONNECT);
                    msg.sendToTarget();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Runs whatever the discovery status; if the service or characteristic was not found,
            // enableNotification logs and returns, so no readiness message follows.
            enableNotification(gatt.getDevice());
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            Log.i("info", "onCharacteristicRead");
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            Log.i("info", "onDescriptorWrite");

            // Posted for any descriptor write completion regardless of status, carrying the device
            // saved at connection.
            Message msg = Message.obtain(mWorkHandler, MSG_CAN_COMUNICATION);
            Bundle mBundle = new Bundle();
            mBundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, mDevice);
            msg.setData(mBundle);
            msg.sendToTarget();
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor, int status) {
            Log.i("info", "onDescriptorRead");
        }

        @Override
        // Characteristic notification
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            try {
                // Notified bytes go to processValue, which only logs them.
                processValue(characteristic.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            Log.i("info", "onCharacteristicWrite");
            // Holds the value last set on the characteristic, such as the five-byte frame built by
            // sendKitCommand.
            byte[] by = characteristic.getValue();

            Log.d(TAG, "data length = " + by.length + ", byte[] = "
                    + Arrays.toString(by));
        }
    };

	/**
	 * Devices without a name are dropped. Names are trimmed and compared ignoring case, so an
	 * advertised " KUQI " matches. Each matching advertisement posts MSG_GATT_DEVICE_FOUND with
	 * the device, so one device can be reported more than once during a scan.
	 */
	private void sendScanResult(BluetoothDevice device, byte[] scanRecord) {
		String name = device.getName();
		if (name == null) {
			return;
		}
		String deviceName = name.trim();
		Log.d(TAG, "deviceName is : " + deviceName);
		if (deviceName.equalsIgnoreCase("bolutek") || deviceName.equalsIgnoreCase("kuqi") ||
					deviceName.equalsIgnoreCase("cc41-a")) {
			Log.d(TAG, "scan result : " + device.getAddress());
			Bundle mBundle = new Bundle();
			Message msg = Message.obtain(mWorkHandler, MSG_GATT_DEVICE_FOUND);
			mBundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, device);
			msg.setData(mBundle);
			msg.sendToTarget();
		}
	}

	/**
	 * Logs the length and contents of each notification value; nothing else is done with it.
	 */
	private void processValue(byte[] data) throws JSONException {
		Log.d(TAG, "data length = " + data.length + ", byte[] = "
				+ Arrays.toString(data));
	}


	/**
	 * Frames two command bytes between fixed header and footer bytes, giving {CMD_HEAD1,
	 * CMD_HEAD2, cmd1, cmd2, CMD_FOOTER}, always five bytes, which write() then sends.
	 */
	public void sendKitCommand(byte cmd1, byte cmd2) {
		byte[] cmd = new byte[5];

		cmd[0] = BLECommand.CMD_HEAD1;
		cmd[1] = BLECommand.CMD_HEAD2;
		cmd[2] = cmd1;
		cmd[3] = cmd2;
		cmd[4] = BLECommand.CMD_FOOTER;

		write(cmd);
	}

	@SuppressLint("NewApi")
	private void write(byte[] cmds) {
		if (androidBluetoothGatt == null) {
			Log.d(TAG, "write, androidBluetoothGatt is null");
			return;
		}
		BluetoothGattService byGattService = androidBluetoothGatt
				.getService(BLECommand.KIT_SERVICE_UUID);
		if (byGattService == null) {
			Log.d(TAG, "byGattService is null");
			return;
		}

		BluetoothGattCharacteristic btGattCharacteristic = byGattService
				.getCharacteristic(BLECommand.KIT_CHARAC_UUID);
		if (btGattCharacteristic == null) {
			Log.d(TAG, "btGattCharacteristic is null");
			return;
		}

		btGattCharacteristic.setValue(cmds);
		androidBluetoothGatt.writeCharacteristic(btGattCharacteristic);
	}

	@SuppressLint("NewApi")
	private void enableNotification(BluetoothDevice device) {
		BluetoothGattService byGattService = androidBluetoothGatt
				.getService(BLECommand.KIT_SERVICE_UUID);
		if (byGattService == null) {
			Log.d(TAG, "byGattService is null");
			return;
		}

		BluetoothGattCharacteristic btGattCharacteristic = byGattService
				.getCharacteristic(BLECommand.KIT_CHARAC_UUID);
		if (btGattCharacteristic == null) {
			Log.d(TAG, "btGattCharacteristic is null");
			return;
		}

		androidBluetoothGatt.setCharacteristicNotification(btGattCharacteristic,
				true);

		BluetoothGattDescriptor descriptor = btGattCharacteristic
				.getDescriptor(BLECommand.DESCRIPTOR_UUID);
		if (descriptor != null) {
			descriptor
					.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			androidBluetoothGatt.writeDescriptor(descriptor);
		}
	}

	@SuppressLint("NewApi")
	private void disableNotification(BluetoothDevice device) {
		BluetoothGattService byGattService = androidBluetoothGatt
				.getService(BLECommand.KIT_SERVICE_UUID);

		if (byGattService != null) {
			BluetoothGattCharacteristic btGattCharacteristic = byGattService
					.getCharacteristic(BLECommand.KIT_CHARAC_UUID);
			if (btGattCharacteristic != null) {
				androidBluetoothGatt.setCharacteristicNotification(
						btGattCharacteristic, false);
			}
		}
	}

	@SuppressLint("NewApi")
	public boolean connect(final String address) {
		if (mBluetoothAdapter == null || address == null) {
			System.out
					.println("BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		// Previously connected device. Try to reconnect.
		if (mBluetoothDeviceAddress != null
				&& address.equals(mBluetoothDeviceAddress)
				&& androidBluetoothGatt != null) {
			System.out
					.println("Trying to use an existing mBluetoothGatt for connection.");
			if (androidBluetoothGatt.connect()) {
				return true;
			} else {
				return false;
			}
		}

		final BluetoothDevice device = mBluetoothAdapter
				.getRemoteDevice(address);
		if (device == null) {
			System.out.println("Device not found.  Unable to connect.");
			return false;
		}

		// A connection to another device is closed before it is replaced.
		close();
		// We want to directly connect to the device, so we are setting the
		// autoConnect parameter to false.
		androidBluetoothGatt = device.connectGatt(this, false,
				androidGattCallback);
		Log.d("info", "Trying to create a new connection.");
		// Recorded only after a new connection is created, so a repeat call with this address
		// takes the reuse path above.
		mBluetoothDeviceAddress = address;
		return true;
	}

	public void resetAddressAndGatt() {
		// Closes the connection and forgets the address, so the next connect() opens a new one.
		mBluetoothDeviceAddress = null;
		close();
	}

	@SuppressLint("NewApi")
	public void disconnect() {
		if (mBluetoothAdapter == null || androidBluetoothGatt == null) {
			return;
		}

		androidBluetoothGatt.disconnect();
		close();
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @SuppressLint("NewApi")
    public void scan(boolean enable) {
        if (mBluetoothAdapter == null) {
            return;
        }

        if (enable) {
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    public void setWorkHandler(Handler mHandler) {
        mWorkHandler = mHandler;
    }

    /**
     * Lets clients in the same process reach this service object directly through the binder
     * returned by onBind.
     */
    public class LocalBinder extends Binder {
        public KITService getService() {
            return KITService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same binder instance.
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The connection is closed once all clients have unbound.
        close();
        return super.onUnbind(intent);
    }

    private final IBinder binder = new LocalBinder();

    /**
     * Does nothing when no connection is open; afterwards connect() has to create a new
     * connection, even for the same address.
     */
    public void close() {
        if (androidBluetoothGatt != null) {
            androidBluetoothGatt.close();
            androidBluetoothGatt = null;
        }
    }
}

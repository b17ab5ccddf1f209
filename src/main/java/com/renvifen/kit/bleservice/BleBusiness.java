/*
 * Acts as the app's single entry point to the kit: it binds KITService, tracks connection state,
 * and forwards command byte pairs once the kit is reachable. init must run first, since it sets up
 * the context, a main-thread handler, a background handler thread, the adapter and the service
 * binding. When the service connects, the work handler is handed to it. The service then posts
 * MSG_ codes that move connectStatus along a path: startScan, then device found, then scan stopped
 * and connect by address, then MSG_CONNECT, then MSG_CAN_COMUNICATION. connectStatus is shared
 * between the work thread, the Bluetooth state receiver, and callers such as sendCmd and
 * disconnectDevice.
 */
package com.renvifen.kit.bleservice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.renvifen.kitlib.R;

import java.util.ArrayList;

public class BleBusiness {

    private static BleBusiness instance;
    private static Object locObject = new Object();

    /**
     * Uses double-checked locking: the outer check skips the lock once the instance exists, and
     * the inner check stops two racing threads from both constructing it.
     */
    public static BleBusiness getInstance() {
        if (instance == null) {
            synchronized (locObject) {
                if (instance == null) {
                    instance = new BleBusiness();
                }
            }
        }
        return instance;
    }

    /**
     * The constructor only builds the connection callback. mService stays null until the
     * asynchronous bind completes, and until then sendCmd, startScan and handleDeviceFound return
     * early.
     */
    private BleBusiness() {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder rawBinder) {
                // The cast works only for the local binder of KITService. mService is set even
                // when initialize() fails, and the failure is only logged.
                mService = ((KITService.LocalBinder) rawBinder).getService();
                if (!mService.initialize()) {
                    Log.e("info", "Unable to initialize Bluetooth");
                }
                mService.setWorkHandler(mWorkHandler);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
    }

    private final String TAG = "bleBusiness";

    public interface KitResultListener {
    }

    private class BtStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // The default -1 is used when the extra is missing. Like the transitional
                // turning-on and turning-off states, it matches neither branch and leaves
                // connectStatus unchanged.
                int btStatus = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (btStatus == BluetoothAdapter.STATE_ON) {
                    Log.d(TAG, "bt is on, connectStatus is STATUS_DISCONNECTED");
                    // Resetting to disconnected lets startScan run again, because it refuses only
                    // when the status is connected or connecting.
                    connectStatus = STATUS_DISCONNECTED;
                } else if (btStatus == BluetoothAdapter.STATE_OFF) {
                    Log.d(TAG, "bt is off");
                    connectStatus = STATUS_BT_OFF;
                }
            }
        }
    }

    /*kit connect status*/
    public final static int STATUS_BT_OFF = -1;
    /**
     * startScan returns these values and also -2 when the service is not yet bound.
     */
    public final static int STATUS_DISCONNECTED = 0;
    public final static int STATUS_CONNECTING = 1;
    public final static int STATUS_CONNECTED = 2;

    private HandlerThread mWorkHandlerThread;
    private Handler mWorkHandler;
    private Handler mMainHandler;
    private BtStatusReceiver btStatusReceiver;
    private BluetoothAdapter mBluetoothAdapter;
    private KITService mService;
    private Context mContext;
    private ArrayList<KitResultListener> resultObservers;
    /**
     * Declared volatile because it is written on the work thread, by the receiver and by
     * disconnectDevice, and read by sendCmd and startScan on the caller's thread.
     */
    public volatile int connectStatus = STATUS_DISCONNECTED;

    /**
     * Call this on a thread with a Looper, because new Handler() binds to the calling thread. The
     * adapter must be set before bindService, since isSupportBLE reads it. resultObservers is
     * created last, so add/removeResultObserver must come after init because they lock on that
     * list.
     */
    public void init(Context ctx) {
        mContext = ctx;
        mMainHandler = new Handler();
        initWorkThread();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bindService();
        resultObservers = new ArrayList<>();
    }

    /**
     * Stores the receiver so that unregisterBtStatusReceiver can remove it later. Use the same
     * context for both calls.
     */
    public void registerBtStatusReceiver(Context ctx) {
        btStatusReceiver = new BtStatusReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        ctx.registerReceiver(btStatusReceiver, filter);
    }

    public void unregisterBtStatusReceiver(Context ctx) {
        if (btStatusReceiver != null) {
            ctx.unregisterReceiver(btStatusReceiver);
        }
    }

    /**
     * Each public sendCmdOf method differs only in the code and complement it passes to sendCmd.
     */
    public void sendCmdOfElevatorUp() {
        sendCmd(BLECommand.CMD_ELEVATOR_UP, BLECommand.CMD_ELEVATOR_UP_REVERT);
    }

    public void sendCmdOfElevatorStop() {
        sendCmd(BLECommand.CMD_ELEVATOR_STOP, BLECommand.CMD_ELEVATOR_STOP_REVERT);
    }

    public void sendCmdOfElevatorDown() {
        sendCmd(BLECommand.CMD_ELEVATOR_DOWN, BLECommand.CMD_ELEVATOR_DOWN_REVERT);
    }

    public void sendCmdOfElevatorTurnLeft() {
        sendCmd(BLECommand.CMD_ELEVATOR_TURN_LEFT, BLECommand.CMD_ELEVATOR_TURN_LEFT_REVERT);
    }

    public void sendCmdOfElevatorTurnRight() {
        sendCmd(BLECommand.CMD_ELEVATOR_TURN_RIGHT, BLECommand.CMD_ELEVATOR_TURN_RIGHT_REVERT);
    }

    public void sendCmdOfStereoVolUp() {
        sendCmd(BLECommand.CMD_VOL_UP_41, BLECommand.CMD_VOL_UP_41_REVERT);
    }

    public void sendCmdOfStereoVolDown() {
        sendCmd(BLECommand.CMD_VOL_DOWN_41, BLECommand.CMD_VOL_DOWN_41_REVERT);
    }

    public void sendCmdOfStereoBassUp() {
        sendCmd(BLECommand.CMD_BASS_UP_41, BLECommand.CMD_BASS_UP_41_REVERT);
    }

    public void sendCmdOfStereoBassDown() {
        sendCmd(BLECommand.CMD_BASS_DOWN_41, BLECommand.CMD_BASS_DOWN_41_REVERT);
    }

    public void sendCmdOfStereoTrebUp() {
        sendCmd(BLECommand.CMD_TREB_UP_41, BLECommand.CMD_TREB_UP_41_REVERT);
    }

    public void sendCmdOfStereoTrebDown() {
        sendCmd(BLECommand.CMD_TREB_DOWN_41, BLECommand.CMD_TREB_DOWN_41_REVERT);
    }

    public void sendCmdOfStereoFront() {
        sendCmd(BLECommand.CMD_FROUNT_41, BLECommand.CMD_FROUNT_41_REVERT);
    }

    public void sendCmdOfStereoRear() {
        sendCmd(BLECommand.CMD_REAR_41, BLECommand.CMD_REAR_41_REVERT);
    }

    public void sendCmdOfStereoLeft() {
        sendCmd(BLECommand.CMD_LEFT_41, BLECommand.CMD_LEFT_41_REVERT);
    }

    public void sendCmdOfStereoRight() {
        sendCmd(BLECommand.CMD_RIGHT_41, BLECommand.CMD_RIGHT_41_REVERT);
    }

    public void sendCmdOfStereoMute() {
        sendCmd(BLECommand.CMD_MUTE_41, BLECommand.CMD_MUTE_41_REVERT);
    }

    public void sendCmdOfTVDVD() {
        sendCmd(BLECommand.CMD_TV_DVD_21, BLECommand.CMD_TV_DVD_21_REVERT);
    }

    public void sendCmdOfAux() {
        sendCmd(BLECommand.CMD_AUX_21, BLECommand.CMD_AUX_21_REVERT);
    }

    public void sendCmdOfBt() {
        sendCmd(BLECommand.CMD_BT_21, BLECommand.CMD_BT_21_REVERT);
    }

    public void sendCmdOfPower() {
        sendCmd(BLECommand.CMD_POWER_21, BLECommand.CMD_POWER_21_REVERT);
    }

    public void sendCmdOfLongPressPower() {
        sendCmd(BLECommand.CMD_LONG_PRESS, BLECommand.CMD_LONG_PRESS_REVERT);
    }

    /**
     * Checks run in a fixed order: adapter off, then service unbound, then connecting, then
     * disconnected. A null adapter skips the first check. Only the connecting and disconnected
     * statuses are rejected, so STATUS_CONNECTED and STATUS_BT_OFF both reach sendKitCommand. The
     * toasts require a caller on a Looper thread.
     */
    private void sendCmd(byte cmd, byte cmdRevert) {
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            Log.d(TAG, "sendCmd, mBluetoothAdapter is not open");
            Toast.makeText(mContext, R.string.open_bluetooth, Toast.LENGTH_SHORT).show();
            return;
        }

        if (mService == null) {
            Log.e(TAG, "sendCmd, mService is null");
            return;
        }

        if (connectStatus == STATUS_CONNECTING) {
            Log.d(TAG, "sendCmd, is connecting");
            Toast.makeText(mContext, R.string.connecting, Toast.LENGTH_SHORT).show();
            return;
        }

        if (connectStatus == STATUS_DISCONNECTED) {
            Log.d(TAG, "sendCmd, disconnected");
            Toast.makeText(mContext, R.string.not_connect, Toast.LENGTH_SHORT).show();
            return;
        }

        mService.sendKitCommand(cmd, cmdRevert);
    }

    public void addResultObserver(KitResultListener kitResultListener) {
        synchronized (resultObservers) {
            resultObservers.add(kitResultListener);
        }
    }

    public void removeResultObserver(KitResultListener kitResultListener) {
        synchronized (resultObservers) {
            resultObservers.remove(kitResultListener);
        }
    }

    private void initWorkThread() {
        // The thread must be started first, because getLooper() returns null for a thread that is
        // not alive. Messages from KITService are then handled on this thread, not the UI thread.
        mWorkHandlerThread = new HandlerThread("bleBusiness");
        mWorkHandlerThread.start();
        mWorkHandler = new Handler(mWorkHandlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // message codes sent by KITService
                switch (msg.what) {
                    case KITService.MSG_CONNECT:
                        connectStatus = STATUS_CONNECTING;
                        break;
                    case KITService.MSG_DISCONNECT:
                        connectStatus = STATUS_DISCONNECTED;
                        break;
                    case KITService.MSG_GATT_DEVICE_FOUND:
                        handleDeviceFound(msg);
                        break;
                    case KITService.MSG_CAN_COMUNICATION:
                        // Only MSG_CAN_COMUNICATION sets STATUS_CONNECTED, so sendCmd() forwards
                        // commands only after the service reports it.
                        connectStatus = STATUS_CONNECTED;
                        handleCanCommunication();
                        break;
                }
                // Returning false lets Handler.handleMessage run as well. Other codes leave the
                // status unchanged.
                return false;
            }
        });
    }

    private void handleCanCommunication() {
        // The toast is posted to the main handler because this method runs on the work thread, and
        // showing a Toast needs a Looper thread.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, R.string.connect_suc, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void handleDeviceFound(Message msg) {
        // The device arrives in the message bundle under BluetoothDevice.EXTRA_DEVICE. Its address
        // is what connect() uses.
        BluetoothDevice bd = msg.getData().getParcelable(BluetoothDevice.EXTRA_DEVICE);
        if (mService == null) {
            Log.d(TAG, "handleDeviceFound, mService is null");
            return;
        }

        // The scan is stopped before connecting by address. The status moves to connecting only
        // when the service sends MSG_CONNECT.
        mService.scan(false);
        mService.connect(bd.getAddress());
    }

    /**
     * Returns false when there is no adapter. By contrast, sendCmd and startScan do not treat a
     * null adapter as off.
     */
    public boolean isBtOpen() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    /**
     * Turns the startScan result into a toast. For example, if the service is not bound, -2
     * matches no case, tips stays empty, and the result is only logged. STATUS_DISCONNECTED is
     * never returned by startScan, so it needs no case here.
     */
    public void handleConnection() {
        int ret = BleBusiness.getInstance().startScan();
        String tips = "";
        switch (ret) {
            case BleBusiness.STATUS_BT_OFF:
                tips = mContext.getResources().getString(R.string.open_bluetooth);
                break;
            case BleBusiness.STATUS_CONNECTING:
                tips = mContext.getResources().getString(R.string.connecting);
                break;
            case BleBusiness.STATUS_CONNECTED:
                tips = mContext.getResources().getString(R.string.connected);
                break;
        }
        if (TextUtils.isEmpty(tips)) {
            Log.d(TAG, "tips is empty");
        } else {
            Toast.makeText(mContext, tips, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns STATUS_BT_OFF, -2, the current status, or STATUS_CONNECTING. For example, when
     * connectStatus is 2, it returns 2 without scanning.
     */
    public int startScan() {
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            Log.d(TAG, "startScan, bt is off");
            return STATUS_BT_OFF;
        }
        if (mService == null) {
            Log.d(TAG, "startScan, mService is null");
            return -2;
        }

        if (connectStatus == STATUS_CONNECTED || connectStatus == STATUS_CONNECTING) {
            Log.d(TAG, "device is connected or connecting, ignore");
            return connectStatus;
        }

        // connectStatus is not changed here; it follows the service's MSG_ messages. Callers
        // get STATUS_CONNECTING as the immediate result.
        mService.scan(true);
        return STATUS_CONNECTING;
    }

    /**
     * A status of STATUS_BT_OFF passes this check, so the status is still reset and the service is
     * asked to disconnect.
     */
    public void disconnectDevice() {
        if (connectStatus == STATUS_DISCONNECTED) {
            Log.d(TAG, "disconnectDevice, connectStatus is disconnect, ignore");
            return;
        }

        if (mService == null) {
            Log.d(TAG, "disconnectDevice, mService is null");
            return;
        }

        // The status is set before the service call so that sendCmd rejects commands immediately,
        // without waiting for MSG_DISCONNECT.
        connectStatus = STATUS_DISCONNECTED;
        mService.disconnect();
    }

    /**
     * startService runs before bindService so the service is a started service and keeps running
     * after unbindService. isBound is set when the bind is requested, not when onServiceConnected
     * fires.
     */
    private void bindService() {
        if (isSupportBLE()) {
            Intent bindIntent = new Intent(mContext, KITService.class);
            // start KIT service first
            mContext.startService(new Intent(mContext, KITService.class));
            mContext.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            isBound = true;
        }
    }

    /**
     * Unbind from KITService.
     */
    public void unbindService() {
        // The guard stops unbindService from being called on a connection that is not bound, which
        // would throw IllegalArgumentException.
        if (serviceConnection == null || !isBound) {
            Log.d(TAG, "serviceConnection is null or not bound");
            return;
        }

        mContext.unbindService(serviceConnection);
        isBound = false;
    }

    private ServiceConnection serviceConnection;
    private boolean isBound;

    /**
     * Has the side effect of showing a toast for whichever check fails. It tests the system BLE
     * feature first and only then whether a default adapter exists.
     */
    public boolean isSupportBLE() {
        boolean supportBle = true;
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.not_support_BLE4_0), Toast.LENGTH_SHORT).show();
            supportBle = false;
        } else {
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);

            if (mBluetoothAdapter == null) {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.error_bluetooth_not_supported), Toast.LENGTH_SHORT).show();
                supportBle = false;
            }
        }

        return supportBle;
    }
}

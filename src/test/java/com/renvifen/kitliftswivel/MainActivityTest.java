/*
 * Exercises MainActivity's buttons against the simulated board. The tests cover connecting by scan
 * and name, the frame each lift button writes, the toasts shown before a link exists, reconnecting
 * after the link drops, and the cleanup when the screen stops. Each click and Board call idles the
 * loopers, so the app's posted work has run before the checks. setUp builds the activity before
 * the Board, so the Board's reset of the shared statics comes after the activity's startup.
 */
package com.renvifen.kitliftswivel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.os.Vibrator;

import com.renvifen.kit.bleservice.BleBusiness;
import com.renvifen.kit.bleservice.KITService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** What the lift screen does, against the simulated board. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> screen;
    private MainActivity activity;
    private Board board;

    @Before
    public void setUp() {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        // The name has spaces around it, and the connect test shows it is still accepted as the
        // board.
        board = new Board(" CC41-A ");
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Clicks post work to the BLE thread, so the loopers are idled before any check.
        Board.idle();
    }

    private int status() {
        return BleBusiness.getInstance().connectStatus;
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void connectFindsTheBoardByNameAndTurnsNotificationsOn() {
        click(R.id.btn_lift_connection);
        assertEquals(activity.getString(R.string.connecting), toast());

        board.advertise();
        // The board's answer opens exactly one GATT and leaves no scan callback behind, so the
        // scan stops at the first match.
        assertEquals(1, board.gatts().size());
        assertTrue(shadowOf(board.adapter).getLeScanCallbacks().isEmpty());

        board.linkUp();
        assertEquals(BleBusiness.STATUS_CONNECTED, status());
        // The last write is the 2902 descriptor value that turns notifications on, and after it
        // the status is connected.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, board.written());
        assertEquals(activity.getString(R.string.connect_suc), toast());
    }

    @Test
    public void connectIgnoresUnnamedAndOtherDevices() {
        click(R.id.btn_lift_connection);
        // An unnamed device and a device with another name both answer the scan. Neither is
        // connected, and the scan keeps running with its one callback.
        shadowOf(board.device).setName(null);
        board.advertise();
        shadowOf(board.device).setName("HC-08");
        board.advertise();

        assertTrue(board.gatts().isEmpty());
        assertEquals(1, shadowOf(board.adapter).getLeScanCallbacks().size());
        assertEquals(BleBusiness.STATUS_DISCONNECTED, status());
    }

    @Test
    public void connectTellsWhenBluetoothIsOffOrTheBoardIsConnected() {
        // With the adapter off, connect only asks the user to open Bluetooth.
        shadowOf(board.adapter).setEnabled(false);
        click(R.id.btn_lift_connection);
        assertEquals(activity.getString(R.string.open_bluetooth), toast());

        shadowOf(board.adapter).setEnabled(true);
        board.connect();
        click(R.id.btn_lift_connection);
        assertEquals(activity.getString(R.string.connected), toast());
        // Clicking connect while already connected only shows a toast and starts no scan.
        assertTrue(shadowOf(board.adapter).getLeScanCallbacks().isEmpty());
    }

    private void loseLink() {
        shadowOf(board.gatt()).notifyDisconnection(Board.ADDRESS);
        Board.idle();
        assertEquals(BleBusiness.STATUS_DISCONNECTED, status());
    }

    @Test
    public void linkLostThenConnectAgainReusesTheGattUntilItIsResetOrAnotherBoardIsFound() {
        board.connect();
        loseLink();
        click(R.id.btn_lift_connection);
        // After a lost link, the next scan hit reconnects through the existing GATT. The status
        // reaches connected without linkUp, and there is still only one GATT.
        board.advertise();
        assertEquals(BleBusiness.STATUS_CONNECTED, status());
        assertEquals(1, board.gatts().size());

        loseLink();
        KITService service = ReflectionHelpers.getField(BleBusiness.getInstance(), "mService");
        // Resetting drops the remembered GATT, so the next connect opens a second one.
        service.resetAddressAndGatt();
        assertNull(KITService.androidBluetoothGatt);
        board.connect();
        assertEquals(BleBusiness.STATUS_CONNECTED, status());
        assertEquals(2, board.gatts().size());

        BluetoothGatt previous = board.gatt();
        loseLink();
        // A different device with an accepted name answers the scan. The app closes the old GATT
        // and opens one on the new device.
        BluetoothDevice other = board.adapter.getRemoteDevice("00:11:22:33:AA:CC");
        shadowOf(other).setName("bolutek");
        click(R.id.btn_lift_connection);
        board.advertise(other);
        assertTrue(shadowOf(previous).isClosed());
        assertEquals(1, shadowOf(other).getBluetoothGatts().size());
    }

    @Test
    public void liftButtonsWriteTheirFramesOnceConnected() {
        board.connect();
        int[] ids = {R.id.btn_lift_up_swivel, R.id.btn_lift_stop_swivel, R.id.btn_lift_down_swivel,
                R.id.btn_lift_left_swivel, R.id.btn_lift_right_swivel};
        byte[][] frames = {
                {0x5a, 0x68, 0x01, (byte) 0xfe, 0x0a},
                {0x5a, 0x68, 0x02, (byte) 0xfd, 0x0a},
                {0x5a, 0x68, 0x03, (byte) 0xfc, 0x0a},
                {0x5a, 0x68, 0x04, (byte) 0xfb, 0x0a},
                {0x5a, 0x68, 0x05, (byte) 0xfa, 0x0a}};
        for (int i = 0; i < ids.length; i++) {
            click(ids[i]);
            assertArrayEquals(frames[i], board.written());
        }
    }

    @Test
    public void liftButtonsWriteNothingUntilConnected() {
        shadowOf(board.adapter).setEnabled(false);
        click(R.id.btn_lift_up_swivel);
        assertEquals(activity.getString(R.string.open_bluetooth), toast());

        shadowOf(board.adapter).setEnabled(true);
        click(R.id.btn_lift_up_swivel);
        assertEquals(activity.getString(R.string.not_connect), toast());

        // A board without FFE0 gets the link up but never reaches connected.
        shadowOf(board.device).setGattConnectionInterceptor(null);
        board.connect();
        // Without FFE0 the characteristic is never found, so the status stays CONNECTING and a
        // click shows connecting instead of writing.
        assertEquals(BleBusiness.STATUS_CONNECTING, status());
        click(R.id.btn_lift_down_swivel);
        assertEquals(activity.getString(R.string.connecting), toast());
        // null means no write ever reached the GATT, not even the descriptor.
        assertNull(board.written());
    }

    @Test
    public void everyClickVibrates200Milliseconds() {
        click(R.id.btn_lift_stop_swivel);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // The shadow keeps the duration of the last vibrate call.
        assertEquals(200L, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void leavingTheScreenDisconnectsAndClosesTheGatt() {
        board.connect();
        BluetoothGatt gatt = board.gatt();
        // Pausing and stopping the screen disconnects, and the loopers are idled so the close runs
        // before the checks.
        screen.pause().stop();
        Board.idle();

        assertEquals(BleBusiness.STATUS_DISCONNECTED, status());
        assertTrue(!shadowOf(gatt).isConnected() && shadowOf(gatt).isClosed());
        assertNull(KITService.androidBluetoothGatt);
    }

    @Test
    public void whatTheBoardSendsAndEachWriteAreLoggedWithTheirBytes() {
        board.connect();
        // The log is cleared so only the notification and the click below are searched.
        ShadowLog.clear();
        board.send(new byte[] {0x5a, 0x01});
        click(R.id.btn_lift_left_swivel);

        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("KITService")) {
            log.append(item.msg).append('\n');
        }
        // The log prints bytes as signed decimals, so 0x5a shows as 90. In the left button's frame
        // below, 0xfb shows as -5.
        assertTrue(log.toString(), log.indexOf("data length = 2, byte[] = [90, 1]") >= 0);
        assertTrue(log.toString(), log.indexOf("data length = 5, byte[] = [90, 104, 4, -5, 10]") >= 0);
    }
}

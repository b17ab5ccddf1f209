/*
 * Drives the BleBusiness singleton directly, without MainActivity. The tests check the frames its
 * command calls write, how its connection status follows Bluetooth state broadcasts, and that
 * unbinding closes the GATT. They also check what happens with no adapter or without the BLE
 * feature. setUp builds a Board before each test, and the Board resets the statics the singleton
 * carries over from earlier tests, so the tests do not depend on the order they run in.
 */
package com.renvifen.kitliftswivel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;

import com.renvifen.kit.bleservice.BleBusiness;
import com.renvifen.kit.bleservice.KITService;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** BleBusiness's calls for other apps, against the simulated board. */
@RunWith(RobolectricTestRunner.class)
public class BleBusinessTest {

    /**
     * All tests share this one singleton, so state such as connectStatus survives from test to
     * test unless Board resets it.
     */
    private final BleBusiness ble = BleBusiness.getInstance();
    private Application app;
    private Board board;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        board = new Board("Kuqi");
    }

    @Test
    public void stereoAndPowerCallsWriteTheirFrames() {
        // connect leaves the link up with notifications on, so the writes below reach the GATT.
        // written() returns only the latest write, which is why each frame is checked right after
        // its call.
        board.connect();
        ble.sendCmdOfStereoVolUp();
        assertArrayEquals(new byte[] {0x5a, 0x68, 0x06, (byte) 0xf9, 0x0a}, board.written());
        ble.sendCmdOfLongPressPower();
        assertArrayEquals(new byte[] {0x5a, 0x68, 0x15, (byte) 0xea, 0x0a}, board.written());
    }

    @Test
    public void statusFollowsTheBluetoothStateWhileTheReceiverIsRegistered() {
        ble.registerBtStatusReceiver(app);
        // Both the adapter and the broadcast are set because isBtOpen and connectStatus are
        // checked separately.
        shadowOf(board.adapter).setEnabled(false);
        broadcastState(BluetoothAdapter.STATE_OFF);
        assertEquals(BleBusiness.STATUS_BT_OFF, ble.connectStatus);
        assertFalse(ble.isBtOpen());

        shadowOf(board.adapter).setEnabled(true);
        broadcastState(BluetoothAdapter.STATE_ON);
        // STATE_ON moves the status from BT_OFF to DISCONNECTED; it does not bring back any
        // earlier connection.
        assertEquals(BleBusiness.STATUS_DISCONNECTED, ble.connectStatus);
        assertTrue(ble.isBtOpen());

        ble.unregisterBtStatusReceiver(app);
        // With the receiver unregistered, this STATE_OFF broadcast reaches nothing, so the status
        // stays DISCONNECTED instead of turning to BT_OFF.
        broadcastState(BluetoothAdapter.STATE_OFF);
        assertEquals(BleBusiness.STATUS_DISCONNECTED, ble.connectStatus);
    }

    private void broadcastState(int state) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state));
        // The receiver runs on the main looper, so the broadcast takes effect only once the
        // loopers are drained.
        Board.idle();
    }

    @Test
    public void unbindServiceClosesTheGatt() {
        board.connect();
        BluetoothGatt gatt = board.gatt();
        ble.unbindService();
        assertTrue(shadowOf(gatt).isClosed());
        assertNull(KITService.androidBluetoothGatt);
        // A second unbind, with no GATT left, must finish without throwing.
        ble.unbindService();
    }

    @Test
    public void withoutAnAdapterNothingIsStartedAndCallsAreDropped() {
        // With Bluetooth unsupported, Robolectric's default adapter is null, so init has no
        // adapter to work with.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Services started earlier by the application are cleared, so the final check sees only
        // what init started.
        shadowOf(app).clearStartedServices();
        // A fresh start: no service has ever been bound.
        ReflectionHelpers.setStaticField(BleBusiness.class, "instance", null);
        BleBusiness fresh = BleBusiness.getInstance();
        fresh.init(app);
        Board.idle();
        // Neither call may throw with no adapter, and the checks below show that nothing was
        // started.
        fresh.sendCmdOfElevatorUp();
        fresh.handleConnection();
        assertFalse(fresh.isBtOpen());
        assertEquals(app.getString(R.string.error_bluetooth_not_supported), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    @Config(application = TheApplication.class)
    public void withoutTheBleFeatureNothingIsBound() {
        // Running TheApplication itself skips TestTheApplication's FEATURE_BLUETOOTH_LE setting,
        // so startup shows this toast and binds nothing.
        assertEquals(app.getString(R.string.not_support_BLE4_0), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
        // From here on, unbinding a connection that was never bound would throw, so a passing
        // unbindService shows that it does not unbind when nothing is bound.
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
        ble.unbindService();
    }

    @Test
    public void resultObserversAreKept() {
        BleBusiness.KitResultListener observer = new BleBusiness.KitResultListener() { };
        // The internal list is read by reflection. Because it is the live list, the checks after
        // add and remove see the changes.
        List<BleBusiness.KitResultListener> observers = ReflectionHelpers.getField(ble, "resultObservers");
        ble.addResultObserver(observer);
        assertTrue(observers.contains(observer));
        ble.removeResultObserver(observer);
        assertFalse(observers.contains(observer));
    }
}

/*
 * Test host for TheApplication that turns BLE on and routes bindService to a KITService created
 * in-process, so MainActivity and BleBusiness reach a live service. Unbinding follows Android: it
 * checks the connection first and then unbinds the service controller.
 */
package com.renvifen.kitliftswivel;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;

import com.renvifen.kit.bleservice.KITService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part under Robolectric, which picks this class by name: the device reports BLE, and
 * bindService hands over the binder of a real KITService, as Android does, before
 * TheApplication.onCreate runs. Unbinding the last client calls the service's onUnbind; unbinding
 * a connection that is not bound throws.
 */
public class TestTheApplication extends TheApplication {

    private ServiceController<KITService> service;

    @Override
    public void onCreate() {
        // The feature and the binder must be in place before super.onCreate, because that is where
        // the BLE check and the bind happen.
        shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        service = Robolectric.buildService(KITService.class).create();
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, KITService.class), service.get().onBind(null));
        super.onCreate();
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        // Mirrors Android, where unbinding an unknown connection throws. Without this check, a
        // double unbind would pass silently here.
        if (!shadowOf(this).getBoundServiceConnections().contains(conn)) {
            throw new IllegalArgumentException("Service not registered: " + conn);
        }
        super.unbindService(conn);
        // Unbinding the controller calls KITService's onUnbind, as the last client leaving does on
        // a device.
        service.unbind();
    }
}

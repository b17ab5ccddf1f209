/*
 * Vibrates the device once for 200 milliseconds through the system vibrator service.
 */
package com.renvifen.kit.utils;

import android.content.Context;
import android.os.Vibrator;

public class VibratorUtil {
    
    public static void vibrator(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(200L);
    }
}

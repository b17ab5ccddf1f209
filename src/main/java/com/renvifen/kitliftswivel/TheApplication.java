/*
 * Initializes the BleBusiness singleton once per process, passing the application as its context.
 */
package com.renvifen.kitliftswivel;

import android.app.Application;

import com.renvifen.kit.bleservice.BleBusiness;

public class TheApplication extends Application{
	@Override
	public void onCreate() {
		super.onCreate();
		BleBusiness.getInstance().init(this);
	}

}

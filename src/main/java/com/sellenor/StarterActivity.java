/*
 * Exposes the launcher activity's class and its current static instance to other code; the
 * activity itself does nothing beyond the base onCreate.
 */
package com.sellenor;

import android.app.Activity;
import android.os.Bundle;

import com.sellenor.camnews.CountryActivity;

/**
 * Provides launcher activity as static data.
 *
 */
public class StarterActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public static CountryActivity getLauncheActivity(){
		// Returns whatever CountryActivity currently holds in its static field, which may be null.
		return CountryActivity.instance;
	}
	
	public static Class getLauncherClass(){
		return CountryActivity.class;
	}

}

/*
 * Splash screen that shows the version label, then after a 2000 ms delay opens MainActivity and
 * finishes itself so that back does not return here.
 */
package com.dravonia.chargeup;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.dravonia.chargeup.common.BaseActivity;

/**
 * 欢迎界面
 */
public class SplashActivity extends BaseActivity {

	@SuppressLint("StringFormatInvalid")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a1);
		TextView currentVersion = (TextView) findViewById(R.id.cr);
		// The a2 string is formatted with the version as its argument, and the lint suppression
		// covers that format use.
		currentVersion.setText(getString(R.string.a2, "1.0.2"));
		getWindow().getDecorView().postDelayed(new Runnable() {
			@Override
			public void run() {
				navigateToMain();
				finish();
			}
		}, 2000);

	}

	private void navigateToMain() {
		Intent i = new Intent(this, MainActivity.class);
		startActivity(i);
	}
}

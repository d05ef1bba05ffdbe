/*
 * Single screen that hosts three fragments declared in layout a0: a list, an add panel and an
 * event editor. It toggles their visibility through the shared FragmentManager and lets the
 * fragments consume back presses before the activity does.
 */
package com.dravonia.chargeup;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;

import com.dravonia.chargeup.common.BaseActivity;
import com.dravonia.chargeup.common.back.BackPressHelper;
import com.dravonia.chargeup.fragment.AddFragment;

public class MainActivity extends BaseActivity {
	FragmentManager fragmentManager;
	Fragment listFragment;
	AddFragment addFragment;
	Fragment eventFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a0);

		fragmentManager = getSupportFragmentManager();
		// The three fragments are declared in the layout, so they exist once setContentView has
		// inflated it.
		listFragment = fragmentManager.findFragmentById(R.id.cq);
		addFragment = (AddFragment) fragmentManager.findFragmentById(R.id.aa);
		eventFragment = fragmentManager.findFragmentById(R.id.cp);

		// Start with the list shown and the add panel and event editor hidden. This runs on every
		// create, including recreation.
		fragmentManager.beginTransaction().show(listFragment)
				.hide(addFragment)
				.hide(eventFragment)
				.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.a, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The ea item is consumed here by returning true, which stops further dispatch of the
		// selection.
		if (id == R.id.ea) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// The default back action of finishing this activity runs only when the helper reports
		// that the fragments did not handle the press.
		if (!BackPressHelper.isBackHandled(fragmentManager)) {
			super.onBackPressed();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {

	}
}

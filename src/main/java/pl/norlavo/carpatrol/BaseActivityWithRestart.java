/*
 * On creation, asks CarPatrolApplication whether to relaunch the splash screen, storing the answer
 * in isRestarting for subclasses.
 */
package pl.norlavo.carpatrol;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class BaseActivityWithRestart extends FragmentActivity {
	public boolean isRestarting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isRestarting=CarPatrolApplication.CheckIfAppShouldBeRestarted(this);
	}
}

/*
 * Holds a static flag, false in every new process until setInitialized runs, that decides whether
 * an activity may continue or must relaunch SplashActivity in a fresh task.
 */
package pl.norlavo.carpatrol;

import android.app.Activity;
import android.content.Intent;

import pl.norlavo.data.NaszeMetody;

public class CarPatrolApplication{
	static boolean isInitialized = false;
	public static void setInitialized() { isInitialized = true; }
	public static boolean CheckIfAppShouldBeRestarted(Activity currentActivity)
	{
		if(isInitialized == true)
			{
				NaszeMetody.PrintDebug("brak koniecznosci restartu");
				return false;
		} else {
			NaszeMetody.PrintDebug("koniecznosc restartu");
			Intent i = new Intent(currentActivity, SplashActivity.class);
			// These flags drop the current back stack so SplashActivity starts as the root of a
			// new task.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
			currentActivity.startActivity(i);
			return true;
		}
	}
}

/*
 * Task with Long parameters and a String result that shows the waiting popup and sends every
 * failure to NaszeMetody.HandleException. Subclasses supply the work and the handling of success.
 */
package pl.norlavo.connection;

import android.support.v4.app.FragmentActivity;

import pl.norlavo.data.NaszeMetody;

public abstract class FileDownloadAsyncTask extends AsyncTaskWithWaiterAndException<Long, Void, String> {

	public FileDownloadAsyncTask(FragmentActivity parent) {
		super(parent);
	}
	
	@Override
	public void HandleException(Exception exception) {
		NaszeMetody.HandleException(exception);
	}
}

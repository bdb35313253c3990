/*
 * Shows a waiting popup over parent before the background work starts. It hides the popup when the
 * task finishes, then dispatches the result or exception.
 */
package pl.norlavo.connection;

import android.support.v4.app.FragmentActivity;

public abstract class AsyncTaskWithWaiterAndException<Param, Progress, Result> extends AsyncTaskWithExceptionHandler<Param, Progress, Result> {

	protected FragmentActivity parent;
	
	public AsyncTaskWithWaiterAndException(FragmentActivity parent)
	{
		this.parent = parent;
	}

	@Override
	protected void onPostExecute(Result result) {
		// The base onPostExecute is not called, which keeps the handlers from running twice; the
		// popup is hidden before either handler runs.
		WaitingPopupFragment.Hide();
		if (exception != null)
		{
			HandleException(exception);
		}
		else
			HandleCorrectResult(result);
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		WaitingPopupFragment.Show(parent);
	}

}

/*
 * Runs DoBackgroundWork on the worker thread and stores any exception it throws. Back on the UI
 * thread, it dispatches to exactly one of HandleException or HandleCorrectResult.
 */
package pl.norlavo.connection;

import android.os.AsyncTask;

public abstract class AsyncTaskWithExceptionHandler<Param, Progress, Result> extends AsyncTask<Param, Progress, Result> {

	Exception exception = null;
	public abstract Result DoBackgroundWork(Param... params) throws Exception;
	
	@Override
	protected Result doInBackground(Param... params) {
		try
		{
			return DoBackgroundWork(params);
		}
		catch (Exception ex)
		{
			exception = ex;
			// Dispatch depends on the stored exception, not the result, so a successful null
			// result still reaches HandleCorrectResult.
			return null;
		}
	}	
	public abstract void HandleException(Exception exception);
	public abstract void HandleCorrectResult(Result result);
	
	@Override
	protected void onPostExecute(Result result) {
		super.onPostExecute(result);
		if (exception != null)
		{
			HandleException(exception);
		}
		else
			HandleCorrectResult(result);
	}

}

/*
 * Keeps at most one non-cancellable progress dialog, tracked in the static current: Show hides any
 * previous one before adding a new one, and Hide removes it if it is still attached and clears the
 * reference.
 */
package pl.norlavo.connection;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import pl.norlavo.carpatrol.R;

/**
 * The wait popup shown while a request runs. Only one is shown at a time.
 */
public class WaitingPopupFragment extends DialogFragment {
	static WaitingPopupFragment current;

	public static void Show(FragmentActivity parent) {
		Hide();
		current = new WaitingPopupFragment();
		current.setCancelable(false);
		current.show(parent.getSupportFragmentManager(), "waiting");
	}

	public static void Hide() {
		// commitAllowingStateLoss lets removal run even after the activity saved its state, where
		// a plain commit would throw.
		if (current != null && current.getFragmentManager() != null)
			current.getFragmentManager().beginTransaction().remove(current).commitAllowingStateLoss();
		current = null;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage(getString(R.string.prosze_czekac));
		return dialog;
	}
}

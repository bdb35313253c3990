/*
 * Penalty points screen. A static date button is filled by `DatePickerFragment` with a dd-MM-yyyy
 * date, and an edit text takes the number of points. The add button sends points, date and the
 * user's id to the server through `DodajPunktyKarne`. On success, the shared list and the user's
 * point total are replaced from `DanePolaczenia.obiektKarny`, the list view is refreshed, and the
 * total label is recomputed by `NaszeMetody.wyliczPunktyKarne`.
 */
package pl.norlavo.carpatrol;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.http.message.BasicNameValuePair;

import pl.norlavo.connection.AsyncTaskWithWaiterAndException;
import pl.norlavo.connection.BaseResponse;
import pl.norlavo.connection.RestInputParams;
import pl.norlavo.data.DanePolaczenia;
import pl.norlavo.data.NaszeMetody;

public class PunktyKarneActivity extends BaseActivityWithRestart {

	/**
	 * Static so the static `DatePickerFragment` can write the picked date into it; it refers to
	 * the button bound by the most recent `onCreate`.
	 */
	static Button btnDataKarnePunkty;
	ListView  lvPunktyKarne;
	EditText etPunktyKarne;
	TextView txtIloscPkt;
	PunktyKarneAdapter adapter;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_punkty_karne);
		// After a restart flagged by the base class, no views or listeners are bound.
		if (isRestarting) return;
		
		btnDataKarnePunkty = (Button) findViewById(R.id.btnDataKarnePunkty);
		btnDataKarnePunkty.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        DialogFragment newFragment = new DatePickerFragment();
		        Bundle args = new Bundle();
		        // The fragment reads this value back into `mNum` when it builds its dialog.
		        args.putInt("num", 3);
		        newFragment.setArguments(args);
		        newFragment.show(getSupportFragmentManager(), "datePicker");
		    }
		});
		
		txtIloscPkt = (TextView) findViewById(R.id.txtIloscPkt);
		// The label is computed from the shared data, not stored, and is recomputed in the same
		// way by `ustawPunkty` after each add.
		txtIloscPkt.setText(NaszeMetody.wyliczPunktyKarne());
		
		etPunktyKarne = (EditText) findViewById(R.id.etPunktyKarne);
		Button btnDodajPunktyKarne = (Button) findViewById(R.id.btnDodajPunktyKarne);
		btnDodajPunktyKarne.setOnClickListener(onDodajPunktyKarneClick);
		lvPunktyKarne =(ListView) findViewById(R.id.lvPunktyKarne);
		// With an empty list no adapter is created, so `adapter` stays null until the first
		// successful add builds one.
		if (NaszeMetody.NotEmpty(DanePolaczenia.listaPunktowKarnych)){
            adapter = new PunktyKarneAdapter(this, DanePolaczenia.listaPunktowKarnych);
            lvPunktyKarne.setAdapter(adapter);
        }

    	// Get tracker.
    	((CarApp) this.getApplication()).getTracker(CarApp.TrackerName.APP_TRACKER);
	}
	
    @Override
    protected void onStart() {
      super.onStart();
      GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
      super.onStop();
      GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

	public void ustawPunkty(){		
		txtIloscPkt.setText(NaszeMetody.wyliczPunktyKarne());
	}
	
	public View.OnClickListener onDodajPunktyKarneClick = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
        	String punktyKarne = etPunktyKarne.getText().toString();
        	String data = btnDataKarnePunkty.getText().toString();
        	// The date is the button's text, so it counts as present only once that text is
        	// non-empty; otherwise a message is shown and nothing is sent.
        	if (NaszeMetody.NotEmpty(punktyKarne) && NaszeMetody.NotEmpty(data)){
	        	RestInputParams nameValuePairs = new RestInputParams();
				nameValuePairs.add(new BasicNameValuePair("punktyKarne", punktyKarne));
				nameValuePairs.add(new BasicNameValuePair("data", data));
				nameValuePairs.add(new BasicNameValuePair("id", DanePolaczenia.uzytkownik.idUser));
				new DodajPunktyKarne(PunktyKarneActivity.this).execute(nameValuePairs);
        	} else {	
        		NaszeMetody.ShowMessage(R.string.must_pkt_karne);
        	}
        	
        }	
	};
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {	
		int mNum;
		@Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        // Use the current date as the default date in the picker
			mNum = getArguments().getInt("num");
	        // The picker opens on today's date.
	        final Calendar c = Calendar.getInstance();
	        int year = c.get(Calendar.YEAR);
	        // `Calendar` months are 0-based, as are the months `DatePickerDialog` takes and
	        // returns, so no adjustment is needed in either direction.
	        int month = c.get(Calendar.MONTH);
	        int day = c.get(Calendar.DAY_OF_MONTH);

	        // Create a new instance of DatePickerDialog and return it
	        return new DatePickerDialog(getActivity(), this, year, month, day);
	    }

	    @SuppressLint("SimpleDateFormat")
		public void onDateSet(DatePicker view, int year, int month, int day) {
	    	Calendar c = Calendar.getInstance();
	    	// `set` keeps the current time of day, which the date-only pattern drops; month index
	    	// 2 with day 5 formats as "05-03-" followed by the year.
	    	c.set(year, month, day);
	    	SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
	    	String formattedDate = sdf.format(c.getTime());
	    	
	    	btnDataKarnePunkty.setText(formattedDate);
	    	
	   	}
	}
	class DodajPunktyKarne extends AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse> {
		
    	public DodajPunktyKarne(FragmentActivity parent) {
            super(parent);
        }

		@Override
		public BaseResponse DoBackgroundWork(RestInputParams... params) throws Exception{			
			// Returns null; the success handler reads the server's answer from
			// `DanePolaczenia.obiektKarny` instead.
			DanePolaczenia.dodajPunktyKarne(params);
			return null;
		}
		
		@Override
		public void HandleException(Exception e) {
			NaszeMetody.ShowMessageBlad(String.valueOf(e.getMessage()));
		}
		
		@Override
		public void HandleCorrectResult(BaseResponse result) {
			// Both the shared list and the user's total are overwritten with the server's values,
			// not merged locally.
			DanePolaczenia.listaPunktowKarnych = DanePolaczenia.obiektKarny.listapkt;
			DanePolaczenia.uzytkownik.punktyKarne = DanePolaczenia.obiektKarny.pktUzytkownika;
            // A one-entry list is the case where `onCreate` may have found the list empty and left
            // `adapter` null, so a new adapter is built and attached before `swapItems` is called
            // on it.
            if (DanePolaczenia.listaPunktowKarnych.size() == 1){
            	adapter = new PunktyKarneAdapter(PunktyKarneActivity.this, DanePolaczenia.listaPunktowKarnych);
                lvPunktyKarne.setAdapter(adapter);
            }
            adapter.swapItems(DanePolaczenia.listaPunktowKarnych);
            adapter.notifyDataSetChanged();
            // Recomputes the total label from the updated user points.
            ustawPunkty();
        	// The inputs are cleared, so the date button shows its prompt as a hint and the next
        	// entry starts empty, with no date until one is picked.
        	etPunktyKarne.setText("");
        	btnDataKarnePunkty.setText("");
        	NaszeMetody.ShowMessage(R.string.dodane);
		}
	}
	

}

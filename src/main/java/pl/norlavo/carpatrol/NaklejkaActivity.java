/*
 * Lets the user place an order through a form and shows where that order stands, chosen from
 * DanePolaczenia.uzytkownik.maNaklejke when the screen is first built. With no value or 0 the
 * address form is wired up; 1 hides the form and shows infoDane with a web page; 2 hides the form
 * and shows infoDaneAfter. The order button checks the form and runs KupNaklejke. Its success
 * switches the screen to the status-1 view and records "1" in the shared user object, so the next
 * opening starts in that state.
 */
package pl.norlavo.carpatrol;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.apache.http.message.BasicNameValuePair;

import pl.norlavo.connection.AsyncTaskWithWaiterAndException;
import pl.norlavo.connection.BaseResponse;
import pl.norlavo.connection.RestInputParams;
import pl.norlavo.data.DanePolaczenia;
import pl.norlavo.data.NaszeMetody;

public class NaklejkaActivity extends BaseActivityWithRestart {

	/**
	 * Panels toggled by status: infoFormularz holds the order form, infoDane the web view shown
	 * for status 1, infoDaneAfter the view shown for status 2.
	 */
	LinearLayout infoDane;
	LinearLayout infoFormularz;
	LinearLayout infoDaneAfter;

	/**
	 * Form fields are bound only on the form path, so they stay null when the status is non-zero.
	 */
	EditText etImieNazwisko;
	EditText etUlica;
	EditText etKodPocztowy;
	EditText etMiasto;
	EditText etUwagi;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_naklejka);

		// jeżeli ekran nie jest odtwarzany, przywróceny
		// spowodowany obrotem ekranu
		if (!isRestarting) {

			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

			infoFormularz = (LinearLayout) findViewById(R.id.infoFormularz);
			infoDane = (LinearLayout) findViewById(R.id.infoDane);
			infoDaneAfter = (LinearLayout) findViewById(R.id.infoDaneAfter);

			// maNaklejke must be a numeric string, since Integer.valueOf throws
			// NumberFormatException on any other text; a non-zero value other than 1 or 2 leaves
			// every panel as the layout sets it.
			if (DanePolaczenia.uzytkownik.maNaklejke != null	&& Integer.valueOf(DanePolaczenia.uzytkownik.maNaklejke) != 0)
			{				
				if (Integer.valueOf(DanePolaczenia.uzytkownik.maNaklejke) == 1) {
					infoFormularz.setVisibility(View.GONE);
					infoDane.setVisibility(View.VISIBLE);
					
					WebView webView = (WebView) findViewById(R.id.webView1);
				    
				    // JavaScript is enabled before loading so the page's scripts can run; the lint
				    // warning this raises is suppressed on onCreate.
				    webView.getSettings().setJavaScriptEnabled(true);
					// load target url
					webView.loadUrl("https://www.vendor-portal.example/przelew.html");
				}
				else {
					if( Integer.valueOf(DanePolaczenia.uzytkownik.maNaklejke) == 2 )
					{
						infoFormularz.setVisibility(View.GONE);
						infoDaneAfter.setVisibility(View.VISIBLE);						
					}
				}
				
			} else {

				etImieNazwisko = (EditText) findViewById(R.id.etImieNazwisko);
				etUlica = (EditText) findViewById(R.id.etUlica);
				etKodPocztowy = (EditText) findViewById(R.id.etKodPocztowy);
				// After the first two postal-code digits the watcher appends a dash.
				etKodPocztowy.addTextChangedListener(mTextEditorWatcher);
				etMiasto = (EditText) findViewById(R.id.etMiasto);
				etUwagi = (EditText) findViewById(R.id.etUwagi);

				final Button btnZamow = (Button) findViewById(R.id.btnZamow);
				btnZamow.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						String imieNazwisko = etImieNazwisko.getText().toString();
						String ulica = etUlica.getText().toString();
						String kodPocztowy = etKodPocztowy.getText().toString();
						String miasto = etMiasto.getText().toString();
						String uwagi = etUwagi.getText().toString();

						// Only the remarks field may be empty; if any of the other four fails
						// NaszeMetody.NotEmpty, the uzupelnij_dane message is shown and nothing is
						// sent.
						if(
							     NaszeMetody.NotEmpty(imieNazwisko) &&
							     NaszeMetody.NotEmpty(ulica) &&
							     NaszeMetody.NotEmpty(kodPocztowy) &&
							     NaszeMetody.NotEmpty(miasto))
						{
							RestInputParams nameValuePairs = new RestInputParams();

							// These five keys reach DanePolaczenia.zakupNaklejke together as one
							// RestInputParams.
							nameValuePairs.add(new BasicNameValuePair("imieNazwisko", imieNazwisko));
							nameValuePairs.add(new BasicNameValuePair("ulica", ulica));
							nameValuePairs.add(new BasicNameValuePair("kodPocztowy", kodPocztowy));
							nameValuePairs.add(new BasicNameValuePair("miasto", miasto));
							nameValuePairs.add(new BasicNameValuePair("uwagi", uwagi));

							// The outcome comes back on HandleCorrectResult or HandleException,
							// not here.
							new KupNaklejke(NaklejkaActivity.this).execute(nameValuePairs);
						}
						else
						{
							NaszeMetody.ShowMessage(R.string.uzupelnij_dane);
						}						

					}
				});

			}

			((CarApp) getApplication()).getTracker(CarApp.TrackerName.APP_TRACKER);
		}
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

	/**
	 * Sends the form built in the click handler; DoBackgroundWork returns null, so
	 * HandleCorrectResult gets no data and only reacts to the call ending without an exception.
	 */
	class KupNaklejke extends AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse>
	{
		public KupNaklejke(FragmentActivity parent) {
			super(parent);
		}

		@Override
		public BaseResponse DoBackgroundWork(RestInputParams... params) throws Exception
		{
			DanePolaczenia.zakupNaklejke(params);

			return null;
		}

		public void HandleException(Exception ex)
		{
			// String.valueOf turns a null message into the text "null" instead of failing.
			String msg = String.valueOf(ex.getMessage());
			NaszeMetody.ShowMessageBlad(msg);
		}

		@Override
		public void HandleCorrectResult(BaseResponse result)
		{
			 // Uses the panels found in onCreate and gives the same layout as status 1 there.
			 infoFormularz.setVisibility(View.GONE);
	         infoDane.setVisibility(View.VISIBLE);
	         
	         // Recording the new status keeps the shared user object in step, so reopening this
	         // screen goes straight to the status-1 view instead of the form.
	         DanePolaczenia.uzytkownik.maNaklejke = "1";
	         
				WebView webView = (WebView) findViewById(R.id.webView1);
			    
			    webView.getSettings().setJavaScriptEnabled(true);
				// load target url
				webView.loadUrl("https://www.vendor-portal.example/przelew.html");         
		}
	}

	// po wpisaniu dwóch cyfr kodu pocztowego dopisuje myślnik
	private final TextWatcher mTextEditorWatcher = new TextWatcher() {
	    public void beforeTextChanged(CharSequence s, int start,
	            int count, int after) {
	    }

	    public void onTextChanged(CharSequence s, int start,
	            int before, int count) {          
	        // Fires when the text reaches exactly two characters: typing 1 then 2 gives "12",
	        // which becomes "12-"; the setText call re-enters this method with length 3, so no
	        // second dash is added.
	        if(s.length() == 2) {
	            etKodPocztowy.setText(etKodPocztowy.getText().toString()+"-");
	            // setText moves the cursor, so it is put back at the end to let typing continue
	            // after the dash.
	            etKodPocztowy.setSelection(etKodPocztowy.getText().length());
	        }
	    }

	    public void afterTextChanged(Editable s) {
	    }
	};
}

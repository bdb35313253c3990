/*
 * Collects the first step of a vehicle report: a description, make, model, body type, sticker
 * flag, plate, phone and location. It posts them to the server and then opens the second step.
 * Make, model and body type are picked from dialogs fed by shared lists in DanePolaczenia, and
 * these are loaded by background tasks when needed. Each picked id is kept in an int field where
 * -1 means nothing is chosen, and the submit handler refuses to send while any of them is -1.
 * Fields are prefilled from the stored user profile in onCreate.
 */
package pl.norlavo.carpatrol;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.apache.http.message.BasicNameValuePair;

import pl.norlavo.connection.AsyncTaskWithWaiterAndException;
import pl.norlavo.connection.BaseResponse;
import pl.norlavo.connection.LocationGetter;
import pl.norlavo.connection.RestInputParams;
import pl.norlavo.data.DanePolaczenia;
import pl.norlavo.data.NaszeMetody;

public class ZgloszenieKrok1Activity extends BaseActivityWithRestart {
	EditText etOpis, etTelefon, etTablice;
	CheckBox cbNaklejka;
	/**
	 * Read once in onCreate and never refreshed, so the report carries the position known when the
	 * screen opened; it may be null.
	 */
	Location location;
	Button btnMarka, btnModel, btnNadwozie;
	
	/**
	 * Checks fields in a fixed order and shows only the first failing check's message, so the user
	 * fixes one problem per tap.
	 */
	public View.OnClickListener onDalejClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String opis = etOpis.getText().toString();
			String telefon = etTelefon.getText().toString();
			String rejestracja = etTablice.getText().toString();
			if (!NaszeMetody.NotEmpty( opis )){
				NaszeMetody.ShowMessage(R.string.must_opis);
				return;
			}
			if (wybranaMarka == -1){
				NaszeMetody.ShowMessage(R.string.must_marka);
				return;
			}
			if (wybranyModel == -1){
				NaszeMetody.ShowMessage(R.string.must_model);
				return;
			}
			if (wybraneNadwozie == -1){
				NaszeMetody.ShowMessage(R.string.must_nadwozie);
				return;
			}
			// The phone needs at least 9 characters, so "12345678" (8) is rejected and "123456789"
			// passes.
			if (!NaszeMetody.NotEmpty( telefon ) || telefon.length() <= 8){
				NaszeMetody.ShowMessage(R.string.must_telefon);
				return;
			}
			if (!NaszeMetody.NotEmpty( rejestracja )){
				NaszeMetody.ShowMessage(R.string.must_rejestracja);
				return;
			}
				
			
			// These parameter names are what the report call receives, so renaming any of them
			// changes what is posted.
			RestInputParams nameValuePairs = new RestInputParams();
			nameValuePairs.add(new BasicNameValuePair("opis", opis));
			nameValuePairs.add(new BasicNameValuePair("marka", String.valueOf(wybranaMarka)));
			nameValuePairs.add(new BasicNameValuePair("model", String.valueOf(wybranyModel)));
			nameValuePairs.add(new BasicNameValuePair("nadwozie", String.valueOf(wybraneNadwozie)));
			if (cbNaklejka.isChecked())
				nameValuePairs.add(new BasicNameValuePair("naklejka", "1"));
			else
				nameValuePairs.add(new BasicNameValuePair("naklejka", "0"));
			nameValuePairs.add(new BasicNameValuePair("rejestracja", rejestracja));
			nameValuePairs.add(new BasicNameValuePair("telefon", telefon));
			// Without a location fix, both coordinates are sent as "0" rather than being omitted.
			if (location != null) {
				nameValuePairs.add(new BasicNameValuePair("latZgl", String.valueOf(location.getLatitude())));
				nameValuePairs.add(new BasicNameValuePair("lngZgl", String.valueOf(location.getLongitude())));
			} else {
				nameValuePairs.add(new BasicNameValuePair("latZgl", String.valueOf(0)));
				nameValuePairs.add(new BasicNameValuePair("lngZgl", String.valueOf(0)));
			}
			// Sends "1" if the mIsPremium2 flag is set or the profile's isPremium parses to 1. For
			// example, a false flag and isPremium "1" give "1", while a false flag and a null
			// isPremium give "0".
			if (!MainActivity.mIsPremium2 && (DanePolaczenia.uzytkownik.isPremium == null || Integer.valueOf(DanePolaczenia.uzytkownik.isPremium).intValue() != 1))
				nameValuePairs.add(new BasicNameValuePair("isPremium", "0"));
			else 
				nameValuePairs.add(new BasicNameValuePair("isPremium", "1"));
		
			// On success the task opens the second step; on failure it shows the error and the
			// user stays here.
			WyslijZgloszenie task = new WyslijZgloszenie(ZgloszenieKrok1Activity.this);
			task.execute(new RestInputParams[] { nameValuePairs });
		}
	};
	
	public View.OnClickListener onPickMarkaClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The make list is fetched only while the shared list is null; after that the cached
			// list is shown directly.
			if (DanePolaczenia.listaMarek == null){
				RestInputParams nameValuePairs = new RestInputParams();
				Marka task = new Marka(ZgloszenieKrok1Activity.this);
				task.execute(new RestInputParams[] { nameValuePairs });
			} else {
				pokazListeMarek();
			}
		}
	};
	
	/**
	 * -1 means no make is chosen; the model picker and the submit check both test for it.
	 */
	public int wybranaMarka = -1;
	
	public View.OnClickListener onPickModelClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// A model list is requested per make, so without a make only an explanatory dialog is
			// shown.
			if  (wybranaMarka == -1) {
				otworzKomunikatModel();
			}
			else {
				// Unlike makes and body types, models are fetched on every tap, using the chosen
				// make's id as "id".
				RestInputParams nameValuePairs = new RestInputParams();
				nameValuePairs.add( new BasicNameValuePair("id", String.valueOf(wybranaMarka)));
				Model task = new Model(ZgloszenieKrok1Activity.this);
				task.execute(new RestInputParams[] { nameValuePairs });
			}
		}
	};
	
	public int wybranyModel = -1;
	
	public View.OnClickListener onPickNadwoziaClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (DanePolaczenia.listaNadwozia == null){
				RestInputParams nameValuePairs = new RestInputParams();
				Nadwozie task = new Nadwozie(ZgloszenieKrok1Activity.this);
				task.execute(new RestInputParams[] { nameValuePairs });
			} else {
				pokazListeNadwozie();
			}
		}
	};

	public int wybraneNadwozie = -1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_zgloszenie_krok1);
       
        
        // When isRestarting is set, only the layout is set, and no views are looked up or
        // listeners attached.
        if (!isRestarting) {
	        // Ukrywamy klawiaturę
	        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	        
	        etOpis = (EditText)findViewById(R.id.etOpis);
	        etTelefon = (EditText)findViewById(R.id.etTelefon);
	        etTablice = (EditText)findViewById(R.id.etTablice);
	        cbNaklejka = (CheckBox)findViewById(R.id.cbNaklejka);

	        btnMarka = (Button)findViewById(R.id.btnMarka);
	        btnMarka.setOnClickListener(onPickMarkaClick);
	        btnModel = (Button)findViewById(R.id.btnModel);
	        btnModel.setOnClickListener(onPickModelClick);
	        btnNadwozie = (Button)findViewById(R.id.btnNadwozie);
	        btnNadwozie.setOnClickListener(onPickNadwoziaClick);
	        
	        location = LocationGetter.GetCurrentBestLocation();
	        
	        Button btnDalej = (Button)findViewById(R.id.btnDalej);
	        btnDalej.setOnClickListener(onDalejClick);
	        
	        // Prefills make, model and body from the profile. A stored id of 1 is reset to -1, so
	        // the user must pick again, and the button reads "Others" when the language is not
	        // Polish. Integer.valueOf throws on a non-numeric stored id.
	        if (NaszeMetody.NotEmpty(DanePolaczenia.uzytkownik.nmarka)) {
				wybranaMarka = Integer.valueOf(DanePolaczenia.uzytkownik.nmarka);
				if (wybranaMarka == 1) {
					wybranaMarka = -1;
					if (!NaszeMetody.czyJezykPolski())
						btnMarka.setText("Others");
				} else 
					btnMarka.setText(DanePolaczenia.uzytkownik.marka);
	        }
	        
	        if (NaszeMetody.NotEmpty(DanePolaczenia.uzytkownik.nmodel)) {
				wybranyModel = Integer.valueOf(DanePolaczenia.uzytkownik.nmodel);
				if (wybranyModel == 1) {
					wybranyModel = -1;
					if (!NaszeMetody.czyJezykPolski())
						btnModel.setText("Others");
				} else 
					btnModel.setText(DanePolaczenia.uzytkownik.model);
	        }
	        
	        if (NaszeMetody.NotEmpty(DanePolaczenia.uzytkownik.nnadwozie)) {
				wybraneNadwozie = Integer.valueOf(DanePolaczenia.uzytkownik.nnadwozie);
				if (wybraneNadwozie == 1) {
					wybraneNadwozie = -1;
					if (!NaszeMetody.czyJezykPolski())
						btnNadwozie.setText("Others");
				} else 
					btnNadwozie.setText(DanePolaczenia.uzytkownik.nadwozie);
	        }
	        
	        // Plate and phone are prefilled only when the profile has non-empty values, so the
	        // layout's defaults stay otherwise.
	        if (NaszeMetody.NotEmpty(DanePolaczenia.uzytkownik.rejestracja))
	        	etTablice.setText(DanePolaczenia.uzytkownik.rejestracja);
	        if (NaszeMetody.NotEmpty(DanePolaczenia.uzytkownik.telefon))
	        	etTelefon.setText(DanePolaczenia.uzytkownik.telefon);
	        
	        // Get tracker.
	        ((CarApp) getApplication()).getTracker(CarApp.TrackerName.APP_TRACKER);
        }
    }

    @Override
    protected void onStart() {
      super.onStart();
      // Start and stop reports are paired with the activity's visible lifetime through onStart and
      // onStop.
      GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
      super.onStop();
      GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
    
    /**
     * The tapped position is used as an index into DanePolaczenia.listaMarek, so listaMarekString
     * must list makes in the same order as that list.
     */
    private void pokazListeMarek(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(R.string.pick_marka);
    	String items [] = NaszeMetody.listaMarekString();
    	builder.setItems(items, new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int item) {
    	    	btnMarka.setText(DanePolaczenia.listaMarek.get(item).marka);
    	    	// idMarka is parsed to int here; a non-numeric id throws inside the dialog
    	    	// callback.
    	    	int marka = Integer.valueOf(DanePolaczenia.listaMarek.get(item).idMarka);
    	    	// A model belongs to its make, so another make clears the chosen model.
    	    	if (marka != wybranaMarka) {
    	    		wybranyModel = -1;
    	    		btnModel.setText(R.string.pick_model);
    	    	}
    	    	// Assigned after the comparison, so the check above sees the previous make.
    	    	wybranaMarka = marka;
    	    }
    	});
    	AlertDialog dialog = builder.create();
    	dialog.show();
    }
    
    /**
     * Shown when a model is requested before a make; OK only dismisses, and no state changes.
     */
    public void otworzKomunikatModel() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(R.string.najpierw_marka)
               .setTitle(R.string.pick_model);
    	builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		               // User clicked OK button
		        	   dialog.dismiss();
		           }
		       });
    	AlertDialog dialog = builder.create();
    	dialog.show();
    }
    
    /**
     * Same index-to-list rule as the make dialog, applied to DanePolaczenia.listaModeli, which
     * holds the models of the last make fetched.
     */
    private void pokazListeModeli(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(R.string.pick_model);
    	String items [] = NaszeMetody.listaModeliString();
    	builder.setItems(items, new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int item) {
    	    	btnModel.setText(DanePolaczenia.listaModeli.get(item).model);
    	    	wybranyModel = Integer.valueOf(DanePolaczenia.listaModeli.get(item).idModel);
    	    }
    	});
    	AlertDialog dialog = builder.create();
    	dialog.show();
    }
    
    private void pokazListeNadwozie(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(R.string.pick_nadwozie);
    	String items [] = NaszeMetody.listaNadwoziaString();
    	builder.setItems(items, new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int item) {
    	    	wybraneNadwozie = item;
    	    	btnNadwozie.setText(DanePolaczenia.listaNadwozia.get(item).nadwozie);
    	    	// What the submit sends as nadwozie is the parsed idNadwozie from the list, not
    	    	// the dialog position.
    	    	wybraneNadwozie = Integer.valueOf(DanePolaczenia.listaNadwozia.get(item).idNadwozie);
    	    }
    	});
    	AlertDialog dialog = builder.create();
    	dialog.show();
    }
    
	/**
	 * Loads the make list off the UI thread, then shows the make dialog from the shared list on
	 * success.
	 */
	class Marka extends AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse>{
		public Marka(FragmentActivity parent) {
			super(parent);
		}

		@Override
		public BaseResponse DoBackgroundWork(RestInputParams... params) throws Exception {
 			// The returned value is always null and is not read; the dialog reads DanePolaczenia's
 			// list instead.
 			DanePolaczenia.pobierzMarke(params);
 			return null;
		}

		@Override
		public void HandleException(Exception e) {
			// String.valueOf turns a null exception message into the text "null" rather than
			// failing.
			NaszeMetody.ShowMessageBlad(String.valueOf(e.getMessage()));			
		}

		@Override
		public void HandleCorrectResult(BaseResponse result) {
			pokazListeMarek();			
		}    
	}
	
	/**
	 * Fetches models for the make id passed in params and then shows the model dialog; errors are
	 * reported the same way as for makes.
	 */
	class Model extends AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse>{
		public Model(FragmentActivity parent) {
			super(parent);
		}

		@Override
		public BaseResponse DoBackgroundWork(RestInputParams... params) throws Exception {
 			DanePolaczenia.pobierzModele(params);
 			return null;
		}

		@Override
		public void HandleException(Exception e) {
			NaszeMetody.ShowMessageBlad(String.valueOf(e.getMessage()));			
		}

		@Override
		public void HandleCorrectResult(BaseResponse result) {
			pokazListeModeli();			
		}    
	}
	
	/**
	 * Loads the body type list once and then shows its dialog; later taps reuse the cached list
	 * without this task.
	 */
	class Nadwozie extends AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse>{
		public Nadwozie(FragmentActivity parent) {
			super(parent);
		}

		@Override
		public BaseResponse DoBackgroundWork(RestInputParams... params) throws Exception {
 			DanePolaczenia.pobierzNadwozia(params);
 			return null;
		}

		@Override
		public void HandleException(Exception e) {
			NaszeMetody.ShowMessageBlad(String.valueOf(e.getMessage()));			
		}

		@Override
		public void HandleCorrectResult(BaseResponse result) {
			pokazListeNadwozie();			
		}    
	}
	
	/**
	 * Sends the collected report parameters; nothing from the response is used, and success only
	 * moves on.
	 */
	class WyslijZgloszenie extends AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse>{
		public WyslijZgloszenie(FragmentActivity parent) {
			super(parent);
		}

		@Override
		public BaseResponse DoBackgroundWork(RestInputParams... params) throws Exception {
 			DanePolaczenia.wyslijZgloszenie(params);
 			return null;
		}

		@Override
		public void HandleException(Exception e) {
			NaszeMetody.ShowMessageBlad(String.valueOf(e.getMessage()));			
		}

		@Override
		public void HandleCorrectResult(BaseResponse result) {
			// Only reached after the send returned without an exception, so step 2 opens only for
			// a report the call accepted.
			Intent i = new Intent(getApplicationContext(), ZgloszenieKrok2Activity.class);
		    startActivity(i);
		}    
	}
}

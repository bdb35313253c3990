/*
 * Edits an existing report held in DanePolaczenia.edycjaZgloszenie. onCreate fills the form and
 * the make, model and body buttons from that report. The three picker listeners fetch their lists
 * in inner AsyncTask subclasses when needed, and each task's success handler opens the matching
 * chooser dialog. The dialogs store the chosen ids in wybranaMarka, wybranyModel and
 * wybraneNadwozie, where -1 means nothing is chosen. onDalejClick packs the form into
 * RestInputParams and sends it with WyslijEdycjaZgloszenie, which returns to MainActivity on
 * success.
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
import android.widget.Switch;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.apache.http.message.BasicNameValuePair;

import pl.norlavo.connection.AsyncTaskWithWaiterAndException;
import pl.norlavo.connection.BaseResponse;
import pl.norlavo.connection.LocationGetter;
import pl.norlavo.connection.RestInputParams;
import pl.norlavo.data.DanePolaczenia;
import pl.norlavo.data.NaszeMetody;

public class EdycjaZgloszeniaActivity extends BaseActivityWithRestart {

	EditText etOpis, etTelefon, etTablice;
	
	CheckBox cbNaklejka;
	Button btnMarka, btnModel, btnNadwozie;
	
	Location location;
	
	Switch switchZdjecia;
	
	/**
	 * Sends nothing unless the phone text is longer than 8 characters: "12345678" (8) shows
	 * pop_tel, while "123456789" (9) goes through. Unchosen ids are sent as the string "-1". The
	 * coordinates, id and city always come from edycjaZgloszenie, not from the form.
	 */
	public View.OnClickListener onDalejClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			String opis = etOpis.getText().toString();
			String telefon = etTelefon.getText().toString();
			String rejestracja = etTablice.getText().toString();
			
			
			
			if (etTelefon.getText().toString().length()>8)
			{
				
			
			
			RestInputParams nameValuePairs = new RestInputParams();
			
			
	        nameValuePairs.add(new BasicNameValuePair("opis",opis));
	        nameValuePairs.add(new BasicNameValuePair("marka",String.valueOf(wybranaMarka)));
	        nameValuePairs.add(new BasicNameValuePair("model",String.valueOf(wybranyModel)));
	        nameValuePairs.add(new BasicNameValuePair("nadwozie",String.valueOf(wybraneNadwozie)));
	        // The server receives the sticker flag as "1" or "0", never as a boolean string.
	        if (cbNaklejka.isChecked())
	        {
	        	nameValuePairs.add(new BasicNameValuePair("naklejka","1"));
	        }
	        else
	        {
	        	nameValuePairs.add(new BasicNameValuePair("naklejka","0"));
	        }
	        nameValuePairs.add(new BasicNameValuePair("rejestracja",rejestracja));
	        nameValuePairs.add(new BasicNameValuePair("telefon",telefon));
	        nameValuePairs.add(new BasicNameValuePair("lat",String.valueOf(DanePolaczenia.edycjaZgloszenie.lat)));
	        nameValuePairs.add(new BasicNameValuePair("lng",String.valueOf(DanePolaczenia.edycjaZgloszenie.lng)));
	        
	        nameValuePairs.add(new BasicNameValuePair("id",DanePolaczenia.edycjaZgloszenie.idZgloszenia));
	        nameValuePairs.add(new BasicNameValuePair("miasto",DanePolaczenia.edycjaZgloszenie.miasto));
	        
	        // When the switch is on, the five photos from the logged-in user's profile replace the
	        // report's own. When it is off, the report's current photos are sent back. Both paths
	        // pass each value through wytnijAdresZdjecia first.
	        if (switchZdjecia.isChecked())
	        {
	        	nameValuePairs.add(new BasicNameValuePair("zdj1",NaszeMetody.wytnijAdresZdjecia(DanePolaczenia.uzytkownik.zdj1)));
	        	nameValuePairs.add(new BasicNameValuePair("zdj2",NaszeMetody.wytnijAdresZdjecia(DanePolaczenia.uzytkownik.zdj2)));
	        	nameValuePairs.add(new BasicNameValuePair("zdj3",NaszeMetody.wytnijAdresZdjecia(DanePolaczenia.uzytkownik.zdj3)));
	        	nameValuePairs.add(new BasicNameValuePair("zdj4",NaszeMetody.wytnijAdresZdjecia(DanePolaczenia.uzytkownik.zdj4)));
	        	nameValuePairs.add(new BasicNameValuePair("zdj5",NaszeMetody.wytnijAdresZdjecia(DanePolaczenia.uzytkownik.zdj5)));	
	        	
	        }
	        else
	        {
	        	nameValuePairs.add(new BasicNameValuePair("zdj1",NaszeMetody.wytnijAdresZdjecia(DanePolaczenia.edycjaZgloszenie.zdj1)));
	        	nameValuePairs.add(new BasicNameValuePair("zdj2",NaszeMetody.wytnijAdresZdjecia(DanePolaczenia.edycjaZgloszenie.zdj2)));
	        	nameValuePairs.add(new BasicNameValuePair("zdj3",NaszeMetody.wytnijAdresZdjecia(DanePolaczenia.edycjaZgloszenie.zdj3)));
	        	nameValuePairs.add(new BasicNameValuePair("zdj4",NaszeMetody.wytnijAdresZdjecia(DanePolaczenia.edycjaZgloszenie.zdj4)));
	        	nameValuePairs.add(new BasicNameValuePair("zdj5",NaszeMetody.wytnijAdresZdjecia(DanePolaczenia.edycjaZgloszenie.zdj5)));	
	        }
	        
			
			// The network call runs off the UI thread; the success and error handling is in
			// WyslijEdycjaZgloszenie.
			WyslijEdycjaZgloszenie Wyslij = new WyslijEdycjaZgloszenie(EdycjaZgloszeniaActivity.this);
			Wyslij.execute(nameValuePairs);

			}
			else
			{
				NaszeMetody.ShowMessage(R.string.pop_tel);
			}
			
			
			
		}
	};

	
	/**
	 * The make list is fetched only while DanePolaczenia.listaMarek is null; after that each click
	 * reuses it directly. After a fetch, Marka.HandleCorrectResult opens the same dialog.
	 */
	public View.OnClickListener onPickMarkaClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			if(DanePolaczenia.listaMarek==null)
			{
				RestInputParams nameValuePairs = new RestInputParams();
				Marka PobierzMarke = new Marka(EdycjaZgloszeniaActivity.this);
				PobierzMarke.execute(nameValuePairs);
			}
			else
			{
				pokazListeMarek();
			}
			
			
			
		}
	};
	
	/**
	 * Holds the chosen make id, or -1 if none is chosen. It is set from edycjaZgloszenie.nmarka in
	 * onCreate or from the make dialog, and it gates the model picker.
	 */
	public int wybranaMarka = -1;
	
	/**
	 * Models depend on the make, so they are fetched again on every click with id = wybranaMarka
	 * and are never cached here. With no make chosen, the click only shows a hint.
	 */
	public View.OnClickListener onPickModelClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			if (wybranaMarka == -1)
			{
				otworzKomunikatModel();
			}
			else
			{
				
			
			
			RestInputParams nameValuePairs = new RestInputParams();
			
			
	        nameValuePairs.add(new BasicNameValuePair("id",String.valueOf(wybranaMarka)));
	        
			Model PobierzModeleOdbierz = new Model(EdycjaZgloszeniaActivity.this);
			PobierzModeleOdbierz.execute(nameValuePairs);
			
			}
			
		}
	};

	public int wybranyModel = -1;
	
	/**
	 * Body types are cached in DanePolaczenia.listaNadwozia, in the same way as makes.
	 */
	public View.OnClickListener onPickNadwoziaClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {

			if(DanePolaczenia.listaNadwozia==null)
			{
				RestInputParams nameValuePairs = new RestInputParams();
				Nadwozie PobierzNadwozia = new Nadwozie(EdycjaZgloszeniaActivity.this);
				PobierzNadwozia.execute(nameValuePairs);
			}
			else
			{
				pokazListeNadwozie();
			}
				
			
		}
	};

	public int wybraneNadwozie = -1;
	
	/**
	 * All view lookup and listener setup runs only when isRestarting is false. Otherwise only the
	 * layout is set.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edycja_zgloszenia);
		
		if (isRestarting == false)
		{
		
		// Keeps the soft keyboard closed when the form opens, although it has text fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		
		
		
		
		etOpis = (EditText) findViewById(R.id.etOpis);
		etTelefon = (EditText) findViewById(R.id.etTelefon);
		etTablice = (EditText) findViewById(R.id.etTablice);
		cbNaklejka = (CheckBox) findViewById(R.id.cbNaklejka);
		
		// Only the value 1 checks the box; any other value leaves it unchecked.
		if (DanePolaczenia.edycjaZgloszenie.naklejka==1)
		{
			cbNaklejka.setChecked(true);
		}
		
		
		etOpis.setText(DanePolaczenia.edycjaZgloszenie.opis);
		etTablice.setText(DanePolaczenia.edycjaZgloszenie.rejestracja);
		etTelefon.setText(DanePolaczenia.edycjaZgloszenie.telefon);
		
		
		btnMarka = (Button) findViewById(R.id.btnMarka);
		btnMarka.setOnClickListener(onPickMarkaClick);

		btnModel = (Button) findViewById(R.id.btnModel);
		btnModel.setOnClickListener(onPickModelClick);
		
		btnNadwozie = (Button) findViewById(R.id.btnNadwozie);
		btnNadwozie.setOnClickListener(onPickNadwoziaClick);
        
		location =  LocationGetter.GetCurrentBestLocation();
		
		 Button btnDalej = (Button) findViewById(R.id.btnDalej);
		 btnDalej.setOnClickListener(onDalejClick);
		 
		 
			// Each stored id is parsed with Integer.valueOf, so a non-numeric string throws
			// NumberFormatException here. The button shows the matching name field, not the id.
			if (NaszeMetody.NotEmpty(DanePolaczenia.edycjaZgloszenie.nmarka))
			{
				wybranaMarka = Integer.valueOf(DanePolaczenia.edycjaZgloszenie.nmarka);
				btnMarka.setText(DanePolaczenia.edycjaZgloszenie.marka);
			}
			
			if (NaszeMetody.NotEmpty(DanePolaczenia.edycjaZgloszenie.nmodel))
			{
				wybranyModel = Integer.valueOf(DanePolaczenia.edycjaZgloszenie.nmodel);
				btnModel.setText(DanePolaczenia.edycjaZgloszenie.model);
			}
			
			if (NaszeMetody.NotEmpty(DanePolaczenia.edycjaZgloszenie.nnadwozie))
			{
				wybraneNadwozie = Integer.valueOf(DanePolaczenia.edycjaZgloszenie.nnadwozie);
				btnNadwozie.setText(DanePolaczenia.edycjaZgloszenie.nadwozie);
			}

			
			if (NaszeMetody.NotEmpty(DanePolaczenia.edycjaZgloszenie.rejestracja))
			{
				etTablice.setText(DanePolaczenia.edycjaZgloszenie.rejestracja);
			}

			if (NaszeMetody.NotEmpty(DanePolaczenia.edycjaZgloszenie.telefon))
			{
				etTelefon.setText(DanePolaczenia.edycjaZgloszenie.telefon);
			}
			
			
			Button btnEdytujWspol = (Button) findViewById(R.id.btnEdytujWspol);
			
			// Opens MapaEdycjaActivity on top of this screen, so this form stays in the back
			// stack.
			btnEdytujWspol.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getApplicationContext(), MapaEdycjaActivity.class);
			        startActivity(i);
					
				}
			});
			
			// Read only when Dalej is clicked, to choose which photo set is sent.
			switchZdjecia = (Switch) findViewById(R.id.switchZdjecia);
			
			
			
			
			
			  // getTracker is called only for its side effect; the tracker it returns is
			  // discarded.
			  CarApp application = (CarApp) getApplication();
		      application.getTracker(CarApp.TrackerName.APP_TRACKER); 
		
		}
		 

	    
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Analytics start and stop are paired in onStart and onStop so the screen's visible time
		// is reported.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	 
	@Override
	protected void onStop() {
		super.onStop();
		
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
	
	/**
	 * The dialog shows listaMarekString but resolves the tapped index against listaMarek, so both
	 * must be in the same order. For example, tapping row 2 reads listaMarek.get(2).
	 */
	private void pokazListeMarek()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.pick_marka);
		final String[] marki = NaszeMetody.listaMarekString();
		builder.setItems(marki, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	btnMarka.setText(DanePolaczenia.listaMarek.get(item).marka);
		    	int marka = Integer.valueOf(DanePolaczenia.listaMarek.get(item).idMarka);
		    	// A model belongs to its make, so another make clears the chosen model.
		    	if (marka != wybranaMarka)
		    	{
		    		wybranyModel = -1;
		    		btnModel.setText(R.string.pick_model);
		    	}
		    	wybranaMarka = marka;
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Shown when the model picker is used before a make is chosen; OK just dismisses it.
	 */
	public void otworzKomunikatModel()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.najpierw_marka)
		       .setTitle(R.string.pick_model);
		
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		        dialog.dismiss();
		    }
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();		
		
	}
	
	/**
	 * As with makes, the tapped index is looked up in listaModeli, so it must match the order of
	 * listaModeliString.
	 */
	private void pokazListeModeli()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.pick_model);
		final String[] modele = NaszeMetody.listaModeliString();
		builder.setItems(modele, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	btnModel.setText(DanePolaczenia.listaModeli.get(item).model);
		    	wybranyModel = Integer.valueOf(DanePolaczenia.listaModeli.get(item).idModel);

		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void pokazListeNadwozie()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.pick_nadwozie);
		final String[] nadwozia = NaszeMetody.listaNadwoziaString();
		builder.setItems(nadwozia, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	wybraneNadwozie= item;
		    	btnNadwozie.setText(DanePolaczenia.listaNadwozia.get(item).nadwozie);
		    	// The stored value is the id from idNadwozie, which replaces the row index
		    	// assigned two lines above.
		    	wybraneNadwozie= Integer.valueOf(DanePolaczenia.listaNadwozia.get(item).idNadwozie);
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	
	/**
	 * Runs pobierzMarke in the background and returns null. The success handler ignores the result
	 * and shows the dialog from the shared list. HandleException shows the message, which becomes
	 * "null" through String.valueOf when the exception has no message.
	 */
	class Marka extends AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse> {

		public Marka(FragmentActivity parent) {
			super(parent);
		}

		@Override
		public BaseResponse DoBackgroundWork(RestInputParams... params)  throws Exception {

			DanePolaczenia.pobierzMarke(params);

			return null;
		}

		@Override
		public void HandleException(Exception e) {
			NaszeMetody.ShowMessageBlad(String.valueOf(e.getMessage()));
		}

		@Override
		public void HandleCorrectResult(BaseResponse result) {

			pokazListeMarek();

		}

	}
	
	
	/**
	 * Fetches models for the make id in params, then shows the model dialog; errors are reported
	 * as in Marka.
	 */
	class Model extends AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse> {

		public Model(FragmentActivity parent) {
			super(parent);
		}

		@Override
		public BaseResponse DoBackgroundWork(RestInputParams... params)  throws Exception {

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
	 * Fetches body types, then shows the body dialog; errors are reported as in Marka.
	 */
	class Nadwozie extends AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse> {

		public Nadwozie(FragmentActivity parent) {
			super(parent);
		}

		@Override
		public BaseResponse DoBackgroundWork(RestInputParams... params)  throws Exception {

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
	 * Submits the edited report. On success it shows update_ok and starts MainActivity with
	 * CLEAR_TOP, so activities above an existing MainActivity in the task are closed.
	 */
	class WyslijEdycjaZgloszenie extends AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse> {

		public WyslijEdycjaZgloszenie(FragmentActivity parent) {
			super(parent);
		}

		@Override
		public BaseResponse DoBackgroundWork(RestInputParams... params)  throws Exception {

			DanePolaczenia.pobierzEdycjaZgloszenia(params);

			return null;
		}

		@Override
		public void HandleException(Exception e) {
			NaszeMetody.ShowMessageBlad(String.valueOf(e.getMessage()));
		}

		@Override
		public void HandleCorrectResult(BaseResponse result) {

			Toast.makeText(getApplicationContext(), R.string.update_ok, Toast.LENGTH_SHORT).show();
			
			Intent i = new Intent(getApplicationContext(), MainActivity.class);
		    
			 i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				      Intent.FLAG_ACTIVITY_CLEAR_TOP);
			 
		    startActivity(i);

		}

	}

}

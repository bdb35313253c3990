/*
 * Shows and edits the signed-in user's account: login, phone, plate, location, car make, model and
 * body type, car photo, and the OC and inspection (przeglad) dates. onCreate fills the views from
 * the cached user in DanePolaczenia.uzytkownik and wires click listeners. Each server action runs
 * in a nested async task whose HandleCorrectResult opens the next dialog or screen. Make, model
 * and body lists are loaded into static DanePolaczenia lists and shown in item dialogs. Those
 * dialogs record the chosen ids in wybranaMarka, wybranyModel and wybraneNadwozie, which the
 * update request sends. Date picks go through the static DatePickerFragment, which writes to the
 * static date buttons and calls back aktualizacjaOcPrzeglad.
 */
package pl.norlavo.carpatrol;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.http.message.BasicNameValuePair;

import pl.norlavo.connection.AsyncTaskWithExceptionHandler;
import pl.norlavo.connection.AsyncTaskWithWaiterAndException;
import pl.norlavo.connection.BaseResponse;
import pl.norlavo.connection.RestInputParams;
import pl.norlavo.data.DanePolaczenia;
import pl.norlavo.data.NaszeMetody;

/**
 * EKRAN KONTA UŻYTKOWNIKA
 * */
@SuppressLint("SimpleDateFormat")
public class MojeKontoActivity extends BaseActivityWithRestart {

	Button txtLogin;
	/**
	 * These are static because the static nested DatePickerFragment writes the picked date into
	 * them directly. The plain buttons show the date itself; the ones ending in "a" show the
	 * result of NaszeMetody.wyliczRozniceDat for that date.
	 */
	static Button btnDataKarnePunkty, btnDatePrzeglad, btnDateOC, btnDateOCa, btnDatePrzeglada;
	Button btnMarka, btnModel, btnNadwozie;
	ImageView ivZdjecieSamochodu;
	Drawable img;
	Button btnPunktyKarne, btnZmienHaslo;
	Button btnDodajZdjecie;
	
	EditText etTelefon, etTablice, etLokalizacja;
		   
	/**
	 * Rebuilt on every onResume before the car photo is loaded.
	 */
	private DisplayImageOptions options;

      
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moje_konto);
        
        // When isRestarting is set, every view lookup and listener below is skipped and the view
        // fields stay null; onResume checks btnPunktyKarne for null for this reason.
        if(!isRestarting) {
			
        	// Keeps the soft keyboard closed when the screen opens, even though it contains
        	// EditTexts.
        	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        
	        txtLogin = (Button)findViewById(R.id.txtLogin);
	        TextView tvOC = (TextView)findViewById(R.id.tvOC);
	        TextView tvPrzeglad = (TextView)findViewById(R.id.tvPrzeglad);
	        
	        btnZmienHaslo = (Button)findViewById(R.id.btnZmienHaslo);
	        btnZmienHaslo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {					
					zmianaHaslaBox();					
				}
			});
	        
	        etTelefon = (EditText)findViewById(R.id.etTelefon);
	        etTablice = (EditText)findViewById(R.id.etTablice);
	        etLokalizacja = (EditText)findViewById(R.id.etLokalizacja);
	        
			// DanePolaczenia.uzytkownik is used here without a null check, so it must already be
			// loaded before this screen starts.
			txtLogin.setText(DanePolaczenia.uzytkownik.login);
			etTelefon.setText(DanePolaczenia.uzytkownik.telefon);
			etLokalizacja.setText(DanePolaczenia.uzytkownik.lokalizacja);
			etTablice.setText(DanePolaczenia.uzytkownik.rejestracja);
					
			// The ids are cached as strings and parsed only when non-empty. Otherwise wybranaMarka
			// keeps -1 and the other two keep 0. A value that is not a decimal integer makes
			// Integer.valueOf throw NumberFormatException.
			if (NaszeMetody.NotEmpty(DanePolaczenia.uzytkownik.nmarka))
				wybranaMarka = Integer.valueOf(DanePolaczenia.uzytkownik.nmarka);
			
			if (NaszeMetody.NotEmpty(DanePolaczenia.uzytkownik.nmodel))
				wybranyModel = Integer.valueOf(DanePolaczenia.uzytkownik.nmodel);
					
			if (NaszeMetody.NotEmpty(DanePolaczenia.uzytkownik.nnadwozie))
				wybraneNadwozie = Integer.valueOf(DanePolaczenia.uzytkownik.nnadwozie);
						
			Button btnUpdate = (Button)findViewById(R.id.btnUpdate);
			btnUpdate.setOnClickListener(onUpdateClick);
	        
	        btnMarka = (Button)findViewById(R.id.btnMarka);
	        
			btnMarka.setText(DanePolaczenia.uzytkownik.marka);
									
			// Outside Polish, an item with id 1 shows the fixed label "Others" instead of the
			// cached name; the same rule is applied to model and body type below.
			if (!NaszeMetody.czyJezykPolski() && wybranaMarka == 1)
				btnMarka.setText("Others");
			
	        btnMarka.setOnClickListener(onPickMarkaClick);
						
	        btnModel = (Button)findViewById(R.id.btnModel);
					         
	        btnModel.setText(DanePolaczenia.uzytkownik.model);
	        
	        if (!NaszeMetody.czyJezykPolski() && wybranyModel == 1)
				btnModel.setText("Others");
	        
	        btnModel.setOnClickListener(onPickModelClick);			
	        
	        btnNadwozie = (Button)findViewById(R.id.btnNadwozie);
	        btnNadwozie.setText(DanePolaczenia.uzytkownik.nadwozie);
	        
	        if (!NaszeMetody.czyJezykPolski() && wybraneNadwozie == 1)
				btnNadwozie.setText("Others");
						
	        btnNadwozie.setOnClickListener(onPickNadwoziaClick);
	        	            		
			btnDatePrzeglada = (Button)findViewById(R.id.btnDatePrzeglada);        
	        btnDatePrzeglad = (Button)findViewById(R.id.btnDatePrzeglad);
	        
			// A stored date counts only when it is non-empty and differs from
			// DanePolaczenia.blednaDataOcPrzeglad. Otherwise the button shows a prompt to set it
			// and the caption above it is hidden.
			if (NaszeMetody.NotEmpty(DanePolaczenia.uzytkownik.przeglad) && !DanePolaczenia.uzytkownik.przeglad.equals(DanePolaczenia.blednaDataOcPrzeglad)) {
				btnDatePrzeglad.setText(DanePolaczenia.uzytkownik.przeglad);	
			} else {				
				btnDatePrzeglad.setText(getString(R.string.ustaw_przeglad_short));	
				tvPrzeglad.setVisibility(View.GONE);
			}
			
			// Both buttons of a pair open the same date picker.
			btnDatePrzeglada.setOnClickListener(onPrzegladClick);
			btnDatePrzeglad.setOnClickListener(onPrzegladClick);
			
	        btnDateOC = (Button)findViewById(R.id.btnDateOC);
	        btnDateOCa = (Button)findViewById(R.id.btnDateOCa);
	        
			if (NaszeMetody.NotEmpty(DanePolaczenia.uzytkownik.oc) && !DanePolaczenia.uzytkownik.oc.equals(DanePolaczenia.blednaDataOcPrzeglad)) {	
				btnDateOC.setText(DanePolaczenia.uzytkownik.oc);				
			} else {
				btnDateOC.setText(getString(R.string.ustaw_oc_short));
				tvOC.setVisibility(View.GONE);
			}	
			
			btnDateOCa.setOnClickListener(onOcClick);
			btnDateOC.setOnClickListener(onOcClick);
	        			
			Button btnGoToRegulamin = (Button)findViewById(R.id.btnGoToRegulamin);
			// An UnderlineSpan over the whole text, from 0 to length, makes the button read like a
			// link; flag 0 takes the default span behaviour.
			SpannableString content = new SpannableString(getString(R.string.czytaj_reg));
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);			
			btnGoToRegulamin.setText(content);			
			btnGoToRegulamin.setOnClickListener(onRegulaminClick);
			
			ivZdjecieSamochodu = (ImageView)findViewById(R.id.ivZdjecieSamochodu);
			ivZdjecieSamochodu.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// A user is treated as non-premium when MainActivity.mIsPremium2 is false and
					// isPremium is null or does not parse to 1. For example, isPremium "1" opens
					// MiniGalleryActivity, and null opens DodajZdjecieActivity with the extra
					// "mojekonto" set to true. A non-numeric isPremium throws
					// NumberFormatException.
					if (!MainActivity.mIsPremium2 && (DanePolaczenia.uzytkownik.isPremium == null || Integer.valueOf(DanePolaczenia.uzytkownik.isPremium) != 1)) {
						Intent i = new Intent(getApplicationContext(), DodajZdjecieActivity.class);
						i.putExtra("mojekonto", true);
						startActivity(i);
					} else {
						Intent i = new Intent(getApplicationContext(), MiniGalleryActivity.class);
						startActivity(i);
					}
					
					
				}
			});
			
			btnPunktyKarne = (Button)findViewById(R.id.btnPunktyKarne);
			btnPunktyKarne.setOnClickListener(onPunktyKarneClick);
			
			// The second button of each pair shows the date difference for the stored date, using
			// the same validity test as above, or the short "set" prompt.
			if (NaszeMetody.NotEmpty(DanePolaczenia.uzytkownik.oc) && !DanePolaczenia.uzytkownik.oc.equals(DanePolaczenia.blednaDataOcPrzeglad))
				btnDateOCa.setText(NaszeMetody.wyliczRozniceDat(DanePolaczenia.uzytkownik.oc));
			else
				btnDateOCa.setText(getString(R.string.ustaw));
			
			if (NaszeMetody.NotEmpty(DanePolaczenia.uzytkownik.przeglad) && !DanePolaczenia.uzytkownik.przeglad.equals(DanePolaczenia.blednaDataOcPrzeglad))
				btnDatePrzeglada.setText(NaszeMetody.wyliczRozniceDat(DanePolaczenia.uzytkownik.przeglad));
			else
				btnDatePrzeglada.setText(getString(R.string.ustaw));
			
			// This runs in onCreate, so it comes before onStart reports the activity to Google
			// Analytics.
			CarApp carapp = (CarApp) getApplication();				
			carapp.getTracker(CarApp.TrackerName.APP_TRACKER);
		}
	  
    }

	// uzywamy Google analytics do analizy statystyk urzytkownika
    @Override
	protected void onStart() {
		// reportActivityStart here and reportActivityStop in onStop must stay paired, so that time
		// on this screen is measured between them.
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	
	@Override
	public void onBackPressed() {
		// super is not called, so the default back handling never runs. Back always starts
		// MainActivity instead.
		Intent i = new Intent(getApplicationContext(), MainActivity.class);
		startActivity(i);
	}

	public void zmianaHaslaBox() {
        // Confirming sends only the user id to the server; no new password is typed on this
        // screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_change_pass)
               .setTitle(R.string.dialog_change_title);
               
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   RestInputParams nameValuePairs = new RestInputParams();
             			
             			nameValuePairs.add(new BasicNameValuePair("id", DanePolaczenia.uzytkownik.idUser));
             			
             			// The activity is passed as the parent of the waiter task, and a toast
             			// reports success when the task finishes.
             			new WyslijZmianaHasla(MojeKontoActivity.this).execute(nameValuePairs);
                   }
               });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {               
            	dialog.dismiss();
            }
        });
        
        AlertDialog dialog = builder.create();
        dialog.show();    	
    }	
	
	@Override
	public void onResume() {
	    super.onResume();
	    // btnPunktyKarne is null only when onCreate skipped setup while restarting; then nothing
	    // is refreshed.
	    if (btnPunktyKarne != null) {
	    	// The label is recomputed on every resume, so it is current again whenever the user
	    	// comes back from another screen.
	    	btnPunktyKarne.setText(NaszeMetody.wyliczPunktyKarne());
	    	
	    	if (DanePolaczenia.uzytkownik!=null) {
	    		// An empty photoUrl or a failed load both show img_puste. RGB_565 uses 2 bytes per
	    		// pixel instead of 4, and considerExifParams applies the EXIF orientation of the
	    		// image.
	    		options = new DisplayImageOptions.Builder()
	            .showImageForEmptyUri(R.drawable.img_puste)
	    		.showImageOnFail(R.drawable.img_puste)
	    		.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
	    		.build();
	    		
	    		// Because this runs on each resume, a changed photoUrl appears once the user
	    		// returns to this screen.
	    		ImageLoader.getInstance().displayImage(DanePolaczenia.uzytkownik.photoUrl, ivZdjecieSamochodu, options);				
	    	}
	    }
	}
	
	
	public boolean dlugoscTelefonu(String telefon) {
		if (telefon.length() < 1 || telefon.length() > 8)
			return true;
		else
			return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.moje_konto, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}
	

	/**
	 * These are set in onCreate and by the model and body list dialogs, and they stay 0 until
	 * then.
	 */
	public int wybranyModel, wybraneNadwozie;
	
   //obsluga przycisku
   public View.OnClickListener onOcClick = new View.OnClickListener() {
    	public void onClick(View v) {
    		    		
			// num 1 tells DatePickerFragment the pick is for OC. Arguments set with setArguments
			// are kept when the framework recreates the fragment, unlike constructor fields.
			DialogFragment newFragment = new DatePickerFragment();

			Bundle args = new Bundle();
			args.putInt("num", 1);
			newFragment.setArguments(args);
    		    		   	
    		newFragment.show(getSupportFragmentManager(), "datePicker");
    		
    	}
   };

	
	/**
	 * Same as onOcClick, but num 2 routes the picked date to the inspection (przeglad) buttons.
	 */
	public View.OnClickListener onPrzegladClick = new View.OnClickListener() {
    	public void onClick(View v) {
			
    		DialogFragment newFragment = new DatePickerFragment();

			Bundle args = new Bundle();
			args.putInt("num", 2);
			newFragment.setArguments(args);
			
    		newFragment.show(getSupportFragmentManager(), "datePicker");
    		
    	}
	};
   
   
   //obsluga przycisku
   public View.OnClickListener onPunktyKarneClick = new View.OnClickListener() {
    	public void onClick(View v) {
  		
			// The penalty-point data is fetched first; PunktyKarneActivity opens only after the
			// fetch succeeds.
			RestInputParams nameValuePairs = new RestInputParams();
			nameValuePairs.add(new BasicNameValuePair("id",DanePolaczenia.uzytkownik.idUser));
			
			new PunktyKarnePobierz(MojeKontoActivity.this).execute(nameValuePairs);
    	  	
    	 }
    };	
       
    public View.OnClickListener onUpdateClick = new View.OnClickListener() {
    	public void onClick(View v) {
    		
    		// The OC and inspection dates are read back from the button labels, which are the only
    		// place the screen keeps them after a pick.
    		String rejestracja = etTablice.getText().toString();
    		String oc = btnDateOC.getText().toString();
    		String przeglad = btnDatePrzeglad.getText().toString();
    		String telefon = etTelefon.getText().toString();
    		String lokalizacja = etLokalizacja.getText().toString();
    		
    		//weryfikacja danych
    		
    		if (dlugoscTelefonu(telefon)) {    		
    			
    			Log.d("DAREK", "dlugosc " + String.valueOf(telefon.length()));
    			
    			//aktualizujemy dane konta
    	    	RestInputParams nameValuePairs = new RestInputParams();
    			// The ids go out as decimal strings. A make that was never chosen is sent as "-1",
    			// and an unset model or body type as "0".
    			nameValuePairs.add(new BasicNameValuePair("marka",String.valueOf(wybranaMarka)));
    			nameValuePairs.add(new BasicNameValuePair("model",String.valueOf(wybranyModel)));
    			nameValuePairs.add(new BasicNameValuePair("nadwozie",String.valueOf(wybraneNadwozie)));
    			nameValuePairs.add(new BasicNameValuePair("rejestracja",rejestracja));
    			nameValuePairs.add(new BasicNameValuePair("telefon",telefon));
    			nameValuePairs.add(new BasicNameValuePair("lokalizacja",lokalizacja));
    			nameValuePairs.add(new BasicNameValuePair("oc",oc));
    			nameValuePairs.add(new BasicNameValuePair("przeglad",przeglad));
    						
    			// On success the task only shows a message; DanePolaczenia.uzytkownik is not
    			// updated from these fields here.
    			new AktualizacjaDanych(MojeKontoActivity.this).execute(nameValuePairs);
    			
    		} else {
    			NaszeMetody.ShowMessage(R.string.must_telefon);
    		}
    	}
    };


    public View.OnClickListener onPickMarkaClick = new View.OnClickListener() {
    	public void onClick(View v) {
    		
    		// The make list is cached in DanePolaczenia.listaMarek. It is fetched only while that
    		// list is null, and the Marka task then opens the list dialog itself.
    		if (DanePolaczenia.listaMarek == null) {
		    			
    			RestInputParams nameValuePairs = new RestInputParams();
				
				new Marka(MojeKontoActivity.this).execute(nameValuePairs);
				
			}
    		else
    			pokazListeMarek();    		
    	}
     };
    
      
    /**
     * -1 marks that no make has been chosen; onPickModelClick checks for it.
     */
    public int wybranaMarka = -1;
    public View.OnClickListener onPickModelClick = new View.OnClickListener() {
     	public void onClick(View v) {
     		  		
     		// Models depend on the make, so without a make the user only gets a prompt to choose
     		// one first.
     		if (wybranaMarka == -1)
     			otworzKomunikatModel();
     		else  { 			
        		//pobieramy liste Modeli
     			RestInputParams nameValuePairs = new RestInputParams();
     			// Unlike makes and body types, models are fetched on every click, because the list
     			// changes with the chosen make.
     			nameValuePairs.add(new BasicNameValuePair("id",String.valueOf(wybranaMarka)));
     			
     			new Model(MojeKontoActivity.this).execute(nameValuePairs);
     			
     		}
     	}
     };
     
     
     public View.OnClickListener onPickNadwoziaClick = new View.OnClickListener() {
     	public void onClick(View v) {
     		     		
     		//pobieranie listy nadwozi
     		if (DanePolaczenia.listaNadwozia == null) {
     			RestInputParams nameValuePairs = new RestInputParams();
     			
     			new Nadwozie(MojeKontoActivity.this).execute(nameValuePairs);
     		}
     		else
     			pokazListeNadwozie();
     	}
     };     

     public View.OnClickListener onRegulaminClick = new View.OnClickListener() {
     	public void onClick(View v) {
     		
     		// The terms are downloaded first; RegulaminActivity opens only after the download
     		// succeeds.
     		RestInputParams nameValuePairs = new RestInputParams();
 			
 			new Regulamin(MojeKontoActivity.this).execute(nameValuePairs);
     	}
     };  
     
    //funkcja wyboru opcji z menu
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    // The home (up) button goes to MainActivity, the same as the back button on this screen.
	    case android.R.id.home:
	    	Intent i = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(i);
	        return true;
	    case R.id.action_notify:
	        ustawieniaNotyfikacji();
	        return true;
	    case R.id.action_sticker:
	    	zakupNaklejke();
	    	return true;
	    default:
            // Items not handled here go to the superclass, which returns false for items it does
            // not handle.
            return super.onOptionsItemSelected(item);
	    }		
	}

	/**
	 * The push settings are downloaded before NotifyActivity opens, so that screen starts with
	 * current values.
	 */
	public void ustawieniaNotyfikacji() {
		
		//wysylamy sprawdzenie danych notyfikacji
		RestInputParams nameValuePairs = new RestInputParams();
		
		new SciagnijUstawieniaPush(MojeKontoActivity.this).execute(nameValuePairs);
		
	}
	
	public void zakupNaklejke() {
				
		// Non-Polish locales get WesprzyjActivity, and Polish gets InfoNaklejkaActivity.
		if (!NaszeMetody.czyJezykPolski()) {
			//inny kraj
			Intent i = new Intent(getApplicationContext(), WesprzyjActivity.class);
			startActivity(i);
			
		} else {
			Intent i = new Intent(getApplicationContext(), InfoNaklejkaActivity.class);
			startActivity(i);
		}		
	}
	
	public void idzDoPremium() {
		
		// This is the same non-premium test as the car-photo click. Only non-premium users are
		// sent to PremiumActivity, and others get a message.
		if (!MainActivity.mIsPremium2 && (DanePolaczenia.uzytkownik.isPremium == null || Integer.valueOf(DanePolaczenia.uzytkownik.isPremium) != 1)) {
			Intent i = new Intent(getApplicationContext(), PremiumActivity.class);
			startActivity(i);
		} else {
			NaszeMetody.ShowMessage(R.string.premium);
		}
	}
	
	private void pokazListeMarek() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.pick_marka);

		// The clicked index is used directly on DanePolaczenia.listaMarek. The strings from
		// listaMarekString must therefore be in the same order and of the same length.
		String[] items = NaszeMetody.listaMarekString();
		
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				
				btnMarka.setText(DanePolaczenia.listaMarek.get(item).marka);
				
				// idMarka is a string and is parsed here; a non-numeric id throws
				// NumberFormatException.
				int marka = Integer.valueOf(DanePolaczenia.listaMarek.get(item).idMarka);
				// A model belongs to its make, so another make clears the chosen model.
				if (marka != wybranaMarka) {
					wybranyModel = 0;
					btnModel.setText("");
				}
				// This is assigned after the comparison, so the comparison above sees the previous
				// make.
				wybranaMarka = marka;
				
			}
		});
				
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	
	public  void otworzKomunikatModel() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.najpierw_marka)
				.setTitle(R.string.pick_model);

		builder.setPositiveButton(R.string.ok,  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void pokazListeModeli() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.pick_model);

		// As with makes, the item index is applied to DanePolaczenia.listaModeli, so both lists
		// must line up.
		String[] items = NaszeMetody.listaModeliString();
		
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				
				btnModel.setText(DanePolaczenia.listaModeli.get(item).model);
				
				// Only the id is stored; the make is not changed when a model is picked.
				wybranyModel = Integer.valueOf(DanePolaczenia.listaModeli.get(item).idModel);
				
			}
		});
				
		AlertDialog dialog = builder.create();
		dialog.show();
    }
    	  	
	private void pokazListeNadwozie() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.pick_nadwozie);

		String[] items = NaszeMetody.listaNadwoziaString();
		
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				
				btnNadwozie.setText(DanePolaczenia.listaNadwozia.get(item).nadwozie);
				// The body-type id is parsed from its string form, like the make and model ids.
				wybraneNadwozie = Integer.valueOf(DanePolaczenia.listaNadwozia.get(item).idNadwozie);		
				
			}
		});
				
		AlertDialog dialog = builder.create();
		dialog.show();
	}		
	
	
	/**
	 * wybor 1 sends the date as "oc" and wybor 2 as "przeglad"; any other value sends nothing.
	 * These two tasks take no parent activity, so no waiter is passed to them.
	 */
	public void aktualizacjaOcPrzeglad(String formattedDate, int wybor) {
	
		
		Log.d("DAREK","poziom3");
		
		RestInputParams nameValuePairs = new RestInputParams();
		
		if (wybor == 1) {
		
			nameValuePairs.add(new BasicNameValuePair("oc",formattedDate));
			
			new AktualizacjaOc().execute(nameValuePairs);
		}
		else if (wybor == 2) {
		
			nameValuePairs.add(new BasicNameValuePair("przeglad",formattedDate));
			
			new AktualizacjaPrzeglad().execute(nameValuePairs);
		}
			
	}

	/**
	 * DoBackgroundWork returns null; the fetched makes reach the UI through
	 * DanePolaczenia.listaMarek, which pokazListeMarek reads after success.
	 */
	class Marka extends AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse> {

		public Marka(FragmentActivity parent) {
			super(parent);
		}

		@Override
		public BaseResponse DoBackgroundWork(RestInputParams... params)
				throws Exception {
			
			DanePolaczenia.pobierzMarke(params);
			
			return null;
		}

		@Override
		public void HandleException(Exception e) {
			// String.valueOf turns a null exception message into the text "null" instead of
			// throwing.
			NaszeMetody.ShowMessageBlad(String.valueOf(e.getMessage()));
		}

		@Override
		public void HandleCorrectResult(BaseResponse result) {
			
			pokazListeMarek();
			
		}
		
	}

	/**
	 * DoBackgroundWork fills DanePolaczenia.listaModeli for the make id in params, and success
	 * shows the model dialog.
	 */
	class Model extends AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse> {

		public Model(FragmentActivity parent) {
			super(parent);
		}

		@Override
		public BaseResponse DoBackgroundWork(RestInputParams... params)
				throws Exception {
			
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
	 * Unlike the waiter tasks, this one has no parent activity.
	 */
	class AktualizacjaOc extends AsyncTaskWithExceptionHandler<RestInputParams, Void, BaseResponse> {
 		
		@Override
		public BaseResponse DoBackgroundWork(RestInputParams... params)
				throws Exception {
			DanePolaczenia.aktualizacjaOc(params);
			
			return null;
		}

		@Override
		public void HandleException(Exception e) {
			NaszeMetody.ShowMessageBlad(String.valueOf(e.getMessage()));
		}

		@Override
		public void HandleCorrectResult(BaseResponse result) {
			NaszeMetody.ShowMessage(R.string.update_ok);
			
			// After success, the cached user's OC date is overwritten with
			// DanePolaczenia.zmienioneOC, so values read later from the user see the new date.
			DanePolaczenia.uzytkownik.oc = DanePolaczenia.zmienioneOC;
		}
		
	}	
	
	
	/**
	 * Mirrors AktualizacjaOc for the inspection date, copying DanePolaczenia.zmienionePrzeglad
	 * into the cached user after success.
	 */
	class AktualizacjaPrzeglad extends AsyncTaskWithExceptionHandler<RestInputParams, Void, BaseResponse> {
 		
		@Override
		public BaseResponse DoBackgroundWork(RestInputParams... params)
				throws Exception {
			DanePolaczenia.aktualizacjaPrzeglad(params);
			
			return null;
		}

		@Override
		public void HandleException(Exception e) {
			NaszeMetody.ShowMessageBlad(String.valueOf(e.getMessage()));
		}

		@Override
		public void HandleCorrectResult(BaseResponse result) {
			NaszeMetody.ShowMessage(R.string.update_ok);
			
			DanePolaczenia.uzytkownik.przeglad = DanePolaczenia.zmienionePrzeglad;
		}
		
	}
	

	/**
	 * Downloads the terms with a waiter shown, then opens RegulaminActivity.
	 */
	class Regulamin extends AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse> {

		public Regulamin(FragmentActivity parent) {
			super(parent);
		}

		@Override
		public BaseResponse DoBackgroundWork(RestInputParams... params)
				throws Exception {
			
			DanePolaczenia.pobierzRegulamin(params);
			
			return null;
		}

		@Override
		public void HandleException(Exception e) {
			NaszeMetody.ShowMessageBlad(String.valueOf(e.getMessage()));
		}

		@Override
		public void HandleCorrectResult(BaseResponse result) {
			
			Intent i = new Intent(getApplicationContext(), RegulaminActivity.class);
			startActivity(i);
			
		}
		
	}	
	
	/**
	 * Downloads the push notification settings, then opens NotifyActivity.
	 */
	class SciagnijUstawieniaPush extends AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse> {

		public SciagnijUstawieniaPush(FragmentActivity parent) {
			super(parent);
		}

		@Override
		public BaseResponse DoBackgroundWork(RestInputParams... params)
				throws Exception {
			
			DanePolaczenia.sciagnijUstawieniaPush(params);
			
			return null;
		}

		@Override
		public void HandleException(Exception e) {
			NaszeMetody.ShowMessageBlad(String.valueOf(e.getMessage()));
		}

		@Override
		public void HandleCorrectResult(BaseResponse result) {
			
			  Intent i = new Intent(getApplicationContext(), NotifyActivity.class);
	          startActivity(i);			
			
		}
		
	}	
	
	/**
	 * Fills DanePolaczenia.listaNadwozia, and success shows the body-type dialog.
	 */
	class Nadwozie extends AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse> {

		public Nadwozie(FragmentActivity parent) {
			super(parent);
		}

		@Override
		public BaseResponse DoBackgroundWork(RestInputParams... params)
				throws Exception {
			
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
	 * Success shows only a toast; the task changes nothing on the screen.
	 */
	class WyslijZmianaHasla extends AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse> {

		public WyslijZmianaHasla(FragmentActivity parent) {
			super(parent);
		}

		@Override
		public BaseResponse DoBackgroundWork(RestInputParams... params)
				throws Exception {
			
			DanePolaczenia.ustawNoweHaslo(params);
			
			return null;
		}

		@Override
		public void HandleException(Exception e) {
			NaszeMetody.ShowMessageBlad(String.valueOf(e.getMessage()));
		}

		@Override
		public void HandleCorrectResult(BaseResponse result) {
			
			//info o nowym haslo
			Toast.makeText(getApplicationContext(), R.string.dialog_change_info, Toast.LENGTH_SHORT).show();
			
		}
		
	}	
	
	/**
	 * Sends the account form built in onUpdateClick, and success shows the update_ok message.
	 */
	class AktualizacjaDanych extends AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse> {
	
		public AktualizacjaDanych(FragmentActivity parent) {
			super(parent);
		}

		@Override
		public BaseResponse DoBackgroundWork(RestInputParams... params)
				throws Exception {
						
			DanePolaczenia.aktualizacjaUzytkownika(params);
			
			return null;
		}

		@Override
		public void HandleException(Exception e) {
			NaszeMetody.ShowMessageBlad(String.valueOf(e.getMessage()));
		}

		@Override
		public void HandleCorrectResult(BaseResponse result) {
			NaszeMetody.ShowMessage(R.string.update_ok);			
		}
		
	}	
	
	/**
	 * Fetches the penalty points, and success opens PunktyKarneActivity.
	 */
	class PunktyKarnePobierz extends AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse> {

		public PunktyKarnePobierz(FragmentActivity parent) {
			super(parent);
		}

		@Override
		public BaseResponse DoBackgroundWork(RestInputParams... params)
				throws Exception {
			
			DanePolaczenia.pobierzPunktyKarne(params);
			
			return null;
		}

		@Override
		public void HandleException(Exception e) {
			NaszeMetody.ShowMessageBlad(String.valueOf(e.getMessage()));
		}

		@Override
		public void HandleCorrectResult(BaseResponse result) {
			
			Intent i = new Intent(getApplicationContext(), PunktyKarneActivity.class);
			startActivity(i);
			
		}		
		
	}

	
	
    /**
     * Declared static so it has no hidden reference to the activity. It reaches the activity
     * through mActivity and the static date buttons instead.
     */
    @SuppressLint("ValidFragment") public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		
		 /**
		  * Set in onCreateDialog, so onDateSet can only use it after the dialog has been created.
		  */
		 private WeakReference<MojeKontoActivity> mActivity;
		 /**
		  * This is 1 for OC and 2 for inspection, taken from the "num" argument.
		  */
		 int mNum;
	        
	        @Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				
	        	// If "num" is missing, getInt returns 0, and a picked date then updates no button
	        	// and sends nothing.
	        	mNum = getArguments().getInt("num");
	        	
				 // Use the current date as the default date in the picker
	            final Calendar c = Calendar.getInstance();
	            // The picker opens on today's date; the month is zero-based, as DatePickerDialog
	            // expects.
	            int year = c.get(Calendar.YEAR);
	            int month = c.get(Calendar.MONTH);
	            int day = c.get(Calendar.DAY_OF_MONTH);
	            
	            mActivity = new WeakReference<MojeKontoActivity>
			        ((MojeKontoActivity) getActivity());
	            
	            // Create a new instance of DatePickerDialog and return it
	            return new DatePickerDialog(getActivity(), this, year, month, day);
			}
	        
	        @Override
	        public void onDateSet(DatePicker view, int year, int month, int day) {
	    		
	    		Calendar c = Calendar.getInstance();			
	    	
	    		// The DatePicker month and Calendar.set both use zero-based months, so no
	    		// conversion is needed. The time of day keeps the current time, but the format
	    		// ignores it.
	    		c.set(year, month, day);
	    			
	    		// For example, day 7 and month index 0 of a year give "07-01-" followed by the
	    		// four-digit year. This is the same text that onUpdateClick later reads from the
	    		// button.
	    		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
	    		String formattedDate = sdf.format(c.getTime());
	    		
	    		int wybor = 0;
	    		
	    		//sprawdzamy co nacisniete
	    		if (mNum == 2) {
	    			// The labels change at once, before and regardless of the server call below.
	    			btnDatePrzeglad.setText(formattedDate);
	    			btnDatePrzeglada.setText(NaszeMetody.wyliczRozniceDat(formattedDate));
	    			wybor = 2;
	    		}
	    	    
	    		else if (mNum == 1) {
	    			btnDateOC.setText(formattedDate);
	    			btnDateOCa.setText(NaszeMetody.wyliczRozniceDat(formattedDate));
	    			wybor = 1;
	    		}
	    		
				Log.d("DAREK","poziom1");
	    	
	        	//dostep do funkcji
	        	MojeKontoActivity target = mActivity.get();
	    	  	 
	      	    if (target != null)
	      	    	target.aktualizacjaOcPrzeglad(formattedDate, wybor);
	    	  
	        }
	   }
	    
}

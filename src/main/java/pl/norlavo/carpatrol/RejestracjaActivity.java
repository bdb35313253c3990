/*
 * Runs the registration screen. It gathers an email login, a password, a number plate, a phone
 * number, a location text and optional car details, then posts them through the Rejestracja task.
 * Make and body lists are fetched once into DanePolaczenia's static lists and reused. Models are
 * fetched again on every click for the chosen make, so a make must be picked first. Each pick
 * dialog stores the chosen id in a wybrane/wybrana/wybrany field, where -1 means nothing was
 * chosen. Device registration with GoogleCloudMessaging runs in the background from onCreate and
 * fills regid. On a successful registration the login and password are saved and the user is sent
 * to one of two screens, clearing the task.
 */
package pl.norlavo.carpatrol;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.http.message.BasicNameValuePair;

import pl.norlavo.connection.AsyncTaskWithWaiterAndException;
import pl.norlavo.connection.BaseResponse;
import pl.norlavo.connection.LocationGetter;
import pl.norlavo.connection.RestInputParams;
import pl.norlavo.data.DanePolaczenia;
import pl.norlavo.data.NaszeMetody;

/**
 * The lint suppression covers the SimpleDateFormat in DatePickerFragment, which is built without
 * an explicit Locale.
 */
@SuppressLint("SimpleDateFormat")
public class RejestracjaActivity extends BaseActivityWithRestart {
	/**
	 * Public name of the SharedPreferences file that holds the saved login, password and
	 * registration id under the keys below.
	 */
	public static final String PREFS_NAME = "CarPatrol";
	private static final String PREF_USERNAME = "username";
	private static final String PREF_PASSWORD = "password";
	/**
	 * Key under which getRegId stores the registration id returned by GoogleCloudMessaging.
	 */
	private static final String PREF_PIP = "regid";
	
	/**
	 * Created lazily inside getRegId's background task on its first run.
	 */
	GoogleCloudMessaging gcm;
	/**
	 * Written on the background thread by getRegId and read when the register button is pressed.
	 * It is still null if registration has not finished or threw an IOException.
	 */
	public String regid;
	EditText etLogin, etHaslo, etTablice, etTelefon, etLokalizacja;
	CheckBox cbReg;
	/**
	 * Read once in onCreate and read again on every register click, so the value sent is the
	 * freshest one LocationGetter has.
	 */
	Location location;
	static String PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rejestracja);

		// When isRestarting is set, this whole block is skipped: no views are looked up, no
		// listeners are attached and GCM registration is not started again.
		if (!isRestarting) {
			getRegId();

			etLogin = (EditText) findViewById(R.id.etLogin);
			etHaslo = (EditText) findViewById(R.id.etHaslo);
			etTelefon = (EditText) findViewById(R.id.etTelefon);
			etTelefon.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						// A phone number shorter than 9 characters only shows a hint when the
						// field loses focus; onRejestracjaClick does not check the phone number.
						if (etTelefon.length() < 9) {
							NaszeMetody.ShowMessage(R.string.pop_tel);
						}
					}
				}
			});
			etTablice = (EditText) findViewById(R.id.etTablice);
			etLokalizacja = (EditText) findViewById(R.id.etLokalizacja);

			location = LocationGetter.GetCurrentBestLocation();

			cbReg = (CheckBox) findViewById(R.id.cbReg);

			Button btnRejestracja = (Button) findViewById(R.id.btnRejestracja);
			btnRejestracja.setOnClickListener(onRejestracjaClick);

			Button btnAccept = (Button) findViewById(R.id.btnAccept);
			btnAccept.setOnClickListener(onAcceptClick);

			final LinearLayout longRejestracja = (LinearLayout) findViewById(R.id.longRejestracja);
			Button btnLongRegister = (Button) findViewById(R.id.btnLongRegister);
			btnLongRegister.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Toggles the extended-registration section between GONE and VISIBLE on each
					// press.
					if (longRejestracja.getVisibility() == android.view.View.GONE)
						longRejestracja.setVisibility(android.view.View.VISIBLE);
					else
						longRejestracja.setVisibility(android.view.View.GONE);
				}
			});

			Button btnGoToRegulamin = (Button) findViewById(R.id.btnGoToRegulamin);
			
			// Underlines the whole label (span from 0 to its length) so the terms button reads
			// like a link.
			SpannableString content = new SpannableString(getString(R.string._reg));
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			btnGoToRegulamin.setText(content);
			
			btnGoToRegulamin.setOnClickListener(onRegulaminClick);

			btnMarka = (Button) findViewById(R.id.btnMarka);
			btnMarka.setOnClickListener(onPickMarkaClick);

			btnModel = (Button) findViewById(R.id.btnModel);
			btnModel.setOnClickListener(onPickModelClick);

			btnNadwozie = (Button) findViewById(R.id.btnNadwozie);
			btnNadwozie.setOnClickListener(onPickNadwoziaClick);
			
			btnDatePrzeglad = (Button) findViewById(R.id.btnDatePrzeglad);
			btnDatePrzeglad.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogFragment newFragment = new DatePickerFragment();
					
					Bundle args = new Bundle();
					// The value 2 tells DatePickerFragment.onDateSet to write the picked date onto
					// btnDatePrzeglad.
					args.putInt("num", 2);
					
					newFragment.setArguments(args);
					newFragment.show(getSupportFragmentManager(), "datePicker");
					
				}
			});
			
			btnDateOC = (Button) findViewById(R.id.btnDateOC);
			btnDateOC.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogFragment newFragment = new DatePickerFragment();
					
					Bundle args = new Bundle();
					// The value 1 routes the picked date to btnDateOC.
					args.putInt("num", 1);
					
					newFragment.setArguments(args);
					newFragment.show(getSupportFragmentManager(), "datePicker");
					
				}
			});
		}
	}

	/**
	 * Starts a one-off AsyncTask that registers the device with GoogleCloudMessaging and saves the
	 * resulting id. Nothing waits for it to finish.
	 */
	public void getRegId() {
		// rejestracja urzadzenia w GCM w tle
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
					}
					// register blocks the background thread. If it throws an IOException, regid
					// keeps its old value and nothing is saved to preferences.
					regid = gcm.register(PROJECT_NUMBER);
					msg = "Device registered, registration ID=" + regid;

					// ustawianie zmiennych sharedpreferences
					SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
					// commit writes synchronously, which is acceptable here because this runs off
					// the UI thread.
					editor.putString(PREF_PIP, regid).commit();

					Log.i("GCM", msg);

				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {

			}
		}.execute(null, null, null);
	}

	public static final boolean isValidEmail(CharSequence target) {
		if (TextUtils.isEmpty(target)) {
			return false;
		} else {
			return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}

	/********************************** Rejestracja ********************************************************************************************************************************/

	class Rejestracja extends AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse> {
		/**
		 * The parent activity is passed to the base task, which uses it for its waiting indicator
		 * and callbacks.
		 */
		public Rejestracja(FragmentActivity parent) {
			super(parent);
		}

		@Override
		public BaseResponse DoBackgroundWork(RestInputParams... params) throws Exception {
			// The result is always null. HandleCorrectResult reads DanePolaczenia.uzytkownik
			// instead of the returned response.
			DanePolaczenia.rejestracjaUzytkownika(params);
			return null;
		}

		@Override
		public void HandleException(Exception e) {
			// String.valueOf turns a null exception message into the text "null", so the error
			// dialog always gets a string.
			NaszeMetody.ShowMessageBlad(String.valueOf(e.getMessage()));
		}

		@Override
		public void HandleCorrectResult(BaseResponse result) {
			// zapisanie danych logowania
			SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
			// Saves the login and password as they read in the fields when the server reply
			// arrives, not as they were when the request was sent.
			editor.putString(PREF_USERNAME, etLogin.getText().toString()).putString(PREF_PASSWORD, etHaslo.getText().toString()).commit();
			
			// A non-null nmarka that parses to 1 leads to MainActivity. A null nmarka or any other
			// number leads to DodajZdjecieActivity.
			if(DanePolaczenia.uzytkownik.nmarka != null && Integer.valueOf(DanePolaczenia.uzytkownik.nmarka) == 1)
			{
				Intent i = new Intent(getApplicationContext(), MainActivity.class);
				// NEW_TASK together with CLEAR_TASK starts the target as the only activity in a
				// fresh task, so Back cannot return to registration.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
			}
			else
			{
				Intent i = new Intent(getApplicationContext(), DodajZdjecieActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
			}

			finish();
		}
	}
	
	/**********************Zdarzenia przycisków************************************************************************************************************/
	
	public View.OnClickListener onRejestracjaClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Re-reads the location at click time so a GPS fix gained after onCreate is used.
			location = LocationGetter.GetCurrentBestLocation();
			// Checks run in a fixed order and stop at the first failure: terms accepted, login is
			// a valid email, password not empty, location available.
			if (!cbReg.isChecked()) {
				NaszeMetody.ShowMessage(R.string.acep_reg_must);
			} else {

				String wpisanyLogin = etLogin.getText().toString();
				String wpisaneHaslo = etHaslo.getText().toString();
				if (isValidEmail(wpisanyLogin)) {
					if (wpisaneHaslo.equals("")) {
						NaszeMetody.ShowMessage(R.string.obow);
					} else {
						if (location != null) {
							String rejestracja = etTablice.getText().toString();
							
							// The OC and inspection dates are taken from the button labels, so
							// whatever text a button shows is sent, whether or not a date was
							// picked.
							String oc = btnDateOC.getText().toString();
							String przeglad = btnDatePrzeglad.getText().toString();
							
							String telefon = etTelefon.getText().toString();
							String lokalizacja = etLokalizacja.getText().toString();

							RestInputParams nameValuePairs = new RestInputParams();
							nameValuePairs.add(new BasicNameValuePair("login", wpisanyLogin));
							nameValuePairs.add(new BasicNameValuePair("haslo", wpisaneHaslo));
							// The -1 sentinel leaves make, model and body out of the request
							// entirely when nothing was chosen.
							if (wybranaMarka != -1)
								nameValuePairs.add(new BasicNameValuePair("marka", String.valueOf(wybranaMarka)));
							if (wybranyModel != -1)
								nameValuePairs.add(new BasicNameValuePair("model", String.valueOf(wybranyModel)));
							if (wybraneNadwozie != -1)
								nameValuePairs.add(new BasicNameValuePair("nadwozie", String.valueOf(wybraneNadwozie)));
							nameValuePairs.add(new BasicNameValuePair("rejestracja", rejestracja));
							nameValuePairs.add(new BasicNameValuePair("telefon", telefon));
							nameValuePairs.add(new BasicNameValuePair("lokalizacja", lokalizacja));
							if (location != null) {
								nameValuePairs.add(new BasicNameValuePair("lat", String.valueOf(location.getLatitude())));
								nameValuePairs.add(new BasicNameValuePair("lng", String.valueOf(location.getLongitude())));
							}
							nameValuePairs.add(new BasicNameValuePair("uniqueID", NaszeMetody.getUniquePsuedoID()));
							nameValuePairs.add(new BasicNameValuePair("oc", oc));
							nameValuePairs.add(new BasicNameValuePair("przeglad", przeglad));
							// regid is sent as it stands at click time, which may still be null if
							// background registration has not finished.
							nameValuePairs.add(new BasicNameValuePair("deviceId", regid));
							String jezyk = NaszeMetody.zwrocJezyk();
							nameValuePairs.add(new BasicNameValuePair("jezyk", jezyk));

							// The Rejestracja task posts the collected pairs; its success handler
							// saves the credentials and navigates away.
							new Rejestracja(RejestracjaActivity.this).execute(nameValuePairs);
						} else
							pokazKomunikat();
					}
				} else {
					NaszeMetody.ShowMessage(R.string.wpisz_email);
				}
			}
		}
	};

	/********************************** Pobranie marki ********************************************************************************************************************************/

	public View.OnClickListener onPickMarkaClick = new View.OnClickListener() {
		public void onClick(View v) {
			// The make list is downloaded only while DanePolaczenia.listaMarek is null; later
			// clicks reuse the cached static list without a request.
			if (DanePolaczenia.listaMarek == null) {
				RestInputParams nameValuePairs = new RestInputParams();
				new Marka(RejestracjaActivity.this).execute(nameValuePairs);
			} else {
				pokazListeMarek();
			}
		}
	};

	class Marka extends AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse> {
		public Marka(FragmentActivity parent) {
			super(parent);
		}

		@Override
		public BaseResponse DoBackgroundWork(RestInputParams... params) throws Exception {
			DanePolaczenia.pobierzMarke(params);
			return null;
		}

		@Override
		public void HandleException(Exception e) {
			NaszeMetody.ShowMessageBlad(String.valueOf(e.getMessage()));
		}

		@Override
		public void HandleCorrectResult(BaseResponse result) {
			// Shows the picker once the background fetch has filled DanePolaczenia.listaMarek.
			pokazListeMarek();
		}
	}

	private void pokazListeMarek() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.pick_marka);
		// The click handler indexes DanePolaczenia.listaMarek by the chosen position, so these
		// strings must follow the same order as that list.
		String[] items = NaszeMetody.listaMarekString();
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				btnMarka.setText(DanePolaczenia.listaMarek.get(item).marka);
				// Parses the id with Integer.valueOf and stores it; wybranyModel keeps its earlier
				// value when the make changes.
				wybranaMarka = Integer.valueOf(DanePolaczenia.listaMarek.get(item).idMarka);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Alert dialog
	 */
	private void pokazKomunikat() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Shown when no location is available at registration time.
		builder.setTitle(R.string.wlacz_gps);
		builder.setMessage(R.string.wlacz_gps_ms);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/********************************** Pobranie listy modeli dla marki ********************************************************************************************************************************/

	Button btnMarka;
	public int wybranaMarka = -1;

	public View.OnClickListener onPickModelClick = new View.OnClickListener() {
		public void onClick(View v) {
			// With no make chosen (-1), only an explanatory dialog is shown and no request is
			// made.
			if (wybranaMarka == -1) {
				otworzKomunikatModel();
			} else {
				RestInputParams nameValuePairs = new RestInputParams();
				// Models are downloaded again on every click, filtered by the current make id, so
				// they always match the latest make choice.
				nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(wybranaMarka)));
				new Model(RejestracjaActivity.this).execute(nameValuePairs);
			}
		}
	};

	public void otworzKomunikatModel() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.najpierw_marka).setTitle(R.string.pick_model);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	class Model extends AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse> {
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

	Button btnModel;
	public int wybranyModel = -1;

	private void pokazListeModeli() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.pick_model);
		// Positions in this array must line up with DanePolaczenia.listaModeli, which the click
		// handler indexes directly.
		String[] items = NaszeMetody.listaModeliString();
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				btnModel.setText(DanePolaczenia.listaModeli.get(item).model);
				// Stores the model id parsed from the selected entry; the register handler sends
				// it only when it is not -1.
				wybranyModel = Integer.valueOf(DanePolaczenia.listaModeli.get(item).idModel);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/********************************** Pobranie nadwozia ********************************************************************************************************************************/

	Button btnNadwozie;
	public int wybraneNadwozie = -1;

	public View.OnClickListener onPickNadwoziaClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Like the make list, body types are fetched only while DanePolaczenia.listaNadwozia
			// is still null.
			if (DanePolaczenia.listaNadwozia == null) {
				RestInputParams nameValuePairs = new RestInputParams();
				new Nadwozie(RejestracjaActivity.this).execute(nameValuePairs);
			} else {
				pokazListeNadwozie();
			}
		}
	};

	class Nadwozie extends AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse> {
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

	private void pokazListeNadwozie() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.pick_nadwozie);
		// The strings must follow the order of DanePolaczenia.listaNadwozia, because the selection
		// is looked up by position.
		String[] items = NaszeMetody.listaNadwoziaString();

		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				btnNadwozie.setText(DanePolaczenia.listaNadwozia.get(item).nadwozie);
				wybraneNadwozie = Integer.valueOf(DanePolaczenia.listaNadwozia.get(item).idNadwozie);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/********************************** Pobranie regulaminu ********************************************************************************************************************************/

	public View.OnClickListener onRegulaminClick = new View.OnClickListener() {
		// The terms are downloaded again on every press, with an empty parameter list.
		public void onClick(View v) {
			RestInputParams nameValuePairs = new RestInputParams();
			new Regulamin(RejestracjaActivity.this).execute(nameValuePairs);
		}
	};

	class Regulamin extends AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse> {
		public Regulamin(FragmentActivity parent) {
			super(parent);
		}

		@Override
		public BaseResponse DoBackgroundWork(RestInputParams... params) throws Exception {
			DanePolaczenia.pobierzRegulamin(params);
			return null;
		}

		@Override
		public void HandleException(Exception e) {
			NaszeMetody.ShowMessageBlad(String.valueOf(e.getMessage()));
		}

		@Override
		public void HandleCorrectResult(BaseResponse result) {
			// RegulaminActivity is opened only after the download succeeds; a failure shows the
			// error message instead.
			Intent i = new Intent(getApplicationContext(), RegulaminActivity.class);
			startActivity(i);
		}
	}

	/********************************** Zaakceptowanie regulaminu ********************************************************************************************************************************/

	public View.OnClickListener onAcceptClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Pressing the accept button flips the checkbox, with the same effect as tapping the
			// checkbox itself.
			if (cbReg.isChecked())
				cbReg.setChecked(false);
			else
				cbReg.setChecked(true);
		}
	};

	/**
	 * Static so the static DatePickerFragment can reach them. They are assigned in onCreate and
	 * stay null if that setup block was skipped.
	 */
	static Button btnDatePrzeglad, btnDateOC;
	
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		
		int mNum;
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			
			// Reads the target selector put into the arguments by the button that opened the
			// picker: 1 means OC, 2 means inspection.
			mNum = getArguments().getInt("num");
			
			// The dialog always opens on today's date, not on a date already shown on the button.
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		public void onDateSet(DatePicker view, int year, int month, int day) {
			Calendar c = Calendar.getInstance();
			// The DatePicker month is zero-based, as Calendar expects, so it is passed through
			// unchanged.
			c.set(year, month, day);
			// Produces a two-digit day, a two-digit month and a four-digit year joined by hyphens,
			// and that text is what gets sent to the server.
			String myFormat = "dd-MM-yyyy"; 
			SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
			String formattedDate = sdf.format(c.getTime());
			
			// A num other than 1 or 2 leaves both buttons unchanged.
			if(mNum == 2)
				btnDatePrzeglad.setText(formattedDate);
			else if(mNum == 1)
				btnDateOC.setText(formattedDate);
		}
	}
}

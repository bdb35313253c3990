/*
 * Lets the user sign in and then opens the screen chosen by the caller. onCreate starts a
 * background device registration with Google Cloud Messaging, whose id is later sent as deviceId
 * with the login. It also pre-fills the login fields from the "CarPatrol" preferences. After a
 * successful login, akcjaPoLogowaniu saves the typed values, starts the screen chosen by the
 * "akcja" extra and finishes this activity.
 */
package pl.norlavo.carpatrol;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import org.apache.http.message.BasicNameValuePair;

import pl.norlavo.connection.AsyncTaskWithWaiterAndException;
import pl.norlavo.connection.BaseResponse;
import pl.norlavo.connection.RestInputParams;
import pl.norlavo.data.DanePolaczenia;
import pl.norlavo.data.NaszeMetody;

public class LoginActivity extends BaseActivityWithRestart
{
	/**
	 * Keys within the PREFS_NAME preferences file, shared by the prefill, the registration task
	 * and akcjaPoLogowaniu.
	 */
	private static final String PREF_USERNAME = "username";
	private static final String PREF_PASSWORD = "password";
	private static final String PREF_PIP="regid";
	public static final String PREFS_NAME="CarPatrol";

	EditText etLogin, etHaslo;
	/**
	 * From the "akcja" intent extra, default 0. Values 0, 2, 3, 4 and 5 choose a target screen;
	 * any other value just closes this screen after login.
	 */
	int akcja;
	/**
	 * Written by the registration thread. It stays null until register returns, so a login sent
	 * before then carries a null deviceId.
	 */
	public String regid;
	/**
	 * Sender id passed to gcm.register.
	 */
	static String PROJECT_NUMBER="YOUR_GCM_SENDER_ID";//id mojej aplikacji
	GoogleCloudMessaging gcm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if(!isRestarting)
		{
			// Registration starts before the layout is set and runs in parallel with the user
			// typing.
			getRegId();
			ActionBar actionBar=getActionBar();
			actionBar.hide();
			akcja=getIntent().getIntExtra("akcja", 0);
			setContentView(R.layout.activity_login);
			etLogin=(EditText) findViewById(R.id.etLogin);
			etHaslo=(EditText) findViewById(R.id.etHaslo);
			Button btnZaloguj=(Button) findViewById(R.id.btnZaloguj);
			btnZaloguj.setOnClickListener(loginClick);
			Button btnGoToRejestracja=(Button) findViewById(R.id.btnGoToRejestracja);
			btnGoToRejestracja.setOnClickListener(goToRejestracjaClick);
			SpannableString content = new SpannableString(getString(R.string.go_register));
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			btnGoToRejestracja.setText(content);

			// The empty-string defaults leave the fields blank before the first successful login.
			SharedPreferences shared = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String login=shared.getString(PREF_USERNAME, "");
			String haslo=shared.getString(PREF_PASSWORD, "");

			etLogin.setText(login);
			etHaslo.setText(haslo);
			
			//wysylanie raportu do Google Analytics
			((CarApp) getApplication()).getTracker(CarApp.TrackerName.APP_TRACKER);
		}
	}

	@Override
	protected void onStart() 
	{
		super.onStart();

		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() 
	{
		super.onStop();

		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	public View.OnClickListener loginClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			// collect data
			String wpisanyLogin = etLogin.getText().toString();
			String wpisaneHaslo = etHaslo.getText().toString();
			String jezyk =NaszeMetody.zwrocJezyk();
			
			RestInputParams nameValuePairs = new RestInputParams();

			nameValuePairs.add(new BasicNameValuePair("login",wpisanyLogin));
			nameValuePairs.add(new BasicNameValuePair("haslo",wpisaneHaslo));
			// deviceId carries regid as it stands at the moment of the click.
			nameValuePairs.add(new BasicNameValuePair("deviceId",regid));
			nameValuePairs.add(new BasicNameValuePair("jezyk",jezyk));
			new Logowanie(LoginActivity.this).execute(nameValuePairs);
		}
	};
	
	public View.OnClickListener goToRejestracjaClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			Intent i = new Intent(getApplicationContext(), RejestracjaActivity.class);
			// NEW_TASK is needed with the application context. CLEAR_TOP drops any activities
			// above an existing instance.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
	};
	
	class Logowanie extends AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse>
	{		
		public Logowanie(FragmentActivity parent) { super(parent); }

		@Override
		public BaseResponse DoBackgroundWork(RestInputParams... params) throws Exception
		{
			// Returning without an exception counts as success and leads to akcjaPoLogowaniu.
			DanePolaczenia.logowanieUzytkownika(params);
			
			return null;
		}

		@Override
		public void HandleException(Exception ex) 
		{
			NaszeMetody.ShowMessageBlad(String.valueOf(ex.getMessage()));
		}

		@Override
		public void HandleCorrectResult(BaseResponse result) 
		{
			akcjaPoLogowaniu();
		}
	}
	
	public void getRegId()
	{
		new AsyncTask<Void,Void,String>()
		{
			@Override
			protected String doInBackground(Void... param)
			{
				String msg="";

				try
				{
					// The GoogleCloudMessaging instance is created once and reused on later calls.
					if(gcm==null)
						gcm=GoogleCloudMessaging.getInstance(getApplicationContext());
					// register is a blocking network call, so it runs inside doInBackground. On
					// IOException regid keeps its previous value and nothing is stored.
					regid=gcm.register(PROJECT_NUMBER);
					msg="Device registered, registration ID="+regid;

					// commit writes synchronously, which is allowed here because this runs off the
					// main thread.
					SharedPreferences.Editor editor=getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE).edit();
					editor.putString(PREF_PIP, regid);
					editor.commit();
					Log.i("GCM","Device registered");
				}
				catch(IOException ex)
				{
					msg="Error :"+ex.getMessage();
				}

				// The message goes to onPostExecute, which ignores it.
				return msg;
				}

			@Override
			protected void onPostExecute(String msg)
			{
			}
		}.execute(null,null,null);
	}
	
	void akcjaPoLogowaniu()
	{
		SharedPreferences shared = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Saved only after a successful login, so failed attempts do not overwrite the stored
		// values.
		shared.edit().
				putString(PREF_USERNAME, etLogin.getText().toString()).
				putString(PREF_PASSWORD, etHaslo.getText().toString()).commit();
	
		if(akcja==0)
		{
			Intent i =new Intent(getApplicationContext(),MainActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
		else if(akcja==2)
		{
			Intent i =new Intent(getApplicationContext(),WidzeToClickActivity.class);
			// The "cowidze" flag received by this screen is passed on unchanged.
			i.putExtra("cowidze", getIntent().getBooleanExtra("cowidze", false));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
		else if(akcja==3)
		{
			Intent i =new Intent(getApplicationContext(),ZgloszenieWyborActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
		else if(akcja==4)
		{
			Intent i =new Intent(getApplicationContext(),MojeZgloszenieActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
		else if(akcja==5)
		{
			Intent i =new Intent(getApplicationContext(),WiadomosciActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}

		// Runs for every akcja value, so this screen always closes after a successful login.
		finish();
	}
}

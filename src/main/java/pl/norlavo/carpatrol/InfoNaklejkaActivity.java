/*
 * Information screen with two buttons. btnKorzysci always opens PremiumActivity. btnZakup opens
 * NaklejkaActivity when DanePolaczenia.uzytkownik is set and has a non-empty idUser, and
 * LoginActivity otherwise. Setup runs only when not restarting, and analytics start and stop are
 * reported from onStart and onStop.
 */
package pl.norlavo.carpatrol;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.analytics.GoogleAnalytics;

import pl.norlavo.data.DanePolaczenia;

public class InfoNaklejkaActivity extends BaseActivityWithRestart {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info_naklejka);
		
		if (isRestarting == false)
		{
		
		
		
		Button btnKorzysci = (Button) findViewById(R.id.btnKorzysci);
		
		btnKorzysci.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				
				
				Intent i = new Intent(getApplicationContext(), PremiumActivity.class);
		        startActivity(i);	
				
			}
		});
		
		

		Button btnZakup = (Button) findViewById(R.id.btnZakup);
		
		btnZakup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			
				
				// The null check must come first: with no user object, reading idUser would throw
				// NullPointerException.
				if (DanePolaczenia.uzytkownik != null && DanePolaczenia.uzytkownik.idUser.equals("") == false)
				{
		        Intent i = new Intent(getApplicationContext(), NaklejkaActivity.class);
		        startActivity(i);	
				}
				else
				{
					Intent i = new Intent(getApplicationContext(), LoginActivity.class);
			        startActivity(i);	
				}
			}
		});
		
		
		  CarApp application = (CarApp) getApplication();
	      application.getTracker(CarApp.TrackerName.APP_TRACKER); 
		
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
	
}

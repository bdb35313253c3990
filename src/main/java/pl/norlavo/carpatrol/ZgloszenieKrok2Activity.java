/*
 * Second step of a new report: it shows the user's chosen photo, lets them change it, and sends
 * that choice for the report before opening step three. On creation, the report id in
 * DanePolaczenia.idNoweZgloszenie is saved to, or restored from, the "CarPatrol" preferences under
 * the key that step three reads back. A user counts as premium when MainActivity.mIsPremium2 is
 * set or uzytkownik.isPremium parses to 1. Premium users also get a gallery of four extra photos,
 * and they take a different change-photo screen and upload call. Each upload runs in an async
 * task, and success opens ZgloszenieKrok3Activity.
 */
package pl.norlavo.carpatrol;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.apache.http.message.BasicNameValuePair;

import pl.norlavo.connection.AsyncTaskWithWaiterAndException;
import pl.norlavo.connection.BaseResponse;
import pl.norlavo.connection.RestInputParams;
import pl.norlavo.data.DanePolaczenia;
import pl.norlavo.data.NaszeMetody;

public class ZgloszenieKrok2Activity extends BaseActivityWithRestart
{
	public static final String PREFS_NAME = "CarPatrol";
	private static final String PREF_NOWE_ZGL = "nowezgl";
	Boolean afterupload;
	private DisplayImageOptions options;
	private static String[] IMAGE_URLS;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zgloszenie_krok2);

		// Setup runs only when isRestarting is false; otherwise the layout is set but no
		// listeners, photo or gallery are bound.
		if (!isRestarting)
		{
			afterupload = getIntent().getBooleanExtra("afterupload", false);
			
			// Keeps the report id across restarts: a non-empty id is written to preferences,
			// otherwise the last saved id is restored, or "0" when none was ever saved.
			// ZgloszenieKrok3Activity later reads this same key to send its id.
			if (DanePolaczenia.idNoweZgloszenie!=null && NaszeMetody.NotEmpty(DanePolaczenia.idNoweZgloszenie))
			{
				SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
				  editor.putString(PREF_NOWE_ZGL, DanePolaczenia.idNoweZgloszenie);
				  editor.commit();				
			}
			else
			{
			  SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			  DanePolaczenia.idNoweZgloszenie = settings.getString(PREF_NOWE_ZGL, "0");
			}
			
			ImageView ivPhoto=(ImageView)findViewById(R.id.ivPhoto);
			
			// The placeholder is used while loading, for an empty URL and on failure, so a missing
			// photo still shows something; RGB_565 uses 2 bytes per pixel instead of the 4 of
			// ARGB_8888.
			options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.img_puste_small)
			.showImageForEmptyUri(R.drawable.img_puste_small)
			.showImageOnFail(R.drawable.img_puste_small)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
			
			if (NaszeMetody.NotEmpty(DanePolaczenia.uzytkownik.photoUrl))
			{
				String urlZdjecia=DanePolaczenia.uzytkownik.photoUrl;
				ImageLoader.getInstance().displayImage(urlZdjecia, ivPhoto, options);
			}
			
			Button btnZmien=(Button)findViewById(R.id.btnZmien);
			btnZmien.setOnClickListener(onZmienClick);
			
			Button btnDalej=(Button)findViewById(R.id.btnDalej);
			btnDalej.setOnClickListener(onDalejClick);		

			// This is the same premium test used in both click listeners below; all three must
			// stay in step or premium users would be sent down mixed paths.
			if (MainActivity.mIsPremium2 || (DanePolaczenia.uzytkownik.isPremium!=null && Integer.valueOf(DanePolaczenia.uzytkownik.isPremium).intValue()==1))
			{
			    // IMAGE_URLS must be filled before the adapter is set, since ImageAdapter.getCount
			    // reads its length. It is static so the static ImageAdapter can reach it, and an
			    // empty entry shows the placeholder.
			    IMAGE_URLS=new String[]
			    		{		    	
					    				DanePolaczenia.uzytkownik.zdj2,
					    				DanePolaczenia.uzytkownik.zdj3,
					    				DanePolaczenia.uzytkownik.zdj4,
					    				DanePolaczenia.uzytkownik.zdj5
			    		};

			    
	 			Gallery gallery = (Gallery) findViewById(R.id.gallery);
				gallery.setVisibility(View.VISIBLE);
				gallery.setAdapter(new ImageAdapter(this));
				
				// Index 1 selects the second entry, zdj3, of the four.
				gallery.setSelection(1);
			}

			CarApp application = (CarApp) getApplication();
			application.getTracker(CarApp.TrackerName.APP_TRACKER);
		}
	}
	
	public View.OnClickListener onZmienClick=new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
		    // Non-premium users go to DodajZdjecieActivity and premium users to
		    // MiniGalleryActivity; both get the zgloszeniekrok2 flag.
		    if (!MainActivity.mIsPremium2 && !(DanePolaczenia.uzytkownik.isPremium!=null && Integer.valueOf(DanePolaczenia.uzytkownik.isPremium).intValue()==1))
			{
				Intent i=new Intent(getApplicationContext(), DodajZdjecieActivity.class);
		 		i.putExtra("zgloszeniekrok2", true);
				startActivity(i);			
			}
			else
			{
				Intent i=new Intent(getApplicationContext(), MiniGalleryActivity.class);
		 		i.putExtra("zgloszeniekrok2", true);
				startActivity(i);		
			}
		}
	};
	
	public View.OnClickListener onDalejClick=new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
		    if (!MainActivity.mIsPremium2 && !(DanePolaczenia.uzytkownik.isPremium!=null && Integer.valueOf(DanePolaczenia.uzytkownik.isPremium).intValue()==1))
			{
		    	if (NaszeMetody.NotEmpty(DanePolaczenia.uzytkownik.photoUrl))
				{
					RestInputParams nameValuePairs = new RestInputParams();
				
					nameValuePairs.add(new BasicNameValuePair("id", DanePolaczenia.idNoweZgloszenie));
					int index=DanePolaczenia.uzytkownik.photoUrl.lastIndexOf('/');
					String realPhotoUrl=DanePolaczenia.uzytkownik.photoUrl.substring(index+1);
					nameValuePairs.add(new BasicNameValuePair("photoUrl", realPhotoUrl));
					
					WyslijZgloszenie wyslijzgloszenie = new WyslijZgloszenie(ZgloszenieKrok2Activity.this);
					wyslijzgloszenie.execute(nameValuePairs);
				}
				else
				{
					// Without a photo, no request is sent and step three opens directly.
					Intent i=new Intent(getApplicationContext(), ZgloszenieKrok3Activity.class);
					startActivity(i);					
				}

			}
			else
			{
				// Premium requests carry only the report id, with no photo name.
				RestInputParams nameValuePairs = new RestInputParams();
				
				nameValuePairs.add(new BasicNameValuePair("id", DanePolaczenia.idNoweZgloszenie));

				WyslijZgloszeniePremium wyslijzgloszeniePremium = new WyslijZgloszeniePremium(ZgloszenieKrok2Activity.this);
				wyslijzgloszeniePremium.execute(nameValuePairs);
			}			
		}
	};

	/**
	 * DoBackgroundWork returns null, so HandleCorrectResult receives null and ignores it. Success
	 * opens step three without the "tablice" extra, so step three takes its regular, non-plate
	 * path. A failure shows the exception message, or the text "null" when there is none.
	 */
	class WyslijZgloszenie extends AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse>
	{
		
		public WyslijZgloszenie(FragmentActivity parent)
		{
			super(parent);
		}

		@Override
	    public BaseResponse DoBackgroundWork(RestInputParams... params) throws Exception
	    {			
			
			DanePolaczenia.wyslijZgloszenieKrok2(params);
			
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
			Intent i=new Intent(getApplicationContext(), ZgloszenieKrok3Activity.class);
			startActivity(i);
		}
	};

	/**
	 * This works like WyslijZgloszenie but calls wyslijZgloszenieKrok2Premium.
	 */
	class WyslijZgloszeniePremium extends AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse>
	{
		
		public WyslijZgloszeniePremium(FragmentActivity parent)
		{
			super(parent);
		}

		@Override
	    public BaseResponse DoBackgroundWork(RestInputParams... params) throws Exception
	    {	
			DanePolaczenia.wyslijZgloszenieKrok2Premium(params);
			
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
			Intent i=new Intent(getApplicationContext(), ZgloszenieKrok3Activity.class);
			startActivity(i);
		}
	};

	private static class ImageAdapter extends BaseAdapter
	{
		 
		private LayoutInflater inflater;
		private DisplayImageOptions options;
		ImageAdapter(Context context)
		{
			inflater = LayoutInflater.from(context);

			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.img_puste_small)
					.showImageForEmptyUri(R.drawable.img_puste_small)
					.showImageOnFail(R.drawable.img_puste_small)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.considerExifParams(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.build();
		}

		@Override
		public int getCount()
		{
			// This is valid only after onCreate has set IMAGE_URLS on the premium path, which is
			// the only place this adapter is created.
			return IMAGE_URLS.length;
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Recycled views are reused as they are; item_gallery_image must have an ImageView as
			// its root for both casts to hold.
			ImageView imageView = (ImageView) convertView;

			if (imageView==null)
			{
				imageView = (ImageView) inflater.inflate(R.layout.item_gallery_image, parent, false);
			}
			
			ImageLoader.getInstance().displayImage(IMAGE_URLS[position], imageView, options);

			return imageView;
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// This is paired with reportActivityStop in onStop, so analytics sees each visible period
		// of the screen.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);		
	}
}

/*
 * Lets the user supply one photo, either taken with the camera into a new timestamped file under
 * the public Pictures/CarPatrol directory or picked from a gallery app. The resulting path goes to
 * DanePolaczenia.pathPhotoUrlAddPhoto, and UploadActivity is started. The intent extras mojekonto,
 * zgloszeniekrok2 and minigallery choose the texts, the back button's target and the value written
 * under "nowezgl" in the "CarPatrol" shared preferences, which also receive the login and slot
 * number. Back and home both write "0" under "nowezgl" and finish.
 */
package pl.norlavo.carpatrol;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.norlavo.data.DanePolaczenia;
import pl.norlavo.data.NaszeMetody;

public class DodajZdjecieActivity extends Activity {
	/**
	 * Preference file and keys shared by every write through editor.
	 */
	public static final String PREFS_NAME = "CarPatrol";
	private static final String PREF_NUMER_SLOTU_ZDJECIA = "slot";
	private static final String PREF_LOGIN = "login";
	private static final String PREF_NOWE_ZGL = "nowezgl";

	/**
	 * Request codes must differ so onActivityResult can tell a camera result from a gallery
	 * result.
	 */
	private static final int PICK_IMAGE = 303;
	private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;

	public static final int MEDIA_TYPE_IMAGE = 1;
	/**
	 * Camera target set just before launching capture; onActivityResult reads the photo path from
	 * it, not from the returned intent.
	 */
	private Uri fileUri;
	Boolean mojekonto;
	Boolean zgloszeniekrok2;
	Boolean minigallery;
	/**
	 * One editor serves every listener; each write is followed by commit so the value is stored at
	 * once.
	 */
	SharedPreferences.Editor editor;	
	private static final String TAG = MainActivity.class.getSimpleName();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dodaj_zdjecie);
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		editor = settings.edit();
		// Login is stored only when a user with a non-empty id is present; otherwise the
		// previously stored login stays.
		if (DanePolaczenia.uzytkownik !=null  && NaszeMetody.NotEmpty(DanePolaczenia.uzytkownik.idUser))
		{
			editor.putString(PREF_LOGIN, DanePolaczenia.uzytkownik.idUser);
			editor.commit();
		}
		TextView tvInfo = (TextView) findViewById(R.id.tvInfo);
		Button btnMakePhoto = (Button) findViewById(R.id.btnMakePhoto);
		btnMakePhoto.setOnClickListener(onMakePhotoClick);
		Button btnGallery = (Button) findViewById(R.id.btnGallery);
		btnGallery.setOnClickListener(onGalleryClick);
		Button btnPomin = (Button) findViewById(R.id.btnPomin);
		Intent i = getIntent();
		mojekonto = i.getBooleanExtra("mojekonto", false);
		zgloszeniekrok2 = i.getBooleanExtra("zgloszeniekrok2", false);
		minigallery = i.getBooleanExtra("minigallery", false);
		// Slot defaults to 1 when the caller passes none.
		int slot = i.getIntExtra("slot",1);
		editor.putInt(PREF_NUMER_SLOTU_ZDJECIA,slot);
		editor.commit();
		
		// The else further down pairs with this outer if, because the inner if/else forms its
		// single statement; e.g. mojekonto=false, minigallery=false, zgloszeniekrok2=true takes
		// the first inner branch.
		if (!mojekonto && !minigallery)
			if (zgloszeniekrok2)
			{
				
				tvInfo.setText(R.string.nowe_zdj);
				btnPomin.setText(R.string.wroc);
				btnPomin.setOnClickListener(new OnClickListener () {
					@Override
					public void onClick(View v) {
						editor.putString(PREF_NOWE_ZGL, "0");
						editor.commit();
						Intent i=new Intent(getApplicationContext(), ZgloszenieKrok2Activity.class);
						startActivity(i);
					}});
				// The report id is written only when present, so an empty id leaves whatever
				// "nowezgl" held before.
				if (DanePolaczenia.idNoweZgloszenie !=null && NaszeMetody.NotEmpty(DanePolaczenia.idNoweZgloszenie))
				{
					editor.putString(PREF_NOWE_ZGL, DanePolaczenia.idNoweZgloszenie);
					editor.commit();
				}
			} else
			{
				// With none of the three flags set, the fixed value "-395" is recorded and back
				// leads to MainActivity, clearing activities above it.
				editor.putString(PREF_NOWE_ZGL, "-395");
				editor.commit();			
				btnPomin.setOnClickListener(new OnClickListener () {
					@Override
					public void onClick(View v) {
						Intent i=new Intent(getApplicationContext(), MainActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
					}
				});
			} else
			{
				if (zgloszeniekrok2)
				{
					if (DanePolaczenia.idNoweZgloszenie !=null && NaszeMetody.NotEmpty(DanePolaczenia.idNoweZgloszenie))
					{
						editor.putString(PREF_NOWE_ZGL, DanePolaczenia.idNoweZgloszenie);
						editor.commit();
					}
				} else
				{
					// Coming from the account or the mini gallery without zgloszeniekrok2 records
					// the fixed value "-777".
					editor.putString(PREF_NOWE_ZGL, "-777");
					editor.commit();
				}
				tvInfo.setText(R.string.nowe_zdj);
				btnPomin.setText(R.string.wroc);
				btnPomin.setOnClickListener(new OnClickListener () {
					@Override
					public void onClick(View v) {
						// minigallery is checked first, so with both minigallery and mojekonto
						// set, back goes to MiniGalleryActivity.
						if (minigallery)
						{
							Intent i=new Intent(getApplicationContext(), MiniGalleryActivity.class);
							startActivity(i);
						} else {
							Intent i=new Intent(getApplicationContext(), MojeKontoActivity.class);
							i.putExtra("mojekonto", true);
							startActivity(i);
						}
					}
				});
			}
		// With zgloszeniekrok2 the camera button is hidden, leaving only the gallery.
		if (zgloszeniekrok2)btnMakePhoto.setVisibility(View.GONE);
		((CarApp) getApplication()).getTracker(CarApp.TrackerName.APP_TRACKER); 

	}
	@Override
	protected void onStart() {
		super.onStart();
		// Gab an instance of analytics for the current context
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stop the analytics tracking
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
	public OnClickListener onMakePhotoClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// When the directory cannot be created, no target exists, so a toast is shown and the
			// camera is not started.
			fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
			if (fileUri == null) {
				Toast.makeText(getApplicationContext(), R.string.photo_2, Toast.LENGTH_SHORT).show();
				return;
			}
			// start the image capture Intent
			intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
			startActivityForResult(intent, CAMERA_CAPTURE_IMAGE_REQUEST_CODE);
		}
	};

	public OnClickListener onGalleryClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			// With more than one matching app a chooser titled "Gallery" is shown; otherwise the
			// intent is started directly.
			List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
			if (list.size() > 1){
				startActivityForResult(Intent.createChooser(intent, "Gallery"), PICK_IMAGE);
			}else{
				startActivityForResult(intent, PICK_IMAGE);
			}
		}
	};

	/**
	 * Home writes "0" under "nowezgl" and finishes; every item, handled or not, is reported as
	 * consumed by returning true.
	 */
	public boolean onOptionsItemSelected(MenuItem item) { // obsługa
		switch (item.getItemId()) {
		case android.R.id.home: //przycisk wstecz na pasku
			editor.putString(PREF_NOWE_ZGL, "0");
			editor.commit();
			finish();
			break;
		}
		return true;
	}
	public Uri getOutputMediaFileUri(int type) {
		// Null when there is no file to write to.
		File mediaFile = getOutputMediaFile(type);
		return mediaFile == null ? null : Uri.fromFile(mediaFile);
	}
	/**
	 * Only builds the path Pictures/CarPatrol/IMG_yyyyMMdd_HHmmss.jpg, creating the directory when
	 * needed; the file itself is written by the camera app. Any type other than MEDIA_TYPE_IMAGE
	 * (1) gives null.
	 */
	private static File getOutputMediaFile(int type) {
		// To be safe, you should check that the SDCard is mounted
		// using Environment.getExternalStorageState() before doing this.
		File mediaStorageDir = new File(
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"CarPatrol");

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d("CarPatrol", "failed to create directory");
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",Locale.getDefault()).format(new Date());
		File mediaFile;
		if (type == DodajZdjecieActivity.MEDIA_TYPE_IMAGE){
			mediaFile = new File(mediaStorageDir.getPath() + 	File.separator + "IMG_"+ timeStamp + ".jpg");
		} else {
			return null;
		}
		return mediaFile;
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera app may cause this activity to be recreated; keeping fileUri here lets
		// onActivityResult still find the photo path.
		outState.putParcelable("file_uri", fileUri);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		fileUri = savedInstanceState.getParcelable("file_uri");
	}
	/**
	 * Only mojekonto and zgloszeniekrok2 are forwarded, and only when true; UploadActivity reads
	 * the photo path from DanePolaczenia.
	 */
	public void idzDalejZeZdjeciem()
	{
		Intent i=new Intent(getApplicationContext(), UploadActivity.class);
		if (mojekonto)
			i.putExtra("mojekonto", true);
		if (zgloszeniekrok2)
			i.putExtra("zgloszeniekrok2", true);
		startActivity(i);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Camera: OK uses the path from fileUri, canceled shows photo_1, anything else photo_2.
		// Gallery results other than OK are ignored without a message.
		if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				DanePolaczenia.pathPhotoUrlAddPhoto = fileUri.getPath();
				idzDalejZeZdjeciem();

			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(getApplicationContext(),	R.string.photo_1, Toast.LENGTH_SHORT).show();
			} else 
				Toast.makeText(getApplicationContext(),	R.string.photo_2, Toast.LENGTH_SHORT).show();
		} else
			if (requestCode == PICK_IMAGE && resultCode == RESULT_OK) {
				getPhotoFromGallery(data);
			}
	}
	/**
	 * A result with no data URI does nothing.
	 */
	public void getPhotoFromGallery(Intent data) {
		Uri uri = data.getData();
		String imageFilePath;
		if (uri != null) {
			// Turns the content URI into a file path through the DATA column of the first row. No
			// cursor, no row or no path leaves it null.
			Cursor cursor = getContentResolver() .query(uri, new String[] {android.provider.MediaStore.Images.ImageColumns.DATA },null, null, null);
			imageFilePath = null;
			if (cursor != null) {
				try {
					if (cursor.moveToFirst())
						imageFilePath = cursor.getString(0);
				} finally {
					cursor.close();
				}
			}
			// A file with no local path, or a path containing "http", is treated as a remote file
			// and rejected.
			if (imageFilePath == null || imageFilePath.contains("http"))
				Toast.makeText(getApplicationContext(), R.string.wybierz_plik_z_lokalnej_pami_ci,Toast.LENGTH_SHORT).show();
			else
			{
				// Only names ending exactly in ".jpg" or ".JPG" pass; e.g. "a.jpeg" or "a.Jpg"
				// show only_jpg.
				if (!(imageFilePath.endsWith(".jpg") | imageFilePath.endsWith(".JPG")))
				{
					Toast.makeText(getApplicationContext(), R.string.only_jpg,Toast.LENGTH_SHORT).show();
				} else
				{
					// Both calls set the same path; returnResult also marks RESULT_OK for a caller
					// that started this screen for a result, then UploadActivity opens.
					returnResult(imageFilePath);
					goForward(imageFilePath);
				}
			}
		}
	}
	@Override
	public void onBackPressed() {
		// Same reset as the home button before leaving.
		editor.putString(PREF_NOWE_ZGL, "0");
		editor.commit();
		finish();
	}
	public void returnResult( String resultFilePath)
	{
		DanePolaczenia.pathPhotoUrlAddPhoto=resultFilePath;
		setResult(RESULT_OK);
	}		
	public void goForward(String filePath)
	{
		DanePolaczenia.pathPhotoUrlAddPhoto=filePath;
		idzDalejZeZdjeciem();
	}
}

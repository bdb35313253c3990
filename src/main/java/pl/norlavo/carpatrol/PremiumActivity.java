/*
 * Promotional screen: a `ViewPager` swipes through four image pages and a purchase button starts
 * the next step. `PhotoCollectionPagerAdapter` builds a fresh `GalleryObjectFragment` per page and
 * passes the 1-based page number through fragment arguments. The fragment maps that number to a
 * drawable. The button chooses between `LoginActivity` and `NaklejkaActivity` from the state of
 * `DanePolaczenia.uzytkownik`.
 */
package pl.norlavo.carpatrol;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.gms.analytics.GoogleAnalytics;

import pl.norlavo.data.DanePolaczenia;

public class PremiumActivity extends BaseActivityWithRestart {
	PhotoCollectionPagerAdapter mPhotoCollectionPagerAdapter;
	ViewPager mViewPager;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_premium);
		// After a restart flagged by the base class, the pager and button are left unbound.
		if (isRestarting) return;

		// The activity is passed as context so the adapter can build localized page titles.
		mPhotoCollectionPagerAdapter = new PhotoCollectionPagerAdapter(getSupportFragmentManager(),this);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mPhotoCollectionPagerAdapter);
		
		Button btnZakup = (Button) findViewById(R.id.btnZakup);
		btnZakup.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// A missing user, or one with an empty idUser, is sent to login first. Only a
				// logged-in user reaches NaklejkaActivity, the sticker order.
				if (DanePolaczenia.uzytkownik == null || DanePolaczenia.uzytkownik.idUser.equals("")){
					Intent i = new Intent(getApplicationContext(), LoginActivity.class);
					startActivity(i);
				} else {	
				
					Intent i = new Intent(getApplicationContext(), NaklejkaActivity.class);
					startActivity(i);
				}
			
			}
			
		});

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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        // This is called when the Home (Up) button is pressed
	        // in the Action Bar.
	        finish();
	        // Only the Up button is consumed here; every other item goes to the superclass.
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * The state pager adapter may destroy off-screen page fragments and recreate them through
	 * `getItem`, keeping only their saved state and arguments.
	 */
	public static class PhotoCollectionPagerAdapter extends FragmentStatePagerAdapter {
		Context context;
		  public PhotoCollectionPagerAdapter(FragmentManager fm, Context context) {
		  super(fm);
		  this.context = context;
		  
		  }
		
		  @Override
		  public Fragment getItem(int i) {
		
			  // Page data travels in the arguments bundle because arguments are kept when the
			  // fragment manager recreates a page, while constructor fields are not.
			  Fragment fragment = new GalleryObjectFragment(context);
		      Bundle args = new Bundle();
		      // Our object is just an integer :-P
		      args.putInt(GalleryObjectFragment.ARG_OBJECT, i + 1);
		      fragment.setArguments(args);
		      return fragment;
		  }
		
		  @Override
		  public int getCount() {
			  // Four pages, matching the four numbers that `GalleryObjectFragment` maps to images.
			  return 4;
		  }
		
		  @Override
		  public CharSequence getPageTitle(int position) {
			  // Titles are 1-based, e.g. position 0 gives the "korzysc" string followed by " 1".
			  return context.getString(R.string.korzysc)+" "+(position + 1);
		  }
	}
	
	public static class GalleryObjectFragment extends Fragment {
		public static final String ARG_OBJECT = "object";
		int wybor;
		ImageView ivPhoto;
		Context context;
		
		/** Used by the fragment manager when it re-creates the page, for example after a rotation. */
		public GalleryObjectFragment() {
		}
		
		public GalleryObjectFragment(Context context) {
			this.context = context;
			
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				                 Bundle savedInstanceState) {
		   // The last two arguments ensure LayoutParams are inflated
		   // properly.
		   View rootView = inflater.inflate(
		       R.layout.fragment_premium_object, container, false);
		   Bundle args = getArguments();
		   // Holds 1 to 4 from `getItem`; the mapping to drawables does not follow their names (1
		   // shows `premium_5`), and any other value leaves the image without a background.
		   wybor = args.getInt(ARG_OBJECT);
		   ivPhoto = (ImageView) rootView.findViewById(R.id.ivPhoto);
		   if (wybor == 1)
			   ivPhoto.setBackgroundResource(R.drawable.premium_5);
		   else if (wybor == 2)
			   ivPhoto.setBackgroundResource(R.drawable.premium_1);
		   else	if (wybor == 3)
			   ivPhoto.setBackgroundResource(R.drawable.premium_2);
		   else	if (wybor == 4)
			   ivPhoto.setBackgroundResource(R.drawable.premium_3);
		   
		   return rootView;
		}
			
		
	}


}

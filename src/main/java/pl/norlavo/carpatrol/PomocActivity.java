/*
 * Shows a help screen with three contact links and, for Polish users, eight tutorial buttons that
 * each open a picture slideshow in place of the menu. A button click hides the menu, shows the
 * ViewPager and gives it a new PhotoCollectionPagerAdapter holding the button's set number, 1 to
 * 8. The adapter sizes the set in getCount and hands each page's 1-based position and the set
 * number to a GalleryObjectFragment, which maps that pair to one drawable. The pokazSlajdy flag
 * records which view is showing, so Up and Back first return from slides to the menu and only then
 * close the activity.
 */
package pl.norlavo.carpatrol;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import pl.norlavo.data.NaszeMetody;

public class PomocActivity extends BaseActivityWithRestart {

	/**
	 * The menu view that is swapped with mViewPager: pokazSlajdy hides it and pokazMenu shows it
	 * again.
	 */
	LinearLayout layoutMenu;
	/**
	 * Replaced by a new adapter on every tutorial button click, so each click starts a new set.
	 */
	PhotoCollectionPagerAdapter mPhotoCollectionPagerAdapter;
	ViewPager mViewPager;
	/**
	 * True while the slideshow is visible. Only pokazSlajdy and pokazMenu set it, and Up and Back
	 * read it to choose between returning to the menu and finishing. It starts false, meaning the
	 * menu is showing.
	 */
	Boolean pokazSlajdy = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pomoc);		

		// View lookup and listener wiring run only when isRestarting is false. Otherwise
		// layoutMenu and mViewPager keep their previous values.
		if(!isRestarting)
		{
			TextView kontakt_1 = (TextView) findViewById(R.id.kontakt_1);

			
			TextView tvPoradniki = (TextView) findViewById(R.id.textView2);

			// Html.fromHtml turns the anchor into link markup, and LinkMovementMethod on the next
			// line makes it respond to touch; without it the text only looks like a link.
			kontakt_1.setText(Html.fromHtml("<a href='http://www.app.example' style='color:grey'>www.app.example</a>"));
			kontakt_1.setMovementMethod(LinkMovementMethod.getInstance());
			
			TextView feedback = (TextView) findViewById(R.id.kontakt_2);
		
			// A mailto anchor whose address is built by concatenation. Taps on it go through
			// LinkMovementMethod, the same as for the web links.
			feedback.setText(Html.fromHtml("<a href=\"mailto:" + "pomoc" + "@"+ "app.example\">" + "pomoc" + "@"+ "app.example</a>"));
			feedback.setMovementMethod(LinkMovementMethod.getInstance());
			
			TextView kontakt_3 = (TextView) findViewById(R.id.kontakt_3);
			kontakt_3.setText(Html.fromHtml("<a href='http://www.facebook.com/exampleapp'>facebook.com/exampleapp</a>"));
			kontakt_3.setMovementMethod(LinkMovementMethod.getInstance());
			
			Button btnPomoc_1 = (Button) findViewById(R.id.btnPomoc_1);
			// The eight listeners differ only in the set number they pass to
			// PhotoCollectionPagerAdapter, so button n opens set n.
			btnPomoc_1.setOnClickListener(onBtnPomoc1Click);
			
			Button btnPomoc_2 = (Button) findViewById(R.id.btnPomoc_2);
			btnPomoc_2.setOnClickListener(onBtnPomoc2Click);
			
			Button btnPomoc_3 = (Button) findViewById(R.id.btnPomoc_3);
			btnPomoc_3.setOnClickListener(onBtnPomoc3Click);
			
			Button btnPomoc_4 = (Button) findViewById(R.id.btnPomoc_4);
			btnPomoc_4.setOnClickListener(onBtnPomoc4Click);
			
			Button btnPomoc_5 = (Button) findViewById(R.id.btnPomoc_5);
			btnPomoc_5.setOnClickListener(onBtnPomoc5Click);
	
			Button btnPomoc_6 = (Button) findViewById(R.id.btnPomoc_6);
			btnPomoc_6.setOnClickListener(onBtnPomoc6Click);			

			Button btnPomoc_7 = (Button) findViewById(R.id.btnPomoc_7);
			btnPomoc_7.setOnClickListener(onBtnPomoc7Click);
			
			Button btnPomoc_8 = (Button) findViewById(R.id.btnPomoc_8);
			btnPomoc_8.setOnClickListener(onBtnPomoc8Click);
			
			// help slides are only offered in Polish
			if(!NaszeMetody.czyJezykPolski())
			{
				// tvPoradniki is hidden together with all eight tutorial buttons. The contact links
				// stay visible in every language.
				tvPoradniki.setVisibility(View.GONE);
				btnPomoc_1.setVisibility(View.GONE);
				btnPomoc_2.setVisibility(View.GONE);
				btnPomoc_3.setVisibility(View.GONE);
				btnPomoc_4.setVisibility(View.GONE);
				btnPomoc_5.setVisibility(View.GONE);
				btnPomoc_6.setVisibility(View.GONE);
				btnPomoc_7.setVisibility(View.GONE);
				btnPomoc_8.setVisibility(View.GONE);
			}
			
			
			layoutMenu = (LinearLayout)findViewById(R.id.as);
			
			getActionBar().setDisplayHomeAsUpEnabled(true);


			// No adapter is set here; the pager has no pages until a tutorial button gives it one.
			mViewPager = (ViewPager) findViewById(R.id.pager);
			
			// Get tracker.
			((CarApp) getApplication()).getTracker(
					CarApp.TrackerName.APP_TRACKER);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with reportActivityStop in onStop, so Google Analytics records when this screen
		// starts and stops being visible.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
	/**
	 * Switches from the menu to the slideshow and records the change in the flag. Each listener
	 * calls this just before giving mViewPager its new adapter.
	 */
	public void pokazSlajdy()
    {
    	pokazSlajdy = true;
    	layoutMenu.setVisibility(View.GONE);
    	mViewPager.setVisibility(View.VISIBLE);
    }
	
	/**
	 * The pager keeps its current adapter while hidden; the next button click replaces it.
	 */
	public void pokazMenu()
    {
    	pokazSlajdy = false;
    	layoutMenu.setVisibility(View.VISIBLE);
    	mViewPager.setVisibility(View.GONE);
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true and so counts as handled, but only Up (android.R.id.home)
        // performs an action.
        switch (item.getItemId()) {
            case android.R.id.home:
            {
            	// Example: open set 3 and press Up, and the menu returns; press Up again and the
            	// activity finishes.
            	if(pokazSlajdy)
            	{
            		pokazMenu();
            	}
            	else
            	{
            		finish();
            	}
            }
                    	
                return true;           
            default:
                return true;
        }
    }
	
	@Override
	public void onBackPressed() {
		// Uses the same two-step rule as Up. Back from the menu calls finish directly instead of
		// super.onBackPressed.
		if(pokazSlajdy)
    	{
    		pokazMenu();
    	}
    	else
    	{
    		finish();
    	}
	}
	
	/*****************************************************************************************************/
	//onClickListeners
	
	public View.OnClickListener onBtnPomoc1Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			pokazSlajdy();
			// The support FragmentManager is required because the adapter extends the support
			// FragmentStatePagerAdapter. The fragments receive the application context, not the
			// activity.
			mPhotoCollectionPagerAdapter = new PhotoCollectionPagerAdapter(
					getSupportFragmentManager(), getApplicationContext(), 1);
			mViewPager.setAdapter(mPhotoCollectionPagerAdapter);
		}
	};
	
	public View.OnClickListener onBtnPomoc2Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			pokazSlajdy();
			mPhotoCollectionPagerAdapter = new PhotoCollectionPagerAdapter(
					getSupportFragmentManager(), getApplicationContext(), 2);
			mViewPager.setAdapter(mPhotoCollectionPagerAdapter);
		}
	};
	
	public View.OnClickListener onBtnPomoc3Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			pokazSlajdy();
			mPhotoCollectionPagerAdapter = new PhotoCollectionPagerAdapter(
					getSupportFragmentManager(), getApplicationContext(), 3);
			mViewPager.setAdapter(mPhotoCollectionPagerAdapter);
		}
	};
	
	public View.OnClickListener onBtnPomoc4Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			pokazSlajdy();
			mPhotoCollectionPagerAdapter = new PhotoCollectionPagerAdapter(
					getSupportFragmentManager(), getApplicationContext(), 4);
			mViewPager.setAdapter(mPhotoCollectionPagerAdapter);
		}
	};
	
	public View.OnClickListener onBtnPomoc5Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			pokazSlajdy();
			mPhotoCollectionPagerAdapter = new PhotoCollectionPagerAdapter(
					getSupportFragmentManager(), getApplicationContext(), 5);
			mViewPager.setAdapter(mPhotoCollectionPagerAdapter);
		}
	};
	
	public View.OnClickListener onBtnPomoc6Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			pokazSlajdy();
			mPhotoCollectionPagerAdapter = new PhotoCollectionPagerAdapter(
					getSupportFragmentManager(), getApplicationContext(), 6);
			mViewPager.setAdapter(mPhotoCollectionPagerAdapter);
		}
	};
	
	public View.OnClickListener onBtnPomoc7Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			pokazSlajdy();
			mPhotoCollectionPagerAdapter = new PhotoCollectionPagerAdapter(
					getSupportFragmentManager(), getApplicationContext(), 7);
			mViewPager.setAdapter(mPhotoCollectionPagerAdapter);
		}
	};
	
	public View.OnClickListener onBtnPomoc8Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			pokazSlajdy();
			mPhotoCollectionPagerAdapter = new PhotoCollectionPagerAdapter(
					getSupportFragmentManager(), getApplicationContext(), 8);
			mViewPager.setAdapter(mPhotoCollectionPagerAdapter);
		}
	};
	
	/*****************************************************************************************************/
	//inner classes
	
	public static class PhotoCollectionPagerAdapter extends
			FragmentStatePagerAdapter {
		
		Context context;
		
		int wybor;
		
		/**
		 * wybor selects one of the slide sets 1 to 8. getCount and GalleryObjectFragment both key
		 * on it.
		 */
		public PhotoCollectionPagerAdapter(FragmentManager fm, Context context, int wybor)
		{
			super(fm);
			this.context = context;
			this.wybor = wybor;
		}

		@Override
		public Fragment getItem(int i) {
			// The pager's position i is 0-based and the fragment gets i + 1. For example, the
			// first page of set 1 is object 1, which shows tutorial_1.
			Fragment fragment = new GalleryObjectFragment(this.context);
			Bundle args = new Bundle();
			// Our object is just an integer :-P
			args.putInt(GalleryObjectFragment.ARG_OBJECT, i + 1);
			// The set number goes into the arguments as well. A fragment that the fragment manager
			// re-creates through the no-argument constructor therefore still knows which slide to
			// show.
			args.putInt(GalleryObjectFragment.ARG_WYBOR, wybor);
			fragment.setArguments(args);
			return fragment;
		}

		/**
		 * The page counts per set must match the branches in GalleryObjectFragment.onCreateView:
		 * 5, 5, 5, 4, 4, 7, 5 and 3 for sets 1 to 8. Any other number leaves result at 0, so the
		 * pager is empty. For example, set 6 returns 7, and its pages receive objects 1 to 7.
		 */
		@Override
		public int getCount() {
			
			int result = 0;
			if(wybor == 1)
				result = 5;
			else if(wybor == 2)
				result = 5;
			else if(wybor == 3)
				result = 5;
			else if(wybor == 4)
				result = 4;
			else if(wybor == 5)
				result = 4;
			else if(wybor == 6)
				result = 7;
			else if(wybor == 7)
				result = 5;
			else if(wybor == 8)
				result = 3;
			
	
			return result;
		}

	}
	
	/**
	 * One slide page. It reads its object number and set number from the arguments and sets the
	 * matching drawable as the background of ivPhoto.
	 */
	public static class GalleryObjectFragment extends Fragment {
		public static final String ARG_OBJECT = "object";
		public static final String ARG_WYBOR = "wybor";
		
		ImageView ivPhoto;
		Context context;
		int obiekt;
		int wybor;
		
		/** Used by the fragment manager when it re-creates the page, for example after a rotation. */
		public GalleryObjectFragment()
		{
		}
		
		public GalleryObjectFragment(Context context)
		{
			this.context = context;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			
			View rootView = inflater.inflate(
					R.layout.fragment_premium_object, container, false);
			Bundle args = getArguments();
			
			// PhotoCollectionPagerAdapter.getItem always sets both keys before it returns the
			// fragment.
			obiekt = args.getInt(ARG_OBJECT);
			wybor = args.getInt(ARG_WYBOR);
			
			ivPhoto = (ImageView)rootView.findViewById(R.id.ivPhoto);
			
			// Nested branches map each (set, object) pair to one drawable. A pair with no branch,
			// such as set 4 with object 5, sets nothing, so ivPhoto keeps the background the
			// layout gives it. For example, set 2 with object 2 shows tutorial_6b. Drawable
			// numbers do not follow page order: set 5 ends with tutorial_32, and page 3 of set 8
			// reuses tutorial_8 from set 2.
			if(wybor == 1)
			{
				if(obiekt == 1)
					ivPhoto.setBackgroundResource(R.drawable.tutorial_1);
				else if(obiekt == 2)
					ivPhoto.setBackgroundResource(R.drawable.tutorial_2);
				else if(obiekt == 3)
					ivPhoto.setBackgroundResource(R.drawable.tutorial_3);
				else if(obiekt == 4)
					ivPhoto.setBackgroundResource(R.drawable.tutorial_4);
				else if(obiekt == 5)
					ivPhoto.setBackgroundResource(R.drawable.tutorial_5);
			}
			else if(wybor == 2)
			{
				if(obiekt == 1)
					ivPhoto.setBackgroundResource(R.drawable.tutorial_6);
				else if(obiekt == 2)
					ivPhoto.setBackgroundResource(R.drawable.tutorial_6b);
				else if(obiekt == 3)
					ivPhoto.setBackgroundResource(R.drawable.tutorial_7);
				else if(obiekt == 4)
					ivPhoto.setBackgroundResource(R.drawable.tutorial_8);
				else if(obiekt == 5)
					ivPhoto.setBackgroundResource(R.drawable.tutorial_9);
			}
			else if(wybor == 3)
			{
				if(obiekt == 1)
					ivPhoto.setBackgroundResource(R.drawable.tutorial_10);
				else if(obiekt == 2)
					ivPhoto.setBackgroundResource(R.drawable.tutorial_11);
				else if(obiekt == 3)
					ivPhoto.setBackgroundResource(R.drawable.tutorial_12);
				else if(obiekt == 4)
					ivPhoto.setBackgroundResource(R.drawable.tutorial_13);
				else if(obiekt == 5)
					ivPhoto.setBackgroundResource(R.drawable.tutorial_14);
			}
			else if(wybor == 4)
			{
				if(obiekt == 1)
					ivPhoto.setBackgroundResource(R.drawable.tutorial_15);
				else if(obiekt == 2)
					ivPhoto.setBackgroundResource(R.drawable.tutorial_16);
				else if(obiekt == 3)
					ivPhoto.setBackgroundResource(R.drawable.tutorial_17);
				else if(obiekt == 4)
					ivPhoto.setBackgroundResource(R.drawable.tutorial_18);
			}
			else if(wybor == 5)
			{
				if(obiekt == 1)
					ivPhoto.setBackgroundResource(R.drawable.tutorial_19);
				else if(obiekt == 2)
					ivPhoto.setBackgroundResource(R.drawable.tutorial_20);
				else if(obiekt == 3)
					ivPhoto.setBackgroundResource(R.drawable.tutorial_21);
				else if(obiekt == 4)
					ivPhoto.setBackgroundResource(R.drawable.tutorial_32);
			}
			else if(wybor == 6)
			{
				// Set 6 is the only set with seven pages. It shows three tutorial drawables
				// followed by four premium ones.
				if(obiekt == 1)
					ivPhoto.setBackgroundResource(R.drawable.tutorial_27);
				else if(obiekt == 2)
					ivPhoto.setBackgroundResource(R.drawable.tutorial_28);
				else if(obiekt == 3)
					ivPhoto.setBackgroundResource(R.drawable.tutorial_29);
				else if(obiekt == 4)
					ivPhoto.setBackgroundResource(R.drawable.premium_3);
				else if(obiekt == 5)
					ivPhoto.setBackgroundResource(R.drawable.premium_1);
				else if(obiekt == 6)
					ivPhoto.setBackgroundResource(R.drawable.premium_4);
				else if(obiekt == 7)
					ivPhoto.setBackgroundResource(R.drawable.premium_5);					
			}
			else if(wybor == 7)
			{
				if(obiekt == 1)
					ivPhoto.setBackgroundResource(R.drawable.tutorial_26);
				else if(obiekt == 2)
					ivPhoto.setBackgroundResource(R.drawable.tutorial_23);
				else if(obiekt == 3)
					ivPhoto.setBackgroundResource(R.drawable.tutorial_24);
				else if(obiekt == 4)
					ivPhoto.setBackgroundResource(R.drawable.tutorial_25);
				else if(obiekt == 5)
					ivPhoto.setBackgroundResource(R.drawable.tutorial_22);
			}
			else if(wybor == 8)
			{
				if(obiekt == 1)
					ivPhoto.setBackgroundResource(R.drawable.tutorial_30);
				else if(obiekt == 2)
					ivPhoto.setBackgroundResource(R.drawable.tutorial_31);
				else if(obiekt == 3)
					ivPhoto.setBackgroundResource(R.drawable.tutorial_8);
			}

			return rootView;
		}
	}

}

/*
 * Shows the reports held in DanePolaczenia.listaZgloszenTablice, loads more as the user scrolls to
 * the bottom, reloads them in a chosen sort order, and searches by plate text. Each download runs
 * as an AsyncTaskWithWaiterAndException subclass whose DoBackgroundWork returns null, so the data
 * comes back through the static DanePolaczenia.listaZgloszenTablice, which the success handlers
 * read. The tasks and the activity share wybranyRodzajSortowania, which picks the download method,
 * loadingMore, which gates paging, and listaZgloszenLokalna, the list on screen. A sort change
 * starts again with limit 0, while paging sends the current list size.
 */
package pl.norlavo.carpatrol;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import pl.norlavo.connection.AsyncTaskWithWaiterAndException;
import pl.norlavo.connection.BaseResponse;
import pl.norlavo.connection.LocationGetter;
import pl.norlavo.connection.RestInputParams;
import pl.norlavo.data.DanePolaczenia;
import pl.norlavo.data.NaszeMetody;
import pl.norlavo.data.Zgloszenie;

public class ListaTablicActivity extends  BaseActivityWithRestart {
	

	/**
	 * Refers to the same object as DanePolaczenia.listaZgloszenTablice after each assignment, in
	 * onCreate and after a sort reload. Pages are appended into it, and its size becomes the next
	 * limit value.
	 */
	List<Zgloszenie> listaZgloszenLokalna;
	/**
	 * Read once in onCreate; while it is null, no request carries lat or lng pairs.
	 */
	Location location;
	
	Button btnNajnowsze;
	Button btnNajblizsze;
	
	LinearLayout menuSortuj;
	
	ListView listZgloszenia;
	TabliceAdapter adapter;
	View loadMoreView;
	
	/**
	 * True while a page request runs. It stays true after a page comes back null or fails, so
	 * scrolling stops asking for more.
	 */
	boolean loadingMore = false;

	/**
	 * Static copies of the starting coordinates, set to 0 and 0 when no location was available.
	 */
	public static double latChoosen;
	public static double lngChoosen;
	
	/**
	 * 0 means none chosen, 1 newest, 2 nearest; it picks the DanePolaczenia download method and
	 * the button that ustawAktywnosc bolds.
	 */
	int wybranyRodzajSortowania = 0; //brak flagi
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lista_tablic);

		// When isRestarting is set, all setup below is skipped, so the views, adapter and location
		// fields stay unset on this instance.
		if(!isRestarting)
		{
			listaZgloszenLokalna = DanePolaczenia.listaZgloszenTablice;
			
			location=LocationGetter.GetCurrentBestLocation();
			if(location!=null){
				latChoosen=location.getLatitude();
				lngChoosen=location.getLongitude();
				}
			
			else
				{
					latChoosen=0;
					lngChoosen=0;			
				}

		listZgloszenia = (ListView) findViewById(R.id.listZgloszenia);
		
		btnNajnowsze = (Button) this.findViewById(R.id.btnNajnowsze);
		btnNajnowsze.setOnClickListener(onNajnowszeClick);
		
		btnNajblizsze = (Button) this.findViewById(R.id.btnNajblizsze);
		btnNajblizsze.setOnClickListener(onNajblizszeClick);
		
		menuSortuj = (LinearLayout) this.findViewById(R.id.menuSortuj);
		
		
			// The footer and scroll-driven paging exist only when the first list has items;
			// otherwise the info text replaces the list.
			if(DanePolaczenia.listaZgloszenTablice!=null && DanePolaczenia.listaZgloszenTablice.size()!=0)
			{
		   
				adapter = new TabliceAdapter(this, DanePolaczenia.listaZgloszenTablice);
				
				
				loadMoreView = getLayoutInflater().inflate(R.layout.loadmore, listZgloszenia, false);
				// The footer is added before setAdapter, as older ListView versions require, and
				// its row counts in totalItemCount.
				listZgloszenia.addFooterView(loadMoreView);
		
				
				listZgloszenia.setAdapter(adapter);
				listZgloszenia.setOnScrollListener(new AbsListView.OnScrollListener()
				{

					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) 
					{
					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) 
					{
						// Example: first 10, visible 5, total 15 gives 15 == 15, so the last row,
						// footer included, is on screen.
						int lastInScreen = firstVisibleItem + visibleItemCount;
						// loadingMore blocks repeat requests; additems sets it before the request
						// starts.
						if((lastInScreen == totalItemCount) && !(loadingMore))
						{
							additems();
						}
					}
					
				});
					
			}
			else 
			{
				TextView tvInfo = (TextView) findViewById(R.id.tvInfo);
				tvInfo.setVisibility(View.VISIBLE);
				listZgloszenia.setVisibility(View.GONE);
			}
			((CarApp)getApplication()).getTracker(CarApp.TrackerName.APP_TRACKER);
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
	
	 
	/**
	 * Requests the next page, sending the number of reports already held as limit; with 20 listed
	 * it sends "20". In this class only the scroll listener calls it.
	 */
	public void additems()
	{
		RestInputParams nameValuePairs = new RestInputParams();

		if(location!=null)
		{
			nameValuePairs.add(new BasicNameValuePair("lat", String.valueOf(location.getLatitude())));
			nameValuePairs.add(new BasicNameValuePair("lng", String.valueOf(location.getLongitude())));	
		}
		int wielkoscListy=0;

		if(listaZgloszenLokalna!=null)
			wielkoscListy = listaZgloszenLokalna.size();
		nameValuePairs.add(new BasicNameValuePair("limit", String.valueOf(wielkoscListy)));
			
		// Set before execute so that onScroll calls arriving while the task runs start no second
		// request.
		loadingMore=true;
		new DownloadListaZgloszenFlag(this).execute(nameValuePairs);
	}

	private void SortujClick()
	{	
		// Toggles the sort panel, then refreshes which sort button is bold.
		if(menuSortuj.getVisibility()==View.VISIBLE)
			menuSortuj.setVisibility(View.GONE);
		else
			menuSortuj.setVisibility(View.VISIBLE);	
		
		ustawAktywnosc();
	}

	public void ustawAktywnosc()
	{
		// With sort kind 0 neither branch runs, so both buttons keep their layout typeface.
		if(this.wybranyRodzajSortowania==1)
		{
			btnNajnowsze.setTypeface(null, Typeface.BOLD);
			btnNajblizsze.setTypeface(null, Typeface.NORMAL);
			
		}
		else if(this.wybranyRodzajSortowania==2)
		{
			btnNajnowsze.setTypeface(null, Typeface.NORMAL);
			btnNajblizsze.setTypeface(null, Typeface.BOLD);
		}
	}
	
	@SuppressLint("InflateParams")
	private void WyszukajTablice()
	{

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Inflated with no parent because the dialog supplies the container, which is why the lint
		// warning is suppressed.
		final View layout = getLayoutInflater().inflate(R.layout.dialog_wyszukajtablice,null);
		
		builder.setTitle(R.string.hint_tablice);

		builder.setView(layout);
		
		final EditText edit = (EditText) layout.findViewById(R.id.tablice);
		
		builder.setPositiveButton(R.string.wyszukaj, new DialogInterface.OnClickListener() 
        {
			public void onClick(DialogInterface dialog, int id) 
            {
				String text=edit.getText().toString();
				// The text is sent as typed, empty text included.
				odpalWyszukwianieTablic(text);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
        {
			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.cancel();
			}
        });
            
	   builder.create();
	   builder.show();
	}
	
	/**
	 * Sets sort kind 1 before wyslijZapytanie because DownloadListaZgloszen reads the field when
	 * its background work runs.
	 */
	public View.OnClickListener onNajnowszeClick=new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			wybranyRodzajSortowania=1;
			wyslijZapytanie();
		}
	};
	
	/**
	 * Same as the newest button, with sort kind 2.
	 */
	public View.OnClickListener onNajblizszeClick=new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {

			wybranyRodzajSortowania=2;
			wyslijZapytanie();
		}
	};
	/**
	 * Sends the plate text, plus the position when known; on success TablicaActivity starts from
	 * an intent with no extras.
	 */
	private void odpalWyszukwianieTablic(String tablice)
	{
		RestInputParams nameValuePairs= new RestInputParams();
		nameValuePairs.add(new BasicNameValuePair("tablice", tablice));
		if(location!=null)
		{
			nameValuePairs.add(new BasicNameValuePair("lat", String.valueOf(location.getLatitude())));
			nameValuePairs.add(new BasicNameValuePair("lng", String.valueOf(location.getLongitude())));	
		}
		new SprawdzTablice(this).execute(nameValuePairs);		
	}
	
	/**
	 * Any exception from the check, whatever its cause, shows the same no-plates message, while a
	 * normal return opens TablicaActivity.
	 */
	class SprawdzTablice extends AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse>
	{
		FragmentActivity ctx;

		public SprawdzTablice(FragmentActivity ctx)
		{
			super(ctx);
			this.ctx=ctx;
		}

		@Override
		public  BaseResponse DoBackgroundWork(RestInputParams... params) throws Exception
		{
			DanePolaczenia.sprawdzTabliceOnline(params);
			return  null;
		}
		@Override
		public void HandleException(Exception e)
		{
			NaszeMetody.ShowMessage(R.string.brak_tablic);			
		}
		@Override
		public void HandleCorrectResult(BaseResponse result)
		{
			Intent intent = new Intent(ctx, TablicaActivity.class);
			ctx.startActivity(intent);
		}
	}
	/**
	 * Reloads from the start with limit 0, and DownloadListaZgloszen replaces the shown list
	 * instead of appending to it.
	 */
	private void wyslijZapytanie()
	{
		RestInputParams nameValuePairs = new RestInputParams();
		
		if(location!=null)
		{
			nameValuePairs.add(new BasicNameValuePair("lat", String.valueOf(location.getLatitude())));
			nameValuePairs.add(new BasicNameValuePair("lng", String.valueOf(location.getLongitude())));	
		}
		nameValuePairs.add(new BasicNameValuePair("limit", String.valueOf(0)));

		new DownloadListaZgloszen(this).execute(nameValuePairs);	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.lista_tablic, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true; any other item goes to the superclass.
		switch(item.getItemId())
		{
			
	        case R.id.action_search :
	        	WyszukajTablice();
	            break;
	        case R.id.action_sort:
	        	SortujClick();
	        	break;
	        default:
	            return super.onOptionsItemSelected(item);
		
		}
		
		return true;
	}

	/**
	 * Full reload after a sort choice; the result replaces the list and resets paging.
	 */
	class DownloadListaZgloszen extends AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse>
	{
		FragmentActivity ctx;

		public DownloadListaZgloszen(FragmentActivity ctx)
		{
			super(ctx);
			
			this.ctx=ctx;
		}

		@Override
		public  BaseResponse DoBackgroundWork(RestInputParams... params) throws Exception
		{
			// Reads the sort field when the task runs; this class only ever sets 0, 1 or 2.
			if (wybranyRodzajSortowania==0)
				 DanePolaczenia.pobierzListeZgloszenTablice(params);		
			else if (wybranyRodzajSortowania==1)
				 DanePolaczenia.pobierzListeZgloszenNajnowszeTablice(params);	
			else if (wybranyRodzajSortowania==2)
				 DanePolaczenia.pobierzListeZgloszenNajblizszeTablice(params);	 
			
			return  null;
		}
		
		@Override
		public void HandleException(Exception e)
		{
			// String.valueOf turns a null message into the text "null" rather than failing.
			NaszeMetody.ShowMessageBlad(String.valueOf(e.getMessage()));
		}
		
		@Override
		public void HandleCorrectResult(BaseResponse result)
		{
			menuSortuj.setVisibility(View.GONE);

			// A screen opened with an empty first list has no adapter yet; one is made here, with
			// the info text as its empty view.
			if(adapter==null)
			{
				adapter = new TabliceAdapter(ctx, new ArrayList<Zgloszenie>());
				listZgloszenia.setAdapter(adapter);
				listZgloszenia.setEmptyView(findViewById(R.id.tvInfo));
			}
			// A null shared list means nothing came back, so the adapter is emptied and the info
			// text shown.
			if(DanePolaczenia.listaZgloszenTablice!=null)
			{
				adapter.swapItems(DanePolaczenia.listaZgloszenTablice);
			}
			else
			{
				adapter.wyczyscListe();
				listZgloszenia.setEmptyView(findViewById(R.id.tvInfo));
			}
			// The local list now refers to the freshly fetched list, so the next page's limit
			// counts from its size.
			listaZgloszenLokalna = DanePolaczenia.listaZgloszenTablice;
			
			// Clears any stop left by an earlier null or failed page, so paging works again after
			// a reload.
			loadingMore = false;
		}
	}
	/**
	 * Appends one page to the shown list; only additems starts it, and it uses the adapter and
	 * footer built in onCreate.
	 */
	class DownloadListaZgloszenFlag extends AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse>
	{
		FragmentActivity ctx;	
		public DownloadListaZgloszenFlag(FragmentActivity ctx)
		{
			super(ctx);
			
			this.ctx=ctx;
		}
		
		@Override
		public  BaseResponse DoBackgroundWork(RestInputParams... params) throws Exception
		{
			
			if (wybranyRodzajSortowania==0)
				 DanePolaczenia.pobierzListeZgloszenTablice(params);		
			else if (wybranyRodzajSortowania==1)
				 DanePolaczenia.pobierzListeZgloszenNajnowszeTablice(params);	
			else if (wybranyRodzajSortowania==2)
				 DanePolaczenia.pobierzListeZgloszenNajblizszeTablice(params);	 
			return  null;
		}
		
		@Override
		public void HandleException(Exception e)
		{
			NaszeMetody.ShowMessageBlad(String.valueOf(e.getMessage()));
			// loadingMore is not reset here, so after a failure scrolling requests no further
			// page.
			loadMoreView.setVisibility(View.INVISIBLE);
		}
		
		@Override
		public void HandleCorrectResult(BaseResponse result)
		{
			menuSortuj.setVisibility(View.GONE);
			
			if(DanePolaczenia.listaZgloszenTablice!=null)
			{
				loadMoreView.setVisibility(View.VISIBLE);

				// The fetched page is appended to the local list, then the whole list is swapped
				// into the adapter.
				listaZgloszenLokalna.addAll(DanePolaczenia.listaZgloszenTablice);
				adapter.swapItems(listaZgloszenLokalna);
				loadingMore = false;
			}
			else
			{
				// A null page ends paging: the footer is hidden and loadingMore stays true, so
				// onScroll no longer calls additems.
				loadMoreView.setVisibility(View.INVISIBLE);
				loadingMore = true;
			}
			
		}
		
	}
}

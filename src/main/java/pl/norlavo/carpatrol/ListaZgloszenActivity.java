/*
 * Shows a paged list of reports and lets the user re-sort it, filter it by make and model, and
 * scroll to load more. onCreate starts from the list already held in DanePolaczenia.listaZgloszen.
 * Reaching the footer calls additems, which sends the current item count as "limit" and appends
 * the returned page. The sort and search buttons call wyslijZapytanie, which sends limit 0 and
 * replaces the list. Every background task writes its result into static DanePolaczenia fields and
 * returns null, so each completion handler reads those fields rather than its result argument.
 * Both request builders read the same make, model and sort fields.
 */
package pl.norlavo.carpatrol;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import pl.norlavo.connection.AsyncTaskWithExceptionHandler;
import pl.norlavo.connection.AsyncTaskWithWaiterAndException;
import pl.norlavo.connection.BaseResponse;
import pl.norlavo.connection.LocationGetter;
import pl.norlavo.connection.RestInputParams;
import pl.norlavo.data.DanePolaczenia;
import pl.norlavo.data.NaszeMetody;
import pl.norlavo.data.Zgloszenie;

public class ListaZgloszenActivity extends BaseActivityWithRestart
{
	/**
	 * Set from the best known location in onCreate, or to 0.0 when none is known; static, so the
	 * value outlives this activity instance.
	 */
	public static double latChoosen, lngChoosen;
	ZgloszeniaAdapter adapter;
	ListView listZgloszenia;
	RelativeLayout menuFiltruj;
	LinearLayout menuSortuj;
	Button btnNajnowsze, btnNajblizsze, btnMarka, btnModel;
	Location location;
	/**
	 * -1 means nothing is chosen; both request builders then leave out the "marka" or "model"
	 * parameter.
	 */
	int wybranaMarka=-1, wybranyModel=-1; // id
	/**
	 * Starts as the same reference as DanePolaczenia.listaZgloszen. Later pages are appended to
	 * it, and a full reload points it at that field again.
	 */
	List<Zgloszenie> listaZgloszenLokalna;
	View loadMoreView;
	/**
	 * Set before each page request so that repeated onScroll calls at the bottom start only one
	 * download. It stays true after an error or an empty page, which stops further paging.
	 */
	boolean loadingMore=false;
	int wybranyRodzajSortowania = 0; //0=domyslne, 1=najnowsze, 2=najblizsze

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_lista_zgloszen);

		// Everything below, view lookups included, runs only when the base class does not report a
		// restart.
		if(!isRestarting)
		{
			listaZgloszenLokalna=DanePolaczenia.listaZgloszen;

			location = LocationGetter.GetCurrentBestLocation();

			// Without a location, latChoosen and lngChoosen fall back to 0.0, and the requests
			// omit lat and lng, because they test location itself.
			if (location != null)
			{
				latChoosen = location.getLatitude();
				lngChoosen = location.getLongitude();
			}
			else
			{
				latChoosen = 0.0;
				lngChoosen = 0.0;
			}

			listZgloszenia = (ListView) findViewById(R.id.listZgloszenia);

			btnNajnowsze = (Button) findViewById(R.id.btnNajnowsze);
			btnNajnowsze.setOnClickListener(onNajnowszeClick);

			btnNajblizsze = (Button) findViewById(R.id.btnNajblizsze);
			btnNajblizsze.setOnClickListener(onNajblizszeClick);

			btnMarka = (Button) findViewById(R.id.btnMarka);
			btnMarka.setOnClickListener(onPickMarkaClick);

			btnModel = (Button) findViewById(R.id.btnModel);
			btnModel.setOnClickListener(onPickModelClick);

			Button btnWyszukaj = (Button) findViewById(R.id.btnWyszukaj);
			btnWyszukaj.setOnClickListener(onWyszukajClick);

			menuSortuj = (LinearLayout) findViewById(R.id.menuSortuj);
			menuFiltruj = (RelativeLayout) findViewById(R.id.menuFiltruj);

			// The adapter, the footer and the paging listener exist only when the first list is
			// non-empty. Otherwise the info text replaces the hidden list.
			if(DanePolaczenia.listaZgloszen!=null && DanePolaczenia.listaZgloszen.size()!=0)
			{
				adapter = new ZgloszeniaAdapter(this, listaZgloszenLokalna);

				// The footer is added before setAdapter, which older ListView versions require.
				loadMoreView = getLayoutInflater().inflate(R.layout.loadmore, listZgloszenia, false);
				listZgloszenia.addFooterView(loadMoreView);
				listZgloszenia.setAdapter(adapter);

				listZgloszenia.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) { }

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
					{
						// totalItemCount includes the footer. For example, with 10 rows plus the
						// footer (total 11), showing rows 6 to 10 and the footer gives 6 + 5 = 11,
						// so the footer is visible and a load starts.
						int lastInScreen = firstVisibleItem + visibleItemCount;
						if ((lastInScreen == totalItemCount) && !(loadingMore))
						{
							additems();
						}
					}
				});
			}
			else
			{
				TextView tvInfo=(TextView) findViewById(R.id.tvInfo);
				tvInfo.setVisibility(View.VISIBLE);
				listZgloszenia.setVisibility(View.GONE);
			}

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

	/**
	 * Builds the same parameters as wyslijZapytanie, but sends the number of items already held as
	 * "limit". For example, 20 loaded items give limit=20, and a null list gives 0.
	 */
	public void additems()
	{
		RestInputParams nameValuePairs = new RestInputParams();

		if(location!=null)
		{
			nameValuePairs.add(new BasicNameValuePair("lat",String.valueOf(location.getLatitude())));
			nameValuePairs.add(new BasicNameValuePair("lng",String.valueOf(location.getLongitude())));
		}

		if (wybranaMarka != -1)
		{
			nameValuePairs.add(new BasicNameValuePair("marka", String.valueOf(wybranaMarka)));
		}
		if (wybranyModel != -1)
		{
			nameValuePairs.add(new BasicNameValuePair("model", String.valueOf(wybranyModel)));
		}

		int wielkoscListy=0;

		if(listaZgloszenLokalna!=null)
		{
			wielkoscListy=listaZgloszenLokalna.size();
		}

		nameValuePairs.add(new BasicNameValuePair("limit",String.valueOf(wielkoscListy)));

		// Set before execute, so a scroll event arriving while the task runs cannot start a second
		// request.
		loadingMore=true;
		new DownloadListaZgloszenFlag(this).execute(nameValuePairs);
	}

	/**
	 * Fetches the next page for paging. Unlike DownloadListaZgloszen, it adds the page to the
	 * current list instead of replacing it.
	 */
	class DownloadListaZgloszenFlag extends AsyncTaskWithExceptionHandler<RestInputParams, Void, BaseResponse>
	{
		FragmentActivity ctx;

		public DownloadListaZgloszenFlag(FragmentActivity ctx)
		{
			this.ctx = ctx;
		}

		@Override
		public BaseResponse DoBackgroundWork(RestInputParams... params) throws Exception
		{
			// The sort field chooses the server call. Any value other than 0, 1 or 2 fetches
			// nothing, and the handler then reads whatever the field already holds.
			if(wybranyRodzajSortowania==0)
			{
				DanePolaczenia.pobierzListeZgloszen(params);
			}
			else if(wybranyRodzajSortowania==1)
			{
				DanePolaczenia.pobierzListeZgloszenNajnowsze(params);
			}
			else if(wybranyRodzajSortowania==2)
			{
				DanePolaczenia.pobierzListeZgloszenNajblizsze(params);
			}

			return null;
		}

		@Override
		public void HandleException(Exception ex)
		{
			NaszeMetody.ShowMessageBlad(String.valueOf(ex.getMessage()));
			// loadingMore is left true here, so a failed page is not retried by scrolling.
			loadMoreView.setVisibility(View.INVISIBLE);
		}

		@Override
		public void HandleCorrectResult(BaseResponse result)
		{
			// Any successful load closes both option panels.
			menuSortuj.setVisibility(View.GONE);
			menuFiltruj.setVisibility(View.GONE);
		
			if(DanePolaczenia.listaZgloszen!=null)
			{
				loadMoreView.setVisibility(View.VISIBLE);

				// The whole grown list is handed to the adapter, not just the new page.
				listaZgloszenLokalna.addAll(DanePolaczenia.listaZgloszen);
				adapter.swapItems(listaZgloszenLokalna);

				loadingMore=false;
			}
			else
			{
				// nothing more to load
				loadMoreView.setVisibility(View.INVISIBLE);
				// A null page means the server has nothing more, so the flag stays set and stops
				// further scroll-triggered requests.
				loadingMore=true;
			}

		}
	}

	/**
	 * Runs a fresh query for sort or search and replaces whatever the list shows.
	 */
	class DownloadListaZgloszen extends AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse>
	{
		FragmentActivity ctx;

		public DownloadListaZgloszen(FragmentActivity ctx)
		{
			super (ctx);
			this.ctx = ctx;
		}

		@Override
		public BaseResponse DoBackgroundWork(RestInputParams... params) throws Exception
		{
			if(wybranyRodzajSortowania==0)
			{
				DanePolaczenia.pobierzListeZgloszen(params);
			}
			else if(wybranyRodzajSortowania==1)
			{
				DanePolaczenia.pobierzListeZgloszenNajnowsze(params);
			}
			else if(wybranyRodzajSortowania==2)
			{
				DanePolaczenia.pobierzListeZgloszenNajblizsze(params);
			}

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
			menuSortuj.setVisibility(View.GONE);
			menuFiltruj.setVisibility(View.GONE);
		
			// A screen opened with an empty first list has no adapter yet; one is made here, with
			// the info text as its empty view.
			if(adapter==null)
			{
				adapter=new ZgloszeniaAdapter(ctx, new ArrayList<Zgloszenie>());
				listZgloszenia.setAdapter(adapter);
				listZgloszenia.setEmptyView(findViewById(R.id.tvInfo));
			}
			// A null result empties the adapter and leaves the info text showing.
			if(DanePolaczenia.listaZgloszen!=null)
			{
				adapter.swapItems(DanePolaczenia.listaZgloszen);
			}
			else
			{
				adapter.wyczyscListe();
				listZgloszenia.setEmptyView(findViewById(R.id.tvInfo));
			}

			// Later pages append to this new reference, which may be null. Paging resumes only if
			// onCreate installed the scroll listener.
			listaZgloszenLokalna=DanePolaczenia.listaZgloszen;
			loadingMore=false;
		}
	}

	/**
	 * Toggles the sort panel and closes the filter panel, so at most one panel is open.
	 */
	private void SortujClick()
	{
		menuFiltruj.setVisibility(View.GONE);

		if (menuSortuj.getVisibility() == View.VISIBLE)
		{
			menuSortuj.setVisibility(View.GONE);
		}
		else
		{
			menuSortuj.setVisibility(View.VISIBLE);
		}

		ustawAktywnosc();
	}

	/**
	 * Bolds the button of the active sort. With the default value 0, both typefaces are left as
	 * they are.
	 */
	public void ustawAktywnosc()
	{
		if(wybranyRodzajSortowania==1)
		{
			btnNajnowsze.setTypeface(null, Typeface.BOLD);
			btnNajblizsze.setTypeface(null, Typeface.NORMAL);
		}
		else if(wybranyRodzajSortowania==2)
		{
			btnNajnowsze.setTypeface(null, Typeface.NORMAL);
			btnNajblizsze.setTypeface(null, Typeface.BOLD);
		}
	}

	private void pokazListeMarek()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.pick_marka);

		String[] items=NaszeMetody.listaMarekString();

		builder.setItems(items, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{
				// The tapped index is looked up in DanePolaczenia.listaMarek, so the strings from
				// listaMarekString must be in the same order.
				btnMarka.setText(DanePolaczenia.listaMarek.get(item).marka);
				int marka=Integer.valueOf(DanePolaczenia.listaMarek.get(item).idMarka);
				// A model belongs to its make, so another make clears the chosen model.
				if(marka!=wybranaMarka)
				{
					wybranyModel=-1;
					btnModel.setText(R.string.pick_model);
				}
				wybranaMarka=marka;
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Shown when a model is requested before a make is chosen, because models are fetched per
	 * make.
	 */
	public void otworzKomunikatModel()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.najpierw_marka).setTitle(R.string.pick_model);

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void pokazListeModeli()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.pick_model);

		String[] items=NaszeMetody.listaModeliString();

		builder.setItems(items, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{
				// The index maps into DanePolaczenia.listaModeli, which the Model task has just
				// refreshed for the current make.
				btnModel.setText(DanePolaczenia.listaModeli.get(item).model);
				wybranyModel=Integer.valueOf(DanePolaczenia.listaModeli.get(item).idModel);
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Changes the sort and reloads at once with the current filters.
	 */
	public View.OnClickListener onNajnowszeClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			wybranyRodzajSortowania=1;
			wyslijZapytanie();
		}
	};

	public View.OnClickListener onNajblizszeClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			wybranyRodzajSortowania=2;
			wyslijZapytanie();
		}
	};

	/**
	 * Applies the chosen make and model with the current sort.
	 */
	public View.OnClickListener onWyszukajClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			wyslijZapytanie();
		}
	};

	private void wyslijZapytanie()
	{
		RestInputParams nameValuePairs = new RestInputParams();

		if(location!=null)
		{
			nameValuePairs.add(new BasicNameValuePair("lat",String.valueOf(location.getLatitude())));
			nameValuePairs.add(new BasicNameValuePair("lng",String.valueOf(location.getLongitude())));
		}

		if(wybranaMarka!=-1)
			nameValuePairs.add(new BasicNameValuePair("marka",String.valueOf(wybranaMarka)));

		if(wybranyModel!=-1)
			nameValuePairs.add(new BasicNameValuePair("model",String.valueOf(wybranyModel)));

		// limit 0 requests the first page, and DownloadListaZgloszen replaces the list.
		nameValuePairs.add(new BasicNameValuePair("limit",String.valueOf(0)));

		new DownloadListaZgloszen(this).execute(nameValuePairs);
	}


	public View.OnClickListener onPickMarkaClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The make list is downloaded only while DanePolaczenia.listaMarek is null. After
			// that, the dialog opens from the stored list.
			if(DanePolaczenia.listaMarek==null)
			{
				RestInputParams nameValuePairs = new RestInputParams();

				new Marka(ListaZgloszenActivity.this).execute(nameValuePairs);
			}
			else
			{
				pokazListeMarek();
			}
		}
	};

	class Marka extends AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse>
	{
		public Marka(FragmentActivity parent) 
		{
			super(parent);
		}

		@Override
		public BaseResponse DoBackgroundWork(RestInputParams... params) throws Exception 
		{
			DanePolaczenia.pobierzMarke(params);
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
			// Runs after pobierzMarke has filled DanePolaczenia.listaMarek.
			pokazListeMarek();
		}
	}

	/**
	 * Models are downloaded again on every tap, keyed by the chosen make id in "id", so the list
	 * always matches the current make.
	 */
	public View.OnClickListener onPickModelClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(wybranaMarka==-1)
			{
				otworzKomunikatModel();
			}
			else
			{
				RestInputParams nameValuePairs = new RestInputParams();

				nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(wybranaMarka)));

				new Model(ListaZgloszenActivity.this).execute(nameValuePairs);
			}
		}
	};

	class Model extends AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse>
	{
		public Model(FragmentActivity parent) 
		{
			super(parent);
		}

		@Override
		public BaseResponse DoBackgroundWork(RestInputParams... params) throws Exception 
		{
			DanePolaczenia.pobierzModele(params);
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
			pokazListeModeli();
		}
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.lista_zgloszen, menu);
		return true;
	}

	/**
	 * Returns true for the two handled items; other ids go to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.action_sort:
				SortujClick();
				break;
			case R.id.action_filter:
				FiltrujClick();
				break;

			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Mirrors SortujClick: closes the sort panel and toggles the filter panel.
	 */
	private void FiltrujClick()
	{
		menuSortuj.setVisibility(View.GONE);

		if(menuFiltruj.getVisibility()==View.VISIBLE)
		{
			menuFiltruj.setVisibility(View.GONE);
		}
		else
		{
			menuFiltruj.setVisibility(View.VISIBLE);
		}
	}

}

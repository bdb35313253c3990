/*
 * Displays a list of Zgloszenie items, and each row shows either a loaded photo or the rejestracja
 * text, depending on rodzaj, with five clickable areas per row. Each clickable view carries the
 * row's ListViewHolder as its tag, and getView rewrites the holder's id and rodzaj on every bind,
 * so a click always reads the item currently shown in that row, even when the row has been
 * recycled. Clicks build RestInputParams and start one of the nested
 * AsyncTaskWithWaiterAndException subclasses, which call a DanePolaczenia method in the background
 * and, on success, open another activity from the same FragmentActivity. Some requests also send
 * the coordinates that MojeZgloszenieActivity keeps in its static fields.
 */
package pl.norlavo.carpatrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import pl.norlavo.connection.AsyncTaskWithWaiterAndException;
import pl.norlavo.connection.BaseResponse;
import pl.norlavo.connection.RestInputParams;
import pl.norlavo.data.DanePolaczenia;
import pl.norlavo.data.NaszeMetody;
import pl.norlavo.data.Zgloszenie;

public class MojeZgloszeniaAdapter extends BaseAdapter {

	private FragmentActivity activity;
	private List<Zgloszenie> listaZgloszen;
	private DisplayImageOptions options;

	public MojeZgloszeniaAdapter(FragmentActivity activity,
			List<Zgloszenie> listaZgloszen) {
		this.activity = activity;
		this.listaZgloszen = listaZgloszen;
		// One placeholder covers loading, empty-URI and failed loads. resetViewBeforeLoading
		// clears a recycled ImageView so it never shows the previous row's bitmap while the new
		// one loads. RGB_565 stores 2 bytes per pixel instead of the 4 used by ARGB_8888, which
		// halves the memory taken by cached photos.
		this.options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_puste_small)
				.showImageForEmptyUri(R.drawable.img_puste_small)
				.showImageOnFail(R.drawable.img_puste_small)
				.cacheInMemory(true).cacheOnDisk(true).resetViewBeforeLoading(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.build();
	}

	@Override
	public int getCount() {
		return listaZgloszen.size();
	}

	/**
	 * This returns null, and getItemId returns 0 for every row, so row data reach the click
	 * handlers only through the holder tags, never through these lookups.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListViewHolder holder;
		// The list is indexed directly, so position must lie in 0..getCount()-1, the range the
		// ListView was given by getCount.
		Zgloszenie zglItem = this.listaZgloszen.get(position);

		// A row is inflated and wired only once. Later calls reuse it and take the same holder
		// back from its tag.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_moje_zgloszenie, parent, false);

			holder = new ListViewHolder();
			holder.detailPhoto = (ImageView) convertView
					.findViewById(R.id.ivPhoto);
			holder.txtTablica = (TextView) convertView
					.findViewById(R.id.txtTablica);
			
			//	kontrolki
			RelativeLayout rowZgloszenie = (RelativeLayout) convertView.findViewById(R.id.photoRel);
			rowZgloszenie.setOnClickListener(onZgloszenieClick);
			// Tagging each clickable child with the shared holder lets one listener instance serve
			// all rows: v.getTag() in onClick returns the holder whose id and rodzaj were last
			// written for that row.
			rowZgloszenie.setTag(holder);
			
			Button btnEdytuj = (Button) convertView.findViewById(R.id.btnEdytuj);
			btnEdytuj.setOnClickListener(onEdytujClick);
			btnEdytuj.setTag(holder);
			
			Button btnPowiadomienia = (Button) convertView.findViewById(R.id.btnPowiadomienia);
			btnPowiadomienia.setOnClickListener(onPowiadomieniaClick);
			btnPowiadomienia.setTag(holder);
			
			Button btnZnalezione = (Button) convertView.findViewById(R.id.btnZnalezione);
			btnZnalezione.setOnClickListener(onZnalezioneClick);
			btnZnalezione.setTag(holder);
			
			Button btnMapa = (Button) convertView.findViewById(R.id.btnMapa);
			btnMapa.setOnClickListener(onMapaClick);
			btnMapa.setTag(holder);

			convertView.setTag(holder);
		} else {
			holder = (ListViewHolder) convertView.getTag();
		}
		
		// Only rodzaj 1 and 2 are handled. Any other value touches neither view, so a recycled row
		// keeps the visibility and content left by its previous item.
		if (zglItem.rodzaj == 1) {
			holder.detailPhoto.setVisibility(View.VISIBLE);
			holder.txtTablica.setVisibility(View.GONE);
			// An empty URL goes to the loader too: it cancels the recycled row's load and shows
			// the empty-URI placeholder.
			ImageLoader.getInstance().displayImage(zglItem.urlZdjecia,
					holder.detailPhoto,
					options);
			
		} else if (zglItem.rodzaj == 2) {
			holder.detailPhoto.setVisibility(View.GONE);
			holder.txtTablica.setVisibility(View.VISIBLE);
			holder.txtTablica.setText(zglItem.rejestracja);
		}

		//pobieramy ID zgloszenia
		holder.id = zglItem.idZgloszenia;
		// These two fields are rewritten on every bind, not just at inflation. This keeps the tags
		// on the buttons pointing at the item now shown.
		holder.rodzaj = zglItem.rodzaj;

		return convertView;
	}
	
	// klik w zdjecie, dostep do zgloszenia
	public View.OnClickListener onZgloszenieClick = new View.OnClickListener() {

		// Sends id and rodzaj so that DownloadZgloszenieDetails can choose which details to fetch
		// and which activity to open.
		@Override
		public void onClick(View v) {
			//pobieramy ID zgloszenia
			String idToSend = ((ListViewHolder) v.getTag()).id;
			int rodzaj = ((ListViewHolder) v.getTag()).rodzaj;
			
			RestInputParams nameValuePairs = new RestInputParams();
			nameValuePairs.add(new BasicNameValuePair("id", idToSend));
			// This must stay the second pair, because DownloadZgloszenieDetails reads rodzaj from
			// index 1 of the first params object.
			nameValuePairs.add(new BasicNameValuePair("rodzaj", String.valueOf(rodzaj)));

			new DownloadZgloszenieDetails(activity)
				.execute(nameValuePairs);
		}
	};
	
	// klik w edytuj, dostep do modyfikowania
	public View.OnClickListener onEdytujClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Editing is allowed when MainActivity.mIsPremium2 is true, or when the user's
			// isPremium value is present and equal to 1. Otherwise only the premium dialog appears
			// and no request is sent.
			if (!MainActivity.mIsPremium2 && (DanePolaczenia.uzytkownik.isPremium == null || Integer.valueOf(DanePolaczenia.uzytkownik.isPremium) != 1)) {
				tylkoPremium();
			} else {
				//pobieramy ID zgloszenia
				String idToSend = ((ListViewHolder) v.getTag()).id;
				int rodzaj = ((ListViewHolder) v.getTag()).rodzaj;
				
				RestInputParams nameValuePairs = new RestInputParams();
				nameValuePairs.add(new BasicNameValuePair("id", idToSend));
				// Edit requests always send 0.0 for both coordinates, unlike the notification and
				// map requests, which send the activity's chosen position.
				nameValuePairs.add(new BasicNameValuePair("lat", String.valueOf(0.0)));
				nameValuePairs.add(new BasicNameValuePair("lng", String.valueOf(0.0)));
	
				// rodzaj picks the task and therefore the edit screen; a value other than 1 or 2
				// starts nothing.
				if (rodzaj == 1)
					new EdycjaZgloszenia(activity)
						.execute(nameValuePairs);
				else if (rodzaj == 2)
					new EdycjaTablice(activity)
						.execute(nameValuePairs);
			}
		}
	};
	
	// klik w powiadomienia, dostep do listy powiadomien
	public View.OnClickListener onPowiadomieniaClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			//pobieramy ID zgloszenia
			String idToSend = ((ListViewHolder) v.getTag()).id;
			int rodzaj = ((ListViewHolder) v.getTag()).rodzaj;
			
			RestInputParams nameValuePairs = new RestInputParams();
			nameValuePairs.add(new BasicNameValuePair("id", idToSend));
			// These static values are set in MojeZgloszenieActivity.onCreate, and are 0 when no
			// location was found there.
			nameValuePairs.add(new BasicNameValuePair("lat", String.valueOf(MojeZgloszenieActivity.latChoosen)));
			nameValuePairs.add(new BasicNameValuePair("lng", String.valueOf(MojeZgloszenieActivity.lngChoosen)));
			nameValuePairs.add(new BasicNameValuePair("rodzaj", String.valueOf(rodzaj)));

			new DownloadPowiadomienia(activity)
				.execute(nameValuePairs);
		}
	};

	// klik w znalezione, znalezienie zgloszenia
	public View.OnClickListener onZnalezioneClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			//pobieramy ID zgloszenia
			String idToSend = ((ListViewHolder) v.getTag()).id;
			int rodzaj = ((ListViewHolder) v.getTag()).rodzaj;

			// No request is sent yet; the confirmation dialog sends it only when the positive
			// button is pressed.
			znalezioneBox(idToSend, rodzaj);
		}
	};
	
	// klik w mapa, dostep do powiadomien na mapie
	public View.OnClickListener onMapaClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			//pobieramy ID zgloszenia
			String idToSend = ((ListViewHolder) v.getTag()).id;
			int rodzaj = ((ListViewHolder) v.getTag()).rodzaj;
			
			RestInputParams nameValuePairs = new RestInputParams();
			nameValuePairs.add(new BasicNameValuePair("id", idToSend));
			nameValuePairs.add(new BasicNameValuePair("rodzaj", String.valueOf(rodzaj)));
			nameValuePairs.add(new BasicNameValuePair("lat", String.valueOf(MojeZgloszenieActivity.latChoosen)));
			nameValuePairs.add(new BasicNameValuePair("lng", String.valueOf(MojeZgloszenieActivity.lngChoosen)));

			new DownloadPowiadomieniaMapa(activity)
				.execute(nameValuePairs);
		}
	};

	/**
	 * One instance exists per inflated row and is shared as the tag of the row view and its five
	 * clickable children. id and rodzaj hold the bound item's values, while detailPhoto and
	 * txtTablica are the two alternative displays.
	 */
	static class ListViewHolder {
		ImageView detailPhoto;
		TextView txtTablica;
		String id;
		int rodzaj;
	}

	// pobranie zgloszenia do edycji
	class EdycjaZgloszenia extends
			AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse> {
		FragmentActivity ctx;

		public EdycjaZgloszenia(FragmentActivity ctx) {
			super(ctx);
			this.ctx = ctx;
		}

		/**
		 * The DanePolaczenia call does the work and null is returned. HandleCorrectResult does not
		 * read its argument; it only starts the edit screen.
		 */
		@Override
		public BaseResponse DoBackgroundWork(RestInputParams... params)
				throws Exception {
			DanePolaczenia.pobierzZgloszenieDoEdycji(params);
			return null;
		}

		@Override
		public void HandleException(Exception ex) {
			// String.valueOf turns a null message into the text "null" rather than passing null
			// on.
			NaszeMetody.ShowMessageBlad(String.valueOf(ex.getMessage()));
		}

		@Override
		public void HandleCorrectResult(BaseResponse result) {
			Intent intent = new Intent(ctx,
					EdycjaZgloszeniaActivity.class);
			ctx.startActivity(intent);
		}
	}

	// pobranie tablicy do edycji
	class EdycjaTablice extends
			AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse> {
		FragmentActivity ctx;

		public EdycjaTablice(FragmentActivity ctx) {
			super(ctx);
			this.ctx = ctx;
		}

		@Override
		public BaseResponse DoBackgroundWork(RestInputParams... params)
				throws Exception {
			DanePolaczenia.pobierzTabliceDoEdycji(params);
			return null;
		}

		@Override
		public void HandleException(Exception ex) {
			NaszeMetody.ShowMessageBlad(String.valueOf(ex.getMessage()));
		}

		@Override
		public void HandleCorrectResult(BaseResponse result) {
			Intent intent = new Intent(ctx,
					EdycjaTabliceActivity.class);
			ctx.startActivity(intent);
		}
	}

	// wysylamy informacje o odnalezieniu
	class WyslijOdnalezione extends
			AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse> {
		FragmentActivity ctx;

		public WyslijOdnalezione(FragmentActivity ctx) {
			super(ctx);
			this.ctx = ctx;
		}

		@Override
		public BaseResponse DoBackgroundWork(RestInputParams... params)
				throws Exception {
			DanePolaczenia.wyslijOdnalezione(params);
			return null;
		}

		@Override
		public void HandleException(Exception ex) {
			NaszeMetody.ShowMessageBlad(String.valueOf(ex.getMessage()));
		}

		@Override
		public void HandleCorrectResult(BaseResponse result) {
			// Once the found report has been sent successfully, MainActivity is started from the
			// adapter's activity.
			Intent intent = new Intent(ctx,
					MainActivity.class);
			ctx.startActivity(intent);
		}
	}
	
	// pobranie szczegolow zgloszenia
	class DownloadZgloszenieDetails extends
		AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse> {
	FragmentActivity ctx;
	int rodzaj;

	public DownloadZgloszenieDetails(
			FragmentActivity ctx) {
		super(ctx);
		this.ctx = ctx;
	}

	@Override
	public BaseResponse DoBackgroundWork(RestInputParams... params)
			throws Exception {
		// rodzaj is parsed from the second pair of the first params object, so "2" gives 2. It is
		// kept in a field because HandleCorrectResult runs later and needs it to choose between
		// TablicaActivity and ZgloszenieActivity.
		rodzaj = Integer.valueOf(params[0].get(1).getValue());
		if (rodzaj == 1) 
			DanePolaczenia.pobierzZgloszenie(params);
		else if (rodzaj == 2)
			DanePolaczenia.pobierzTablice(params);
		return null;
	}

	@Override
	public void HandleException(Exception ex) {
		NaszeMetody.ShowMessageBlad(String.valueOf(ex.getMessage()));
	}

	@Override
	public void HandleCorrectResult(BaseResponse result) {
		// If rodzaj is neither 1 nor 2, no activity opens, and the background step fetched nothing
		// either.
		if (rodzaj == 1) {
			Intent intent = new Intent(ctx,
					ZgloszenieActivity.class);
			ctx.startActivity(intent);
		}
		else if (rodzaj == 2) {
			Intent intent = new Intent(ctx,
					TablicaActivity.class);
			ctx.startActivity(intent);
		}
	}
	}
	
	// pobranie powiadomien
	class DownloadPowiadomienia extends
		AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse> {
	FragmentActivity ctx;

	public DownloadPowiadomienia(
			FragmentActivity ctx) {
		super(ctx);
		this.ctx = ctx;
	}

	@Override
	public BaseResponse DoBackgroundWork(RestInputParams... params)
			throws Exception {
		DanePolaczenia.pobierzPowiadomienia(params);
		return null;
	}

	@Override
	public void HandleException(Exception ex) {
		NaszeMetody.ShowMessageBlad(String.valueOf(ex.getMessage()));
	}

	@Override
	public void HandleCorrectResult(BaseResponse result) {
		Intent intent = new Intent(ctx,
				PowiadomieniaActivity.class);
		ctx.startActivity(intent);
	}
	}

	// pobranie powiadomien na mapie
	class DownloadPowiadomieniaMapa extends
			AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse> {
		FragmentActivity ctx;

		public DownloadPowiadomieniaMapa(FragmentActivity ctx) {
			super(ctx);
			this.ctx = ctx;
		}

		@Override
		public BaseResponse DoBackgroundWork(RestInputParams... params)
				throws Exception {
			DanePolaczenia.pobierzMapaPowiadomienia(params);
			return null;
		}

		@Override
		public void HandleException(Exception ex) {
			NaszeMetody.ShowMessageBlad(String.valueOf(ex.getMessage()));
		}

		@Override
		public void HandleCorrectResult(BaseResponse result) {
			Intent intent = new Intent(ctx,
					MapaActivity.class);
			ctx.startActivity(intent);
		}
	}

	/**
	 * Shows a dialog with premium_msg; the positive button opens PremiumActivity and the negative
	 * one only dismisses it.
	 */
	public void tylkoPremium() {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.premium_msg).setTitle(R.string.premium_title);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int id) {
						Intent i = new Intent(activity,
								PremiumActivity.class);
						activity.startActivity(i);
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int id) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Asks for confirmation before marking the report found. idToSend and rodzaj are final so that
	 * the positive-button listener can capture them.
	 */
	public void znalezioneBox(final String idToSend, final int rodzaj) {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// For a rodzaj other than 1 or 2, neither the message nor the title is set. The buttons
		// still appear, and the positive one still sends the request.
		if (rodzaj == 1)
			builder.setMessage(R.string.dialog_info_znal).setTitle(R.string.dialog_potw);
		else if (rodzaj == 2)
			builder.setMessage(R.string.dialog_info_znal_2).setTitle(R.string.dialog_potw);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int id) {
						// Sends only id and rodzaj, with no coordinates.
						RestInputParams nameValuePairs = new RestInputParams();
						nameValuePairs.add(new BasicNameValuePair("id", idToSend));
						nameValuePairs.add(new BasicNameValuePair("rodzaj", String.valueOf(rodzaj)));

						new WyslijOdnalezione(activity)
							.execute(nameValuePairs);
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int id) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

}

/*
 * Fills a list with rows built from Okazja objects and opens the details of the tapped row.
 * getView reuses recycled rows through a ListViewHolder stored as the tag of both the row root and
 * its clickable inner layout. The click listener therefore reads the same holder whose id getView
 * last wrote. A click sends that id with MojeOkazjeActivity's lat and lng to
 * DownloadOkazjaDetails, which runs DanePolaczenia.pobierzOkazje and, on success, starts
 * OkazjaActivity.
 */
package pl.norlavo.carpatrol;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import pl.norlavo.connection.AsyncTaskWithWaiterAndException;
import pl.norlavo.connection.BaseResponse;
import pl.norlavo.connection.RestInputParams;
import pl.norlavo.data.DanePolaczenia;
import pl.norlavo.data.NaszeMetody;
import pl.norlavo.data.Okazja;

public class OkazjeAdapter extends BaseAdapter {
	private FragmentActivity activity;
	/**
	 * Kept as passed; getCount reads its current size on each call.
	 */
	private List<Okazja> listaOkazje;

	public OkazjeAdapter(FragmentActivity activity, List<Okazja> listaOkazje) {
		this.activity = activity;
		this.listaOkazje = listaOkazje;
	}

	@Override
	public int getCount() {
		return listaOkazje.size();
	}

	/**
	 * Rows are not looked up by position or id; the click path uses the holder's id instead.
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

		View vi = convertView;
		ListViewHolder holder;

		Okazja okazjaItem = listaOkazje.get(position);

		if (vi == null) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi = inflater.inflate(R.layout.row_okazja, parent, false);

			holder = new ListViewHolder();

			holder.txtOkazja = (TextView) vi.findViewById(R.id.txtOkazja);
			holder.ivOkazja = (ImageView) vi.findViewById(R.id.ivOkazja);
			holder.tvDistance = (TextView) vi.findViewById(R.id.tvDistance);
			holder.ivMarker = (ImageView) vi.findViewById(R.id.imageView1);

			// The listener is attached only when inflating, recycled rows keep it, and this tag
			// lets it find the holder.
			final RelativeLayout rowOkazja = (RelativeLayout) vi.findViewById(R.id.row_okazja_layout);
			rowOkazja.setOnClickListener(onOkazjaClick);
			rowOkazja.setTag(holder);

			vi.setTag(holder);
		} else {
			holder = (ListViewHolder) vi.getTag();
		}

		holder.txtOkazja.setText(Html.fromHtml(okazjaItem.opis));
		// An empty URL goes to the loader too: it cancels the recycled row's load and clears the image.
		ImageLoader.getInstance().displayImage(okazjaItem.urlZdjecia, holder.ivOkazja);
		// Same open 0 to 700 window as OkazjaActivity; the else branch clears the text and hides
		// the marker, or a recycled row would keep the previous item's distance.
		if (okazjaItem.distance < 700 & okazjaItem.distance > 0) {
			holder.tvDistance.setText(NaszeMetody.round(okazjaItem.distance, 2) + " km");
			holder.ivMarker.setVisibility(View.VISIBLE);
		} else {
			holder.ivMarker.setVisibility(View.GONE);
			holder.tvDistance.setText("");
		}
		
		// Written on every bind, so a recycled row sends the id of the item it now shows.
		holder.id = okazjaItem.idOkazji;

		return vi;
	}

	static class ListViewHolder {
		TextView txtOkazja;
		ImageView ivOkazja;
		TextView tvDistance;
		ImageView ivMarker;
		String id;
	}

	// kliknięcie pobiera szczegóły wybranej okazji
	public View.OnClickListener onOkazjaClick = new View.OnClickListener() {
		public void onClick(View v) {
			// v is the row layout whose tag was set at inflation.
			ListViewHolder holder = (ListViewHolder) v.getTag();
			String idToSend = holder.id;

			RestInputParams nameValuePairs = new RestInputParams();

			nameValuePairs.add(new BasicNameValuePair("id", idToSend));
			// lat and lng are read from MojeOkazjeActivity's static fields at click time, not when
			// the row was bound.
			nameValuePairs.add(new BasicNameValuePair("lat", String.valueOf(MojeOkazjeActivity.lat)));
			nameValuePairs.add(new BasicNameValuePair("lng", String.valueOf(MojeOkazjeActivity.lng)));
			
			new DownloadOkazjaDetails(
					OkazjeAdapter.this.activity).execute(nameValuePairs);
		}
	};

	class DownloadOkazjaDetails extends
			AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse> {

		/**
		 * Kept because OkazjaActivity is started from it after the background work.
		 */
		FragmentActivity ctx;

		public DownloadOkazjaDetails(FragmentActivity ctx) {
			super(ctx);
			this.ctx = ctx;
		}

		@Override
		public BaseResponse DoBackgroundWork(RestInputParams... params)
				throws Exception {

			DanePolaczenia.pobierzOkazje(params);

			return null;
		}

		public void HandleException(Exception ex) {
			String msg = String.valueOf(ex.getMessage());
			NaszeMetody.ShowMessageBlad(msg);
		}

		@Override
		public void HandleCorrectResult(BaseResponse result) {

			// jeżeli wszystko ok, startuje OkazjaActivity
			final Intent intent = new Intent(ctx, OkazjaActivity.class);
			// No extras are passed; OkazjaActivity reads DanePolaczenia.okazjaDetale instead.
			ctx.startActivity(intent);
		}
	}
}

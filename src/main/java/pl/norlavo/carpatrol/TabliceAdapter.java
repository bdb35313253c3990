/*
 * Binds a list of Zgloszenie reports to rows showing description, plate, distance, city and date,
 * reusing row views through a holder. Each row's holder also keeps the report id. Tapping a row
 * sends that id, together with the coordinates in ListaTablicActivity's static fields, to a
 * download task, which opens TablicaActivity once DanePolaczenia.pobierzTablice completes. The
 * list object is held, not copied, so clearing it also empties the caller's list.
 */
package pl.norlavo.carpatrol;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import pl.norlavo.connection.AsyncTaskWithWaiterAndException;
import pl.norlavo.connection.BaseResponse;
import pl.norlavo.connection.RestInputParams;
import pl.norlavo.data.DanePolaczenia;
import pl.norlavo.data.NaszeMetody;
import pl.norlavo.data.Zgloszenie;

/**
 * Rows are not addressed through getItem or getItemId. Clicks read the report id stored in each
 * row's holder instead.
 */
public class TabliceAdapter extends BaseAdapter {
	
	private FragmentActivity activity;
	/**
	 * This is the caller's list object. wyczyscListe clears it in place, and swapItems replaces
	 * it, so a later clear empties the newly given list.
	 */
	private List<Zgloszenie> listaZgloszen;
	
	public TabliceAdapter(FragmentActivity act, List<Zgloszenie> listaZgloszen) {
		activity = act;
		this.listaZgloszen = listaZgloszen;
	}
	
	@Override
	public int getCount() {
		return listaZgloszen.size();
	}
	
	@Override
	public Object getItem(int position) {
		return null;
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Clearing in place also empties the list the caller passed in.
	 */
	public void wyczyscListe(){
		listaZgloszen.clear();
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ListViewHolder holder = null;
		Zgloszenie zglItem = listaZgloszen.get(position);
		// Inflation and the click listener happen only for new rows. Reused rows take their holder
		// from the tag.
		if(convertView==null){
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_tablice, parent, false);
			holder = new ListViewHolder();
			holder.txtZgloszenie = (TextView)convertView.findViewById(R.id.txtZgloszenie);
			holder.txtTablica= (TextView)convertView.findViewById(R.id.txtTablica);
			holder.tvDistance= (TextView)convertView.findViewById(R.id.tvDistance);
			holder.txtMiasto = (TextView)convertView.findViewById(R.id.txtMiasto);
			holder.tvData = (TextView)convertView.findViewById(R.id.tvData);
			RelativeLayout rowZgloszenie = (RelativeLayout)convertView.findViewById(R.id.row_zgloszenie_layout);
			rowZgloszenie.setOnClickListener(onZgloszenieClick);
			// The tag goes on the clickable layout because onZgloszenieClick receives that view
			// and reads the holder from its tag.
			rowZgloszenie.setTag(holder);
			convertView.setTag(holder);
		}
		else{
			holder = (ListViewHolder)convertView.getTag();
		}
		
		holder.txtZgloszenie.setText(zglItem.opis);
		holder.txtTablica.setText(zglItem.rejestracja);
		// The id is rewritten on every bind, so a reused row sends the id of the report it
		// currently shows.
		holder.id = zglItem.idZgloszenia;
		
		// Visibility is set in both branches because a reused row may have been hidden by an
		// earlier report. A distance between 0 and 700, exclusive, is shown.
		boolean doPokazaniaDistance = zglItem.distance < 700 & (zglItem.distance > 0);
		if(doPokazaniaDistance){
			holder.tvDistance.setVisibility(View.VISIBLE);
			holder.tvDistance.setText(NaszeMetody.round(zglItem.distance, 2) + " km");
		}else{
			holder.tvDistance.setVisibility(View.GONE);
		}
		holder.tvData.setText(zglItem.data);
		holder.txtMiasto.setText(zglItem.miasto);
		
		return convertView;
	}

 	/**
 	 * Runs through the waiter base class bound to the given activity. On success it opens
 	 * TablicaActivity, and on failure it shows the error message.
 	 */
 	class DownloadZgloszenieDetails extends AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse> {

 		FragmentActivity ctx;
		public DownloadZgloszenieDetails(FragmentActivity ctx) {
			super(ctx);
			this.ctx = ctx;
		}

		@Override
		public BaseResponse DoBackgroundWork(RestInputParams... params)	throws Exception {
			DanePolaczenia.pobierzTablice(params);
			return null;
		}

		@Override
		public void HandleException(Exception e) {
			NaszeMetody.ShowMessageBlad(String.valueOf(e.getMessage()));
		}

		@Override
		public void HandleCorrectResult(BaseResponse result) {
			Intent intent = new Intent(this.ctx, TablicaActivity.class);
			this.ctx.startActivity(intent);
		}
	}
 	
 	/**
 	 * Caches the row's text views, plus the id of the report the row is bound to.
 	 */
 	static class ListViewHolder {
		TextView txtZgloszenie;
		TextView txtTablica;
		TextView tvDistance;
		TextView txtMiasto;
		TextView tvData;
		String id;
	}
 	
 	/**
 	 * After this, getCount and getView use the new list.
 	 */
 	public void swapItems(List<Zgloszenie> items) {
        listaZgloszen = items;
        notifyDataSetChanged();
    }
 	
 	public View.OnClickListener onZgloszenieClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String idToSend = ((ListViewHolder) v.getTag()).id;
			RestInputParams nameValuePairs = new RestInputParams();
			nameValuePairs.add(new BasicNameValuePair("id", idToSend));
			// The coordinates come from ListaTablicActivity's static fields, not from a fresh
			// location.
			nameValuePairs.add(new BasicNameValuePair("lat", String.valueOf(ListaTablicActivity.latChoosen)));
			nameValuePairs.add(new BasicNameValuePair("lng", String.valueOf(ListaTablicActivity.lngChoosen)));
			new DownloadZgloszenieDetails(activity).execute(nameValuePairs); 
		}
	};
}

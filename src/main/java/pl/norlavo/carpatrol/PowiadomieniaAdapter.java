/*
 * Binds each Powiadomienie to a row that shows its description, its date and, when in range, its
 * distance. Tapping a row reads the id kept in that row's view holder. A
 * DownloadPowiadomienieDetails task then sends the id with PowiadomieniaActivity's coordinates to
 * DanePolaczenia.pobierzPowiadomienie, and on success opens PowiadomienieActivity. The rows follow
 * the size and order of the list passed to the constructor.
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
import pl.norlavo.data.Powiadomienie;

public class PowiadomieniaAdapter extends BaseAdapter {

	private List<Powiadomienie> listaPowiadomien;
	private FragmentActivity activity;
	
	public PowiadomieniaAdapter(FragmentActivity activity,
			List<Powiadomienie> listaPowiadomien){
		this.activity = activity;
		this.listaPowiadomien = listaPowiadomien;
	}


	@Override
	public int getCount() {		
		return listaPowiadomien.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		Powiadomienie powItem = listaPowiadomien.get(position);
		ListViewHolder holder;
		// A new row is inflated and given a holder and the shared listener once. Recycled rows
		// reuse both, so only the texts and the id below change for each position.
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.row_powiadomienie, parent,
					false);

			holder = new ListViewHolder();

			holder.txtZgloszenie = (TextView) convertView
					.findViewById(R.id.txtZgloszenie);

			holder.txtData = (TextView) convertView.findViewById(R.id.txtData);
			holder.tvDistance = (TextView) convertView.findViewById(R.id.tvDistance);

			RelativeLayout rowZgloszenie = (RelativeLayout) convertView
					.findViewById(R.id.row_zgloszenie_layout);

			rowZgloszenie.setOnClickListener(onZgloszenieClick);

			// The holder is tagged on the clickable row layout as well as on the root, because
			// onZgloszenieClick receives the row layout as v and reads its tag.
			rowZgloszenie.setTag(holder);

			convertView.setTag(holder);

		} else {
			holder = (ListViewHolder) convertView.getTag();
		}

		
		holder.txtZgloszenie.setText(powItem.opis);
		
		holder.txtData.setText(powItem.dataZgl);
		
		// The distance shows only when it is strictly between 0 and 700. A value of 0 or 700 hides
		// it, while 12.3456 is passed to NaszeMetody.round with 2 places. With boolean operands, &
		// evaluates both tests and gives the same result as &&.
		boolean display = powItem.distance < 700 & powItem.distance > 0; 
		if(display )
		{
			holder.tvDistance.setText(String.valueOf(NaszeMetody.round(powItem.distance, 2))+" km");	
			holder.tvDistance.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.tvDistance.setText("");	
			// INVISIBLE, unlike GONE, keeps the view's space, so the row layout stays the same
			// whether or not a distance is shown.
			holder.tvDistance.setVisibility(View.INVISIBLE);
		}

		// This must be set on every bind, because a recycled holder still carries the id of the
		// row it showed before.
		holder.id = powItem.idWidzeTo;

		return convertView;
	}

	public View.OnClickListener onZgloszenieClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			ListViewHolder tag = (ListViewHolder) v.getTag();
			
			String idToSend = tag.id;			

			RestInputParams nameValuePairs = new RestInputParams();
			nameValuePairs.add(new BasicNameValuePair("id", idToSend));
			nameValuePairs.add(new BasicNameValuePair("lat", String.valueOf(PowiadomieniaActivity.latChoosen)));
			nameValuePairs.add(new BasicNameValuePair("lng", String.valueOf(PowiadomieniaActivity.lngChoosen)));
			
			new DownloadPowiadomienieDetails(activity).execute(nameValuePairs);	

		}
	};



	static class ListViewHolder {
		String id;
		TextView txtZgloszenie;
		TextView txtData;
		TextView tvDistance;
	}

	class DownloadPowiadomienieDetails extends AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse> {

		FragmentActivity ctx;

		public DownloadPowiadomienieDetails(FragmentActivity ctx) {
			super(ctx);
			this.ctx = ctx;
		}

		@Override
		public BaseResponse DoBackgroundWork(RestInputParams... params)
				throws Exception {			
			// Returns null. HandleCorrectResult ignores its argument and only starts
			// PowiadomienieActivity, with an intent that carries no extras.
			DanePolaczenia.pobierzPowiadomienie(params);
			return null;
		}

		@Override
		public void HandleException(Exception e) {
			// String.valueOf turns a null exception message into the text "null" instead of
			// throwing.
			NaszeMetody.ShowMessageBlad(String.valueOf(e.getMessage()));
		}

		@Override
		public void HandleCorrectResult(BaseResponse result) {
			Intent intent = new Intent(ctx, PowiadomienieActivity.class);
			ctx.startActivity(intent);
		}
	}

}

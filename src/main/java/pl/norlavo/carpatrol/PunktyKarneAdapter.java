/*
 * Shows penalty-point entries in a list, each row with a date, a point count and a delete button.
 * Each row view is inflated once and then reused through a holder kept as its tag. The delete
 * button carries the same holder, so its click listener reads the id of the entry now shown. A
 * click starts a background delete task; its result handler takes the list and user total from
 * DanePolaczenia.obiektKarny, swaps them into the adapter and has the host activity redraw its
 * points.
 */
package pl.norlavo.carpatrol;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import pl.norlavo.connection.AsyncTaskWithWaiterAndException;
import pl.norlavo.connection.BaseResponse;
import pl.norlavo.connection.RestInputParams;
import pl.norlavo.data.DanePolaczenia;
import pl.norlavo.data.NaszeMetody;
import pl.norlavo.data.PunktyKarne;

public class PunktyKarneAdapter extends BaseAdapter {
	private FragmentActivity activity;
	private List<PunktyKarne> listaPunktowKarnych;

	public PunktyKarneAdapter(FragmentActivity parent,
			List<PunktyKarne> alistaPunktowKarnych) {
		activity = parent;
		this.listaPunktowKarnych = alistaPunktowKarnych;
	}

	@Override
	public int getCount() {
		return listaPunktowKarnych.size();
	}
	/**
	 * Replaces the list reference and notifies the list view so it redraws every row from the new
	 * data.
	 */
	public void swapItems(List<PunktyKarne> aListaPunktowKarnych) {
		listaPunktowKarnych = aListaPunktowKarnych;
		notifyDataSetChanged();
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
	public View getView(int position, View view, ViewGroup parent) {
		PunktyKarne punktyItem = listaPunktowKarnych.get(position);
		ListViewHolder holder = null;

		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.row_punkty_karne, parent,
					false);

			holder = new ListViewHolder();

			holder.txtData = (TextView) view.findViewById(R.id.txtData);
			holder.tIlosc = (TextView) view.findViewById(R.id.tIlosc);

			// The delete button carries the row holder so the click handler can read the row id
			ImageButton btnUsun = (ImageButton) view
					.findViewById(R.id.ibDelete);
			btnUsun.setOnClickListener(onUsunClick);
			btnUsun.setTag(holder);

			view.setTag(holder);
		} else {
			holder = (ListViewHolder) view.getTag();
		}

		// Set on every bind, not only on inflation, because a recycled row keeps its old holder;
		// without this, delete would target the entry the row showed before.
		holder.id = punktyItem.idZgloszenia;
		holder.txtData.setText(punktyItem.data);
		// The count is followed by a space and the points resource, e.g. 5 points gives "5 " plus
		// that text.
		holder.tIlosc.setText(punktyItem.iloscPunktow + " " + activity.getString(R.string.pkt));

		return view;
	}

	public View.OnClickListener onUsunClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ListViewHolder holder = (ListViewHolder)v.getTag();
			// Read at click time, so it is the id of the entry the recycled row currently
			// displays.
			String idToSend = holder.id;	
			
			RestInputParams nameValuePairs = new RestInputParams();
			// The entry id is sent with the logged-in user's id from DanePolaczenia.uzytkownik.
			nameValuePairs.add(new BasicNameValuePair("id", idToSend));
			nameValuePairs.add(new BasicNameValuePair("idUser", DanePolaczenia.uzytkownik.idUser));
			
			new UsunOdpal(activity).execute(nameValuePairs);
		};
	};

    class UsunOdpal extends AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse> {
        public UsunOdpal(FragmentActivity parent) {
            super(parent);
        }

        @Override
        public BaseResponse DoBackgroundWork(RestInputParams... nameValuePairs) throws Exception {
            // No response object is returned; the result handler ignores its argument and reads
            // shared state instead.
            DanePolaczenia.usunPunktyKarne(nameValuePairs);
            return null;
        }

        @Override
        public void HandleException(Exception e) {
            // String.valueOf turns a null message into the text "null" instead of throwing.
            NaszeMetody.ShowMessageBlad(String.valueOf(e.getMessage()));
        }

        @Override
        public void HandleCorrectResult(BaseResponse result) {
            DanePolaczenia.listaPunktowKarnych = DanePolaczenia.obiektKarny.listapkt;
            DanePolaczenia.uzytkownik.punktyKarne = DanePolaczenia.obiektKarny.pktUzytkownika;
            // The next line casts the activity, so this adapter must be hosted by
            // PunktyKarneActivity.
            swapItems(DanePolaczenia.listaPunktowKarnych);
            ((PunktyKarneActivity) activity).ustawPunkty();
        }
    }

    static class ListViewHolder {
		String id;
		TextView txtData;
		TextView tIlosc;
	}
}

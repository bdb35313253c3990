/*
 * Feeds a ListView with report rows and opens a report's details when its row is tapped. getView
 * inflates row_zgloszenie only when no recycled view is passed in, keeps its child views and the
 * report id in a ListViewHolder tag, and refills them from the list item on every call. Tapping a
 * row reads that tag, builds id/lat/lng params and runs DownloadZgloszenieDetails, which downloads
 * in the background and then starts ZgloszenieActivity. Thumbnails load through the ImageLoader
 * singleton with shared options, and a static list of already shown URIs makes an image fade in
 * only on its first display.
 */
package pl.norlavo.carpatrol;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import pl.norlavo.connection.AsyncTaskWithWaiterAndException;
import pl.norlavo.connection.BaseResponse;
import pl.norlavo.connection.RestInputParams;
import pl.norlavo.data.DanePolaczenia;
import pl.norlavo.data.NaszeMetody;
import pl.norlavo.data.Zgloszenie;

public class ZgloszeniaAdapter extends BaseAdapter {

	private List<Zgloszenie> listaZgloszen;
	private FragmentActivity activity;
	private DisplayImageOptions options;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	   /**
	    * One listener instance is shared by every row's sticker button; it only shows the sam_nakl
	    * message and ignores the tag set on the button.
	    */
	   public View.OnClickListener onStickerClick = new View.OnClickListener() {
	        public void onClick(View v) {
	        	NaszeMetody.ShowMessage(R.string.sam_nakl);
	        }
	      };   
	      
	      public View.OnClickListener onPremiumClick = new View.OnClickListener() {
		        public void onClick(View v) {
		        	NaszeMetody.ShowMessage(R.string.more_photo_in);
		        }
		      }; 
		      
		      
	      /**
	       * Relies on getView having tagged the row layout with its ListViewHolder. Because
	       * holder.id is rewritten on every getView, a recycled row sends the id of the item it
	       * shows now.
	       */
	      public View.OnClickListener onZgloszenieClick = new View.OnClickListener() {
		        public void onClick(View v) {
		        	
		        	//poprzez vieww tag mozna dotrzec do id zgloszenia
		        	ListViewHolder zglHolder = (ListViewHolder) v.getTag();
		    		String idToSend = zglHolder.id;
		    		
		    		RestInputParams nameValuePairs = new RestInputParams();			
		    		nameValuePairs.add(new BasicNameValuePair("id", idToSend));
		    		// These static fields are read at click time, so the request carries whatever
		    		// location was chosen at that moment.
		    		nameValuePairs.add(new BasicNameValuePair("lat", String.valueOf(ListaZgloszenActivity.latChoosen)));
		    		nameValuePairs.add(new BasicNameValuePair("lng", String.valueOf(ListaZgloszenActivity.lngChoosen)));
					//mamy juz id lecimy z downloadem
					new DownloadZgloszenieDetails(activity).execute(nameValuePairs);
		        }
		      };   
	      
    public ZgloszeniaAdapter(FragmentActivity itemsActivity, List<Zgloszenie> listaZgloszen) {

		activity = itemsActivity;
		this.listaZgloszen = listaZgloszen;
        // The same placeholder covers loading, empty URI and failure. resetViewBeforeLoading
        // clears a recycled ImageView so the previous row's thumbnail is not shown meanwhile, and
        // RGB_565 takes 2 bytes per pixel instead of 4.
        options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_puste_small) 
				.showImageForEmptyUri(R.drawable.img_puste_small)  
				.showImageOnFail(R.drawable.img_puste_small)  
				.cacheInMemory(true)  
				.cacheOnDisk(true) 
				.resetViewBeforeLoading(true)
				.imageScaleType(ImageScaleType.EXACTLY)  
				.bitmapConfig(Bitmap.Config.RGB_565)    
			   .considerExifParams(true)
				.build();
      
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		ListViewHolder holder;
		Zgloszenie zglItem = listaZgloszen.get(position);
		// Listeners and tags are set only on a fresh inflate; a recycled view keeps them, and only
		// its data is refreshed below.
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.row_zgloszenie, parent, false);
			
			holder = new ListViewHolder();
			
			holder.txtZgloszenie = (TextView) convertView
					.findViewById(R.id.txtZgloszenie);			
			holder.ivZgloszenie = (ImageView) convertView.findViewById(R.id.ivZgloszenie);
			holder.txtMarkaModel = (TextView) convertView.findViewById(R.id.txtMarkaModel);
			holder.tvDistance = (TextView) convertView.findViewById(R.id.tvDistance);
			holder.ivMarker = (ImageView) convertView.findViewById(R.id.imageView1);
			holder.tvData = (TextView) convertView.findViewById(R.id.tvData);
			holder.ibPremium = (ImageButton) convertView.findViewById(R.id.ibPremium);
			holder.txtMiasto = (TextView) convertView.findViewById(R.id.txtMiasto);
			holder.ibSticker = (ImageButton) convertView.findViewById(R.id.ibSticker);
			
			//aby klikać w cały widok				
			 RelativeLayout rowZgloszenie = (RelativeLayout) convertView.findViewById(R.id.row_zgloszenie_layout);
			 rowZgloszenie.setOnClickListener(onZgloszenieClick);

			 //do view przypisujemy tag ktory pozniej jest dostepny
			 rowZgloszenie.setTag(holder);
			   
			   ImageButton ibPremium = (ImageButton) convertView.findViewById(R.id.ibPremium);
			   ibPremium.setOnClickListener(onPremiumClick);
			   //do view przypisujemy tag ktory pozniej jest dostepny
			   ibPremium.setTag(holder);
			   
			   //naklejki
			   ImageButton ibSticker = (ImageButton) convertView.findViewById(R.id.ibSticker);
			   ibSticker.setOnClickListener(onStickerClick);
			   ibSticker.setTag(holder);
			   
			   // The else branch reads this tag back, so both branches end with a holder bound to
			   // this row's views.
			   convertView.setTag(holder);
			
				
		} else
			holder = (ListViewHolder) convertView.getTag();		

		
		holder.txtZgloszenie.setText(zglItem.opis);
		
				
		ImageLoader.getInstance().displayImage(zglItem.urlZdjecia, holder.ivZgloszenie, options, animateFirstListener);

		
		//zapisujemy sobie id aby moc to wykorzystac po kliknieciu
		holder.id = zglItem.idZgloszenia;

		holder.txtMarkaModel.setText(zglItem.marka + " " + zglItem.model);
	
		// Distance is shown only when strictly between 0 and 2700: 0 or 3000 both hide the marker
		// and clear the text. The non-short-circuit & gives the same result as && here.
		if(zglItem.distance < 2700 & zglItem.distance >0){
			holder.tvDistance.setText(NaszeMetody.round(zglItem.distance, 2) + " km");
			holder.ivMarker.setVisibility(View.VISIBLE);
		}else{
			holder.ivMarker.setVisibility(View.GONE);
			holder.tvDistance.setText("");
		}
	

		holder.tvData.setText(zglItem.data);
		
		// Only the value 1 shows the sticker button; any other value hides it, which matters
		// because recycled rows keep the old visibility otherwise.
		if(zglItem.naklejka == 1)
			holder.ibSticker.setVisibility(View.VISIBLE);
		else
			holder.ibSticker.setVisibility(View.GONE);
		
		if(zglItem.isPremium == 1)
			holder.ibPremium.setVisibility(View.VISIBLE);
		else
			holder.ibPremium.setVisibility(View.GONE);
		
		holder.txtMiasto.setText(zglItem.miasto);


		return convertView;
	}

	
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static, so one list is shared by every adapter instance and survives until onDestroy
		 * clears it.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// contains scans the linked list, so the cost grows with the number of images
				// shown so far.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					// A null bitmap skips both the fade and the record, so a failed load can still
					// fade in on a later success.
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	} 
	

	static class ListViewHolder {
		   TextView txtZgloszenie;
		   ImageView ivZgloszenie;
		   TextView txtMarkaModel;
		   ImageView ivMarker;
		   TextView tvDistance;
		   ImageButton ibPremium;
		   TextView tvData;
		   TextView txtMiasto;
		   ImageButton ibSticker;
		   
		   String id; // id zgloszenia

	  }

	
	//zwalnianie pamieci :
	public void onDestroy()
	{
		// Emptying the shared list means images fade in again the next time they are shown.
		AnimateFirstDisplayListener.displayedImages.clear();
	}
	
	//to samo co clear
	public void wyczyscListe(){
		// This clears the list object handed to the constructor or swapItems, so the caller's own
		// list is emptied too.
		this.listaZgloszen.clear();
		notifyDataSetChanged();
	}
	
	public void swapItems(List<Zgloszenie> items) {		
			// Only the reference is replaced; later wyczyscListe calls clear this new list.
			this.listaZgloszen = items;
			notifyDataSetChanged();
	}
	
	
	class DownloadZgloszenieDetails extends AsyncTaskWithWaiterAndException<RestInputParams, Void, BaseResponse>{
		FragmentActivity ctx;

		public DownloadZgloszenieDetails(FragmentActivity ctx) {
			super(ctx);
			this.ctx = ctx;
		}

		@Override
		public BaseResponse DoBackgroundWork(RestInputParams... params) throws Exception {
			// The call's result is not kept and null is returned, so HandleCorrectResult always
			// receives null and does not use it.
			DanePolaczenia.pobierzZgloszenie(params);
			return null;
		}
		
		@Override
		public void HandleException(Exception e) {
			// String.valueOf turns a null message into the text "null" rather than throwing.
			NaszeMetody.ShowMessageBlad(String.valueOf(e.getMessage()));
		}

		@Override
		public void HandleCorrectResult(BaseResponse result) {
		
			 //startujemy nowa aktywnosc, jesli wszystko gralo
			Intent intent = new Intent(ctx, ZgloszenieActivity.class);
			// The intent carries no extras; it is started only when the background work finished
			// without an exception.
			ctx.startActivity(intent);
		}		
		
	}

}

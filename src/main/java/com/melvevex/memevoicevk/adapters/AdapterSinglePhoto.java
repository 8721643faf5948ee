/*
 * Drives a ViewPager of full-screen photos held in mImages, with one inflated page per photo.
 * instantiateItem shows the big image if ImageCache has it, otherwise the mid-size one, otherwise
 * a loading text, plus a retry panel once the big image has failed. The adapter calls
 * notifyDataSetChanged when an image finishes loading, a retry is tapped, a deleted photo is
 * restored or setSelected evicts images. Because getItemPosition returns POSITION_NONE, each such
 * call destroys every page and rebuilds it from the current cache state. onDestroy or destroy must
 * be called to release the cache.
 */
package com.melvevex.memevoicevk.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.NetUtils;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.view.TouchImageView;
import com.melvevex.memevoicevk.vk.VKCallback;
import com.melvevex.memevoicevk.vk.VkApi;
import com.melvevex.memevoicevk.vk.entities.Attachment;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AdapterSinglePhoto extends PagerAdapter{
	final ImageCache imageCache;
	public final ArrayList<Attachment.Photo> mImages;
	private LayoutInflater inflater;
	private View.OnClickListener onPhotoClick;
	final MyToast myToast;
	
	public AdapterSinglePhoto(Context ctx) {
		// onLoadCompleteCallback is a field initializer, so it is already set when the constructor
		// body passes it here. Original images, URL-hash file names and error notification are
		// turned on for the cache.
		imageCache = new ImageCache(ctx, onLoadCompleteCallback).useOriginalImages(true).setSaveImagesAsUrlHashSet(true).setNotifyOnErrors(true);
		mImages = new ArrayList<Attachment.Photo>(2);
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		myToast = new MyToast(ctx);
	}
	
	
	@Override
	public int getCount(){
		return mImages.size();
	}

	public Attachment.Photo get(int position){
		return mImages.get(position);
	}
	
	/**
	 * Runs when the cache finishes an image; the refresh rebuilds the pages so that
	 * instantiateItem picks up the new image.
	 */
	private final Runnable onLoadCompleteCallback = new Runnable(){
		@Override
		public void run() {
			notifyDataSetChanged();
		}
	};
	
	private final View.OnClickListener btnClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View view) {
			switch(view.getId()){
				case R.id.btnReload:
					// The tag is the page position stored in instantiateItem when the error panel
					// was shown.
					int pos = Integer.valueOf(view.getTag().toString());
					Attachment.Photo photo = mImages.get(pos);
					// The cached entry for the big URL is removed before the refresh, so the
					// rebuilt page looks it up again.
					imageCache.remove(photo.getBigImageUrl());
					notifyDataSetChanged();
					break;
				case R.id.btnRestoreDeleted:
					int pos2 = Integer.valueOf(view.getTag().toString());
					final Attachment.Photo p = mImages.get(pos2);
					// Hiding the button right away stops a second tap during the request. The
					// refresh in restorePhoto rebuilds the page, which shows the button again only
					// if the photo is still marked deleted.
					view.setVisibility(View.INVISIBLE);
					restorePhoto(view.getContext(), p);
					break;
			}
		}
	};
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View itemView = inflater.inflate(R.layout.item_full_image, container, false);
		TouchImageView imgDisplay = (TouchImageView) itemView.findViewById(R.id.imgDisplay);
		ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar1);
		View layoutError = itemView.findViewById(R.id.layoutErrorRepeat);
		
		Button btnRetry = (Button) itemView.findViewById(R.id.btnReload);
		TextView txtLoading = (TextView) itemView.findViewById(R.id.tvLoadingText);
		Button btnRestore = (Button) UIUtils.getView(itemView, R.id.btnRestoreDeleted);
		
		// Every page starts with the error panel hidden; only the failed-big-image branch below
		// shows it.
		layoutError.setVisibility(View.INVISIBLE);
		
		btnRestore.setOnClickListener(btnClickListener);
		imgDisplay.setOnClickListener(onPhotoClick);
		
		Attachment.Photo p = mImages.get(position);
		
		if(p.is_deleted){
			btnRestore.setVisibility(View.VISIBLE);
			// The position tag tells the shared click listener which photo to restore.
			btnRestore.setTag(position);
		} else
			btnRestore.setVisibility(View.INVISIBLE);

		Drawable d = imageCache.getDrawable(p.getBigImageUrl());
		if(d != null){
			imgDisplay.setImageDrawable(d);
			progressBar.setVisibility(View.INVISIBLE);
			txtLoading.setVisibility(View.INVISIBLE);
		}
		else{
			// Falls back to the mid-size image while the big one is not cached, so a
			// lower-resolution picture is shown instead of the loading text.
			Drawable dd = imageCache.getDrawable(p.getMidImage());
			if(dd != null){
					imgDisplay.setImageDrawable(dd);
					progressBar.setVisibility(View.INVISIBLE);
					txtLoading.setVisibility(View.INVISIBLE);
			}
			else{
				txtLoading.setVisibility(View.VISIBLE);
				// With no image at all, the loading text stays visible. If the big URL is flagged
				// as failed, the retry panel replaces the spinner, and a toast is shown when there
				// is no connection.
				if(imageCache.isErrorImage(p.getBigImageUrl())){
					layoutError.setVisibility(View.VISIBLE);
					btnRetry.setOnClickListener(btnClickListener);
					btnRetry.setTag(position);
					progressBar.setVisibility(View.INVISIBLE);
					if(!NetUtils.isConnected(container.getContext()))
						myToast.fast(R.string.toast_no_internet_connection);
				}
			}
		}
		
		container.addView(itemView);
		return itemView;
	}

	private void restorePhoto(final Context ctx, final Attachment.Photo photo){
		// Calls photos.restore with the photo's owner_id and id. A response value of 1 clears
		// is_deleted, and the pages are refreshed and the toast shown in every case, including
		// after a JSON error.
		new VkApi(ctx).apiThreadWithUiCallback(new VKCallback(){
			@Override
			public void onResult(VkApi api) {
				try {
					JSONObject resp = api.getResponseAsObject();
					if(resp.getInt("response") == 1)
						photo.is_deleted = false;
				} catch (JSONException e) {
					e.printStackTrace();
				}
				notifyDataSetChanged();
				MyToast.toast(ctx, R.string.btnRestore);
			}
		}, "photos.restore", "owner_id", photo.owner_id, "photo_id", photo.id);
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		MyLog.log("onDestroy full image view");
		container.removeView((RelativeLayout) object);
	}
	
	
	
	@Override
	public boolean isViewFromObject(View view, Object obj) {
		return view == obj;
	}


	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager destroy and re-create every page on each
		// notifyDataSetChanged, which is how cache updates reach the visible pages.
		return POSITION_NONE;
	}

	public void onDestroy(){
		imageCache.destroy();
	}
	
	
	/**
	 * Evicts the big image of each page exactly two positions away on either side of idx, when
	 * that page exists. With idx 5 and ten photos, the entries for indices 3 and 7 are removed;
	 * with idx 0, only index 2 is.
	 */
	public void setSelected(int idx){
		
		int imgIdx = idx - 2;
		
		if(imgIdx >= 0)
			imageCache.remove(mImages.get(imgIdx).getBigImageUrl());

		imgIdx = idx + 2;
		if(imgIdx <= getCount()-1)
			imageCache.remove(mImages.get(imgIdx).getBigImageUrl());
			
		notifyDataSetChanged();
	}
	
	public void setOnPhotoClick(View.OnClickListener listener){
		onPhotoClick = listener;
	}
	
	
	/**
	 * Has the same effect as onDestroy; calling either one releases the cache.
	 */
	public void destroy(){
		imageCache.destroy();
	}

	public boolean isEmpty(){
		return mImages.isEmpty();
	}
}

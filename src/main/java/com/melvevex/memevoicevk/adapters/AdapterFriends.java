/*
 * Binds a list of VKUser records into recycled list rows that show an avatar, a name and presence.
 * getView inflates item_user only when no row is handed back for reuse, and finds child views
 * through UIUtils.getHolderView. It loads the avatar through the shared ImageCache and shows
 * either an online icon or a last-seen line. The cache is built with this adapter as the one to
 * refresh, and onDestroy must be called when the list goes away to release it.
 */
package com.melvevex.memevoicevk.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.memevoicevk.CommonUtils;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.vk.VkUtils;
import com.melvevex.memevoicevk.vk.entities.VKUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class AdapterFriends extends BaseAdapter{
	private final LayoutInflater inflater;
	public final ImageCache imageCache;
	/**
	 * Backing data read directly by getCount and getItem; nothing here notifies the view when
	 * callers change it.
	 */
	public ArrayList<VKUser> list = new ArrayList<>();

	public AdapterFriends(Context ctx){
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageCache = new ImageCache(ctx).withAdapterToRefresh(this)
				.useThumbs(true)
				.setSaveImagesAsUrlHashSet(true);
	}

	@Override
	public int getCount(){
		return list.size();
	}

	@Override
	public VKUser getItem(int position){
		return list.get(position);
	}

	@Override
	public long getItemId(int position){
		return position;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent){
		// Rows are reused, so a row passed in is fully rebound below, and every branch must set
		// each view it changes.
		if(view == null)
			view = inflater.inflate(R.layout.item_user, parent, false);

		CircleImageView imgViewUserAvatar = (CircleImageView) UIUtils.getHolderView(view, R.id.ivUserAvatar);
		TextView txtViewUserName = (TextView) UIUtils.getHolderView(view, R.id.tvUserName);
		ImageView imgViewOnline = (ImageView) UIUtils.getHolderView(view, R.id.ivOnlineStatus);
		TextView txtLastSeen = (TextView) UIUtils.getHolderView(view, R.id.tvLastSeen);

		VKUser user = getItem(pos);
		txtViewUserName.setText(user.getName());

		// The avatar URL is built from the user id alone, and camera_50 is the placeholder passed
		// while the image is not available.
		imageCache.setImageOrLoad(imgViewUserAvatar, VkUtils.getPhotoUrl(user.id), R.drawable.camera_50);

		// INVISIBLE rather than GONE keeps the icon's space, so the row layout is the same for
		// online and offline users.
		imgViewOnline.setVisibility(user.isOnline() ? View.VISIBLE : View.INVISIBLE);
		if(user.isOnline()){
			txtLastSeen.setVisibility(View.INVISIBLE);
			// An online_mobile value of "1" picks the mobile icon; any other value shows the plain
			// online icon.
			if(user.getParam("online_mobile").equals("1"))
				imgViewOnline.setImageResource(R.drawable.ic_is_online_mobile_b);
			else
				imgViewOnline.setImageResource(R.drawable.ic_is_online_b);
		}else{
			txtLastSeen.setVisibility(View.VISIBLE);
			if(!user.getParam("last_seen").isEmpty()){
				String t = user.getParam("last_seen");
				String offlineTime;
				// last_seen holds a numeric timestamp string. A time from today gets the "today
				// at" prefix with the today format, and older times use the short date format.
				if(Utils.isDateToday(Long.parseLong(t)))
					offlineTime = CommonUtils.getString(R.string.text_today_at) + " " + Utils.TimestampToDateFormat(t, CommonUtils.getString(R.string.dateformat_today));
				else
					offlineTime = Utils.TimestampToDateFormat(t, CommonUtils.getString(R.string.dateformat_short));

				// Only sex "1" selects the female wording; "2", an empty value or anything else
				// keeps the male one.
				int sex = 2;
				if(user.getParam("sex").equals("1"))
					sex = 1;

				txtLastSeen.setText((sex == 2 ? CommonUtils.getString(R.string.text_last_seen_male) : CommonUtils.getString(R.string.text_last_seen_female)) + " " + offlineTime);
			} else
				txtLastSeen.setText(R.string.text_status_offline);
		}

		return view;
	}

	public void onDestroy(){
		imageCache.destroy();
	}
}

/*
 * Shows a sticker or graffiti image enlarged in a full-screen translucent dialog and keeps at most
 * one dialog through the static Instance. showSticker builds and shows the dialog on the first
 * call; while Instance is set, later calls only swap the image through updateStickerImage. The
 * image comes from a local file, or a loading placeholder when there is no file. A graffiti
 * attachment then replaces it with an image loaded by URL, and the URL is first fetched with the
 * VK docs.getById method when it is empty. Either dismissBigDialog or the dialog's dismiss
 * listener clears Instance, so the next showSticker builds a fresh dialog.
 */
package com.melvevex.memevoicevk.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.memevoicevk.CommonUtils;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.vk.VKCallback;
import com.melvevex.memevoicevk.vk.VkApi;
import com.melvevex.memevoicevk.vk.entities.Attachment;

import org.json.JSONArray;
import org.json.JSONException;

public class DialogBigSticker {
	private Activity activity;
	private ImageView pImageViewBigSticker;
	private AlertDialog mDialog;
	private String file;
	private Attachment.Graffiti graffiti;
	/**
	 * Non-null only while a dialog exists, which also means pImageViewBigSticker has been created.
	 */
	static DialogBigSticker Instance;
	
	static DialogBigSticker getInstance(){
		if (Instance == null)
			Instance = new DialogBigSticker();
		
		return Instance;
	}
	/**
	 * Does nothing when no dialog exists, so a late result never opens one.
	 */
	public static void updateSticker(String file, Attachment.Graffiti graffiti){
		if (Instance == null) return;

		getInstance().updateStickerImage(file, graffiti);
	}
	
	/**
	 * Needs createDialog to have run, because it writes into pImageViewBigSticker.
	 */
	private void updateStickerImage(String file, Attachment.Graffiti graffiti){
		if (file != null){
			Bitmap bmpStickerLarge = BitmapFactory.decodeFile(file);
			pImageViewBigSticker.setImageBitmap(bmpStickerLarge);
		}else {
			pImageViewBigSticker.setImageResource(R.drawable.sticker_loading);
		}
		
		// A null graffiti keeps the previous graffiti and leaves the file or placeholder image in
		// place.
		if (graffiti != null) {
			this.graffiti = graffiti; // loadGraffiti fetches the field's graffiti
			setGraffitiImage(graffiti);
		}
	}
	
	/**
	 * activity is used only when a new dialog is built; on an update it is ignored.
	 */
	public static void showSticker(Activity activity, String file, Attachment.Graffiti graffiti){
		if (Instance != null){
			// Do not recreate dialog just update it
			updateSticker(file, graffiti);
			return;
		}
		
		// init must come first, because createDialog reads activity, file and graffiti.
		getInstance().init(activity, file, graffiti);
		getInstance().createDialog();
	}
	public static void dismissBigDialog(){
		if (Instance != null){
			CommonUtils.dismissDialog(Instance.mDialog);
			// Cleared here as well as in the dismiss listener, so the next showSticker builds a
			// new dialog.
			Instance = null;
		}
	}
	
	private void init(Activity activity, String imageFile, Attachment.Graffiti graffiti){
		this.activity = activity;
		this.file = imageFile;
		this.graffiti = graffiti;
	}

	
	private void createDialog(){
		RelativeLayout.LayoutParams lp;
        RelativeLayout rl = new RelativeLayout(activity);
        pImageViewBigSticker = new ImageView(activity);
        rl.setGravity(Gravity.CENTER);
        rl.setBackgroundColor(activity.getResources().getColor(R.color.bgr_transparent_black));
        rl.addView(pImageViewBigSticker);

        // The LayoutParams exist only after addView above, so the cast depends on adding the view
        // first.
        lp = (RelativeLayout.LayoutParams) pImageViewBigSticker.getLayoutParams();
        lp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;

        int p = UIUtils.getPixelsFromDp(16);
        pImageViewBigSticker.setPadding(p,p,p,p);
        pImageViewBigSticker.requestLayout();

        Bitmap bmpStickerLarge = null;
        if (file != null){
	        bmpStickerLarge = BitmapFactory.decodeFile(file);
	        pImageViewBigSticker.setImageBitmap(bmpStickerLarge);
        }else {
        	pImageViewBigSticker.setImageResource(R.drawable.sticker_loading);
        }
        // A final copy for the listener; only the bitmap decoded here is recycled on dismiss.
        final Bitmap initialBitmap = bmpStickerLarge;
        
        mDialog = new AlertDialog.Builder(activity, android.R.style.Theme_Translucent_NoTitleBar)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
		                // The image is detached before recycling so the view does not draw a
		                // recycled bitmap.
		                pImageViewBigSticker.setImageBitmap(null);
		                if (initialBitmap != null) initialBitmap.recycle();
		                Instance = null;
					}
				}).show();
        
        // The window exists only after show(); its attributes are copied and then widened to full
        // screen.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        Window window = mDialog.getWindow();
        params.copyFrom(window.getAttributes());
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        // Clearing these flags lets the dialog window take focus and interact with the input
        // method.
        mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        ((ViewGroup)window.getDecorView()).addView(rl);
        
	    // The graffiti image is requested after the view is in place, and it replaces the file
	    // image once it loads.
	    if (graffiti != null)
	    	setGraffitiImage(graffiti);
	}
	
	private void setGraffitiImage(Attachment.Graffiti graffiti){
    	// A URL that is already known skips the network request.
    	if (!TextUtils.isEmpty(graffiti.url)){
    		setStickerImageToView(graffiti.url);
    		return;
    	}
    	
    	// Load sticker from server
    	loadGraffiti();
	}
	
    void setStickerImageToView(String url){
        new ImageCache(activity)
        		.setSaveImagesAsUrlHashSet(true)
        		.useOriginalImages(true)
        		.loadImageToView(url, pImageViewBigSticker, R.drawable.sticker_loading);
    }
	
	private void loadGraffiti(){
        VkApi api = new VkApi(activity);
        api.apiThreadWithUiCallback("docs.getById", VkApi.paramsAsList("docs=" + graffiti.getID()), new VKCallback() {
			
			@Override
			public void onResult(VkApi api) {
                // The dialog may be dismissed before the response arrives; the result is then
                // dropped.
                if (Instance == null)
                    return;

                try {
					JSONArray js = api.getResponseArray();
					// Takes the url of the first returned document and stores it on the graffiti,
					// so later displays skip the request.
					String sticker = js.getJSONObject(0).getString("url");
					graffiti.url = sticker;
					setStickerImageToView(sticker);
				} catch (JSONException e) {
					// A malformed response leaves the current image shown.
					e.printStackTrace();
				}
			}
		});
	}
}

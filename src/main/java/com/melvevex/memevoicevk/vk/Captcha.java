/*
 * Handles a captcha challenge found in an API error response. showCaptcha reads the captcha id and
 * image URL from the error JSON. It then builds a dialog on the UI thread and starts the image
 * download, while the calling thread polls every 500 ms until in_process turns false. The dialog
 * listeners and the download's failure path write captcha_key, isCancelled and in_process, which
 * the polling thread reads. Callers read captcha_sid, captcha_key and isCancelled after
 * showCaptcha returns. If showCaptcha ran on the UI thread, its wait loop would block the thread
 * that shows the dialog and delivers its clicks.
 */
package com.melvevex.memevoicevk.vk;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.Utils;
import com.melvevex.apphelpers.ui.ActivityExtended;
import com.melvevex.dataloader.DataLoader;
import com.melvevex.memevoicevk.R;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class Captcha{
	private Activity mActivity;
	private ImageView ivCaptcha;
	private ProgressBar prgLoadingCaptcha;
	/**
	 * Taken from error.captcha_sid so the caller can send it back together with captcha_key.
	 */
	public String captcha_sid;
	AlertDialog alertDialogCaptcha;
	private final float mDensity;
	/**
	 * Starts true, so a showCaptcha that returns early, on a finishing activity or on malformed
	 * JSON, reports the captcha as cancelled.
	 */
	public boolean isCancelled = true;
	/**
	 * This is the wait loop's condition. An answer, a dismissal, a cancel, a failed image load or
	 * the timeout clears it.
	 */
	private boolean in_process = true;
	public String captcha_key;
	/**
	 * This is the start of the inactivity window. Every text change resets it.
	 */
	private long captcha_show_timestart;

	public Captcha(Activity mActivity){
		this.mActivity = mActivity;
		// Used to scale the downloaded bitmap; for example, 2.0 doubles each side.
		this.mDensity = mActivity.getResources().getDisplayMetrics().density; // DIP multiply	
	}
	
	/*
	 * Show captcha image and input dialog, blocks until the user answers, cancels or times out
	 * @param errorJson error JSON response
	 */
	public void showCaptcha(final String errorJson){
		// Returning here leaves isCancelled at its current value and shows no dialog.
		if(mActivity==null||mActivity.isFinishing()) return;
		JSONObject jObj = null;
		String img_url;
		try {
			// A missing "error", "captcha_sid" or "captcha_img" throws JSONException, and the
			// method returns without waiting.
			jObj = new JSONObject(errorJson);
			jObj = jObj.getJSONObject("error");
			captcha_sid = jObj.getString("captcha_sid");
			img_url = jObj.getString("captcha_img");	    
		} catch (JSONException e) { return; }

		// The views are built on the UI thread before the download starts, so postExecute always
		// finds prgLoadingCaptcha and ivCaptcha set.
		mActivity.runOnUiThread(new Runnable(){
			public void run() {
				dialogShowCaptcha();
				new DownloadCaptchaImage(img_url).execute();
			}
		});

		//wait until the user answers the dialog
		isCancelled = false;
		captcha_show_timestart = System.currentTimeMillis();
		while(in_process){
			// The 500 ms poll is the longest delay between the user's answer and this method
			// returning.
			Utils.sleep(500);//do not opt!

			//if no any actions - automatically cancel process
			if(System.currentTimeMillis() - captcha_show_timestart > 60*1000){
				isCancelled = true;
				in_process = false;
				// Exceptions are swallowed in case the UI runnable has not yet created the dialog.
				try{ alertDialogCaptcha.dismiss(); }catch(Exception ex){}
			}		
		}
	}
	
	/**
	 * Builds a vertical layout holding a progress bar, the captcha image and a single-line input,
	 * and wires every way out of the dialog to clear in_process.
	 */
	private void dialogShowCaptcha(){
		alertDialogCaptcha = new AlertDialog.Builder(mActivity).create();
		alertDialogCaptcha.setTitle(R.string.title_captcha);
		LinearLayout layout = new LinearLayout(mActivity);
		layout.setOrientation(LinearLayout.VERTICAL);
		prgLoadingCaptcha = new ProgressBar(mActivity);
		layout.addView(prgLoadingCaptcha);
		ivCaptcha = new ImageView(mActivity);
		layout.addView(ivCaptcha);
		final EditText et = new EditText(mActivity); 
		et.setSingleLine(true);
		et.setHint(R.string.hint_enter_captcha);
		layout.addView(et);
		layout.setPadding(5, 5, 5, 5);

		// Tapping the image submits the current text, the same as the Send button.
		ivCaptcha.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				captcha_key = et.getText().toString();
				in_process = false;
			}
		});

		alertDialogCaptcha.setView(layout);
		alertDialogCaptcha.setCancelable(false);

		alertDialogCaptcha.setButton(AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.btnSend),new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface arg0,int arg1){
				captcha_key = et.getText().toString();
				in_process = false;
			}
		});

		alertDialogCaptcha.setButton(AlertDialog.BUTTON_NEGATIVE, mActivity.getString(R.string.btnCancel),new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface arg0,int arg1) {
				isCancelled = true;
				in_process = false;
			}
		});

		//On dismiss exit 'in_process'
		alertDialogCaptcha.setOnDismissListener(new DialogInterface.OnDismissListener() {          
			@Override
			public void onDismiss(DialogInterface dialog) {                
				in_process = false;
			}
		});

		//On cancel exit 'in_process' and set cancel
		alertDialogCaptcha.setOnCancelListener(new DialogInterface.OnCancelListener() {          
			@Override
			public void onCancel(DialogInterface dialog) {                
				in_process = false;
				isCancelled = true;
			}
		});	

		// Each edit restarts the 60 s inactivity timer in showCaptcha.
		et.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable editable) {}
			public void beforeTextChanged(CharSequence cs, int start, int count, int after) {}
			public void onTextChanged(CharSequence cs, int start, int before, int count) {
				captcha_show_timestart = System.currentTimeMillis();
			}
		});

		// If the activity is finishing or its window is not on screen, the dialog is not shown and
		// the wait is marked as cancelled, so showCaptcha exits.
		if(mActivity.isFinishing()||!mActivity.getWindow().getDecorView().getRootView().isShown()) {
			in_process = false;
			isCancelled = true;
			return;
		}
		alertDialogCaptcha.show();
		if(mActivity instanceof ActivityExtended){//if container-activity extends our activity - then auto dismiss dialog on destroy
			((ActivityExtended) mActivity).assignAlertDialog(alertDialogCaptcha);
		}
		// Enter or D-pad center submits the text and closes the dialog; returning true consumes
		// the key.
		et.setOnKeyListener(new View.OnKeyListener(){
			public boolean onKey(View v, int keyCode, KeyEvent event){
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER)||(keyCode == KeyEvent.KEYCODE_ENTER))){
					captcha_key = et.getText().toString();
					in_process = false;
					alertDialogCaptcha.dismiss();
					return true;
				}
				return false;
			}
		});
	}
	
	/**
	 * doInBackground fetches and decodes the image; postExecute then either shows it or abandons
	 * the captcha.
	 */
	class DownloadCaptchaImage extends DataLoader{		
		private String mImageUrl;
		private Bitmap captcha_img;
		private boolean error;

		DownloadCaptchaImage(String imageUrl){
			mImageUrl = imageUrl;
		}

		public void doInBackground() {
			try {
				URL imgUrl = new URL(mImageUrl);
				InputStream in = imgUrl.openStream();
				captcha_img = BitmapFactory.decodeStream(in);		    
				in.close();		 		    
			}catch (Exception | OutOfMemoryError e) {
				e.printStackTrace();
			}
		}// end doInBackground

		public void postExecute() {
			// Without an image the user cannot answer. The captcha is marked cancelled, and the
			// dismiss listener ends the wait.
			if(captcha_img == null) {				
				MyLog.log("Show captcha error");
				isCancelled = true;
				alertDialogCaptcha.dismiss();
				MyToast.toast(mActivity, "Show captcha error");	
			}else {								
				prgLoadingCaptcha.setVisibility(View.GONE);
				if(Captcha.this.mDensity > 0){
					// For example, a 130x50 image at density 2.0 becomes 260x100 pixels.
					captcha_img = Bitmap.createScaledBitmap(captcha_img, (int)(captcha_img.getWidth() * Captcha.this.mDensity), (int)(captcha_img.getHeight() * Captcha.this.mDensity), true);//scale DIP
				}
				ivCaptcha.setImageBitmap(captcha_img);
			}
		}
	}//endof DownloadCaptchaImage
}

/*
 * A dialog-capable fragment base that remembers whether it was shown as a dialog and tracks
 * whether it is attached. show() sets the dialog flag, onSaveInstanceState stores it and onCreate
 * restores it, so a recreated fragment keeps that mode. onAttach and onDetach keep the attachment
 * flag current. hasActivity() combines that flag with the activity's state, and runOnUi() relies
 * on it.
 */
package com.melvevex.memevoicevk.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.melvevex.memevoicevk.App;

public class BaseFragment extends DialogFragment {
	/**
	 * Set to true only by show(). It survives recreation under the key "FragmentIsShowAsDialog".
	 */
	boolean isShowAsDialog = false;
	private boolean isAttached = false;
	private Context mContext;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("FragmentIsShowAsDialog", isShowAsDialog);
	}

	public void onSelect() {

	}

	// Could send some data to Fragment to be processed
	public void onSelect(Object data) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null
				&& savedInstanceState
						.containsKey("FragmentIsShowAsDialog")) {
			// Restored before super.onCreate runs, so the flag already holds its saved value
			// during the superclass's creation step.
			isShowAsDialog = savedInstanceState
					.getBoolean("FragmentIsShowAsDialog");
		}
		super.onCreate(savedInstanceState);
	}

	@SuppressWarnings("deprecation")
	void setShowAsFullScreenDialog() {
		Dialog dialog = getDialog();
		// Does nothing when there is no dialog. The window is then stretched to match its parent,
		// and on API 21+ it draws behind the system bars with a stable layout.
		if (dialog != null) {
			dialog.getWindow().setLayout(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				dialog.getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				dialog.getWindow().getDecorView()
						.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			}
		}
	}

	public void runOnUi(Runnable r) {
		if (hasActivity()) {
			// When hasActivity() is false the runnable is dropped and never runs.
			getActivity().runOnUiThread(r);
		}
	}

	@Deprecated
	public <T extends View> T getView(int id) {
		return findViewById(id);
	}

	public <T extends View> T findViewById(int id) {
		// Fails with a NullPointerException while getView() is null, that is before the view is
		// created or after it is destroyed.
		return (T) getView().findViewById(id);
	}

	public void show(FragmentManager manager, String tag) {
		isShowAsDialog = true;
		super.show(manager, tag);
	}

	public boolean hasActivity() {
		// All four conditions must hold: an activity exists, the fragment is added, the activity
		// is not finishing, and onAttach has run without a later onDetach.
		return getActivity() != null && isAdded()
				&& !getActivity().isFinishing() && isAttached;
	}

	public void onAttach(Context context) {
		isAttached = true;
		super.onAttach(context);
	}

	public void onDetach() {
		isAttached = false;
		super.onDetach();
	}
	
	public Context getContext() {
		Context ctx = super.getContext();
		if(ctx != null) return ctx;
		else {
			// Used when the fragment has no host context. It returns mContext if set, otherwise
			// the application-wide context from App.
			return mContext == null ? App.getContext() : mContext;
		}
	}

}

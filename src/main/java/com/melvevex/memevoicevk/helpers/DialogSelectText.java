/*
 * Full-screen dialog fragment that shows a given text in the dialog_copyselect_text layout, with a
 * close button and an optional custom title. create sets the fields and shows the fragment under
 * the tag copytext. onCreateView then fills the layout from those fields.
 */
package com.melvevex.memevoicevk.helpers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.melvevex.apphelpers.UIUtils;
import com.melvevex.memevoicevk.R;

public class DialogSelectText extends DialogFragment {
	
	/**
	 * text and the title are kept in fields, and in the saved state for a recreated dialog.
	 */
	public static void create(String text, AppCompatActivity acivity, String customTitle) {
		DialogSelectText f = new DialogSelectText();
		
		f.text = text;
		
		if(customTitle != null) {
			f.customTitle = customTitle;
		}
		
		f.show(acivity.getSupportFragmentManager(), "copytext");
	}
	
	String text;
	private String customTitle;
	
	
	@Override
	public void onStart() {
		// The dialog window is stretched to the full screen and given the DialogAnimation style
		// before super.onStart shows it.
		if (getDialog() != null) {
			getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
			getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		}

		super.onStart();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// setStyle comes before super.onCreate and before the dialog is built, so the untitled
		// Holo light theme applies to it.
		this.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);

		super.onCreate(savedInstanceState);
		// On recreation both fields come back from the bundle; customTitle may be null when none
		// was given.
		if (savedInstanceState != null) {
			text = savedInstanceState.getString("text");
			customTitle = savedInstanceState.getString("customTitle");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("text", text);
		outState.putString("customTitle", customTitle);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_copyselect_text, null);
		
		TextView tv = (TextView) UIUtils.getView(v, R.id.textViewTextToSelect);
		tv.setText(text);
		
		Button btnClose = (Button) UIUtils.getView(v,R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		
		// Without a custom title, the layout's own tvTitle text stays.
		if(customTitle != null) {
			TextView tvTitle = (TextView) UIUtils.getView(v,R.id.tvTitle);
			tvTitle.setText(customTitle);
		}
		
		return v;
	}
}

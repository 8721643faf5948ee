/*
 * Connects an EmojiPopup to a container view and an emoji edit text, with a toggle button whose
 * icon switches between keyboard and mood glyphs as the popup shows and hides. setEmojedEditText
 * must come before inflateTo, which builds the popup around that field. inflateTo must come before
 * setOnShowKeyBoardListener, whose handlers call emojiPopup. isVisible follows the popup's show
 * and dismiss listeners and is cleared by hide.
 */
package com.melvevex.memevoicevk.view;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import com.melvevex.apphelpers.UIUtils;
import com.melvevex.memevoicevk.R;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiPopup;

public class StickersKeyboard{
	EmojiPopup    emojiPopup;
	View mainView;
	private Activity mActivity;
	private ImageButton btnShowStickersKbrd;
    private boolean isVisible = false;
    private EmojiEditText mEmojedEditText;

	public StickersKeyboard(Activity activity){
		mActivity = activity;
    }

    public void setEmojedEditText(EmojiEditText editText){
        mEmojedEditText = editText;
    }

    /**
     * The container is emptied, hidden and used as the popup's root view.
     */
    public void inflateTo(ViewGroup container) {
        mainView = container;
        container.removeAllViews();
        mainView.setVisibility(View.GONE);

        emojiPopup = EmojiPopup.Builder
                .fromRootView(mainView)
                .setOnEmojiPopupShownListener(() -> {
                    isVisible = true;
                    // btnShowStickersKbrd must already be set through setOnShowKeyBoardListener
                    // before the popup first shows.
                    btnShowStickersKbrd.setImageDrawable(UIUtils.getTintDrawable(mActivity, R.drawable.baseline_keyboard_black_24, R.color.color_chat_button));
                })
                .setOnEmojiPopupDismissListener(() -> {
                    btnShowStickersKbrd.setImageDrawable(UIUtils.getTintDrawable(mActivity, R.drawable.ic_mood_black_24, R.color.color_chat_button));
                    isVisible = false;
                }).build(mEmojedEditText);
	}
	
	
	public void setOnShowKeyBoardListener(final Activity mActivity, final ImageButton btnShow){
		setHideKeyboardButton(btnShow);
		mEmojedEditText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                        // A touch on an empty field while the popup is open closes the popup and
                        // consumes the touch; any other touch gets normal handling.
                        if (emojiPopup.isShowing() && mEmojedEditText.length() == 0) {
                            emojiPopup.toggle();
                            return true;
                        }
                return false;
            }
        });
	}


	private void setHideKeyboardButton(ImageButton btn) {
		btnShowStickersKbrd = btn;
		btnShowStickersKbrd.setOnClickListener(view -> emojiPopup.toggle());
	}
	public void hide(){
		hide(false);
	}

	/**
	 * Hides the container view rather than the popup, and clears isVisible either way.
	 */
	public void hide(boolean immediately){
		isVisible = false;

		if (immediately)
			mainView.setVisibility(View.GONE);
		else {
			mainView.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.slide_down));
			// GONE is set after 200 ms so the slide_down animation can play while the view is
			// still visible.
			mainView.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mainView.setVisibility(View.GONE);
				}
			}, 200);
		}
	}
	public boolean isVisible(){
		return isVisible;
	}
	
	public void onDestroy(){

	}
}

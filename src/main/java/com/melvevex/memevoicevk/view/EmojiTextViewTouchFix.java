/*
 * Extends EmojiTextView so that touches landing on a ClickableSpan can be told apart from touches
 * elsewhere in the text. When LocalLinkMovementMethod is the movement method, TextView's
 * onTouchEvent passes touches to it. On ACTION_UP it fires the span's click, on ACTION_DOWN it
 * selects the span, and in both cases it sets linkHit on this view. onTouchEvent resets linkHit
 * before delegating; with setHandleClicksToText(true) it returns linkHit, so touches outside links
 * are not consumed and reach the parents. Each constructor turns off haptic feedback and adds a
 * long-click listener that returns true, which consumes long presses.
 */
package com.melvevex.memevoicevk.view;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.vanniktech.emoji.EmojiTextView;

public class EmojiTextViewTouchFix extends EmojiTextView {
        /**
         * linkHit is written only by LocalLinkMovementMethod during the current super.onTouchEvent
         * call.
         */
        private boolean linkHit, handleClicksToTextNonUrl = false;

        public EmojiTextViewTouchFix(Context context) {
            super(context);
            setHapticFeedbackEnabled(false);
            setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View p1) {
                    return true;
                }
            });
        }

        public EmojiTextViewTouchFix(Context context, AttributeSet attrs) {
            super(context, attrs);
            setHapticFeedbackEnabled(false);
            setOnLongClickListener(new OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View p1) {
                        return true;
                    }
                });
        }

        public EmojiTextViewTouchFix(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs); // EmojiTextView has no (Context, AttributeSet, int) constructor: defStyleAttr is not applied
            setHapticFeedbackEnabled(false);
            setOnLongClickListener(new OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View p1) {
                        return true;
                    }
                });
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {           
            // Reset for each event so a hit from an earlier event does not carry over.
            linkHit = false;

            boolean res = super.onTouchEvent(event);

            // For example, a tap on plain text leaves linkHit false, so the method returns false
            // and the event goes on to the parent.
            if (handleClicksToTextNonUrl)
                return linkHit;

            return res;
        }
        public void setHandleClicksToText(boolean nonUrlClicks){
            handleClicksToTextNonUrl = nonUrlClicks;
        }

        public static class LocalLinkMovementMethod extends LinkMovementMethod {
            /**
             * One lazily created instance is shared by every text view; it keeps no per-widget
             * state.
             */
            static LocalLinkMovementMethod sInstance;

            public static LocalLinkMovementMethod getInstance() {
                if (sInstance == null)
                    sInstance = new LocalLinkMovementMethod();
                return sInstance;
            }

            @Override
            public boolean onTouchEvent(TextView widget, Spannable text, MotionEvent event) {
                int action = event.getAction();

                if (action == MotionEvent.ACTION_UP ||
                    action == MotionEvent.ACTION_DOWN) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();

                    // Turns view coordinates into layout coordinates by removing padding and
                    // adding scroll.
                    x -= widget.getTotalPaddingLeft();
                    y -= widget.getTotalPaddingTop();

                    x += widget.getScrollX();
                    y += widget.getScrollY();

                    Layout layout = widget.getLayout();
                    // Finds the line and then the character offset under the touch; getSpans(off,
                    // off) returns the spans that cover that offset.
                    int line = layout.getLineForVertical(y);
                    int off = layout.getOffsetForHorizontal(line, x);

                    ClickableSpan[] link = text.getSpans(off, off, ClickableSpan.class);

                    if (link.length != 0) {
                        // When spans overlap, only the first one is used.
                        if (action == MotionEvent.ACTION_UP)
                            link[0].onClick(widget);
                        else {
                            Selection.setSelection(text,
                                                   text.getSpanStart(link[0]),
                                                   text.getSpanEnd(link[0]));
                        }
                        if (widget instanceof EmojiTextViewTouchFix)
                            ((EmojiTextViewTouchFix) widget).linkHit = true;
                        return true;
                    } else {
                        // A touch outside any link clears the selection and is reported as not
                        // handled.
                        Selection.removeSelection(text);
                        return false;
                    }
                }
                // Other actions, such as MOVE and CANCEL, are never handled here.
                return false;
            }
        }

    }

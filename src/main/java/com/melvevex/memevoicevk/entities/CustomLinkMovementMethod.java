/*
 * A link movement method that reports each touch-down on a URL span to Analytics, then leaves link
 * handling to the base class.
 */
package com.melvevex.memevoicevk.entities;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.melvevex.memevoicevk.utils.Analytics;

public class CustomLinkMovementMethod extends LinkMovementMethod {
    /**
     * Created on the first getInstance call and shared afterwards.
     */
    private static CustomLinkMovementMethod sInstance;

    public static MovementMethod getInstance() {
        if (sInstance == null) {
            sInstance = new CustomLinkMovementMethod();
        }
        return sInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer,
                                MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            int x = (int) event.getX();
            int y = (int) event.getY();

            // Maps the touch into layout coordinates by removing padding and adding scroll. For
            // example, x=120 with left padding 20 and scrollX 0 gives 100.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);
            // Only the first span at the offset is reported.
            if (link.length != 0) {
                Analytics.sendReport("LinkClick", link[0].getURL());
            }
        }
        // Called for every event, so clicks and selection behave as in LinkMovementMethod.
        return super.onTouchEvent(widget, buffer, event);
    }
}

package com.melvevex.apphelpers;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

/**
 * View helpers: lookups, inflating, tints, toolbars, keyboard and dp.
 */
public class UIUtils {

    @SuppressWarnings("unchecked")
    public static <T extends View> T getView(View parent, int id) {
        return (T) parent.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T getView(Activity activity, int id) {
        return (T) activity.findViewById(id);
    }

    /** findViewById through a per-row cache kept in the row's tag, for recycled list rows. */
    @SuppressWarnings("unchecked")
    public static View getHolderView(View row, int id) {
        SparseArray<View> holder;
        if (row.getTag() instanceof SparseArray) {
            holder = (SparseArray<View>) row.getTag();
        } else {
            holder = new SparseArray<>();
            row.setTag(holder);
        }
        View view = holder.get(id);
        if (view == null) {
            view = row.findViewById(id);
            holder.put(id, view);
        }
        return view;
    }

    public static View inflate(Context c, int layoutRes) {
        return LayoutInflater.from(c).inflate(layoutRes, null);
    }

    public static int getPixelsFromDp(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** The resource a theme attribute points at, e.g. selectableItemBackground. */
    public static int getResourceAttr(Context c, int attr) {
        TypedValue value = new TypedValue();
        c.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId;
    }

    public static void setBackgroundResource(View v, int attr) {
        v.setBackgroundResource(getResourceAttr(v.getContext(), attr));
    }

    public static String getStringFromBundle(Bundle bundle, String key, String def) {
        return bundle == null ? def : bundle.getString(key, def);
    }

    /** A copy of the drawable tinted with the colour resource. */
    public static Drawable getTintDrawable(Context c, int drawableRes, int colorRes) {
        Drawable drawable = AppCompatResources.getDrawable(c, drawableRes).mutate();
        drawable.setColorFilter(ContextCompat.getColor(c, colorRes), PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    public static Drawable getVectorDrawableFiltered(Context c, int drawableRes, int colorRes) {
        return getTintDrawable(c, drawableRes, colorRes);
    }

    public static void setImageViewTint(ImageView iv, int drawableRes, int colorRes) {
        iv.setImageDrawable(getTintDrawable(iv.getContext(), drawableRes, colorRes));
    }

    public static void setTextColotRes(TextView tv, int colorRes) {
        tv.setTextColor(ContextCompat.getColor(tv.getContext(), colorRes));
    }

    public static void setMenuItemColorFilter(MenuItem item, int colorRes, Context c) {
        if (item == null || item.getIcon() == null) return;
        Drawable icon = item.getIcon().mutate();
        icon.setColorFilter(ContextCompat.getColor(c, colorRes), PorterDuff.Mode.SRC_IN);
        item.setIcon(icon);
    }

    public static void setBatchClickListener(View.OnClickListener listener, View... views) {
        for (View v : views) v.setOnClickListener(listener);
    }

    public static void setBatchVisibility(int visibility, View... views) {
        for (View v : views) v.setVisibility(visibility);
    }

    public static void removeGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    /** The Activity behind a context (unwrapping ContextWrappers), or null. */
    public static Activity scanForActivity(Context c) {
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    public static void showSoftKeyboard(EditText editText) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /** Makes the Toolbar with this id the activity's action bar. */
    public static Toolbar setToolbar(AppCompatActivity activity, int toolbarId) {
        Toolbar toolbar = activity.findViewById(toolbarId);
        activity.setSupportActionBar(toolbar);
        return toolbar;
    }

    /** setToolbar with an Up arrow that acts as the back key. */
    public static Toolbar setToolbarWithBackArrow(final AppCompatActivity activity, int toolbarId) {
        Toolbar toolbar = setToolbar(activity, toolbarId);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        return toolbar;
    }
}

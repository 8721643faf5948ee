/*
 * Number-entry dialog whose setters return the dialog, so a caller can chain setValue, setMin,
 * setMax, setDefault and onApply before showDialog. showDialog shows the dialog and then fills the
 * range label, so bounds have to be set before it. Once the dialog is shown, a text watcher checks
 * each edit against the bounds and disables Apply, turning the label red, when the value is out of
 * range. Apply parses the text, stores it through setValue and reports the stored value to the
 * SetValueCallback. Reset, added by setDefault, does the same with the default.
 */
package com.melvevex.memevoicevk.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.memevoicevk.R;

public class DialogInputValue extends AlertDialog {

    private EditText editValue;
    /**
     * value holds the last applied number. min and max count only while their isMinSet or isMaxSet
     * flag is true, so a bound of 0 differs from no bound.
     */
    private int value = 0, min = 0, max = 0, defaultValue = 0;
    private boolean isMinSet = false, isMaxSet = false;
    private boolean isShow = false;
    private TextView textMinMax;

    public interface SetValueCallback {
        void onSetValue(int value);
    }

    private SetValueCallback onSetValueCallback;

    public DialogInputValue(final Context context) {
        super(context);

        setTitle(R.string.title_input_value);

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        int p32 = UIUtils.getPixelsFromDp(32);
        int p8 = UIUtils.getPixelsFromDp(8);
        ll.setPadding(p32, p8, p32, p8);

        TextView tv = new TextView(context);
        tv.setText(R.string.label_enter_value);
        ll.addView(tv);

        editValue = new EditText(context);
        editValue.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Runs 300 ms after construction rather than after show. It selects the text so typing
        // replaces it, then focuses the field and raises the keyboard.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                editValue.selectAll();
                editValue.requestFocus();
                UIUtils.showSoftKeyboard(editValue);
            }
        }, 300);

        ll.addView(editValue);
        textMinMax = new TextView(context);
        textMinMax.setText("MinMax: 0");
        textMinMax.setTextSize(10);
        // keep the default colors to restore them after a range error
        textMinMax.setTag(textMinMax.getTextColors());
        ll.addView(textMinMax);

        setView(ll);

        setButton(BUTTON_POSITIVE, context.getString(R.string.btnApply), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Integer.valueOf throws on empty text or on a number outside int range, for
                    // example 99999999999. In that case the toast shows and the callback is
                    // skipped.
                    int value = Integer.valueOf(editValue.getText().toString());
                    setValue(value);
                } catch (Exception e) {
                    MyToast.toast(context, "Number format exception");
                    return;
                }

                // Reports the field set by setValue above, which the local value shadows; both
                // hold the same parsed number here.
                if (onSetValueCallback != null)
                    onSetValueCallback.onSetValue(value);
            }
        });

        setButton(BUTTON_NEGATIVE, context.getString(R.string.btnCancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });


        // The watcher is attached only once the dialog is shown. Because of this, setValue calls
        // made before then are not checked, and getButton already has a positive button to enable
        // or disable.
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                editValue.addTextChangedListener(textWatcher);
            }
        });
    }


    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
                // Because && binds tighter than ||, this runs when a max is set, or when a min is
                // set and showDialog has flagged the dialog shown.
                if (isShow && isMinSet || isMaxSet) {

                    try {
                        // Empty text fails to parse. The trace is printed, and the button and
                        // label keep their last state.
                        int value = Integer.parseInt(s.toString());

                        boolean set = true;

                        // With min 1 and max 10, typing 12 or 0 disables Apply and reddens the
                        // label, while 5 enables it and restores the stored default colors.
                        if (isMinSet && value < min)
                            set = false;

                        if(isMaxSet && value > max)
                            set = false;

                        getButton(BUTTON_POSITIVE).setEnabled(set);
                        if (!set) {
                            textMinMax.setTextColor(Color.RED);
                        } else {
                            textMinMax.setTextColor((ColorStateList) textMinMax.getTag());
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                }
            }

    };

    public DialogInputValue setValue(int value) {
        this.value = value;
        editValue.setText(this.value + "");

        return this;
    }

    public DialogInputValue onApply(SetValueCallback onSetValueCallback) {
        this.onSetValueCallback = onSetValueCallback;
        return this;
    }

    public DialogInputValue showDialog() {
        show();
        isShow = true;
        updateMinMax();

        return this;
    }


    public DialogInputValue setMin(int value) {
        this.min = value;

        isMinSet = true;

        return this;
    }

    public DialogInputValue setMax(int value) {
        this.max = value;

        isMaxSet = true;

        return this;
    }

    public DialogInputValue setDefault(int value) {
        defaultValue = value;

        // Reset puts the default in the field and reports it through the same callback as Apply.
        setButton(BUTTON_NEUTRAL, getContext().getString(R.string.btnReset), new OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                setValue(defaultValue);

                if (onSetValueCallback != null)
                    onSetValueCallback.onSetValue(value);
            }
        });


        return this;
    }


    /**
     * With min 1 and max 10 the label reads "1 - 10". With one bound it reads Min or Max with that
     * number, and with neither it is hidden.
     */
    void updateMinMax() {
        if (isMaxSet && isMinSet) {
            textMinMax.setText(min + " - " + max);
        } else if (isMinSet) {
            textMinMax.setText("Min: " + min);
        } else if (isMaxSet) {
            textMinMax.setText("Max: " + max);
        }

        if (isMinSet || isMaxSet) {
            textMinMax.setVisibility(View.VISIBLE);
        } else
            textMinMax.setVisibility(View.GONE);

    }

}

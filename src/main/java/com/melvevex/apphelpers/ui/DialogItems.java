/*
 * Builds a single-choice list dialog from labels paired with integer ids, using chained calls that
 * fill two parallel lists and configure an AlertDialog.Builder. show() must come last: it applies
 * the title and items, creates the dialog and attaches the row-click handler. A tapped row stores
 * its id in mSelectedID, can close the dialog, and fires the Callback. The positive button later
 * hands that same id to its listener in place of the button code.
 */
package com.melvevex.apphelpers.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;

import com.melvevex.apphelpers.Callback;

import java.util.ArrayList;

public class DialogItems {

    /**
     * items and item_ids are parallel: index i of one always matches index i of the other, because
     * every add method appends to both.
     */
    private ArrayList<String> items = new ArrayList<>(2);   // Видимые названия элементов
    private ArrayList<Integer> item_ids = new ArrayList<>(2);   // ID элементов. (В зависимости от порядкового номера или от кастомного присвоения)

    Context mContext;
    private AlertDialog.Builder builder;

    private String title;
    private Callback onItemSelected;
    private boolean closeOnSelect = true;
    /**
     * Stays -1 until a row is tapped, even when addItems(arr, checked) pre-checks a row, so the
     * positive button reports -1 if the user never taps.
     */
    private int mSelectedID = -1;
    private int checkedItemPosition = -1;

    // ctor
    public DialogItems(Context context)
    {
        mContext = context;

        builder = new AlertDialog.Builder(context);
    }

    /**
     * The string resource id itself serves as the item id.
     */
    public DialogItems addItem(int id_res)
    {
        items.add( mContext.getString(id_res) );
        item_ids.add( id_res );
        return this;
    }

    public DialogItems addItem(int id_res, int id)
    {
        items.add( mContext.getString(id_res) );
        item_ids.add( id );
        return this;
    }

    public DialogItems addItem(String str, int id)
    {
        items.add( str );
        item_ids.add( id );
        return this;
    }

    public DialogItems addItems(String[] arr, int checked)
    {
        addItems(arr);
        checkedItemPosition = checked;
        return this;
    }
    /**
     * Ids are array positions that restart at 0 on every call, so two calls give duplicate ids
     * (both first elements get 0).
     */
    public DialogItems addItems(String... arr)
    {
        for (int i=0; i<arr.length; i++) {
            items.add( arr[i] );
            item_ids.add( i );   // номер позиции, как идентификатор
        }
        return this;
    }

    public DialogItems setOnItemSelected(Callback listener) {
        this.onItemSelected = listener;
        return this;
    }

    public AlertDialog show()
    {


        if (title != null)
            builder.setTitle(title);

        String[] arr = items.toArray(new String[1]);
        // No builder listener is given. Clicks go to the list listener attached below, which works
        // because create() has already built the list view.
        builder.setSingleChoiceItems(arr, checkedItemPosition, null);
        final AlertDialog alert = builder.create();

        alert.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mSelectedID = item_ids.get(position);
                // The dialog is dismissed before the callback runs, so with closeOnSelect true the
                // callback sees a closed dialog.
                if (closeOnSelect)
                    alert.dismiss();

                if (onItemSelected != null)
                    onItemSelected.onCallback(null, mSelectedID);
            }
        });
        alert.show();
        return alert;
    }

    public DialogItems setPositiveButton(int id_res, final DialogInterface.OnClickListener listener)
    {
        return setPositiveButton(mContext.getString(id_res), listener);
    }

    public DialogItems setPositiveButton(String text, final DialogInterface.OnClickListener listener)
    {
        builder.setPositiveButton(text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Passes mSelectedID instead of the button's which value.
                listener.onClick(dialog, mSelectedID);
            }
        });
        return this;
    }

    public DialogItems setNegativeButton(int id_res, DialogInterface.OnClickListener listener)
    {
        return setNegativeButton(mContext.getString(id_res), listener);
    }

    public DialogItems setNegativeButton(String text, DialogInterface.OnClickListener listener)
    {
        builder.setNegativeButton(text, listener);
        return this;
    }

    public DialogItems setTitle(int id_res)
    {
        return setTitle( mContext.getString(id_res) );
    }

    public DialogItems setTitle(String title_text)
    {
        title = title_text;
        return this;
    }

    public DialogItems setCloseOnSelect(boolean is_close)
    {
        closeOnSelect = is_close;
        return this;
    }
}

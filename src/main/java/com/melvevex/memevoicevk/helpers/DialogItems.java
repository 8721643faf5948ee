/*
 * Collects item labels and ids in two parallel lists, shows them as an AlertDialog list and
 * reports the picked item's id to the Callback with a null object. Items keep the order of the add
 * calls, and the dialog index maps to the id at the same position.
 */
package com.melvevex.memevoicevk.helpers;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.melvevex.apphelpers.Callback;

import java.util.ArrayList;

public class DialogItems {

    private ArrayList<String> items = new ArrayList<String>(2);
    private ArrayList<Integer> item_ids = new ArrayList<Integer>(2);
    private Callback onItemSelected;
    Context mContext;
    private String title;

    public DialogItems(Context context) {
        mContext = context;
    }

    /**
     * The string resource id itself serves as the item id.
     */
    public DialogItems addItem(int textId) {
        items.add(mContext.getString(textId));
        item_ids.add(textId);
        return this;
    }

    public DialogItems addItem(int textId, int item_id) {
        items.add(mContext.getString(textId));
        item_ids.add(item_id);
        return this;
    }

    public DialogItems addItem(String text, int item_id) {
        items.add(text);
        item_ids.add(item_id);
        return this;
    }

    public DialogItems setOnItemSelected(Callback onItemSelected) {
        this.onItemSelected = onItemSelected;
        return this;
    }

    public DialogItems setTitle(String title) {
        this.title = title;
        return this;
    }

    public AlertDialog show() {
        AlertDialog.Builder ad = new AlertDialog.Builder(mContext);

        if(title != null) {
            ad.setTitle(title);
        }
        // onItemSelected has to be set before an item is tapped, since it is called without a null
        // check.
        ad.setItems(items.toArray(new String[1]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                int result = item_ids.get(which);
                onItemSelected.onCallback(null, result);
            }
        });

        AlertDialog alertdialog = ad.create();
        alertdialog.show();
        return alertdialog;
    }

    /**
     * Ids are the positions within this call, starting at 0. So after addItem(text, 0), a call to
     * addItems("a", "b") gives ids 0, 0, 1 overall.
     */
    public DialogItems addItems(String... args) {

        for (int i = 0; i < args.length; i++) {
            items.add(args[i]);
            item_ids.add(i);
        }

        return this;
    }

}

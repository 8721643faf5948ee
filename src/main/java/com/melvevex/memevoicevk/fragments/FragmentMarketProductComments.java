package com.melvevex.memevoicevk.fragments;

import android.view.View;
import android.widget.LinearLayout;

import com.melvevex.apphelpers.ImageCache;
import com.melvevex.memevoicevk.helpers.FetchPostHelper;
import com.melvevex.memevoicevk.vk.entities.Attachment;

/**
 * The comments of a market product, under the product as FetchPostHelper draws it.
 */
public class FragmentMarketProductComments extends FragmentVideoComments {

    public static FragmentMarketProductComments newInstance(Attachment.Product product) {
        FragmentMarketProductComments fragment = new FragmentMarketProductComments();
        fragment.item = product;
        return fragment;
    }

    @Override
    View createHeader() {
        LinearLayout header = new LinearLayout(getContext());
        header.setOrientation(LinearLayout.VERTICAL);
        new FetchPostHelper(getContext(), new ImageCache(getContext())).fetchProduct((Attachment.Product) item, header);
        return header;
    }
}

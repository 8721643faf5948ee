/*
 * Shows the comments of one VK photo, with the photo's medium image in a header above the list and
 * a FetchCommentsHelper filling the list and handling menu, back, activity results and teardown.
 * The photo arrives through newInstance and survives recreation through StaticStorage, keyed by a
 * string kept in the saved bundle. Comments load only once the "photos" permission is held;
 * otherwise a permission request runs, and cancelling it finishes the activity.
 */
package com.melvevex.memevoicevk.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.ui.ActivityExtended;
import com.melvevex.memevoicevk.Const;
import com.melvevex.memevoicevk.CommonUtils;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.helpers.FetchCommentsHelper;
import com.melvevex.memevoicevk.helpers.StaticStorage;
import com.melvevex.memevoicevk.vk.VKPermissionsHelper;
import com.melvevex.memevoicevk.vk.VkApi;
import com.melvevex.memevoicevk.vk.entities.Attachment;

public class FragmentPhotoComments extends BaseFragment {

    /**
     * Set by newInstance or restored from StaticStorage in onCreateView; stays null if the stored
     * entry is gone, and then no helper is built.
     */
    private Attachment.Photo photo;
    /**
     * Created in onViewCreated only when photo is non-null, so every forwarding method below
     * checks it for null.
     */
    FetchCommentsHelper mCommentsHelper;

    public static FragmentPhotoComments newInstance(Attachment.Photo photo) {
        FragmentPhotoComments fragment = new FragmentPhotoComments();
        fragment.photo = photo;

        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The photo object goes to StaticStorage and only the returned key is written to the
        // bundle; onCreateView reads it back.
        outState.putString("storage_id", StaticStorage.put(photo));
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        UIUtils.setToolbarWithBackArrow((AppCompatActivity) getActivity(), R.id.toolbar);

        if (photo == null && savedInstanceState != null) {
            photo = (Attachment.Photo) StaticStorage.get(savedInstanceState.getString("storage_id"));
            // Finishing the activity does not stop this method: the layout is still inflated and
            // returned, and onViewCreated skips the helper because photo stays null.
            if (photo == null)
                getActivity().finish();
        }

        if (photo != null)
            getActivity().setTitle(R.string.title_comments);

        View view = inflater.inflate(R.layout.comments_layout, container, false);
        // The layout's own toolbar is hidden because the activity toolbar set up above carries the
        // back arrow and title.
        view.findViewById(R.id.toolbar).setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        RecyclerView recyclerView = getView(R.id.recViewComments);
        View header = UIUtils.inflate(getContext(), R.layout.photo_comments_header);
        ImageView imageViewInHeader = UIUtils.getView(header, R.id.imageViewPhotoInHeader);

        if(photo != null) {
            mCommentsHelper = new FetchCommentsHelper(recyclerView, (ActivityExtended) getActivity());
            // The header goes in at position 0 before setData, so it stays above the comments.
            mCommentsHelper.addHeaderToList(header, 0);
            mCommentsHelper.setData(photo);

            setImageToView(imageViewInHeader);
        }

        // Without the permission, the request flow calls loadComments later, through its accepted
        // callback or onActivityResult.
        if (VkApi.hasPermisson("photos"))
            loadComments();
        else
            requestVKPermissions();
    }

    private void setImageToView(ImageView imageViewInHeader) {
        ImageCache imageCache = new ImageCache(getContext());
        imageCache.loadImageToView(photo.getMidImage(), imageViewInHeader, R.drawable.camera_200);
    }


    private void loadComments() {
        // Does nothing when there is no helper, that is, when no photo was available.
        if (mCommentsHelper != null)
            mCommentsHelper.loadComments(true);
    }

    void requestVKPermissions() {
        // Accepting loads the comments; cancelling finishes the host activity, so the screen does
        // not stay open without the permission.
        new VKPermissionsHelper(getActivity()).setOnAcceptedCallback(new Callback() {
            @Override
            public void onCallback(Object object, int count) {
                loadComments();
            }
        }).setOnCancelCallback(new Callback() {
            @Override
            public void onCallback(Object object, int count) {
                getActivity().finish();
            }
        }).requestPermissions(getString(R.string.title_permission_photos), getString(R.string.text_request_permission_photos_comments), CommonUtils.ADDITIONAL_SCOPES);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A non-OK result asks again, so the prompt repeats until the user accepts or the cancel
        // callback finishes the activity.
        if (requestCode == Const.VK_ADD_PERMISSIONS) {
            if (resultCode == Activity.RESULT_OK) {
                loadComments();
            } else {
                requestVKPermissions();
            }
        }

        // Every result, including the permission one, is also passed on to the helper.
        if(mCommentsHelper != null) {
            mCommentsHelper.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if(mCommentsHelper != null)
            mCommentsHelper.onCreateOptionsMenu(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(mCommentsHelper != null)
            mCommentsHelper.onOptionsItemSelected(item);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if(mCommentsHelper != null)
            mCommentsHelper.onPrepareOptionsMenu(menu);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        if(mCommentsHelper != null)
            mCommentsHelper.onDestroy();
        super.onDestroy();
    }

    /**
     * Not an override here; returns the helper's answer, or false when there is no helper.
     */
    public boolean onBackPressed() {
        if(mCommentsHelper != null)
            return mCommentsHelper.onBackPress();
        return false;
    }

}

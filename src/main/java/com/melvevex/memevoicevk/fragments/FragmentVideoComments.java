package com.melvevex.memevoicevk.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.ui.ActivityExtended;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.activity.ActivityFragment;
import com.melvevex.memevoicevk.helpers.FetchCommentsHelper;
import com.melvevex.memevoicevk.helpers.StaticStorage;
import com.melvevex.memevoicevk.helpers.VideoOpenHelper;
import com.melvevex.memevoicevk.vk.entities.Attachment;

/**
 * The comments of a video under a header with its picture and title (a tap opens the video). All
 * list and menu work goes through FetchCommentsHelper, as in FragmentPhotoComments.
 */
public class FragmentVideoComments extends BaseFragment {
    /** The video (or, in FragmentMarketProductComments, the product) whose comments are shown. */
    Object item;
    private FetchCommentsHelper mCommentsHelper;

    /** Opens the comments in ActivityFragment; the video goes there through StaticStorage. */
    public static void startActivity(Context context, Attachment.Video video) {
        context.startActivity(new Intent(context, ActivityFragment.class)
                .putExtra("type", ActivityFragment.FragmentType.VIDEO)
                .putExtra("storage_id", StaticStorage.put(video)));
    }

    public static FragmentVideoComments newInstance(Attachment.Video video) {
        FragmentVideoComments fragment = new FragmentVideoComments();
        fragment.item = video;
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("storage_id", StaticStorage.put(item));
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        UIUtils.setToolbarWithBackArrow((AppCompatActivity) getActivity(), R.id.toolbar);
        if (item == null && savedInstanceState != null)
            item = StaticStorage.get(savedInstanceState.getString("storage_id"));
        if (item == null) getActivity().finish();
        getActivity().setTitle(R.string.title_comments);

        View view = inflater.inflate(R.layout.comments_layout, container, false);
        // The activity's toolbar is used instead of the layout's own.
        view.findViewById(R.id.toolbar).setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (item == null) return;
        RecyclerView recyclerView = findViewById(R.id.recViewComments);
        mCommentsHelper = new FetchCommentsHelper(recyclerView, (ActivityExtended) getActivity());
        mCommentsHelper.addHeaderToList(createHeader(), 0);
        mCommentsHelper.setData(item);
        mCommentsHelper.loadComments(true);
    }

    /** The video's picture and title; a tap opens the video. */
    View createHeader() {
        final Attachment.Video video = (Attachment.Video) item;
        LinearLayout header = new LinearLayout(getContext());
        header.setOrientation(LinearLayout.VERTICAL);
        ImageView picture = new ImageView(getContext());
        picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
        header.addView(picture, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UIUtils.getPixelsFromDp(200)));
        new ImageCache(getContext()).loadImageToView(video.photo_url, picture, R.drawable.video_play);
        TextView title = new TextView(getContext());
        int padding = UIUtils.getPixelsFromDp(8);
        title.setPadding(padding, padding, padding, padding);
        title.setText(video.title);
        header.addView(title);
        header.setOnClickListener(v -> new VideoOpenHelper().openVideo(getActivity(), video));
        return header;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mCommentsHelper != null) mCommentsHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (mCommentsHelper != null) mCommentsHelper.onCreateOptionsMenu(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (mCommentsHelper != null) mCommentsHelper.onOptionsItemSelected(menuItem);
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (mCommentsHelper != null) mCommentsHelper.onPrepareOptionsMenu(menu);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        if (mCommentsHelper != null) mCommentsHelper.onDestroy();
        super.onDestroy();
    }
}

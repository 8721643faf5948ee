/*
 * Builds Android view trees for VK post and message attachments inside a caller's LinearLayout,
 * creating photos, albums, videos, GIFs, audio, notes, documents, voice messages, links, products,
 * stickers, geotags, gifts, graffiti, stories, calls and polls in code rather than from XML. A
 * caller passes an Attachment and a parent to fetchView, which may wait for the parent's first
 * layout to learn its width before the fetch dispatcher calls one builder per attachment kind
 * present. The measured or forced width in mWidth is instance state that every later builder
 * shares for sizing. Click and long-click listeners read the entity back from view tags and open
 * activities, URLs, popup menus or VK API calls. Poll views are redrawn in place after voting or
 * retracting.
 */
package com.melvevex.memevoicevk.helpers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.melvevex.apphelpers.FileUtils2;
import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.memevoicevk.CommonUtils;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.activity.ActivitySingleImage;
import com.melvevex.memevoicevk.activity.ActivitySingleWallPost;
import com.melvevex.memevoicevk.entities.LinkParser;
import com.melvevex.memevoicevk.entities.News;
import com.melvevex.memevoicevk.fragments.FragmentVideoComments;
import com.melvevex.memevoicevk.vk.VKParse;
import com.melvevex.memevoicevk.vk.VkApi;
import com.melvevex.memevoicevk.vk.VkUtils;
import com.melvevex.memevoicevk.vk.entities.Attachment;
import com.vanniktech.emoji.EmojiTextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FetchPostHelper{
    private Context mContext;
    private ImageCache imgCache;

    /**
     * Set in the constructor from Utils.determineScreen returning 3 or more; not read anywhere
     * else in this class.
     */
    private final boolean isLarge; // большой экран
    /**
     * image_camera_200 is the placeholder drawable for photo-like previews, videoWidthPX the
     * fallback video width from resources, and stickerSizePX both picks the sticker URL resolution
     * and sizes sticker and graffiti views.
     */
    private final int image_camera_200, videoWidthPX, stickerSizePX; // размер стикера в пикселях с учетом плотности точек на дюйм

    /**
     * -1 is the sentinel meaning "not known yet": fetchView then waits for the parent's layout and
     * stores its measured width here, so every later call on this instance reuses that first width
     * unless setWidth or setImageForceWidth replaces it.
     */
    private int mWidth=-1; //установеый пользователем ширина
    /**
     * Chosen through setSingle; fetch reads it to pick fetchPollFull over fetchPollPreview.
     */
    private boolean isSingle=false; // показывать опрос полностью, а не превью
    /**
     * When true, video and product thumbnails go through imgCache.loadImageToView instead of
     * setImageOrLoad, and videos get an id instead of the comments click handler.
     */
    public boolean isLoadImageToView =false; // загружать изображения через loadImageToView
    /**
     * Physical display width in pixels, captured once in the constructor; only the voice
     * transcript expander uses it to compute a new parent width.
     */
    private int  mScreenWidth=-1;
    /**
     * Switched on by setAddPaddingAsFwdMessages; the transcript expander then reserves 16 dp more
     * so nested forwarded messages fit.
     */
    private boolean mAddPaddingAsFwdMessages = false; // добавить к отступам 16 дп как для пересланного сообщения

    /**
     * Caches resource-derived sizes and the screen width once so the builders need no further
     * lookups; the context must lead to an Activity because UIUtils.scanForActivity supplies the
     * WindowManager.
     */
    public FetchPostHelper(Context context, ImageCache imgCache) {
        mContext=context;
        this.imgCache = imgCache;
        isLarge = Utils.determineScreen(context)>=3;

        // Writes a static field on Attachment, so the chosen photo size string applies to every
        // Attachment in the process, not only to this helper.
        Attachment.closest_image_size=context.getString(R.string.photo_mid_size);
        MyLog.log("Selected image size:"+Attachment.closest_image_size);

        image_camera_200 = R.drawable.camera_200;
        videoWidthPX=context.getResources().getInteger(R.integer.video_width);

        stickerSizePX = context.getResources().getDimensionPixelSize(R.dimen.sticker_size_dialog);

        // Display.getSize fills the Point with the usable display size; only the x component is
        // kept.
        WindowManager wm = (WindowManager)UIUtils.scanForActivity(context).getWindowManager();
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        mScreenWidth = size.x;
    }
    /**
     * Unlike setWidth, any value is stored, including 0 or -1; passing -1 makes the next fetchView
     * measure the parent again.
     */
    public void setImageForceWidth(int width) {
        mWidth=width;
    }

    /**
     * Entry point for drawing an attachment. With no width known it defers building to the first
     * global layout of the parent; otherwise it builds at once unless the parent's tag shows a
     * deferred build is still pending, which prevents a second set of views being added before the
     * first layout fires.
     */
    public void fetchView(Attachment attach, LinearLayout parent) {

        if (mWidth == -1) {
            initParentSizes(attach, parent);

        } else {
            // The tag holds Boolean true between initParentSizes and its layout callback; a null
            // or false tag lets the build run.
            boolean isRunned = parent.getTag()!=null && (boolean)parent.getTag();

            if (isRunned)
                return;
            fetch(attach, parent);
        }
    }

    /**
     * Marks the parent busy via its tag, then registers a one-shot layout listener that fixes
     * mWidth and performs the real fetch. Only the first parent ever measured sets mWidth, since
     * the listener checks for -1 before overwriting.
     */
    void initParentSizes(final Attachment attach, final LinearLayout parent) {
        ViewTreeObserver vto = parent.getViewTreeObserver();

        parent.setTag(true);

        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first so later layout passes of the same parent do
                // not rebuild the attachment again.
                UIUtils.removeGlobalLayoutListener(parent, this);

                if (mWidth == -1)
                    mWidth = parent.getWidth();

                // A parent measured at 0 px (not yet laid out or hidden) would make every size
                // zero, so the video width resource becomes the fallback width.
                if (mWidth == 0)
                    mWidth = videoWidthPX;

                fetch(attach, parent);

                // Clearing the busy flag only after the build lets a later fetchView on this
                // parent go straight to fetch.
                parent.setTag(false);

            }
        });
    }

    /**
     * Clears any previous children, so a recycled parent shows only the new attachment, then
     * appends one block per attachment kind in a fixed order: poll, albums, photos, videos, GIFs,
     * audio, notes, wiki page, documents, voices, link, product, sticker, geotag, gift, graffiti,
     * story, call.
     */
    void fetch(Attachment attach, LinearLayout parent) {
        if (parent.getChildCount() > 0) {
            parent.removeAllViews();
        }

        // A poll is drawn only when both the poll and its owning News are set; the preview needs
        // the News so its click can open the full post.
        if(attach.attachParent!=null && attach.poll!=null) {
            if(!isSingle)
                fetchPollPreview(attach.attachParent, parent);
            else
                fetchPollFull(attach.poll, parent);
        }
        if(!attach.albums.isEmpty()) {
            fetchAlbums(attach, parent);
        }

        if (attach.images.size() > 0) {
            fetchPhotos(attach, parent);
        }

        if(!attach.videos.isEmpty()) {
            fetchVideos(attach, parent);
        }

        if(!attach.gifs.isEmpty()) {
            fetchGifs(attach, parent);
        }

        if(!attach.audios.isEmpty()) {
            fetchAudios(attach, parent);
        }

        if (attach.notes.size() > 0) {
            fetchNotes(attach, parent);
        }

        if (attach.wikipage != null) {
            fetchWikipage(attach, parent);
        }

        if (!attach.docs.isEmpty()) {
            fetchDocuments(attach, parent);
        }

        if(!attach.voices.isEmpty()) {
            fetchVoices(attach, parent);
        }

        if (attach.link != null) {
            fetchLink(attach.link, parent);
        }

        if (attach.product != null) {
            fetchProduct(attach.product, parent);
        }

        if(attach.sticker!=null) {
            fetchSticker(attach.sticker, parent);
        }

        if(attach.geo!=null) {
            fetchGeoLocation(attach.geo, parent);
        }

        if(attach.gift!=null) {
            fetchGift(attach.gift, parent);
        }

        if(attach.graffiti!=null) {
            fetchGraffiti(attach.graffiti, parent);
        }

        if(attach.story!=null) {
            fetchStoris(attach.story, parent);
        }

        if(attach.call!=null) {
            fetchVKCall(attach.call, parent);
        }
    }

    /**
     * Picks the smallest sticker rendition that is at least as large as the view. For example
     * stickerSizePX = 200 fails the >256 test but passes >128, so photo_256 is loaded; a size of
     * 64 or less takes photo_64.
     */
    private void fetchSticker(final Attachment.Sticker sticker, LinearLayout parent) {
        ImageView view = new ImageView(mContext);
        // The view is added before its layout params are read, because addView is what assigns a
        // LinearLayout.LayoutParams that can then be cast and edited.
        parent.addView(view);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.width = params.height = stickerSizePX;
        params.gravity = Gravity.CENTER_HORIZONTAL;
        String url;

        if(stickerSizePX>256)
            url = sticker.photo_352;
        else if(stickerSizePX>128)
            url = sticker.photo_256;
        else if(stickerSizePX>64)
            url = sticker.photo_128;
        else
            url = sticker.photo_64;


        view.setAdjustViewBounds(true);
        view.setLayoutParams(params);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Asks the cache to keep full quality for this URL before loading it, so the sticker is
        // not downscaled.
        imgCache.setKeepQuality(url);
        imgCache.setImageOrLoad(view, url, R.drawable.sticker_loading);

        // The sticker is stored under the graffiti tag key, but this view has no listener attached
        // that reads it.
        view.setTag(R.id.item_graffiti, sticker);
    }

    /**
     * Graffiti is wrapped in its own vertical layout and sized like a sticker. Click and long
     * click both lead to the same popup menu through the static listeners below.
     */
    private void fetchGraffiti(Attachment.Graffiti graffiti, LinearLayout parent) {
        LinearLayout mainLayout = new LinearLayout(mContext);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        parent.addView(mainLayout);
        ImageView view = new ImageView(mContext);
        mainLayout.addView(view);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.width = stickerSizePX;
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.height = stickerSizePX;
        view.setAdjustViewBounds(true);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setLayoutParams(params);

        // графити из локального файла читается напрямую, а не через загрузку по сети
        if(graffiti.url.startsWith("file:")) {
            Uri uri = Uri.parse(graffiti.url);
            // A local graffiti not readable from the file path shows the loading drawable instead
            // of trying a network load.
            Drawable drawable = imgCache.getImageFromFileSrc(uri.getPath());
            if(drawable!=null)
                view.setImageDrawable(drawable);
            else
                view.setImageResource(R.drawable.sticker_loading);
        } else {
            imgCache.setKeepQuality(graffiti.url);
            imgCache.setImageOrLoad(view, graffiti.url, R.drawable.sticker_loading);
        }

        view.setTag(R.id.item_graffiti, graffiti);
        view.setOnClickListener(onGraffitiClick);
        view.setOnLongClickListener(onGraffitiLongClick);
    }

    /**
     * Shared by the click and long-click listeners. Graffiti without an owner id gets no menu.
     * Item 2 saves the image to the gallery as PNG named from the title, owner id and id; item 4
     * adds it to the user's documents, downloading first when the current user owns it and
     * otherwise adding by reference.
     */
    private static void onGraffityLongClick(View v) {
        final Attachment.Graffiti graffiti = (Attachment.Graffiti) v.getTag(R.id.item_graffiti);
        if (graffiti.owner_id == null) return;

        final Context context = v.getContext();

        PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
        popupMenu.getMenu().add(0, 4, 0, R.string.action_add_to_doc);
        popupMenu.getMenu().add(0, 2, 0, R.string.action_menu_save_image);
        graffiti.getTitle();

        popupMenu.show();

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 2:
                        String fname = FileUtils2.getBaseName(graffiti.title);
                        DownloadToGalleryHelper helper = new DownloadToGalleryHelper(context, graffiti.url);
                        // The file name joins the title's base name with owner and id, so two
                        // graffiti with the same title do not overwrite each other, and
                        // setValidFilename strips characters not allowed in file names.
                        helper.setFileName(FileUtils2.setValidFilename(fname+"_"+graffiti.owner_id+"_"+graffiti.id)).setExt("png").download();
                        break;
                    case 4:
                        if(graffiti.owner_id.equals(VkApi.getUserId())) {
                            CommonUtils.downloadGraffityAndAddToDoc(context, graffiti);
                        } else {
                            CommonUtils.addGraffitiToDoc(context, graffiti);
                        }
                        break;
                }
                // Returning false reports the menu click as unhandled; the chosen action has
                // already run by then.
                return false;
            }
        });
    }

    /**
     * Returns true so the long press is consumed and no click fires after the popup appears.
     */
    private final static View.OnLongClickListener onGraffitiLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            onGraffityLongClick(v);
            return true;
        }
    };

    /**
     * A plain tap does the same as a long press by calling performLongClick, which runs
     * onGraffitiLongClick; without an owner id the tap does nothing.
     */
    private final static View.OnClickListener onGraffitiClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Attachment.Graffiti graffiti = (Attachment.Graffiti) v.getTag(R.id.item_graffiti);
            if (graffiti.owner_id == null) return;
            v.performLongClick();
        }
    };

    /**
     * Draws a tappable geotag block: a grey caption, a 50 px location icon, the place title in
     * blue, and below it either "country, city" or raw coordinates. The Geo object sits in the
     * layout's tag for onGeoClick.
     */
    private void fetchGeoLocation(final Attachment.Geo geo, LinearLayout parent) {
        LinearLayout layout = new LinearLayout(mContext);
        parent.addView(layout);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(3, 0, 0, 0);
        ((LinearLayout.LayoutParams) layout.getLayoutParams()).setMargins(0, 5, 0, 5);
        layout.setOnClickListener(onGeoClick);
        layout.setTag(geo);

        layout.setBackgroundResource(UIUtils.getResourceAttr(mContext, android.R.attr.selectableItemBackground));

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layout.getLayoutParams();
        lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;

        TextView textView = new TextView(mContext);
        textView.setText(R.string.attach_geotag);
        layout.addView(textView);
        textView.setTextColor(mContext.getResources().getColor(R.color.md_grey_500));

        LinearLayout linkLayer = new LinearLayout(mContext);
        linkLayer.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(linkLayer);
        // This second setPadding replaces the 3 px left padding set above with 4 px top and bottom
        // padding.
        layout.setPadding(0, 4, 0, 4);

        ImageView image = new ImageView(mContext);
        image.setImageResource(R.drawable.ic_attached_geo);
        linkLayer.addView(image);

        LinearLayout.LayoutParams imParams = (LinearLayout.LayoutParams) image.getLayoutParams();
        imParams.setMargins(5, 5, 5, 0);
        imParams.width = 50;
        imParams.height = 50;

        LinearLayout subLayer = new LinearLayout(mContext);
        subLayer.setOrientation(LinearLayout.VERTICAL);
        linkLayer.addView(subLayer);
        subLayer.setGravity(Gravity.TOP);

        TextView tvTitle = new TextView(mContext);
        tvTitle.setGravity(Gravity.TOP);
        tvTitle.setText(geo.title);
        tvTitle.setTextColor(Color.GRAY);
        subLayer.addView(tvTitle);
        tvTitle.setMaxLines(2);
        UIUtils.setTextColotRes(tvTitle, R.color.md_blue_500);

        TextView tvDescription = new TextView(mContext);
        tvDescription.setGravity(Gravity.TOP);
        // Only when both country and city are empty are the coordinates shown, e.g. "55.75,37.61";
        // if just one is empty the text keeps a leading or trailing ", ".
        if(geo.country.isEmpty() && geo.city.isEmpty()) {
            tvDescription.setText(geo.latitude+","+geo.longitude);
        } else  {
            tvDescription.setText(geo.country + ", " + geo.city);
        }
        tvDescription.setTextColor(Color.GRAY);
        tvDescription.setMaxLines(2);
        subLayer.addView(tvDescription);
    }

    /**
     * Builds a geo: URI from the tagged coordinates and hands it to any app that handles
     * ACTION_VIEW; if no such app exists startActivity throws and a toast asks the user to install
     * a maps app.
     */
    private final static View.OnClickListener onGeoClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Attachment.Geo geo = (Attachment.Geo) view.getTag();
            String uri = String.format(Locale.ENGLISH, "geo:%s,%s", geo.latitude, geo.longitude);
            try{
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                view.getContext().startActivity(intent);
            } catch (Exception e) {
                MyToast.toast(view.getContext(), "Ошибка при открытии гео-ссылки.\nУстановите приложение для показа карт (Яндекс.Карты либо GoogleMaps)");
            }
        }
    };

    /**
     * Draws a caption and the gift picture at a fixed 256x256 px, centre-cropped; no placeholder
     * resource is given to the cache.
     */
    private void fetchGift(Attachment.Gift gift, LinearLayout parent) {
        TextView view = new TextView(mContext);
        view.setText(R.string.attach_gift);
        UIUtils.setTextColotRes(view, R.color.md_blue_300);
        parent.addView(view);
        ImageView image = new ImageView(mContext);
        image.setBackgroundColor(Color.TRANSPARENT);
        parent.addView(image);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) image.getLayoutParams();
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.width=256;
        params.height=256;

        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);

        imgCache.setImageOrLoad(image, gift.image.photo_200, 0);

    }

    /**
     * Compact poll: question with a poll icon plus a vote count line, tapped to open the whole
     * wall post where the poll can be drawn in full.
     */
    private void fetchPollPreview(News attach, LinearLayout parent){
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        parent.addView(layout);

        TextView question = new TextView(mContext);
        UIUtils.setTextColotRes(question, R.color.text_color_main);
        // The poll is read from the News object's own attachment, not from the Attachment passed
        // to fetch.
        Attachment.Poll poll = attach.attachment.poll;
        question.setText(poll.parsedQuestion);
        question.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_poll, 0,0,0);
        question.setCompoundDrawablePadding(5);
        layout.addView(question);

        layout.setTag(R.id.id_wallpost_item, attach);
        layout.setOnClickListener(onPollPreviewClick);

        UIUtils.setBackgroundResource(layout, android.R.attr.selectableItemBackground);

        TextView tv = new TextView(mContext);
        if(poll.isAnonimous)
            tv.setText("Анонимное, проголосовало: "+poll.totalVotes);
        else
            tv.setText("Проголосовало: "+poll.totalVotes);
        tv.setTextColor(Color.GRAY);
        layout.addView(tv);
    }

    /**
     * Full poll: question, a vote-count line, and an answers container that drawPollAnswers fills
     * and can later redraw on its own without rebuilding the header.
     */
    private void fetchPollFull(Attachment.Poll poll, LinearLayout parent){
        TextView question = new TextView(mContext);
        UIUtils.setTextColotRes(question, R.color.text_color_main);
        question.setText(poll.parsedQuestion);
        question.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_poll, 0,0,0);
        question.setCompoundDrawablePadding(5);
        parent.addView(question);

        TextView tv = new TextView(mContext);
        if(poll.isAnonimous)
            tv.setText("Анонимное, проголосовало: "+poll.totalVotes);
        else
            tv.setText("Проголосовало: "+poll.totalVotes);

        // The one-way-vote warning appears only before voting; after a vote this line is not
        // shown.
        if(!poll.isAnswered() && poll.disable_unvote) {
            tv.append("\nПереголосовать будет нельзя");
        }
        tv.setTextColor(Color.GRAY);
        parent.addView(tv);

        LinearLayout layoutForAnswers = new LinearLayout(mContext);
        layoutForAnswers.setOrientation(LinearLayout.VERTICAL);
        parent.addView(layoutForAnswers);
        // The count TextView is stored on the answers container so vote listeners, which only
        // receive the container, can update the total.
        layoutForAnswers.setTag(R.id.poll_total_votes_view,tv);

        drawPollAnswers(layoutForAnswers, poll);
    }

    /**
     * Fills the container with one row per answer (vote control or label, progress bar, count
     * line) and, for multiple-choice polls still open, a submit button. Voting and retracting call
     * it again on the same container after removeAllViews, so listeners are reset every time to
     * match the poll's current answered state.
     */
    private void drawPollAnswers(final LinearLayout layoutForAnswers, final Attachment.Poll poll) {
        if(poll.isAnswered()) {
            // Once answered, a tap only explains: a toast says retracting is disabled, nothing
            // happens if voting is closed, otherwise a hint explains how to retract.
            layoutForAnswers.setOnClickListener(view -> {
                if(poll.disable_unvote ) {
                    new MyToast(mContext).fast(R.string.poll_unvote_disabled_toast);
                    return;
                }
                if(!poll.canVote) {  // если голосование завершено
                    return;
                }
                new MyToast(mContext).fast(R.string.poll_hint_retract_vote);
            });

            // A long press retracts the vote when voting is open and re-voting allowed: it posts
            // polls.deleteVote with the first stored answer id, then adjusts the local counts and
            // redraws so the vote controls return. Returning false otherwise lets the long press
            // fall through unhandled.
            layoutForAnswers.setOnLongClickListener(view -> {
                if(poll.canVote && !poll.disable_unvote) {  // если голосование завершено или переголос. запрещен
                    VkApi api = new VkApi(layoutForAnswers.getContext());
                    api.threadApi("polls.deleteVote", "owner_id",poll.ownerId,"poll_id",poll.id,"answer_id",poll.answer_ids[0]+""); // the voted answer

                    new MyToast(layoutForAnswers.getContext()).fast("Голос удалён");

                    poll.totalVotes--;

                    // Every answer whose id is among the user's answer ids loses one vote; for
                    // example answer_ids {2,5} decrements answers 2 and 5 once each, while
                    // totalVotes drops by one.
                    for (Attachment.Poll.Answer answer : poll.answers) {
                        for (int answer_id : poll.answer_ids) {
                            if (answer.id == answer_id) {
                                answer.votes--;
                                break;
                            }
                        }
                    }

                    poll.answer_ids = new Integer[]{};

                    layoutForAnswers.removeAllViews();
                    drawPollAnswers(layoutForAnswers, poll);

                    return true;
                }
                return false;
            });
        } else { // очищаем листенеры от предыдущего вью
            // The container is reused across redraws, so listeners from an earlier answered state
            // must be removed when the poll is unanswered.
            layoutForAnswers.setOnClickListener(null);
            layoutForAnswers.setOnLongClickListener(null);
        }

        float percent = 0f;
        CompoundButton voteView;

        // percent is the share one vote represents. With totalVotes = 8 it is 12.5, so an answer
        // with 3 votes shows "37.5%". With no votes it stays 0 and every answer shows "0.0%".
        if(poll.totalVotes>0)
            percent = 100.0f/poll.totalVotes;

        DecimalFormat format = new DecimalFormat("##0.0");
        // The progress bars are scaled to the leading answer, not to the total: with a maximum of
        // 5 votes an answer with 3 fills 60 of 100.
        int maxAnswerVotes=0;

        for(Attachment.Poll.Answer ans : poll.answers) {
            if(ans.votes>maxAnswerVotes) {
                maxAnswerVotes=ans.votes;
            }
        }

        for(Attachment.Poll.Answer answer : poll.answers) {
            String fmtText = format.format((float)answer.votes*percent);

            LinearLayout layerAnswer = new LinearLayout(mContext);
            layerAnswer.setOrientation(LinearLayout.VERTICAL);
            layoutForAnswers.addView(layerAnswer);

            TextView countView = new TextView(mContext);

            // Vote controls appear only while voting is open and the user has no recorded answers;
            // otherwise answers are plain labels.
            if(poll.canVote && poll.answer_ids.length==0) {
                if(poll.isMultiple)
                    voteView = new CheckBox(mContext);
                else
                    voteView = new RadioButton(mContext);

                voteView.setText(answer.text);
                layerAnswer.addView(voteView);

                voteView.setTag(R.id.poll_id,poll);
                voteView.setTag(R.id.poll_answer_id,answer);
                voteView.setTag(R.id.poll_countview_id,countView);
                voteView.setTag(R.id.poll_layer_id,layoutForAnswers);

                voteView.setOnCheckedChangeListener(mPollVoteClick);
            } else {
                TextView answerText = new TextView(mContext);
                layerAnswer.addView(answerText);
                answerText.setText(answer.text);
                answerText.setPadding(5, 10, 0, 0);

                  // мой вариант ответов выделяем при голосовании
                for(int ansId : poll.answer_ids) {
                    if(answer.id==ansId) {
                        UIUtils.setTextColotRes(answerText, R.color.text_color_main);
                        answerText.setTypeface(null, Typeface.BOLD);
                    }
                }
            }

            ProgressBar progressBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progressba_poll_style));
            progressBar.setMax(100);
            // When no answer has votes, 100f/0 is Infinity, times 0 gives NaN, and the int cast
            // turns NaN into 0, so every bar is empty.
            progressBar.setProgress((int)((100.0f/maxAnswerVotes)* answer.votes));

            layerAnswer.addView(progressBar);
            // The bar height is set in raw pixels (10 px), not dp.
            progressBar.getLayoutParams().height = 10;
            progressBar.setLayoutParams(progressBar.getLayoutParams());

            layerAnswer.addView(countView);
            countView.setPadding(20, 0, 0, 0);
            UIUtils.setTextColotRes(countView, R.color.md_blue_800);
            countView.setText(answer.votes +" "+Utils.pluralValue(mContext, R.array.plural_poll_votes, answer.votes)+". "+fmtText+"%");
        }

        // Multiple-choice polls need an explicit submit since checking boxes only records choices
        // locally. The button shows as disabled with an "already voted" label when the poll is
        // drawn with answers already set.
        if(poll.isMultiple && poll.canVote) {
            Button done = new Button(mContext);
            done.setText("Проголосовать");
            layoutForAnswers.addView(done);
            if(poll.answer_ids.length>0) {
                done.setText("Вы уже проголосовали");
                done.setEnabled(false);
            }
            done.setTag(R.id.poll_id, poll);
            done.setTag(R.id.poll_layer_id, layoutForAnswers);
            UIUtils.setTextColotRes(done, R.color.md_teal_500);
            done.setBackgroundResource(UIUtils.getResourceAttr(mContext,R.attr.selectableItemBackground));
            done.setOnClickListener(onPollMultipleSendAnswersClick);
        }
    }

    /**
     * Opens the single wall post screen with the News stored on the preview; the true flag is
     * passed through to ActivitySingleWallPost unchanged.
     */
    static final View.OnClickListener onPollPreviewClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            News attach = (News) view.getTag(R.id.id_wallpost_item);
            ActivitySingleWallPost.startNewInstance(view.getContext(), attach, true);
        }
    };

    /**
     * Opens the photo album viewer from the owner and album ids of the PhotoAlbum stored in the
     * thumbnail's tag.
     */
    static final View.OnClickListener onAlbumClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Attachment.PhotoAlbum album = (Attachment.PhotoAlbum) view.getTag();
            ActivitySingleImage.showPhotoAlbum(album.owner_id, album.id, view.getContext());
        }
    };



    /**
     * Handles checking a poll choice. For multiple choice it only adds or removes the answer id in
     * poll.answer_ids, waiting for the submit button. For single choice it records the vote, bumps
     * the local counts, posts polls.addVote on the API thread helper, updates the total text and
     * redraws, which swaps the radio buttons for labels.
     */
    private final CompoundButton.OnCheckedChangeListener mPollVoteClick = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Attachment.Poll poll = (Attachment.Poll) buttonView.getTag(R.id.poll_id);
            Attachment.Poll.Answer answer = (Attachment.Poll.Answer) buttonView.getTag(R.id.poll_answer_id);

            // Arrays.asList is fixed-size, so it is copied into an ArrayList before adding or
            // removing ids.
            List<Integer> answers = new ArrayList<>(Arrays.asList(poll.answer_ids));

            if(poll.isMultiple) {
                if(isChecked)
                    answers.add(answer.id);
                else
                    answers.remove(Integer.valueOf(answer.id));
                poll.answer_ids = answers.toArray(new Integer[0]);
            } else {
                // A second single-choice selection is undone by unchecking the button; that
                // uncheck fires this listener again, which takes this branch once more with no
                // further change.
                if(poll.answer_ids.length>0) { // если уже проголосовали и одиночный выбор то уторчим что ничего не выбрано
                    buttonView.setChecked(false);
                    return;
                }

                answers.add(answer.id);
                // The list holds exactly one id here because answer_ids was empty above, so a
                // one-element array fits it exactly.
                poll.answer_ids = answers.toArray(new Integer[1]);

                LinearLayout layoutForAnswers = (LinearLayout) buttonView.getTag(R.id.poll_layer_id);
                TextView tv = (TextView) layoutForAnswers.getTag(R.id.poll_total_votes_view);

                poll.totalVotes++;
                answer.votes++;
                new MyToast(mContext).fast("Ваш голос учтён");

                VkApi api = new VkApi(mContext);

                api.threadApi("polls.addVote", "owner_id",poll.ownerId,"poll_id",poll.id,"answer_ids",answer.id+"");

                tv.setText(poll.isAnonimous ? mContext.getString(R.string.poll_anonimous_votes, poll.totalVotes) : mContext.getString(R.string.poll_votes, poll.totalVotes));

                layoutForAnswers.removeAllViews();
                drawPollAnswers(layoutForAnswers, poll);
            }
        }
    };

    /**
     * Submits a multiple-choice vote. With nothing selected it only warns. Otherwise it hides the
     * button, adds one vote to each chosen answer, raises totalVotes by the number of choices,
     * redraws, and posts polls.addVote with the ids comma-joined, e.g. {3,7} becomes "3,7".
     */
    private final View.OnClickListener onPollMultipleSendAnswersClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Attachment.Poll poll = (Attachment.Poll) view.getTag(R.id.poll_id);

            if(poll.answer_ids.length==0) {
                MyToast.toast(view.getContext(), "Выберите вариант ответа для голосования");
                return;
            }

            view.setVisibility(View.GONE);

            LinearLayout layoutForAnswers = (LinearLayout) view.getTag(R.id.poll_layer_id);
            TextView tv = (TextView) layoutForAnswers.getTag(R.id.poll_total_votes_view);

            for(int answerId : poll.answer_ids) {
                for (Attachment.Poll.Answer ans : poll.answers) {
                    if (ans.id == answerId) {
                        ans.votes++;
                    }
                }
            }

            // Choosing two answers therefore raises the shown total by two.
            poll.totalVotes += poll.answer_ids.length;

            tv.setText(poll.isAnonimous ? "Анонимное, проголосовало: " + poll.totalVotes : "Проголосовало: " + poll.totalVotes);

            layoutForAnswers.removeAllViews();
            drawPollAnswers(layoutForAnswers, poll);

            String ids = TextUtils.join(",", poll.answer_ids);

            VkApi api = new VkApi(mContext);
            api.threadApi("polls.addVote", "owner_id",poll.ownerId,"poll_id",poll.id,"answer_ids",ids);

            MyToast.toastL(view.getContext(), "Ваш голос учтён");
        }
    };

    /**
     * Each album becomes its own block stacked vertically in the parent.
     */
    void fetchAlbums(Attachment attach, LinearLayout parent) {
        for (Attachment.PhotoAlbum album : attach.albums) {
            fetchSingleAlbum(album, parent);
        }
    }

    /**
     * Album tile: at most 400 px wide (narrower if mWidth is smaller) and 264 px tall, a
     * centre-cropped cover that opens the album on tap, and its title over a half-transparent
     * black strip.
     */
    private void fetchSingleAlbum(Attachment.PhotoAlbum album, LinearLayout parent) {
        RelativeLayout layout = new RelativeLayout(mContext);
        parent.addView(layout);

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layout.getLayoutParams();
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.bottomMargin = 5;
        lp.rightMargin = 4;
        lp.topMargin = 3;
        layout.setLayoutParams(lp);
        // The width and height are changed after setLayoutParams, which still works because lp is
        // the same object the layout keeps.
        lp.width = Math.min(400, mWidth);
        lp.height = 264;

        ImageView image = new ImageView(mContext);
        imgCache.setImageOrLoad(image, album.thumb, image_camera_200);
        layout.addView(image);
        layout.setPadding(3, 2, 3, 0);
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackgroundColor(Color.WHITE);
        image.setTag(album);
        image.setOnClickListener(onAlbumClick);
        image.getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;
        image.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);

        TextView tvTitle = new TextView(mContext);
        tvTitle.setTextColor(Color.WHITE);
        tvTitle.setMaxLines(3);
        tvTitle.setText(album.parsedTitle);
        tvTitle.setGravity(Gravity.BOTTOM);
        tvTitle.setPadding(10, 0, 4, 2);
        tvTitle.setBackgroundResource(R.color.black_half_transparent);
        layout.addView(tvTitle);
        ((RelativeLayout.LayoutParams) tvTitle.getLayoutParams()).width = RelativeLayout.LayoutParams.MATCH_PARENT;
    }

    /**
     * Live stories get a 400x264-max thumbnail that opens the story on vk.com, with its duration
     * overlaid when known; expired stories get a lock caption instead. Either way a line naming
     * the owner, prefixed for groups, is appended to the parent.
     */
    private void fetchStoris(final Attachment.Story story, final LinearLayout parent) {
        RelativeLayout layout = new RelativeLayout(mContext);
        parent.addView(layout);

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layout.getLayoutParams();
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.bottomMargin = 5;
        lp.rightMargin = 4;
        lp.topMargin = 3;
        layout.setLayoutParams(lp);

        if(!story.is_expired) {
            lp.width = Math.min(400, mWidth);
            lp.height = 264;

            ImageView image = new ImageView(mContext);
            imgCache.setImageOrLoad(image, story.thumb_url, image_camera_200);
            layout.addView(image);
            layout.setPadding(3, 2, 3, 0);
            image.setAdjustViewBounds(true);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackgroundColor(Color.WHITE);
            image.setTag(story);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The URL places owner id and story id into the w=story parameter, e.g. owner
                    // 12 and id 34 give "...w=story12_34".
                    Utils.openUrl(String.format("https://vk.com/feed?w=story%s_%s", story.owner_id, story.id), parent.getContext());
                }
            });
            image.getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;
            image.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
            image.setAdjustViewBounds(true);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);

            if(story.duration_sec>0) {
                TextView tvDuration = new TextView(mContext);
                tvDuration.setTextColor(Color.WHITE);
                tvDuration.setMaxLines(3);
                String duration = Utils.milliSecondsToTimer(story.duration_sec*1000, false);
                tvDuration.setText(Html.fromHtml(String.format(VKParse.getStringAttachmentType(R.string.attach_voice_duration), duration)));
                tvDuration.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
                tvDuration.setPadding(10, 0, 4, 2);
                tvDuration.setBackgroundResource(R.color.black_half_transparent);
                layout.addView(tvDuration);
            }
        } else {
            // The expired caption is added to the parent, not to the empty tile, so the tile stays
            // in the parent with default size and no children.
            TextView tvExpired = new TextView(mContext);
            tvExpired.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.ic_lock), null, null, null);
            tvExpired.setTextColor(Color.WHITE);
            tvExpired.setMaxLines(3);
            tvExpired.setText("История истекла");
            tvExpired.setGravity(Gravity.BOTTOM);
            tvExpired.setPadding(10, 0, 4, 2);
            tvExpired.setBackgroundResource(R.color.black_half_transparent);
            parent.addView(tvExpired);
        }

        TextView tvOwner = new TextView(mContext);
        tvOwner.setTextColor(Color.WHITE);
        tvOwner.setMaxLines(3);
        if(VkUtils.isGroup(story.owner_id))
            tvOwner.setText("Сторис от группы " + VkUtils.getNameById(story.owner_id));
        else
            tvOwner.setText("Сторис от " + VkUtils.getNameById(story.owner_id));
        tvOwner.setGravity(Gravity.BOTTOM);
        tvOwner.setPadding(10, 0, 4, 2);
        tvOwner.setBackgroundResource(R.color.black_half_transparent);
        parent.addView(tvOwner);
    }

    /**
     * Lays out 1 to 10 photos as rows of single, paired or tripled images; other counts draw
     * nothing. Rows after the first get a 2 px top margin. Paired rows under a triple row use
     * mWidth - 16 so their width, (mWidth - 26) / 2 each plus a 5 px gap, stays within the row
     * above.
     */
    private void fetchPhotos(Attachment attach, LinearLayout parent) {

        switch (attach.images.size()) {
            case 1:
                fetchSingleImage(attach, 0, parent, 0);
                break;
            case 2: {
                fetch2Image(attach, 0, parent, 0, 0);
            }
            break;
            case 3:
                // Three photos: a pair first, then the third image drawn at exactly the pair's
                // combined width returned by fetch2Image, so both rows line up.
                fetchSingleImage(attach, 2, parent, fetch2Image(attach, 0, parent, 0, 0));
                break;
            case 4: {
                fetch2Image(attach, 0, parent, 0, 0);
                fetch2Image(attach, 2, parent, 2, 0);
            }
            break;
            case 5: {
                fetch3Image(attach, 0, parent, 0);
                // Five photos, for example with mWidth = 600: a row of three at 190 px each, then
                // a pair at (584 - 10) / 2 = 287 px each.
                fetch2Image(attach, 3, parent, 2, mWidth - 16);
            }
            break;
            case 6:
                fetch3Image(attach, 0, parent, 0);
                fetch3Image(attach, 3, parent, 2);
                break;
            case 7: {
                fetch3Image(attach, 0, parent, 0);
                fetch2Image(attach, 3, parent, 2, mWidth - 16);
                fetch2Image(attach, 5, parent, 2, mWidth - 16);
            }
            break;
            case 8: {
                fetch3Image(attach, 0, parent, 0);
                fetch3Image(attach, 3, parent, 2);
                fetch2Image(attach, 6, parent, 2, mWidth - 16);
            }
            break;
            case 9:
                fetch3Image(attach, 0, parent, 0);
                fetch3Image(attach, 3, parent, 2);
                fetch3Image(attach, 6, parent, 2);
                break;
            case 10: {
                fetch3Image(attach, 0, parent, 0);
                fetch3Image(attach, 3, parent, 2);
                fetch2Image(attach, 6, parent, 2, mWidth - 16);
                fetch2Image(attach, 8, parent, 2, mWidth - 16);
            }
            break;
        }


    }

    /**
     * Each video becomes a tile centred in its own vertical layout: a centre-cropped thumbnail, a
     * play icon in the middle, the title top-left and the duration at the bottom right. Taps open
     * the comments screen unless isLoadImageToView is set, in which case the image only receives
     * an id.
     */
    public void fetchVideos(Attachment attach, LinearLayout parent) {
        for(Attachment.Video video : attach.videos) {
            LinearLayout layoutTop = new LinearLayout(mContext);
            layoutTop.setOrientation(LinearLayout.VERTICAL);
            layoutTop.setGravity(Gravity.CENTER_HORIZONTAL);

            parent.addView(layoutTop);

            RelativeLayout layout = new RelativeLayout(mContext);
            layoutTop.addView(layout);
            layout.setPadding(2, 2, 2, 2);
            layout.setBackgroundColor(Color.WHITE);

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layout.getLayoutParams();

            // The tile is no wider than the video width resource or the container; a non-positive
            // mWidth such as the -1 sentinel yields a non-positive minimum, which falls back to
            // the resource width.
            int videoWidth = Math.min(videoWidthPX, mWidth);

            if(videoWidth<=0) videoWidth=videoWidthPX;

            lp.width = videoWidth;
            // Height follows from the chosen width through Utils.newHeightByWidth with a 320x240
            // reference size.
            lp.height = Utils.newHeightByWidth(320,240,videoWidth);
            lp.setMargins(0,5,0,5);

            final ImageView image = new ImageView(mContext);
            layout.addView(image);
            image.setAdjustViewBounds(true);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);

            RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) image.getLayoutParams();
            lp2.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            lp2.width = RelativeLayout.LayoutParams.MATCH_PARENT;

            if(!isLoadImageToView) {
                imgCache.setImageOrLoad(image, video.photo_url, image_camera_200);
                image.setOnClickListener(onVideoClick);
            } else {
                imgCache.loadImageToView(video.photo_url, image, R.drawable.camera_200);
                image.setId(R.id.id_video_item);
            }

            image.setTag(video);

            ImageView playicon = new ImageView(mContext);
            playicon.setImageResource(R.drawable.video_play);
            layout.addView(playicon);

            ((RelativeLayout.LayoutParams) playicon.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);

            final TextView tv = new TextView(mContext);
            tv.setTextColor(Color.WHITE);
            tv.setText(video.title);
            tv.setPadding(10, 0, 4, 2);
            tv.setBackgroundResource(R.color.black_half_transparent);
            tv.setMaxLines(3);
            layout.addView(tv);
            RelativeLayout.LayoutParams tvLayout = (RelativeLayout.LayoutParams) tv.getLayoutParams();
            tvLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            tv.setLayoutParams(tvLayout);

            final TextView tvDurat = new TextView(mContext);
            layout.addView(tvDurat);
            tvDurat.setTextColor(Color.WHITE);
            tvDurat.setBackgroundResource(R.color.black_half_transparent);
            tvDurat.setText(video.duration);
            tvDurat.setGravity(Gravity.BOTTOM);
            tvDurat.setPadding(2, 2, 2, 2);
            RelativeLayout.LayoutParams tvDurat_params = (RelativeLayout.LayoutParams) tvDurat.getLayoutParams();
            // -1 is the RelativeLayout.TRUE value for rules that take no anchor view.
            tvDurat_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
            tvDurat_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
            ((RelativeLayout.LayoutParams) tvDurat.getLayoutParams()).setMargins(0, 0, 4, 2);
        }
    }

    /**
     * Starts the comments screen for the Video stored in the thumbnail's tag.
     */
    private final View.OnClickListener onVideoClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Attachment.Video video = (Attachment.Video) v.getTag();
            FragmentVideoComments.startActivity(v.getContext(), video);

        }
    };

    /**
     * Places GIF previews in rows of mWidth / 200 tiles, each tile with the GIF's extension at the
     * bottom right, its title at the bottom left and its size at the top right. With mWidth below
     * 200 the count is 0, the column wraps on every item and each GIF gets its own full-width row.
     */
    void fetchGifs(Attachment attach, LinearLayout parent) {
        int countInColumn = mWidth/200;

        int column=1;

        LinearLayout llRows=null;
        for(Attachment.Doc doc : attach.gifs){
            // column counts the next slot in the current row; when it is 1 a new horizontal row is
            // started before the tile is added.
            if(column==1) {
                llRows = new LinearLayout(mContext);
                llRows.setOrientation(LinearLayout.HORIZONTAL);
                parent.addView(llRows);
                llRows.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            ++column;
            // For three per row the first tile moves column to 2 and the second to 3, both with a
            // 5 px right margin; the third moves it past 3, back to 1, so it has no right margin
            // and the next GIF opens a new row.
            if(column>countInColumn) column=1;

            RelativeLayout layout = new RelativeLayout(mContext);
            llRows.addView(layout);

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layout.getLayoutParams();
            // Each gif takes its share of the row, less the 5 px margins between them.
            int width = countInColumn > 1 ? (mWidth - 5 * (countInColumn - 1)) / countInColumn : mWidth;
            int height = Utils.newHeightByWidth(320,240,width);
            lp.width = width;
            lp.height = height;
            lp.setMargins(0,5,column==1?0:5,5);

            layout.setBackgroundColor(Color.WHITE);

            ImageView image = new ImageView(mContext);
            layout.addView(image);

            RelativeLayout.LayoutParams rlImage = (RelativeLayout.LayoutParams) image.getLayoutParams();
            rlImage.width = rlImage.height = RelativeLayout.LayoutParams.MATCH_PARENT;

            image.setAdjustViewBounds(true);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);

            imgCache.setImageOrLoad(image, doc.preview_url, image_camera_200);

            image.setOnClickListener(onGifClick);

            image.setTag(doc);
            // Brought to front so the thumbnail, not the overlay texts, is drawn on top and
            // receives taps.
            image.bringToFront();

            // текстовая кнопка
            TextView tvExt = new TextView(mContext);
            tvExt.setText("."+doc.ext); // типа гиф
            layout.addView(tvExt);
            RelativeLayout.LayoutParams rlpExe = (RelativeLayout.LayoutParams) tvExt.getLayoutParams();
            rlpExe.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
            rlpExe.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
            tvExt.setBackgroundResource(R.color.black_half_transparent);
            tvExt.setTextColor(Color.WHITE);
            tvExt.setPadding(1, 0,2,0);
            tvExt.setId(R.id.id_gif_textview);

            TextView tvGifName = new TextView(mContext);
            tvGifName.setSingleLine(true);
            tvGifName.setText(doc.title);
            layout.addView(tvGifName);
            RelativeLayout.LayoutParams rlpName = (RelativeLayout.LayoutParams) tvGifName.getLayoutParams();
            rlpName.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
            rlpName.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
            // The title ends left of the extension label, so the id set on that label must exist
            // before this rule is resolved at layout.
            rlpName.addRule(RelativeLayout.LEFT_OF, R.id.id_gif_textview);
            rlpName.width=ViewGroup.LayoutParams.MATCH_PARENT;
            tvGifName.setBackgroundResource(R.color.black_half_transparent);
            tvGifName.setTextColor(Color.WHITE);
            tvGifName.setPadding(1, 0,0,0);

            TextView tvGifSize = new TextView(mContext);
            tvGifSize.setText(doc.size);
            layout.addView(tvGifSize);
            RelativeLayout.LayoutParams rlpSize = (RelativeLayout.LayoutParams) tvGifSize.getLayoutParams();
            rlpSize.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
            rlpSize.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
            tvGifSize.setBackgroundResource(R.color.black_half_transparent);
            tvGifSize.setTextColor(Color.WHITE);
            tvGifSize.setPadding(1, 1,1,0);
        }
    }

    /**
     * Opens the GIF document's URL in whatever handles it through Utils.openUrl.
     */
    private final static View.OnClickListener onGifClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final Attachment.Doc doc = (Attachment.Doc) view.getTag();

            Bundle args = new Bundle();

            args.putString("title", doc.title);
            args.putString("url", doc.url);
            args.putLong("size", doc.sizeBytes);
            args.putString("ext", doc.ext);
            args.putString("acc_key", doc.acc_key);
            args.putString("owner", doc.owner_id);
            args.putString("id", doc.id);

            Utils.openUrl(doc.url, view.getContext());
        }
    };

    /**
     * One row per track: an audio icon and two single-line texts, artist above song; tapping any
     * row shows a toast and nothing is played.
     */
    void fetchAudios(Attachment attach, LinearLayout parent) {
        for (Attachment.Audio audio : attach.audios) {

            LinearLayout layer = new LinearLayout(mContext);
            layer.setOrientation(LinearLayout.HORIZONTAL);
            parent.addView(layer);
            layer.setPadding(3, 0, 0, 0);
            ((LinearLayout.LayoutParams) layer.getLayoutParams()).setMargins(0, 0, 0, 2);

            ((LinearLayout.LayoutParams) layer.getLayoutParams()).width=LinearLayout.LayoutParams.WRAP_CONTENT;
            ImageView image = new ImageView(mContext);
            image.setImageResource(R.drawable.ic_audio);
            image.setPadding(0, 8, 4, 8);
            layer.addView(image);

            layer.setTag(audio);
            layer.setOnClickListener(onAudioClick);

            LinearLayout headLayer = new LinearLayout(mContext);
            layer.addView(headLayer);
            headLayer.setOrientation(LinearLayout.VERTICAL);

            headLayer.setPadding(0,0,2,0);
            headLayer.setBackgroundResource(UIUtils.getResourceAttr(mContext, android.R.attr.selectableItemBackground));


            TextView tv2 = new TextView(mContext);
            headLayer.addView(tv2);
            tv2.setText(audio.artist);
            tv2.setTextColor(Color.BLACK);
            tv2.setMaxLines(1);

            TextView tv3 = new TextView(mContext);
            tv3.setText(audio.song);
            tv3.setMaxLines(1);
            headLayer.addView(tv3);

        }
    }

    private final static View.OnClickListener onAudioClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MyToast.toastL(view.getContext(), R.string.toast_audio_copyrightsholder);
        }
    };

    /**
     * Draws one photo centred in a wrap-content layer. width = 0 means "choose it here"; a
     * non-zero width, as passed for the third of three photos, is used as is. Height keeps the
     * photo's aspect ratio, or 640x480 when the source size is unknown, and the image loads at
     * that exact size.
     */
    private void fetchSingleImage(final Attachment attach, int pos, final LinearLayout parent, int width) {
        final Attachment.Photo photo = attach.images.get(pos);

        final LinearLayout layer = new LinearLayout(mContext);
        layer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layer.setLayoutParams(lp);
        lp.gravity= Gravity.CENTER_HORIZONTAL;
        parent.addView(layer);

        final ImageView image = new ImageView(mContext);
        image.setBackgroundColor(Color.WHITE);
        layer.addView(image);

        LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) image.getLayoutParams();

        if(width==0) {
            // The auto width is the smaller of the source width and the container, passed through
            // Utils.minNoZero with mWidth.
            width=Math.min(photo.srcW,mWidth);
            width=Utils.minNoZero(width, mWidth);

            // A smaller photo is widened to 604 when a 604 px rendition exists and the container
            // has room: srcW = 480 with mWidth = 700 becomes 604.
            if(width < 604 // если фото шириной меньше 604, но есть фото с шириной 604 то вернем ширину 604,
                    && !TextUtils.isEmpty(photo.photo_604)
                    && mWidth>=604)  // если ширина контейнера не меньше 604
                width=604;
        }

            width+=0;


        int height = Utils.newHeightByWidth(photo.srcW>0 ? photo.srcW : 640  ,  photo.srcH > 0 ? photo.srcH : 480, width);
        lp2.width = width;
        lp2.height = height;
        image.setAdjustViewBounds(true);
        lp2.gravity = Gravity.CENTER_HORIZONTAL;

        image.setScaleType(ImageView.ScaleType.CENTER_CROP);

        imgCache.setImageOrLoadWithSize(image, photo.getMidImage(), image_camera_200, width, height);

        image.setOnClickListener(onPhotoClick);
        image.setTag(R.id.id_news_attach, attach);
        // The photo's index in attach.images is tagged so onPhotoClick opens the viewer at this
        // image.
        image.setTag(R.id.id_selected_image, pos);
        image.setLayoutParams(lp2);
    }

    /**
     * Draws photos pos and pos+1 side by side and returns the row width (both widths plus 10),
     * which the three-photo case uses for the image below. A given width splits in two after 10 px
     * of spacing; otherwise each takes half the container, and photos whose heights differ by less
     * than 15 px share the lower of their scaled heights.
     */
    private int fetch2Image(final Attachment attach, int pos, final LinearLayout parent, int topMargin, int width) {
        int height=0;
        int layout_width=0;
        int layout_height=0;
        Attachment.Photo photo_1 = attach.images.get(pos);
        Attachment.Photo photo_2 = attach.images.get(pos + 1);

        if(width!=0) { // задана ширина
            layout_width=(width-10)/2; // с учеты отступов
        } else {
            // With mWidth = 600 and similar heights, each image is 600 / 2 - 5 = 295 px, and the
            // row reports 295 + 295 + 10 = 600.
            if(Math.abs(photo_1.srcH-photo_2.srcH)<15) { // если высота примерно одинакова, то нужно подогнать как будто одна фотка, иначе полноразмерно
                layout_width=mWidth/2-5;
                height = Math.min(Utils.newHeightByWidth(photo_1.srcW, photo_1.srcH, layout_width), Utils.newHeightByWidth(photo_2.srcW, photo_2.srcH, layout_width));
            } else {
                layout_width=mWidth/2;
            }
        }

        // When height was not fixed above, the row takes the lower of the two scaled heights but
        // never less than 100 px, so a very wide panorama does not give a thin strip; a zero
        // result from the similar-height branch also lands here.
        if(height==0) {
            layout_height = Math.min(Utils.newHeightByWidth(photo_1.srcW, photo_1.srcH, layout_width), Utils.newHeightByWidth(photo_2.srcW, photo_2.srcH, layout_width));
            layout_height = Math.max(100, layout_height);
        } else
            layout_height=height;

        LinearLayout nlayer = new LinearLayout(mContext);
        nlayer.setOrientation(LinearLayout.HORIZONTAL);

        parent.addView(nlayer);
        nlayer.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout.LayoutParams params_2ph__ = (LinearLayout.LayoutParams) nlayer.getLayoutParams();
        params_2ph__.setMargins(0, topMargin, 0, 0);

        final ImageView image_1 = new ImageView(mContext);
        image_1.setBackgroundColor(Color.WHITE);

        nlayer.addView(image_1);

        LinearLayout.LayoutParams lp_1 = (LinearLayout.LayoutParams) image_1.getLayoutParams();
        lp_1.width = layout_width;
        lp_1.height = layout_height;

        image_1.setAdjustViewBounds(true);
        image_1.setScaleType(ImageView.ScaleType.CENTER_CROP);

        imgCache.setImageOrLoadWithSize(image_1, photo_1.getMidImage(), image_camera_200, layout_width, layout_height);
        image_1.setOnClickListener(onPhotoClick);
        image_1.setTag(R.id.id_news_attach, attach);
        image_1.setTag(R.id.id_selected_image, pos);

        // The 5 px right margin on the first image is the gap between the pair.
        lp_1.setMargins(0, 0, 5, 0);

        // второе изображение
        final ImageView image_2 = new ImageView(mContext);
        image_2.setBackgroundColor(Color.WHITE);
        nlayer.addView(image_2);


        LinearLayout.LayoutParams lp_2 = (LinearLayout.LayoutParams) image_2.getLayoutParams();

        lp_2.width=layout_width;

        lp_2.height = layout_height;

        image_2.setAdjustViewBounds(true);
        image_2.setScaleType(ImageView.ScaleType.CENTER_CROP);

        imgCache.setImageOrLoadWithSize(image_2, photo_2.getMidImage(), image_camera_200, layout_width, layout_height);
        image_2.setOnClickListener(onPhotoClick);
        image_2.setTag(R.id.id_news_attach, attach);
        image_2.setTag(R.id.id_selected_image, pos + 1);

        return lp_1.width+lp_2.width+10;
    }

    /**
     * Draws photos pos to pos+2 in one row, each mWidth / 3 - 10 px wide (190 for mWidth = 600)
     * with 5 px gaps, all cropped to the lowest of their three scaled heights but at least 100 px.
     * The caller must ensure three photos exist from pos.
     */
    void fetch3Image(Attachment attach, int pos, LinearLayout parent, int topMargin) {
        int width_3 = mWidth / 3 - 10;
        ArrayList<Attachment.Photo> photos = attach.images;
        final Attachment.Photo photo_1 = photos.get(pos);
        final Attachment.Photo photo_2 = photos.get(pos + 1);
        final Attachment.Photo photo_3 = photos.get(pos + 2);

        int ph1 = Utils.newHeightByWidth(photo_1.srcW, photo_1.srcH, width_3);
        int ph2 = Utils.newHeightByWidth(photo_2.srcW, photo_2.srcH, width_3);
        int ph3 = Utils.newHeightByWidth(photo_3.srcW, photo_3.srcH, width_3);

        int height = Math.min(ph1, Math.min(ph2, ph3));
        height = Math.max(100, height); // минимальная высота

        LinearLayout nlayer = new LinearLayout(mContext);
        nlayer.setOrientation(LinearLayout.HORIZONTAL);
        parent.addView(nlayer);
        nlayer.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams params_2ph__ = (LinearLayout.LayoutParams) nlayer.getLayoutParams();
        params_2ph__.setMargins(0, topMargin, 0, 0);

        for (int el = pos; el < (pos+3); el++) {
            Attachment.Photo photo = photos.get(el);

            final ImageView image_1 = new ImageView(mContext);
            image_1.setBackgroundColor(Color.WHITE);
            nlayer.addView(image_1);

            LinearLayout.LayoutParams lp_1 = (LinearLayout.LayoutParams) image_1.getLayoutParams();
            lp_1.width = width_3;
            lp_1.height = height;
            image_1.setAdjustViewBounds(true);
            image_1.setScaleType(ImageView.ScaleType.CENTER_CROP);

            imgCache.setImageOrLoadWithSize(image_1, photo.getMidImage(), image_camera_200, width_3, height);
            image_1.setOnClickListener(onPhotoClick);
            image_1.setTag(R.id.id_news_attach, attach);
            image_1.setTag(R.id.id_selected_image, el);

            // Only the second and third images get a left margin, so the row starts flush with the
            // container.
            if (el > pos) // промежуток между
                lp_1.setMargins(5, 0, 0, 0);

        }
    }

    /**
     * Reads back the Attachment and index tagged by the photo builders and opens the image viewer
     * at that photo.
     */
    private final static View.OnClickListener onPhotoClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Attachment attach = (Attachment) v.getTag(R.id.id_news_attach);
            int num_photo = (int) v.getTag(R.id.id_selected_image);

            ActivitySingleImage.startNewInstance(v.getContext(), attach, num_photo);
        }
    };

    /**
     * Lists notes under a singular or plural header; each note row holds an icon and up to four
     * lines of title and opens the note's view URL when tapped.
     */
    private void fetchNotes(final Attachment attach, LinearLayout parent) {
        LinearLayout preLayer = new LinearLayout(mContext);
        parent.addView(preLayer);
        preLayer.setOrientation(LinearLayout.VERTICAL);
        preLayer.setPadding(3, 0, 0, 0);
        ((LinearLayout.LayoutParams) preLayer.getLayoutParams()).setMargins(0, 5, 0, 5);

        TextView textView = new TextView(mContext);
        textView.setText(attach.notes.size()==1 ? "Заметка" : "Заметки");
        preLayer.addView(textView);
        textView.setTextColor(Color.BLACK);

        for (final Attachment.Note note : attach.notes) {
            LinearLayout layer = new LinearLayout(mContext);
            layer.setOrientation(LinearLayout.HORIZONTAL);
            preLayer.addView(layer);
            // Runs once per note but sets the same padding each time, replacing the 3 px left
            // padding set above.
            preLayer.setPadding(0, 4, 0, 4);
            layer.setOnClickListener(onNoteClick);
            layer.setTag(note);
            layer.setBackgroundResource(R.drawable.btn_selector_transparent);
            layer.getLayoutParams().width=LinearLayout.LayoutParams.WRAP_CONTENT;

            ImageView image = new ImageView(mContext);
            image.setImageResource(R.drawable.ic_note);
            layer.addView(image);
            ((LinearLayout.LayoutParams) image.getLayoutParams()).setMargins(0, 5, 5, 0);

            TextView tvText = new TextView(mContext);
            tvText.setGravity(Gravity.TOP);
            tvText.setText(note.title);
            tvText.setTextColor(Color.GRAY);
            tvText.setMaxLines(4);

            layer.addView(tvText);
        }
    }

    /**
     * Opens the tagged Note's view_url.
     */
    private final static View.OnClickListener onNoteClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Attachment.Note note = (Attachment.Note) view.getTag();

            Utils.openUrl(note.view_url, view.getContext());
        }
    };

    /**
     * Draws a tappable wiki block: header, wiki icon and page title, opening the page's view_url
     * from its tag.
     */
    private void fetchWikipage(final Attachment attach, LinearLayout parent) {
        LinearLayout layer = new LinearLayout(mContext);
        parent.addView(layer);
        layer.setOrientation(LinearLayout.VERTICAL);
        ((LinearLayout.LayoutParams) layer.getLayoutParams()).setMargins(0, 5, 0, 5);
        layer.setPadding(3, 0, 0, 0);
        layer.setOnClickListener(onWikiClick);
        layer.setTag(attach.wikipage);
        layer.setBackgroundResource(R.drawable.btn_selector_transparent);
        layer.getLayoutParams().width=LinearLayout.LayoutParams.WRAP_CONTENT;

        TextView tv = new TextView(mContext);
        tv.setText("Wiki-страница");
        layer.addView(tv);
        tv.setTextColor(Color.BLACK);

        LinearLayout nLayer = new LinearLayout(mContext);
        nLayer.setOrientation(LinearLayout.HORIZONTAL);
        layer.addView(nLayer);

        ImageView image = new ImageView(mContext);
        image.setImageResource(R.drawable.ic_wiki);
        nLayer.addView(image);
        ((LinearLayout.LayoutParams) image.getLayoutParams()).setMargins(2, 5, 5, 0);

        TextView tvPageInfo = new TextView(mContext);
        tvPageInfo.setGravity(Gravity.TOP);
        tvPageInfo.setText(attach.wikipage.title);
        tvPageInfo.setMaxLines(4);
        tvPageInfo.setTextColor(Color.GRAY);
        nLayer.addView(tvPageInfo);
    }

    private final static View.OnClickListener onWikiClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Attachment.WikiPage wiki = (Attachment.WikiPage) view.getTag();

            Utils.openUrl(wiki.view_url, view.getContext());
        }
    };

    /**
     * Lists documents under a one-or-many header; each row shows an icon, the title and size
     * formatted through HTML string templates, and opens the document URL on tap.
     */
    private void fetchDocuments(final Attachment attach, LinearLayout parent) {
        LinearLayout preLayer = new LinearLayout(mContext);
        parent.addView(preLayer);
        preLayer.setOrientation(LinearLayout.VERTICAL);
        preLayer.setPadding(3, 0, 0, 0);
        ((LinearLayout.LayoutParams) preLayer.getLayoutParams()).setMargins(0, 5, 0, 5);

        TextView textView = new TextView(mContext);
        textView.setText(attach.docs.size()==1 ? R.string.title_one_attachment : R.string.title_attachments);
        preLayer.addView(textView);
        textView.setTextColor(Color.BLACK);

        for (final Attachment.Doc doc : attach.docs) {
            LinearLayout layerDoc = new LinearLayout(mContext);
            layerDoc.setOrientation(LinearLayout.HORIZONTAL);
            preLayer.addView(layerDoc);
            preLayer.setPadding(0, 4, 0, 4);
            layerDoc.setOnClickListener(onDocsClick);
            layerDoc.setTag(doc);
            layerDoc.setBackgroundResource(R.drawable.btn_selector_transparent);
            layerDoc.getLayoutParams().width=LinearLayout.LayoutParams.WRAP_CONTENT;

            ImageView image = new ImageView(mContext);
            image.setImageResource(R.drawable.ic_document);
            layerDoc.addView(image);
            ((LinearLayout.LayoutParams) image.getLayoutParams()).setMargins(5, 5, 5, 0);

            LinearLayout topLayer = new LinearLayout(mContext);
            topLayer.setOrientation(LinearLayout.VERTICAL);
            layerDoc.addView(topLayer);
            topLayer.setGravity(Gravity.TOP);
            TextView tvTitle = new TextView(mContext);
            tvTitle.setGravity(Gravity.TOP);
            String title = doc.title;
            // The title is inserted into an attachment-type template and parsed as HTML, so any
            // markup in the title is interpreted as markup.
            tvTitle.setText(Html.fromHtml(String.format(VKParse.getStringAttachmentType(R.string.attach_file), title)));
            tvTitle.setTextColor(Color.GRAY);
            topLayer.addView(tvTitle);

            TextView tvSubInfo = new TextView(mContext);
            tvSubInfo.setGravity(Gravity.TOP);
            tvSubInfo.setText(Html.fromHtml(String.format(VKParse.getStringAttachmentType(R.string.attach_file_size), doc.size)));
            tvSubInfo.setTextColor(Color.GRAY);
            topLayer.addView(tvSubInfo);
        }
    }

    /**
     * One row per voice message with icon, caption and duration; tap opens VoiceOpenHelper and
     * long press shows its popup menu. A voice with a transcript also gets an inflated transcript
     * block below, collapsed to a "view text" prompt unless the Voice remembers it was expanded.
     */
    private void fetchVoices(Attachment attach, LinearLayout parent) {
        LinearLayout preLayer = new LinearLayout(mContext);
        parent.addView(preLayer);
        preLayer.setOrientation(LinearLayout.VERTICAL);
        preLayer.setPadding(3, 0, 0, 0);
        ((LinearLayout.LayoutParams) preLayer.getLayoutParams()).setMargins(0, 5, 0, 5);

        for(Attachment.Voice voice : attach.voices) {
            LinearLayout layer = new LinearLayout(mContext);
            layer.setOrientation(LinearLayout.HORIZONTAL);
            preLayer.addView(layer);
            preLayer.setPadding(0, 4, 0, 4);
            layer.setOnClickListener(onVoiceClick);
            layer.setOnLongClickListener(onVoiceLongClick);
            layer.setTag(voice);
            layer.setBackgroundResource(UIUtils.getResourceAttr(mContext, android.R.attr.selectableItemBackground));
            layer.getLayoutParams().width=LinearLayout.LayoutParams.WRAP_CONTENT;

            layer.setPadding(4,1,4,1);

            ImageView image = new ImageView(mContext);
            image.setImageResource(R.drawable.ic_voice_attachment);
            layer.addView(image);
            ((LinearLayout.LayoutParams) image.getLayoutParams()).setMargins(0, 5, 5, 0);

            LinearLayout topLayer = new LinearLayout(mContext);
            topLayer.setOrientation(LinearLayout.VERTICAL);
            layer.addView(topLayer);
            topLayer.setGravity(Gravity.TOP);
            TextView tvTitle = new TextView(mContext);
            tvTitle.setGravity(Gravity.TOP);
            tvTitle.setText(R.string.attach_voice);
            tvTitle.setTextColor(Color.GRAY);
            topLayer.addView(tvTitle);

            TextView tvSubInfo = new TextView(mContext);
            tvSubInfo.setGravity(Gravity.TOP);
            // durationSec is converted to milliseconds, the unit milliSecondsToTimer takes.
            String duration = Utils.milliSecondsToTimer(voice.durationSec*1000, false);
            tvSubInfo.setText(Html.fromHtml(String.format(mContext.getString(R.string.attach_voice_duration), duration)));
            tvSubInfo.setTextColor(Color.GRAY);
            topLayer.addView(tvSubInfo);

            if(!TextUtils.isEmpty(voice.transcript)) {
                View rootTranscriptView = UIUtils.inflate(mContext, R.layout.attach_voice_transcript);
                TextView tv = rootTranscriptView.findViewById(R.id.idVoiceTranscript);

                if(voice.isTranscriptExpanded) {
                    tv.setText(voice.transcript);
                } else {
                    tv.setText("Посмотреть текст");
                }
                preLayer.addView(rootTranscriptView);
                // The tags carry everything the static-free transcript listeners need: the text
                // view to change, the Voice whose state is toggled, and the attachments parent to
                // resize.
                rootTranscriptView.setTag(R.id.textView, tv);
                rootTranscriptView.setTag(R.id.item_id, voice);
                rootTranscriptView.setTag(R.id.parent, parent);
                rootTranscriptView.setOnClickListener(onVoiceTranscriptClick);
                rootTranscriptView.setOnLongClickListener(onVoiceTranscriptLongClick);
            }
        }
         }

    private final static View.OnClickListener onDocsClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Attachment.Doc doc = (Attachment.Doc) view.getTag();
            Utils.openUrl(doc.url, view.getContext());
        }
    };

    /**
     * Constructing VoiceOpenHelper is the whole action; the instance is not kept.
     */
    private final static View.OnClickListener onVoiceClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final Attachment.Voice voice = (Attachment.Voice) view.getTag();
            new VoiceOpenHelper(view.getContext(), voice);
        }
    };

    /**
     * Toggles the transcript between the prompt and the full text, storing the state on the Voice
     * so a rebuild keeps it. On expansion it also resizes the attachments parent to the screen
     * width minus the space taken by message padding, two avatars and a 14 px allowance, so long
     * text wraps inside the message bubble.
     */
    private final View.OnClickListener onVoiceTranscriptClick = view -> {
        final Attachment.Voice voice = (Attachment.Voice) view.getTag(R.id.item_id);
        final TextView tv = (TextView) view.getTag(R.id.textView);

        if(voice.isTranscriptExpanded) {
            voice.isTranscriptExpanded=false;
            tv.setText("Посмотреть текст");
        } else {
            voice.isTranscriptExpanded=true;
            tv.setText(voice.transcript);

            LinearLayout parent = (LinearLayout) view.getTag(R.id.parent);

            // ширина считается от ширины экрана за вычетом аватарок и отступов сообщения
            Context context = view.getContext();
            final int timeLed = 14;
            final int avatarWidth = context.getResources().getDimensionPixelSize(R.dimen.message_user_avatar_size);
            final int sidePadding = context.getResources().getDimensionPixelSize(R.dimen.message_side_padding);
            final int materialPadding = context.getResources().getDimensionPixelSize(R.dimen.material_padding);

            // For example, with a 1080 px screen, side padding 16, avatars 96 each and material
            // padding 32, the reserved width is 16 + 14 + 96 + 96 + 32 = 254 and the parent
            // becomes 826 px wide.
            int reservedWidth = sidePadding+timeLed+avatarWidth+avatarWidth+materialPadding;

            if(mAddPaddingAsFwdMessages) { // дополнительные отступы пересланного сообщения
                reservedWidth += UIUtils.getPixelsFromDp(8 + 8);
            }

            int newParentWidth =  mScreenWidth-reservedWidth;

                parent.setLayoutParams(new LinearLayout.LayoutParams(newParentWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    };

    /**
     * Public so other classes can give voice views the same long-press menu; it always consumes
     * the press.
     */
    public final static View.OnLongClickListener onVoiceLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            VoiceOpenHelper.showVoicePopupMenu(view);
            return true;
        }
    };

    /**
     * Offers copying the transcript, and editing it when the voice belongs to an editable message
     * and the "can_edit_vk_voice" setting, true by default, is on.
     */
    private final static View.OnLongClickListener onVoiceTranscriptLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            final Attachment.Voice voice = (Attachment.Voice) view.getTag(R.id.item_id);

            PopupMenu menu = new PopupMenu(view.getContext(), view);
            menu.getMenu().add(0, 1, 0, R.string.popup_copy_all_text);
            if(voice.messageParent!=null
                && voice.messageParent.canEdit
                    && Sets.getBoolean("can_edit_vk_voice", true)) {
                menu.getMenu().add(0, 2, 0, R.string.title_edit_message);
            }

            menu.setOnMenuItemClickListener(item -> {
                switch(item.getItemId()) {
                    case 1:
                        Utils.copyToClipboard(voice.transcript, view.getContext());
                        MyToast.toast(view.getContext(), R.string.toast_message_copied);
                        break;
                    case 2:
                        CommonUtils.showEditVoiceTranscriptionDialog(view.getContext(), voice);
                        break;
                }

                return true;
            });

            menu.show();

            return true;
        }
    };

    /**
     * Long press on a link or product block offers copying its URL to the clipboard and confirms
     * with a toast showing the copied URL.
     */
    private final static View.OnLongClickListener onLinksLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            final Attachment.Link link = (Attachment.Link) v.getTag();

            PopupMenu menu = new PopupMenu(v.getContext(), v);
            menu.getMenu().add(0, 1, 0, R.string.menu_title_copy_url);
            menu.show();

            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch(item.getItemId()) {
                        case 1:
                            Context context = v.getContext();
                            Utils.copyToClipboard(link.url, context);
                            MyToast.toast(context, context.getString(R.string.link_was_copied)+"\n"+link.url);
                            break;
                    }
                    return true;
                }
            });
            return true;
        }
    };

    /**
     * URLs containing "vk." go to LinkParser to be opened inside the app when it recognises them;
     * all others are opened through Utils.openUrl.
     */
    private final static View.OnClickListener onLinksClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final Attachment.Link link = (Attachment.Link) view.getTag();

            if(link.url.contains("vk.")) {
                LinkParser.openVKLink(view.getContext(), link.url);
            } else {
                Utils.openUrl(link.url, view.getContext());
            }
        }
    };

    /**
     * Draws a link preview: caption, 50 px icon or site image, blue title, optional HTML
     * description, small URL line, and a cover image below when the link has a 604 px cover. The
     * Link object in the tag serves both click and long-click.
     */
    void fetchLink(final Attachment.Link attach, LinearLayout parent) {
        LinearLayout layer = new LinearLayout(mContext);
        parent.addView(layer);
        layer.setOrientation(LinearLayout.VERTICAL);
        layer.setPadding(3, 0, 0, 0);
        ((LinearLayout.LayoutParams) layer.getLayoutParams()).setMargins(0, 5, 0, 5);
        layer.setOnClickListener(onLinksClick);
        layer.setOnLongClickListener(onLinksLongClick);
        layer.setTag(attach);

        TypedValue typedValue = new TypedValue();
        // Resolves the theme's selectable background attribute to a resource id so the block shows
        // ripple or pressed feedback.
        mContext.getTheme().resolveAttribute(R.attr.selectableItemBackground, typedValue, true);

        layer.setBackgroundResource(typedValue.resourceId);


        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layer.getLayoutParams();
        lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;

        TextView textView = new TextView(mContext);
        textView.setText(R.string.attach_link_title);
        layer.addView(textView);
        UIUtils.setTextColotRes(textView, R.color.md_grey_600);

        LinearLayout linkLayer = new LinearLayout(mContext);
        linkLayer.setOrientation(LinearLayout.HORIZONTAL);
        layer.addView(linkLayer);
        layer.setPadding(0, 4, 0, 4);

        ImageView image = new ImageView(mContext);
        imgCache.setImageOrLoadWithSize(image, attach.image_src, R.drawable.ic_attached_url, 50, 50);
        linkLayer.addView(image);

        LinearLayout.LayoutParams imParams = (LinearLayout.LayoutParams) image.getLayoutParams();
        imParams.setMargins(5, 5, 5, 0);
        imParams.width = 50;
        imParams.height = 50;

        LinearLayout subLayer = new LinearLayout(mContext);
        subLayer.setOrientation(LinearLayout.VERTICAL);
        linkLayer.addView(subLayer);
        subLayer.setGravity(Gravity.TOP);

        TextView tvTitle = new TextView(mContext);
        tvTitle.setGravity(Gravity.TOP);
        tvTitle.setText(attach.title);
        tvTitle.setTextColor(Color.GRAY);
        subLayer.addView(tvTitle);
        tvTitle.setMaxLines(2);
        UIUtils.setTextColotRes(tvTitle, R.color.md_blue_500);

        if (!attach.description.isEmpty()) {
            TextView tvDescription = new TextView(mContext);
            tvDescription.setGravity(Gravity.TOP);
            tvDescription.setText(Html.fromHtml(attach.description));
            tvDescription.setTextColor(Color.GRAY);
            tvDescription.setMaxLines(4);
            subLayer.addView(tvDescription);
        }

        TextView tvUrl = new TextView(mContext);
        tvUrl.setGravity(Gravity.TOP);
        tvUrl.setText(attach.url);
        tvUrl.setTextColor(Color.GRAY);
        tvUrl.setMaxLines(1);
        tvUrl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);

        subLayer.addView(tvUrl);

        // The cover is no wider than its source or the container and keeps its aspect ratio; a
        // cover whose photo_604 is empty is skipped.
        if(attach.cover!=null && !attach.cover.photo_604.isEmpty()) {
            LinearLayout pllLayout = new LinearLayout(mContext);
            layer.addView(pllLayout);

            ImageView imgCover = new ImageView(mContext);
            pllLayout.addView(imgCover);

            int width = Math.min(attach.cover.srcW, mWidth);
            int height = Utils.newHeightByWidth(attach.cover.srcW, attach.cover.srcH,  width);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imgCover.getLayoutParams();
            params.width = width;
            params.height = height;

            imgCover.setAdjustViewBounds(true);
            imgCover.setScaleType(ImageView.ScaleType.CENTER_CROP);

            imgCache.setImageOrLoadWithSize(imgCover, attach.cover.photo_604, image_camera_200, width, height);
        }
    }

    /**
     * Shows a bold line with an emoji chosen by call.video, the direction (outgoing or incoming)
     * and the call type; tapping only shows a toast.
     */
    private void fetchVKCall(final Attachment.VKCall call, LinearLayout parent) {
        LinearLayout layer = new LinearLayout(mContext);
        parent.addView(layer);
        layer.setOrientation(LinearLayout.VERTICAL);
        int paddingAll = UIUtils.getPixelsFromDp(8);
        // 8 dp padding at the sides and twice that at top and bottom.
        layer.setPadding(paddingAll, paddingAll*2, paddingAll, paddingAll*2);

        UIUtils.setBackgroundResource(layer, android.R.attr.selectableItemBackground);

        EmojiTextView tv = new EmojiTextView(mContext);

        String emoji;

        if(call.video)
            emoji = "\uD83C\uDFA5 ";
        else
            emoji = "\uD83D\uDCDE ";

        emoji +=   ""+(call.out ? mContext.getString(R.string.attach_call_outcoming) : mContext.getString(R.string.attach_call_incoming)) + " ";
        emoji +=   ""+(call.video ? mContext.getString(R.string.attach_call_type_video) : mContext.getString(R.string.attach_call_type_audio));

        tv.setTypeface(null, Typeface.BOLD);
        tv.setText(emoji);
        layer.setOnClickListener((view) -> {
            MyToast.toast(view.getContext(), R.string.toast_vkcall_not_support);
        });
        layer.addView(tv);
    }
    /**
     * Draws a product block like a link preview: caption, 50 px image, title, optional HTML
     * description cut with an ellipsis after four lines, and the price in bold small text. It
     * reuses the link click and long-click listeners, which read the tag as a Link.
     */
    public void fetchProduct(final Attachment.Product attach, LinearLayout parent) {
        LinearLayout layer = new LinearLayout(mContext);
        parent.addView(layer);
        layer.setOrientation(LinearLayout.VERTICAL);
        layer.setPadding(3, 0, 0, 0);
        ((LinearLayout.LayoutParams) layer.getLayoutParams()).setMargins(0, 5, 0, 5);
        layer.setOnClickListener(onLinksClick);
        layer.setOnLongClickListener(onLinksLongClick);
        layer.setTag(attach);

        TypedValue typedValue = new TypedValue();
        mContext.getTheme().resolveAttribute(R.attr.selectableItemBackground, typedValue, true);

        layer.setBackgroundResource(typedValue.resourceId);


        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layer.getLayoutParams();
        lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;

        TextView textView = new TextView(mContext);
        textView.setText(R.string.attach_product);
        layer.addView(textView);
        UIUtils.setTextColotRes(textView, R.color.md_grey_600);

        LinearLayout linkLayer = new LinearLayout(mContext);
        linkLayer.setOrientation(LinearLayout.HORIZONTAL);
        layer.addView(linkLayer);
        layer.setPadding(0, 4, 0, 4);

        ImageView image = new ImageView(mContext);
        if(!isLoadImageToView)
            imgCache.setImageOrLoad(image, attach.image_src, R.drawable.ic_attached_url);
        else
            imgCache.loadImageToView(attach.image_src, image, R.drawable.ic_attached_url);

        linkLayer.addView(image);

        LinearLayout.LayoutParams imParams = (LinearLayout.LayoutParams) image.getLayoutParams();
        imParams.setMargins(5, 5, 5, 0);
        imParams.width = 50;
        imParams.height = 50;

        LinearLayout subLayer = new LinearLayout(mContext);
        subLayer.setOrientation(LinearLayout.VERTICAL);
        linkLayer.addView(subLayer);
        subLayer.setGravity(Gravity.TOP);

        TextView tvTitle = new TextView(mContext);
        tvTitle.setGravity(Gravity.TOP);
        tvTitle.setText(attach.title);
        tvTitle.setTextColor(Color.GRAY);
        subLayer.addView(tvTitle);
        tvTitle.setMaxLines(2);
        tvTitle.setTextColor(mContext.getResources().getColor(R.color.md_blue_700));

        if (!attach.description.isEmpty()) {
            TextView tvDescription = new TextView(mContext);
            tvDescription.setGravity(Gravity.TOP);
            tvDescription.setText(Html.fromHtml(attach.description));
            tvDescription.setTextColor(Color.GRAY);
            tvDescription.setMaxLines(4);
            tvDescription.setEllipsize(TextUtils.TruncateAt.END);
            subLayer.addView(tvDescription);
        }

        TextView tvPrice = new TextView(mContext);
        tvPrice.setGravity(Gravity.TOP);
        tvPrice.setText(attach.price);
        tvPrice.setTextColor(Color.GRAY);
        tvPrice.setTypeface(null, Typeface.BOLD);
        tvPrice.setMaxLines(1);
        tvPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);

        subLayer.addView(tvPrice);
    }

    /**
     * Must be called before fetchView to affect which poll builder fetch picks.
     */
    public void setSingle(boolean single) {
        isSingle = single;
    }


    /**
     * Draws a wall comment quoted in a message: a header naming the wall, then either a
     * deleted-comment notice when the id is "0" or an inflated forwarded-message card with author
     * avatar, name, text and date. The comment's own attachments are built recursively through
     * fetchView into the card's attachments layout, sharing this helper's width state.
     */
    public void fetchMsgWallReply(final Attachment attach, LinearLayout parent) {
        final Attachment.WallReply reply;

        // Nothing at all is added when the attachment carries no wall reply.
        if(attach.wallreply == null) return;

        reply = attach.wallreply;

        TextView header = new TextView(mContext);
        // Owner ids starting with "-" are treated as communities and get the extra word in the
        // header.
        header.setText("Комментарий на стене " +(reply.owner_id.startsWith("-") ? "сообщества " : "")+ VkUtils.getNameById(reply.owner_id));
        header.setTextColor(mContext.getResources().getColor(R.color.md_grey_700));
        parent.addView(header);

        if(attach.wallreply.id.equals("0")) {
            TextView tv = new TextView(mContext);
            tv.setText("Ошибка, эта запись была удалена.");
            tv.setTextColor(mContext.getResources().getColor(R.color.md_grey_700));

            parent.addView(tv);
        } else {
            // The mobile URL targets the post and jumps to the comment through both the reply
            // parameter and the #reply anchor; tapping the header opens it.
            String link="https://m.vk.com/wall"+reply.owner_id+"_"+reply.post_id+"?reply="+reply.id+"#reply"+reply.id;
            header.setTag(link);
            header.setOnClickListener(onCommentInMsgClick);
            header.setBackgroundResource(R.drawable.btn_selector_transparent);

            LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = li.inflate(R.layout.item_chat_fwd_message, null);

            ((TextView)UIUtils.getView(view, R.id.tvOwnerName)).setText(VkUtils.getNameById(reply.from_id));
            ImageView img = (ImageView) UIUtils.getView(view, R.id.ivOwnerAva);
            imgCache.setImageOrLoad(img, VkUtils.getPhotoUrl(reply.from_id), R.drawable.camera_50, true);

            // The message text is set only when the source text is non-empty, so the inflated
            // layout's own default text remains otherwise.
            if(!attach.wallreply.textSource.isEmpty())
                ((TextView)UIUtils.getView(view, R.id.tvMessage)).setText(attach.wallreply.getText());
            ((TextView)UIUtils.getView(view, R.id.tvTime)).setText(CommonUtils.timestampToDate(reply.date));
            parent.addView(view);

            LinearLayout layAttach = (LinearLayout) UIUtils.getView(view, R.id.layerAttachments);

            fetchView(attach.wallreply.attachment, layAttach);
        }
    }

    /**
     * Opens the URL string stored as the header's tag.
     */
    private final static View.OnClickListener onCommentInMsgClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Utils.openUrl(view.getTag().toString(), view.getContext());
        }
    };

    /**
     * Non-positive widths are ignored, so this cannot put the helper back into measure-on-layout
     * mode.
     */
    public void setWidth(int width) {
         if(width>0) this.mWidth=width;
    }

    /**
     * One-way switch: nothing here sets it back to false.
     */
    public void setAddPaddingAsFwdMessages() {
        mAddPaddingAsFwdMessages = true;
    }
}

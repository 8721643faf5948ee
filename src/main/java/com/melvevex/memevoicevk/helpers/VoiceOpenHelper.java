/*
 * Shows a dialog that plays one voice-message attachment. If no cached copy exists, it first
 * downloads the audio into the app cache. A popup menu can save the voice as an MP3 in public
 * Downloads or add it to the user's custom collection in the database. The constructor builds the
 * dialog, then either plays a cached file or starts a background download that posts playVoice
 * back to the UI thread through a shared Handler. Opus audio uses the OpusPlayer singleton and MP3
 * uses a MediaPlayer; isOGG picks the path and flips to MP3 when the Opus file is empty or fails.
 * A static field holds the current instance, so a new dialog or the static onCloseActivity and
 * stopInstance calls can reach it, and minimizing keeps playback going behind a notification.
 */
package com.melvevex.memevoicevk.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.melvevex.apphelpers.FileUtils2;
import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.apphelpers.ui.ProgressDialogBuilder;
import com.melvevex.dataloader.DataLoader;
import com.melvevex.memevoicevk.Const;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.db.DBHelper;
import com.melvevex.memevoicevk.entities.MemItem;
import com.melvevex.memevoicevk.services.ReceiverDismissVoiceListening;
import com.melvevex.memevoicevk.vk.VkApi;
import com.melvevex.memevoicevk.vk.VkUtils;
import com.melvevex.memevoicevk.vk.entities.Attachment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import top.oply.opuslib.OpusEvent;
import top.oply.opuslib.OpusPlayer;
import top.oply.opuslib.OpusTool;

public class VoiceOpenHelper {

    private final Context mContext;
    private final File audio_file;
    private final Attachment.Voice mVoice;
    private Handler mHandlerUI = new Handler();

    /**
     * Set by each constructor. It is cleared on dismiss unless the dialog was minimized, and
     * otherwise when playback ends while minimized. The static methods act on whichever instance
     * it holds.
     */
    private static VoiceOpenHelper instance; // указатель на текущий воспроизводящийся экземпляр
    private OpusPlayer opusPlayer; // OGG

    /**
     * Written on the UI thread by the close button and read by the download thread between chunks.
     */
    private boolean download_canceled = false;
    /**
     * Set once the MediaPlayer is released on completion, so isPlaying and stopVoice do not call
     * into a released player.
     */
    private boolean mPlayerIsReleased = false;
    /**
     * Chooses Opus or MP3 for the download URL, cache extension, player and state checks. It can
     * switch from true to false but is never set back to true.
     */
    private boolean isOGG = true;

    private ProgressBar prgLoadingVoice;
    private TextView tvVoiceStatus;
    private ImageButton btnPlay;
    private AlertDialog dialog;
    private MediaPlayer mp;
    private Button btnMinimize;
    /**
     * In milliseconds; it stays 0 until a player reports a duration, and onVoiceStop shows it as
     * the final status.
     */
    private long soundDurationMillis = 0;
    /**
     * Tells a paused player from a finished one; for Opus it is the only pause signal isPlaying
     * uses.
     */
    private boolean isPaused = false;

    /**
     * Order matters here. Any earlier instance is stopped before this one becomes the static
     * instance. The dialog is built before playVoice or cachingVoice, because both write to its
     * views. audio_file is final and gets one value on each branch: either a cached file that
     * exists, or the normal cache path as the download target.
     */
    public VoiceOpenHelper(Context context, Attachment.Voice mVoice) {

        if (instance != null) {
            stopInstance();
        }
        instance = this;

        mContext = context;
        this.mVoice = mVoice;

        // The normal cache name is keyed by owner and voice id, not by format, so the Opus and MP3
        // downloads of one voice share it; for example, owner 5 and id 7 give voice_5_7.voice.
        File file_in_normal_place = new File(getVoiceCache(context), "voice_" + mVoice.owner_id + "_" + mVoice.id + ".voice");

        // Voices reporting under one second of duration are treated as MP3 from the start;
        // saveDocToDatabase uses the same rule to pick link_mp3 over url.
        if (mVoice.durationSec < 1) isOGG = false;

        showDialog();

        if (file_in_normal_place.exists()) {

            audio_file = file_in_normal_place;
            playVoice();

        } else {

            // This is the older cache layout: the MD5 of whichever URL the current format uses,
            // plus a matching .mp3 or .opus extension, in a memvoices folder of the cache dir. A
            // hit there is played in place and not copied to the normal location.
            String voice_url = isOGG ? mVoice.url : mVoice.link_mp3;
            String voice_id_hash = Utils.getStringMD5(voice_url);
            String file_name = voice_id_hash + (!isOGG ? ".mp3" : ".opus");
            String mem_cache_dir = FileUtils2.getCacheDir(mContext) + "memvoices/";

            File file_in_back_place = new File(mem_cache_dir, file_name);

            if (file_in_back_place.exists()) { // прошлое место

                audio_file = file_in_back_place;
                playVoice();

            } else {

                // Neither location has the file, so it is downloaded to the normal location;
                // mDownloadCacheProcess reads audio_file and isOGG only when its thread runs.
                audio_file = file_in_normal_place;
                cachingVoice();
            }
        }

    }


    /**
     * The grey play icon and loading text stay until the download thread posts playVoice, which
     * hides the progress bar and switches the icon to pause.
     */
    private void cachingVoice() {

        btnPlay.setImageDrawable(UIUtils.getTintDrawable(mContext, R.drawable.play_sound, R.color.md_grey_500));
        tvVoiceStatus.setText(R.string.text_status_loading);
        new Thread(mDownloadCacheProcess).start();
    }

    /**
     * Public and static so the cache folder can be resolved without an instance; the constructor
     * uses it as the parent of the normal cache file.
     */
    public static String getVoiceCache(Context context) {
        return FileUtils2.getCacheDir(context) + "voice";
    }

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            switch (view.getId()) {
                case R.id.btnClose:
                    dialog.dismiss();
                    // Setting the flag makes a download still in progress stop after its next
                    // chunk and delete its .tmp file instead of posting playVoice.
                    download_canceled = true;
                    if (isPlaying()) stopVoice();

                    break;

                case R.id.btnPlay:
                    onBtnPlayClick();
                    break;

                case R.id.btnMinimize:

                    minimize();
                    break;
            }
        }
    };

    /**
     * Looks up the dialog views, fills or hides the transcript, and wires the buttons. The popup
     * button carries the Voice as its tag because showVoicePopupMenu is static and reads the
     * attachment from the view.
     */
    private void showDialog() {
        final View layout = UIUtils.inflate(mContext, R.layout.dialog_voice_listen);
        Button btnClose = (Button) UIUtils.getView(layout, R.id.btnClose);
        btnPlay = (ImageButton) UIUtils.getView(layout, R.id.btnPlay);
        prgLoadingVoice = (ProgressBar) UIUtils.getView(layout, R.id.prgLoadingVoice);
        tvVoiceStatus = (TextView) UIUtils.getView(layout, R.id.tvVoiceStatus);
        EditText tvVoiceTranscript = (EditText) layout.findViewById(R.id.tvVoiceTranscript);
        ImageButton tvVoicePopupMenu = (ImageButton) layout.findViewById(R.id.btnVoicePopupMenu);
        btnMinimize = (Button) layout.findViewById(R.id.btnMinimize);

        tvVoicePopupMenu.setTag(mVoice);
        tvVoicePopupMenu.setOnClickListener(onPopupButtonClick);

        if (TextUtils.isEmpty(mVoice.transcript)) {
            tvVoiceTranscript.setVisibility(View.GONE);
        } else {
            tvVoiceTranscript.setText(mVoice.transcript);
        }

        // Not cancelable while loading or playing, so outside touches do not dismiss it;
        // onVoiceStop makes it cancelable once playback stops.
        dialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.attach_voice)
                .setCancelable(false)
                .setView(layout)
                .show();

        // Back is handled here even though the dialog is not cancelable. The key-down dismisses
        // and stops playback, and returning true consumes the event.
        dialog.setOnKeyListener((dialogInterface, keyCode, keyEvent) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                dialogInterface.dismiss();
                stopVoice();
                return true; // Stop переопределение
            }
            return false;
        });

        dialog.setOnDismissListener(dialogInterface -> {

            // если не сворачивает, убрать указатель на активное диалоговое окно
            boolean isMinimized = btnMinimize.getTag() != null;
            // btnMinimize's tag is set only by minimize while audio plays. In that case the
            // instance stays reachable for onCloseActivity and stopInstance after the dialog is
            // gone, and is cleared later when playback ends.
            if (!isMinimized) instance = null;
        });

        UIUtils.setBatchClickListener(onClickListener, btnMinimize, btnClose, btnPlay);
        // Minimize is offered only for voices of three seconds or more.
        if (mVoice.durationSec < 3) btnMinimize.setVisibility(View.GONE);
    }

    /**
     * Only a playing voice is minimized into a notification. Otherwise the tag stays null and the
     * dismiss listener drops the static instance, so the click simply closes the dialog.
     */
    private void minimize() {
        if (isPlaying()) {
            btnMinimize.setTag(true);
            createVoiceNotification();
        }
        dialog.dismiss();
    }

    /**
     * Handles four cases. With no player yet, it starts playback. While playing, it pauses. While
     * paused, it resumes. A finished or stopped player, neither playing nor paused, plays the file
     * again from the start. After an MP3 completes mp is null, and with no Opus player the first
     * case applies.
     */
    private void onBtnPlayClick() {

        if (mp == null && opusPlayer == null) {

            playVoice();

        } else {
            if (isPlaying()) {
                isPaused = true;
                if (isOGG) opusPlayer.pause();
                else mp.pause();

                btnPlay.setImageDrawable(UIUtils.getTintDrawable(mContext, R.drawable.play_sound, R.color.black));

            } else {

                if (isPaused) {
                    isPaused = false;

                    if (isOGG) {
                        opusPlayer.resume();
                    } else {
                        mp.start();
                        // The progress timer cancels itself once isPlaying turns false, which a
                        // pause causes, so resuming MP3 needs a new timer. Opus reports progress
                        // through its own event sender instead.
                        startOnPlayerProgressListener();
                    }


                } else {
                    playVoice();
                }

                btnPlay.setImageDrawable(UIUtils.getTintDrawable(mContext, R.drawable.pause_sound, R.color.black));
            }
        }
    }

    /**
     * The Opus branch probes the file's total duration with OpusTool before playing. An empty or
     * unreadable Opus file sets isOGG to false and downloads the MP3 into the same audio_file.
     * That download thread posts playVoice again, which then takes the MediaPlayer branch.
     */
    private void playVoice() {
        prgLoadingVoice.setVisibility(View.GONE);
        btnPlay.setEnabled(true);
        btnPlay.setImageDrawable(UIUtils.getTintDrawable(mContext, R.drawable.pause_sound, R.color.black));

        if (isOGG) {

            try {

                OpusTool opusTool = new OpusTool();

                opusTool.openOpusFile(audio_file.getAbsolutePath());
                final long total_duration = opusTool.getTotalDuration();
                opusTool.closeOpusFile();

                if (total_duration == 0) { // пустой ogg: загрузить mp3

                    isOGG = false;
                    new Thread(mDownloadCacheProcess).start();

                } else {

                    // OpusPlayer is a singleton, so the event sender set here replaces any earlier
                    // one and routes stop, error and progress events to this instance.
                    opusPlayer = OpusPlayer.getInstance();
                    opusPlayer.setEventSender(new OpusEvent(mContext) {
                        @Override
                        public void sendEvent(int what) {

                            switch (what) {
                                case 1001: // остановка воспроизведения
                                    stopVoice();
                                    // View updates go through mHandlerUI rather than being made
                                    // inside the callback.
                                    mHandlerUI.post(onVoiceStop);

                                    // если окно свернуто, убрать указатель на экземпляр
                                    if (btnMinimize.getTag() != null) instance = null;
                                    break;

                                case 1003: // ошибка ogg, загрузить mp3
                                    // This fallback matches the empty-file case but also deletes
                                    // the bad Opus file before downloading the MP3.
                                    isOGG = false;
                                    audio_file.delete();
                                    new Thread(mDownloadCacheProcess).start();

                                    break;
                            }


                        }

                        @Override
                        public void sendProgressEvent(final long currentSec, final long totalSec) {
                            // Seconds from the player are scaled to milliseconds for
                            // milliSecondsToTimer; for example, 12 of 40 becomes 12000 and 40000
                            // ms, shown as the two formatted times joined by " - ".
                            final String current = Utils.milliSecondsToTimer(currentSec * 1000, !isOGG);
                            final String total = Utils.milliSecondsToTimer(totalSec * 1000, !isOGG);

                            mHandlerUI.post(new Runnable() {
                                @Override
                                public void run() {
                                    tvVoiceStatus.setText(current + " - " + total);
                                }
                            });
                        }
                    });
                    opusPlayer.play(audio_file.getAbsolutePath());
                    // getDuration is multiplied by 1000, so it is taken as seconds; onVoiceStop
                    // later shows this total.
                    soundDurationMillis = opusPlayer.getDuration() * 1000;
                }

            } catch (Exception e) {
                // Any exception while probing or starting the Opus file takes the same MP3
                // fallback as the error event.
                isOGG = false;
                audio_file.delete();
                new Thread(mDownloadCacheProcess).start();
            }

            // Returning here keeps the Opus branch from falling through into the MediaPlayer
            // setup.
            return;
        }

        // The MP3 branch prepares synchronously on the calling thread, so the duration is known
        // before start.
        mp = new MediaPlayer();

        try {
            mp.setDataSource(audio_file.getAbsolutePath());
            mp.prepare();
            soundDurationMillis = mp.getDuration();

        } catch (IOException e) {
            // On a read or prepare failure, the cached file is deleted, the voice url is passed to
            // Utils.openUrl and the dialog closes. The null check below then also shows a toast
            // and returns.
            mp = null;
            audio_file.delete();
            MyLog.log(e);
            e.printStackTrace();
            Utils.openUrl(mVoice.url, mContext);
            dialog.dismiss();
        }

        if (mp == null) {
            MyToast.toast(mContext, "Play voice error");
            dialog.dismiss();
            return;
        }


        // The flag is set before release, so isPlaying and stopVoice stop calling into this
        // player. mp is cleared so the next play click creates a new player.
        mp.setOnCompletionListener(mediaPlayer -> {
            mPlayerIsReleased = true;
            mediaPlayer.release();

            if (mp != null) mp = null;

            btnPlay.setEnabled(true);
            onVoiceStop.run();

            // если окно свернуто, убрать указатель на экземпляр
            if (btnMinimize.getTag() != null) instance = null;
        });

        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                mp = null;
                dialog.dismiss();
                audio_file.delete();

                MyToast.toast(mContext, "Play audio message error");
                // Returning false lets MediaPlayer go on to call the completion listener, which
                // releases the player and resets the controls.
                return false;
            }
        });

        // Reset before start, because an earlier playback of this instance set it when that
        // playback completed.
        mPlayerIsReleased = false;
        mp.start();

        startOnPlayerProgressListener();
    }

    /**
     * Opus counts as playing while the player works and no pause is recorded. MP3 asks MediaPlayer
     * after checking that the player was not released. Any exception, such as a MediaPlayer in an
     * illegal state, reads as not playing.
     */
    private boolean isPlaying() {
        try {
            if (isOGG)
                return opusPlayer != null && opusPlayer.isWorking() && !isPaused;
            if (mp != null && !mPlayerIsReleased && mp.isPlaying()) return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Stops only an active player. Opus is released only while working, and MP3 only while
     * playing, so a paused MediaPlayer is left as it is. With mp null, the MP3 check throws inside
     * the try and the call ends with nothing done.
     */
    private void stopVoice() {

        try {

            if (isOGG) {

                if (opusPlayer != null) {
                    if (opusPlayer.isWorking()) {
                        opusPlayer.release();
                    }
                }

            } else {
                if (!mPlayerIsReleased && mp.isPlaying()) {
                    mp.stop();
                    mp.release();
                    mp = null;
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Runs on the UI thread: posted from the Opus stop event and the progress timer, and called
     * directly from the MP3 completion listener. It resets the icon to play, shows the full
     * duration in place of the position, and removes any playback notification.
     */
    private final Runnable onVoiceStop = new Runnable() {
        @Override
        public void run() {
            btnPlay.setImageDrawable(UIUtils.getTintDrawable(mContext, R.drawable.play_sound, R.color.black));
            tvVoiceStatus.setText(Utils.milliSecondsToTimer(soundDurationMillis, !isOGG));
            dialog.setCancelable(true);
            closeNotification();
        }
    };

    /**
     * Runs on a plain Thread. The URL is chosen when the thread runs, so after a fallback sets
     * isOGG to false, the same target path receives the MP3. Data goes to a .tmp sibling first and
     * is renamed only after the stream ends, so an interrupted download leaves no partial file
     * under the name the constructor checks.
     */
    private final Runnable mDownloadCacheProcess = new Runnable() {
        @Override
        public void run() {
            String audio_file_path = audio_file.getAbsolutePath();
            File audio_file_tmp = new File(audio_file_path + ".tmp");

            // Creates the cache folder on first use; mkdirs does nothing when it already exists.
            File dir_temp = new File(audio_file_tmp.getParentFile().getAbsoluteFile() + "");
            dir_temp.mkdirs();

            FileOutputStream fos = null;

            try {
                String url = (isOGG ? mVoice.url : mVoice.link_mp3);
                URLConnection connection = new URL(url).openConnection();
                connection.connect();
                fos = new FileOutputStream(audio_file_tmp);
                InputStream input = connection.getInputStream();

                byte data[] = new byte[1024];
                int c;

                // Reads 1 KB chunks until read reports end of stream, checking the close button's
                // flag after each write.
                while ((c = input.read(data)) > 0) {

                    fos.write(data, 0, c);

                    if (download_canceled) {
                        fos.close();
                        input.close();
                        audio_file_tmp.delete();
                        return;
                    }
                }

                fos.close();
                input.close();

                // переименование файла
                audio_file_tmp.renameTo(new File(audio_file_path));

                // Успешное кеширование

                mHandlerUI.post(new Runnable() {
                    @Override
                    public void run() {
                        // Posted to the UI thread because playVoice touches views and creates
                        // players.
                        playVoice();
                    }
                });
                return;

            } catch (Exception e) {

                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e1) { }
                }

                    audio_file_tmp.delete();

                // On failure the partial .tmp is removed and only a toast is shown; the dialog
                // stays open with its loading state.
                MyToast.toast(mContext, "При загрузке аудиосообщения произошла ошибка");
            }
        }
    };


    private final View.OnClickListener onPopupButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            showVoicePopupMenu(view);
        }
    };

    private void startOnPlayerProgressListener() {
        // Polls on a Timer thread every 150 ms after a 100 ms delay. Once playback has stopped or
        // paused, it posts onVoiceStop and cancels itself. Otherwise it posts the MP3 position
        // against soundDurationMillis.
        new Timer().scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                if (!isPlaying()) {
                    mHandlerUI.post(onVoiceStop);
                    cancel();

                } else {

                    MediaPlayer player = mp; // the UI thread may drop mp at any moment
                    if (player == null) {
                        cancel();
                        return;
                    }

                    // If the player throws while being read, the timer is cancelled but still
                    // posts one last update with 0 as the position.
                    long currentPos = 0;

                    try {
                        currentPos = player.getCurrentPosition();
                    } catch (IllegalStateException e) {
                        cancel();
                    }

                    final String current = Utils.milliSecondsToTimer(currentPos, true);
                    final String total = Utils.milliSecondsToTimer(soundDurationMillis, true);

                    mHandlerUI.post(new Runnable() {
                        @Override
                        public void run() {
                            tvVoiceStatus.setText(current + " - " + total);
                        }
                    });
                }
            }

        }, 100, 150);
    }

    /**
     * Static, and needs only a view whose tag holds an Attachment.Voice. Item id 1 saves to a file
     * and id 2 adds the voice to the custom collection.
     */
    public static void showVoicePopupMenu(View view) {

        final Attachment.Voice tag = (Attachment.Voice) view.getTag();

        PopupMenu p = new PopupMenu(view.getContext(), view);

        p.getMenu().add(0, 1, 0, R.string.pop_item_save_to_file);
        p.getMenu().add(0, 2, 0, R.string.pop_item_add_to_collection);

        p.setOnMenuItemClickListener(menuItem -> {
            Context ctx = view.getContext();
            if (menuItem.getItemId() == 1) {
                new DownloadVoice(ctx, tag);
            } else if (menuItem.getItemId() == 2) {
                new AddVoiceToCustomCollection(ctx, tag);
            }

            return true;
        });


        p.show();
    }


    /**
     * Saves a voice's MP3 to public storage in three steps: a permission check, a name dialog,
     * then a SaveVoiceToFile loader.
     */
    public static class DownloadVoice {

        private Context mContext;
        private Attachment.Voice docVoice;

        /**
         * Takes the Doc type but casts it to Voice, so callers pass a Voice, as showVoicePopupMenu
         * does. When the permission check fails, the constructor returns before showing the
         * dialog.
         */
        DownloadVoice(Context ctx, Attachment.Doc doc) {
            this.docVoice = (Attachment.Voice) doc;
            this.mContext = ctx;

            if (!DownloadToGalleryHelper.checkStorageWritePermission(ctx)) return;

            dialogConfirmSave();
        }


        private void dialogConfirmSave() {

            final View layout = UIUtils.inflate(mContext, R.layout.dialog_input);
            final TextView tvTitle = (TextView) layout.findViewById(R.id.tvTitleInput);
            final EditText edt = (EditText) layout.findViewById(R.id.edtMessage);

            tvTitle.setText(R.string.text_save_voice_to_file);
            UIUtils.setTextColotRes(tvTitle, R.color.md_grey_500);
            edt.setMaxLines(1);
            edt.setSingleLine(true);

            // The default name matches the cache file name without its extension, for example
            // voice_5_7.
            edt.setText("voice_" + docVoice.owner_id + "_" + docVoice.id);

            new AlertDialog.Builder(mContext)
                    .setTitle(R.string.action_menu_save)
                    .setView(layout)
                    .setNegativeButton(R.string.btnCancel, null)
                    .setPositiveButton(R.string.btnSave, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // сохранить файл с переданным именем
                            String fileName = edt.getText().toString().trim();

                            // An empty name shows a toast and opens a fresh dialog, which starts
                            // again from the default name.
                            if (fileName.isEmpty()) {
                                MyToast.toast(mContext, Integer.valueOf(R.string.text_save_enter_voice_title));
                                dialogConfirmSave();

                            } else {
                                // Only the sanitized name reaches the loader, which adds the .mp3
                                // extension and any duplicate suffix.
                                fileName = FileUtils2.setValidFilenameCyrillic(fileName);
                                downloadVoiceToMemory(fileName);
                            }

                        }
                    })
                    .show();

        }

        private void downloadVoiceToMemory(String filename) {

            if (!DownloadToGalleryHelper.checkStorageWritePermission(mContext)) return;

            new SaveVoiceToFile(filename).execute();
        }


        /**
         * The constructor picks a free file name and shows the progress dialog, doInBackground
         * streams the MP3, and postExecute reports the saved path. The download_canceled and
         * save_success flags carry state between these hooks.
         */
        private class SaveVoiceToFile extends DataLoader {

            boolean download_canceled = false;
            boolean save_success = false;
            File audio_file;
            String filename_display_for_user;
            String new_file_name;

            private ProgressDialog prgLoading;

            SaveVoiceToFile(String filename) {

                File root_dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                File voice_dir = new File(root_dir, "vk_voices");
                if (!voice_dir.exists()) voice_dir.mkdirs();

                // Before Android 10 the folder must be writable through the file API. Otherwise
                // cancelled is set and the constructor returns before the progress dialog is set
                // up.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !voice_dir.canWrite()) {
                    cancelled = true;
                    MyToast.toast(mContext, "Ошибка, отказано в доступе к папке\n" + voice_dir.getAbsolutePath());
                    return;
                }

                // обработка дубликатов имени
                int count = 0;

                // Tries name.mp3, then name (1).mp3, name (2).mp3 and so on, stopping at the first
                // file that is absent or at most 1 byte long, so such a near-empty file is reused.
                // With name.mp3 and name (1).mp3 both present and non-empty, count runs 0, 1, 2
                // and the file becomes name (2).mp3.
                do {
                    String suffix = count == 0 ? "" : " (" + count + ")";
                    new_file_name = filename + suffix + ".mp3";
                    audio_file = new File(voice_dir, new_file_name);
                    count++;
                } while (audio_file.exists() && audio_file.length() > 1);

                prgLoading = new ProgressDialogBuilder(mContext)
                        .setTitle("Loading...")
                        .setMessage("Загрузка аудиосообщения, пожалуйста подождите...")
                        .setNegativeButton(R.string.btnCancel, null)
                        .build();

                prgLoading.show();
            }

            @Override
            public void doInBackground() {

                String audio_file_path = audio_file.getAbsolutePath();
                File audio_file_tmp = null;

                OutputStream fos = null;

                try {

                    // From Android 10 the file is created as a MediaStore Downloads entry under
                    // Download/vk_voices and written straight through the content URI with no temp
                    // file. The path shown to the user is then that relative location.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                        String relativeLocation = Environment.DIRECTORY_DOWNLOADS + "/vk_voices";

                        final ContentResolver resolver = mContext.getContentResolver();
                        final ContentValues contentValues = new ContentValues();

                        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, new_file_name);
                        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relativeLocation);

                        Uri otherCollectionUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                        Uri filename_uri = resolver.insert(otherCollectionUri, contentValues);
                        filename_display_for_user = relativeLocation + "/" + new_file_name;

                        fos = resolver.openOutputStream(filename_uri);

                    } else {
                        // Older versions write to a .tmp beside the target and rename it after the
                        // download, as the cache download does.
                        audio_file_tmp = new File(audio_file_path + ".tmp");
                        filename_display_for_user = audio_file_path;

                        File dir_temp = new File(audio_file_tmp.getParentFile().getAbsoluteFile() + "");
                        dir_temp.mkdirs();

                        fos = new FileOutputStream(audio_file_tmp);
                    }


                    // Always uses the MP3 link, matching the .mp3 extension chosen in the
                    // constructor, whatever the voice's duration.
                    String url = docVoice.link_mp3;
                    URLConnection connection = new URL(url).openConnection();
                    connection.connect();

                    InputStream input = connection.getInputStream();

                    byte data[] = new byte[1024];
                    int c;

                    while ((c = input.read(data)) > 0) {

                        fos.write(data, 0, c);

                        if (download_canceled) {
                            fos.close();
                            input.close();
                            if (audio_file_tmp != null) audio_file_tmp.delete();
                            return;
                        }
                    }

                    fos.close();
                    input.close();

                    // переименование файла
                    if (audio_file_tmp != null) audio_file_tmp.renameTo(new File(audio_file_path));
                    // Set only after the whole stream is written and closed; postExecute shows the
                    // success dialog only in that case.
                    save_success = true;

                    return;

                } catch (Exception e) {

                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException ignored) {
                        }
                    }

                    if (audio_file_tmp != null) audio_file_tmp.delete();

                    MyToast.toast(mContext, "При загрузке аудиосообщения произошла ошибка");
                }
            }

            @Override
            public void postExecute() {

                prgLoading.dismiss();

                if (save_success) {
                    // Shortens the primary-storage prefix for display only; the relative path used
                    // from Android 10 has no such prefix and stays as it is.
                    filename_display_for_user = filename_display_for_user.replace("/storage/emulated/0", "/sdcard");

                    new AlertDialog.Builder(mContext)
                            .setTitle(R.string.title_saved_ok)
                            .setMessage("Аудиосообщение сохранено на карту памяти в папку:\n" + filename_display_for_user)
                            .setPositiveButton(R.string.btnClose, null)
                            .show();
                }
            }

        }
    }

    /**
     * Adds the voice's audio URL as a new item of the user's custom collection, after asking for a
     * title.
     */
    public static class AddVoiceToCustomCollection {

        Attachment.Voice doc;
        private Context ctx;

        public AddVoiceToCustomCollection(Context ctx, Attachment.Voice doc) {
            this.ctx = ctx;
            this.doc = doc;

            showInputDialog();
        }

        private void showInputDialog() {

            final View layout = UIUtils.inflate(ctx, R.layout.dialog_input);

            final TextView tvTitle = (TextView) layout.findViewById(R.id.tvTitleInput);
            final EditText edt = (EditText) layout.findViewById(R.id.edtMessage);

            tvTitle.setText(R.string.text_save_enter_voice_title);
            UIUtils.setTextColotRes(tvTitle, R.color.md_grey_500);
            edt.setHint(R.string.text_voice_title_in_list);

            new AlertDialog.Builder(ctx)
                    .setTitle(R.string.pop_item_add_to_collection)
                    .setView(layout)
                    .setNegativeButton(R.string.btnCancel, null)
                    .setPositiveButton(R.string.btnSave, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // добавить в коллекцию с введённым названием
                            String fileName = edt.getText().toString().trim();

                            // Same empty-input handling as the save dialog, except that the title
                            // field starts blank on each retry.
                            if (fileName.isEmpty()) {
                                MyToast.toast(ctx, Integer.valueOf(R.string.text_save_enter_voice_title));
                                showInputDialog();

                            } else {
                                saveDocToDatabase(fileName);
                            }

                        }
                    })
                    .show();

        }


        private void saveDocToDatabase(String fileName) {

            // The URL and isMP3 follow the constructor's rule: a duration under one second means
            // the MP3 link.
            String url = doc.durationSec < 1 ? doc.link_mp3 : doc.url;
            String collection_id = "_custom_user_collection_" + VkApi.getUserId();
            // The same counter as the collection's own adds and restores, so indexes never clash.
            String optionKey = "custom_collection_last_id_" + VkApi.getUserId();
            int last_index = DBHelper.getInstance().getOptionInt(optionKey, 0);

            MemItem memItem = new MemItem(url, fileName);
            memItem.collection_id = collection_id;
            // The new item takes the next index after the stored counter. With a counter of 4 the
            // item gets 5, and 5 is written back only when addMemes reports success, so a failed
            // insert leaves the counter unchanged.
            memItem.index = last_index + 1;
            memItem.isMP3 = doc.durationSec < 1;

            ArrayList<MemItem> list = new ArrayList<>(1);
            list.add(memItem);

            boolean save_success = DBHelper.getInstance().addMemes(list);
            if (save_success) DBHelper.getInstance().setOption(optionKey, "" + memItem.index);

            MyToast.toast(ctx, save_success ? "Аудио добавлено в коллекцию" : "Ошибка при добавлении");
        }

    }


    // VOICE NOTIF

    public void createVoiceNotification() {

        // Called from minimize while audio plays. On Android 8 and later a channel must exist
        // before notify, so it is created on each call with the same id.
        String CHANNEL_ID = "VoiceListen";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            String channelName = "Listening voice";

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

        String sender = VkUtils.getNameById(mVoice.owner_id);

        NotificationCompat.Builder builder =  new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setContentTitle(mContext.getString(R.string.attach_voice))
                .setContentText("Воспроизведение")
                .setSmallIcon(R.drawable.microphone_64)
                .setAutoCancel(true)
                .setOngoing(false)
                .setOnlyAlertOnce(false)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // The generic playback text is replaced by the sender name when VkUtils returns one; the
        // literal string "null" is also treated as no name.
        if (!sender.isEmpty() && !sender.equals("null")) builder.setContentText(sender);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);

        final Intent dismissIntent = new Intent(mContext, ReceiverDismissVoiceListening.class);
        // The stop action and swiping the notification away send the same broadcast to
        // ReceiverDismissVoiceListening.
        PendingIntent piDismiss = PendingIntent.getBroadcast(mContext, 0, dismissIntent, 0);

        builder.addAction(0, mContext.getString(R.string.btn_stop_voice), piDismiss);
        builder.setDeleteIntent(piDismiss);

        // Because the id is fixed, each call replaces the single notification, and
        // closeNotification cancels it by the same id.
        notificationManager.notify(Const.NOTIFICATION_VOICE_LISTEN_ID, builder.build());
    }

    private void closeNotification() {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
        notificationManager.cancel(Const.NOTIFICATION_VOICE_LISTEN_ID);
    }

    /**
     * When the activity closes, audio that is still playing continues: the instance is minimized
     * into a notification unless it already is. An instance with nothing playing is just dropped.
     */
    public synchronized static void onCloseActivity() {
        if (instance == null) return;

        if (instance.isPlaying()) {
            boolean isMinimized = instance.btnMinimize.getTag() != null;
            if (!isMinimized) instance.minimize();
        } else {
            if (instance != null) instance = null;
        }
    }

    /**
     * The constructor calls this when another instance exists. It clears the notification, stops
     * any player and drops the pointer, but does not dismiss the old dialog.
     */
    public synchronized static void stopInstance() {
        if (instance != null) {
            instance.closeNotification();

            instance.stopVoice();
            instance = null;
        }
    }
}

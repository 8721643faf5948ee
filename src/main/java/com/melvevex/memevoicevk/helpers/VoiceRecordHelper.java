/*
 * Shows a voice-recording dialog and uploads the recorded file to VK as an audio-message document.
 * show() locks orientation, checks the RECORD_AUDIO permission and, if it is granted, shows the
 * dialog and starts an Opus recording into an .ogg file in the voice cache. A 100 ms timer updates
 * the elapsed-time label and, when a peer id is set, sends an audiomessage activity to VK. The
 * record, cancel and select buttons share isRecord, hasRecord, mFile and calcExec; select hands
 * the file path to the callback set through setOnRecordCallback. The static sendVoice and
 * uploadVoiceFile make VK calls in sequence: get an upload server, upload the file, save it with
 * docs.save, then send it in a message.
 */
package com.melvevex.memevoicevk.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melvevex.apphelpers.CalcExec;
import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.memevoicevk.Const;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.utils.Analytics;
import com.melvevex.memevoicevk.vk.VkApi;
import com.melvevex.memevoicevk.vk.entities.Attachment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import top.oply.opuslib.OpusEvent;
import top.oply.opuslib.OpusRecorder;

/**
 * Extends AlertDialog.Builder so that show() can set up the view and listeners before building;
 * mDialog stays null until show() succeeds, and the button handlers and recordVoice all dismiss
 * it.
 */
public class VoiceRecordHelper extends AlertDialog.Builder {

    private OpusRecorder opusRecorder;
    private Activity mActivity;
    private AlertDialog mDialog;
    private String mFile;
    private ImageButton btnRec;
    private TextView tvRecordStatus;
    private boolean isRecord = false;
    private TextView tvTimeStatus;
    private CalcExec calcExec;
    /**
     * new Handler() binds to the looper of the thread that constructs the helper; the timer posts
     * label updates through it, so construction belongs on the UI thread.
     */
    private Handler h = new Handler();
    /**
     * When null, no typing activity is sent to VK.
     */
    private String mTypingPeerId = null;
    private Callback onRecordCallback;

    public VoiceRecordHelper(Activity activity) {
        super(activity);
        mActivity = activity;
    }

    @Override
    public AlertDialog show() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_voice_record, null);
        btnRec = (ImageButton) UIUtils.getView(v, R.id.btnRec);
        tvTimeStatus = (TextView) UIUtils.getView(v, R.id.tvTimeStatus);
        tvRecordStatus = (TextView) UIUtils.getView(v, R.id.tvRecordStatus);

        v.findViewById(R.id.btnCancel).setOnClickListener(onClickListener);
        v.findViewById(R.id.btnSelect).setOnClickListener(onClickListener);


        setView(v);
        setCancelable(false);
        setTitle(R.string.attach_voice);
        btnRec.setOnClickListener(onClickListener);
        // Orientation stays locked while recording. The dismiss listeners restore sensor-based
        // orientation.
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        });

        // check permission
        if (hasRecordPermission()) {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
            // super.show() builds the dialog from the builder settings; recordVoice needs mDialog
            // set first because its error paths dismiss it and it replaces the dismiss listener.
            mDialog = super.show();
            recordVoice();
            return mDialog;
        }

        // Without permission, no dialog is shown and callers get null; the permission request has
        // already been sent with ACTION_REQUEST_PERMISSION_RECORDAUDIO, and its result arrives at
        // the activity.
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        return null;

    }

    private boolean hasRecordPermission() {
        // Runtime permission checks apply only from API 23; on older versions the method returns
        // true without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (mActivity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                MyToast.toast(mActivity, R.string.toast_required_record_audio_permission);
                mActivity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, Const.ACTION_REQUEST_PERMISSION_RECORDAUDIO);

                return false;
            }


        return true;
    }

    private void stopAndAttachVoice() {
        isRecord = false;

        if (opusRecorder != null && opusRecorder.isWorking()) {
            opusRecorder.stopRecording();
        }

        if (onRecordCallback != null) {
            // Passes the .ogg path and progress 1 to the callback, and the file is kept, whereas
            // cancelVoiceRecord deletes it.
            onRecordCallback.onCallback(mFile, 1);
        }

        mDialog.dismiss();
    }

    private void cancelConfirm() {
        long dur = calcExec.current();

        // Takes shorter than 5000 ms are dropped without asking; e.g. 3200 ms cancels at once,
        // while 7000 ms shows a Yes/No confirmation.
        if (dur < 5000) {
            cancelVoiceRecord();
        } else {
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.btnCancel)
                    .setMessage(R.string.title_cancel_record)
                    .setNegativeButton(R.string.btnNo, null)
                    .setPositiveButton(R.string.btnYes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelVoiceRecord();
                        }
                    }).show();
        }

    }

    private void cancelVoiceRecord() {
        isRecord = false;

        // Errors while stopping are swallowed so that the file delete and the dismiss still run.
        if (opusRecorder != null) try {
            if (opusRecorder.isWorking())
                opusRecorder.stopRecording();
        } catch (Exception e) {
        }

        if (mFile != null)
            new File(mFile).delete();

        mDialog.dismiss();
    }

    private void stopRecord() {
        isRecord = false;
        opusRecorder.stopRecording();
        btnRec.setImageResource(R.drawable.microphone_64);
        tvRecordStatus.setText("Запись завершена");
        // A take counts only if it ran at least 3000 ms; e.g. 2500 ms leaves hasRecord false, so
        // pressing record again starts a new take and recordVoice deletes the old file.
        hasRecord = calcExec.getExecTime() >= 3000;
    }

    boolean hasRecord = false;

    private void recordVoice() {
        // Removes the previous take before a new name is chosen, so re-recording leaves only one
        // file from this dialog.
        if (mFile != null)
            new File(mFile).delete();


        tvRecordStatus.setText(R.string.text_title_recording_voice);
        btnRec.setImageResource(R.drawable.stop_64);
        isRecord = true;

        // create file to record
        File dir = new File(VoiceOpenHelper.getVoiceCache(getContext()));
        dir.mkdirs();
        // The name uses a random number from 0 to 7776, e.g. rec_voice1234.ogg inside the voice
        // cache directory.
        mFile = dir.getAbsolutePath() + "/rec_voice" + new Random().nextInt(7777) + ".ogg";


        try {
            opusRecorder = OpusRecorder.getInstance();
            opusRecorder.startRecording(mFile);
        } catch (Exception e) {
            // If the recorder fails to start, the dialog closes and the error is reported, and the
            // timer and event listener are never set up.
            mDialog.dismiss();
            MyToast.toastL(getContext(), "Error recording voice:\n" + e.getMessage());
            Analytics.sendError("RecordVoice", e);
            return;
        }

        startOnPlayerProgressListener();

        // Replaces the builder's dismiss listener; clearing isRecord here makes the timer task
        // stop on its next tick, and orientation is restored.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isRecord = false;
                mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        });

        // On the error event the dialog is closed and isRecord cleared, which also stops the
        // timer.
        opusRecorder.setEventSender(new OpusEvent(getContext()) {
            @Override
            public void sendEvent(int event_type) {
                // 2003: recording error
                switch (event_type) {
                    case 2003:
                      MyToast.toast(getContext(), "Audio record error");
                      mDialog.dismiss();
                        isRecord = false;
                        break;
                }
            }
        });

    }

    private void startOnPlayerProgressListener() {
        // calcExec restarts with each take, so the label, the 5000 ms cancel threshold and the
        // 3000 ms hasRecord threshold all measure the current take.
        calcExec = CalcExec.newInstance().start();
        Timer timer = new Timer();
        // Ticks every 100 ms after a 100 ms delay on the Timer's own thread, so the label text is
        // posted to the handler rather than set directly.
        timer.scheduleAtFixedRate(new TimerTask() {
            // Per-task time of the last typing send; since it starts at 0, the first tick-based
            // send happens once 5000 ms have passed, e.g. at 5000, 10000 and so on.
            long lastTypingSentTs = 0;

            @Override
            public void run() {
                if (!isRecord) {
                    cancel();
                    timer.cancel(); // its thread ends with the recording
                    return;
                }

                final String current = Utils.milliSecondsToTimer(calcExec.current(), true);

                h.post(new Runnable() {
                    @Override
                    public void run() {
                        tvTimeStatus.setText(current);
                    }
                });

                // send typing action to vk every 5 sec
                if (mTypingPeerId != null)
                    if (calcExec.getExecTime() - lastTypingSentTs >= 5000) {
                        lastTypingSentTs = calcExec.getExecTime();
                        MyLog.log("send typing");
                        sendTypingActionToVK();
                    }

            }
        }, 100, 100);


        // Sends one typing action right away so the peer sees it before the first 5000 ms interval
        // ends.
        if (mTypingPeerId != null)
            sendTypingActionToVK();
    }


    private void sendTypingActionToVK() {
        // The call's result is not read here.
        new VkApi().threadApi("messages.setActivity", "peer_id", mTypingPeerId, "type", "audiomessage");
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnCancel:
                    cancelConfirm();
                    break;
                case R.id.btnRec:
                    // While recording, the button stops the take; when idle, it starts a new take
                    // only if the last one did not reach 3000 ms.
                    if (!isRecord) {
                        if (!hasRecord)
                            recordVoice();
                    } else
                        stopRecord();
                    break;
                case R.id.btnSelect:
                    stopAndAttachVoice();
                    break;
            }
        }
    };

    public VoiceRecordHelper setOnRecordCallback(Callback onRecordCallback) {
        this.onRecordCallback = onRecordCallback;
        return this;
    }

    public VoiceRecordHelper setSendTypingAction(String peer_id) {
        this.mTypingPeerId = peer_id;
        return this;
    }


    /**
     * Overload with no progress callback and no cancel flag.
     */
    public static Attachment.Voice sendVoice(Activity activity, File file, String peer_id, String ext, String group_id){
        return sendVoice(activity, file, peer_id, ext, null, null, group_id);
    }

    /**
     * Send voice message to VK
     */
    public static com.melvevex.memevoicevk.vk.entities.Attachment.Voice sendVoice(Activity activity, File file, String peer_id, String ext, Callback callback, final boolean[] canceled, String group_id) {
        try {
            Attachment.Voice document = uploadVoiceFile(activity, file, peer_id, ext, callback, canceled, group_id);

            // send doc message to user
            if (document != null && document.error_code == 0) {
                // random_id is a random number from 0 to 999998.
                int rand_id = new Random().nextInt(999999);

                VkApi vkapi = new VkApi(activity);
                ArrayList<String> params = VkApi.paramsAsList(
                        "peer_id=" + peer_id,
                        "random_id=" + rand_id,
                        "attachment=doc" + document.owner_id + "_" + document.id);

                if (group_id != null)
                    params.add("group_id=" + group_id);

                vkapi.api("messages.send", params);
                MyLog.log(vkapi.getResponse());  // send message debug


                if (vkapi.hasError()) {
                    // An API error becomes an exception so that it reaches the catch below, is
                    // logged, and the method returns null instead of the uploaded document.
                    throw new RuntimeException(vkapi.getResponse());
                }

            }

            return document;

        } catch (Exception e) {
            MyLog.log(e);
        }

        return null;
    }


    /**
     * Upload voice file to VK and returns document object
     * @param canceled solves to cancel before save doc by user
     */
    public static com.melvevex.memevoicevk.vk.entities.Attachment.Voice uploadVoiceFile(Activity activity, File file, String peer_id, String ext, final Callback callback, final boolean[] canceled, String group_id) throws Exception {
        final VkApi vkapi = new VkApi(activity);
        vkapi.setVersion("5.130");
        ArrayList<String> params = VkApi.paramsAsList("type=audio_message");
        params.add("peer_id=" + peer_id);
        // group_id is added only when one is given; the same rule applies to docs.save and
        // messages.send.
        if (group_id != null) params.add("group_id=" + group_id);

        vkapi.api("docs.getMessagesUploadServer", params);

        if (vkapi.hasError()) {
            MyLog.log(vkapi.getErrorDescription());

            // On error, this returns a Voice that carries only error_code instead of null, so
            // sendVoice can tell this failure apart from a cancel.
            Attachment.Voice v = new Attachment.Voice();
            v.error_code = vkapi.getError();
            return v;
        }

        String url = vkapi.getResponseString("upload_url");

        Callback _callback = callback;
        // cancel listener
        if (canceled != null && callback != null) {
            final Callback _call = callback;
            _callback = new Callback() {
                @Override
                public void onCallback(Object data, int progress) {
                    if (canceled[0])
                        vkapi.setCanceled();

                    _call.onCallback(data, progress);
                }
            };
        }

        // prefix hashes the upload URL plus the current time, and token is the first 16 characters
        // of a hash over peer, file name and prefix, so each send gets a different token.
        String prefix = Utils.getStringMD5(url + System.currentTimeMillis()); // create voice msg unique id
        String token = Utils.getStringMD5(peer_id + file.getName() + prefix).substring(0, 16);  // create file unique id


        // set prefix (token)
        if (Sets.getBoolean("use_salt", true))
        {
            // With use_salt on (the default), the token is appended to the end of the local file
            // in place, so the uploaded bytes differ on every send.
            FileWriter fstream = new FileWriter(file.getAbsolutePath(), true); // append mode true
            BufferedWriter out = new BufferedWriter(fstream);
            out.write(token);
            out.close();
        }

        vkapi.uploadFile(url, file.getAbsolutePath(), "file", token, _callback);

        // A cancel seen after the upload returns null before docs.save, so no document is saved.
        if (canceled != null && canceled[0]) return null;

        // NOW GETTING DOC ID

        JSONObject jsonFile = vkapi.getResponseAsObject();
        String document = jsonFile.getString("file");  // make doc info
        // The title is audiomessage.<ext>, e.g. audiomessage.ogg.
        String filename = "audiomessage." + ext;  // make doc info


        ArrayList<String> map = VkApi.paramsAsList("file=" + document, "title=" + filename);
        if (group_id != null) {
            map.add("group_id=" + group_id);
        }

        // save doc
        vkapi.setVersion("5.130");
        vkapi.api("docs.save", map);

        if (vkapi.hasError()) {
            MyLog.log(vkapi.getErrorDescription());
            return null;
        }


        JSONObject doc;

        try {
            /*response 	object, containing information about saved
            audio_message document*/
            JSONObject result = vkapi.getJsonResponse();
            // Reads the document from the key named by the response's type field; if that fails,
            // the fallback takes the first element of an array response.
            doc = result.getJSONObject(result.getString("type"));
        } catch (Exception e) {
            doc = vkapi.getResponseArray().getJSONObject(0);
        }


        String _doc_id = doc.getString("id");
        String _owner_id = doc.getString("owner_id");
        String _access_key = doc.optString("access_key");

        Attachment.Voice attachDoc = new Attachment.Voice();
        attachDoc.id = _doc_id;
        attachDoc.owner_id = _owner_id;
        attachDoc.acc_key = _access_key;
        attachDoc.url = doc.optString("link_ogg");
        attachDoc.link_mp3 = doc.optString("link_mp3");
        attachDoc.durationSec = doc.optInt("duration");
        // ext is set to ogg whatever the ext argument was; the argument only affects the title.
        attachDoc.ext = "ogg";

        return attachDoc;
    }

}

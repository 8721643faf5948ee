/*
 * Bottom sheet that previews a VK chat from an invite link and lets the user join it.
 * onViewCreated hides the content and calls messages.getChatPreview. The response either shows the
 * title, avatar and member count, opens the chat directly when the user is already a member, or
 * reports an error. The join button calls messages.joinChatByInviteLink and opens the resulting
 * chat, and the link set by getInstance is kept across recreation through the saved state.
 */
package com.melvevex.memevoicevk.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.activity.ActivityDialog;
import com.melvevex.memevoicevk.vk.LongPoll;
import com.melvevex.memevoicevk.vk.VKCallback;
import com.melvevex.memevoicevk.vk.VkApi;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONObject;

public class FragmentJoinChatDialog extends BottomSheetDialogFragment{
    View layerLoadingSplash, layerContent;

    ProgressBar prgLoadingChat;
    TextView tvLoadingStatus;
    TextView tvChatTitle, tvChatMembersCount;
    CircleImageView ivAvatar;
    Button btnJoin;

    private String link;

    /**
     * The link is stored on a field rather than in arguments; onSaveInstanceState and onCreate
     * carry it across recreation.
     */
    public static FragmentJoinChatDialog getInstance(String link){
        FragmentJoinChatDialog dialog = new FragmentJoinChatDialog();

        dialog.link = link;

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_joinchat_dialog, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated sheet gets its link back from the saved state.
        if (savedInstanceState != null) link = savedInstanceState.getString("link");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("link", link);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View v, Bundle b){
        layerLoadingSplash = v.findViewById(R.id.layerLoadingSplash);
        layerContent = v.findViewById(R.id.layerContent);

        prgLoadingChat = v.findViewById(R.id.prgLoadingChat);
        tvLoadingStatus = v.findViewById(R.id.tvLoadingStatus);

        tvChatTitle = v.findViewById(R.id.tvChatTitle);
        tvChatMembersCount = v.findViewById(R.id.tvChatMembersCount);

        ivAvatar = v.findViewById(R.id.ivAvatar);

        btnJoin = v.findViewById(R.id.btnJoin);

        // The content stays hidden behind the loading splash until the preview arrives.
        layerContent.setVisibility(View.GONE);
        UIUtils.setBatchClickListener(onClickListener, btnJoin);

        loadChatInfo();
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(view.getId() == R.id.btnJoin){
                actionJoinChat();
            }
        }
    };

    private void loadChatInfo(){
        // Sends the link as the link parameter, parses the response, then logs it.
        new VkApi(getActivity()).apiThreadWithUiCallback(new VKCallback() {
            @Override
            public void onResult(VkApi data) {
                parseInviteLinkResponse(data);

                MyLog.log(data.getResponse());
            }
        }, "messages.getChatPreview", "link", link);
    }

    private void parseInviteLinkResponse(VkApi api){
        try {
            // On error the spinner stops but the splash stays, with a status message. Code 100
            // closes the sheet with a toast, 917 reports that the user was removed from the chat,
            // and any other code shows the code and description.
            if (api.hasError()) {
                prgLoadingChat.setVisibility(View.GONE);

                int errorCode = api.getError();

                if(errorCode == 100){
                    MyToast.toastL(getContext(),"Ошибка, чат не найден по данной ссылке");
                    dismiss();
                }else if(errorCode == 917){
                    tvLoadingStatus.setText("Ошибка, вы были исключены из этой беседы");
                }else{
                    tvLoadingStatus.setText("Error code " + api.getError() + "\n" + api.getErrorDescription());
                }

                return;
            }

            JSONObject j = api.getJsonResponse();

            // Without a preview object nothing changes, and the splash stays.
            if (j.has("preview")) {
                JSONObject preview = j.getJSONObject("preview");

                // A missing title shows the text "null", and a missing members_count gives 0.
                String title = preview.optString("title", "null");
                int membersCount = preview.optInt("members_count");
                boolean joined = preview.optBoolean("joined", false);

                // An existing member with a nonzero local_id goes straight to that chat, whose
                // dialog id is local_id offset by LongPoll.CHAT_FROM. A zero local_id falls
                // through to the normal preview.
                if (joined){
                    int localId = preview.optInt("local_id", 0);
                    if(localId != 0){

                        ActivityDialog.showDialog(Long.toString(LongPoll.CHAT_FROM + localId), getActivity());
                        dismiss();
                        return;
                    }

                }

                if (preview.has("photo")) {
                    loadAvatar(preview.getJSONObject("photo").getString("photo_200"));
                }

                tvChatTitle.setText(title);

                // Shows the count followed by the plural form chosen for that number from
                // plural_chat_users.
                tvChatMembersCount.setText(membersCount + " " + Utils.pluralValue(getContext(), R.array.plural_chat_users, membersCount));

                layerLoadingSplash.setVisibility(View.GONE);
                layerContent.setVisibility(View.VISIBLE);
            }

        }catch (Exception e){
            e.printStackTrace();
            MyToast.toastL(getContext(),"При загрузке произошла ошибка\n" + e.getMessage());
            dismiss();
        }
    }

    /**
     * Switches back to the splash while joining; on an error the sheet stays there with the
     * message.
     */
    private void actionJoinChat(){
        layerLoadingSplash.setVisibility(View.VISIBLE);
        layerContent.setVisibility(View.GONE);

        new VkApi(getActivity()).apiThreadWithUiCallback(new VKCallback() {
            @Override
            public void onResult(VkApi data) {
                if(data.hasError()){
                    prgLoadingChat.setVisibility(View.GONE);
                    tvLoadingStatus.setText("Error code " + data.getError() + "\n" + data.getErrorDescription());

                }else{
                    int chatId = 0;

                    try{
                        // A missing or unreadable chat_id leaves 0, which closes the sheet with a
                        // toast instead of opening a chat.
                        chatId = data.getJsonResponse().optInt("chat_id", 0);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    if(chatId != 0){

                        ActivityDialog.showDialog(Long.toString(LongPoll.CHAT_FROM + chatId), getActivity());
                        dismiss();

                    }else{
                        MyToast.toastL(getContext(), "Incorrect chat id");
                        dismiss();
                    }

                }
            }
        }, "messages.joinChatByInviteLink", "link", link);
    }

    private void loadAvatar(String url){
        // The camera_200 drawable is passed as the placeholder image for the avatar.
        new ImageCache(getActivity())
                .setSaveImagesAsUrlHashSet(true)
                .useThumbs(true)
                .loadImageToView(url, ivAvatar, R.drawable.camera_200);
    }


}

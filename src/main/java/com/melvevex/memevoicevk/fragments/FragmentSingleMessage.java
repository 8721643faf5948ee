package com.melvevex.memevoicevk.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.melvevex.dataloader.DataLoader;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.adapters.AdapterChatDialog;
import com.melvevex.memevoicevk.vk.VKParse;
import com.melvevex.memevoicevk.vk.VkApi;
import com.melvevex.memevoicevk.vk.entities.VKMessage;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One message loaded by messages.getById, shown as a dialog with all of its forwarded messages,
 * one row each.
 */
public class FragmentSingleMessage extends BaseFragment {
    private AdapterChatDialog mAdapter;

    public static FragmentSingleMessage getInstance(int messageId, String adminGroupId) {
        FragmentSingleMessage f = new FragmentSingleMessage();
        Bundle args = new Bundle();
        args.putInt("message_id", messageId);
        args.putString("admin_group_id", adminGroupId);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_single_message, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_forwarded_messages);
        mAdapter = new AdapterChatDialog(getActivity(), getArguments().getString("admin_group_id"));
        mAdapter.setAsForwardMessagesView();
        ((ListView) findViewById(R.id.lvMessages)).setAdapter(mAdapter);
        new LoadMessage().execute();
    }

    private class LoadMessage extends DataLoader {
        private final ArrayList<VKMessage> rows = new ArrayList<>();

        @Override
        public void doInBackground() {
            VkApi api = new VkApi(getActivity());
            ArrayList<String> params = VkApi.paramsAsList("message_ids=" + getArguments().getInt("message_id"),
                    "extended=1", "fields=photo_100");
            String groupId = getArguments().getString("admin_group_id");
            if (groupId != null) params.add("group_id=" + groupId);
            api.api("messages.getById", params);
            try {
                JSONObject response = api.getJsonResponse();
                JSONArray profiles = response.optJSONArray("profiles");
                if (profiles != null) VKParse.readUsers(profiles, false);
                VKMessage msg = VKParse.parseVKMessage(response.getJSONArray("items").getJSONObject(0));
                if (msg.fwdMessages != null) rows.addAll(msg.fwdMessages);
                else rows.add(msg);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void postExecute() {
            if (!hasActivity() || getView() == null) return;
            findViewById(R.id.prgLoadingMessage).setVisibility(View.GONE);
            mAdapter.mList.addAll(rows);
            mAdapter.notifyDataSetChanged();
        }
    }
}

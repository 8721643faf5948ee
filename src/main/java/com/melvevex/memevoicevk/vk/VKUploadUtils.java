package com.melvevex.memevoicevk.vk;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.MyLog;
import com.melvevex.memevoicevk.vk.entities.Attachment;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

/**
 * Uploads a file as a VK document: docs.getUploadServer, the multipart upload, docs.save.
 */
public class VKUploadUtils {

    /**
     * Answers the saved Attachment.Doc; the VkApi holding the error (of the API or of the upload
     * server, e.g. {"error":"wrong_file"}); or null when the upload was cancelled or the answer
     * could not be read. groupId uploads to that community; progress gets the percent.
     */
    public static Object uploadDoc(VkApi api, String path, String groupId, Callback progress) {
        ArrayList<String> params = new ArrayList<>();
        if (groupId != null) params.add("group_id=" + groupId);
        api.api("docs.getUploadServer", params);
        if (api.hasError()) return api;
        try {
            String name = new File(path).getName();
            api.uploadFile(api.getResponseString("upload_url"), path, "file", name, progress);
            if (api.isCanceled()) return null;
            if (!api.getResponseAsObject().has("file")) return api;

            ArrayList<String> save = VkApi.paramsAsList("file=" + api.getResponseAsObject().getString("file"), "title=" + name);
            if (groupId != null) save.add("group_id=" + groupId);
            api.api("docs.save", save);
            if (api.hasError()) return api;
            JSONObject result = api.getJsonResponse(), saved = result.getJSONObject(result.getString("type"));
            Attachment.Doc doc = VKParse.getDocFromJsonObject(saved);
            doc.sizeBytes = saved.getLong("size"); // as the documents list reads them
            doc.date = saved.getLong("date");
            return doc;
        } catch (Exception e) {
            MyLog.log(e);
            return null;
        }
    }
}

/*
 * Fetches a remote JSON list of promoted apps on a background thread and shows the ones that pass
 * its filters in a dialog list. load() gates timed runs by a call counter and a days-based
 * interval kept in Sets, then starts the load Runnable, which filters the JSON items and may
 * append ad entries. The Runnable posts showApps() through the Handler, and the dialog's adapter
 * and click handler both read the shared apps list by position. showForce() skips the gating, the
 * delays and the installed-app and same-version checks, and turns on error and empty-list toasts.
 */
package com.melvevex;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melvevex.apphelpers.ImageCache;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.NetUtils;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.Utils;
import com.melvevex.memevoicevk.App;
import com.melvevex.memevoicevk.R;
import com.melvevex.memevoicevk.utils.AdHelper;
import com.melvevex.memevoicevk.utils.Analytics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OtherApps {
    /**
     * Created in the constructor, so it posts to the looper of the constructing thread; the dialog
     * is built from that post, so the object should be created on the UI thread.
     */
    Handler handler;
    private Activity mActivity;

    /**
     * Filled by the background Runnable and read by index by the adapter and the click listener,
     * so list positions map straight onto dialog rows.
     */
    ArrayList<AdApp> apps = new ArrayList<>();
    /**
     * Set by showForce() and read by load() and the Runnable; nothing here sets it back to false.
     */
    private boolean isForce = false;

    public OtherApps(Activity context){
        this.mActivity = context;
        handler = new Handler();
    }

    public void showForce(){
        isForce = true;
        Analytics.sendReport("OtherApps", "Force");
        new MyToast(mActivity).show("Загрузка списка...", false);
        load();
        if(AdHelper.type().equals("appodeal")){
            AdHelper.initializeVideo(mActivity);
        }

    }

    public void load(){
        if(!isForce) {
            int call_count = Sets.getInteger("apps.callcount", 0);
            // The counter is stored only while below 3. For example, calls one and two store 1 and
            // 2 and return, and from the third call on the stored 2 always bumps to 3 and falls
            // through.
            if (++call_count < 3) {
                Sets.set("apps.callcount", call_count);
                return;
            }
            int showFreqDays = Sets.getInteger("apps.freq", 25);
            long v = Sets.getLong("apps.ts", 0);
            // With the stored timestamp at its default of 0, the difference is huge, so the first
            // time check always passes.
            long diff = (System.currentTimeMillis() - v) / 1000L; //seconds
            int diffHours = (int) (diff / 60L / 60L); //hours

            // With the default of 25 days the threshold is 600 hours; a run 10 days ago (240
            // hours) returns here.
            if (diffHours < showFreqDays * 24) //ignore, not time
                return;
        }

        // The timestamp is saved before the request starts, so a failed or empty fetch still
        // pushes back the next timed run.
        Sets.set("apps.ts", System.currentTimeMillis());
        new Thread(load).start();
    }

    private Runnable load = new Runnable() {
        @Override
        public void run() {
            // Timed runs wait 4.5 seconds before fetching; forced runs fetch at once.
            if(!isForce) Utils.sleep(4500);
            try {
                String response = NetUtils.getRequest("https://promo-apps.example/apps.json");
                // Checked after the blocking request, because the activity may have finished while
                // it ran.
                if(mActivity.isFinishing())
                    return;
                JSONObject o = new JSONObject(response);

                // The server's interval is saved before the other required fields are parsed, so
                // it is kept even if getString or getInt throws later.
                Sets.set("apps.freq", o.optInt("show_freq_days", 25));

                String title = o.getString("dialog_title");
                String text = o.getString("dialog_text");
                int version = o.getInt("version");
                // A version equal to the stored one means nothing new is shown on a timed run.
                if(!isForce && Sets.getInteger("apps.version", 0) == version)
                    return;

                // Taken as a snapshot once per run and used below to decide whether installed apps
                // are hidden.
                boolean justForce = isForce;
                apps.clear();
                JSONArray items = o.optJSONArray("items");
                if(items == null)
                    return;

                for(int i=0;i<items.length();i++){
                    boolean hasToShow = true;
                    AdApp app = new AdApp();
                    JSONObject ai = items.getJSONObject(i);
                /*
                Check if app not visible
                 */
                    if(!ai.optBoolean("visible", false)){
                        // An item without visible set to true is kept only if its visible_for
                        // array holds the exact string compared below.
                        boolean x = false;
                        if(ai.has("visible_for")){
                            JSONArray only = ai.getJSONArray("visible_for");
                            for(int z=0;z<only.length();z++){
                                if(only.getString(z).equals("vkstickers")){
                                    x = true; //app has to display
                                    break;
                                }
                            }
                        }
                        // Hidden items are skipped before their fields are read, so a hidden item
                        // with missing fields does not throw.
                        if(!x) continue; //app has not to display
                    }

                    app.title = ai.getString("title");
                    app.text = ai.getString("text");
                    app.image = ai.getString("image");
                    app.url = ai.getString("url");
                    app.bundle = ai.getString("bundle");

                    // Entries for this one package name are always dropped, even on forced runs.
                    if(app.bundle.equals("com.melvevex.stickersvk"))
                        continue;

                    /*
                        If item has requared, show it only when one of those apps is installed
                     */
                    if(ai.has("requared")){
                        // Any one installed package from requared is enough to keep the item.
                        JSONArray requiredApps = ai.getJSONArray("requared");
                        boolean anyInstalled = false;
                        for(int r=0;r<requiredApps.length();r++){
                            if(isAppInstalled(mActivity, requiredApps.getString(r))){
                                anyInstalled = true;
                                break;
                            }
                        }
                        if(!anyInstalled){
                            hasToShow = false;
                        }
                    }
                    // On timed runs, apps that are already installed are dropped; forced runs list
                    // them anyway.
                    if (hasToShow && isAppInstalled(mActivity, app.bundle) && !justForce) { //в списке? показывать если это форс загрузка
                        hasToShow = false;
                    }

                    if(hasToShow)
                        apps.add(app);
                }

            /*
                ## Video reklama
             */
                if(AdHelper.type().equals("appodeal") && !App.isFirstLaunch) {
                    AdApp ad = new AdApp();
                    ad.title = "Посмотреть видео";
                    ad.text = "Рекомендуем!";
                    ad.image = "http://i6.imageban.ru/out/2017/03/25/7924808a92e21d59dd78238866d726da.png";
                    ad.url = "video";
                    // The url values "video" and "interstitial" act as markers that the click
                    // listener in showApps checks, so they must match there.
                    ad.bundle = "video";
                    apps.add(ad);
                }
            /*
                Interstitial
             */
                if(!AdHelper.type().equals("") && !App.isFirstLaunch && AdHelper.isInterstitialReady()) {
                    AdApp ad = new AdApp();
                    ad.title = "Посмотреть ещё";
                    ad.text = "Посмотреть рекомендуемые приложения";
                    ad.image = "http://i3.imageban.ru/out/2017/03/24/5d567f591043c9d7dbe128d0af023f04.png";
                    ad.url = "interstitial";
                    ad.bundle = "interstitial";
                    apps.add(ad);
                }

                // The version is saved only when something will be shown, so an empty result lets
                // a timed run retry the same version later.
                if (apps.size() > 0) {
                    Sets.set("apps.version", version);
                    final String t = title;
                    final String txt = text;
                    handler.postDelayed(() -> {
                        showApps(t, txt);
                    }, isForce ? 0L : 1500L);
                } else if (isForce)
                    new MyToast(mActivity).showOnUiThread("Список пуст", false);

            } catch (Exception e) {
                e.printStackTrace();
                // Any parse or network exception ends the run; only forced runs tell the user.
                if (isForce) MyToast.toast(mActivity, "Load promotional apps error");
            }
        }
    };

    private void showApps(String title, String text) {
        if(mActivity.isFinishing())
            return;
        // isDestroyed() exists only from API 17, so older devices rely on the isFinishing() check
        // alone.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && mActivity.isDestroyed())
            return;

        AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
        dialog.setTitle(title);
        dialog.setMessage(text);

        LinearLayout ll = new LinearLayout(mActivity);
        ll.setOrientation(LinearLayout.VERTICAL);
        dialog.setView(ll);

        // The dialog is shown with the empty layout first; the list is then added to that layout,
        // which is already the dialog's view.
        final AlertDialog tdialog = dialog.show();

        ListView list = new ListView(mActivity);
        final ListCustomAdapter adapter = new ListCustomAdapter(mActivity);
        list.setAdapter(adapter);
        ll.addView(list);
        // The position indexes apps directly, which matches the rows because the adapter takes its
        // count and items from the same list.
        list.setOnItemClickListener((parent, view, position, id) -> {
            String url = apps.get(position).url;
            if (url.equals("video"))
                AdHelper.showAdVideo(mActivity);
            else if(url.equals("interstitial")) {
                AdHelper.showInterstitial(mActivity);
                // Only the interstitial entry closes the dialog; video and URL entries leave it
                // open.
                tdialog.dismiss();

            }
            else
                Utils.openUrl(url, mActivity);
        });
    }

    private class AdApp{
        public String title, text, image, url, bundle;
    }

    /**
     * getApplicationInfo throws NameNotFoundException when the package is not installed, which is
     * how this returns false.
     */
    private static boolean isAppInstalled(Context context, String uri) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getApplicationInfo(uri, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * The ArrayAdapter's own item storage is left empty; getCount and getView are overridden to
     * read the outer apps list instead.
     */
    private class ListCustomAdapter extends ArrayAdapter<AdApp> {
        private final LayoutInflater inflater;
        private ImageCache imageCache;

        public ListCustomAdapter(Context context) {
            super(mActivity, R.layout.item_apps_list);

            inflater = (LayoutInflater) mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

            // The image cache is given this adapter when it is created, so one cache serves every
            // row for the dialog's lifetime.
            imageCache = new ImageCache(context).withAdapterToRefresh(this);
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            boolean createdView = (view == null);

            // Recycled row views are reused, and only a null view is inflated; the text and image
            // are reset on every call so stale rows are overwritten.
            if (createdView)
                view = inflater.inflate(R.layout.item_apps_list, parent, false);
            final TextView title = (TextView) view.findViewById(com.vk.sdk.R.id.title);
            final TextView desc = (TextView) view.findViewById(com.vk.sdk.R.id.text);
            final ImageView img = (ImageView) view.findViewById(com.vk.sdk.R.id.image);

            AdApp item = apps.get(position);
            title.setText(item.title);
            desc.setText(item.text);
            imageCache.setImageOrLoad(img, item.image, 0);

            return view;
        }
    }
}

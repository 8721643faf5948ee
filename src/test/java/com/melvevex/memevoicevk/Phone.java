package com.melvevex.memevoicevk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.melvevex.stubs.StandIns;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The host's part, as a phone does it, for the start and the tests: it launches the app's
 * launcher activity, starts the activities the app asks for and hands results back, runs the main
 * looper while the app's threads work, and acts as the user (tap, type, back, menus) on the
 * topmost window: a dialog, a popup menu or the top activity.
 */
public class Phone {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Deque<Integer> requestCodes = new ArrayDeque<>();
    /** Intents that no activity of the app handles (browser, share sheet, pickers), last first. */
    public final List<Intent> external = new ArrayList<>();
    private ShadowActivity.IntentForResult pendingPick;
    private Object lastPermissionRequest;
    private final Canvas frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A phone on the network of the stand-in servers, freshly seeded. */
    public Phone() throws Exception {
        // the last test's activities ended with its process: night mode and token changes don't reach them
        for (java.lang.reflect.Field field : new java.lang.reflect.Field[]{
                androidx.appcompat.app.AppCompatDelegate.class.getDeclaredField("sActivityDelegates"),
                com.vk.sdk.VKAccessTokenTracker.class.getDeclaredField("sTrackers")}) {
            field.setAccessible(true);
            ((java.util.Collection<?>) field.get(null)).clear();
        }
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache"); // the FileProvider's roots, in this test's folders
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM); // a new process's
        StandIns.start();
        com.melvevex.memevoicevk.db.DBHelper.closeDB(); // each test's install opens its own database
        com.melvevex.memevoicevk.vk.VkApi.clearProfile(); // and starts signed out, whatever the last test kept in memory
        // the phone's media player plays any file it is given (for two seconds here)
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    /** Starts the MAIN/LAUNCHER activity of the manifest. */
    public Phone launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ResolveInfo info = app().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        start(launcher.setClassName(app(), info.activityInfo.name), -1);
        run(500);
        return this;
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, int requestCode) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!stack.isEmpty()) stack.peek().pause().stop();
        stack.push(Robolectric.buildActivity(cls, intent).setup());
        requestCodes.push(requestCode);
    }

    /** Closes every activity, top first, as the system does when the app's task ends. */
    public Phone finishAll() {
        while (!stack.isEmpty()) {
            requestCodes.pop();
            stack.pop().pause().stop().destroy();
        }
        return this;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Runs the app for the given time: the main looper, started and finished activities, permissions. */
    public Phone run(long millis) throws Exception {
        long now = System.currentTimeMillis(), end = now + millis;
        do {
            Thread.sleep(10);
            long last = now;
            now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last)); // the app's clock keeps pace
            pump();
            for (View window : windows()) window.draw(frame); // a frame: runs scrolls and drawer slides
        } while (now < end);
        return this;
    }

    /** Lets the app work until the condition holds, at most 30 seconds (the test then checks it). */
    public Phone until(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call() && System.currentTimeMillis() < end) run(100);
        return this;
    }

    /** The texts of the views with this id name on screen, top to bottom. */
    public List<String> texts(String idName) throws Exception {
        List<View> views = new ArrayList<>();
        collect(window(), views);
        int id = app().getResources().getIdentifier(idName, "id", app().getPackageName());
        List<String> texts = new ArrayList<>();
        for (View v : views) if (v.getId() == id) texts.add(((TextView) v).getText().toString());
        return texts;
    }

    /** Lets the app work until this view or text is on screen. */
    public Phone until(String target) throws Exception {
        return until(() -> find(target) != null);
    }

    private void pump() throws Exception {
        ShadowActivity.IntentForResult started;
        while (top() != null && (started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            shadowOf(app()).getNextStartedActivity();
            Intent intent = started.intent;
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) { // the user allows them
                String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                shadowOf(app()).grantPermissions(names);
                lastPermissionRequest = shadowOf(top()).getLastRequestedPermission(); // answered here, once
                top().onRequestPermissionsResult(started.requestCode, names, new int[names.length]);
                continue;
            }
            if (intent.getComponent() == null) {
                List<ResolveInfo> handlers = app().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo handler : handlers)
                    if (handler.activityInfo.packageName.equals(app().getPackageName()))
                        intent = new Intent(intent).setClassName(app(), handler.activityInfo.name);
            }
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app().getPackageName())) {
                start(intent, started.requestCode);
            } else {
                external.add(0, intent);
                if (started.requestCode >= 0) pendingPick = started;
            }
        }
        while (!stack.isEmpty() && top().isFinishing()) {
            ActivityController<? extends Activity> finished = stack.pop();
            int requestCode = requestCodes.pop();
            ShadowActivity shadow = shadowOf(finished.get());
            finished.pause().stop().destroy();
            if (!stack.isEmpty()) {
                if (requestCode >= 0) shadowOf(top()).callOnActivityResult(requestCode, shadow.getResultCode(), shadow.getResultIntent());
                stack.peek().restart().resume();
            }
            ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult(); // e.g. a restart of itself
            if (next != null && next.intent.getComponent() != null) start(next.intent, next.requestCode);
        }
        if (top() != null) {
            ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
            if (request != null && request != lastPermissionRequest) {
                lastPermissionRequest = request;
                shadowOf(app()).grantPermissions(request.requestedPermissions);
                int[] granted = new int[request.requestedPermissions.length];
                top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            }
        }
    }

    /** The usual start: the app launched, its welcome skipped and the server's announcement closed. */
    public Phone start() throws Exception {
        return launch().run(1500).tap("Skip").run(2500).closeAnnouncement();
    }

    /** The server's announcement, shown by the first start of MainActivity after the config came. */
    public Phone closeAnnouncement() throws Exception {
        return find("New memes every week!") != null ? tap("OK") : this;
    }

    /** Launches the installed app again from the launcher, as in a new process: every activity finishes first. */
    public Phone relaunch() throws Exception {
        finishAll();
        App.isFirstLaunch = false; // App.onCreate finds the app installed
        return launch();
    }

    /** Signs in from the drawer's header as the stand-in VK's account of this name, then closes the drawer. */
    public Phone signIn(String name) throws Exception {
        tap("Navigate up").tap("Tap to log in to VK").tap("Log in").tap("btnLoginDirect").run(500).tap(name).run(2000);
        return back();
    }

    /** Grants what the app asks for at install, as a user allowing each permission would. */
    public Phone grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS);
        return this;
    }

    /** Answers the last picker (document, image) the app opened with this file, or cancels it. */
    public Phone pick(File file) throws Exception {
        if (pendingPick == null) throw new AssertionError("no picker is open");
        ShadowActivity.IntentForResult pick = pendingPick;
        pendingPick = null;
        shadowOf(top()).callOnActivityResult(pick.requestCode, file == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                file == null ? null : new Intent().setData(Uri.fromFile(file)));
        return run(300);
    }

    // ---------------------------------------------------------------------------------------------
    // The screen

    /** The root views of the windows on screen, topmost last (dialogs and popups above the activity). */
    @SuppressWarnings("unchecked")
    public static List<View> windows() throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object instance = global.getMethod("getInstance").invoke(null);
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> shown = new ArrayList<>();
        for (View v : new ArrayList<>((List<View>) views.get(instance))) if (v.isShown()) shown.add(v);
        return shown;
    }

    /** The topmost window: of the top activity, its latest dialog or popup, else the activity itself. */
    public View window() throws Exception {
        View decor = top().getWindow().getDecorView();
        // the activity's windows, and those opened from them (a popup over a dialog)
        java.util.Set<Object> tokens = new java.util.HashSet<>(List.of(top().getWindow().getAttributes().token, decor.getWindowToken()));
        View topmost = decor;
        for (View v : windows()) {
            Object owner = ((android.view.WindowManager.LayoutParams) v.getLayoutParams()).token;
            if (v != decor && owner != null && tokens.contains(owner)) {
                topmost = v;
                tokens.add(v.getWindowToken());
            }
        }
        return topmost;
    }

    public static void collect(View v, List<View> out) {
        if (!v.isShown()) return;
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** A view of the topmost window by id name ("btnSend") or by text it shows. */
    public View find(String target) throws Exception {
        List<View> views = new ArrayList<>();
        collect(window(), views);
        int id = app().getResources().getIdentifier(target, "id", app().getPackageName());
        for (View v : views) if (id != 0 && v.getId() == id) return v;
        View exact = null; // a button before a title of the same text
        for (View v : views)
            if (v instanceof TextView && target.contentEquals(((TextView) v).getText().toString().trim()) && (exact == null || v.isClickable())) exact = v;
        if (exact != null) return exact;
        for (View v : views)
            if (v instanceof TextView && ((TextView) v).getText().toString().contains(target)) return v;
        for (View v : views) if (target.contentEquals(String.valueOf(v.getContentDescription()))) return v;
        return null;
    }

    public View get(String target) throws Exception {
        View v = find(target);
        if (v == null) throw new AssertionError("nothing on screen is \"" + target + "\":\n" + dump());
        return v;
    }

    /** Taps the view (or the list row or clickable parent holding it), then lets the app work. */
    public Phone tap(String target) throws Exception {
        click(get(target), false);
        return run(400);
    }

    public Phone longTap(String target) throws Exception {
        click(get(target), true);
        return run(400);
    }

    private static void click(View v, boolean isLong) {
        for (View child = v; child != null; child = child.getParent() instanceof View ? (View) child.getParent() : null) {
            ViewParent parent = child.getParent() instanceof View ? new ViewParent((View) child.getParent()) : null;
            if (parent != null && parent.view instanceof android.widget.Spinner) {
                parent.view.performClick(); // opens its list
                return;
            }
            if (!isLong && (child.hasOnClickListeners() || child instanceof android.widget.CompoundButton)) {
                if (child.isEnabled()) child.performClick(); // a disabled control takes no touch
                return;
            }
            if (parent != null && parent.view instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent.view;
                int position = list.getPositionForView(child);
                if (!((android.widget.Adapter) list.getAdapter()).isEmpty() && list.getAdapter() instanceof android.widget.ListAdapter
                        && !((android.widget.ListAdapter) list.getAdapter()).isEnabled(position)) return; // a disabled row takes no touch
                if (isLong) list.getOnItemLongClickListener().onItemLongClick(list, child, position, list.getItemIdAtPosition(position));
                else list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return;
            }
            if (isLong && child.isLongClickable()) {
                if (child.isEnabled()) child.performLongClick();
                return;
            }
            View beneath = parent == null ? null : clickableBeneath((ViewGroup) parent.view, child);
            if (!isLong && beneath != null) {
                beneath.performClick(); // a touch falls through to a clickable view under this one
                return;
            }
            if (parent != null && parent.view instanceof RecyclerView) {
                if (isLong) child.performLongClick();
                else child.performClick();
                return;
            }
        }
        if (isLong) v.performLongClick();
        else v.performClick();
    }

    private static View clickableBeneath(ViewGroup parent, View child) {
        android.graphics.Rect hit = new android.graphics.Rect();
        child.getHitRect(hit);
        for (int i = parent.indexOfChild(child) - 1; i >= 0; i--) {
            View under = parent.getChildAt(i);
            android.graphics.Rect rect = new android.graphics.Rect();
            under.getHitRect(rect);
            if (under.isShown() && under.hasOnClickListeners() && rect.contains(hit.centerX(), hit.centerY())) return under;
        }
        return null;
    }

    private static final class ViewParent {
        final View view;

        ViewParent(View view) {
            this.view = view;
        }
    }

    /** Scrolls the list with this id name (or the first list on screen) to its end, as a swipe up does. */
    public Phone scroll(String target) throws Exception {
        View v = target.isEmpty() ? null : get(target);
        if (v == null) {
            List<View> views = new ArrayList<>();
            collect(window(), views);
            for (View list : views) if (v == null && (list instanceof RecyclerView || list instanceof android.widget.AbsListView)) v = list;
        }
        if (v instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) v;
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            list.scrollBy(0, 1);
        } else if (v instanceof android.widget.AbsListView) {
            android.widget.AbsListView list = (android.widget.AbsListView) v;
            list.setSelection(list.getCount() - 1);
        } else throw new AssertionError("no list \"" + target + "\":\n" + dump());
        return run(400);
    }

    /** Types text into the EditText with this id name or hint. */
    public Phone type(String target, String text) throws Exception {
        View v = find(target);
        if (!(v instanceof EditText)) {
            List<View> views = new ArrayList<>();
            collect(window(), views);
            for (View e : views) if (e instanceof EditText && ((EditText) e).getHint() != null && ((EditText) e).getHint().toString().equals(target)) v = e;
        }
        if (!(v instanceof EditText)) throw new AssertionError("no text field \"" + target + "\":\n" + dump());
        v.requestFocus();
        ((EditText) v).setText(text);
        return run(300);
    }

    /** The back key: closes the topmost dialog, else goes to the top activity. */
    public Phone back() throws Exception {
        View window = window();
        Dialog dialog = null;
        for (Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.getWindow().getDecorView() == window) dialog = d;
        if (dialog != null) dialog.onBackPressed();
        else if (window != top().getWindow().getDecorView()) for (int action : new int[]{android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.ACTION_UP})
            window.getRootView().dispatchKeyEvent(new android.view.KeyEvent(action, android.view.KeyEvent.KEYCODE_BACK));
        else top().onBackPressed();
        return run(400);
    }

    /** Picks a menu item by title: of a toolbar in the topmost window, or the activity's options menu. */
    public Phone menu(String title) throws Exception {
        List<View> views = new ArrayList<>();
        collect(window(), views);
        for (View v : views) {
            if (v instanceof Toolbar) {
                Menu menu = ((Toolbar) v).getMenu();
                MenuItem item = findItem(menu, title);
                if (item != null) {
                    menu.performIdentifierAction(item.getItemId(), 0);
                    return run(400);
                }
            }
        }
        Menu options = shadowOf(top()).getOptionsMenu();
        MenuItem item = options == null ? null : findItem(options, title);
        if (item == null) throw new AssertionError("no menu item \"" + title + "\"");
        top().onOptionsItemSelected(item);
        return run(400);
    }

    private static MenuItem findItem(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            MenuItem sub = item.hasSubMenu() ? findItem(item.getSubMenu(), title) : null; // an item before its group
            if (sub != null) return sub;
            if (item.getTitle() != null && item.getTitle().toString().equals(title)) return item;
        }
        return null;
    }

    /** The texts on screen, the latest toast and the current activity. */
    public String dump() throws Exception {
        StringBuilder sb = new StringBuilder("activity: ").append(top() == null ? "none" : top().getClass().getSimpleName()).append('\n');
        List<View> views = new ArrayList<>();
        collect(window(), views);
        for (View v : views) {
            String idName = (v.getId() >>> 24) == 0x7f ? idName(v) : "";
            if (v instanceof TextView && ((TextView) v).getText().length() > 0)
                sb.append("  ").append(idName.isEmpty() ? "" : "#" + idName + " ").append('"').append(((TextView) v).getText()).append("\"\n");
            else if (!idName.isEmpty() && (v.hasOnClickListeners() || v instanceof EditText))
                sb.append("  #").append(idName).append(" [").append(v.getClass().getSimpleName()).append("]\n");
            else if (v.getContentDescription() != null && v.hasOnClickListeners())
                sb.append("  [").append(v.getContentDescription()).append("]\n");
        }
        sb.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        sb.append("notifications: ").append(shadowOf(nm).getAllNotifications().size()).append('\n');
        if (!external.isEmpty()) sb.append("opened outside the app: ").append(external.get(0)).append('\n');
        return sb.toString();
    }

    private static String idName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return "";
        }
    }

    /** Saves a PNG of the topmost window under target/screenshots (drawn in GraphicsMode NATIVE). */
    public File shot(String name) throws Exception {
        View root = window();
        int w = Math.max(1, root.getWidth()), h = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        File out = new File(dir, name + ".png");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        return out;
    }
}

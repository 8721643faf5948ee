/*
 * Sets up process-wide services at app start. attachBaseContext runs before onCreate: it
 * initializes Sets, configures crash reporting, routes MyLog errors into it and installs the emoji
 * provider. onCreate then initializes logging, analytics, first-launch detection and the language.
 */
package com.melvevex.memevoicevk;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.Sets;
import com.melvevex.memevoicevk.utils.Analytics;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.ios.IosEmojiProvider;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.DialogConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.acra.config.LimiterConfigurationBuilder;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;

public class App extends MultiDexApplication {
    /**
     * Assigned in onCreate, so getContext() returns null during attachBaseContext.
     */
    private static App mAppInstance;
    /**
     * True only in the run that first writes the "installed" flag; every later start leaves it
     * false.
     */
    public static boolean isFirstLaunch = false;

    public static App getContext() {
        return mAppInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Sets.getInstance().init(this);
        MyLog.init("memevoicevk");
        MyLog.IS_ENABLED = false;

        mAppInstance = this;

        // setup setAnalytics
        Analytics.setup(this);

        // Когда приложение запущено первый раз.
        if ( !Sets.getBoolean("installed",false) ) {
            isFirstLaunch = true;
            Sets.set("installed", true);    // Когда приложение запущено после установки и установка записана, эта переменная будет всегда false даже если будет пере-запуск.

            Analytics.sendReport("Installed", getString(R.string.install_source));
        }




        CommonUtils.initializeLanguage(getContext());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Sets is initialized here as well because the crash host below is read from it before
        // onCreate has run.
        Sets.getInstance().init(this);

        String crash_report_host = "https://crash-reports.example/reports/crash_report.php";
        String app_source = "";

        // If either read fails, the default host and an empty source are kept, so the URI ends in
        // "?source=".
        try {
            crash_report_host = Sets.getString("crash_report_host", crash_report_host);
            app_source = getString(R.string.install_source);
        } catch (Exception ex) {}

        // Reports go out as key-value text. Settings keys matching the four given patterns and
        // shared-preference keys matching the two token names are left out of them.
        final CoreConfigurationBuilder builder = new CoreConfigurationBuilder(base)
            .setBuildConfigClass(BuildConfig.class)
            .setReportFormat(StringFormat.KEY_VALUE_LIST)
                .setExcludeMatchingSettingsKeys("SETTINGS_SYSTEM", "SETTINGS_SECURE", "DEVICE_FEATURES", "DUMPSYS_MEMINFO")
                .setExcludeMatchingSharedPreferencesKeys("VK_SDK_ACCESS_TOKEN_PLEASE_DONT_TOUCH", "token");

        builder.getPluginConfigurationBuilder(HttpSenderConfigurationBuilder.class)
                .setUri(crash_report_host + "?source=" + app_source)
                .setHttpMethod(HttpSender.Method.POST)
                .setEnabled(true);
        builder.getPluginConfigurationBuilder(LimiterConfigurationBuilder.class).setEnabled(true);
        // Shows a dialog with these title and text resources for crash reports.
        builder.getPluginConfigurationBuilder(DialogConfigurationBuilder.class)
                .setResTitle(R.string.crash_dialog_title)
                .setResText(R.string.crash_dialog_text)
                .setResTheme(R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setEnabled(true);

        ACRA.init(this, builder);

        // Manual error reports coming from MyLog
        MyLog.setAcraListener(new MyLog.AcraListener() {
            @Override
            public void onError(Throwable e, String description) {
                // When a description is given it is attached as custom data. handleSilentException
                // then sends the report without stopping the app.
                ErrorReporter reporter = ACRA.getErrorReporter();
                if (description != null)
                    reporter.putCustomData("error_description", description);

                reporter.handleSilentException(e);
            }
        });

        // emoji library
        EmojiManager.install(new IosEmojiProvider());

    }
}

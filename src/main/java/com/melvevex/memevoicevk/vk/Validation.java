/*
 * Shows the VK validation page from a failed VkApi response in a WebView dialog, and makes the
 * caller wait for its outcome. The static show posts the fragment to the UI thread and then polls
 * every 500 ms for up to five minutes. Volatile flags are shared between the waiting thread and
 * the UI callbacks: in_process ends the wait, isCancelled is the result, and isDismissed keeps the
 * timeout from closing a dialog that is already gone. URL fragments #success=1 and #cancel=1 from
 * the page end the flow.
 */
package com.melvevex.memevoicevk.vk;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.memevoicevk.CommonUtils;
import com.melvevex.memevoicevk.R;

public class Validation extends DialogFragment {

    VkApi vk;
    View layerTitle;
    /**
     * The wait loop runs while this is true; it is cleared by cancel, dismiss, a failed show, the
     * timeout, the cancel URL or a failed load of the page.
     */
    private volatile boolean in_process = true;
    /**
     * Starts true so an instance returned without being shown, for a null or finishing activity,
     * reads as cancelled; show sets it false before showing.
     */
    private volatile boolean isCancelled = true;
    private volatile boolean isDismissed = false;

    @Override
    public void onCancel(final DialogInterface dialog) {
        in_process = false;
        isCancelled = true;
        isDismissed = true;
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        in_process = false;
        isDismissed = true;
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroyView() {
        // For a retained instance, clearing the dismiss message keeps the teardown of the view
        // from delivering a dismiss to this fragment.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);

        isDismissed = true;
        super.onDestroyView();
    }

    /**
     * Method show validation dialog with ready vk api response with captcha error description
     * and blocks the calling thread until the dialog is closed or the wait times out
     *
     * @param activity activity to show the dialog in
     * @param vk       vk api response with captcha parameters
     * @return the validation dialog; isCancelled() is true if canceled dialog or error occures
     */
    public static Validation show(final Activity activity, VkApi vk) {
        final Validation validation = new Validation();
        // Retained so the fragment and its flags survive a configuration change while the caller
        // is still waiting.
        validation.setRetainInstance(true);
        if (activity == null || activity.isFinishing())
            return validation;

        validation.vk = vk;
        validation.isCancelled = false;
        // The loop below sleeps the calling thread, so the caller is expected to be a background
        // thread; on the UI thread the dialog could not be used and the wait would only end by
        // timeout.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    validation.show(((AppCompatActivity) activity).getSupportFragmentManager(), "validation");
                } catch (Exception ex) {
                    validation.isCancelled = true;
                    validation.in_process = false;
                }
            }
        });

        long startedAt = System.currentTimeMillis(); // время когда диалог был отображен
        // 1000 * 60 * 5 = 300000 ms, that is five minutes.
        long maxWaitDialogTime = 1000 * 60 * 5; // макс. время ожидания закрытия диалога
        // Polls every 500 ms, so the method returns up to half a second after a flag clears.
        while (validation.in_process) {
            Utils.sleep(500);

            if ((System.currentTimeMillis() - startedAt) > maxWaitDialogTime) {
                validation.isCancelled = true;
                validation.in_process = false;

                // закрываем диалог если он вдруг вообще не был закрыт
                if (!validation.isDismissed && validation.getDialog() != null && validation.getDialog().isShowing()) {
                    CommonUtils.dismissDialog(validation.getDialog());
                }
            }
        }
        return validation;
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_validation, null);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        layerTitle = UIUtils.getView(view, R.id.layerTitle);
        final WebView webView = UIUtils.getView(view, R.id.webView);
        final ProgressBar pbLoading = UIUtils.getView(view, R.id.prgValidation);
        final Button btnCancel = UIUtils.getView(view, R.id.btnCancel);
        final TextView tvValidationTitle = UIUtils.getView(view, R.id.tvValidationTitle);

        btnCancel.setOnClickListener(v -> {
            isCancelled = true;
            dismiss();
        });

        getDialog().setTitle(R.string.title_vk_validation);
        // Not cancelable by back or outside touch, so only the Cancel button, the page's own
        // signals or the timeout close it.
        getDialog().setCancelable(false);
        getDialog().setOnCancelListener(dialog -> isCancelled = true);

        webView.setWebChromeClient(new WebChromeClient());

        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setPluginState(WebSettings.PluginState.ON);
        // JavaScript is turned on for the validation page loaded into this WebView.
        webSettings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                pbLoading.setVisibility(View.GONE);
                layerTitle.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                pbLoading.setVisibility(View.GONE);
                layerTitle.setVisibility(View.VISIBLE);
                tvValidationTitle.setText("Ошибка при загрузке страницы капчи");
                MyToast.toastL(getActivity(), "error reading captcha page");
            }

            @Override
            public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
                // The newer overload forwards to the older one so both error paths update the UI
                // in the same way.
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                pbLoading.setVisibility(View.VISIBLE);
                layerTitle.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Success only dismisses: isCancelled stays false, and onDismiss clears in_process
                // to end the wait.
                if (url.contains("#success=1")) {
                    dismiss();
                    return true;
                } else if (url.contains("#cancel=1")) { // Cancel code
                    // Cancel sets both flags before dismissing, so the waiting thread sees a
                    // cancelled result.
                    isCancelled = true;
                    in_process = false;
                    dismiss();
                    return true;
                }
                return false;
            }
        });

        try {
            // The page address is the redirect_uri inside the error object of the VkApi response;
            // a missing field or a parse failure lands in the catch.
            webView.loadUrl(vk.getResponseAsObject().getJSONObject("error").getString("redirect_uri"));
        } catch (Exception e) {
            // Ends the wait as cancelled, while the dialog stays open showing the error text.
            in_process = false;
            isCancelled = true;
            MyToast.toastL(getActivity(), "Parse captcha error");
            tvValidationTitle.setText("Ошибка при загрузке страницы капчи #2");
            pbLoading.setVisibility(View.GONE);
        }

    }

    /**
     * @return Is was cancelled?
     */
    public boolean isCancelled() {
        return isCancelled;
    }
}

/*
 * Shows a full-width dialog holding a WebView that loads either an HTML string or a URL. The back
 * key and outside taps cannot close it; the cross button opens a ConfirmDialog, and the dialog
 * dismisses itself only when that confirmation reports yes.
 */
package com.teldetor.mobile;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

/**
 * Dialog to display server's WebView
 */
class WebDialog extends AlertDialog implements View.OnClickListener, ConfirmDialog.Listener {
    private final WebView mWebView;
    private ImageButton mCrossButton;
    private ConfirmDialog mConfirmDialog;

    WebDialog(Context context) {
        super(context);

        Window window = getWindow();
        if (window != null)
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Both flags are cleared so that closing always goes through the confirmation step.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        View view = getLayoutInflater().inflate(R.layout.dialog_web, null);
        setView(view);

        mWebView = view.findViewById(R.id.webView);
        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing the
        // URL to another app.
        mWebView.setWebViewClient(new WebViewClient());

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        mCrossButton = view.findViewById(R.id.cross);
        if (mCrossButton != null)
            mCrossButton.setOnClickListener(this);

        mConfirmDialog = new ConfirmDialog(context, R.string.confirm_close_webdialog);
        mConfirmDialog.setListener(this);
    }

    public void setHtml(String html) {
        // With a null base URL the HTML loads with about:blank as its origin.
        mWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    public void setUrl(String url) {
        mWebView.loadUrl(url);
    }

    @Override
    public void onClick(View view) {
        if (view == mCrossButton)
            mConfirmDialog.show();
    }

    @Override
    public void onDialogConfirmClick(boolean yes) {
        if (yes)
            dismiss();
    }

    /**
     * Declining the confirmation leaves this dialog open with its page intact.
     */
    @Override
    public void onDialogConfirmCancel() {

    }
}

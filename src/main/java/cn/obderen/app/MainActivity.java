/*
 * The launcher activity: shows the site in a WebView and hands the page's file-chooser requests to
 * PhotoChooser, forwarding activity results to it and closing it when the activity is destroyed.
 */
package cn.obderen.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Hosts the site and its file inputs.
 */
public final class MainActivity extends Activity {
    static final String SITE_URL = "https://www.obderen.cn/";

    private WebView webView;
    private PhotoChooser chooser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chooser = new PhotoChooser(this);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                return chooser.open(callback, params);
            }
        });
        setContentView(webView);
        webView.loadUrl(SITE_URL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        chooser.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        chooser.close();
        webView.destroy();
        super.onDestroy();
    }
}

/*
 * Shows one web page inside the app. start() puts a title and a URL into the intent, initViews
 * reads them, initWebSettings configures the WebView and loadPage loads the URL. A chrome client
 * hides the progress bar once loading reaches 100, and a view client keeps every followed link
 * inside the same WebView.
 */
package com.zebra.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zebra.android.ui.base.ActivityBase;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import java.io.File;

public class WebActivity extends ActivityBase {
    private String url;
    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_web);
        this.initViews();
        this.initWebSettings();
        this.loadPage();
    }

    private void initViews() {
        TopTitleView title = (TopTitleView) this.findView(R.id.title_bar);
        this.webView = (WebView) this.findViewById(R.id.web_view);
        this.progressBar = (ProgressBar) this.findViewById(R.id.progressBar);
        // Without a title extra, the title bar keeps its default text.
        String titleName = this.getIntent().getStringExtra("constant_name");
        if (!TextUtils.isEmpty(titleName)) {
            title.setTitle(titleName);
        }

        // Must use the same key as start(). A missing extra leaves url null, and loadPage then
        // loads nothing.
        this.url = this.getIntent().getStringExtra("contant_url");
    }

    private void initWebSettings() {
        WebSettings webSettings = this.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setDomStorageEnabled(true);
        // 20971520 bytes is 20 MiB (20 * 1024 * 1024).
        webSettings.setAppCacheMaxSize(20971520L);

        // A failure to create or read the cache directory is printed, leaving the app cache path
        // unset while the rest of the setup continues.
        try {
            File cacheDir = this.getCacheDir();
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            String appCachePath = cacheDir.getAbsolutePath();
            webSettings.setAppCachePath(appCachePath);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Set after the cache setup; this mode makes page loads bypass the cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar is only ever hidden, never shown again, so later loads in this view run
                // without it.
                if (newProgress >= 100) {
                    WebActivity.this.progressBar.setVisibility(View.GONE);
                }

            }
        });
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded in this WebView and true is returned, so no link leaves the
                // activity.
                view.loadUrl(url);
                return true;
            }
        });

    }

    private void loadPage() {
        if (!TextUtils.isEmpty(this.url)) {
            this.webView.loadUrl(this.url);
        }

    }

    public static void start(Activity self, String title, String url) {
        Intent intent = new Intent(self, WebActivity.class);
        intent.putExtra("constant_name", title);
        intent.putExtra("contant_url", url);
        self.startActivity(intent);
    }
}

/*
 * Shows a movement's introduction as a list whose header holds either a text description or a
 * WebView. The movement comes from the fragment arguments (two of them replaced by saved state
 * after recreation), or later from setMovement and setMovementInfo. For a movement with a link,
 * the header switches to the WebView and loads an intro page built from the server base URL and
 * the activity ID. Otherwise it shows the introduction text and feeds the introduction images to
 * MovementImageAdapter as list rows.
 */
package com.zebra.android.movement;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zebra.android.bo.Movement;
import com.zebra.android.bo.MovementInfo;
import com.zebra.android.ui.base.ListFragmentBase;
import com.zebra.android.util.ServerConfig;
import com.zebra.paoyou.R;
import app.settings.SettingsApi;
import app.data.session.Navigator;

import java.io.File;

public class MovementDetailDescFragment extends ListFragmentBase {

    private static final String TAG = "MovementDetailDescTabFragment";

    private Movement movementArg;
    private Movement movement;
    private MovementInfo movementInfo;
    private TextView descView;
    private View titleView;

    private SettingsApi settings;

    private MovementImageAdapter imageAdapter;
    private String url;
    private WebView webView;

    private ProgressBar progressBar;
    private View headerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = Navigator.getSession(getActivity());
        if (getArguments() != null) {
            // Three separate argument keys; onListViewReady prefers movementInfo, then movement,
            // then movementArg.
            this.movementArg = getArguments().getParcelable("constant_data");
            this.movement = getArguments().getParcelable("cloudconstant_data");
            this.movementInfo = getArguments().getParcelable("cloudconstant_listdata");
        }

        // After recreation, the saved movement and movementInfo replace the argument values.
        // movementArg is always read from the arguments and is not saved.
        if (savedInstanceState != null) {
            this.movement = savedInstanceState.getParcelable("state_data");
            this.movementInfo = savedInstanceState.getParcelable("state_data1");
        }

        imageAdapter = new MovementImageAdapter(getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("state_data", this.movement);
        outState.putParcelable("state_data1", this.movementInfo);
    }

    @Override
    protected boolean useStatusHelper() {
        return false;
    }

    @Override
    protected boolean isEmpty() {
        return false;
    }

    /**
     * Needs onListViewReady to have run first, because the header views used by showWebView and
     * showDescription are assigned there. The info must also carry a movement.
     */
    public void setMovementInfo(MovementInfo movementInfo) {
        this.movementInfo = movementInfo;
        if (this.movementInfo.getMovement().hasLink()) {
            this.url = ServerConfig.getBaseUrl(getActivity()).concat(getString(R.string.movement_detail_intro_url, this.movementInfo.getMovement().getActivityId()));
            showWebView();
            configureWebView();
            loadUrl();
        } else {
            showDescription(movementInfo.getMovement());
            imageAdapter.setImages(this.movementInfo.getMovement().getIntroductionImgList());
        }
    }

    /**
     * Follows the same flow as setMovementInfo for a bare movement and has the same need for the
     * header views to exist.
     */
    public void setMovement(Movement movement) {
        this.movement = movement;
        if (movement.hasLink()) {
            this.url = ServerConfig.getBaseUrl(getActivity()).concat(getString(R.string.movement_detail_intro_url, movement.getActivityId()));
            showWebView();
            configureWebView();
            loadUrl();
        } else {
            showDescription(movement);
            imageAdapter.setImages(movement.getIntroductionImgList());
        }

    }

    @Override
    protected void onListViewReady(ListView lv) {
        imageAdapter.setListView(lv);

        // The header is added before setAdapter and is not selectable. It holds the title, the
        // description and the WebView.
        headerView = View.inflate(getActivity(), R.layout.fragment_movement_detail_descheader, null);
        descView = (TextView) headerView.findViewById(R.id.tv_movement_des);
        titleView = headerView.findViewById(R.id.ll_movement_des_title);

        lv.addHeaderView(headerView, null, false);
        lv.setAdapter(imageAdapter);
        // Takes the first non-null source in priority order. With none, the header stays as
        // inflated and the list stays empty.
        if (movementInfo != null) {
            if (movementInfo.getMovement().hasLink()) {
                this.url = ServerConfig.getBaseUrl(getActivity()).concat(getString(R.string.movement_detail_intro_url, movementInfo.getMovement().getActivityId()));
                showWebView();
                configureWebView();
                loadUrl();
            } else {
                showDescription(movementInfo.getMovement());
                imageAdapter.setImages(movementInfo.getMovement().getIntroductionImgList());
            }
        } else if (movement != null) {
            if (movement.hasLink()) {
                this.url = ServerConfig.getBaseUrl(getActivity()).concat(getString(R.string.movement_detail_intro_url, movement.getActivityId()));
                showWebView();
                configureWebView();
                loadUrl();
            } else {
                showDescription(movement);
                imageAdapter.setImages(movement.getIntroductionImgList());
            }
        } else if (movementArg != null) {
            if (movementArg.hasLink()) {
                this.url = ServerConfig.getBaseUrl(getActivity()).concat(getString(R.string.movement_detail_intro_url, movementArg.getActivityId()));
                showWebView();
                configureWebView();
                loadUrl();
            } else {
                showDescription(movementArg);
                imageAdapter.setImages(movementArg.getIntroductionImgList());
            }
        }
    }

    /**
     * A null or empty introduction hides the text view, so no blank gap is left.
     */
    private void showDescription(Movement movement) {
        if (!TextUtils.isEmpty(movement.getIntroduction())) {
            descView.setVisibility(View.VISIBLE);
            descView.setText(movement.getIntroduction());
        } else {
            descView.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the title and text so only the WebView and its progress bar show.
     */
    private void showWebView() {
        webView = (WebView) headerView.findViewById(R.id.web_view);
        progressBar = (ProgressBar) headerView.findViewById(R.id.progressBar);
        titleView.setVisibility(View.GONE);
        descView.setVisibility(View.GONE);

        webView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        {
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setSupportZoom(true);
            settings.setAppCacheEnabled(true);
            settings.setBlockNetworkImage(false);
            settings.setLoadsImagesAutomatically(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setAllowFileAccess(true);
            settings.setDomStorageEnabled(true);

            // 1024 * 1024 * 20 = 20,971,520 bytes, that is 20 MB.
            settings.setAppCacheMaxSize(1024 * 1024 * 20);
            // Any error while preparing the cache directory is only printed, and configuration
            // carries on.
            try {
                File cacheDir = getActivity().getCacheDir();
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs();
                }
                settings.setAppCachePath(cacheDir.getAbsolutePath());
            } catch (Throwable throwable) {

                throwable.printStackTrace();
            }
            // This cache mode makes pages load from the network rather than the cache.
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // The bar is hidden once progress reaches 100 and is shown again only by
                    // another showWebView call.
                    if (newProgress >= 100) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }
            });
        }


    }

    private void loadUrl() {
        // url is built only for linked movements, so this guard skips the load when none was set.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }
}

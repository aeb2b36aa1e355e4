/*
 * Inflates a WebView as the fragment's whole view and loads the URL from HotSongsConfig.specialurl
 * into it.
 */
package com.talromex.kuqi.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talromex.kuqi.config.HotSongsConfig;
import com.talromex.xj.koznak.R;

/**
 * Home's first tab: the special page (config.xml's specialurl) in a WebView.
 */
public class SpecialFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root must be a WebView, or the cast fails.
        WebView webView = (WebView) inflater.inflate(R.layout.webview, container, false);
        // Links open inside the tab rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        // Loaded on every onCreateView, so a recreated view reloads the page.
        webView.loadUrl(HotSongsConfig.specialurl());
        return webView;
    }
}

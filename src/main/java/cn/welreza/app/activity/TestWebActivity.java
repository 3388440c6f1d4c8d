/*
 * Shows one full-screen WebView, its only content, and loads into it the URL passed in the weburl
 * extra.
 */
package cn.welreza.app.activity;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page at the "weburl" extra.
 */
public class TestWebActivity extends MyBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("weburl"));
    }
}

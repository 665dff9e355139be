package com.quaderio.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.mobapps.driver.flow.R;
import com.quaderio.MasterActivity;
import com.quaderio.utils.AppConstants;

/**
 * Displays the page named by the URL extra in a WebView with JavaScript enabled, and sets the
 * toolbar title from the title extra when one is given. A progress bar stays visible until the
 * first onPageFinished callback hides it.
 */
public class WebViewActivity extends MasterActivity {

    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithNavBar(R.layout.activity_webview);

        String title = getIntent().getStringExtra(AppConstants.titleActivity);
        if (title != null) {
            getSupportActionBar().setTitle(title);
        }

        progressBar = (ProgressBar) findViewById(R.id.progressBarWebview);

        String url = getIntent().getStringExtra(AppConstants.extraUrl);
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Loads every followed link in this same view and returns true, so navigation
                // stays inside the activity instead of going to another app.
                webView.loadUrl(url);
                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url)
            {
                // Runs after any page finishes, including pages reached later through links;
                // nothing shows the bar again.
                progressBar.setVisibility(View.GONE);
            }
        });

        setupToolbar();
    }

    @Override
    public int getCurrentNavId() {
        return 0;
    }
}

/*
 * Checks that the web view screen loads the URL from its extra and shows the given title in the
 * action bar. It also checks that a followed link loads inside the same WebView.
 */
package com.quaderio.ui;

import android.content.Intent;
import android.webkit.WebView;

import com.mobapps.driver.flow.R;
import com.quaderio.utils.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void opensTheUrlWithItsTitleAndKeepsLinksInside() {
        // The page address is the server.url property with its /parse suffix swapped for a static
        // page path.
        String page = System.getProperty("server.url").replace("/parse", "/public/web/send_email_reset.html");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra(AppConstants.extraUrl, page).putExtra(AppConstants.titleActivity, "Ajuda");
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView web = screen.findViewById(R.id.webView);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        assertEquals("Ajuda", screen.getSupportActionBar().getTitle());
        // Calling the client's override directly stands for a link tap. The last loaded URL shows
        // the link was loaded in place.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page + "?next");
        assertEquals(page + "?next", shadowOf(web).getLastLoadedUrl());
    }
}

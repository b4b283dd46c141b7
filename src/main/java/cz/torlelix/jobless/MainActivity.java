/*
 * Shows the portal in a full-screen WebView. The page comes from the intent's "url" extra, or
 * Constants.BASE_URL when that is absent, and any "cookies" extra is stored for that url first, so
 * a login made elsewhere carries over.
 */
package cz.torlelix.jobless;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cz.torlelix.jobless.model.Constants;

import java.util.ArrayList;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url = getIntent().getStringExtra("url");
        if (url == null) {
            url = Constants.BASE_URL;
        }

        // the session cookies of the login go with the portal's pages
        ArrayList<String> cookies = getIntent().getStringArrayListExtra("cookies");
        if (cookies != null) {
            CookieManager cookieManager = CookieManager.getInstance();
            for (String cookie : cookies) {
                // Every cookie is set for the final url, so it is sent only to pages that match
                // that url's host and path.
                cookieManager.setCookie(url, cookie);
            }
        }

        WebView webView = new WebView(this);
        // links open inside the WebView
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        // Loading comes last so the first request already carries the cookies set above.
        webView.loadUrl(url);
    }
}

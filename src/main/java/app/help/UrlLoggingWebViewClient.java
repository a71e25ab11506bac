/*
 * WebView client that writes each URL the page navigates to into the info log and returns false,
 * so the WebView loads the link itself. Both overloads funnel into logUrl: the String form serves
 * older platforms, the WebResourceRequest form API 24 and later.
 */
package app.help;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class UrlLoggingWebViewClient extends WebViewClient {

    private boolean logUrl(Uri uri) {
        // Log the requested URL and let the WebView load it itself.
        Log.i("CustomWebViewClient", "Uri =" + uri);
        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        Uri uri = Uri.parse(url);
        return logUrl(uri);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

        Uri uri = request.getUrl();
        return logUrl(uri);
    }
}

/*
 * Stand-in for the third-party name.cpr video library, which no registry serves: a WebView that
 * layouts can name, written from this app's callers only.
 */
package name.cpr;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class VideoEnabledWebView extends WebView {

    /**
     * Adds nothing to WebView here, unlike the library's view, which has methods of its own.
     */
    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

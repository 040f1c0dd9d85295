/*
 * Stand-in for the third-party name.cpr video library, which no registry serves, written from this
 * app's callers only: the page's fullscreen video view goes into videoLayout (shown) while the
 * activity's own layout is hidden; back leaves fullscreen first.
 */
package name.cpr;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

public class VideoEnabledWebChromeClient extends WebChromeClient {

    private final View nonVideoView;
    private final ViewGroup videoLayout;
    private View videoView;
    private CustomViewCallback videoCallback;

    public VideoEnabledWebChromeClient(View nonVideoView, ViewGroup videoLayout, View loadingView,
            VideoEnabledWebView webView) {
        // loadingView and webView are not kept, so this stub never shows a loading view or touches
        // the web view, unlike the library's client, which keeps both.
        this.nonVideoView = nonVideoView;
        this.videoLayout = videoLayout;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        videoView = view;
        videoCallback = callback;
        nonVideoView.setVisibility(View.INVISIBLE);
        videoLayout.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onHideCustomView() {
        if (videoView != null) {
            videoLayout.setVisibility(View.GONE);
            videoLayout.removeView(videoView);
            nonVideoView.setVisibility(View.VISIBLE);
            videoView = null;
            if (videoCallback != null) {
                videoCallback.onCustomViewHidden();
            }
        }
    }

    /**
     * Leaves fullscreen and returns true when a video is fullscreen, else returns false.
     */
    public boolean onBackPressed() {
        if (videoView != null) {
            onHideCustomView();
            return true;
        }
        return false;
    }
}

/*
 * Shows local HTML pages from the SD card's web directory in a WebView, passing each page through
 * Util.translateHtml and loading it as data with the web directory as base URL. Touches are
 * filtered so that multi-finger gestures are swallowed and horizontal movement is pinned to the
 * starting x, which leaves vertical scrolling. When currentUri carries an "instruction" parameter,
 * its text is spoken through the activity and the parameter is removed from the URI before the
 * page loads. A scroll position set beforehand is handed to EyeWebClient when the view is built.
 */
package de.teldatix.android.kaiserpfalz.fragments;

import android.content.pm.ApplicationInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import de.teldatix.android.kaiserpfalz.MainActivity;
import de.teldatix.android.kaiserpfalz.R;
import de.teldatix.android.kaiserpfalz.util.EyeWebClient;
import de.teldatix.android.kaiserpfalz.util.Logger;
import de.teldatix.android.kaiserpfalz.util.MapUtils;
import de.teldatix.android.kaiserpfalz.util.SDCard;
import de.teldatix.android.kaiserpfalz.util.Util;

import java.io.IOException;

/**
 * <p/>
 * A fragment that renders HTML files from the SD card
 */
public class WebFragment extends BaseFragment {

    private WebView webView;
    /**
     * X of the last ACTION_DOWN, substituted into later move, up and cancel events.
     */
    private float m_downX;
    /**
     * Read only in onCreateView, so setScrollPos must come before the view is created to take
     * effect.
     */
    private Point scrollPos;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web, container, false);
        webView = view.findViewById(R.id.webView);

        // properties
        webView.getSettings().setJavaScriptEnabled(true);
        // With no cache, each load reads the current file from the card.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote WebView debugging follows the app's debuggable flag.
            boolean debuggable = (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            WebView.setWebContentsDebuggingEnabled(debuggable);
        }

        webView.setHorizontalScrollBarEnabled(false);

        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true for two or more pointers consumes the event, so pinch gestures
                // never reach the WebView.
                if (event.getPointerCount() > 1) {
                    return true;
                }

                // After ACTION_DOWN records x, each move, up and cancel event is rewritten to that
                // x; e.g. down at x 100 and a move to (180, 400) reaches the WebView as (100,
                // 400). Returning false lets the WebView still handle the adjusted event.
                switch (event.getAction()) {
                    case (MotionEvent.ACTION_DOWN):
                        m_downX = event.getX();

                        return false;

                    case (MotionEvent.ACTION_MOVE):
                        // fake x coordinate :-)
                        event.setLocation(m_downX, event.getY());
                        break;

                    case (MotionEvent.ACTION_UP):
                        event.setLocation(m_downX, event.getY());
                        break;

                    case (MotionEvent.ACTION_CANCEL):
                        event.setLocation(m_downX, event.getY());
                        break;

                    default:
                        break;
                }

                return false;
            }
        });

        EyeWebClient webClient = new EyeWebClient((MainActivity) getActivity());
        webClient.setScrollPos(scrollPos);

        // properties
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        webView.setWebViewClient(webClient);

        // navigation
        if (currentUri != null && currentUri.getQueryParameter("instruction") != null) {
            // The instruction is spoken, then the URI keeps only its path and mapType; e.g.
            // "route.html?instruction=a&mapType=b" becomes "route.html?mapType=b". Any other
            // parameters are dropped, and the activity is given the same stripped URI.
            playNavigationInstruction(currentUri.getQueryParameter("instruction"));

            if (currentUri.getQueryParameter("mapType") != null) {
                currentUri = Uri.parse(currentUri.getPath() + "?mapType=" + currentUri.getQueryParameter("mapType"));
            } else {
                currentUri = Uri.parse(currentUri.getPath());
            }

            ((MainActivity) getActivity()).setUri(currentUri);
        }

        reload();

        return view;
    }

    private void playNavigationInstruction(String instruction) {

        String text = MapUtils.getNavigationInstruction(getActivity(), instruction);

        // Nothing is spoken when no text is found for the instruction.
        if (text != null) {
            getMainActivity().playTtsMessage(text);
        }
    }

    public void reload() {
        // Returns quietly until onCreateView has created the WebView.
        if (webView == null) {
            return;
        }

        String query = "";
        String url;

        // Without a URI the start page index.html is shown. A scheme-less or http URI is mapped by
        // its path to a file in the web directory; other schemes are read as given.
        if (currentUri == null) {
            url = Uri.fromFile(SDCard.INSTANCE.getWebFile("index.html")).toString();

        } else {

            if (currentUri.getQuery() != null) {
                query = "?" + currentUri.getQuery();
            }

            if (TextUtils.isEmpty(currentUri.getScheme()) || currentUri.getScheme().equals("http")) {
                url = Uri.fromFile(SDCard.INSTANCE.getWebFile(currentUri.getPath())).toString();
            } else {
                url = currentUri.toString();
            }
        }

        try {
            String html = Util.readHtmlFile(url);
            html = Util.translateHtml(getActivity(), html);

            // With the web directory as base, relative links and assets resolve to card files. The
            // query is appended to that base URL, since the HTML is loaded as data and not from
            // the page URL.
            String baseUrl = SDCard.INSTANCE.getWebDir().toURI().toString();
            webView.loadDataWithBaseURL(baseUrl + query, html, "text/html", "UTF-8", "");

        } catch (IOException e1) {
            // On a read failure the error is logged and the WebView keeps its previous content.
            Logger.log(e1);
        }
    }

    public Point getScrollPos() {
        // Null when no view exists, e.g. before onCreateView.
        if (webView != null) {
            return new Point(webView.getScrollX(), webView.getScrollY());
        }

        return null;
    }


    public void setScrollPos(Point scrollPos) {
        this.scrollPos = scrollPos;
    }


    public MainActivity getMainActivity() {
        // The cast throws ClassCastException if another activity hosts the fragment.
        return ((MainActivity) getActivity());
    }
}

/*
 * Intercepts every link loaded in a web view and routes it to MainActivity or the listener instead
 * of letting the WebView load it. After a page finishes, it restores a saved scroll position once
 * loading reports full progress.
 */
package de.teldatix.android.kaiserpfalz.util;

import android.graphics.Point;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.teldatix.android.kaiserpfalz.MainActivity;

public class EyeWebClient extends WebViewClient {
	
	public interface WebClientListener {
		public void onShowMuseumStation();
		public void onShowDialog();
	}
	
	private MainActivity activity;
	private Point scrollPos;
	
	private WebClientListener listener;
	
	

	public void setListener(WebClientListener listener) {
	
		this.listener = listener;
	}



	public EyeWebClient(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		
		// A link with backStack=false, or any navigateTo link, is loaded without a back stack
		// entry. Phases and museum links go to the listener, which must be set first, and back
		// links call navigateBack on the activity.
		if((uri.getQueryParameter("backStack") != null && uri.getQueryParameter("backStack").equals("false")) || Constants.URI_HOST_NAV.equalsIgnoreCase(uri.getHost()) ){
			if(Constants.URI_HOST_NAV.equalsIgnoreCase(uri.getHost())){
				activity.loadUrl(Uri.parse(url),false,true);
			}else{
				activity.loadUrl(Uri.parse(url),false);
			}
		}else if(Constants.URI_HOST_PHASES.equalsIgnoreCase(uri.getHost())){
			listener.onShowDialog();
		}else if(Constants.URI_HOST_MUSEUM.equalsIgnoreCase(uri.getHost())){
			listener.onShowMuseumStation();
		}else if(Constants.URI_HOST_BACK.equalsIgnoreCase(uri.getHost())){
			activity.navigateBack();
		}else {
			activity.loadUrl(Uri.parse(url),true);
		}
		return true;
	}
	
	@Override
	public void onPageFinished(final WebView view, String url) {
		super.onPageFinished(view, url);
		
		if(scrollPos != null) {
			
			// Polls progress first after 20 ms and then on each message loop pass, giving up after
			// 500 retries. scrollPos is checked again because setScrollPos(null) may clear it
			// while waiting.
			final int[] count = { 0 };
			view.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(view.getProgress()==100) {
						view.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								if(scrollPos != null)view.scrollTo(scrollPos.x, scrollPos.y);
								
							}
						}, 1);
					}else {
						if(count[0] < 500) {
							count[0] = count[0] + 1;
							if(scrollPos != null)view.post(this);
						}
					}
				}
			}, 20);
		}
	
	}

	public void setScrollPos(Point scrollPos) {
	
		this.scrollPos = scrollPos;
	}
	
}

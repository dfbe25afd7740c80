/*
 * Shows a hotspot's info in an alert dialog whose content is a WebView rendering the local
 * popup.html page, with a query string built from the hotspot id, language, count and triggered
 * flags, and map type. The setters must run before the dialog is created: onCreateDialog reads
 * hotSpot.getId(), so setHotSpot is required, and the position comes from setLocation in the base
 * class. Link clicks inside the page go to HotSpotWebClient, which dismisses the dialog and then
 * either just closes, calls the navigate listener with the hotspot id, or hands the URL to
 * MainActivity to open.
 */
package de.teldatix.android.kaiserpfalz.dialogs;

import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import de.teldatix.android.eyeguidemap.lib.location.HotSpot;
import de.teldatix.android.kaiserpfalz.MainActivity;
import de.teldatix.android.kaiserpfalz.R;
import de.teldatix.android.kaiserpfalz.fragments.MapFragment;
import de.teldatix.android.kaiserpfalz.util.Logger;
import de.teldatix.android.kaiserpfalz.util.SDCard;
import de.teldatix.android.kaiserpfalz.util.Util;

import java.io.File;
import java.io.IOException;

public class HotSpotDialog extends Dialog {
	private HotSpot hotSpot = null;

    private boolean isSelfDismissing = false;

	private HotspotDialogListener listener;
	private boolean isTriggered = false;
	private MapFragment.MapType mapType = MapFragment.MapType.DEFAULT;
	
	public interface HotspotDialogListener {
		public void navigate(String locationId);
	}

	@Override
	public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setIcon(R.drawable.ic_info_outline_white_24dp);
		
		WebView view = new WebView(getContext());
		view.getSettings().setJavaScriptEnabled(true);
		view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		view.setWebViewClient(new HotSpotWebClient());

		view.getSettings().setAllowFileAccessFromFileURLs(true);
		view.getSettings().setAllowFileAccess(true);
		view.getSettings().setAllowUniversalAccessFromFileURLs(false);
		
		builder.setView(view);
		
		// Only the language part of the locale is sent; a German device gives "de".
		String locale = getResources().getConfiguration().locale.getLanguage();
		String uri = Uri.fromFile(SDCard.INSTANCE.getWebFile("popup.html")).toString();
		// For id "tower", language "de", triggered and POP map, the finished query is
		// "?name=tower&lang=de&triggered=true&file=hotspots_pop".
		String query = "?name=" + hotSpot.getId() + "&lang=" + locale;

        if (isSelfDismissing) {
            query += "&count=true";
        }

		if(isTriggered) query += "&triggered=true";
		
		// DEFAULT and any other map type add no file parameter.
		switch(mapType) {
		case POP:
			query+="&file=hotspots_pop";
			break;
		case RECO:
			query+="&file=hotspots_reco";
			break;
			default:
				break;
		}
		
		try {
			String data = Util.readHtmlFile(uri);
			String html = Util.translateHtml(getActivity(), data);
			File dir = SDCard.INSTANCE.getWebDir();

			// The markup comes from the translated file text, while the query rides on the base
			// URL, which becomes the page's own location and the base for its relative links.
			view.loadDataWithBaseURL(dir.toURI().toString() + query, html, "text/html", "UTF-8", "");
		}catch (IOException e) {
			Logger.log(e);
		}

		android.app.Dialog dialog = builder.create();

		// Gravity START|TOP makes x and y offsets from the top-left corner, so the dialog appears
		// at the point given to setLocation.
		WindowManager.LayoutParams wl = dialog.getWindow().getAttributes();
		wl.gravity = Gravity.START | Gravity.TOP;
		wl.x = left;
		wl.y = top;

		return dialog;
	}

	public void setHotSpot(HotSpot hotSpot) {
		this.hotSpot = hotSpot;
		// Copies the hotspot id into the base field, so the dismiss listener receives the hotspot
		// id.
		id = hotSpot.getId();

    }

    public void setIsSelfDismissing(boolean newValue) {
        isSelfDismissing = newValue;
    }

	public void setIsTriggered() {
		isTriggered = true;
	}
	
	private class HotSpotWebClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link click dismisses first; any exception is swallowed so the branches below
			// still run.
			try {
				dismiss();
			} catch (Exception e) {
			}
			if(url.contains("close")) {
				dismiss();
			} else if(url.contains("navigateTo")) {
				if(listener != null) {
					listener.navigate(hotSpot.getId());
				}
			} else {
				// On the Carolingian map the opened URL gets an extra mapType=carolingian query
				// parameter.
				if(mapType == MapFragment.MapType.CAROLINGIAN) {
					((MainActivity) getActivity()).loadUrl(Uri.parse(url).buildUpon().appendQueryParameter("mapType", "carolingian").build(), true);
				} else {
					((MainActivity) getActivity()).loadUrl(Uri.parse(url), true);
				}

			}

			// Returning true keeps the WebView from loading the URL itself.
			return true;
		}
	}
	
	public void setListener(HotspotDialogListener listener) {
		this.listener = listener;
	}
	
	public void setMapType(MapFragment.MapType mapType) {
		this.mapType = mapType;
	}
}

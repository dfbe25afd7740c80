/*
 * Turns a URI into the fragment that shows it and tags that fragment with the URI; the result is
 * null for an unknown target.
 */
package de.teldatix.android.kaiserpfalz.util;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import de.teldatix.android.kaiserpfalz.fragments.BaseFragment;
import de.teldatix.android.kaiserpfalz.fragments.BlendFragment;
import de.teldatix.android.kaiserpfalz.fragments.ImageViewPagerFragment;
import de.teldatix.android.kaiserpfalz.fragments.MapFragment;
import de.teldatix.android.kaiserpfalz.fragments.MediaFragment;
import de.teldatix.android.kaiserpfalz.fragments.WebFragment;

public class FragmentUtil {


	public static BaseFragment getFragmentForUri(Uri uri) {
		BaseFragment fragment = null;
		String scheme = uri.getScheme();
		String host = uri.getHost();

		// Internal eg-kpi links are matched by host, ignoring case; any other eg-kpi host leaves
		// the result null.
		if (!TextUtils.isEmpty(scheme) &&  scheme.equalsIgnoreCase(Constants.URI_SCHEME)) {
			if (host.equalsIgnoreCase(Constants.URI_HOST_PLAY)) { // open media
				fragment = new MediaFragment();
			} else if (host.equalsIgnoreCase(Constants.URI_HOST_MAP)|| (host.equalsIgnoreCase(Constants.URI_HOST_NAV))) { // open map
				fragment = new MapFragment();
				if (host.equalsIgnoreCase(Constants.URI_HOST_NAV)) {
					Bundle args = new Bundle();
					args.putString("navigateTo", uri.getQueryParameter("id"));
					fragment.setArguments(args);
				}
			} else if (host.equalsIgnoreCase(Constants.URI_HOST_BLEND)) { // open blend view
				fragment = new BlendFragment();
			}else if (host.equalsIgnoreCase(Constants.URI_HOST_GALLERY)) { // open image gallery
				fragment = new ImageViewPagerFragment();
			}
		} else if (uri.toString().contains(".html")) { // open web content
			fragment = new WebFragment();
		}
		
		if (fragment != null) {
			fragment.setCurrentUri(uri);
		}
		return fragment;
	}
}

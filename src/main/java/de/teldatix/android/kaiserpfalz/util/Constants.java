/*
 * Shared keys for the app's internal link URIs (the eg-kpi scheme, one host per screen or action,
 * and query parameter names) and format patterns for media and info image paths.
 */
package de.teldatix.android.kaiserpfalz.util;

import java.io.File;

public class Constants {

	public final static String URI_SCHEME = "eg-kpi";
	public final static String URI_HOST_PLAY = "play";
	public final static String URI_HOST_MAP = "map";
	public final static String URI_HOST_BLEND = "blend";
	public final static String URI_HOST_GALLERY = "gallery";
	public final static String URI_HOST_NAV = "navigateTo";
	public final static String URI_HOST_PHASES = "phases";
	public final static String URI_HOST_BACK = "back";
	public final static String URI_HOST_MUSEUM = "museum";
	
	public final static String URI_PARAM_TITLE = "title";
	public final static String URI_PARAM_STATION_NAME = "subtitle";
	public final static String URI_PARAM_STATION_ID = "stationId";
	public final static String URI_PARAM_MEDIA_FORMAT = "format";
	/**
	 * Filled by String.format with four values: ("a","b","c","mp3") gives "a/b_c.mp3" where the
	 * separator is "/".
	 */
	public final static String FORMAT_STRING_MEDIA_FILE = "%s"
			+ File.separator + "%s_%s.%s";
	public final static String FORMAT_STRING_INFO_IMG_FILE = "img"
			+ File.separator + "img_%s_%s.%s";

}

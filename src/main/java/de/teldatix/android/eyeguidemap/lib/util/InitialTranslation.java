/*
 * Three initial translation values: LEFT_TOP, CENTER and BOTTOM_RIGHT.
 */
package de.teldatix.android.eyeguidemap.lib.util;

public enum InitialTranslation {

	LEFT_TOP, CENTER, BOTTOM_RIGHT;
}

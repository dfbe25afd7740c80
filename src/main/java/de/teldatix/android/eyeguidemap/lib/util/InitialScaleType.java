/*
 * Two initial scaling modes: SEE_ALL and FILL_SCREEN.
 */
package de.teldatix.android.eyeguidemap.lib.util;

public enum InitialScaleType {
	SEE_ALL, FILL_SCREEN;
}

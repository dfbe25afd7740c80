/*
 * Callback that receives a java.util.logging level and a message.
 */
package de.teldatix.android.eyeguidemap.lib.util;

import java.util.logging.Level;

public interface EyeGuideMapLogger {

	public void log(Level level, String msg);
}

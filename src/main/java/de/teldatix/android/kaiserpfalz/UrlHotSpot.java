/*
 * A HotSpot that also carries a url string, which is set once in the constructor and never
 * changes.
 */
package de.teldatix.android.kaiserpfalz;

import de.teldatix.android.eyeguidemap.lib.location.HotSpot;

public class UrlHotSpot extends HotSpot {
    private final String url;

    public UrlHotSpot(int number, String id, double lat, double lon, String url) {
        super(number, id, lat, lon);
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}

package de.teldatix.android.eyeguidemap.lib.graphic;

/**
 * The point of a pin bitmap that stands on the marked position.
 */
public enum PinPivot {
    CENTER, BOTTOM
}

package de.teldatix.android.eyeguidemap.lib.location;

public enum RotationMode {
    /** Don't rotate and reverse map */
    NOTHING,
    /** Rotate map for both direction and pitch */
    ALL,
    /** Rotate map only for direction, reverse map to keep it aligned */
    ONLY_DIRECTION,
    /** Rotate map only for pitch, reverse map to keep it aligned */
    ONLY_PITCH,
    /** Rotate map for both direction and pitch in separate properties */
    DIRECTION_AND_PITCH;

    /**
     * @param mode a RotationMode
     * @return true if mode is one of ALL, ONLY_DIRECTION or
     * DIRECTION_AND_PITCH, false otherwise (also for null)
     */
    static public boolean isDirectionRotation(RotationMode mode) {
        // The switch would throw on null, so null is handled here first.
        if (mode == null) {
            return false;
        }
        switch (mode) {
            case NOTHING:
            case ONLY_PITCH:
                return false;
            case ALL:
            case ONLY_DIRECTION:
            case DIRECTION_AND_PITCH:
                return true;
        }
        // This line is reached only by a constant not listed in the switch, which is treated as no
        // direction rotation.
        return false;
    }
}

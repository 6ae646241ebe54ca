package com.ixtevex.dayeapp.MyActivity;

/**
 * Mower models; the ordinal is the type code the mower reports (0..3) and the value kept in
 * preferences.
 */
public enum MowerType {
    SIMPLE_VERSION_35,
    STANDARD_VERSION_35,
    STANDARD_VERSION_42,
    STANDARD_VERSION_ROLA;

    /**
     * Whether this model has a secondary area.
     */
    public boolean hasSecondaryArea() {
        return this == STANDARD_VERSION_ROLA;
    }
}

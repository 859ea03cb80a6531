/*
 * Names the placements where a screen may ask for an ad; CONTENT is the only one.
 */
package com.ixlerel.dev14664.app730453;

/** Where an ad would be placed on a screen (no ads are shown, see AdHelper). */
public final class AdType {

    private AdType() {
    }

    public enum AdPlacements {
        CONTENT
    }
}

package com.mivorio.dev453956.app993481;

/** Stand-in for the ad service's configuration: the ad placements the screens name. */
public final class AdConfig {
    private AdConfig() {
    }

    public enum Placement {
        CONTENT
    }
}

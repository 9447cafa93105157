/*
 * Defines CONTENT as the only ad placement that can be named.
 */
package com.mivorio.dev614087.app992844;

/**
 * Stand-in for the ad service's settings: the places an ad can go.
 */
public class AdConfig {

    public enum Placement {
        CONTENT
    }
}

/*
 * The one way remote tracks are played: streamed.
 */
package com.mivorio.dev614087.app992844;

/**
 * How the audio screens play remote tracks: streamed as they arrive.
 */
public enum StreamType {
    STREAM
}

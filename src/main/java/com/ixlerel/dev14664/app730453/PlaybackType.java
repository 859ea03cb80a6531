/*
 * The two ways an episode can reach the player.
 */
package com.ixlerel.dev14664.app730453;

/**
 * How a podcast episode is played: streamed from its URL, or downloaded into the audio cache
 * first. PodcastPreferences keeps the choice.
 */
public enum PlaybackType {
    STREAM,
    DOWNLOAD
}

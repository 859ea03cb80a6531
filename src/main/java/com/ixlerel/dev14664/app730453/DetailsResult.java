/*
 * Plain holder for three tags; fields start empty rather than null so callers can show them
 * directly.
 */
package com.ixlerel.dev14664.app730453;

/**
 * Tags read from an audio file. A tag the file lacks is an empty string.
 */
public class DetailsResult {
    public String artist = "";
    public String album = "";
    public String year = "";
}

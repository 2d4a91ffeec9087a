/*
 * Holds artist, album and year unchanged; TagReader builds it from a source's tags.
 */
package com.elvabex.tini;

/**
 * The tags of a track; a tag the track lacks is an empty string.
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String year;

	TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}

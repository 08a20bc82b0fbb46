/*
 * Callbacks for radio state: connecting, start, song info, buffering progress and stop for
 * playback, and start and stop for recording. A single onLastStatus call reports whether playing
 * and recording were active, along with their station, file and song details.
 */
package com.garrorel.animeradio.service;

public interface RadioEventsListener {

	// playing
	void onStartConnecting(String url, String stationTitle);

	void onStartPlayback(String url, String stationTitle);

	void onSongInfo(String url, String stationTitle, String songInfo);

	void onBuffering(long progress);

	void onStopPlayback(String url, String stationTitle, boolean hasError);

	// recording
	void onStartRecording(String recordUrl, String fileName);

	void onStopRecording(String recordUrl, String fileName, boolean hasError);

	// last player status
	void onLastStatus(boolean isPlayingOnStart, boolean isRecordingOnStart, String playingStationUrl, String playingStationTitle, String recordUrl, String recordingFileName,
			String songInfo);

}

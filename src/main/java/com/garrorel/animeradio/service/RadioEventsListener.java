package com.garrorel.animeradio.service;

/**
 * Callbacks for playback and recording state. onLastStatus reports playback and recording state
 * together in one call, including any recording file name.
 */
public interface RadioEventsListener {

	// playing
	void onStartConnecting(String stationTitle, String url);

	void onStartPlayback(String stationTitle, String url);

	void onSongInfo(String stationTitle, String artist, String track);

	void onBuffering(long progress);

	void onStopPlayback(String stationTitle, String url, boolean hasError);

	// recording
	void onStartRecording(String stationTitle, String fileName);

	void onStopRecording(String stationTitle, String fileName, boolean hasError);

	// last player status
	void onLastStatus(boolean isPlayingOnStart, boolean isRecordingOnStart, String playingStationTitle, String playingStationUrl, String songArtist, String songTitle,
			String recordingFileName);

}

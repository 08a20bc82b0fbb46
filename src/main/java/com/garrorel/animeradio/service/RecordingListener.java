package com.garrorel.animeradio.service;

/**
 * StreamRecorder calls both methods from its recording thread.
 */
public interface RecordingListener {

	void onRecordingStart(String url, String filename);

	/**
	 * recordedBytes is the number of bytes received, 0 when recordingFailed is true.
	 */
	void onRecordingStop(String url, String filename, int recordedBytes, boolean recordingFailed);

}

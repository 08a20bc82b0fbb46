package com.un4seen.bass.player;

/**
 * Events of BASSMediaPlayer. Most are called from its worker threads, not the main thread.
 */
public interface BASSEventListener {

    void onInitCompleted();

    void onStartConnecting();

    /**
     * progress is the buffer fill in percent while connecting.
     */
    void onBuffering(long progress);

    void onStartPlayback();

    /**
     * Both are empty when the stream sends no metadata; trackName is empty when the title has no
     * " - ".
     */
    void onMetaInfo(String artistName, String trackName);

    void onStopPlayback();

    /**
     * The stream ended.
     */
    void onComplete();

    void onError();

    void onReleased();

}

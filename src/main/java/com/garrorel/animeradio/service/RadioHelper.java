/*
 * Sends commands to RadioService and passes the service's broadcast events on to a
 * RadioEventsListener. Each command is an intent aimed at RadioService with an action string and
 * optional extras, sent with startService; the static methods do this and need no instance. An
 * instance owns one EventReceiver. Calling register() starts event delivery and also asks the
 * service for its status, so the listener soon gets onLastStatus with the current state. Call
 * unregister() on the same instance to stop delivery.
 */
package com.garrorel.animeradio.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class RadioHelper
{

  /**
   * Static, so it is shared by every instance; while it stays false, log() writes nothing.
   */
  static boolean inDebug = false;
  static String tag = "RadioHelper";
  /**
   * Writes at info level under tag, but only when inDebug is set and the message is not null.
   */
  public static void log(String s)
  {
    if(inDebug && s!=null)
      Log.i(tag, s);
  }

  /**
   * The service reads the URL and title from the extras "playbackUrl" and "radioTitle"; those same
   * keys come back in the playback events handled below.
   */
  public static void playStream(Context context, String playbackUrl, String radioTitle)
  {
    Intent intent = new Intent(context, RadioService.class);
    intent.setAction("com.garrorel.radio.ACTION_PLAY_STREAM");
    intent.putExtra("playbackUrl", playbackUrl);
    intent.putExtra("radioTitle", radioTitle);
    context.startService(intent);
  }
  /**
   * Sends the same play action with no extras, so the service decides what to play.
   */
  public static void playStream(Context context)
  {
    Intent intent = new Intent(context, RadioService.class);
    intent.setAction("com.garrorel.radio.ACTION_PLAY_STREAM");
    context.startService(intent);
  }

  public static void stopPlayback(Context context)
  {
    Intent intent = new Intent(context, RadioService.class);
    intent.setAction("com.garrorel.radio.ACTION_STOP_PLAYBACK");
    context.startService(intent);
  }

  /**
   * Used both to register and to unregister the receiver, so both calls go through the same
   * context.
   */
  private final Context context;
  private final EventReceiver receiver;
  private final RadioEventsListener radioEventsListener;

  /**
   * Does not register anything; events arrive only after register() is called.
   */
  public RadioHelper(Context context, RadioEventsListener radioEventsListener)
  {
    this.context = context;
    this.radioEventsListener = radioEventsListener;
    receiver = new EventReceiver();
  }

  /**
   * The filter names nine event actions, and the receiver gets only broadcasts with those actions.
   * The status request comes after registration so that the service's reply can be caught.
   * Otherwise the listener would learn the state only from the next event.
   */
  public void register()
  {
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.garrorel.radio.EVENT_START_PLAYBACK");
    intentFilter.addAction("com.garrorel.radio.EVENT_STOP_PLAYBACK");
    intentFilter.addAction("com.garrorel.radio.EVENT_START_RECORDING");
    intentFilter.addAction("com.garrorel.radio.EVENT_STOP_RECORDING");
    intentFilter.addAction("com.garrorel.radio.EVENT_STATUS");
    intentFilter.addAction("com.garrorel.radio.EVENT_ERROR");
    intentFilter.addAction("com.garrorel.radio.EVENT_SONG_INFO");
    intentFilter.addAction("com.garrorel.radio.EVENT_START_CONNECTING");
    intentFilter.addAction("com.garrorel.radio.EVENT_BUFFERING");
    this.context.registerReceiver(this.receiver, intentFilter);
    requestStatus(this.context);
  }

  /**
   * Uses the same startService path as the commands; the service is expected to answer with an
   * EVENT_STATUS broadcast.
   */
  private static void requestStatus(Context context)
  {
    Intent intent = new Intent(context, RadioService.class);
    intent.setAction("com.garrorel.radio.ACTION_SEND_STATUS");
    context.startService(intent);
  }

  /**
   * Pair each call with an earlier register(); Android's unregisterReceiver throws
   * IllegalArgumentException for a receiver that is not registered.
   */
  public void unregister()
  {
    this.context.unregisterReceiver(this.receiver);
  }

  /**
   * The path and URL go in as the extras "recordUrl" and "filename", the keys that the recording
   * events carry back.
   */
  public static void recordStream(Context context, String recordUrl, String filename)
  {
    Intent intent = new Intent(context, RadioService.class);
    intent.setAction("com.garrorel.radio.ACTION_RECODR_STREAM");
    intent.putExtra("recordUrl", recordUrl);
    intent.putExtra("filename", filename);
    context.startService(intent);
  }

  public static void stopRecording(Context context)
  {
    Intent intent = new Intent(context, RadioService.class);
    intent.setAction("com.garrorel.radio.ACTION_STOP_RECORDING");
    context.startService(intent);
  }

  /**
   * The band index and gain travel as an int and a float in "eqLine" and "eqGain"; no range check
   * is done here.
   */
  public static void changeEQ(Context context, int line, float gain)
  {
    Intent intent = new Intent(context, RadioService.class);
    intent.setAction("com.garrorel.radio.ACTION_CHANGE_EQ_PARAM");
    intent.putExtra("eqLine", line);
    intent.putExtra("eqGain", gain);
    context.startService(intent);
  }

  public static void setEnableEQ(Context context, boolean enableEQ)
  {
    Intent intent = new Intent(context, RadioService.class);
    intent.setAction("com.garrorel.radio.ACTION_CHANGE_EQ_ENABLED");
    intent.putExtra("eqEnabled", enableEQ);
    context.startService(intent);
  }

  public static void playNextStation(Context context)
  {
    Intent intent = new Intent(context, RadioService.class);
    intent.setAction("com.garrorel.radio.ACTION_PLAY_NEXT_STREAM");
    context.startService(intent);
  }

  public static void playPrevStation(Context context)
  {
    Intent intent = new Intent(context, RadioService.class);
    intent.setAction("com.garrorel.radio.ACTION_PLAY_PREV_STREAM");
    context.startService(intent);
  }

  /**
   * Inner, not static, so it reads the enclosing instance's radioEventsListener.
   */
  class EventReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
      log("receive " + intent.getAction());
      // Each action matches at most one branch. A registered action with no branch of its own
      // reaches no listener method.
      if (intent.getAction().equals("com.garrorel.radio.EVENT_START_PLAYBACK"))
      {
        radioEventsListener.onStartPlayback(intent.getStringExtra("playbackUrl"), intent.getStringExtra("radioTitle"));
      }
      else if (intent.getAction().equals("com.garrorel.radio.EVENT_STOP_PLAYBACK"))
      {
        // The third argument is always false on this path; the same holds for onStopRecording
        // below.
        radioEventsListener.onStopPlayback(intent.getStringExtra("playbackUrl"), intent.getStringExtra("radioTitle"), false);
      }
      else if (intent.getAction().equals("com.garrorel.radio.EVENT_SONG_INFO"))
      {
        radioEventsListener.onSongInfo(intent.getStringExtra("playbackUrl"), intent.getStringExtra("radioTitle"), intent.getStringExtra("songInfo"));
      }
      else if (intent.getAction().equals("com.garrorel.radio.EVENT_START_CONNECTING"))
      {
        radioEventsListener.onStartConnecting(intent.getStringExtra("playbackUrl"), intent.getStringExtra("radioTitle"));
      }
      else if (intent.getAction().equals("com.garrorel.radio.EVENT_START_RECORDING"))
      {
        radioEventsListener.onStartRecording(intent.getStringExtra("recordUrl"), intent.getStringExtra("filename"));
      }
      else if (intent.getAction().equals("com.garrorel.radio.EVENT_STOP_RECORDING"))
      {
        radioEventsListener.onStopRecording(intent.getStringExtra("recordUrl"), intent.getStringExtra("filename"), false);
      }
      else if(intent.getAction().equals("com.garrorel.radio.EVENT_STATUS"))
      {
        // Boolean extras that are absent read as false and absent strings as null, so a status
        // with no extras reports nothing playing or recording.
        radioEventsListener.onLastStatus(intent.getBooleanExtra("playback", false), 
                intent.getBooleanExtra("recording", false),
                intent.getStringExtra("playbackUrl"), intent.getStringExtra("radioTitle"), 
                intent.getStringExtra("recordUrl"), intent.getStringExtra("filename"), 
                intent.getStringExtra("songInfo"));
      }
      else if(intent.getAction().equals("com.garrorel.radio.EVENT_BUFFERING"))
      {
        // The value is read as a long; it is 0 when the extra is missing.
        radioEventsListener.onBuffering(intent.getLongExtra("buffering", 0));
      }
    }

  }
}

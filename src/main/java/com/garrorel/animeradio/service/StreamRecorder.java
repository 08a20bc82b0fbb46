package com.garrorel.animeradio.service;

import android.os.Build;
import android.util.Log;

import com.garrorel.utils.ArraysUtils;
import com.garrorel.utils.FileUtils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Writes an HTTP stream to a file on its own thread. stopRecord is true whenever no recording loop
 * is running.
 */
public class StreamRecorder
{

  static String tag = "StreamRecorder";
  static boolean inDebug = true;
  /**
   * Starts true, so isStopRecording() reports stopped before any recording begins. Each recording
   * gets a flag of its own, so a thread that is still in a read cannot clear or set a newer one's.
   */
  private volatile AtomicBoolean stopRecord = new AtomicBoolean(true);

  public static void log(String s)
  {
    if (inDebug && s!=null)
    {
      Log.i(tag, s);
    }
  }

  public void startRecording(final String url, final String filename, final boolean splitWithMeta, final RecordingListener listener)
  {
    // Cleared before the thread starts; otherwise the read loop would exit on its first check.
    final AtomicBoolean stop = stopRecord = new AtomicBoolean(false);
    new Thread(
            new Runnable()
    {

      @Override
      public void run()
      {
        try
        {
          log("startRecording");
          URL streamUrl = new URL(url);
          HttpURLConnection connection;
          if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH)
          {
            OkHttpClient httpClient = new OkHttpClient();
            OkUrlFactory okUrlFactory = new OkUrlFactory(httpClient);
            connection = okUrlFactory.open(streamUrl);
          }
          else
          {
            connection = (HttpURLConnection) streamUrl.openConnection();
          }
          connection.setDoInput(true);
          // Only the connect step is bounded, at 5000 ms.
          connection.setConnectTimeout(5000);
          connection.setRequestProperty("Accept", null);
          connection.connect();
          InputStream inputStream = connection.getInputStream();
          // get metadata offset if they are within headers
          int metaDataOffset = 0;
          Map<String, List<String>> headers = connection.getHeaderFields();
          if (headers.containsKey("icy-metaint"))
          {
            // set interval
            metaDataOffset = Integer.parseInt(headers.get("icy-metaint").get(0));
            log("metaDataOffset " + metaDataOffset);
          }
          else
          {
            log("Headers are sent within a stream");
          }
          FileUtils.checkDir(filename);
          File file = new File(filename);
          FileOutputStream fileOutput = new FileOutputStream(file, false);
          // Reads 128 bytes at a time, so a stop request is checked at least once per 128 bytes
          // received.
          int bufferSize = 128;
          byte[] buffer = new byte[bufferSize];
          int bufferLength = 0;
          int downloadedSize = 0;
          listener.onRecordingStart(url, filename);
          int lastMetaOffset = 0;
          // The read comes before the stop check. A stop waits for the current read to return, and
          // the chunk it returns is neither counted nor written. The loop also ends at end of
          // stream, when read returns -1.
          while (((bufferLength = inputStream.read(buffer)) > 0) && !stop.get())
          {
            downloadedSize += bufferLength;
            // Without an icy-metaint header there is no interval to split at.
            if (splitWithMeta && metaDataOffset > 0)
            {
              if (downloadedSize > lastMetaOffset + metaDataOffset)
              {
                int pos = bufferLength - (downloadedSize - lastMetaOffset - metaDataOffset);
                lastMetaOffset = metaDataOffset * (downloadedSize / metaDataOffset);
                byte[] meta = ArraysUtils.getSubArray(buffer, pos, bufferLength - pos);
                log("downloaded " + downloadedSize);
                log("this meta " + lastMetaOffset);
                log(new String(meta));
              }
            }
            fileOutput.write(buffer, 0, bufferLength);
          }
          fileOutput.close();
          inputStream.close();
          connection.disconnect();
          // A recording that got no bytes leaves no empty file behind.
          if (downloadedSize == 0)
          {
            file.delete();
          }
          else
          {
            log("recorded " + downloadedSize);
          }
          listener.onRecordingStop(url, filename, downloadedSize, false);
        }
        catch (Exception e)
        {
          e.printStackTrace();
          // Any failure in setup or reading is reported as zero bytes with the error flag set.
          listener.onRecordingStop(url, filename, 0, true);
        }
        // Runs after both the normal and the failure path, so this recording's flag is always back
        // to stopped when the thread ends.
        stop.set(true);
      }
    }).start();
  }

  private int readMetadata(int metaDataOffset, InputStream stream) throws IOException
  {
    int count = 0;
    int metaDataLength = 4080; // 4080 is the max length
    boolean inData = false;
    StringBuilder metaData = new StringBuilder();

    // Stream the metadata
    while (true)
    {
      int data = stream.read();

      if (data == -1)
      {
        break;
      }

      count++;

      // if we have reached the metadata length position
      if (count == metaDataOffset + 1)
      {
        metaDataLength = data * 16;
      }

      inData = count > metaDataOffset + 1 && count < (metaDataOffset + metaDataLength);
      // if we are in the metadata block read it
      if (inData && data != 0)
      {
        metaData.append((char) data);
      }
      if (count > (metaDataOffset + metaDataLength))
      {
        // Done
        break;
      }
    }
    Map<String, String> metadata = IcyStreamMeta.parseMetadata(metaData.toString());
    System.out.println(metadata.values());
    // Return bytes read
    return count;
  }

  public boolean isStopRecording()
  {
    return stopRecord.get();
  }

  public void stopRecording()
  {
    stopRecord.set(true);
  }
}

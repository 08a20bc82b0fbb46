/*
 * Plain mutable holder pairing a recording's file name with its Date.
 */
package com.garrorel.animeradio.data;

import java.util.Date;

public class RecordingFile {

    /**
     * Name only, without AppSetup.RECORDING_DIR.
     */
    public String filename;
    public Date date;

    public RecordingFile(String filename, Date date) {
        this.filename = filename;
        this.date = date;
    }

}

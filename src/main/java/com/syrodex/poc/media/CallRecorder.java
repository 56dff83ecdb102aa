/*
 * Writes a call's audio to up to three WAV files in the test recordings directory, each switched
 * on by its own config flag. Incoming samples go to the left channel of the combined file and
 * outgoing samples to the right. The -track file gets only incoming audio and the -record file
 * only outgoing. All files close once both directions have been stopped, in either order.
 */
package com.syrodex.poc.media;

import com.syrodex.poc.utils.ConfigParam;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CallRecorder {

    boolean outgoingStopped = false;
    boolean incomingStopped = false;
    WavWriter callWav = null;
    WavWriter callRecordWav = null;
    WavWriter callTrackWav = null;
    private static String recordeFileName = "-record.wav";
    private static String trackFileName = "-track.wav";
    private static String fileName = ".wav";

    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * With a null name, the current time formatted as yyyyMMddHHmmss becomes the base name, and
     * each file is that base plus its own suffix.
     */
    public CallRecorder(String filename, int sample_rate) {
        if(filename==null){
            filename = sdf.format(new Date());    
        }
        File dir = new File(ConfigParam.TEST_RECORDEINGS_PATH);
        // Creates the directory if it is missing; the return value is ignored.
        dir.mkdirs();
        if (ConfigParam.TEST_RECORDEINGS_RECORD) {
            callRecordWav = new WavWriter(ConfigParam.TEST_RECORDEINGS_PATH + filename + recordeFileName, sample_rate);
        }
        if (ConfigParam.TEST_RECORDEINGS_TRACK) {
            callTrackWav = new WavWriter(ConfigParam.TEST_RECORDEINGS_PATH + filename + trackFileName, sample_rate);
        }
        if (ConfigParam.TEST_RECORDEINGS) {
            callWav = new WavWriter(ConfigParam.TEST_RECORDEINGS_PATH + filename + fileName, sample_rate);
        }
    }

    public void writeIncoming(short[] buffer, int offs, int len) {
        if (callWav != null) {
            callWav.writeLeft(buffer, offs, len);
        }
        if (callTrackWav != null) {
            callTrackWav.writeLeft(buffer, offs, len);
        }
    }

    public void writeOutgoing(short[] buffer, int offs, int len) {
        if (callWav != null) {
            callWav.writeRight(buffer, offs, len);
        }
        if (callRecordWav != null) {
            callRecordWav.writeRight(buffer, offs, len);
        }
    }

    public void stopIncoming() {
        incomingStopped = true;
        checkClose();
    }

    public void stopOutgoing() {
        outgoingStopped = true;
        checkClose();
    }

    /**
     * Runs on each stop but closes only after both directions have stopped; nulling the writers
     * turns later writes into no-ops and makes a repeated stop do nothing.
     */
    private void checkClose() {
        if (outgoingStopped && incomingStopped) {
            if (callWav != null) {
                callWav.close();
                callWav = null;
            }
            if (callRecordWav != null) {
                callRecordWav.close();
                callRecordWav = null;
            }
            if (callTrackWav != null) {
                callTrackWav.close();
                callTrackWav = null;
            }
        }
    }
}

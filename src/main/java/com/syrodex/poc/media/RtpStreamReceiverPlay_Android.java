/*
 * Receives RTP packets straight from a socket and plays them through an Android AudioTrack on the
 * voice-call stream, on its own thread. The constructor wraps the socket and opens the codec and
 * track, and start() sets running before run() loops. Each pass makes a blocking receive into one
 * reused buffer and logs sequence gaps. It then runs a track health check that may rebuild the
 * track, starts playback if stopped, decodes with OPUS (payload 121) or the mapped codec, and
 * writes to the track and optional recorder. After halt(), the loop ends once the current pass
 * finishes, and run() releases the track, decoder and codec and stops the recorder.
 */
package com.syrodex.poc.media;

import android.content.ContentResolver;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.syrodex.poc.codecs.Codecs;
import com.syrodex.poc.codecs.OPUS;
import com.syrodex.poc.net.RtpPacket;
import com.syrodex.poc.net.RtpSocket;
import com.syrodex.poc.net.SipdroidSocket;
import com.syrodex.poc.utils.ConfigParam;
import com.syrodex.poc.utils.PerfTestHelper;

import java.net.SocketException;

import org.zoolu.tools.Log;

public class RtpStreamReceiverPlay_Android extends Thread {


    /**
     * Static, so one instance's run() sets it for all instances, from ConfigParam.TEST_AUDIO_LOG.
     */
    public static boolean DEBUG = false;

    Codecs.Map p_type;
    public static final int SO_TIMEOUT = 300000;
    RtpSocket rtp_socket = null;

    /**
     * Stays false until start(), so checkDeiveStatus() called during construction never reopens
     * the track.
     */
    volatile boolean running;
    AudioManager am;
    ContentResolver cr;

    CallRecorder call_recorder = null;
    private static String TAG = "RtpStreamReceiver";


    public RtpStreamReceiverPlay_Android(SipdroidSocket socket,
                                         Codecs.Map payload_type, CallRecorder rec) {
        call_recorder = rec;
        p_type = payload_type;
        // Socket wrapping comes first; init() then opens the codec and AudioTrack. A null socket
        // leaves rtp_socket null and run() only releases them.
        init(socket);
        init();
    }


    private void init(SipdroidSocket socket) {
        if (socket != null) rtp_socket = new RtpSocket(socket);
    }

    public boolean isRunning() {
        return running;
    }

    public void halt() {
        running = false;
    }

    /** Sets running here, so a halt() right after start() is not undone by run(). */
    public synchronized void start() {
        running = true;
        super.start();
    }

    /**
     * Drains packets already waiting on the socket. With a 1 ms timeout, each receive either reads
     * a packet into rtp_packet or throws once nothing arrives, which ends the loop; the timeout is
     * then set back to SO_TIMEOUT. It relies on rtp_packet having been set by run(), and swallows
     * every exception.
     */
    void empty() {
        try {
            rtp_socket.getDatagramSocket().setSoTimeout(1);
            while (true) {
                rtp_socket.receive(rtp_packet);
            }
        } catch (SocketException e) {
        } catch (Exception e) {
        }
        try {
            rtp_socket.getDatagramSocket().setSoTimeout(SO_TIMEOUT);
        } catch (SocketException e) {
        } catch (Exception e) {
        }
    }

    /**
     * Synchronized on this instance. user adds up the return values of AudioTrack.write, which is
     * the number of shorts written or a negative error code; exceptions are logged and add
     * nothing.
     */
    void write(short[] samples, int offset, int length) {
        synchronized (this) {
            try {
                user += track.write(samples, offset, length);
            } catch (Exception ex) {
                Log.exception(TAG, ex);
            }
        }
    }


    private AudioTrack track;
    /**
     * Minimum AudioTrack buffer size in bytes for the codec's sample rate, also used as the
     * track's buffer size.
     */
    private int maxjitter;
    private int user;

    /**
     * Allows at most three reopenings through checkDeiveStatus(); openCount counts those made
     * since the last successful init().
     */
    private int openTimes = 3;
    private int openCount = 0;

    /**
     * Calls p_type.codec.init() on every call, including each reopening, while run() closes the
     * codec only once at the end. If constructing the track throws, the exception is logged and
     * track keeps its previous value.
     */
    private void init(){
        try {
            p_type.codec.init();
            maxjitter = AudioTrack.getMinBufferSize(p_type.codec.samp_rate(), AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);//获取最小Buff空间
            Log.debug(TAG, "maxjitter:" + maxjitter);
            track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, p_type.codec.samp_rate(),
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, maxjitter,
                    AudioTrack.MODE_STREAM);
            Log.info(TAG, "AudioPlay open.");

            checkDeiveStatus();

            // Reset only once the track is initialized, so the retry budget in checkDeiveStatus
            // restarts after each successful init.
            if (track.getState() == AudioTrack.STATE_INITIALIZED) openCount = 0;
        } catch (Exception ex) {
            Log.exception(TAG, ex);
        }
    }

    /**
     * Rebuilds the track when it is not STATE_INITIALIZED. Stop and release each log their own
     * failure, then 500 ms pass before init() runs again. Because init() calls back here, a track
     * that keeps failing recurses up to openTimes deep. Once openCount reaches openTimes, each
     * call still releases the track and waits 500 ms but no longer reopens it.
     */
    private void checkDeiveStatus(){
        if(track != null && track.getState() != AudioTrack.STATE_INITIALIZED){
            Log.info(TAG, "ReStart Play Device, status:" + track.getState());

            try {
                track.stop();
            } catch (Exception ex) {
                Log.exception(TAG, ex);
            }
            try {
                track.release();
            } catch (Exception ex) {
                Log.exception(TAG, ex);
            }

            try {
                Thread.sleep(500);
            } catch (Exception e) {
                Log.exception(TAG, e);
            }

            if(running && (openCount < openTimes)){
                openCount++;
                init();
            }
        }
    }
    /**
     * Rtp packet
     */
    private RtpPacket rtp_packet;

    public void run() {


        // Raises the thread to Android's urgent-audio priority so decoding and writing keep pace
        // with playback.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        if (rtp_socket == null) {
            Log.error(TAG, "ERROR: RTP socket is null");
            running = false;
        }


        if (ConfigParam.TEST_CALL){
            PerfTestHelper.CALLPREF.setAudioReceiveStart(System.currentTimeMillis());
        }

        short[] lin = new short[p_type.codec.frame_size()];

        int len = 0;

        int couts = 0;
        int packetCounts = 2;
        long decoderHandle = 0;
        // Payload number 121 selects OPUS. A disabled library, an exception from initDecoder or a
        // 0 handle clears running, so no packet is processed.
        if (p_type.codec.number() == 121) {
            if (!p_type.codec.isEnabled()) {
                Log.error(TAG, "OPUS load failed");
                running = false;
            }

            try {
                if (running) decoderHandle = OPUS.initDecoder();
            } catch (Exception e) {
                Log.exception(TAG, e);
            }
            if (running && decoderHandle == 0) {
                Log.error(TAG, "OPUS init_encoder failed");
                running = false;
            }
        }

        if (ConfigParam.TEST_AUDIO_LOG) {
            DEBUG = true;
        } else {
            DEBUG = false;
        }

        long begin = 0;
        long receiveEnd = 0;
        long decoderBegin = 0;
        long decoderEnd = 0;
        long writeEnd = 0;
        long end = 0;
        StringBuffer info = new StringBuffer();

        // Starts at 0, so the first packet is logged as a gap unless its number is 0 or 1.
        int seqLast = 0 ;
        // frame size plus the 12-byte RTP header
        int bufferSize = (p_type.codec.frame_size() + RtpPacket.HEADER_SIZE);
        Log.debug(TAG, "bufferSize:" + bufferSize);
        if (ConfigParam.TEST_CALL){
            PerfTestHelper.CALLPREF.setAudioReceiveOk(System.currentTimeMillis());
        }


        // rtp_packet wraps this array, so each receive overwrites it in place and the decoders
        // read directly from it.
        byte[] buffer = new byte[bufferSize];
        rtp_packet = new RtpPacket(buffer, 0);

        //start playing the speaker
        while (running) {
            begin = System.currentTimeMillis();
            try {
                // A failed receive is logged and the pass restarts without decoding, so one bad
                // read does not stop the loop.
                rtp_socket.receive(rtp_packet);
            } catch (Exception ex) {
                Log.error(TAG, "receive error.");
                continue;
            }
            receiveEnd = System.currentTimeMillis();
            if (DEBUG) {
                if (rtp_packet.getSequenceNumber() % 100 == 0) {
                    info.append("seqn:").append(rtp_packet.getSequenceNumber()).append(":receive tick:").append(receiveEnd)
                            .append(":receive time:").append(receiveEnd - begin);
                    Log.info(TAG, info.toString());
                    info.delete(0, info.length());
                }
            }

            // Logs anything other than a repeat (difference 0) or the next number (difference 1);
            // for example, 7 arriving after 5 is logged.
            if(rtp_packet.getSequenceNumber() - seqLast != 0 && rtp_packet.getSequenceNumber() - seqLast != 1 ){
                Log.info(TAG, "lastSeq:" + seqLast + ":curSeq:" + rtp_packet.getSequenceNumber());
            }
            seqLast = rtp_packet.getSequenceNumber();

            // Checked on every packet, so a track that has lost its initialized state is rebuilt
            // before anything is written to it.
            checkDeiveStatus();
            try {
                // A stream-mode track, including one just rebuilt, starts stopped, so the first
                // packet after each open begins playback.
                if (track.getPlayState() == AudioTrack.PLAYSTATE_STOPPED){
                    Log.debug(TAG, "play...");
                    track.play();
                    Log.debug(TAG, "play success.");
                }
            } catch (Exception e) {
                Log.exception(TAG, e);
            }
            decoderBegin = System.currentTimeMillis();
            if (p_type.codec.number() == 121) {
                try {
                    // For example, a 40-byte payload gives two 20-byte parts. The sample count
                    // comes from ConfigParam.AUDIO_SEND_SAMPLES per part, not from the decoder,
                    // and an exception sets len to 0.
                    couts = rtp_packet.getPayloadLength() / packetCounts;
                    for (int i = 0; i < packetCounts; i++) {
                        // running is checked again before each decode, write and recording, so a
                        // halt() during this packet skips the remaining work.
                        if (running)
                            OPUS.decoder(decoderHandle, buffer, couts, lin, i, false);
                    }
                    len = packetCounts * ConfigParam.AUDIO_SEND_SAMPLES;
                } catch (Exception e) {
                    Log.exception(TAG, e);
                    len = 0;
                }
            } else {
                try {
                    if (running) {
                        len = p_type.codec.decode(buffer, lin, rtp_packet.getPayloadLength());
                    }
                } catch (Exception e) {
                    Log.exception(TAG, e);
                    len = 0;
                }
            }

            decoderEnd = System.currentTimeMillis();
            if (running) {
                write(lin, 0, len);
            }
            writeEnd = System.currentTimeMillis();
            if (running) {
                if (call_recorder != null) {
                    call_recorder.writeIncoming(lin, 0, len);
                }
            }
            end = System.currentTimeMillis();
            if (DEBUG) {
                if (rtp_packet.getSequenceNumber() % 100 == 0) {
                    info.append("seqn:").append(rtp_packet.getSequenceNumber()).append(":write tick:").append(writeEnd)
                            .append(":decode time:").append(decoderEnd - decoderBegin).append(":write time:").
                            append(writeEnd - decoderEnd).append(":decoder time:").
                            append(decoderEnd - decoderBegin).
                            append(":total time:").append(end - begin);
                    Log.info(TAG, info.toString());
                    info.delete(0, info.length());
                }
            }
        }
        // Releases in order: the track, the OPUS decoder, the codec, then the recorder. Each step
        // logs its own failure, so the later steps still run.
        try {
            track.stop();
        } catch (Exception ex) {
            Log.exception(TAG, ex);
        }
        try {
            track.release();
        } catch (Exception ex) {
            Log.exception(TAG, ex);
        }

        if (p_type.codec.number() == 121 && decoderHandle != 0) {
            try {
                OPUS.freeDecoder(decoderHandle);
            } catch (Exception e) {
                Log.exception(TAG, e);
            }
        }

        try {
            p_type.codec.close();
        } catch (Exception ex) {
            Log.exception(TAG, ex);
        }

        if (call_recorder != null) {
            call_recorder.stopIncoming();
            call_recorder = null;
        }

        System.gc();
    }
}

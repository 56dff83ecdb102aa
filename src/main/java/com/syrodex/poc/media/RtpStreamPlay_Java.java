/*
 * Plays decoded RTP audio through a Java Sound line on its own thread. Packets come from the
 * public rtpQueue, which another thread fills. run() waits until RTP_CACHE_PACKETS packets are
 * queued, then takes them one at a time and decodes each with OPUS (payload number 121) or the
 * mapped codec. It writes the 16-bit big-endian PCM to the line, hands it to the optional
 * recorder, then sleeps a pacing delay that is retuned every 50 sequence numbers from the queue
 * depth. The payload map is a static field, so the most recently constructed instance decides what
 * setCodec() and every running instance decode with.
 */
package com.syrodex.poc.media;

import com.syrodex.poc.codecs.Codecs;
import com.syrodex.poc.codecs.OPUS;
import com.syrodex.poc.net.RtpPacket;
import com.syrodex.poc.net.SipdroidSocket;
import com.syrodex.poc.utils.ConfigParam;
import com.syrodex.poc.utils.PerfTestHelper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import org.zoolu.tools.Log;

/**
 * 处理所有收包之后的事项
 */
public class RtpStreamPlay_Java extends Thread {
    /**
     * Assigned from ConfigParam.TEST_AUDIO_LOG at the start of run(), so any value set before
     * start() is overwritten.
     */
    public boolean DEBUG = false;

    /**
     * Static, so it is shared by all instances and replaced by each constructor call.
     */
    static Codecs.Map p_type;
    public static final int BUFFER_SIZE = 1024;
    public static final int SO_TIMEOUT = 300000;

    /**
     * Volatile because halt() is called from another thread while run() reads it on every loop
     * pass.
     */
    volatile boolean running = true;
    CallRecorder call_recorder = null;

    private SourceDataLine sdl;
    private AudioFormat af;

    int frame_rate;
    int frame_size;
    int sample_rate;

    private static String TAG = "RtpStreamPlay";

    /**
     * Only logs the flag; it changes no playback state.
     */
    public static synchronized void ringback(boolean ringback) {
        Log.debug(TAG, "ringback:" + ringback);
    }
    /**
     * frame_rate is frames per second: for example, 8000 Hz with 160-sample frames gives 50. The
     * line is opened for signed 16-bit mono big-endian PCM, which matches short2byte's byte order.
     * If opening throws, the exception is logged and sdl may stay null.
     */
    public RtpStreamPlay_Java(SipdroidSocket socket, Codecs.Map payload_type, CallRecorder rec) {
        p_type = payload_type;
        call_recorder = rec;
        sample_rate = payload_type.codec.samp_rate();
        frame_rate = sample_rate / payload_type.codec.frame_size();
        frame_size = payload_type.codec.frame_size();
        try {
            af = new AudioFormat(sample_rate, 16, 1, true, true);
            sdl = AudioSystem.getSourceDataLine(af);
            sdl.open(af);
        } catch (final Exception e) {
            Log.exception(TAG, e);
        }
    }
    public boolean isRunning() {
        return running;
    }

    public void halt() {
        running = false;
    }


    /**
     * Initialises the codec of the static p_type, so it acts on whatever map the last constructor
     * stored; a failure is only logged.
     */
    static void setCodec() {
        try {
            p_type.codec.init();
        } catch (Exception ex) {
            Log.exception(TAG, ex);
        }
    }


    /**
     * Writes each sample high byte first into out[2a] and out[2a+1], so 0x1234 becomes 0x12, 0x34.
     * out must hold at least twice in.length bytes, and the whole array is converted however many
     * samples are later written.
     */
    private byte[] short2byte(short[] in, byte[] out) {
        for (int a=0; a<in.length; a++) {
            out[a*2	] = (byte) (in[a]>>> 8);
            out[a*2+1]   = (byte) (in[a]&0xff);
        }
        return out;
    }

    /**
     * offset and length count bytes of the converted buffer, not samples, so callers pass twice
     * the sample count; the result is always true.
     */
    public boolean write(short[] samples, int offset, int length, byte[] buffer) {
        sdl.write(short2byte(samples, buffer), offset, length);
        return true;
    }

    /** Rtp packet */
    private RtpPacket rtp_packet;
    /**
     * Consumed only with poll() in run(), so an empty queue never blocks the playback thread.
     */
    public BlockingQueue<RtpPacket> rtpQueue = new LinkedBlockingQueue<RtpPacket>();

    public void run() {
        this.setPriority(Thread.MAX_PRIORITY);
        if (ConfigParam.TEST_CALL){
            PerfTestHelper.CALLPREF.setAudioReadyStart(System.currentTimeMillis());
        }

        // One frame of decoded samples and its byte form, reused for every packet.
        short[] lin = new short[p_type.codec.frame_size()];
        byte[] linb = new byte[lin.length*2];
        int len = 0;

        int couts = 0;
        // Each OPUS payload is split into this many equal parts, and part i is decoded into lin at
        // index i.
        int packetCounts = 2;
        long decoderHandle = 0;
        // Payload number 121 selects OPUS. If its library is not enabled or the decoder handle is
        // 0, running is cleared, so the loop is skipped and only teardown runs.
        if (p_type.codec.number() == 121) {
            if (!p_type.codec.isEnabled()) {
                Log.error(TAG, "OPUS load failed");
                running = false;
            }

            if (running) decoderHandle = OPUS.initDecoder();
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
        long decoderBegin = 0;
        long decoderEnd = 0;
        long writeEnd = 0;
        long end = 0;
        StringBuffer info = new StringBuffer();

        // Delay in ms slept after each packet; it starts at 7 and moves in steps of 7 between
        // minPlayTime and maxPlayTime.
        long playTime = 7;
        long maxPlayTime = 60;
        long minPlayTime = 0;

        int lastReq = 0;
        if (ConfigParam.TEST_CALL){
            PerfTestHelper.CALLPREF.setAudioReadyOkGroup(System.currentTimeMillis());
        }
        // Prebuffering: playback starts only once RTP_CACHE_PACKETS packets are queued, checked
        // every 10 ms; halt() also ends the wait.
        while (running && rtpQueue.size() < ConfigParam.RTP_CACHE_PACKETS) {
            try {
                Thread.sleep(10);
            } catch (Exception e) {
                Log.exception(TAG, e);
            }
        }
        if (ConfigParam.TEST_CALL){
            PerfTestHelper.CALLPREF.setAudioReadyOkSingle(System.currentTimeMillis());
        }

        // Started only after prebuffering, so the line does not begin playing before data is
        // ready.
        if (sdl != null) sdl.start();
        while (running) {
            try {
                begin = System.currentTimeMillis();
                rtp_packet = rtpQueue.poll();
                // With nothing queued, wait 40 ms and poll again.
                if (rtp_packet == null) {
                    try {
                        Thread.sleep(40);
                        continue;
                    } catch (Exception e) {
                    }
                }

                byte[] buffer = rtp_packet.getPacket();
                decoderBegin = System.currentTimeMillis();
                if (p_type.codec.number() == 121) {
                    try {
                        // For example, a 40-byte payload gives two 20-byte parts. The sample count
                        // comes from ConfigParam.AUDIO_SEND_SAMPLES per part, not from the
                        // decoder, and a decoding exception sets len to 0 so nothing is written.
                        couts = rtp_packet.getPayloadLength() / packetCounts;
                        for (int i = 0; i < packetCounts; i++) {
                            OPUS.decoder(decoderHandle, buffer, couts, lin, i, false);
                        }
                        len = packetCounts * ConfigParam.AUDIO_SEND_SAMPLES;
                    } catch (Exception e) {
                        Log.exception(TAG, e);
                        len = 0;
                    }
                } else {
                    try {
                        len = p_type.codec.decode(buffer, lin, rtp_packet.getPayloadLength());
                    } catch (Exception e) {
                        Log.exception(TAG, e);
                        len = 0;
                    }
                }

                lastReq = rtp_packet.getSequenceNumber();
                decoderEnd = System.currentTimeMillis();

                // len counts samples, so doubling it gives the byte count the line expects.
                write(lin, 0, len * 2, linb);

                writeEnd = System.currentTimeMillis();
                if (call_recorder != null) {
                    call_recorder.writeIncoming(lin, 0, len);
                }
                end = System.currentTimeMillis();
                if (DEBUG) {
                    if (rtp_packet.getSequenceNumber() % 100 == 0) {
                        info.append("seqn:").append(rtp_packet.getSequenceNumber()).append(":write tick:").append(writeEnd)
                                .append(":decode time:").append(decoderEnd - decoderBegin).append(":write time:").
                                append(writeEnd - decoderEnd).append(":total time:").append(end - begin);
                        Log.info(TAG, info.toString());
                        info.delete(0, info.length());
                    }
                }
                // adjust the playback pacing to keep the queue near RTP_CACHE_PACKETS
                if (rtp_packet.getSequenceNumber() % 50 == 0) {
                    // With RTP_CACHE_PACKETS 10, rtpSize is 5: more than 15 queued shortens the
                    // delay by 7 ms, fewer than 5 lengthens it, and 5 to 15 leaves it unchanged.
                    int rtpSize = ConfigParam.RTP_CACHE_PACKETS / 2;
                    if (rtpQueue.size() > (ConfigParam.RTP_CACHE_PACKETS + rtpSize)) {
                        // Steps of 7 keep playTime within 0 to 60, so from 7 it ranges over 0 to 56.
                        if (playTime - 7 >= minPlayTime)
                            playTime -= 7;
                    } else {
                        if (rtpQueue.size() < ConfigParam.RTP_CACHE_PACKETS - rtpSize) {
                            if (playTime + 7 <= maxPlayTime)
                                playTime += 7;
                        }
                    }
                }

                if (playTime > 0) {
                    try {
                        Thread.sleep(playTime);
                    } catch (Exception e) {
                    }
                }
            } catch (Exception ex) {
                // Any exception in one iteration is logged, and the loop continues with the next
                // packet.
                Log.exception(TAG, ex);
            }
        }

        // Teardown order: stop and close output, free the OPUS decoder, close the codec, then
        // finish the recorder.
        try {
            if(sdl != null){
                sdl.stop();
                sdl.close();
            }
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

    /**
     * Maps a signed byte to 0..255: -1 gives 255, and 5 stays 5.
     */
    public static int byte2int(byte b) {
        return (b + 256) % 256;
    }

    /**
     * Reads two bytes as an unsigned big-endian 16-bit value: 0x01, 0x02 gives 258.
     */
    public static int byte2int(byte b1, byte b2) {
        return byte2int(b1) * 256 + byte2int(b2);
    }
}

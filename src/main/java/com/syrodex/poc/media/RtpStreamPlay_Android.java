/*
 * Plays incoming RTP audio on a voice-call AudioTrack from its own thread. A producer fills the
 * public rtpQueue. run() waits until ConfigParam.RTP_CACHE_PACKETS packets are queued, then polls
 * one packet at a time, decodes it into a reused sample buffer, writes it to the track and to an
 * optional CallRecorder, and sleeps for a playTime that adapts to the queue depth. The thread must
 * be launched through start() so that running is true before run() checks it; halt() ends the
 * loop, and run() then tears down the track, decoder, codec and queue. ringback() drives a
 * separate ToneGenerator and does not touch the playback loop.
 */
package com.syrodex.poc.media;

import android.content.ContentResolver;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.ToneGenerator;
import android.os.Process;

import com.syrodex.poc.codecs.Codecs;
import com.syrodex.poc.codecs.OPUS;
import com.syrodex.poc.net.RtpPacket;
import com.syrodex.poc.net.SipdroidSocket;
import com.syrodex.poc.utils.ConfigParam;
import com.syrodex.poc.utils.PerfTestHelper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.zoolu.tools.Log;

public class RtpStreamPlay_Android extends Thread
{
	boolean DEBUG=false;

	Codecs.Map p_type;
	final int BUFFER_SIZE = 1024;
	final int SO_TIMEOUT = 300000; // non-loosen 5min timeout

	/**
	 * Volatile because halt() writes it from another thread while run() rereads it on every pass.
	 */
	volatile boolean running;
	AudioManager am;
	ContentResolver cr;
	CallRecorder call_recorder=null;
	private static String TAG = "RtpStreamPlay";
	
	ToneGenerator ringbackPlayer;

	public RtpStreamPlay_Android(SipdroidSocket socket,Codecs.Map payload_type,CallRecorder rec)
	{
		p_type=payload_type;
		call_recorder=rec;
		init();
	}

	public boolean isRunning()
	{
		return running;
	}

	/** halt the thread */
	public void halt()
	{
		running=false;
	}

	/** Sets running here, so a halt() right after start() is not undone by run(). */
	public synchronized void start()
	{
		running=true;
		super.start();
	}

	/**
	 * Records whether a tone is sounding, so that a restart or a stop first stops the current
	 * tone.
	 */
	boolean ringbackPlay = false;

	private RtpPacket rtp_packet;

	private AudioTrack track;

	private int maxjitter;

	/**
	 * Creates the ToneGenerator lazily on first use. true (re)starts the ringtone and false stops
	 * it. Both paths call stopTone() only when a tone was started.
	 */
	public synchronized void ringback(boolean ringback)
	{
		Log.debug(TAG,  "ringback:"+ringback);
		if (ringbackPlayer==null)
			ringbackPlayer = new ToneGenerator(
				AudioManager.STREAM_VOICE_CALL,
				ToneGenerator.MAX_VOLUME);
		if (ringback) {
			if (ringbackPlay)
				ringbackPlayer.stopTone();
			ringbackPlayer.startTone(ToneGenerator.TONE_SUP_RINGTONE);
			ringbackPlay = true;
		}
		else {
			if (ringbackPlay)
				ringbackPlayer.stopTone();
			ringbackPlay = false;
		}
	}

	/**
	 * Running sum of the values returned by track.write.
	 */
	private int user;

	/**
	 * Takes the same monitor as start() and ringback(). An exception from the track, such as one
	 * thrown by a released track, is logged and that block of samples is dropped.
	 */
	void write(short[] samples, int offset, int length)
	{
		synchronized (this)
		{
			try
			{
				user += track.write(samples, offset, length);
			}
			catch (Exception ex)
			{
				Log.exception(TAG, ex);
			}

		}
	}
	
	/**
	 * Initializes the codec first, because its sample rate sizes the track. The track gets the
	 * platform's minimum buffer for mono 16-bit output at that rate. checkDeiveStatus() may call
	 * back into init(), and openCount bounds that recursion.
	 */
	private void init() {
		try
		{
			p_type.codec.init();
			// 初始化音频播放
			maxjitter = AudioTrack.getMinBufferSize(p_type.codec.samp_rate(),
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			Log.debug(TAG,  "maxjitter:"+maxjitter);
			track = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
					p_type.codec.samp_rate(), AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, maxjitter,
					AudioTrack.MODE_STREAM);
			Log.info(TAG, "AudioPlay open.");
			checkDeiveStatus();
			// Tested after checkDeiveStatus() returns, so if a nested retry succeeded, track is
			// the new instance and the retry budget is restored.
			if (track.getState() == AudioTrack.STATE_INITIALIZED) openCount = 0;
		}
		catch (Exception ex)
		{
			Log.exception(TAG, ex);
		}
	}
	
	private int openTimes = 3;
	private int openCount = 0;
	/**
	 * Rebuilds a track that did not reach STATE_INITIALIZED, at most openTimes (3) times until a
	 * track is initialized again, and only while running. init() resets openCount only once its
	 * track is initialized. Each attempt blocks for 500 ms.
	 */
	private void checkDeiveStatus() {
		if (track != null && track.getState() != AudioTrack.STATE_INITIALIZED) {
			Log.info(TAG, "ReStart Play Device, status:"+track.getState());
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
			// Before start() sets running, a failed track from the constructor is released but not
			// reopened. The first call inside the loop then finds a released track and retries it.
			if (running && openCount < openTimes) {
				openCount++;
				init();
			}
		}
	}

	/**
	 * Unbounded and filled by the receiving side. It is set to null when run() ends.
	 */
	public BlockingQueue<RtpPacket> rtpQueue =
			new LinkedBlockingQueue<RtpPacket>();
	public void run()
	{
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

		if (ConfigParam.TEST_CALL)PerfTestHelper.CALLPREF.setAudioReadyStart(System.currentTimeMillis());
		
		// One frame-sized buffer, reused for every packet.
		short [] lin=new short[p_type.codec.frame_size()];
		int len = 0,couts = 0;
		// Each OPUS payload is decoded as two halves. For example, an 80-byte payload gives couts
		// = 40 bytes per half.
		int packetCounts = 2;
		
		// 解码器初始化
		long decoderHandle = 0;
		// For codec number 121 the OPUS native decoder is used. If the codec is disabled or
		// initDecoder() returns 0, running is cleared, so both loops are skipped and only the
		// cleanup runs.
		if (p_type.codec.number() == 121)
		{
			if (!p_type.codec.isEnabled()) {
				Log.error(TAG, "OPUS load failed");
				running = false;
			}
			try 
			{
			     if (running) decoderHandle = OPUS.initDecoder();
			}
			catch (Exception e) 
			{
				Log.exception(TAG, e);
			}
			if (running && decoderHandle == 0) 
			{
				Log.error(TAG, "OPUS init_encoder failed");
				running = false;
			}
		}
		
		if(ConfigParam.TEST_AUDIO_LOG)
			DEBUG=true;
		else DEBUG=false;
		
		long begin=0,decoderBegin=0,decoderEnd=0,writeEnd=0,end=0;
		StringBuffer info=new StringBuffer();

		// Milliseconds slept after each packet. It is adjusted one step at a time and kept within
		// 25 to 45.
		long playTime = 35;
		
		long maxPlayTime = 45;
		long minPlayTime = 25;
		
		// For example, with RTP_CACHE_PACKETS = 5, a queue above 10 shortens the sleep and a queue
		// below 5 lengthens it.
		int maxRtpSize = ConfigParam.RTP_CACHE_PACKETS * 2;
		int minRtpSize = ConfigParam.RTP_CACHE_PACKETS;
		
		int lastReq = 0;
		
		Log.debug(TAG, "rtpCachePackets:" + ConfigParam.RTP_CACHE_PACKETS);
		
		if (ConfigParam.TEST_CALL)PerfTestHelper.CALLPREF.setAudioReadyOkGroup(System.currentTimeMillis());
		
		// Pre-buffers by polling every 20 ms until enough packets are queued or halt() is called.
		while(running) 
		{    
			// 等待缓冲数据包
			if (rtpQueue.size() >= ConfigParam.RTP_CACHE_PACKETS) 
			{break;}
			try 
			{
				Thread.sleep(20);
			}
			catch (Exception e) 
			{
				Log.exception(TAG,e);
			}
		}
		
		if (ConfigParam.TEST_CALL)PerfTestHelper.CALLPREF.setAudioReadyOkSingle(System.currentTimeMillis());
				
		for(;running;) 
		{
			try 
			{
				begin = System.currentTimeMillis();
				rtp_packet = rtpQueue.poll();
				// An empty queue means waiting 20 ms and polling again.
				if (rtp_packet == null)
				{
					try 
					{
						Thread.sleep(20);
						continue;
					}
					catch (Exception e) 
					{
						;
					}
				}

				byte[] buffer = rtp_packet.getPacket();
				
				// Runs for every packet, so a track that is not initialized is rebuilt before
				// play() and write.
				checkDeiveStatus();
				
				try 
				{
					// Starts the track on the first packet and again whenever it is found stopped.
					if (track.getPlayState() == AudioTrack.PLAYSTATE_STOPPED)
			        {
						Log.debug(TAG, "play...");
						track.play(); 
						Log.debug(TAG, "play success.");
			        }
				}
				catch (Exception e) 
				{
					Log.exception(TAG,e);
				}
				decoderBegin = System.currentTimeMillis();
				
				// 解码
				if (p_type.codec.number() == 121) 
				{
					try 
					{
					// 一帧拆成两帧解码
					couts = rtp_packet.getPayloadLength()/packetCounts;	
					for(int i = 0; i < packetCounts; i++) 
					{
					if (running)
                    {
                    	OPUS.decoder(decoderHandle, buffer, couts, lin, i, false);
                    }
					}
					// Assumes each half yields ConfigParam.AUDIO_SEND_SAMPLES samples. If that
					// were 160, 320 samples would be written.
					len = packetCounts * ConfigParam.AUDIO_SEND_SAMPLES;
					} 
					catch (Exception e) 
					{
						Log.exception(TAG, e);
						// A failed decode writes and records nothing for this packet.
						len = 0;
					}
				}
				else 
				{
					try 
					{
						if (running)
				        {
							// Other codecs return their own sample count.
							len = p_type.codec.decode(buffer, lin, rtp_packet.getPayloadLength());
				        }
					}
					catch (Exception e) 
					{
						Log.exception(TAG,e);
						len = 0;
					}
				}
				decoderEnd = System.currentTimeMillis();
				//播放声音
				if (running)
		        {
					// running is checked again so that no audio is written once halt() has been
					// called.
					write(lin, 0, len);
		        }
				 writeEnd = System.currentTimeMillis();
					// 录制通话语音
				 if (running) {
					 if (call_recorder != null)
							call_recorder.writeIncoming(lin, 0, len);
				 }
				end = System.currentTimeMillis();
				
				if(DEBUG && rtp_packet.getSequenceNumber()%100==0)
				{
					info.append("seqn:" + rtp_packet.getSequenceNumber() + ":write tick:" + writeEnd + ":decode time:" 
							+ (decoderEnd - decoderBegin) + ":write time:" + (writeEnd - decoderEnd) + ":total time:" 
							+ (end - begin)+":playTime:"+playTime+":size:"+rtpQueue.size());
					Log.info(TAG,info.toString());
					info.delete(0, info.length());
				}
				
				// 调整播放延时时间
			    if (rtp_packet.getSequenceNumber()%100 == 0) 
				{
			    	// Only packets whose sequence number is a multiple of 100 trigger an
			    	// adjustment, so the sleep changes by at most 1 ms per 100 sequence numbers.
			    	if (rtpQueue.size() > maxRtpSize) 
					{
						if(playTime > minPlayTime)
							playTime--;
					}
					else
					{
						if (rtpQueue.size() < minRtpSize) 
						{
							if(playTime < maxPlayTime)
								playTime++;
						}
					}
				}
				
				
				// 扬声器输出播放间隔时间.
				try 
				{
					// This sleep, not the track, paces consumption of the queue.
					if (playTime > 0)
						Thread.sleep(playTime);
				}
				catch (Exception e) 
				{;}
				
			} 
			catch (Exception ex) 
			{
				Log.exception(TAG,ex);
			}
		}
		
		try
		{
			// Cleanup order: stop and release the track, free the native decoder, close the codec,
			// then stop the recorder.
			track.stop();
		}
		catch (Exception ex)
		{
			Log.exception(TAG, ex);
		}
		try 
		{
			track.release();
		}
		catch (Exception ex) 
		{
			Log.exception(TAG, ex);
		}

		if (p_type.codec.number() == 121) 
		{
        	if (decoderHandle != 0) 
        	{
        		try 
        		{
                     OPUS.freeDecoder(decoderHandle);
        		}
        		catch (Exception e) 
        		{
        			 Log.exception(TAG, e);
				}
            }
        }
		
		try 
		{
			p_type.codec.close();
		}
		catch (Exception ex)
		{
			Log.exception(TAG, ex);
		}
		if(call_recorder!=null) {
			call_recorder.stopIncoming();
			call_recorder=null;
		}
		
		// After this the public field is null, so the queue cannot be used once the thread has
		// ended.
		rtpQueue.clear();
		rtpQueue = null;
		System.gc();
	}
	
	/**
	 * Maps a signed byte to 0..255. For example, -1 gives 255 and 5 gives 5.
	 */
	public static int byte2int(byte byte0)
	{
		return (256 + byte0) % 256;

	}

	public static int byte2int(byte byte0, byte byte1)
	{
		// Big-endian 16-bit value. For example, (0x01, 0xFF) gives 256 + 255 = 511.
		return ((byte2int(byte0) << 8) + byte2int(byte1)) % 65536;
	}


}

/*
 * Plays incoming RTP audio on a voice-call AudioTrack, with the same queue, decode, write and
 * adaptive-sleep loop as the Android variant. The track, the codec map and the ringback state are
 * static, so they are shared by every instance. The constructor reuses the open track when the new
 * call's sample rate matches and rebuilds it otherwise. Pre-buffering polls every 10 ms and an
 * empty queue waits 40 ms. Decode, write and recording are not gated on running.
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

public class RtpStreamPlay_Car extends Thread
{
	boolean DEBUG=false;
	
	/**
	 * Static, so each new instance replaces the codec map for all instances.
	 */
	static Codecs.Map p_type;
	final int BUFFER_SIZE = 1024;
	final int SO_TIMEOUT=300000;		// non-loosen 5min timeout

	volatile boolean running;
	AudioManager am;
	ContentResolver cr;
	CallRecorder call_recorder=null;
	private static String TAG = "RtpStreamPlay";
	static ToneGenerator ringbackPlayer;

	public RtpStreamPlay_Car(SipdroidSocket socket,Codecs.Map payload_type,CallRecorder rec)
	{
		// When the rate matches, the open track is kept; the call's codec is taken and initialized
		// again, as the previous run() closed it.
		if(p_type==null || p_type.codec.samp_rate()!=payload_type.codec.samp_rate()) 
		{
			// The old track is released before a track at the new rate is opened.
			if (track!=null)
				track.release();
			p_type=payload_type;
			openDevice();
		}
		else
		{
			p_type=payload_type;
			p_type.codec.init();
		}
		call_recorder=rec;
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

	static boolean ringbackPlay=false;

	private RtpPacket rtp_packet;

	/**
	 * Shared across instances and kept open between calls.
	 */
	private static AudioTrack track;

	private int maxjitter;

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
			ringbackPlay=true;
		}
		else {
			if (ringbackPlay)
				ringbackPlayer.stopTone();
			ringbackPlay=false;
		}
	}
		
	private int user;
	void write(short[] samples,int offset,int length) {
		synchronized (this) {
			try{
				user+=track.write(samples,offset,length);
			}
			catch (Exception ex) {
				Log.exception(TAG,ex);
			}

		}
	}

	/**
	 * Resets openCount only when the new track is initialized. checkDeiveStatus() runs even when
	 * construction threw, so it checks whatever track is left.
	 */
	private void openDevice()
	{
		Log.info(TAG, "AudioPlay open.");
		try
		{
			p_type.codec.init();
			maxjitter=AudioTrack.getMinBufferSize(p_type.codec.samp_rate(),AudioFormat.CHANNEL_OUT_MONO,AudioFormat.ENCODING_PCM_16BIT);
			track=new AudioTrack(AudioManager.STREAM_VOICE_CALL,p_type.codec.samp_rate(),
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT,maxjitter,AudioTrack.MODE_STREAM);
			if (track.getState()==AudioTrack.STATE_INITIALIZED)
				openCount=0;
			Log.debug(TAG,  "maxjitter:"+maxjitter);
		}
		catch (Exception ex) {
			Log.exception(TAG,  ex);
		}
		checkDeiveStatus();
	}

	private int openTimes=3;
	private int openCount=0;
	/**
	 * Rebuilds a track that is not initialized, only while running and at most openTimes (3) times
	 * until one comes up initialized. Each attempt blocks for 500 ms.
	 */
	private void checkDeiveStatus() {
		if (track!=null && track.getState()!=AudioTrack.STATE_INITIALIZED) {
			Log.info(TAG, "ReStart Play Device, status:"+track.getState());
			try
			{
				track.stop();
			}
			catch (Exception ex)
			{
				Log.exception(TAG, ex);
			}
			try {
				track.release();
			}
			catch (Exception ex) {
				Log.exception(TAG, ex);
			}
			try{Thread.sleep(500);}catch(Exception e) {Log.exception(TAG, e);}

			if(running && openCount<openTimes) {
				openCount++;
				openDevice();
			}
		}
	}

	/**
	 * Unbounded, filled by the receiving side, and set to null when run() ends.
	 */
	public BlockingQueue<RtpPacket> rtpQueue = new LinkedBlockingQueue<RtpPacket>();
	public void run()
	{
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		
		if (ConfigParam.TEST_CALL)PerfTestHelper.CALLPREF.setAudioReadyStart(System.currentTimeMillis());
				
		short[]  lin=new short[p_type.codec.frame_size()];
		int len=0, couts = 0;
		int packetCounts = 2;
		
		// 解码器初始化
		long decoderHandle = 0;
		// Codec number 121 uses the OPUS native decoder. If the codec is disabled or initDecoder()
		// returns 0, running is cleared and only the cleanup runs.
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
		// Milliseconds slept per packet, kept between 25 and 45. Beyond 2 × RTP_CACHE_PACKETS
		// queued it shrinks, and below RTP_CACHE_PACKETS it grows.
		long playTime = 35;
		
		long maxPlayTime = 45;
		long minPlayTime = 25;
		
		int maxRtpSize = ConfigParam.RTP_CACHE_PACKETS * 2;
		int minRtpSize = ConfigParam.RTP_CACHE_PACKETS;
		
		int lastReq = 0;

		if (ConfigParam.TEST_CALL)PerfTestHelper.CALLPREF.setAudioReadyOkGroup(System.currentTimeMillis());
				
		// Waits until RTP_CACHE_PACKETS packets are buffered, checking every 10 ms.
		while(running) 
		{    
			// 等待缓冲数据包
			if (rtpQueue.size() >= ConfigParam.RTP_CACHE_PACKETS) 
			{break;}
			try 
			{
				Thread.sleep(10);
			}
			catch (Exception e) 
			{
				Log.exception(TAG, e);
			}
		}
		
		if (ConfigParam.TEST_CALL)PerfTestHelper.CALLPREF.setAudioReadyOkSingle(System.currentTimeMillis());
		
		for(;running;) 
		{
			try 
			{
				begin = System.currentTimeMillis();
					rtp_packet = rtpQueue.poll();
					if (rtp_packet == null)
					{
						try 
						{
							Thread.sleep(40);
							continue;
						}
						catch (Exception e) 
						{
							;
						}
					}
				
				
				byte[] buffer=rtp_packet.getPacket();
				// Checked for every packet, so a track that is not initialized is rebuilt before
				// use.
				checkDeiveStatus();
				// Not wrapped in its own try, so an exception from play() lands in the outer catch
				// and skips this packet.
				if (track.getPlayState()==AudioTrack.PLAYSTATE_STOPPED)
		        {
					track.play();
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
						OPUS.decoder(decoderHandle, buffer, couts, lin, i, false);
					}
					// Counts AUDIO_SEND_SAMPLES per decoded half, so two halves of 160 samples
					// each would give 320.
					len = packetCounts * ConfigParam.AUDIO_SEND_SAMPLES;
					} 
					catch (Exception e) 
					{
						Log.exception(TAG,e);
						// On failure, nothing is written or recorded for this packet.
						len=0;
					}
				}
				else 
				{
					try 
					{
						len=p_type.codec.decode(buffer,lin,rtp_packet.getPayloadLength());
					}
					catch (Exception e) 
					{
						Log.exception(TAG,e);
						len=0;
					}
				}
				decoderEnd = System.currentTimeMillis();
				
				//播放声音
				write(lin,0,len);
				writeEnd = System.currentTimeMillis();
				
				// The recorder gets exactly the samples sent to the track.
				if (call_recorder != null)
					call_recorder.writeIncoming(lin, 0, len);
				
				end = System.currentTimeMillis();

				if(DEBUG && rtp_packet.getSequenceNumber()%100==0) {
					info.append("seqn:" + rtp_packet.getSequenceNumber() + ":write tick:" + writeEnd + ":decode time:" 
							+ (decoderEnd - decoderBegin) + ":write time:" + (writeEnd - decoderEnd) + ":total time:" 
							+ (end - begin)+":playTime:"+playTime+":size:"+rtpQueue.size());
					Log.info(TAG,info.toString());
					info.delete(0, info.length());
				}
				
				// 调整播放延时时间
			    if (rtp_packet.getSequenceNumber()%100 == 0) 
				{
			    	// Adjusts by 1 ms only on sequence numbers divisible by 100.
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
					// This sleep paces how fast the queue is drained.
					if (playTime > 0)
						Thread.sleep(playTime);
				}
				catch (Exception e) 
				{;}
			} catch (Exception ex) {
				Log.exception(TAG,ex);
				}
		}
		
		// The shared static track is stopped but never released here, so a later instance with the
		// same sample rate can play() it again. The codec is closed, and the next instance
		// initializes it again.
		try
		{
			track.stop();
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
		
		// The public queue field is null once the thread ends.
		rtpQueue.clear();
		rtpQueue = null;
		System.gc();
	}

	/**
	 * Maps a signed byte to 0..255. For example, -128 gives 128.
	 */
	public static int byte2int(byte byte0)
	{
		return (256 + byte0) % 256;

	}

	public static int byte2int(byte byte0, byte byte1)
	{
		// Combines two bytes big-endian. For example, (0x12, 0x34) gives 0x1234 = 4660.
		return ((byte2int(byte0) << 8) + byte2int(byte1)) % 65536;
	}
	
	
}

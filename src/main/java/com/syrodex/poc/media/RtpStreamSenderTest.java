package com.syrodex.poc.media;

import com.syrodex.poc.codecs.Codecs;
import com.syrodex.poc.codecs.OPUS;
import com.syrodex.poc.net.RtpPacket;
import com.syrodex.poc.net.RtpSocket;
import com.syrodex.poc.net.SipdroidSocket;

import java.net.InetAddress;
import java.util.Random;

import org.zoolu.tools.Log;

/**
 * Sends a tone of JAudioLauncher.tone_freq and tone_amp as RTP to the remote end. The device
 * senders extend it and read a microphone instead. A frame is the codec's frame size (320 samples,
 * 40 ms at 8 kHz); OPUS goes as two equal halves after the 12-byte RTP header, another codec writes
 * its payload there through Codec.encode. Nothing is sent while muted.
 */
public class RtpStreamSenderTest extends Thread {
	/**
	 * Passed both to initEncoder and to each encoder call.
	 */
	static final int OPUS_BITRATE = 14000;
	static final int OPUS_COMPLEXITY = 5;
	/**
	 * The index here is the RFC 4733 event code: '*' is 10, '#' 11, 'A' to 'D' 12 to 15.
	 */
	static final String DTMF_EVENTS = "0123456789*#ABCD";

	private static String TAG = "RtpStreamSender";

	/** setMuted: no sender sends while it is on */
	static volatile boolean muted = false;

	Codecs.Map p_type;
	CallRecorder call_recorder = null;
	/** whether frames that the source gives faster than real time are paced by the clock */
	boolean do_sync = true;
	/** milliseconds that a frame may be early before the sender waits */
	int sync_adj = 2;
	/**
	 * 0 means no DTMF payload type, and sendDTMF then ignores digits.
	 */
	int dtmf_pt = 0;

	volatile boolean running = true;
	volatile boolean mute = false;
	private volatile int dtmf = -1;
	private volatile RtpSocket rtp_socket;
	private volatile InetAddress remote_addr;
	private volatile int remote_port;
	/**
	 * tone_n runs on across frames so the sine has no jump at frame edges.
	 */
	private long tone_n = 0;

	public RtpStreamSenderTest(Codecs.Map payload_type) {
		p_type = payload_type;
	}

	/** For the device senders: whether they pace by the clock and the recorder of what they send. */
	RtpStreamSenderTest(boolean do_sync, Codecs.Map payload_type, CallRecorder rec) {
		this(payload_type);
		this.do_sync = do_sync;
		call_recorder = rec;
	}

	public void setRemote(SipdroidSocket socket, String remote_addr, int remote_port) {
		try {
			this.remote_addr = InetAddress.getByName(remote_addr);
			this.remote_port = remote_port;
			rtp_socket = new RtpSocket(socket);
		} catch (Exception e) {
			Log.exception(TAG, e);
		}
	}

	public void halt() {
		running = false;
	}

	/** Sets the static mute of every sender; returns true. */
	public static boolean setMuted(boolean mute) {
		muted = mute;
		return true;
	}

	/** Mutes or unmutes this sender; returns true. */
	public boolean setMute(boolean mute) {
		this.mute = mute;
		return true;
	}

	public void setSyncAdj(int sync_adj) {
		this.sync_adj = sync_adj;
	}

	public void setDTMFpayloadType(int payload_type) {
		dtmf_pt = payload_type;
	}

	/** Sends the digit as an RFC 4733 event in place of the next frames of audio. */
	public void sendDTMF(char c) {
		// Lower-case a to d are accepted; any other character is ignored, and a digit not yet sent
		// is replaced.
		int event = DTMF_EVENTS.indexOf(Character.toUpperCase(c));
		if (event >= 0 && dtmf_pt != 0) {
			dtmf = event;
		}
	}

	/** Opens the audio source; false if it cannot be used. */
	boolean openInput() {
		return true;
	}

	/** Fills lin with the next frame. */
	void readInput(short[] lin) {
		// Radians per sample; e.g. 1000 Hz at 8000 Hz gives pi/4.
		double w = 2 * Math.PI * JAudioLauncher.tone_freq / p_type.codec.samp_rate();
		for (int i = 0; i < lin.length; i++) {
			lin[i] = (short) (32767 * JAudioLauncher.tone_amp * Math.sin(w * tone_n++));
		}
	}

	void closeInput() {
	}

	@Override
	public void run() {
		int frame = p_type.codec.frame_size();
		// 320 samples at 8000 Hz give 40,000,000 ns.
		long frame_ns = frame * 1000000000L / p_type.codec.samp_rate();
		boolean opus = p_type.codec.number() == 121;
		short[] lin = new short[frame];
		short[] half = new short[frame / 2];
		short[] silence = new short[frame];
		byte[] enc = new byte[1500];
		RtpPacket packet = new RtpPacket(new byte[RtpPacket.HEADER_SIZE + 1500], 0);
		Random random = new Random();
		// Random start for SSRC, timestamp and sequence, masked to unsigned 32 and 16 bits.
		long ssrc = random.nextInt() & 0xffffffffL;
		long timestamp = random.nextInt() & 0xffffffffL;
		int seqn = random.nextInt(0x10000);
		int dtmf_step = 0;
		long dtmf_ts = 0;
		long encoder = 0;
		if (opus) {
			encoder = OPUS.initEncoder(false, OPUS_BITRATE, OPUS_COMPLEXITY);
		}
		// On failure the loop is skipped but the cleanup below still runs.
		if ((opus && encoder == 0) || !openInput()) {
			Log.error(TAG, "sender not started");
			running = false;
		}
		long next = System.nanoTime();
		while (running) {
			try {
				readInput(lin);
				if (do_sync) {
					// Sleeps only when the frame is more than sync_adj ms early; next advances a
					// frame either way, so late frames catch up without sleeping.
					long ahead = (next - System.nanoTime()) / 1000000;
					if (ahead > sync_adj) {
						Thread.sleep(ahead);
					}
					next += frame_ns;
				}
				// The timestamp also advances for muted frames, so the receiver sees the gap in
				// time.
				timestamp += frame;
				// Muted frames go to the recorder as silence, keeping it in step.
				boolean off = mute || muted || rtp_socket == null;
				if (call_recorder != null) {
					call_recorder.writeOutgoing(off ? silence : lin, 0, frame);
				}
				if (off) {
					continue;
				}
				byte[] buf = packet.getPacket();
				int len = 0;
				if (dtmf >= 0) {
					// RFC 4733: three updates, then the end of a 4-frame event three times
					if (dtmf_step == 0) {
						// All packets of one event carry the timestamp of its start.
						dtmf_ts = timestamp;
					}
					// Durations run 1, 2, 3, 4, 4, 4 frames; with 320 samples 320, 640, 960, then
					// 1280 three times.
					int duration = Math.min(dtmf_step + 1, 4) * frame;
					packet.setHeader(dtmf_pt, dtmf_step == 0, seqn++, dtmf_ts, ssrc);
					buf[RtpPacket.HEADER_SIZE] = (byte) dtmf;
					// 0x80 is the end bit on steps 3 to 5; 10 is the volume field.
					buf[RtpPacket.HEADER_SIZE + 1] = (byte) ((dtmf_step >= 3 ? 0x80 : 0) | 10);
					buf[RtpPacket.HEADER_SIZE + 2] = (byte) (duration >> 8);
					buf[RtpPacket.HEADER_SIZE + 3] = (byte) duration;
					len = 4;
					// The event takes six frames, during which no audio is sent.
					if (++dtmf_step == 6) {
						dtmf_step = 0;
						dtmf = -1;
					}
				} else if (opus) {
					// Both halves go into one packet behind one header.
					packet.setHeader(p_type.number, false, seqn++, timestamp, ssrc);
					for (int i = 0; i < 2; i++) {
						System.arraycopy(lin, i * half.length, half, 0, half.length);
						int n = OPUS.encoder(encoder, half, half.length, enc, OPUS_BITRATE);
						// A failed half drops the whole frame; seqn has already advanced, so the
						// receiver sees a gap.
						if (n <= 0) {
							len = 0;
							break;
						}
						System.arraycopy(enc, 0, buf, RtpPacket.HEADER_SIZE + len, n);
						len += n;
					}
				} else {
					packet.setHeader(p_type.number, false, seqn++, timestamp, ssrc);
					len = p_type.codec.encode(lin, 0, buf, frame);
				}
				if (len > 0) {
					packet.setPayloadLength(len);
					rtp_socket.send(packet, remote_addr, remote_port);
				}
			} catch (Exception e) {
				// An exception costs one frame; the loop goes on.
				if (running) {
					Log.exception(TAG, e);
				}
			}
		}
		closeInput();
		if (encoder != 0) {
			OPUS.freeEncoder(encoder);
		}
		if (call_recorder != null) {
			call_recorder.stopOutgoing();
			call_recorder = null;
		}
	}
}

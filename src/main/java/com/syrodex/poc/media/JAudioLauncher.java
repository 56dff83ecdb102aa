/*
 * Sets up and controls the RTP audio of one call on a single local socket. The constructor chooses
 * sender and receiver classes from the direction and config flags: a loopback test pair, car or
 * Android classes when SYSTEM is 1, or Java classes when SYSTEM is 2. The fields for the unused
 * variants stay null. setRemote gives the sender its destination, startMedia starts whichever
 * objects exist, and stopMedia halts them and then closes the socket. Mute and DTMF calls go to
 * whichever sender was built.
 */
package com.syrodex.poc.media;

import com.syrodex.poc.codecs.Codecs;
import com.syrodex.poc.net.SipdroidSocket;
import com.syrodex.poc.utils.ConfigParam;

import org.zoolu.sip.call.ExtendedCall;
import org.zoolu.tools.Log;

public class JAudioLauncher implements MediaLauncher {
    int sample_rate = 8000;
    int sample_size = 1;
    int frame_size = 160;
    boolean signed = false;
    boolean big_endian = false;

    public static final String TONE = "TONE";


    public static int tone_freq = 100;
    public static double tone_amp = 1.0;


    Process media_process = null;
    /**
     * Sign of the direction picks the streams: positive builds only a sender, negative only a
     * receiver, and zero builds both.
     */
    int dir;

    /**
     * Shared by the sender and the receiver; stopMedia closes it.
     */
    SipdroidSocket socket = null;

    RtpStreamSender_Java sender_Java = null;
    RtpStreamPlay_Java play_Java = null;
    RtpStreamSender_Android sender_Android = null;
    RtpStreamPlay_Android play_Android = null;
    RtpStreamSender_Car sender_Car = null;
    RtpStreamPlay_Car play_Car = null;

    RtpStreamReceiver receiver = null;
    RtpStreamReceiverPlay_Android receiverPlay_Android = null;

    RtpStreamSenderTest senderTest = null;
    RtpStreamReceiverTest receiverTest = null;

    ExtendedCall call = null;

    boolean useDTMF = false;

    private static String TAG = JAudioLauncher.class.getSimpleName();

    public JAudioLauncher(int local_port, int direction, Codecs.Map payload_type,
            int dtmf_pt, ExtendedCall call) {
        // Any non-zero DTMF payload type enables sendDTMF; zero makes it return false.
        useDTMF = (dtmf_pt != 0);
        this.call = call;
        try {

            CallRecorder call_recorder = null;
            // One recorder is created when any recording flag is on and is handed to both the
            // sender and the player, so both directions land in the same files.
            if (ConfigParam.TEST_RECORDEINGS
                    || ConfigParam.TEST_RECORDEINGS_RECORD
                    || ConfigParam.TEST_RECORDEINGS_TRACK) {
                // The WAV files use the codec's sample rate.
                call_recorder = new CallRecorder(null, payload_type.codec.samp_rate());
            }
            Log.debug(TAG, "JAudioLauncher new socket local_port="
                    + local_port);
            socket = new SipdroidSocket(local_port);
            dir = direction;

            if (dir >= 0) {
                Log.debug(TAG, "new audio sender");

                if (ConfigParam.TEST_REMOTE_LOOKBACK) {
                    this.senderTest = new RtpStreamSenderTest(payload_type);

                } else {
                    // If SYSTEM is 1 and CLIENT_TYPE is neither 1 nor 2, or SYSTEM is neither 1
                    // nor 2, no sender is built and sending does nothing.
                    if (ConfigParam.SYSTEM == 1) {
                        if (ConfigParam.CLIENT_TYPE == 1) {
                            sender_Car = new RtpStreamSender_Car(true,
                                    payload_type, call_recorder);
                            sender_Car.setSyncAdj(2);
                            sender_Car.setDTMFpayloadType(dtmf_pt);

                        } else if (ConfigParam.CLIENT_TYPE == 2) {
                            sender_Android = new RtpStreamSender_Android(true,
                                    payload_type, call_recorder);
                            sender_Android.setSyncAdj(2);
                            sender_Android.setDTMFpayloadType(dtmf_pt);
                        }
                    } else if (ConfigParam.SYSTEM == 2) {
                        sender_Java = new RtpStreamSender_Java(true,
                                payload_type, call_recorder);
                        sender_Java.setSyncAdj(2);
                        sender_Java.setDTMFpayloadType(dtmf_pt);
                    }
                }
            }
            if (dir <= 0) {
                Log.debug(TAG, "new audio receiver");

                if (ConfigParam.TEST_REMOTE_LOOKBACK) {
                    this.receiverTest = new RtpStreamReceiverTest(socket,
                            payload_type, call_recorder);

                } else {
                    if (ConfigParam.SYSTEM == 1) {
                        // With RTP_CACHE_PACKETS at 0, one object both receives and plays;
                        // otherwise a separate receiver feeds packets into the player's rtpQueue,
                        // and both read the same socket.
                        if (ConfigParam.RTP_CACHE_PACKETS == 0) {
                            receiverPlay_Android = new RtpStreamReceiverPlay_Android(
                                    socket, payload_type, call_recorder);
                        } else {
                            if (ConfigParam.CLIENT_TYPE == 1) {
                                play_Car = new RtpStreamPlay_Car(socket,
                                        payload_type, call_recorder);

                                this.receiver = new RtpStreamReceiver(socket,
                                        payload_type, play_Car.rtpQueue);

                            } else if (ConfigParam.CLIENT_TYPE == 2) {
                                play_Android = new RtpStreamPlay_Android(
                                        socket, payload_type, call_recorder);

                                this.receiver = new RtpStreamReceiver(socket,
                                        payload_type, play_Android.rtpQueue);
                            }
                        }
                    } else if (ConfigParam.SYSTEM == 2) {
                        // The Java path always uses the queued receiver and player pair, whatever
                        // RTP_CACHE_PACKETS holds.
                        this.play_Java = new RtpStreamPlay_Java(socket, payload_type, call_recorder);
                        this.receiver = new RtpStreamReceiver(socket, payload_type, play_Java.rtpQueue);
                    }

                }

            }
            
        }
        catch (Exception e) {
            // On any setup failure the socket is closed before the exception is rethrown
            // unchecked, so a half-built launcher does not keep the local port bound.
            if (null != socket) {
                socket.disconnect();
                socket.close();
            }
            Log.exception(TAG, e);
            throw new RuntimeException(e);
        }
    }




    /**
     * Only a sender needs the remote address, so a receive-only launcher ignores this call. Both
     * the Android and car senders are checked because the constructor builds at most one of them.
     */
    public void setRemote(String remote_addr, int remote_port) {

        Log.debug(TAG, "new audio sender to " + remote_addr + ":" + remote_port);
        if (dir >= 0) {
            if (ConfigParam.TEST_REMOTE_LOOKBACK) {
                if (this.senderTest != null) {
                    this.senderTest.setRemote(socket, remote_addr, remote_port);
                }
            } else {
                if (ConfigParam.SYSTEM == 1) {
                    if (sender_Android != null) {
                        sender_Android.setRemote(socket, remote_addr,
                                remote_port);
                    }
                    if (sender_Car != null) {
                        sender_Car.setRemote(socket, remote_addr, remote_port);
                    }
                }
                else if (ConfigParam.SYSTEM == 2) {
                    if (null != sender_Java) {
                        sender_Java.setRemote(socket, remote_addr, remote_port);
                    }   
                }
            }
        }
    }

    /**
     * Starts senders before receivers and players, skipping any object that was never built, and
     * returns true regardless of what was started.
     */
    public boolean startMedia() {
        Log.debug(TAG, "starting java audio..");
        if (sender_Java != null) {
            Log.debug(TAG, "start sending");
            sender_Java.start();
        }
        if (null != play_Java) {
            Log.debug(TAG, "start playing");
            play_Java.start();
        }
        if (sender_Android != null) {
            Log.debug(TAG, "start sending");
            sender_Android.start();
        }
        if (sender_Car != null) {
            Log.debug(TAG, "start sending");
            sender_Car.start();
        }
        if (senderTest != null) {
            Log.debug(TAG, "start test sending");
            senderTest.start();
        }
        if (null != receiver) {
            Log.debug(TAG, "start receiving");
            receiver.start();
        }
        if (receiverPlay_Android != null) {
            Log.debug(TAG, "start receiving and playing");
            receiverPlay_Android.start();
        }
        if (play_Android != null) {
            Log.debug(TAG, "start playing");
            play_Android.start();
        }
        if (play_Car != null) {
            Log.debug(TAG, "start playing");
            play_Car.start();
        }
        if (receiverTest != null) {
            Log.debug(TAG, "start test receiving");
            receiverTest.start();
        }
        return true;
    }

    /**
     * Senders, then receivers and players, then the socket are torn down in three separate try
     * blocks, so an exception in one stage is logged and the later stages still run.
     */
    public boolean stopMedia() {
        try {
            if (null != sender_Java) {
                sender_Java.halt();
                sender_Java = null;
                Log.debug(TAG, "stopMedia sender");
            }
            if (sender_Android != null) {
                sender_Android.halt();
                sender_Android = null;
                Log.debug(TAG, "stopMedia sender");
            }
            if (sender_Car != null) {
                sender_Car.halt();
                sender_Car = null;
                Log.debug(TAG, "stopMedia sender");
            }
            if (senderTest != null) {
                senderTest.halt();
                senderTest = null;
                Log.debug(TAG, "stopMedia senderTest");
            }
        }
        catch (Exception ex) {
            Log.exception(TAG, ex);
        }
        try {
            if (null != play_Java) {
                play_Java.halt();
                play_Java = null;
                Log.debug(TAG, "stopMedia play");
            }
            if (receiver != null) {
                receiver.halt();
                receiver = null;
                Log.debug(TAG, "stopMedia receiver");
            }
            if (receiverPlay_Android != null) {
                Log.debug(TAG, "stopMedia receiver and play");
                receiverPlay_Android.halt();
            }
            if (play_Android != null) {
                play_Android.halt();
                play_Android = null;
                Log.debug(TAG, "stopMedia play");
            }
            if (play_Car != null) {
                play_Car.halt();
                play_Car = null;
                Log.debug(TAG, "stopMedia play");
            }
            if (receiverTest != null) {
                receiverTest.halt();
                receiverTest = null;
                Log.debug(TAG, "stopMedia receiverTest");
            }
        }
        catch (Exception ex) {
            Log.exception(TAG, ex);
        }
        try {
            if (null != socket) {
                // Nulled so that a second stopMedia does not close the socket again.
                socket.close();
                socket = null;
                Log.debug(TAG, "close socket");
            }
        } catch (Exception ex) {
            Log.exception(TAG, ex);
        }
        return true;
    }

    /**
     * The constructor builds at most one of these senders, so the result is that sender's answer;
     * once no sender exists, including after stopMedia, it returns false.
     */
    public boolean setMute(boolean onoff) {
        boolean isMute = false;
        if (sender_Java != null) {
            isMute = sender_Java.setMute(onoff);
        }
        if (sender_Android != null) {
            isMute = sender_Android.setMute(onoff);
        }
        if (sender_Car != null) {
            isMute = sender_Car.setMute(onoff);
        }

        return isMute;
    }

    /**
     * Returns true whenever DTMF was enabled, even if no sender exists to send the tone.
     */
    public boolean sendDTMF(char symbol) {
        if (!useDTMF) {
            return false;
        }
        if (sender_Java != null) {
            sender_Java.sendDTMF(symbol);
        }
        if (sender_Android != null) {
            sender_Android.sendDTMF(symbol);
        }
        if (sender_Car != null) {
            sender_Car.sendDTMF(symbol);
        }
        return true;
    }
	/**
	 * Only the Android and car players get the ring-back switch; with SYSTEM 2 or the combined
	 * receiver-player nothing happens.
	 */
	public void ringback(boolean ring) {
		if (ConfigParam.SYSTEM == 1) {
			if (play_Android != null)
				play_Android.ringback(ring);
			if (play_Car != null)
				play_Car.ringback(ring);
		} else if (ConfigParam.SYSTEM == 2) {

		}
	}
}

/*
 * Contract for controlling call media: start, stop, mute and DTMF tones.
 */
package com.syrodex.poc.media;


public interface MediaLauncher {

    public boolean startMedia();

    public boolean stopMedia();

    public boolean setMute(boolean onoff);

    public boolean sendDTMF(char symbol);

}

package com.syrodex.poc.media;

public class WavWriter {
    public WavWriter(String filename, int sampleRate) {
    }
    public void writeLeft(short[] buffer, int offs, int len) {
    }
    public void writeRight(short[] buffer, int offs, int len) {
    }
    public void close() {
    }
}

package com.syrodex.poc.codecs;

/**
 * Implementations convert between 16-bit linear samples and encoded bytes, and also carry identity
 * and state flags.
 */
public interface Codec {
	
	/** Decodes from an encoded buffer into a linear 16bits buffer. */
	int decode(byte[] encoded, short[] lin, int size);
	int decode(byte[] encoded, short[] lin, int size,int offset);

	/** Encodes from a linear 16bits buffer to an encoded buffer. */
	int encode(short[] lin,int offset, byte[] encoded, int size);

	/** Gets the sample rate. */
	int samp_rate();

	/** Gets the frame size. */
	int frame_size();

	/** Must be called first. */
	void init();

	/** Can be called anytime and multiple times. */
	void update();

	/** Must be called at the end. */
	void close();

	boolean isEnabled();

	boolean isLoaded();

	boolean isFailed();

	void fail();

	boolean isValid();

	String getTitle();

	String name();

	String key();

	String getValue();

	String userName();

	int number();

}

package com.syrodex.poc.codecs;

/**
 * Identity and state shared by the codecs: subclasses set the CODEC_ fields in their constructor
 * and call load() once their native library is in.
 */
public class CodecBase {
	String CODEC_NAME;
	String CODEC_USER_NAME;
	String CODEC_DESCRIPTION;
	int CODEC_NUMBER;
	String CODEC_DEFAULT_SETTING;
	int CODEC_SAMPLE_RATE;
	int CODEC_FRAME_SIZE;

	/**
	 * fail() outlasts load(): a codec failed before it loads stays disabled.
	 */
	private boolean loaded = false;
	private boolean enabled = false;
	private boolean failed = false;
	private String value;

	/** Marks the codec loaded and enabled. */
	void load() {
		loaded = true;
		enabled = !failed;
	}

	/** Takes the setting from the default. */
	public void update() {
		// value stays null until update() runs.
		value = CODEC_DEFAULT_SETTING;
	}

	public int samp_rate() {
		return CODEC_SAMPLE_RATE;
	}

	public int frame_size() {
		return CODEC_FRAME_SIZE;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public boolean isFailed() {
		return failed;
	}

	/** Disables the codec for good. */
	public void fail() {
		// Nothing in this class clears failed, so a failed codec stays invalid.
		failed = true;
		enabled = false;
	}

	public boolean isValid() {
		return loaded && enabled && !failed;
	}

	public String getTitle() {
		return CODEC_NAME + " (" + CODEC_DESCRIPTION + ")";
	}

	public String name() {
		return CODEC_NAME;
	}

	public String key() {
		return CODEC_NAME;
	}

	public String getValue() {
		return value;
	}

	public String userName() {
		return CODEC_USER_NAME;
	}

	public int number() {
		return CODEC_NUMBER;
	}
}

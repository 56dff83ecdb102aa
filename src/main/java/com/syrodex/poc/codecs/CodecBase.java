package com.syrodex.poc.codecs;

public class CodecBase {
    String CODEC_NAME;
    String CODEC_USER_NAME;
    String CODEC_DESCRIPTION;
    int CODEC_NUMBER;
    String CODEC_DEFAULT_SETTING;
    int CODEC_SAMPLE_RATE;
    int CODEC_FRAME_SIZE;
    void load() {
    }
    public void update() {
    }
    public int samp_rate() { return 0;
    }
    public int frame_size() { return 0;
    }
    public boolean isEnabled() { return false;
    }
    public boolean isLoaded() { return false;
    }
    public boolean isFailed() { return false;
    }
    public void fail() {
    }
    public boolean isValid() { return false;
    }
    public String getTitle() { return null;
    }
    public String name() { return null;
    }
    public String key() { return null;
    }
    public String getValue() { return null;
    }
    public String userName() { return null;
    }
    public int number() { return 0;
    }
}

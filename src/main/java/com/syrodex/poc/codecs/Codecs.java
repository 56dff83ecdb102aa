package com.syrodex.poc.codecs;

import org.zoolu.sdp.SessionDescriptor;

public class Codecs {
    public static int[] getCodecs() { return null;
    }
    public static Codec get(int key) { return null;
    }
    public static Map getCodec(SessionDescriptor offers) { return null;
    }
    public static class Map {
        public int number;
        public Codec codec;
    }
}

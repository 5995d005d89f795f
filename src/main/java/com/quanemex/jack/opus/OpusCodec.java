/*
 * Wraps a native Opus library loaded once as "wlopus", holding one encoder and one decoder handle
 * as longs where 0 means none. If loading fails, a static flag makes both open methods return
 * false. Callers open a codec before using it; encode and decode return -1 while their handle is
 * 0. close destroys both handles and clears them.
 */
package com.quanemex.jack.opus;

import android.util.Log;

public final class OpusCodec {
    /**
     * Set only by the static initializer and never reset, so a failed load lasts for the life of
     * the class.
     */
    private static boolean failed = false;

    public static final int OPUS_APPLICATION_VOIP  = 2048;
    public static final int OPUS_APPLICATION_AUDIO = 2049;

    /**
     * Request codes passed to opusEncoderCtl, each with its value wrapped in a one-element array.
     */
    public static final int OPUS_SET_BITRATE_REQUEST    = 4002;
    public static final int OPUS_SET_COMPLEXITY_REQUEST = 4010;
    public static final int OPUS_SET_SIGNAL_REQUEST     = 4024;

    public static final int OPUS_SIGNAL_VOICE = 3001;

    static {
        try { System.loadLibrary("wlopus"); }
        catch (Throwable t) { failed = true; Log.e("NECC-PTT", "load wlopus failed", t); }
    }

    public static boolean available() { return !failed; }

    private long enc = 0L;
    private long dec = 0L;

    public boolean openEncoder(int sampleRate, int channels, int application, int bitrateBps) {
        if (failed) return false;
        // A previously opened encoder is destroyed before its handle is replaced.
        try { if (enc != 0L) opusEncoderDestroy(enc); } catch (Throwable ignore) {}
        enc = opusEncoderCreate(sampleRate, channels, application);
        if (enc == 0L) return false;
        try {
            // Any Throwable from these settings is ignored, so openEncoder still returns true with
            // the encoder already created.
            opusEncoderCtl(enc, OPUS_SET_BITRATE_REQUEST, new Integer[]{ bitrateBps });
            opusEncoderCtl(enc, OPUS_SET_COMPLEXITY_REQUEST, new Integer[]{ 6 });
        } catch (Throwable ignore) {}
        return true;
    }

    public int encode(short[] pcm, int frameSize, byte[] outOpus) {
        if (enc == 0L) return -1;
        // The whole outOpus array is offered as output capacity; the native result is returned
        // unchanged.
        return opusEncode(enc, pcm, frameSize, outOpus, outOpus.length);
    }

    public boolean openDecoder(int sampleRate, int channels) {
        if (failed) return false;
        try { if (dec != 0L) opusDecoderDestroy(dec); } catch (Throwable ignore) {}
        dec = opusDecoderCreate(sampleRate, channels);
        return dec != 0L;
    }

    public int decode(byte[] inOpus, int inLen, short[] outPcm) {
        if (dec == 0L) return -1;
        // outPcm.length is passed as the frame size, so the buffer length caps decoded samples;
        // the final 0 turns off FEC decoding.
        return opusDecode(dec, inOpus, inLen, outPcm, outPcm.length, 0);
    }

    public void close() {
        try { if (enc != 0L) opusEncoderDestroy(enc); } catch (Throwable ignore) {}
        try { if (dec != 0L) opusDecoderDestroy(dec); } catch (Throwable ignore) {}
        // Zeroing the handles makes later encode and decode calls return -1 and makes a second
        // close destroy nothing.
        enc = 0L; dec = 0L;
    }

    public native long opusEncoderCreate(int sampleRate, int channels, int application);
    public native int opusEncode(long st, short[] pcm, int frameSize, byte[] out, int outLen);
    public native int opusEncoderCtl(long st, int req, Object[] args);
    public native void opusEncoderDestroy(long st);

    public native long opusDecoderCreate(int sampleRate, int channels);
    public native int opusDecode(long st, byte[] in, int inLen, short[] pcm, int frameSize, int decodeFec);
    public native int opusDecoderCtl(long st, int req, Object[] args);
    public native void opusDecoderDestroy(long st);
}

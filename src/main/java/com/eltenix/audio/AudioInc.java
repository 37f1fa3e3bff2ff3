/*
 * Holds audio constants and param types: an enum of the streams that keep volumes, keyed by
 * Android stream number, a Stream param for each stream's volume, and a Channel param for
 * per-channel volume compensation with names for the external channels. Both param classes take
 * their range, default and set() checks from AudioEffectParam.
 */
package com.eltenix.audio;

import android.media.AudioManager;

public class AudioInc {
    /** The streams that AudioInfo keeps volumes for, by Android stream number. */
    public enum JacAudioStream {
        /**
         * What nativeToType returns for any unlisted stream number.
         */
        JAC_STREAM_NONE(-1),
        JAC_STREAM_MUSIC(AudioManager.STREAM_MUSIC),
        JAC_STREAM_BLUETOOTH_SCO(6),
        JAC_STREAM_ACCESSIBILITY(AudioManager.STREAM_ACCESSIBILITY);

        public int nativeInt;

        /**
         * Linear search over the four values, e.g. AudioManager.STREAM_MUSIC gives
         * JAC_STREAM_MUSIC and 5 gives JAC_STREAM_NONE.
         */
        public static JacAudioStream nativeToType(int nativeInt) {
            for (JacAudioStream type : values()) {
                if (type.nativeInt == nativeInt) {
                    return type;
                }
            }
            return JAC_STREAM_NONE;
        }

        private JacAudioStream(int ni) {
            nativeInt = ni;
        }
    }

    /** A stream's volume. */
    public static class Stream extends AudioEffectParam {
        /**
         * Holds the same number as mId.
         */
        public int mstream;

        public Stream(int stream, int min, int max, int def) {
            super(stream, min, max, def);
            mstream = stream;
        }

        /**
         * A static method that does not override the instance getName(), which still names by
         * AudioEffectParam.Id; an unlisted stream gives "JAC_STREAM_NONE".
         */
        public static String getName(int stream) {
            return JacAudioStream.nativeToType(stream).name();
        }
    }

    /**
     * A channel's volume compensation. Channels 0 to 10 are Android streams played by the ARM;
     * 11 and up come in from outside the ARM.
     */
    public static class Channel extends AudioEffectParam {
        public static final int CHANNEL_RADIO = 11;
        public static final int CHANNEL_AUX = 12;
        public static final int CHANNEL_TV = 13;
        public static final int CHANNEL_DVD = 14;

        public Channel(int id, int min, int max, int def) {
            super(id, min, max, def);
        }

        public static String getName(int channel) {
            switch (channel) {
                case CHANNEL_RADIO: return "CHANNEL_RADIO";
                case CHANNEL_AUX: return "CHANNEL_AUX";
                case CHANNEL_TV: return "CHANNEL_TV";
                case CHANNEL_DVD: return "CHANNEL_DVD";
                // Any other number, e.g. 3, gives "CHANNEL_STREAM_3".
                default: return "CHANNEL_STREAM_" + channel;
            }
        }

        public static boolean IsExternalChannel(int channel) {
            // Inclusive range 11 to 14, the four named external channels.
            return channel >= CHANNEL_RADIO && channel <= CHANNEL_DVD;
        }
    }
}

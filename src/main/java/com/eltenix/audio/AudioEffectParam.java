package com.eltenix.audio;

/**
 * An audio parameter: its id, range, default and value. set keeps a value only within the range;
 * for BALANCE_FADE the range applies to each half of getBalanceFadeCombine.
 */
public class AudioEffectParam {
    public int mId;
    public int mMin;
    public int mMax;
    public int mDefault;
    public int mValue;

    public AudioEffectParam(int id, int min, int max, int def) {
        mId = id;
        mMin = min;
        mMax = max;
        mDefault = def;
        mValue = def;
    }

    /** An on/off param with the given default. */
    public AudioEffectParam(int id, boolean def) {
        this(id, 0, 1, def ? 1 : 0);
    }

    /** No param of this platform is read-only. */
    public boolean isReadOnly() {
        return false;
    }

    public String getName() {
        return Id.getName(mId);
    }

    public boolean set(int value) {
        boolean bOk = mId == Id.BALANCE_FADE ? inRange((byte) (value >> 8)) && inRange((byte) value) : inRange(value);
        if (bOk) {
            mValue = value;
        }
        return bOk;
    }

    private boolean inRange(int value) {
        return value >= mMin && value <= mMax;
    }

    /** Balance in the high byte, fade in the low byte, each signed. */
    public static int getBalanceFadeCombine(int balance, int fade) {
        return (balance << 8) | (fade & 0xff);
    }

    static String getName(String[] names, int index) {
        return index >= 0 && index < names.length ? names[index] : "UNKNOWN(" + index + ")";
    }

    public static class Id {
        public static final int BALANCE_FADE = 24;
        private static final int EQ_GAIN_0 = 50;

        public static String getName(int id) {
            switch (id) {
                case 1: return "MUTE";
                case 2: return "POWER";
                case 11: return "MAIN_VOLUME";
                case 14: return "ALARM_VOLUME";
                case 16: return "NAVI_VOLUME";
                case 17: return "PHONE_VOLUME";
                case 21: return "BASS";
                case 22: return "MIDDLE";
                case 23: return "TREBLE";
                case BALANCE_FADE: return "BALANCE_FADE";
                case 25: return "POSITION";
                case 27: return "LOUDNESS";
                case 31: return "EQ_BAND_COUNT";
                case 32: return "EQ_MODE";
                case 42: return "SUBWOOFER";
                default:
                    return id >= EQ_GAIN_0 ? "EQ_GAIN_" + (id - EQ_GAIN_0) : "UNKNOWN(" + id + ")";
            }
        }

        public static int getEqGainId(int band) {
            return EQ_GAIN_0 + band;
        }
    }

    public static class EqMode {
        private static final String[] NAMES = {"FLAT", "USER", "POP", "ROCK", "JAZZ", "CLASSIC"};

        public static String getName(int mode) {
            return AudioEffectParam.getName(NAMES, mode);
        }
    }

    /** The listening point of setPosition, named by the speaker it is nearest to. */
    public static class Position {
        private static final String[] NAMES = {"FRONT_RIGHT", "FRONT_LEFT", "REAR_RIGHT", "REAR_LEFT", "CENTER"};

        public static String getName(int position) {
            return AudioEffectParam.getName(NAMES, position);
        }
    }
}

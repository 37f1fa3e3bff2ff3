/*
 * Keys and key actions as the MCU numbers them, each constant carrying its wire number in
 * nativeInt.
 */
package com.eltenix.key;

public class KeyDef {
    public enum KeyType {
        KEY_UNKNOWN(0),
        KEY_POWER(1),
        KEY_HOME(2),
        KEY_BACK(3),
        KEY_VOL_INC(4),
        KEY_VOL_DEC(5),
        KEY_PLAY(6),
        KEY_PAUSE(7),
        KEY_MODE(8);

        public int nativeInt;

        /**
         * Lists the constants in nativeInt order, so sTypes[n] is the type whose nativeInt is n; a
         * new constant needs its place here too.
         */
        private final static KeyType[] sTypes = { KEY_UNKNOWN, KEY_POWER, KEY_HOME, KEY_BACK,
            KEY_VOL_INC, KEY_VOL_DEC, KEY_PLAY, KEY_PAUSE, KEY_MODE };

        public static KeyType nativeToType(int nativeInt) {
            // A number outside 0..8 throws ArrayIndexOutOfBoundsException.
            return sTypes[nativeInt];
        }

        private KeyType(int ni) {
            nativeInt = ni;
        }
    }

    public enum KeyAction {
        KEY_ACTION_DOWN_SHORT(0),
        KEY_ACTION_UP(1);

        public int nativeInt;

        private final static KeyAction[] sTypes = { KEY_ACTION_DOWN_SHORT, KEY_ACTION_UP };

        public static KeyAction nativeToType(int nativeInt) {
            // Only 0 and 1 are valid; any other number throws ArrayIndexOutOfBoundsException.
            return sTypes[nativeInt];
        }

        private KeyAction(int ni) {
            nativeInt = ni;
        }
    }
}

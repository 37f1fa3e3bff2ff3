package com.eltenix.common;

public class XUtils {
    /** The byte read as unsigned, 0..255. */
    public static int Byte2Int(byte b) {
        return b & 0xff;
    }
}

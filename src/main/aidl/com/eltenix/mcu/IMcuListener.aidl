package com.eltenix.mcu;

interface IMcuListener {
    void onMcuData(byte cmd, in byte[] data);
}

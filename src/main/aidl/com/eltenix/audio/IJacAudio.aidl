package com.eltenix.audio;

interface IJacAudio {
    int getParam(int id);
    boolean setParam(int id, int value);
}

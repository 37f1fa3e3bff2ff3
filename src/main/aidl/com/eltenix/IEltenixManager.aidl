package com.eltenix;

interface IEltenixManager {
    String getVersion();
    void notifySystemReady();
    void notifyAudioFocus(int durationHint, int stream, String packageName);
    void requestKeyFocus(IBinder binder);
    void abandonKeyFocus(IBinder binder);
    boolean sendKeyEvent(int keyCode, int keyAction);
    boolean simulateKey(int keyCode);
    boolean handleGlobalKey(int keyCode, int keyAction);
    boolean registerMcuListener(String user, in byte[] cmds, IBinder binder);
    boolean unregisterMcuListener(String user, in byte[] cmds, IBinder binder);
    boolean send2Mcu(String user, byte cmd, in byte[] data, byte data_len, boolean bNeedAck, int iMask);
    boolean monopolize(String user, boolean bEntry, in byte[] cmds);
    boolean registerPage(String pageID, String packageName, String activityName, boolean bSource, boolean bMedia);
    boolean requestPage(String pageID);
    boolean registerJacStateListener(IBinder listener);
    boolean unregisterJacStateListener(IBinder listener);
    boolean requestDisplay(boolean bDisplay);
    IBinder getAudioImpl();
    boolean adjustStreamVolume(int stream, int adjustFlag);
    boolean setStreamVolume(int stream, int index);
    boolean setMute(boolean bMute);
    int getStreamMaxVolume(int stream);
    int getStreamMinVolume(int stream);
    int getStreamVolume(int stream);
    int getStreamType();
}

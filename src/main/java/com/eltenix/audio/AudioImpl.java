/*
 * Bridges the service's audio requests to two collaborators: AudioInfo keeps stream volumes and
 * effect params and loads, saves and applies them, while AudioPlatform drives channel switching,
 * channel volume and mute. The constructor routes AudioInfo's param callback to
 * AudioPlatform.setParam and then calls init. Focus changes pick a channel and remember the stream
 * of the last focus gain. Volume setters write and save through AudioInfo and reapply the channel
 * volume only for that remembered stream, and setParam validates, saves one id and then applies.
 */
package com.eltenix.audio;

import android.content.Context;
import android.media.AudioManager;

/**
 * The service's audio: focus to DSP channel, volumes and mute through AudioInfo and
 * AudioPlatform, and the effect params that getAudioImpl hands out.
 */
public class AudioImpl extends IJacAudio.Stub {
    private final AudioInfo mAudioInfo;
    private final AudioPlatform mAudioPlatform;
    /**
     * Written by onAudioFocus, read by setStreamVolume and getStreamType; volatile makes the
     * latest write visible to other threads. Music until the first focus gain.
     */
    private volatile int mStreamType = AudioManager.STREAM_MUSIC;

    public AudioImpl(Context context) {
        mAudioInfo = new AudioInfo(context);
        mAudioPlatform = new AudioPlatform(mAudioInfo);
        mAudioInfo.setAudioInfoCallback(new AudioInfo.AudioInfoCallback() {
            @Override
            public void setAudioEffectParam(int id, int value) {
                mAudioPlatform.setParam(id, value);
            }
        });
        mAudioPlatform.init();
    }

    /** External pages go to their own channel, the others use their stream as channel. */
    public void onAudioFocus(int durationHint, int stream, String page) {
        int channel;
        switch (page) {
            case "radio": channel = AudioInc.Channel.CHANNEL_RADIO; break;
            case "aux": channel = AudioInc.Channel.CHANNEL_AUX; break;
            case "tv": channel = AudioInc.Channel.CHANNEL_TV; break;
            case "dvd": channel = AudioInc.Channel.CHANNEL_DVD; break;
            // Any other page uses its stream number as the channel, e.g. STREAM_MUSIC (3) becomes
            // channel 3.
            default: channel = stream; break;
        }
        // Only a gain (positive hint, e.g. AUDIOFOCUS_GAIN = 1) changes the remembered stream; a
        // loss keeps the previous one.
        if (durationHint > 0) {
            mStreamType = stream;
        }
        // A loss (AUDIOFOCUS_LOSS… are negative) is what AudioPlatform takes as 0.
        mAudioPlatform.switchAudioTo(channel, stream, Math.max(durationHint, 0));
    }

    public void loadDefault() {
        // Loads first so that apply works on the stored values.
        mAudioInfo.load();
        mAudioInfo.apply();
    }

    public boolean setStreamVolume(AudioInc.JacAudioStream stream, int index) {
        // A rejected index returns false before anything is saved or applied.
        if (!mAudioInfo.setStreamVolume(stream.nativeInt, index)) {
            return false;
        }
        mAudioInfo.saveStreamVolumes();
        // A stream that is not the focused one only gets its stored volume changed.
        if (stream.nativeInt == mStreamType) {
            mAudioPlatform.applyChannelVolume(mAudioPlatform.getCurChannel(), mStreamType);
        }
        return true;
    }

    public boolean adjustStreamVolume(AudioInc.JacAudioStream stream, int adjustFlag) {
        switch (adjustFlag) {
            case AudioManager.ADJUST_RAISE:
                // The ±1 index is not range-checked here; AudioInfo.setStreamVolume decides, e.g.
                // when already at the maximum.
                return setStreamVolume(stream, getStreamVolume(stream) + 1);
            case AudioManager.ADJUST_LOWER:
                return setStreamVolume(stream, getStreamVolume(stream) - 1);
            default:
                // ADJUST_SAME and any other flag change nothing and report success.
                return true;
        }
    }

    public int getStreamVolume(AudioInc.JacAudioStream stream) {
        return mAudioInfo.getStreamVolumeValue(stream.nativeInt);
    }

    public int getStreamMaxVolume(AudioInc.JacAudioStream stream) {
        return mAudioInfo.getStream(stream.nativeInt).mMax;
    }

    public int getStreamMinVolume(AudioInc.JacAudioStream stream) {
        return mAudioInfo.getStream(stream.nativeInt).mMin;
    }

    public void setMute(boolean bMute) {
        mAudioPlatform.setMute(bMute);
    }

    public int getStreamType() {
        return mStreamType;
    }

    @Override
    public int getParam(int id) {
        AudioEffectParam param = mAudioInfo.getParam(id);
        // -1 when AudioInfo has no param for this id.
        return param != null ? param.mValue : -1;
    }

    @Override
    public boolean setParam(int id, int value) {
        if (!mAudioInfo.setParam(id, value)) {
            return false;
        }
        // Saves only this id, then applies through AudioInfo.
        mAudioInfo.save(id);
        mAudioInfo.apply();
        return true;
    }
}

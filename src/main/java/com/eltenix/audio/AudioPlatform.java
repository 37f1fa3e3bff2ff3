/*
 * Drives one AudioDevice using settings held in a shared AudioInfo. init must run first: it
 * creates and powers on the device, registers the effect parameters into AudioInfo and pushes them
 * out through AudioInfo.apply; until then every device call is skipped. switchAudioTo remembers
 * the active channel in mAudioChannel, routes the device input and sets its volume to the stream
 * volume plus that channel's compensation offset. Most other methods pass values straight to the
 * device.
 */
package com.eltenix.audio;

import com.eltenix.utils.Logcat;
import com.eltenix.utils.Timers;

/**
 * 音效模块层
 * 主要功能：
 * - 初始化信道、音量、调音参数
 * - 音效参数管理
 * - 音量管理
 * - DSP主要功能管理
 */
public class AudioPlatform {
    private final static int TIMER_ID_UNMUTE = 1;
    private final static int AUDIO_SWITCH_UNMUTE_DELAY_MS = 1000;
    private final static int AUDIO_SWITCH_TO_PC_UNMUTE_DELAY_MS = 200;
    /**
     * Channel currently routed; 66 is the value held before any switch and after focus loss, which
     * lets the next request for any other channel go through.
     */
    private int mAudioChannel = 66;
    private Timers mTimer = new Timers();
    private AudioDevice mAudioDevice;
    private AudioInfo mAudioInfo;

    //DSP参数
    private static final int MIN_VOLUME = 0;
    /**
     * Ranges and defaults for the parameters registered in setAudioInfo.
     */
    private static final int MAX_VOLUME = 40;
    private static final int MIN_ALARM = 0;
    private static final int MAX_ALARM = 100;
    private static final int DEF_VOLUME = 33;
    private static final int DEF_LOUDNESS = 0;
    private static final int MIN_LOUDNESS = -15;
    private static final int MAX_LOUDNESS = 0;
    private static final int MIN_BASS_MIDDLE_TREBLE = -15;
    private static final int MAX_BASS_MIDDLE_TREBLE = 15;
    private static final int DEFAULT_BASS_MIDDLE_TREBLE = 0;
    private static final int MIN_BALANCE_FADE = -7;
    private static final int MAX_BALANCE_FADE = 7;
    private static final int DEFAULT_BALANCE_FADE = 0;


    /**
     * Input selectors passed to AudioDevice.switchChannelTo.
     */
    public static class InputChannel {
        public static final int MAIN_ARM_IN = 0;
        public static final int MAIN_2ND_IN = 1;
        public static final int MAIN_FREE_IN = 2;
    }

    public AudioPlatform(AudioInfo audioInfo) {
        mAudioInfo = audioInfo;
    }

    /**
     * 初始化音频设备，上电并设置调音参数
     */
    public void init() {
        // setAudioInfo(1) takes the branch that registers the effect parameters before applying
        // them.
        mAudioDevice = new AudioDevice(1, 0, 0, 0, 40, null);
        if (mAudioDevice != null) {
            mAudioDevice.powerOn();
            setAudioInfo(1);
            Logcat.d("init audio DSP finished");
        }
    }

    public void setTestAudioChannel(int channel) {
        if (mAudioDevice != null) {
            mAudioDevice.setParam(channel, 0);
        }
    }

    /**
     * 根据音频参数切换通道
     *
     * @param channel       通道类型
     * @param stream        音频流类型
     * @param durationHint  焦点更改系统提示持续时间。
     */
    public void switchAudioTo(int channel, int stream, int durationHint) {
        if (mAudioDevice == null) {
            Logcat.d("mAudioDevice = null");
            return;
        }

        // A hint of 0 is treated as focus loss: the remembered channel is reset, an external
        // channel's input moves to MAIN_FREE_IN, and the volume is left unchanged.
        if (durationHint == 0) {
            mAudioChannel = 66;
            Logcat.d("loss" + AudioInc.Channel.getName(channel));
            if (AudioInc.Channel.IsExternalChannel(channel)) {
                mAudioDevice.switchChannelTo(InputChannel.MAIN_FREE_IN);
            }
            return;
        }

        // Repeating the current channel does nothing, so its volume is not reapplied.
        if (channel == mAudioChannel) {
            Logcat.d("last channel is=" + mAudioChannel);
            return;
        }

        mAudioChannel = channel;
        Logcat.d(AudioInc.Channel.getName(channel));
        // External channels use the second input; all others use the ARM input.
        int inputChannel = AudioInc.Channel.IsExternalChannel(channel) ? InputChannel.MAIN_2ND_IN
                : InputChannel.MAIN_ARM_IN;

        mAudioDevice.switchChannelTo(inputChannel);
        applyChannelVolume(channel, stream);

    }

    public int getCurChannel() {
        return mAudioChannel;
    }

    /**
     * 将对应通道补偿值应用于对应流
     *
     * @param channel 通道类型
     * @param stream  音频流类型
     */
    public void applyChannelVolume(int channel, int stream) {
        if (mAudioInfo != null) {
            // A stream unknown to AudioInfo yields 0, so only the channel offset reaches the
            // device.
            setVolume(channel, mAudioInfo.getStreamVolumeValue(stream));
        }
    }

    /**
     * 将音量与对应通道的补偿值之和应用于音频设备
     *
     * @param channel 通道类型
     * @param volume  音量值
     */
    public void setVolume(int channel, int volume) {
        if (mAudioInfo == null || mAudioDevice == null) {
            return;
        }
        // Example: a stream volume of 10 with a channel offset of -3 sends 7; no clamping happens
        // here.
        mAudioDevice.setVolume(volume + mAudioInfo.getCompensationVolumeValue(channel));
        Logcat.d("set" + "Volume" + volume + " " + mAudioInfo.getCompensationVolumeValue(channel));
    }

    public void setParam(int id, int value) {
        if (mAudioDevice != null) {
            mAudioDevice.setParam(id, value);
        }
    }

    public void setAnalogMediaVolumePercent(int percent) {
        if (mAudioDevice != null) {
            mAudioDevice.setMediaVolumePercent(percent);
        }
    }

    public void setAudioMixer(boolean enable) {
        if (mAudioDevice != null) {
            mAudioDevice.setMixer(enable);
        }
    }

    public void setMute(boolean bOn) {
        Logcat.d("to " + bOn);
        if (mAudioDevice != null) {
            mAudioDevice.setSoftMute(bOn);
        }
    }

    /**
     * 将软静音应用于音频设备，持续一段时间后再取消静音
     *
     * @param gain_time 时间间隔
     */
    private void requestInternalMute(int gain_time) {
        // Mutes at once and schedules the unmute after gain_time under the fixed timer ID
        // TIMER_ID_UNMUTE.
        setMute(true);
        mTimer.start(TIMER_ID_UNMUTE, gain_time, new Timers.TimerCallback() {
            @Override
            public void onTimer(int id) {
                setMute(false);
            }
        });
    }

    /**
     * 将所有音效设置应用于音频设备
     */
    private void setAudioInfo(int chip_type) {
        if (mAudioInfo == null) {
            Logcat.d("setAudioInfo is null");
            return;
        }

        // Only chip type 1 registers parameters; apply below still runs for any type and forwards
        // whatever is already registered. Because addParam ignores IDs already present, a second
        // call keeps the earlier objects and values.
        if (chip_type == 1) {

            mAudioInfo.addParam(new AudioEffectParam(11,
                                                     MIN_VOLUME,
                                                     MAX_VOLUME,
                                                     DEF_VOLUME));

            mAudioInfo.addParam(new AudioEffectParam(16,
                    MIN_VOLUME,
                    MAX_VOLUME,
                    DEF_VOLUME));

            mAudioInfo.addParam(new AudioEffectParam(17,
                    MIN_VOLUME,
                    MAX_VOLUME,
                    DEF_VOLUME));

            mAudioInfo.addParam(new AudioEffectParam(2, true));

            mAudioInfo.addParam(new AudioEffectParam(1, false));

            // Default is 10, within the range 0 to 100.
            mAudioInfo.addParam(new AudioEffectParam(14,
                    MIN_ALARM, MAX_ALARM,
                    MIN_ALARM + 10));

            // The default is the two zero balance and fade values merged into one value by
            // getBalanceFadeCombine.
            mAudioInfo.addParam(new AudioEffectParam(AudioEffectParam.Id.BALANCE_FADE,
                    MIN_BALANCE_FADE, MAX_BALANCE_FADE,
                    AudioEffectParam.getBalanceFadeCombine(DEFAULT_BALANCE_FADE, DEFAULT_BALANCE_FADE)));

            mAudioInfo.addParam(new AudioEffectParam(27,
                    MIN_LOUDNESS, MAX_LOUDNESS,
                    DEF_LOUDNESS));

            mAudioInfo.addParam(new AudioEffectParam(42, false));

            mAudioInfo.addParam(new AudioEffectParam(21, MIN_BASS_MIDDLE_TREBLE,
                    MAX_BASS_MIDDLE_TREBLE, DEFAULT_BASS_MIDDLE_TREBLE));

            mAudioInfo.addParam(new AudioEffectParam(22, MIN_BASS_MIDDLE_TREBLE,
                    MAX_BASS_MIDDLE_TREBLE, DEFAULT_BASS_MIDDLE_TREBLE));

            mAudioInfo.addParam(new AudioEffectParam(23, MIN_BASS_MIDDLE_TREBLE,
                    MAX_BASS_MIDDLE_TREBLE, DEFAULT_BASS_MIDDLE_TREBLE));

            // Range 0 to 4 with default 4, which setPosition maps to the centre point.
            mAudioInfo.addParam(new AudioEffectParam(25,
                    0, 4,
                    4));
        }

        mAudioInfo.apply();
    }
}

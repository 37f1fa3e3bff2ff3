/*
 * Keeps the in-memory audio settings and persists them in the private "Audio" SharedPreferences
 * file: per-stream volumes, per-channel compensation offsets, effect parameters keyed by int ID,
 * and EQ gain arrays keyed by EQ mode. The constructor registers the stream and channel entries
 * before loading them, because each load walks only entries already present. Effect parameters
 * must be registered through addParam before load, apply or setParam can see them. Setters change
 * memory and the save methods persist it; setEqMode is the exception, as it saves each band
 * parameter it sets. apply pushes parameter values out through the registered AudioInfoCallback,
 * except the speaker position, which goes to setPosition.
 */
package com.eltenix.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.util.SparseArray;

import com.eltenix.utils.Logcat;

/**
 * 保存所有场景的音频效果参数，如含用户EQ开关，EQ增益值，各通道增益，各通道补偿值等
 */
public class AudioInfo {

    private Context mContext;
    private SharedPreferences mSharedPreferences;
    /**
     * Gain arrays per EQ mode; the array under mode 1 is the one that setUserEqGain edits,
     * saveUserEqGain writes and load refills.
     */
    private SparseArray<int[]> mEqGains = new SparseArray<>();
    /**
     * Effect parameters by ID; addParam keeps the first object registered for an ID.
     */
    private SparseArray<AudioEffectParam> mParams = new SparseArray<>();
    private SparseArray<AudioInc.Stream> mStreamVolumes= new SparseArray<>();
    private SparseArray<AudioInc.Channel> mCompensationVolumes = new SparseArray<>();


    /**
     * Receives each parameter that apply forwards, as its ID and current value.
     */
    public interface AudioInfoCallback {
        void setAudioEffectParam(int id, int value);
    }

    private AudioInfoCallback mAudioInfoCallback;

    /**
     * Stream volumes are stored under STREAM_ plus the stream number, compensations under CHANNEL_
     * plus the channel number, effect parameters under the bare decimal ID, and user EQ bands
     * under UserEqGain plus the band index.
     */
    private static final String STREAM = "STREAM_";
    private static final String CHANNEL = "CHANNEL_";
    private static final String PREFERENCE_NAME = "Audio";
    private static final String USER_EQ_GAIN = "UserEqGain";

    public AudioInfo(Context context) {
        mContext = context;
        mSharedPreferences = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

        // Registering must come first: both load methods iterate only existing entries, so loading
        // into empty maps would read nothing.
        initStreamVolumes();
        loadStreamVolumes();
        initCompensationVolumes();
        loadCompensationVolumes();
    }

    /**
     * 初始化流类型音量
     */
    private void initStreamVolumes() {

        addStreamVolume(AudioInc.JacAudioStream.JAC_STREAM_MUSIC.nativeInt);
        addStreamVolume(AudioInc.JacAudioStream.JAC_STREAM_ACCESSIBILITY.nativeInt);
        addStreamVolume(AudioInc.JacAudioStream.JAC_STREAM_BLUETOOTH_SCO.nativeInt);
    }

    /**
     * 初始化通道类型音量
     */
    private void initCompensationVolumes() {
        // A put on an existing key replaces the entry, so a named channel equal to one of these
        // numbers leaves a single entry with the same -6 to 6 range and 0 default.
        addCompensationVolume(0);
        addCompensationVolume(3);
        addCompensationVolume(6);
        addCompensationVolume(10);
        addCompensationVolume(AudioInc.Channel.CHANNEL_RADIO);
        addCompensationVolume(AudioInc.Channel.CHANNEL_AUX);
        addCompensationVolume(AudioInc.Channel.CHANNEL_TV);
        addCompensationVolume(AudioInc.Channel.CHANNEL_DVD);
    }

    /**
     * 从SharedPreferences加载所有通道补偿值
     */
    public void loadCompensationVolumes() {
        try {
            AudioInc.Channel param;
            int paramCount = mCompensationVolumes.size();
            // Putting back under an existing key replaces the value in place, so the size stays the
            // same during the loop.
            for (int i = 0; i < paramCount; i++) {
                param = mCompensationVolumes.valueAt(i);
                // Read-only entries keep their constructor value and are never read from
                // preferences.
                if (!param.isReadOnly()) {
                    // Channel 3, for instance, is read from key CHANNEL_3; with no stored value it
                    // falls back to the entry's default, which is 0 as registered by
                    // addCompensationVolume.
                    param.mValue = mSharedPreferences.getInt(CHANNEL + String.valueOf(param.mId), param.mDefault);
                    Logcat.d("param " + AudioInc.Channel.getName(param.mId) + " = " + param.mValue);
                    mCompensationVolumes.put(param.mId, param);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 从SharedPreferences加载所有流类型音量
     */
    public void loadStreamVolumes() {
        try {
            AudioInc.Stream param;
            int paramCount = mStreamVolumes.size();
            for (int i = 0; i < paramCount; i++) {
                param = mStreamVolumes.valueAt(i);
                // A missing key yields the default of 10 set in addStreamVolume.
                param.mValue = mSharedPreferences.getInt(STREAM + String.valueOf(param.mstream), param.mDefault);
                // These three checks keep the loaded volume within 5 to 15 by replacing anything
                // outside that span with 10: a stored 3 or 20 becomes 10, while 12 stays 12.
                param.mValue = (param.mValue == 0) ? 10 : param.mValue;
                param.mValue = (param.mValue > 15) ? 10 : param.mValue;
                param.mValue = (param.mValue < 5) ? 10 : param.mValue;
                Logcat.d("param " + AudioInc.Channel.getName(param.mstream) + " = " + param.mValue);
                mStreamVolumes.put(param.mstream, param);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存所有通道补偿值到SharedPreferences
     */
    public void saveCompensationVolumes() {
        try {
            AudioInc.Channel param;
            int paramCount = mCompensationVolumes.size();
            // SharedPreferences apply updates the in-memory preferences at once and writes to disk
            // in the background, so the loop's values are readable immediately after it ends.
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            for (int i = 0; i < paramCount; i++) {
                param = mCompensationVolumes.valueAt(i);
                if (editor != null) {
                    editor.putInt(CHANNEL + String.valueOf(param.mId), param.mValue);
                    editor.apply();
                }
                Logcat.d("param " + AudioInc.Channel.getName(param.mId) + " = " + param.mValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存所有流类型音量到SharedPreferences
     */
    public void saveStreamVolumes() {
        try {
            AudioInc.Stream param;
            int paramCount = mStreamVolumes.size();
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            for (int i = 0; i < paramCount; i++) {
                param = mStreamVolumes.valueAt(i);
                if (editor != null) {
                    editor.putInt(STREAM + String.valueOf(param.mstream), param.mValue);
                    editor.apply();
                }
                Logcat.d("param " + AudioInc.Channel.getName(param.mstream) + " = " + param.mValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加流类型音量
     *
     * @param stream 音频流类型
     */
    private void addStreamVolume(int stream) {
        // Every stream gets the range 0 to 40 with a starting value of 10; loadStreamVolumes later
        // narrows loaded values to 5 through 15.
        int min = 0;
        int max = 40;
        int preVolume = 10;
        mStreamVolumes.put(stream, new AudioInc.Stream(stream, min, max, preVolume));
        Logcat.d(AudioInc.Stream.getName(stream) + ":" + preVolume + " dB");
    }

    /**
     * 添加指定通道类型补偿值
     *
     * @param channel 音频通道类型
     */
    private void addCompensationVolume(int channel) {
        // Offsets range from -6 to 6 and start at 0, so with no stored value a channel adds
        // nothing to the stream volume in AudioPlatform.setVolume.
        int min = -6;
        int max = 6;
        int preVolume = 0;
        mCompensationVolumes.put(channel, new AudioInc.Channel(channel, min, max, preVolume));
        Logcat.d(AudioInc.Channel.getName(channel) + ":" + preVolume + " dB");
    }

    /**
     * 获取当前指定音频流类型音量值
     *
     * @param stream 音频流类型
     * @return 音量值 dB
     */
    public int getStreamVolumeValue(int stream) {
        // Returns 0 for a stream that was never registered, which a caller cannot tell apart from
        // a stored 0.
        int ivolume = 0;
        try {
            AudioInc.Stream streamVolume = mStreamVolumes.get(stream);
            if (streamVolume != null) {
                ivolume = streamVolume.mValue;
                Logcat.d(AudioInc.Stream.getName(stream) + ":" + ivolume + " dB");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ivolume;
    }

    /**
     * 获取当前指定通道类型补偿值
     *
     * @param channel 通道类型
     * @return 补偿值 dB
     */
    public int getCompensationVolumeValue(int channel) {
        int ivolume = 0;
        try {
            AudioInc.Channel channelVolume = mCompensationVolumes.get(channel);
            if (channelVolume != null) {
                ivolume = channelVolume.mValue;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ivolume;
    }

    /**
     * 设置流类型音量
     *
     * @param stream 音频流类型
     * @param value  用户设置音量
     */
    public boolean setStreamVolume(int stream, int value) {
        // True only when the stream is registered and its set call accepts the value; the change
        // stays in memory until saveStreamVolumes runs.
        boolean bRet = false;
        AudioInc.Stream param;
        try {
            param = mStreamVolumes.get(stream);
            if (param != null) {
                if (param.set(value)) {
                    bRet = true;
                    Logcat.d(AudioInc.Stream.getName(stream) + ":" + value + " dB");
                }
            } else {
                Logcat.d("Can not found stream " + AudioInc.Stream.getName(stream));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bRet;
    }

    /**
     * 获取指定音频流类型的音量参数
     *
     * @param stream 音频流类型
     * @return 找到则返回相应音量参数, 反之为null
     */
    public AudioInc.Stream getStream(int stream) {
        return mStreamVolumes.get(stream);
    }

    /**
     * 设置通道类型补偿值
     *
     * @param channel 通道类型
     * @return true - 操作成功, false - 操作失败
     */
    public boolean setCompensationVolume(int channel, int value) {
        // Same contract as setStreamVolume, but for channel offsets, which only
        // saveCompensationVolumes persists.
        boolean bRet = false;
        AudioInc.Channel param;
        try {
            param = mCompensationVolumes.get(channel);
            if (param != null) {
                if (param.set(value)) {
                    bRet = true;
                }
            } else {
                Logcat.d("Can not found channel " + AudioInc.Channel.getName(channel));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bRet;
    }

    /**
     * 设置音效设置回调
     */
    public void setAudioInfoCallback(AudioInfoCallback callback) {
        mAudioInfoCallback = callback;
    }


    /**
     * 设置参数值
     *
     * @param id    参数ID
     * @param value 参数值
     * @return true - 操作成功, false - 操作失败 (参数出错)
     */
    public boolean setParam(int id, int value) {
        // Returns false both for an unknown ID and for a value the parameter's set rejects; only
        // the in-memory value changes.
        AudioEffectParam param = getParam(id);
        if (param != null) {
            if (param.set(value)) {
                return true;
            }
        } else {
            Logcat.d("Can not found audio param " + AudioEffectParam.Id.getName(id));
        }
        return false;
    }

    /**
     * 添加音频效果参数
     *
     * @param param 音频效果参数
     */
    public void addParam(AudioEffectParam param) {
        // Null is ignored and an ID already present keeps its first object, so registering again
        // neither replaces the parameter nor resets a loaded value.
        if (param == null) {
            return;
        }
        int id = param.mId;
        if (getParam(id) == null) {
            mParams.put(param.mId, param);
        }
    }

    /**
     * 根据ID获取参数
     *
     * @param id 参数ID
     * @return 找到则返回相应参数, 反之为null
     */
    public AudioEffectParam getParam(int id) {
        return mParams.get(id);
    }

    /**
     * 从SharedPreferences加载所有保存的参数
     */
    public void load() {
        AudioEffectParam param;
        int paramCount = mParams.size();
        // Only parameters already registered through addParam are loaded, each from the key equal
        // to its decimal ID, falling back to its default.
        for (int i = 0; i < paramCount; i++) {
            param = mParams.valueAt(i);
            if (!param.isReadOnly()) {
                param.mValue = mSharedPreferences.getInt(String.valueOf(param.mId), param.mDefault);
                Logcat.d("param " + AudioEffectParam.Id.getName(param.mId) + " = " + param.mValue);
            }
        }

        // The band count comes from parameter 31 as just loaded, so this must follow the loop
        // above; with parameter 31 unregistered the count is 0 and no bands are read. A missing
        // band key gives 0, and setUserEqGain drops the value if the mode-1 array is absent or too
        // short.
        int eqBandCount = getEqBandCount();
        for (int i = 0; i < eqBandCount; ++i) {
            int gain = mSharedPreferences.getInt(USER_EQ_GAIN + String.valueOf(i), 0);
            setUserEqGain(i, gain);
        }
    }

    /**
     * 保存指定ID参数到SharedPreferences
     *
     * @param id 参数ID
     */
    public void save(int id) {
        // ID 1 is never written here, so it comes back as its default on the next load.
        if (id == 1) {
            return;
        }

        SharedPreferences.Editor editor = mSharedPreferences.edit();

        AudioEffectParam param = getParam(id);
        if (param != null) {
            // An unknown ID still applies an empty edit.
            editor.putInt(String.valueOf(param.mId), param.mValue);
        }
        editor.apply();
    }

    /**
     * 保存用户EQ到SharedPreferences
     */
    public void saveUserEqGain() {
        // Writes one key per element of the mode-1 array, UserEqGain0, UserEqGain1 and so on, so
        // the number of keys follows the array length rather than parameter 31.
        int[] gains = mEqGains.get(1);
        if (gains == null) {
            Logcat.d("Can not found user eq gains");
            return;
        }

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        for (int i = 0; i < gains.length; ++i) {
            editor.putInt(USER_EQ_GAIN + String.valueOf(i), gains[i]);
        }
        editor.apply();
    }

    /**
     * 获取EQ增益数组
     *
     * @param eqMode EQ模式
     * @return 找到则返回相应EQ模式的频带数组, 反之为null
     */
    public int[] getEqGains(int eqMode) {
        return mEqGains.get(eqMode);
    }

    /**
     * 设置EQ增益数组
     *
     * @param eqMode EQ模式
     * @param gains  相应EQ模式的频带数组
     */
    public void setEqGains(int eqMode, int[] gains) {
        // The array is stored by reference, so for mode 1 setUserEqGain and quitBuildInEqMode
        // later write into the caller's own array.
        mEqGains.put(eqMode, gains);
    }

    /**
     * 设置EQ模式
     *
     * @param eqMode EQ模式
     */
    public void setEqMode(int eqMode) {
        // Parameter 32 is set first, even when no gain array exists for the mode; then each band
        // gain is copied into its per-band parameter and saved at once. For a three-element array,
        // bands 0 to 2 go to getEqGainId(0) through getEqGainId(2). Parameter 32 itself is not
        // saved in this method.
        setParam(32, eqMode);
        Logcat.d("to " + AudioEffectParam.EqMode.getName(eqMode));

        int[] gains = getEqGains(eqMode);
        if (gains != null) {
            for (int i = 0; i < gains.length; ++i) {
                int id = AudioEffectParam.Id.getEqGainId(i);
                setParam(id, gains[i]);
                save(id);
            }
        }
    }

    /**
     * 从内置EQ模式(非用户EQ)切换到非内置EQ模式
     */
    public void quitBuildInEqMode() {
        // If parameter 32 is missing or rejects 1, nothing is copied. Otherwise the current
        // per-band gain parameters are copied into the mode-1 array, so the last built-in curve
        // becomes the user curve, held in memory until saveUserEqGain.
        if (!setParam(32, 1)) {
            return;
        }
        int eqBandCount = getEqBandCount();
        for (int i = 0; i < eqBandCount; ++i) {
            AudioEffectParam param = getParam(AudioEffectParam.Id.getEqGainId(i));
            if (param != null) {
                setUserEqGain(i, param.mValue);
            }
        }
    }

    /**
     * 当前频带数
     *
     * @return EQ频带数
     */
    public int getEqBandCount() {
        // Parameter 31 holds the band count; 0 when it is not registered.
        AudioEffectParam param = getParam(31);
        if (param == null) {
            return 0;
        }
        return param.mValue;
    }

    /**
     * 设置用户EQ增益
     *
     * @param band 频带
     * @param gain 增益值
     */
    public void setUserEqGain(int band, int gain) {
        int[] gains = mEqGains.get(1);
        if (gains == null) {
            Logcat.d("Can not found user eq gains");
            return;
        }

        // Indexes outside the array are logged and ignored, for example band 10 on a ten-element
        // array.
        if (band >= 0 && band < gains.length) {
            gains[band] = gain;
        } else {
            Logcat.d("Eq band out of range " + band);
        }
    }

    /**
     * 通过音效设置回调将所有参数效果应用于参数接收方
     */
    public void apply() {
        AudioEffectParam param;
        int paramCount = mParams.size();
        for (int i = 0; i < paramCount; i++) {
            param = mParams.valueAt(i);
            // Read-only parameters and IDs 12 and 13 are skipped before logging; IDs 2, 11, 14, 16
            // and 17 are logged but not forwarded.
            if (param.isReadOnly()
                    || param.mId == 12
                    || param.mId == 13) {
                continue;
            }

            Logcat.d(param.getName() + ": " + param.mValue);

            switch (param.mId) {
                case 2:
                case 11:
                case 14:
                case 16:
                case 17:
                    break;
                case 25:
                    // ID 25 is handled locally by setPosition instead of going to the callback.
                    setPosition(param.mValue);
                    break;
                default:
                    // With no callback registered, the remaining values are not delivered
                    // anywhere.
                    if (mAudioInfoCallback != null) {
                        mAudioInfoCallback.setAudioEffectParam(param.mId, param.mValue);
                    }
                    break;
            }
        }
    }

    /**
     * 设置扬声器位置
     *
     * @param position 扬声器位置
     */
    public void setPosition(int position) {
        Logcat.d("to ", AudioEffectParam.Position.getName(position));
        // Speakers sit at the four corners (±2, ±2) of a grid; positions 0 to 3 put the listening
        // point at (±1, ±1), and 4 or any unknown value leaves it at the centre (0, 0).
        final float SPEAKER_POS_UNIT = 1.6f;        //喇叭位置单位
        final float SOUND_SPEED = 340;              //声速
        //4个喇叭位置
        Point fl = new Point(2, -2);
        Point fr = new Point(-2, -2);
        Point rl = new Point(2, 2);
        Point rr = new Point(-2, 2);
        //指定扬声器对应的位置
        Point ct = new Point(0, 0);

        switch (position) {
            case 0:
                ct.x = -1;
                ct.y = -1;
                break;
            case 1:
                ct.x = 1;
                ct.y = -1;
                break;
            case 2:
                ct.x = -1;
                ct.y = 1;
                break;
            case 3:
                ct.x = 1;
                ct.y = 1;
                break;
            case 4:
                ct.x = 0;
                ct.y = 0;
                break;
            default:
                Logcat.e("Unknown position " + position);
                break;
        }

        //计算指定扬声器到4个喇叭的距离
        SparseArray<Float> speakerDistances = new SparseArray<>();
        // For position 0 at (-1, -1) these distances are about 3.162, 1.414, 4.243 and 3.162.
        speakerDistances.put(0, getDistance(fl, ct));
        speakerDistances.put(1, getDistance(fr, ct));
        speakerDistances.put(2, getDistance(rl, ct));
        speakerDistances.put(3, getDistance(rr, ct));

        //获取最长距离
        float longestDistance = 0;
        float distance;
        // The largest distance, 4.243 in that example, is the reference that nearer speakers are
        // measured against.
        for (int i = 0; i < speakerDistances.size(); ++i) {
            distance = speakerDistances.valueAt(i);
            if (distance > longestDistance) {
                longestDistance = distance;
            }
        }

        //计算所有喇叭延迟距离
        float delayedDistance;
        for (int i = 0; i < speakerDistances.size(); ++i) {
            //延迟距离 = 最长距离 - 指定扬声器到其他扬声器的距离
            distance = speakerDistances.valueAt(i);
            // The difference is scaled by 1.6 / 4 = 0.4; for the speaker at 1.414 that gives
            // (4.243 - 1.414) * 0.4 ≈ 1.13, and the farthest speaker gets 0.
            delayedDistance = (longestDistance - distance) * SPEAKER_POS_UNIT / 4;
        }
    }

    private float getDistance(Point pt1, Point pt2) {
        // Euclidean distance between two grid points; the integer differences are squared as ints
        // before the square root.
        return (float) Math.sqrt((pt1.x - pt2.x) * (pt1.x - pt2.x) + (pt1.y - pt2.y) * (pt1.y - pt2.y));
    }
}

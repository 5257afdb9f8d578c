/*
 * Sets the music stream volume with no flags, so no panel or sound accompanies the change.
 */
package com.belnetia.util;

import android.content.Context;
import android.media.AudioManager;

/**
 * 音量: 设置媒体 (音乐) 流的音量
 */
public class VolumeUtils {

    public static void setVolumeValue(int value) {
        AudioManager audioManager = (AudioManager) Utils.getApp().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
    }
}

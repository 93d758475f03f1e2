/*
 * Holds the audio settings that FFmpegUtil.muxerVideo reads when it builds a merge command. These
 * are whether background music is used and its path, the clips to mix, and a global mix volume.
 * The object is a plain mutable holder with no validation, so every rule on these values is
 * enforced only by how muxerVideo uses them.
 */
package com.melritia.mediahandlecore.info;

import java.util.List;

/**
 * 合并视频的音频相关数据
 * 音频数据包括3类：合并叠加音频、背景音乐、合并音量大小
 */

public class MergeAudInfo {
    //背景音乐
    boolean hasBGMusic;
    /**
     * muxerVideo adds this path as an input whenever background music is on or any clip is mixed,
     * so mixing clips needs it set even with hasBGMusic false.
     */
    String BGMusic_file_path;

    //合并的音频列表
    List<MixAudioInfo> mixAudioInfoList;

    //合并的全局音量大小
    float mixAudioVolume;

    /**
     * With this constructor mixAudioVolume stays 0, so muxerVideo adds no volume filter.
     */
    public MergeAudInfo(boolean hasBGMusic, String BGMusic_file_path, List<MixAudioInfo> mixAudioInfoList) {
        this.hasBGMusic = hasBGMusic;
        this.BGMusic_file_path = BGMusic_file_path;
        // The list is stored as given; muxerVideo reads its size without a null check, so a
        // non-null list is expected.
        this.mixAudioInfoList = mixAudioInfoList;
    }

    /**
     * 音量>0时才生效，混音时会附加volume参数
     *
     * @param hasBGMusic
     * @param BGMusic_file_path
     * @param mixAudioInfoList
     * @param mixAudioVolume
     */
    public MergeAudInfo(boolean hasBGMusic, String BGMusic_file_path, List<MixAudioInfo> mixAudioInfoList, float mixAudioVolume) {
        this.hasBGMusic = hasBGMusic;
        this.BGMusic_file_path = BGMusic_file_path;
        this.mixAudioInfoList = mixAudioInfoList;
        // Only a value above 0 takes effect, e.g. 1.5 appends ",volume=1.5" to the amix filter; 0
        // or a negative value leaves the mix unscaled.
        this.mixAudioVolume = mixAudioVolume;
    }

    public boolean isHasBGMusic() {
        return hasBGMusic;
    }

    public void setHasBGMusic(boolean hasBGMusic) {
        this.hasBGMusic = hasBGMusic;
    }

    public String getBGMusic_file_path() {
        return BGMusic_file_path;
    }

    public void setBGMusic_file_path(String BGMusic_file_path) {
        this.BGMusic_file_path = BGMusic_file_path;
    }

    public List<MixAudioInfo> getMixAudioInfoList() {
        return mixAudioInfoList;
    }

    public void setMixAudioInfoList(List<MixAudioInfo> mixAudioInfoList) {
        this.mixAudioInfoList = mixAudioInfoList;
    }

    public float getMixAudioVolume() {
        return mixAudioVolume;
    }

    public void setMixAudioVolume(float mixAudioVolume) {
        this.mixAudioVolume = mixAudioVolume;
    }
}

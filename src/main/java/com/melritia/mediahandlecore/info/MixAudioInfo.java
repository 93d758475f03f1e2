/*
 * Describes one audio clip to mix into a merged video, with its file path and its start offset in
 * milliseconds; muxerVideo turns each one into an extra input plus a delay filter.
 */
package com.melritia.mediahandlecore.info;

/**
 * 叠加音频信息
 */

public class MixAudioInfo {
    //叠加音频的下标
    int audio_index;
    //音频开始时间(毫秒)，用于adelay延迟
    int audio_start_time;
    //音频文件路径
    String audio_file_path;

    public int getAudio_index() {
        return audio_index;
    }

    public void setAudio_index(int audio_index) {
        this.audio_index = audio_index;
    }

    public int getAudio_start_time() {
        return audio_start_time;
    }

    public void setAudio_start_time(int audio_start_time) {
        this.audio_start_time = audio_start_time;
    }

    public String getAudio_file_path() {
        return audio_file_path;
    }

    public void setAudio_file_path(String audio_file_path) {
        this.audio_file_path = audio_file_path;
    }

    public MixAudioInfo(int audio_index, int audio_start_time, String audio_file_path) {
        this.audio_index = audio_index;
        // muxerVideo passes this value to adelay for both channels, e.g. 1500 delays left and
        // right by 1500 ms.
        this.audio_start_time = audio_start_time;
        this.audio_file_path = audio_file_path;
    }
}

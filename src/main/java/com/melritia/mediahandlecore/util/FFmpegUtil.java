/*
 * Builds FFmpeg command lines as strings and splits them on single spaces into argument arrays for
 * the native runner, so paths and values must not contain spaces. Several builders write '#' in
 * place of '%' in image-sequence patterns and swap it back after formatting, so String.format
 * never sees the pattern's percent sign. muxerVideo combines picture, audio and watermark settings
 * into numbered inputs, a filter graph and stream maps.
 */
package com.melritia.mediahandlecore.util;

import com.melritia.mediahandlecore.info.MergeAudInfo;
import com.melritia.mediahandlecore.info.MergePicInfo;
import com.melritia.mediahandlecore.info.MixAudioInfo;

import java.util.Locale;

/**
 * FFmpeg的工具类，主要提供FFmpeg的CMD语句,将常用的FFmpeg语句进行封装
 */

public class FFmpegUtil {
    /**
     * FFmpeg抽取当前视频的某一帧视频帧
     *
     * @param input  输入视频路径
     * @param output 截图文件路径
     */
    public static String[] videoScreenShot(String input, String output) {
        // -ss placed before -i seeks the input to 1 ms, and -frames:v 1 writes a single image from
        // the first video stream.
        String ffmpegCmdStr = String.format(
                "ffmpeg -ss 0.001 -i %s -frames:v 1 -f image2 -map 0:v:0 %s",
                input, output);
        //字符串切割提取CMD指令，将String转成数组
        LogUtil.e("xbfxFFmpegJava", "videoScreenShot->ffmpegCmdStr=" + ffmpegCmdStr);
        return ffmpegCmdStr.split(" ");
    }

    public static String[] extractAudio(String input, String output) {
        // The audio stream is copied without re-encoding and video is dropped, so the output
        // extension must suit the source audio codec.
        String ffmpegCmdStr = String.format(
                "ffmpeg -i %s -acodec copy -vn %s",
                input, output);
        //字符串切割提取CMD指令，将String转成数组
        LogUtil.e("xbfxFFmpegJava", "extractAudio->ffmpegCmdStr=" + ffmpegCmdStr);
        return ffmpegCmdStr.split(" ");
    }

    public static String[] videoGenerateGif(String input, String size, String output) {
        // -y overwrites an existing output, and size goes straight to -s.
        String ffmpegCmdStr = String.format(
                "ffmpeg -y -i %s -s %s -f gif %s",
                input, size, output);
        //字符串切割提取CMD指令，将String转成数组
        LogUtil.e("xbfxFFmpegJava", "videoGenerateGif->ffmpegCmdStr=" + ffmpegCmdStr);
        return ffmpegCmdStr.split(" ");
    }

    public static String[] picGenerateGif(String picDirPath, String gifName, String output, int fps) {
        // picDirPath is an image2 pattern; a '#' in it becomes '%' after formatting, e.g.
        // img#03d.png turns into img%03d.png.
        String ffmpegCmdStr = String.format(
                "ffmpeg -f image2 -framerate %d -i %s %s",
                fps, picDirPath, output).replace("#", "%");

        //字符串切割提取CMD指令，将String转成数组
        LogUtil.e("xbfxFFmpegJava", "picGenerateGif->ffmpegCmdStr=" + ffmpegCmdStr);
        return ffmpegCmdStr.split(" ");
    }

    public static String[] thumbFromVideo(String input, String output, String fps) {
        //抽取视频源文件中一部分帧作为图片
        String ffmpegCmdStr = String.format("ffmpeg -i %s -q:v 1 -vf fps=%s %s",
                input, fps, output).replace("#", "%");
        //字符串切割提取CMD指令，将String转成数组
        LogUtil.e("xbfxFFmpegJava", "extractAudio->ffmpegCmdStr=" + ffmpegCmdStr);
        return ffmpegCmdStr.split(" ");
    }

    /**
     * FFmpeg合成视频
     *
     * @return FFmpeg命令参数
     */
    public static String[] muxerVideo(MergePicInfo merPic, MergeAudInfo merAud, String watermarkPath, String size, String output) {
        // merPic must not be null, and its fps must be nonzero or the duration division throws
        // ArithmeticException.
        int fps = merPic.getFps();
        int num = merPic.getNum();
        boolean hasBGMusic = false;

        String ffmpegCmdStr = "";
        boolean hasWatermark = false;
        // With no audio settings, the volume is 0 and no volume filter is added.
        float mixAudioVolume = merAud != null ? merAud.getMixAudioVolume() : 0;
        String volumeStrAll = "";
        if (mixAudioVolume > 0) {
            // Locale.US keeps the decimal point: a comma would split the filter graph.
            volumeStrAll = String.format(Locale.US, ",volume=%.1f", mixAudioVolume);
        }

        //首先拼装视频时长
        int video_times = num * 1000 / fps;
        // Splits the duration in milliseconds into h:m:s.ms for -t, e.g. 90 frames at fps 24 give
        // 3750 ms, which becomes 00:00:03.750.
        int hour = video_times / 1000 / 3600;
        int minute = video_times / 1000 % 3600 / 60;
        int second = video_times / 1000 % 60;
        int ms = video_times % 1000;

        String timestr = String.format("%02d:%02d:%02d.%03d", hour, minute, second, ms);

        // The image sequence is always input 0.
        String picStr = String.format("-f image2 -framerate %d -i %s ", fps, merPic.getPic_file_path());

        //背景音乐输入，位于图片输入之后(1号)
        String audBGMusicStr = "";

        //合并音频相关
        int mixAud_size = merAud != null ? merAud.getMixAudioInfoList().size() : 0;
        String audStr = "";
        String audMixlogoStr = "";
        String audMixNumberCombineStr = "";
        String audMixStr = "";
        String advDelay = "";
        String filterComplexStr = "";
        int audio_index = 0;
        boolean audio_mixdmerge = false;
        if (merAud != null) {
            hasBGMusic = merAud.isHasBGMusic();
            // Clip mixing is used only when the list is non-empty.
            audio_mixdmerge = mixAud_size > 0;
        }

        if (audio_mixdmerge) {
            //使用该方案必须下标满足定义顺序[a1][a2]，叠加音频输入从2号开始
            for (int i = 0; i < mixAud_size; i++) {
                MixAudioInfo mixAudioInfo = merAud.getMixAudioInfoList().get(i);

                audio_index = i + 1;
                audStr += String.format("-i %s ", mixAudioInfo.getAudio_file_path());
                // Clip i is input i+2 because input 1 is the background music, and its delayed
                // stream is labelled a(i+1), e.g. clips at 0 and 2000 ms give
                // [2]adelay=0|0[a1];[3]adelay=2000|2000[a2];
                advDelay += String.format("[%d]adelay=%d|%d[a%d];", audio_index + 1, mixAudioInfo.getAudio_start_time(), mixAudioInfo.getAudio_start_time(), audio_index);
                audMixlogoStr += String.format("[a%d]", audio_index);
            }
            // The background music [1] is always the first amix input, so amix gets the clip count
            // plus one inputs, e.g. [1][a1][a2] with inputs=3.
            audMixNumberCombineStr = "[1]" + audMixlogoStr;
            audMixStr = String.format("amix=inputs=%d%s[amix_out]", mixAud_size + 1, volumeStrAll);
        }
        String bgMusic_audMap = "";
        if (hasBGMusic || audio_mixdmerge) {
            if (audio_mixdmerge) {
                //使用混音后的输出作为音频
                filterComplexStr = "-filter_complex ";
                bgMusic_audMap = "-map [amix_out] ";
                // This forces the AAC branch below, so the mixed output gets an audio codec.
                hasBGMusic = true;
            } else {
                //直接使用背景音乐作为音频
                bgMusic_audMap = "-map 1:a ";
            }
            // audio_index ends as the last audio input number, clip count plus one, so the
            // watermark lands at audio_index+1, e.g. input 2 with music only.
            audio_index++;
            audBGMusicStr = String.format("-i %s ", merAud.getBGMusic_file_path());
        }
        //水印模块
        String watermarkInput = "";
        String wmStr = "";
        String videoMap = "";
        //水印处理
        if (watermarkPath != null) {
            // The watermark input number is audio_index+1, e.g. 3 with music and one clip, and its
            // overlaid output [v1] is mapped in place of the raw video.
            hasWatermark = true;
            //水印输入
            watermarkInput = String.format("-i %s ", watermarkPath);
            //水印叠加到右上角
            wmStr = String.format("[%d:v]null[wm];[0][wm]overlay=W-w:0[v1] ", audio_index + 1);
            videoMap = "-map [v1] ";
        }

        if (hasWatermark) {
            if (audio_mixdmerge) {
                // A ';' joins the amix chain to the watermark chain inside one -filter_complex;
                // without a watermark, a trailing space ends the graph instead.
                audMixStr += ";";
            }
            // This sets the filter flag for the watermark-only case; when mixing, it is already
            // set.
            filterComplexStr = "-filter_complex ";
        } else if (audio_mixdmerge) {
            audMixStr += " ";
        }

        String codecStr;
        //合并视频
        if (hasBGMusic) {
            if (!hasWatermark) {
                // Once audio is mapped explicitly, ffmpeg outputs only mapped streams, so the
                // video must be mapped too.
                videoMap = "-map 0:v ";
            }
            // The %s slots take the optional -s size, the duration and the output; -t cuts the
            // result to the picture duration even when the audio is longer.
            codecStr = "-c:v mpeg4 -q:v 1 -c:a aac %s-t %s -f mp4 %s";
        } else {
            codecStr = "-c:v mpeg4 -q:v 1 %s-t %s -f mp4 %s";
        }
        // The order of inputs here fixes the numbers used above: 0 for pictures, 1 for music, then
        // the clips, then the watermark.
        ffmpegCmdStr = "ffmpeg -y " + picStr + audBGMusicStr + audStr + watermarkInput +
                filterComplexStr + advDelay + audMixNumberCombineStr + audMixStr + wmStr + videoMap + bgMusic_audMap +
                String.format(codecStr, size != null ? String.format("-s %s ", size) : "", timestr, output);
        //用#代替%，避免与String.format冲突
        ffmpegCmdStr = ffmpegCmdStr.replace("#", "%");
        LogUtil.e("xbfxFFmpegJava", "muxerVideo->ffmpegCmdStr=" + ffmpegCmdStr);

        // Each fragment ends in one space, so this split gives one argument per option or value.
        return ffmpegCmdStr.split(" ");
    }
}

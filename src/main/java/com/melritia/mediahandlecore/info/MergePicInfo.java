/*
 * Describes the image sequence that muxerVideo encodes: the frame rate, the frame count, and the
 * input file pattern.
 */
package com.melritia.mediahandlecore.info;

/**
 * 视频的图片序列的预处理信息
 */

public class MergePicInfo {
    //输出帧率
    int fps;
    //处理的总帧数num,是最终视频文件的帧数，可以直接决定视频时长
    int num;
    //源图片路径
    String pic_file_path;

    public MergePicInfo(int fps, int num, String pic_file_path) {
        this.fps = fps;
        // muxerVideo divides by fps, so fps must be nonzero; num*1000/fps gives the duration, e.g.
        // 75 frames at 25 fps give 3000 ms.
        this.num = num;
        this.pic_file_path = pic_file_path;
    }

    public int getFps() {
        return fps;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public String getPic_file_path() {
        return pic_file_path;
    }

    public void setPic_file_path(String pic_file_path) {
        this.pic_file_path = pic_file_path;
    }
}

// Stand-in for OpenCV 2.4's org.opencv.highgui.Highgui, which OpenCV 4.6 lacks: imread hands on
// to Debian's OpenCV 4.6 Imgcodecs.
package org.opencv.highgui;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

public class Highgui {
    public static Mat imread(String filename) {
        return Imgcodecs.imread(filename);
    }
}

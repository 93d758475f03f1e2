#include <jni.h>
#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>

using namespace cv;

// A pixel is keyed out when its key channel exceeds both other channels by more than this.
static const int KEY_MARGIN = 40;

extern "C" {

JNIEXPORT jint JNICALL
Java_com_melritia_mediahandlecore_libnative_OpencvNative_ProcessLocalPhotoMat(JNIEnv *env, jclass clazz)
{
    return 0;
}

// in and out are RGBA, bg is BGR; color 0/1/2 keys on red/green/blue. The background is scaled
// to the input whenever the sizes differ, which is what isLandscape = 1 announces.
JNIEXPORT jint JNICALL
Java_com_melritia_mediahandlecore_libnative_OpencvNative_ProcessCameraPreviewMat(JNIEnv *env, jclass clazz,
        jlong matInputRGBAaddr, jlong matBGSrcaddr, jlong matResultRGBAaddr, jint color, jint isLandscape)
{
    if (matInputRGBAaddr == 0 || matBGSrcaddr == 0 || matResultRGBAaddr == 0) {
        return -1;
    }
    Mat &input = *(Mat *) matInputRGBAaddr;
    Mat &bg = *(Mat *) matBGSrcaddr;
    Mat &result = *(Mat *) matResultRGBAaddr;
    if (input.empty() || input.type() != CV_8UC4) {
        return -1;
    }
    if (bg.empty()) {
        return -3;
    }
    if (bg.type() != CV_8UC3) {
        return -2;
    }

    Mat bgSized;
    if (bg.size() != input.size()) {
        resize(bg, bgSized, input.size());
    } else {
        bgSized = bg;
    }
    Mat bgRGBA;
    cvtColor(bgSized, bgRGBA, COLOR_BGR2RGBA);

    result.create(input.size(), CV_8UC4);
    int other1 = (color + 1) % 3;
    int other2 = (color + 2) % 3;
    for (int y = 0; y < input.rows; y++) {
        const Vec4b *in = input.ptr<Vec4b>(y);
        const Vec4b *back = bgRGBA.ptr<Vec4b>(y);
        Vec4b *out = result.ptr<Vec4b>(y);
        for (int x = 0; x < input.cols; x++) {
            int key = in[x][color];
            if (key > in[x][other1] + KEY_MARGIN && key > in[x][other2] + KEY_MARGIN) {
                out[x] = back[x];
            } else {
                out[x] = in[x];
            }
        }
    }
    return 0;
}

JNIEXPORT void JNICALL
Java_com_melritia_mediahandlecore_libnative_OpencvNative_ConvertRGBtoGray(JNIEnv *env, jclass clazz,
        jlong matInputRGBAaddr, jlong matResultRGBAaddr)
{
    Mat &input = *(Mat *) matInputRGBAaddr;
    Mat &result = *(Mat *) matResultRGBAaddr;
    cvtColor(input, result, COLOR_RGBA2GRAY);
}

}

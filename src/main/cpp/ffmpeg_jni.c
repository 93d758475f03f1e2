#include <jni.h>
#include <stdlib.h>
#include <string.h>

// Entry function of libXBFXFfmpeg
int ffmpeg_exec(int argc, char **argv);

JNIEXPORT jint JNICALL
Java_com_melritia_mediahandlecore_libnative_FFmpegNative_mediahandle(JNIEnv *env, jclass clazz, jobjectArray params)
{
    if (params == NULL) {
        return -1;
    }
    int argc = (*env)->GetArrayLength(env, params);
    if (argc == 0) {
        return -1;
    }

    // argv ends with NULL, as exec expects
    char **argv = calloc(argc + 1, sizeof(char *));
    for (int i = 0; i < argc; i++) {
        jstring param = (jstring) (*env)->GetObjectArrayElement(env, params, i);
        const char *chars = (*env)->GetStringUTFChars(env, param, NULL);
        argv[i] = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, param, chars);
        (*env)->DeleteLocalRef(env, param);
    }

    int result = ffmpeg_exec(argc, argv);

    for (int i = 0; i < argc; i++) {
        free(argv[i]);
    }
    free(argv);
    return result;
}

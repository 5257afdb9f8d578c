/*
 * Stand-in for the board's SPI/FPGA driver libspiport.so (velvator.spiport); not the real driver.
 * open() opens the file named by SPIPORT_LOG; sendOneInstruction and sendOneString append what they
 * get to it, one line a call. sendOneInstruction answers with the next byte of the file named by
 * SPIPORT_REPLY where one is named, else 0. close() closes.
 * Log lines: "instruction: 01 0f" (the chars sent, in hex) and "string 133: 01 01 fe ..." (the
 * byte count, then the bytes in hex). The reply file is opened on first need if it did not exist
 * at open(), and bytes appended to it later are read in turn: 0 while none is waiting.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static FILE *log_file;
static FILE *reply_file;

JNIEXPORT jint JNICALL Java_velvator_spiport_open(JNIEnv *env, jclass cls) {
    const char *log_path = getenv("SPIPORT_LOG");
    const char *reply_path = getenv("SPIPORT_REPLY");
    if (log_file == NULL && log_path != NULL && *log_path) log_file = fopen(log_path, "a");
    if (reply_file == NULL && reply_path != NULL && *reply_path) reply_file = fopen(reply_path, "rb");
    return 3;
}

JNIEXPORT void JNICALL Java_velvator_spiport_close(JNIEnv *env, jclass cls, jint fd) {
    if (log_file != NULL) fclose(log_file);
    if (reply_file != NULL) fclose(reply_file);
    log_file = NULL;
    reply_file = NULL;
}

JNIEXPORT jboolean JNICALL Java_velvator_spiport_sendOneString(JNIEnv *env, jclass cls, jint fd, jbyteArray bytes) {
    jsize n = (*env)->GetArrayLength(env, bytes);
    jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
    if (log_file != NULL) {
        fprintf(log_file, "string %d:", (int) n);
        for (jsize i = 0; i < n; i++) fprintf(log_file, " %02x", (unsigned char) data[i]);
        fputc('\n', log_file);
        fflush(log_file);
    }
    (*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
    return JNI_TRUE;
}

JNIEXPORT jchar JNICALL Java_velvator_spiport_sendOneInstruction(JNIEnv *env, jclass cls, jint fd, jcharArray chars) {
    jsize n = (*env)->GetArrayLength(env, chars);
    jchar *data = (*env)->GetCharArrayElements(env, chars, NULL);
    if (log_file != NULL) {
        fprintf(log_file, "instruction:");
        for (jsize i = 0; i < n; i++) fprintf(log_file, " %02x", (unsigned) data[i]);
        fputc('\n', log_file);
        fflush(log_file);
    }
    (*env)->ReleaseCharArrayElements(env, chars, data, JNI_ABORT);
    const char *reply_path = getenv("SPIPORT_REPLY");
    if (reply_file == NULL && reply_path != NULL && *reply_path) reply_file = fopen(reply_path, "rb");
    int c = reply_file != NULL ? fgetc(reply_file) : EOF;
    if (c == EOF && reply_file != NULL) clearerr(reply_file);
    return (jchar) (c == EOF ? 0 : c);
}

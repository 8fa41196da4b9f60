/*
 * Stand-in for the app's native "rtmp" library, which the first commit lacks: the JNI side of
 * domain/streaming/rtmp/NativeRTMP.kt over Debian's librtmp (package librtmp-dev). It really speaks
 * RTMP: handshake, connect, releaseStream/FCPublish/createStream/publish, then the FLV tags that
 * RTMPSession builds, each sent as one RTMP message with the tag's own type and timestamp.
 *
 * The Maven build compiles it with gcc into target/native/librtmp.so, the name NativeRTMP loads;
 * Debian's librtmp is linked by its full soname (librtmp.so.1), so the two never clash, and the
 * tests run with java.library.path set to target/native only.
 *
 * librtmp's TLS (GnuTLS) takes no CA file, so the certificate path given to initialize is kept
 * but rtmps uses librtmp's own TLS set-up. User and password go to librtmp's publisher
 * authentication (pubUser/pubPasswd).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <sys/socket.h>
#include <librtmp/rtmp.h>

typedef struct {
    RTMP *rtmp;
    char *pemPath;
    char *url; /* RTMP_SetupURL keeps pointers into it */
    char *stream, *flashVer, *user, *password;
    int outChunkSize;
    int sendChunkSizeInfo;
    int useNagle;
} Session;

static jfieldID handleField(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    return (*env)->GetFieldID(env, cls, "nativeHandle", "J");
}

static Session *session(JNIEnv *env, jobject self) {
    return (Session *) (intptr_t) (*env)->GetLongField(env, self, handleField(env, self));
}

static char *copyString(JNIEnv *env, jstring value) {
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

static void setAVal(AVal *target, char **holder, char *value) {
    free(*holder);
    *holder = value;
    target->av_val = value;
    target->av_len = (int) strlen(value);
}

static void freeStrings(Session *s) {
    free(s->url);
    free(s->stream);
    free(s->flashVer);
    free(s->user);
    free(s->password);
    s->url = s->stream = s->flashVer = s->user = s->password = NULL;
}

JNIEXPORT void JNICALL Java_domain_streaming_rtmp_NativeRTMP_initialize(JNIEnv *env, jobject self, jstring pemPath) {
    Session *s = calloc(1, sizeof(Session));
    s->rtmp = RTMP_Alloc();
    RTMP_Init(s->rtmp);
    s->pemPath = copyString(env, pemPath);
    s->outChunkSize = RTMP_DEFAULT_CHUNKSIZE;
    (*env)->SetLongField(env, self, handleField(env, self), (jlong) (intptr_t) s);
}

JNIEXPORT void JNICALL Java_domain_streaming_rtmp_NativeRTMP_release(JNIEnv *env, jobject self) {
    Session *s = session(env, self);
    if (s == NULL) return;
    RTMP_Close(s->rtmp);
    RTMP_Free(s->rtmp);
    freeStrings(s);
    free(s->pemPath);
    free(s);
    (*env)->SetLongField(env, self, handleField(env, self), 0);
}

JNIEXPORT jboolean JNICALL Java_domain_streaming_rtmp_NativeRTMP_isConnected(JNIEnv *env, jobject self) {
    return RTMP_IsConnected(session(env, self)->rtmp) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_domain_streaming_rtmp_NativeRTMP_enableWrite(JNIEnv *env, jobject self) {
    RTMP_EnableWrite(session(env, self)->rtmp);
}

JNIEXPORT jboolean JNICALL Java_domain_streaming_rtmp_NativeRTMP_setup(JNIEnv *env, jobject self, jstring url) {
    Session *s = session(env, self);
    free(s->url);
    s->url = copyString(env, url);
    return RTMP_SetupURL(s->rtmp, s->url) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_domain_streaming_rtmp_NativeRTMP_addStream(JNIEnv *env, jobject self, jstring name) {
    Session *s = session(env, self);
    setAVal(&s->rtmp->Link.playpath, &s->stream, copyString(env, name));
}

JNIEXPORT void JNICALL Java_domain_streaming_rtmp_NativeRTMP_setFlashVer(JNIEnv *env, jobject self, jstring flashVer) {
    Session *s = session(env, self);
    setAVal(&s->rtmp->Link.flashVer, &s->flashVer, copyString(env, flashVer));
}

JNIEXPORT void JNICALL Java_domain_streaming_rtmp_NativeRTMP_setOutChunkSize(JNIEnv *env, jobject self, jint size) {
    session(env, self)->outChunkSize = size;
}

JNIEXPORT void JNICALL Java_domain_streaming_rtmp_NativeRTMP_setSendChunkSizeInfo(JNIEnv *env, jobject self, jboolean enabled) {
    session(env, self)->sendChunkSizeInfo = enabled;
}

JNIEXPORT void JNICALL Java_domain_streaming_rtmp_NativeRTMP_setUseNagle(JNIEnv *env, jobject self, jboolean enabled) {
    session(env, self)->useNagle = enabled;
}

JNIEXPORT void JNICALL Java_domain_streaming_rtmp_NativeRTMP_setUserName(JNIEnv *env, jobject self, jstring user) {
    Session *s = session(env, self);
    setAVal(&s->rtmp->Link.pubUser, &s->user, copyString(env, user));
}

JNIEXPORT void JNICALL Java_domain_streaming_rtmp_NativeRTMP_setPassword(JNIEnv *env, jobject self, jstring password) {
    Session *s = session(env, self);
    setAVal(&s->rtmp->Link.pubPasswd, &s->password, copyString(env, password));
}

/* Tells the server the new outgoing chunk size (Set Chunk Size message), then uses it. */
static int sendChunkSize(RTMP *r, int size) {
    char buf[RTMP_MAX_HEADER_SIZE + 4];
    RTMPPacket packet = {0};
    packet.m_nChannel = 0x02;
    packet.m_headerType = RTMP_PACKET_SIZE_LARGE;
    packet.m_packetType = RTMP_PACKET_TYPE_CHUNK_SIZE;
    packet.m_body = buf + RTMP_MAX_HEADER_SIZE;
    packet.m_nBodySize = 4;
    AMF_EncodeInt32(packet.m_body, packet.m_body + 4, (unsigned int) size);
    if (!RTMP_SendPacket(r, &packet, FALSE)) return FALSE;
    r->m_outChunkSize = size;
    return TRUE;
}

JNIEXPORT jboolean JNICALL Java_domain_streaming_rtmp_NativeRTMP_connect(JNIEnv *env, jobject self) {
    Session *s = session(env, self);
    if (!RTMP_Connect(s->rtmp, NULL)) return JNI_FALSE;
    if (s->useNagle) {
        int off = 0;
        setsockopt(s->rtmp->m_sb.sb_socket, IPPROTO_TCP, TCP_NODELAY, &off, sizeof(off));
    }
    if (s->sendChunkSizeInfo && s->outChunkSize != RTMP_DEFAULT_CHUNKSIZE && !sendChunkSize(s->rtmp, s->outChunkSize)) {
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_domain_streaming_rtmp_NativeRTMP_connectStream(JNIEnv *env, jobject self, jint streamId) {
    (void) streamId;
    return RTMP_ConnectStream(session(env, self)->rtmp, 0) ? JNI_TRUE : JNI_FALSE;
}

/* Sends the FLV tags in buf[0, size) (see write). */
static int sendTags(RTMP *r, const unsigned char *buf, int size) {
    int offset = 0;
    while (offset + 11 <= size) {
        const unsigned char *tag = buf + offset;
        uint32_t bodySize = (tag[1] << 16) | (tag[2] << 8) | tag[3];
        uint32_t time = (tag[4] << 16) | (tag[5] << 8) | tag[6] | ((uint32_t) tag[7] << 24);
        if (offset + 11 + (int) bodySize > size) return FALSE;
        RTMPPacket packet = {0};
        if (!RTMPPacket_Alloc(&packet, bodySize)) return FALSE;
        memcpy(packet.m_body, tag + 11, bodySize);
        packet.m_nChannel = 0x04;
        packet.m_headerType = RTMP_PACKET_SIZE_LARGE;
        packet.m_packetType = tag[0];
        packet.m_nTimeStamp = time;
        packet.m_nInfoField2 = r->m_stream_id;
        packet.m_nBodySize = bodySize;
        int sent = RTMP_SendPacket(r, &packet, FALSE);
        RTMPPacket_Free(&packet);
        if (!sent) return FALSE;
        offset += 11 + (int) bodySize + 4;
    }
    return TRUE;
}

/*
 * data holds whole FLV tags (11-byte header, body, 4-byte previous-tag size) from its start; each
 * goes out as one RTMP message with the tag's type and timestamp (callers pass 0 as timestamp).
 * The body is sent as it is: unlike librtmp's RTMP_Write, no "@setDataFrame" is put before script
 * data, which RTMPSession writes itself. Direct buffers are read in place, heap buffers through
 * their array.
 */
JNIEXPORT jboolean JNICALL Java_domain_streaming_rtmp_NativeRTMP_write(JNIEnv *env, jobject self, jobject data, jint size, jint timestamp) {
    (void) timestamp;
    Session *s = session(env, self);
    if (!RTMP_IsConnected(s->rtmp)) return JNI_FALSE;
    const unsigned char *buf = (*env)->GetDirectBufferAddress(env, data);
    if (buf != NULL) return sendTags(s->rtmp, buf, size) ? JNI_TRUE : JNI_FALSE;
    jclass cls = (*env)->FindClass(env, "java/nio/ByteBuffer");
    jbyteArray array = (*env)->CallObjectMethod(env, data, (*env)->GetMethodID(env, cls, "array", "()[B"));
    jint arrayOffset = (*env)->CallIntMethod(env, data, (*env)->GetMethodID(env, cls, "arrayOffset", "()I"));
    if ((*env)->ExceptionCheck(env) || array == NULL) return JNI_FALSE;
    jbyte *bytes = (*env)->GetByteArrayElements(env, array, NULL);
    int sent = sendTags(s->rtmp, (const unsigned char *) bytes + arrayOffset, size);
    (*env)->ReleaseByteArrayElements(env, array, bytes, JNI_ABORT);
    return sent ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_domain_streaming_rtmp_NativeRTMP_close(JNIEnv *env, jobject self) {
    RTMP_Close(session(env, self)->rtmp);
}

JNIEXPORT void JNICALL Java_domain_streaming_rtmp_NativeRTMP_reset(JNIEnv *env, jobject self) {
    Session *s = session(env, self);
    RTMP_Close(s->rtmp);
    RTMP_Init(s->rtmp);
    freeStrings(s);
    s->outChunkSize = RTMP_DEFAULT_CHUNKSIZE;
    s->sendChunkSizeInfo = 0;
    s->useNagle = 0;
}

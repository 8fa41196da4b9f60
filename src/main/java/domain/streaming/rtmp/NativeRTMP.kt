/*
 * Declares the Kotlin side of a JNI binding to the native library loaded as "rtmp". Every external
 * method is implemented there, and the constructor passes the PEM path to the native initialize.
 */
package domain.streaming.rtmp

import java.nio.ByteBuffer

class NativeRTMP {
    companion object {
        /**
         * Runs during the class's static initialization, so the library is loaded before any
         * constructor call.
         */
        init {
            System.loadLibrary("rtmp")
        }
    }

    private var nativeHandle: Long = 0

    constructor(sslPemPath: String) {
        initialize(sslPemPath)
    }

    private external fun initialize(sslPemPath: String)

    external fun release()

    external fun isConnected(): Boolean

    external fun enableWrite()

    external fun setup(url: String): Boolean

    external fun addStream(streamName: String)

    external fun setFlashVer(flashVer: String)

    external fun setOutChunkSize(chunkSize: Int)

    external fun setSendChunkSizeInfo(enabled: Boolean)

    external fun setUseNagle(enabled: Boolean)

    external fun setUserName(userName: String)

    external fun setPassword(password: String)

    external fun connect(): Boolean

    external fun connectStream(streamId: Int = 0): Boolean

    external fun write(data: ByteBuffer, size: Int, timestamp: Int): Boolean

    external fun close()

    external fun reset()
}

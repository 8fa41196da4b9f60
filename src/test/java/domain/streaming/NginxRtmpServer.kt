package domain.streaming

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.nio.file.Files

/**
 * A real RTMP ingest on loopback for the tests: Debian's nginx with libnginx-mod-rtmp (.ci/run
 * installs them), on a free port, recording every published stream to [recordDir]/<name>.flv; its
 * statistics page ([stat]) shows the streams being published, with what their metadata and headers told.
 */
class NginxRtmpServer : AutoCloseable {
    val dir: File = Files.createTempDirectory("rtmp-ingest").toFile()
    val recordDir = File(dir, "rec").apply { mkdirs() }
    /**
     * A port free at this moment. The socket is closed so nginx can bind it.
     */
    val port = ServerSocket(0).use { it.localPort }
    private val statPort = ServerSocket(0).use { it.localPort }
    val url = "rtmp://127.0.0.1:$port/live"
    val log = File(dir, "error.log")
    private val process: Process

    init {
        val conf = File(dir, "nginx.conf")
        // daemon off and master_process off keep nginx as this single process, which pause()
        // signals directly. record_unique off names each recording <name>.flv. The temp paths keep
        // nginx's writes inside [dir].
        conf.writeText(
            """
            load_module /usr/lib/nginx/modules/ngx_rtmp_module.so;
            daemon off;
            master_process off;
            pid ${dir}/nginx.pid;
            error_log ${log} info;
            events { worker_connections 64; }
            rtmp { server { listen 127.0.0.1:$port; application live {
                live on; record all; record_path ${recordDir}; record_unique off;
            } } }
            http {
                access_log off; client_body_temp_path ${dir}/body; proxy_temp_path ${dir}/proxy;
                fastcgi_temp_path ${dir}/fastcgi; uwsgi_temp_path ${dir}/uwsgi; scgi_temp_path ${dir}/scgi;
                server { listen 127.0.0.1:$statPort; location /stat { rtmp_stat all; } }
            }
            """.trimIndent()
        )
        // -p sets the prefix, and -e sets the error log used before the config is read.
        process = ProcessBuilder("nginx", "-p", dir.path, "-e", log.path, "-c", conf.path)
            .redirectErrorStream(true).redirectOutput(File(dir, "out.log")).start()
        val deadline = System.currentTimeMillis() + 10_000
        // Waits until the RTMP port accepts a connection. Fails with both logs if nginx exits or
        // 10 s pass.
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { File(dir, "out.log").readText() + log.readText() }
            Thread.sleep(50)
        }
    }

    fun stat(): String = URL("http://127.0.0.1:$statPort/stat").readText()

    /** Stops (true) or resumes (false) the server process, as a network that stalls. */
    fun pause(paused: Boolean) {
        // SIGSTOP freezes the process without closing its sockets; SIGCONT resumes it.
        ProcessBuilder("sh", "-c", "kill -${if (paused) "STOP" else "CONT"} ${process.pid()}").start().waitFor()
    }

    override fun close() {
        // A stopped process does not act on destroy's signal until it is continued, so it is
        // resumed first.
        pause(false)
        process.destroy()
        process.waitFor()
        dir.deleteRecursively()
    }

    /** The FLV tags recorded for [stream]: type and body. */
    fun recordedTags(stream: String): List<Pair<Int, ByteArray>> {
        val bytes = File(recordDir, "$stream.flv").readBytes()
        val tags = ArrayList<Pair<Int, ByteArray>>()
        // Skips the 9-byte FLV header and the 4-byte size of the nonexistent previous tag.
        var offset = 13
        while (offset + 11 <= bytes.size) {
            // The body size is 24-bit big-endian in bytes 1–3 of the 11-byte tag header: 00 01 2C
            // gives 300.
            val size = ((bytes[offset + 1].toInt() and 0xff) shl 16) or ((bytes[offset + 2].toInt() and 0xff) shl 8) or (bytes[offset + 3].toInt() and 0xff)
            // A tag that is still being written is left out.
            if (offset + 11 + size > bytes.size) break
            // The low 5 bits of byte 0 are the tag type: 8 for audio, 9 for video, 18 for script
            // data.
            tags.add((bytes[offset].toInt() and 0x1f) to bytes.copyOfRange(offset + 11, offset + 11 + size))
            // Steps over the header, the body and the 4-byte back-pointer, so a 300-byte body
            // moves the offset on by 315 bytes.
            offset += 11 + size + 4
        }
        return tags
    }
}

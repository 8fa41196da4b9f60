package domain.streaming.source.audio

import domain.streaming.AudioMixer2
import framework.logger.Logger
import media.Frame
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SourceAudioMixerTest {

    private val logger = java.lang.reflect.Proxy.newProxyInstance(
        Logger::class.java.classLoader, arrayOf(Logger::class.java)
    ) { _, _, _ -> null } as Logger

    /** 10 ms of 48 kHz stereo 16-bit PCM, every sample [value]. */
    private fun pcm(value: Int) = ByteArray(1920).also {
        // Little-endian 16-bit samples: low byte first, then the high byte.
        for (i in it.indices step 2) {
            it[i] = value.toByte()
            it[i + 1] = (value shr 8).toByte()
        }
    }

    /**
     * Joins each byte pair and sign-extends it through Short, so 0x8000 reads as -32768.
     */
    private fun samples(frame: ByteArray) = (frame.indices step 2).map { (frame[it].toInt() and 0xff) or (frame[it + 1].toInt() shl 8) }.map { it.toShort().toInt() }

    @Test
    fun twoSourcesAtSetVolumesMixToTheSummedClippedSamples() {
        val out = LinkedBlockingQueue<ByteArray>()
        val sink = object : AudioSink {
            override fun write(frame: Frame) {
                out.add(frame.buffer.copyOfRange(frame.offset, frame.offset + frame.size))
            }
        }
        // The master mix writes into the sink above, which copies each frame's valid range into
        // out.
        val master = MixerCallback(output = AudioHelperImpl(AudioMixer2(listOf(sink)), "master-mix"))
        val mixer = SourceAudioMixer(master, logger)
        try {
            mixer.addSource("a", 48000, 2)
            mixer.addSource("b", 48000, 2)
            mixer.setVolume("a", 0.5f)
            mixer.setVolume("b", 1.0f)

            // Held together so one tick of the mixer sees both inputs.
            synchronized(mixer.mixer) {
                // 1920 bytes = 10 ms × 48 000 Hz × 2 channels × 2 bytes, which is 960 samples.
                mixer.feed("a", pcm(10000), 1920)
                mixer.feed("b", pcm(20000), 1920)
            }
            // 10 000 × 0.5 + 20 000 × 1.0 = 25 000 for every sample.
            assertEquals(List(960) { 25000 }, samples(out.poll(2, TimeUnit.SECONDS)!!))

            mixer.setVolume("a", 1.0f)
            synchronized(mixer.mixer) {
                mixer.feed("a", pcm(-30000), 1920)
                mixer.feed("b", pcm(-20000), 1920)
            }
            // -30 000 + -20 000 = -50 000, which clips to the 16-bit minimum, -32 768.
            assertEquals(List(960) { -32768 }, samples(out.poll(2, TimeUnit.SECONDS)!!))
        } finally {
            // Stops the mixer and its handler thread so they do not outlive the test.
            mixer.active = false
            mixer.mixerHandler.stop()
        }
    }
}

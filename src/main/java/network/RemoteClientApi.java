package network;

import android.view.Surface;

import domain.model.ApiError;
import domain.model.ProjectInfo;
import domain.source.CameraSource;
import domain.source.ExternalCameraEventHandler;
import domain.source.ExternalStreamParameters;
import domain.streaming.source.audio.AudioSink;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import stats.EncoderStats;

/**
 * The external-camera side: connects to a studio, encodes what is drawn on getSurface() (and the
 * audio written to getAudioOutput()) and streams it while the studio asks for it. The default
 * methods are the other names callers use for the same operations.
 */
public interface RemoteClientApi {

    void setEventHandler(ExternalCameraEventHandler handler);

    /** The video encoder's input surface, once prepareEncoder succeeded. */
    Surface getSurface();

    /**
     * sampleRate sets up the audio encoder; getSurface is only usable after this returned true.
     */
    boolean prepareEncoder(int width, int height, int fps, int bitrate, ProjectInfo.Orientation orientation,
                           int sampleRate);

    /** Restarts the encoders' clocks, so the next frames start a fresh time base. */
    void flushEncoders();

    EncoderStats getEncoderStats();

    /**
     * The outcome arrives through exactly one of onSuccess or onFailure.
     */
    void connect(String ip, Integer port, String clientId,
                 Function1<? super ExternalStreamParameters, Unit> onSuccess,
                 Function1<? super ApiError, Unit> onFailure);

    void setCameraParams(boolean autoFocusOn, boolean torchOn, CameraSource.WhiteBalanceMode whiteBalance,
                         float zoomFactor, float exposure, float focusDistance, String currentCameraDeviceId);

    void disconnect();

    default boolean startStream(int width, int height, int fps, int bitrate, ProjectInfo.Orientation orientation,
                                int sampleRate) {
        // Only prepares the encoders and returns prepareEncoder's result.
        return prepareEncoder(width, height, fps, bitrate, orientation, sampleRate);
    }

    default void startRendering() {
        // Restarts the encoder clocks, so the first rendered frame starts a fresh time base.
        flushEncoders();
    }

    /** Where the device's audio goes: the audio encoder's input, once prepared. */
    default AudioSink getAudioOutput() {
        EncoderStats stats = getEncoderStats();
        // Null when the encoder stats object is not also an AudioSink; callers check before
        // writing audio.
        return stats instanceof AudioSink ? (AudioSink) stats : null;
    }
}

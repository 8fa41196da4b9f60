package domain.streaming.source.remotecamera.network.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import domain.streaming.VideoBitrateQuality;

/**
 * A control message between the studio and an external camera, sent as the UTF-8 JSON of a
 * METADATA frame: {"command":"HANDSHAKE","params":["...", ...]}. Every parameter travels as text;
 * the typed getters read the parameters of the command they belong to.
 */
public class RemoteMessage {

    /**
     * Commands travel as these constant names, so renaming one changes the wire format.
     */
    public enum Command {
        HANDSHAKE,
        CLIENT_ACCEPTED,
        TRANSMIT_START,
        TRANSMIT_STOP,
        RECORD_START,
        RECORD_STOP,
        SET_LIVE,
        SET_AUTOFOCUS_ON,
        SET_TORCH_ON,
        SET_WHITEBALANCE,
        SET_ZOOMFACTOR,
        SET_DEVICE,
        SET_CAMERAPARAMS,
        SET_AUDIOFORMAT,
        UPDATE_STORAGESPACE,
        UPDATE_BITRATEQUALITY,
        UPDATE_BATTERYLEVEL
    }

    /**
     * UPDATE_STORAGESPACE: free bytes on the external device and the recording time they hold, as
     * text.
     */
    public static final class StorageSpace {
        public final long free;
        public final String total;

        public StorageSpace(long free, String total) {
            this.free = free;
            this.total = total;
        }

        /**
         * component1 and component2 let Kotlin destructure this as (free, total).
         */
        public long component1() {
            return free;
        }

        public String component2() {
            return total;
        }

        @Override
        public String toString() {
            // Shows only free; total is left out.
            return String.valueOf(free);
        }
    }

    /**
     * SET_AUDIOFORMAT: codec name ("AAC_LC"), sample rate and channel count of the audio frames.
     */
    public static final class RemoteAudioFormat {
        public final String format;
        public final int sampleRate;
        public final int channelCount;

        public RemoteAudioFormat(String format, int sampleRate, int channelCount) {
            this.format = format;
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
        }
    }

    private static final Gson GSON = new Gson();

    @SerializedName("command")
    private final Command command;

    @SerializedName("params")
    private final List<String> params;

    public RemoteMessage(Command command, List<String> params) {
        this.command = command;
        // Copied, and null becomes empty. parse() goes through Gson, which fills fields without
        // this constructor, so params can still be null there.
        this.params = params == null ? new ArrayList<>() : new ArrayList<>(params);
    }

    public static RemoteMessage parse(String json) {
        return GSON.fromJson(json, RemoteMessage.class);
    }

    public static RemoteMessage fromJson(String json) {
        return parse(json);
    }

    public Command getCommand() {
        return command;
    }

    public List<String> getParams() {
        return params;
    }

    private String param(int index) {
        // Returns null for a missing index. The parse calls below then throw: Float.parseFloat
        // with a NullPointerException, Integer.parseInt and Long.parseLong with a
        // NumberFormatException.
        return params != null && index < params.size() ? params.get(index) : null;
    }

    private boolean flag() {
        // A missing parameter, or anything but "true" in any letter case, reads as false.
        return Boolean.parseBoolean(param(0));
    }

    /** HANDSHAKE: [clientId, clientName, batteryLevel, DeviceCapabilities JSON]. */
    public HandshakeParameters getHandshakeParameters() {
        // Gson returns null for a null string, so missing capabilities become default
        // DeviceCapabilities. A missing battery level throws.
        DeviceCapabilities capabilities = GSON.fromJson(param(3), DeviceCapabilities.class);
        return new HandshakeParameters(
                param(0),
                param(1),
                Float.parseFloat(param(2)),
                capabilities != null ? capabilities : new DeviceCapabilities());
    }

    /** CLIENT_ACCEPTED: [SlaveStreamParameters JSON]. */
    public SlaveStreamParameters getSlaveStreamParameters() {
        return GSON.fromJson(param(0), SlaveStreamParameters.class);
    }

    /**
     * SET_CAMERAPARAMS: [autoFocus, torch, whiteBalance, zoomFactor, exposure, focusDistance,
     * currentCameraDeviceId]. The zoom range is not sent, so it spans 1 to the current zoom.
     */
    public CameraParameters getCameraParameters() {
        // Zoom 2.5 gives the range 1..2.5 at 2.5. Zoom 0.5 gives the range 1..1 at 0.5. Parameters
        // 4 and 5 are not read.
        float zoom = Float.parseFloat(param(3));
        return new CameraParameters(
                Boolean.parseBoolean(param(1)),
                Boolean.parseBoolean(param(0)),
                param(2),
                1f,
                Math.max(1f, zoom),
                zoom,
                param(6));
    }

    /** SET_AUDIOFORMAT: [format, sampleRate (may be written as a decimal), channelCount]. */
    public RemoteAudioFormat getAudioFormat() {
        // "44100.0" reads as 44100; any fraction is dropped.
        return new RemoteAudioFormat(
                param(0),
                (int) Double.parseDouble(param(1)),
                Integer.parseInt(param(2)));
    }

    /** UPDATE_STORAGESPACE: [freeBytes, remainingTime]. */
    public StorageSpace getStorageSpace() {
        // A missing remaining time becomes an empty string; a missing free count throws.
        String remaining = param(1);
        return new StorageSpace(Long.parseLong(param(0)), remaining != null ? remaining : "");
    }

    /** UPDATE_BATTERYLEVEL: [battery level 0..1]. */
    public float getBatteryLevel() {
        return Float.parseFloat(param(0));
    }

    /** UPDATE_BITRATEQUALITY: [quality value]. */
    public VideoBitrateQuality getBitrateQuality() {
        // A value with no matching quality, such as 7, gives None.
        int value = Integer.parseInt(param(0));
        for (VideoBitrateQuality quality : VideoBitrateQuality.values()) {
            if (quality.getValue() == value) {
                return quality;
            }
        }
        return VideoBitrateQuality.None;
    }

    /** SET_LIVE: ["true"/"false"]. */
    public boolean isLive() {
        return flag();
    }

    /** SET_AUTOFOCUS_ON: ["true"/"false"]. */
    public boolean isAutoFocusOn() {
        return flag();
    }

    /** SET_TORCH_ON: ["true"/"false"]. */
    public boolean isTorchOn() {
        return flag();
    }

    /** SET_WHITEBALANCE: [wire name of the mode]. */
    public String getWhiteBalance() {
        return param(0);
    }

    /** SET_ZOOMFACTOR: [factor]. */
    public float getZoomFactor() {
        return Float.parseFloat(param(0));
    }

    /** SET_DEVICE: [camera id]. */
    public String getDevice() {
        return param(0);
    }

    @Override
    public String toString() {
        return "RemoteMessage(command=" + command + ", params=" + params + ")";
    }
}

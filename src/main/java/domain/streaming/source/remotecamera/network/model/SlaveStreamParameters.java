package domain.streaming.source.remotecamera.network.model;

import com.google.gson.annotations.SerializedName;

import domain.model.ProjectInfo;
import domain.source.ExternalStreamParameters;

/**
 * What the studio asks of an external camera when it accepts it (CLIENT_ACCEPTED): the project's
 * orientation and video size. Bitrate (kbit/s, the client multiplies by 1024), protocol version
 * and frame rate keep their defaults unless set; a bitrate of 0 follows the video size.
 */
public class SlaveStreamParameters {

    public enum Orientation {
        LANDSCAPE,
        PORTRAIT
    }

    /**
     * Gson builds this class through its no-argument constructor, so these initial values hold
     * when the JSON leaves a field out.
     */
    @SerializedName("videoOrientation")
    private Orientation videoOrientation = Orientation.LANDSCAPE;

    @SerializedName("videoWidth")
    private int videoWidth;

    @SerializedName("videoHeight")
    private int videoHeight;

    /**
     * 0 when absent, in which case getParameters picks a bitrate from the video size.
     */
    @SerializedName("videoBitrate")
    private int videoBitrate;

    @SerializedName("protocolVersion")
    private int protocolVersion = 2;

    @SerializedName("fps")
    private int fps = 30;

    public Orientation getVideoOrientation() {
        return videoOrientation;
    }

    public void setVideoOrientation(Orientation videoOrientation) {
        this.videoOrientation = videoOrientation;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    /**
     * The parameters as the external camera uses them.
     */
    public ExternalStreamParameters getParameters() {
        int bitrate = videoBitrate;
        if (bitrate <= 0) {
            // Same steps as the project qualities: 4096, 2816 and 1536 kbit/s over 1.024.
            int longSide = Math.max(videoWidth, videoHeight);
            // Example: 1920x1080 gives 4000 and 1280x720 gives 2750. 720x1280 also gives 2750,
            // because the long side counts. 854x480 gives 1500.
            bitrate = longSide >= 1920 ? 4000 : longSide >= 1280 ? 2750 : 1500;
        }
        // Anything but PORTRAIT, null included, maps to Landscape.
        return new ExternalStreamParameters(
                videoOrientation == Orientation.PORTRAIT ? ProjectInfo.Orientation.Portrait : ProjectInfo.Orientation.Landscape,
                videoWidth,
                videoHeight,
                bitrate,
                protocolVersion,
                fps,
                1);
    }
}

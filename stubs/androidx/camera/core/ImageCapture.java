// Stand-in for CameraX: the still-capture use case (bound, not used for photos by the plug-in).
package androidx.camera.core;

public class ImageCapture extends UseCase {

    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;

    public static class Builder {
        public Builder setCaptureMode(int captureMode) {
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture();
        }
    }
}

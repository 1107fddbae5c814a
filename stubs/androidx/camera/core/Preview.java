// Stand-in for CameraX: the preview use case, which streams its camera's frames to a surface provider.
package androidx.camera.core;

import androidx.lifecycle.Lifecycle;

public class Preview extends UseCase {

    public interface SurfaceProvider {
        void onSurfaceRequested(Preview preview);
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        surfaceProvider.onSurfaceRequested(this);
    }

    /** The current frame's colour; null unless bound and its owner is at least STARTED. */
    public Integer getFrameColor() {
        if (mCamera == null || !mOwner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            return null;
        }
        return mCamera.getFrameColor();
    }

    public static class Builder {
        public Builder setTargetAspectRatio(int aspectRatio) {
            return this;
        }

        public Preview build() {
            return new Preview();
        }
    }
}

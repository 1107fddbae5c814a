// Stand-in for CameraX: one camera of the simulated device; its info and control are the camera itself.
package androidx.camera.core;

public class Camera {

    private final int mLensFacing;
    private final boolean mHasFlashUnit;
    private boolean mTorch;

    public Camera(int lensFacing, boolean hasFlashUnit) {
        mLensFacing = lensFacing;
        mHasFlashUnit = hasFlashUnit;
    }

    public Camera getCameraInfo() {
        return this;
    }

    public Camera getCameraControl() {
        return this;
    }

    public boolean hasFlashUnit() {
        return mHasFlashUnit;
    }

    public void enableTorch(boolean torch) {
        mTorch = torch && mHasFlashUnit;
    }

    /** The scene this camera sees: blue behind, green in front, light blue while the torch lights it. */
    public int getFrameColor() {
        if (mLensFacing == CameraSelector.LENS_FACING_FRONT) return 0xFF1E9E3C;
        return mTorch ? 0xFFA8C8FF : 0xFF1E3C9E;
    }
}

// Stand-in for CameraX: chooses a camera of the simulated device by its lens.
package androidx.camera.core;

public class CameraSelector {

    public static final int LENS_FACING_FRONT = 0;
    public static final int LENS_FACING_BACK = 1;

    private final int mLensFacing;

    CameraSelector(int lensFacing) {
        mLensFacing = lensFacing;
    }

    public int getLensFacing() {
        return mLensFacing;
    }

    public static class Builder {
        /**
         * Unset: -1, which the stub provider rejects; CameraX picks any camera.
         */
        private int mLensFacing = -1;

        public Builder requireLensFacing(int lensFacing) {
            mLensFacing = lensFacing;
            return this;
        }

        public CameraSelector build() {
            return new CameraSelector(mLensFacing);
        }
    }
}

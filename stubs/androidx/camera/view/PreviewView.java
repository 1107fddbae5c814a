// Stand-in for CameraX: the view that shows a bound preview's frames.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.FrameLayout;

import androidx.camera.core.Preview;

public class PreviewView extends FrameLayout {

    public enum ScaleType { FILL_CENTER, FIT_CENTER }

    public enum ImplementationMode { COMPATIBLE }

    private ScaleType mScaleType = ScaleType.FILL_CENTER;
    private Preview mSource;

    public PreviewView(Context context) {
        super(context);
    }

    public void setScaleType(ScaleType scaleType) {
        mScaleType = scaleType;
    }

    public ScaleType getScaleType() {
        return mScaleType;
    }

    /** The simulated frames need no surface, so every mode shows them the same way. */
    public void setImplementationMode(ImplementationMode mode) {
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return preview -> mSource = preview;
    }

    /** The current frame at the view's size, or null with no streaming preview or no size. */
    public Bitmap getBitmap() {
        Integer color = mSource == null ? null : mSource.getFrameColor();
        if (color == null || getWidth() == 0 || getHeight() == 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }
}

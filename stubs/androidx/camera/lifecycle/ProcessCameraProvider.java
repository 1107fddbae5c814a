// Stand-in for CameraX: the provider of a simulated device with two cameras, a back one with a flash
// unit and a front one without.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

public final class ProcessCameraProvider {

    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    /** The device's cameras, by lens facing. */
    private final Camera[] mCameras = {
            new Camera(CameraSelector.LENS_FACING_FRONT, false),
            new Camera(CameraSelector.LENS_FACING_BACK, true)};
    private final List<UseCase> mBound = new ArrayList<>();

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(INSTANCE);
    }

    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        int lens = selector.getLensFacing();
        if (lens < 0 || lens >= mCameras.length) {
            throw new IllegalArgumentException("No available camera can be found with " + lens);
        }
        for (UseCase useCase : useCases) {
            useCase.attach(mCameras[lens], owner);
            mBound.add(useCase);
        }
        return mCameras[lens];
    }

    /** Detaches every use case and closes the cameras, whose torches go off. */
    public void unbindAll() {
        for (UseCase useCase : mBound) useCase.attach(null, null);
        mBound.clear();
        for (Camera camera : mCameras) camera.enableTorch(false);
    }
}

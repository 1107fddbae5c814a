// Stand-in for CameraX: what a camera is bound to, attached to one camera of the simulated device.
package androidx.camera.core;

import androidx.lifecycle.LifecycleOwner;

public abstract class UseCase {

    Camera mCamera;
    LifecycleOwner mOwner;

    /** The provider attaches a bound use case to a camera and its owner; nulls detach it. */
    public void attach(Camera camera, LifecycleOwner owner) {
        mCamera = camera;
        mOwner = owner;
    }
}

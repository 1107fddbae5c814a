// Stand-in for CameraX (not served by any registry): the aspect ratios a use case may ask for.
package androidx.camera.core;

public class AspectRatio {
    public static final int RATIO_4_3 = 0;
}

/*
 * Tests the camera component against the provider's two cameras, judging photos by their centre
 * colour because the front camera, the back camera and the lit back camera each give a different
 * frame colour. JUnit builds a new instance for each test, so each test gets a fresh activity and
 * component. The overridden onEvent records each event's params in events, and takePhoto collects
 * each callback map in photos. Most tests first call show, which sets the host view, listens for
 * on-camera-ready and idles the looper.
 */
package com.dalnetra.plugin.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import androidx.camera.view.PreviewView;
import androidx.lifecycle.Lifecycle;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class UniCameraComponentTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Map<String, Object>> events = new ArrayList<>();
    private final List<Map<String, Object>> photos = new ArrayList<>();
    /**
     * The component gets no parent and no data; only the event params are kept, so lastReady reads
     * their detail.
     */
    private final UniCameraComponent component = new UniCameraComponent(new UniSDKInstance(activity) {
        @Override
        public void onEvent(String type, Map<String, Object> params) {
            events.add(params);
        }
    }, null, null);

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The host shows the component's view, listening for on-camera-ready. */
    private void show(boolean granted) {
        if (granted) shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.setContentView(component.getHostView());
        component.addEvent("on-camera-ready");
        idle();
    }

    /**
     * Throws IndexOutOfBoundsException if no event has fired yet.
     */
    private Map<?, ?> lastReady() {
        return (Map<?, ?>) events.get(events.size() - 1).get("detail");
    }

    private Map<String, Object> takePhoto() {
        // The callback is expected to run during idle; the most recent result is returned.
        component.takePhoto(data -> photos.add((Map<String, Object>) data));
        idle();
        return photos.get(photos.size() - 1);
    }

    /** The saved photo's centre colour. */
    private int photoColour() throws Exception {
        // A failed result with no path makes new File throw a NullPointerException here.
        BufferedImage image = ImageIO.read(new File((String) takePhoto().get("path")));
        return image.getRGB(image.getWidth() / 2, image.getHeight() / 2);
    }

    private PreviewView previewView() {
        // The preview view is expected to be the host FrameLayout's first child.
        return (PreviewView) ((FrameLayout) component.getHostView()).getChildAt(0);
    }

    @Test
    public void previewStartsOnceLaidOutAndFiresReady() {
        show(true);
        assertEquals(true, lastReady().get("success"));
        assertEquals(Lifecycle.State.RESUMED, component.getLifecycle().getCurrentState());
        // A non-null bitmap means the preview is bound, at least started, and laid out at a
        // nonzero size.
        assertTrue(previewView().getBitmap() != null);
    }

    @Test
    public void withoutPermissionItAsksThenStartsOnTheNextResume() {
        show(false);
        // Exactly one permission, CAMERA, is expected in the request.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertEquals(false, lastReady().get("success"));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The resume is expected to check the permission again and start the preview.
        component.onActivityResume();
        idle();
        assertEquals(true, lastReady().get("success"));
    }

    @Test
    public void aLateListenerGetsTheLastResult() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.setContentView(component.getHostView());
        idle();
        // With no listener, fireEvent drops the event; the later addEvent must still yield exactly
        // one event.
        assertTrue(events.isEmpty());
        component.addEvent("on-camera-ready");
        idle();
        assertEquals(1, events.size());
        assertEquals(true, lastReady().get("success"));
    }

    @Test
    public void pauseStopsThePreviewResumeBindsAgainDestroyUnbinds() {
        show(true);
        component.onActivityPause();
        // CREATED is below STARTED, so the preview yields no frame and the photo fails with that
        // fixed message.
        assertEquals(Lifecycle.State.CREATED, component.getLifecycle().getCurrentState());
        Map<String, Object> stopped = takePhoto();
        assertEquals(-1, stopped.get("code"));
        assertEquals("无法获取预览帧", stopped.get("message"));

        component.onActivityResume();
        idle();
        assertEquals(0, takePhoto().get("code"));

        component.onActivityDestroy();
        assertEquals(Lifecycle.State.DESTROYED, component.getLifecycle().getCurrentState());
        assertEquals(-1, takePhoto().get("code"));
    }

    @Test
    public void facingAndSwitchCameraBindThatLens() throws Exception {
        // Facing is set before show, so the first bind already uses the front lens.
        component.setFacing("front");
        show(true);
        int front = photoColour();
        component.switchCamera();
        int back = photoColour();
        // The back colour must differ from the front one, and setting front again must bring the
        // front colour back.
        assertNotEquals(front, back);
        component.setFacing("front");
        assertEquals(front, photoColour());
    }

    @Test
    public void scaleTypeFitsOnlyForFit() {
        // This works before show, since getHostView builds the preview view on its first call.
        component.setScaleType("fit");
        assertEquals(PreviewView.ScaleType.FIT_CENTER, previewView().getScaleType());
        // "fill", null and the unknown "cover" must all give FILL_CENTER; each starts from "fit",
        // so a setter that did nothing would fail.
        for (String scaleType : new String[] {"fill", null, "cover"}) {
            component.setScaleType("fit");
            component.setScaleType(scaleType);
            assertEquals(PreviewView.ScaleType.FILL_CENTER, previewView().getScaleType());
        }
    }

    @Test
    public void flashLightsTheBackCameraAcrossRebinds() throws Exception {
        show(true);
        int dark = photoColour();
        component.setFlash("on");
        // Idle first so that any work the setter posts has run before the frame is read.
        idle();
        int lit = photoColour();
        assertNotEquals(dark, lit);
        // Two switches end on the back lens again, and the provider's unbindAll turns every torch
        // off, so a matching colour shows the component lights the flash again after each rebind.
        component.switchCamera();
        component.switchCamera();
        assertEquals(lit, photoColour());
        component.setFlash("off");
        idle();
        assertEquals(dark, photoColour());
    }

    @Test
    public void takePhotoSavesThePreviewFrameAsJpeg() throws Exception {
        show(true);
        Map<String, Object> result = takePhoto();
        assertEquals(0, result.get("code"));
        assertEquals("success", result.get("message"));
        File photo = new File((String) result.get("path"));
        // The photo is expected in the external cache dir, at exactly the preview view's size.
        assertEquals(activity.getExternalCacheDir(), photo.getParentFile());
        BufferedImage image = ImageIO.read(photo);
        assertEquals(previewView().getWidth(), image.getWidth());
        assertEquals(previewView().getHeight(), image.getHeight());
    }
}

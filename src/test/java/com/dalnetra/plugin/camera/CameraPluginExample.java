/*
 * Drives the camera module and component end to end under Robolectric and prints each outcome
 * rather than asserting it. On the module path, takePhoto starts the camera app's intent, the code
 * writes a red 64x48 JPEG to that intent's output Uri in the camera app's place, and then it feeds
 * back a success result and a cancel. On the component path, it grants the camera permission,
 * shows the host view and takes photos after changing facing, flash and lens, and across pause and
 * resume. It idles the main looper after each step so that posted work has run before the next
 * one.
 */
package com.dalnetra.plugin.camera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Plays the app host with the plug-in, in Robolectric: mvn -q test -Dtest=CameraPluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class CameraPluginExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Prints each event the component fires and the page listens for, here on-camera-ready.
        UniSDKInstance instance = new UniSDKInstance(activity) {
            @Override
            public void onEvent(String type, Map<String, Object> params) {
                System.out.println("event " + type + ": " + params);
            }
        };
        // Every result must be a map, because photo casts it; a map with no path prints nothing
        // extra.
        UniJSCallback print = data -> System.out.println("result: " + data + photo(data));

        UniCameraModule module = new UniCameraModule();
        module.mUniSDKInstance = instance;
        System.out.println("module.getInfo: " + module.getInfo());
        JSONObject options = new JSONObject();
        options.put("position", "front");
        System.out.println("module.takePhoto, the camera app saves a photo");
        module.takePhoto(options, print);
        // This is the capture intent that takePhoto started; its EXTRA_OUTPUT Uri is where the
        // camera app would save the photo.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        try (OutputStream out = activity.getContentResolver().openOutputStream(
                (Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.RED);
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // 2001 is the request code that the module test expects takePhoto to start with; the
        // intent goes back with its extras unchanged.
        module.onActivityResult(2001, Activity.RESULT_OK, intent);
        System.out.println("module.takePhoto, the camera app is cancelled");
        module.takePhoto(options, print);
        // The cancel passes no intent, so the callback's map carries no readable photo.
        module.onActivityResult(2001, Activity.RESULT_CANCELED, null);

        // The permission is granted before the view is shown; the component test shows that
        // without it the preview waits for the next resume.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        UniCameraComponent component = new UniCameraComponent(instance, null, null);
        activity.setContentView(component.getHostView());
        // The listener is added after the view is set; the component test shows that a late
        // listener still gets the last result.
        component.addEvent("on-camera-ready");
        idle();
        System.out.println("component.takePhoto, back");
        component.takePhoto(print);
        idle();
        System.out.println("component facing front, takePhoto");
        component.setFacing("front");
        component.takePhoto(print);
        idle();
        System.out.println("component.setFlash on, switchCamera, takePhoto");
        component.setFlash("on");
        component.switchCamera();
        component.takePhoto(print);
        idle();
        System.out.println("component paused, takePhoto");
        // A paused component is expected to fail the photo with code -1, as the component test
        // checks.
        component.onActivityPause();
        component.takePhoto(print);
        idle();
        System.out.println("component resumed");
        component.onActivityResume();
        idle();
    }

    /**
     * Runs every task queued on the main looper, so camera work the component posts finishes
     * before the next call.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The saved photo's size and the colour at its centre. */
    private static String photo(Object result) {
        Object path = ((Map<?, ?>) result).get("path");
        try {
            // A null or empty path skips the read, and ImageIO.read gives null for a file it can't
            // decode, so either case prints nothing extra.
            BufferedImage image = path == null || "".equals(path) ? null : ImageIO.read(new File((String) path));
            // For example, a 64x48 photo is sampled at (32, 24), and the mask drops alpha so the
            // colour prints as six hex digits.
            return image == null ? "" : String.format(" -> JPEG %dx%d, centre #%06X", image.getWidth(),
                    image.getHeight(), image.getRGB(image.getWidth() / 2, image.getHeight() / 2) & 0xFFFFFF);
        } catch (Exception e) {
            // Rethrown unchecked because UniJSCallback.invoke declares no checked exception.
            throw new RuntimeException(e);
        }
    }
}

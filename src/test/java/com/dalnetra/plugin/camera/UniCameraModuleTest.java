/*
 * Tests the module's path through the system camera app. takePhoto must start ACTION_IMAGE_CAPTURE
 * for a result with request code 2001, a Uri from the plug-in's FileProvider and the front-camera
 * extra only for "front". onActivityResult must then report success with the written file, or code
 * -1 "cancelled" once per started call. Results land in order in the results list. The tests also
 * cover getInfo and the errors for a host with no activity or no camera app.
 */
package com.dalnetra.plugin.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UniCameraModuleTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Object> results = new ArrayList<>();
    private final UniCameraModule module = new UniCameraModule();

    /** FileProvider keeps an authority's roots for the process, but each test has its own storage. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // sCache is FileProvider's private static map of roots by authority; it is cleared by
        // reflection so that Uris resolve against this test's storage dirs, not an earlier test's.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Starts takePhoto as the host does and returns the camera app's intent. */
    private Intent takePhoto(String position) {
        // The instance is set before each call, as the host sets it.
        module.mUniSDKInstance = new UniSDKInstance(activity);
        JSONObject options = new JSONObject();
        options.put("position", position);
        module.takePhoto(options, results::add);
        // This takes the started intent off the shadow's queue, so each takePhoto call needs its
        // own read.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2001, started.requestCode);
        return started.intent;
    }

    @Test
    public void takePhotoReturnsTheFileThatTheCameraAppWrote() throws Exception {
        Intent intent = takePhoto("front");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.getAction());
        assertTrue(intent.getBooleanExtra("android.intent.extra.USE_FRONT_CAMERA", false));
        Uri uri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.dalnetra.plugin.camera.fileprovider", uri.getAuthority());
        // Three bytes are written through the content resolver, and the same bytes must appear at
        // the returned path, so the Uri must map to a file in the external cache dir.
        try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
            out.write(new byte[] {1, 2, 3});
        }
        // The result carries no intent, so the module must know the file from its own state.
        module.onActivityResult(2001, Activity.RESULT_OK, null);

        JSONObject result = (JSONObject) results.get(0);
        assertEquals(0, result.get("code"));
        assertEquals("success", result.get("message"));
        File photo = new File(result.getString("path"));
        assertEquals(activity.getExternalCacheDir(), photo.getParentFile());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(photo.toPath()));
    }

    @Test
    public void getInfo() {
        JSONObject info = module.getInfo();
        assertEquals("pgb-camera-native", info.get("name"));
        assertEquals("1.0", info.get("version"));
        assertEquals("android", info.get("platform"));
    }

    @Test
    public void everyOtherOutcomeIsCancelledOnce() {
        // "back" must leave out the front extra; then request code 1 is not the module's and must
        // add no result.
        assertFalse(takePhoto("back").hasExtra("android.intent.extra.USE_FRONT_CAMERA"));
        module.onActivityResult(1, Activity.RESULT_OK, null);
        assertTrue(results.isEmpty());
        // RESULT_OK, but the camera app wrote no file; the repeated result finds no callback.
        module.onActivityResult(2001, Activity.RESULT_OK, null);
        module.onActivityResult(2001, Activity.RESULT_OK, null);
        // A null position must still start the capture.
        takePhoto(null);
        module.onActivityResult(2001, Activity.RESULT_CANCELED, null);

        // Exactly two results are expected: one for the RESULT_OK with no file and one for the
        // cancel.
        assertEquals(2, results.size());
        for (Object result : results) {
            assertEquals(-1, ((JSONObject) result).get("code"));
            assertEquals("cancelled", ((JSONObject) result).get("message"));
        }
    }

    @Test
    public void aHostWithNoActivityOrNoCameraAppGetsAnError() {
        // A null context must give "activity is null".
        module.mUniSDKInstance = new UniSDKInstance(null);
        module.takePhoto(null, results::add);
        assertEquals("activity is null", ((JSONObject) results.get(0)).get("message"));

        // checkActivities(true) makes startActivity throw when no activity resolves the intent,
        // which the module must report as "no camera app".
        shadowOf(activity.getApplication()).checkActivities(true);
        module.mUniSDKInstance = new UniSDKInstance(activity);
        module.takePhoto(null, results::add);
        assertEquals("no camera app", ((JSONObject) results.get(1)).get("message"));
        module.onActivityResult(2001, Activity.RESULT_CANCELED, null);
        // The failed start leaves no pending callback, so the later cancel adds nothing.
        assertEquals(2, results.size());
    }
}

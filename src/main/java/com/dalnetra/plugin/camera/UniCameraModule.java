/*
 * Launches the system camera app to take a photo into a cache file, and returns the file's path
 * when the activity result arrives. takePhoto stores the callback and target file in fields, and
 * onActivityResult reads, reports and clears them, so a later takePhoto call replaces any pending
 * one. getInfo returns fixed plugin metadata.
 */
package com.dalnetra.plugin.camera;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;

/**
 * 独立相机插件 Module
 *
 * 通过系统相机 Intent 拍照，返回本地文件路径。
 */
public class UniCameraModule extends UniModule {

    /**
     * Marks this module's request, so onActivityResult ignores results for other request codes.
     */
    private static final int REQUEST_TAKE_PHOTO = 2001;

    private UniJSCallback mCallback;
    private File mPhotoFile;

    /**
     * 拍照 — 启动系统相机
     * @param options { position: "back"|"front" }
     */
    @UniJSMethod(uiThread = true)
    public void takePhoto(JSONObject options, UniJSCallback callback) {
        Activity activity = (Activity) mUniSDKInstance.getContext();
        if (activity == null) {
            callbackError(callback, "activity is null");
            return;
        }
        this.mCallback = callback;

        // 创建临时文件
        File dir = activity.getExternalCacheDir();
        // The camera app writes the full-size image to this file through EXTRA_OUTPUT.
        mPhotoFile = new File(dir, "pgb_photo_" + System.currentTimeMillis() + ".jpg");

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri;
        // From API 24, file URIs cannot be passed to other apps. A FileProvider content URI with
        // authority "<package>.fileprovider" is used instead, and the camera app is granted access
        // to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", mPhotoFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(mPhotoFile);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        // 请求前置摄像头（可选）
        if (options != null) {
            String position = options.getString("position");
            if ("front".equals(position)) {
                // Extras that some camera apps honour to open the front lens; apps that ignore
                // them use their default lens.
                intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
                intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
            }
        }

        try {
            activity.startActivityForResult(intent, REQUEST_TAKE_PHOTO);
        } catch (ActivityNotFoundException e) {
            // No camera app on the device: report it now, as no result will come.
            mCallback = null;
            callbackError(callback, "no camera app");
        }
    }

    /**
     * 获取版本信息
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getInfo() {
        JSONObject result = new JSONObject();
        result.put("name", "pgb-camera-native");
        result.put("version", "1.0");
        result.put("platform", "android");
        return result;
    }

    /**
     * 接收系统相机的拍照结果
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result that arrives after the callback was cleared is ignored.
        if (requestCode == REQUEST_TAKE_PHOTO && mCallback != null) {
            // Success requires RESULT_OK and an existing file. Any other outcome, including
            // backing out of the camera, reports "cancelled".
            if (resultCode == Activity.RESULT_OK && mPhotoFile != null && mPhotoFile.exists()) {
                JSONObject result = new JSONObject();
                result.put("code", 0);
                result.put("message", "success");
                result.put("path", mPhotoFile.getAbsolutePath());
                result.put("absolutePath", mPhotoFile.getAbsolutePath());
                mCallback.invoke(result);
            } else {
                callbackError(mCallback, "cancelled");
            }
            // Cleared after reporting, so a repeated result cannot invoke the callback twice.
            mCallback = null;
            mPhotoFile = null;
        }
    }

    /**
     * Error results carry code -1 and no path; a null message becomes "unknown error".
     */
    private void callbackError(UniJSCallback callback, String msg) {
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put("code", -1);
            result.put("message", msg != null ? msg : "unknown error");
            callback.invoke(result);
        }
    }
}

/*
 * Shows a CameraX preview inside a uni-app FrameLayout component and lets script code switch lens,
 * toggle the torch, change scaling and save the current preview frame as a JPEG. The component is
 * its own LifecycleOwner: Activity resume, pause and destroy callbacks step a LifecycleRegistry,
 * and CameraX binds its use cases to that registry. The camera starts from the first layout pass
 * or from a resume, through tryStartCamera (size and permission checks), then
 * obtainCameraProvider, then bindAndStartCamera. Each outcome is reported through fireCameraReady.
 * The last outcome is cached so that a listener registered later through addEvent still receives
 * it.
 */
package com.dalnetra.plugin.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.google.common.util.concurrent.ListenableFuture;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * 自定义相机组件 - CameraX 版本
 *
 * 关键设计：实现 LifecycleOwner 接口，给 CameraX 提供 LifecycleRegistry。
 * 所有 Activity 回调手动驱动该 LifecycleRegistry 的状态流转，
 * 让 CameraX 的 ProcessCameraProvider 按该生命周期管理相机绑定/解绑。
 */
public class UniCameraComponent extends UniComponent<FrameLayout> implements LifecycleOwner {

    private static final String TAG = "PGB_Camera";
    /**
     * This class has no handler for the permission result, so a grant only takes effect on the
     * next tryStartCamera call, such as the one from onActivityResume.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 3001;

    private PreviewView previewView;
    private ImageCapture imageCapture;
    /**
     * Null until the provider future completes; setFacing and switchCamera rebind only after it is
     * set, otherwise the new lens waits for the first bind.
     */
    private ProcessCameraProvider cameraProvider;
    /**
     * Camera from the latest bindToLifecycle; setFlash reads it to change the torch.
     */
    private Camera camera;

    private int lensFacing = CameraSelector.LENS_FACING_BACK;
    /**
     * Torch state requested by script; it is applied after each bind and by setFlash, and only
     * when the bound camera reports a flash unit.
     */
    private boolean flashOn = false;
    /**
     * Stored so that a scaleType prop set before the host view exists is applied when the
     * PreviewView is created.
     */
    private PreviewView.ScaleType currentScaleType = PreviewView.ScaleType.FILL_CENTER;

    private UniJSCallback takePhotoCallback;

    /**
     * Stops tryStartCamera from binding twice. It is set only after a successful bind, and resume,
     * pause and destroy clear it so that the next resume binds again.
     */
    private boolean cameraStarted = false;
    private boolean resumed = false;
    /**
     * Main-thread handler that queues layout, flash, capture and replayed-event work on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Last camera-ready outcome, which addEvent replays to listeners that register after it fired.
     */
    private boolean cameraReadyFired = false;
    private boolean cameraReadySuccess = false;
    private String cameraReadyMessage = "";

    // 手动驱动的生命周期，供 CameraX 绑定使用
    private LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

    public UniCameraComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    // ==================== LifecycleOwner ====================

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        // CameraX observes this registry, so the bound camera runs only while the registry is at
        // least STARTED.
        return lifecycleRegistry;
    }

    // ==================== 初始化 ====================

    @NonNull
    @Override
    protected FrameLayout initComponentHostView(@NonNull Context context) {
        Log.d(TAG, "initComponentHostView");
        FrameLayout container = new FrameLayout(context);
        previewView = new PreviewView(context);
        previewView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // COMPATIBLE makes PreviewView render through a TextureView.
        previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        previewView.setScaleType(currentScaleType);
        container.addView(previewView);

        // The listener removes itself on the first layout, so it fires once, and only once the
        // view has the nonzero width that tryStartCamera requires.
        previewView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                previewView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                Log.d(TAG, "PreviewView laid out, size=" + previewView.getWidth() + "x" + previewView.getHeight());
                // Posted so that binding runs after the current layout callback returns, not
                // inside it.
                handler.post(() -> tryStartCamera());
            }
        });

        return container;
    }

    // ==================== Activity 生命周期 ====================

    @Override
    public void onActivityResume() {
        super.onActivityResume();
        resumed = true;
        Log.d(TAG, "onActivityResume, state=" + lifecycleRegistry.getCurrentState());
        // 手动驱动 lifecycle: INITIALIZED -> CREATED -> STARTED -> RESUMED
        Lifecycle.State s = lifecycleRegistry.getCurrentState();
        // The state is read once before stepping. From INITIALIZED, ON_CREATE and ON_START both
        // fire; from CREATED (after a pause) only ON_START fires. ON_RESUME then reaches RESUMED.
        if (!s.isAtLeast(Lifecycle.State.CREATED)) {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        }
        if (!s.isAtLeast(Lifecycle.State.STARTED)) {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
        }
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);

        // Activity 回到前台时重新绑定 CameraX
        cameraStarted = false;
        // Retries only when the view is already laid out; on first launch the layout listener
        // starts the camera instead.
        if (previewView != null && previewView.getWidth() > 0) {
            tryStartCamera();
        }
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
        resumed = false;
        Log.d(TAG, "onActivityPause");
        // Guarded so that a pause before any start sends no events. ON_PAUSE then ON_STOP leaves
        // the registry at CREATED, and CameraX closes the camera at that state.
        if (lifecycleRegistry.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        }
        cameraStarted = false;
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        Log.d(TAG, "onActivityDestroy");
        // Use cases are unbound explicitly before the registry moves to DESTROYED.
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
        }
        if (lifecycleRegistry.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        }
        cameraStarted = false;
    }

    // ==================== Props ====================

    @UniComponentProp(name = "facing")
    public void setFacing(String facing) {
        // Any value other than "front", null included, selects the back lens.
        lensFacing = "front".equals(facing) ? CameraSelector.LENS_FACING_FRONT : CameraSelector.LENS_FACING_BACK;
        if (cameraProvider != null) bindAndStartCamera();
    }

    @UniComponentProp(name = "scaleType")
    public void setScaleType(String scaleType) {
        Log.d(TAG, "setScaleType: " + scaleType);
        // The value is stored even when the view does not exist yet, so that initComponentHostView
        // can apply it later.
        if ("fit".equals(scaleType)) {
            currentScaleType = PreviewView.ScaleType.FIT_CENTER;
        } else if ("fill".equals(scaleType)) {
            currentScaleType = PreviewView.ScaleType.FILL_CENTER;
        } else {
            // 默认 fill (全屏裁切)
            currentScaleType = PreviewView.ScaleType.FILL_CENTER;
        }
        if (previewView != null) {
            previewView.setScaleType(currentScaleType);
        }
    }

    @UniJSMethod
    public void switchCamera() {
        // Toggles between the two lenses. If the device lacks the requested lens, bindToLifecycle
        // throws, and bindAndStartCamera reports this as a failed ready event.
        lensFacing = (lensFacing == CameraSelector.LENS_FACING_BACK)
                ? CameraSelector.LENS_FACING_FRONT : CameraSelector.LENS_FACING_BACK;
        if (cameraProvider != null) bindAndStartCamera();
    }

    // ==================== 相机绑定（核心） ====================

    /**
     * 尝试启动相机。条件：
     * - PreviewView 已 layout（有 width）
     * - 还没启动过
     * - 权限 OK
     * 权限未授予时异步请求，cameraStarted 不会被置 true
     */
    private void tryStartCamera() {
        if (cameraStarted) return;
        if (previewView == null || previewView.getWidth() == 0) return;

        // requestPermissions needs an Activity, hence the cast.
        Activity activity = (Activity) getContext();
        if (activity == null) return;

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "No permission -> requesting");
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            // Reports failure now; the ready event fires again with success when a later start
            // binds.
            fireCameraReady(false, "相机权限未授予，正在请求权限");
            return;
        }

        Log.d(TAG, "Permission OK -> getting CameraProvider");
        obtainCameraProvider();
    }

    /**
     * 获取 CameraProvider 并绑定。绑定成功后 CameraX 自动处理 preview 生命周期。
     */
    private void obtainCameraProvider() {
        Context ctx = getContext();
        if (ctx == null) return;

        // The listener runs on the main executor because CameraX binding must happen on the main
        // thread; future.get does not block there, since the future has already completed.
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(ctx);
        future.addListener(() -> {
            try {
                cameraProvider = future.get();
                bindAndStartCamera();
            } catch (ExecutionException | InterruptedException e) {
                Log.e(TAG, "CameraProvider init failed", e);
                fireCameraReady(false, "CameraProvider 初始化失败: " + e.getMessage());
            }
        }, ContextCompat.getMainExecutor(ctx));
    }

    /**
     * 绑定 CameraX 到手动驱动的 LifecycleRegistry。
     * 步骤: unbindAll -> 确保 lifecycle 到 RESUMED -> bindToLifecycle(this, ...)
     */
    private void bindAndStartCamera() {
        // Returns without effect when called before the provider or view exists, which lets
        // setFacing and switchCamera call it early.
        if (cameraProvider == null || previewView == null) return;

        // 先解绑所有用例
        cameraProvider.unbindAll();

        // 确保 lifecycle 到达 RESUMED
        if (!lifecycleRegistry.getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            // Same stepping as onActivityResume. It is needed when the layout-triggered start
            // comes before any resume callback, because a registry below STARTED would leave the
            // bound camera closed.
            Lifecycle.State curr = lifecycleRegistry.getCurrentState();
            if (!curr.isAtLeast(Lifecycle.State.CREATED)) {
                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
            }
            if (!curr.isAtLeast(Lifecycle.State.STARTED)) {
                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
            }
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        }

        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(lensFacing)
                .build();

        // Requests a 4:3 stream. FILL_CENTER crops it to the view, and FIT_CENTER shows all of it
        // inside the view.
        Preview preview = new Preview.Builder()
                .setTargetAspectRatio(AspectRatio.RATIO_4_3)
                .build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // Rebuilt on every bind, because unbindAll detached the previous instance.
        imageCapture = new ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .build();

        try {
            camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture);
            // Set only on success, so a failed bind is attempted again on the next tryStartCamera.
            cameraStarted = true;
            if (camera.getCameraInfo().hasFlashUnit()) {
                // Applies the stored torch state, which setFlash may have changed before this
                // binding existed.
                camera.getCameraControl().enableTorch(flashOn);
            }
            Log.d(TAG, "Camera bound successfully, lifecycle=" + lifecycleRegistry.getCurrentState());
            fireCameraReady(true, "相机初始化成功");
        } catch (Exception e) {
            Log.e(TAG, "bindToLifecycle failed", e);
            fireCameraReady(false, "相机绑定失败: " + e.getMessage());
        }
    }

    // ==================== 闪光灯 ====================

    @UniJSMethod
    public void setFlash(String type) {
        Log.d(TAG, "setFlash: " + type);
        // Any value other than "on" turns the torch off. The flag is stored first so that a later
        // bind still applies it.
        flashOn = "on".equals(type);
        // If no camera is bound yet, only the stored flag changes.
        handler.post(() -> {
            if (camera != null && camera.getCameraInfo().hasFlashUnit()) {
                camera.getCameraControl().enableTorch(flashOn);
            }
        });
    }

    // ==================== 拍照 ====================

    @UniJSMethod
    public void takePhoto(final UniJSCallback callback) {
        Log.d(TAG, "takePhoto called, thread=" + Thread.currentThread().getName());
        this.takePhotoCallback = callback;
        // Capture is posted to the main thread, where PreviewView.getBitmap must be called.
        handler.post(this::doCapture);
    }

    private void doCapture() {
        try {
            Log.d(TAG, "doCapture on thread=" + Thread.currentThread().getName());
            Activity activity = (Activity) getContext();
            if (activity == null) {
                Log.e(TAG, "activity is null");
                firePhotoResult(-1, "activity is null", "");
                return;
            }
            if (previewView == null) {
                Log.e(TAG, "previewView is null");
                firePhotoResult(-1, "预览未就绪", "");
                return;
            }
            // Takes the frame currently shown, at view size and cropped by the scale type, rather
            // than a sensor capture. The result is null while the preview has no frame.
            Bitmap bitmap = previewView.getBitmap();
            Log.d(TAG, "getBitmap=" + (bitmap != null ? bitmap.getWidth() + "x" + bitmap.getHeight() : "null"));
            if (bitmap == null) {
                firePhotoResult(-1, "无法获取预览帧", "");
                return;
            }
            File photoDir = activity.getExternalCacheDir();
            // Falls back to internal cache when external cache is unavailable. The name carries
            // the current time in milliseconds.
            if (photoDir == null) photoDir = activity.getCacheDir();
            File file = new File(photoDir, "pgb_photo_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream fos = new FileOutputStream(file)) {
                // Quality 92 on the JPEG 0–100 scale.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 92, fos);
                fos.flush();
            } finally {
                // The bitmap is recycled once the write ends, even when it fails, and is unusable
                // afterwards.
                bitmap.recycle();
            }
            Log.d(TAG, "capture saved: " + file.getAbsolutePath());
            // Success reports code 0 with the absolute path. Every failure above reports -1 with
            // an empty path.
            firePhotoResult(0, "success", file.getAbsolutePath());
        } catch (Exception e) {
            Log.e(TAG, "doCapture error", e);
            firePhotoResult(-1, e.getMessage(), "");
        }
    }

    /**
     * path and absolutePath carry the same value, matching the module's result shape. The callback
     * is invoked at most once and then cleared, even if it throws, so a result with no pending
     * callback is only logged.
     */
    private void firePhotoResult(int code, String message, String path) {
        Map<String, Object> result = new HashMap<>();
        result.put("code", code);
        result.put("message", message);
        result.put("path", path);
        result.put("absolutePath", path);
        Log.d(TAG, "firePhotoResult code=" + code + " msg=" + message + " path=" + path);
        if (takePhotoCallback != null) {
            try {
                takePhotoCallback.invoke(result);
                Log.d(TAG, "takePhotoCallback invoked");
            } catch (Exception e) {
                Log.e(TAG, "takePhotoCallback invoke failed", e);
            }
            takePhotoCallback = null;
        }
    }

    // ==================== Camera 就绪事件 ====================

    private void fireCameraReady(boolean success, String message) {
        // The outcome is recorded before firing so that addEvent can replay it.
        cameraReadyFired = true;
        cameraReadySuccess = success;
        cameraReadyMessage = message != null ? message : "";
        Map<String, Object> detail = new HashMap<>();
        detail.put("success", success);
        detail.put("message", cameraReadyMessage);
        Map<String, Object> event = new HashMap<>();
        event.put("detail", detail);
        Log.d(TAG, "fireCameraReady success=" + success + " msg=" + message);
        try {
            fireEvent("on-camera-ready", event);
        } catch (Exception e) {
            Log.e(TAG, "fireCameraReady fireEvent failed", e);
        }
    }

    @Override
    public void addEvent(String event) {
        super.addEvent(event);
        Log.d(TAG, "addEvent: " + event);
        // Accepts three spellings of the listener name. Only when the event already fired is the
        // cached result posted again, after super.addEvent completes. Otherwise the normal fire
        // reaches the new listener.
        if ("onCameraReady".equals(event) || "on-camera-ready".equals(event) || "camera-ready".equals(event)) {
            if (cameraReadyFired) {
                Log.d(TAG, "addEvent onCameraReady -> deferred fire, success=" + cameraReadySuccess);
                handler.post(() -> {
                    Map<String, Object> detail = new HashMap<>();
                    detail.put("success", cameraReadySuccess);
                    detail.put("message", cameraReadyMessage);
                    Map<String, Object> evt = new HashMap<>();
                    evt.put("detail", detail);
                    try {
                        fireEvent("on-camera-ready", evt);
                    } catch (Exception e) {
                        Log.e(TAG, "deferred fireCameraReady failed", e);
                    }
                });
            }
        }
    }
}

/*
 * Opens the camera only when CAMERA permission is granted; otherwise it asks the listener to
 * request permission with code 100 and resumes in onRequestPermissionsResult. Opening shows the
 * preview view, hides the placeholder and sizes both through updateLayout, which picks a camera
 * output size near the configured preview width. The device is opened with its callbacks on the
 * main thread. Once it is open, a preview session with a single surface runs a repeating
 * continuous-autofocus request on a background HandlerThread. closeCamera tears down the session
 * and then the device, while release also stops that thread, so release has to come last.
 */
package cn.dradaria.redmagickyi.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.view.FloatSurfaceView;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Shows a live camera preview in a floating SurfaceView and hides a placeholder while it runs. The
 * camera opens on construction if the surface already exists and on every surface creation, and
 * it closes when the surface is destroyed.
 */
public class CameraPreviewController {
    private Context context;
    private FloatSurfaceView previewView;
    private View placeholderView;
    /**
     * Used both to open the device and to query output sizes in chooseSize.
     */
    private String cameraId = "1";
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private SurfaceHolder surfaceHolder;
    private HandlerThread cameraThread;
    private Handler cameraHandler;
    private Handler mainHandler;
    private CameraManager cameraManager;
    /**
     * Camera output size picked by chooseSize. The preview and placeholder views get its width and
     * height swapped, and surfaceChanged sets the buffer to it unswapped.
     */
    private Size previewSize;
    private CameraPreviewListener listener;

    public interface CameraPreviewListener {
        void onCameraStateChanged(boolean enabled);
        void onPermissionRequest(int requestCode);
    }

    public CameraPreviewController(Context context, FloatSurfaceView previewView, View placeholderView, CameraPreviewListener listener) {
        this.context = context;
        this.previewView = previewView;
        this.placeholderView = placeholderView;
        this.listener = listener;
        setupSurfaceCallback();
    }

    private void setupSurfaceCallback() {
        surfaceHolder = previewView.getHolder();
        surfaceHolder.setKeepScreenOn(true);
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                startCamera();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // previewSize is set by updateLayout; until then the buffer keeps its size. The
                // buffer takes the camera output size rather than the view's size.
                if (previewSize != null) {
                    holder.setFixedSize(previewSize.getWidth(), previewSize.getHeight());
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                closeCamera();
            }
        });
        // If the surface is not valid yet, openCamera only lays out the views, and surfaceCreated
        // later calls startCamera again.
        startCamera();
    }

    private void startCamera() {
        // The thread and handlers are created once and reused across surface recreations. release
        // clears the thread, so a later start builds a new one.
        if (cameraThread == null) {
            cameraThread = new HandlerThread("Camera2");
            cameraThread.start();
            cameraHandler = new Handler(cameraThread.getLooper());
            mainHandler = new Handler(Looper.getMainLooper());
        }
        // The manager is set before the permission check because chooseSize needs it even when a
        // denied permission leads only to updateLayout.
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (!hasCameraPermission()) {
            if (listener != null) {
                listener.onPermissionRequest(100);
            }
            return;
        }
        // Success is reported as soon as the open is started, before the device callback arrives.
        openCamera();
        if (listener != null) {
            listener.onCameraStateChanged(true);
        }
    }

    private void closeCamera() {
        if (captureSession != null) {
            // The session is closed before the device that owns it.
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
    }

    private boolean hasCameraPermission() {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void openCamera() {
        try {
            previewView.setVisibility(View.VISIBLE);
            previewView.setZOrderOnTop(true);
            previewView.setBackground(context.getDrawable(R.color.redmagic_call_preview_bg));
            placeholderView.setVisibility(View.GONE);
            updateLayout();
            // Device callbacks run on the main thread; the repeating preview request runs on
            // cameraHandler. Without a live surface yet, surfaceCreated opens the camera.
            if (surfaceHolder.getSurface() != null && surfaceHolder.getSurface().isValid()) {
                cameraManager.openCamera(cameraId, deviceStateCallback, mainHandler);
            }
        } catch (Exception e) {
            Log.e("CameraPreviewController", "Camera open failed!", e);
        }
    }

    private CameraDevice.StateCallback deviceStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice device) {
            // The surface may have been destroyed while the open was pending; in that case the
            // device is closed and never stored.
            if (!surfaceHolder.getSurface().isValid()) {
                device.close();
                return;
            }
            cameraDevice = device;
            createCaptureSession();
        }
        @Override
        public void onDisconnected(CameraDevice device) {
            closeCamera();
        }
        @Override
        public void onError(CameraDevice device, int error) {
            Log.e("CameraPreviewController", "Camera open failed!");
            closeCamera();
            // closeCamera clears the stored device, and device.close() also covers a device that
            // failed before onOpened stored it.
            device.close();
        }
    };

    private void createCaptureSession() {
        try {
            final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            // The same surface is both the request target and the session's only output, because a
            // request may only target surfaces configured in its session.
            builder.addTarget(surfaceHolder.getSurface());
            SessionConfiguration sessionConfiguration = new SessionConfiguration(
                SessionConfiguration.SESSION_REGULAR,
                Arrays.asList(new OutputConfiguration(surfaceHolder.getSurface())),
                new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        Log.i("CameraPreviewController", "Camera perview execute");
                        command.run();
                    }
                },
                new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onActive(CameraCaptureSession session) {
                        Log.i("CameraPreviewController", "Camera perview active");
                        super.onActive(session);
                    }
                    @Override
                    public void onCaptureQueueEmpty(CameraCaptureSession session) {
                        Log.i("CameraPreviewController", "Camera perview configurequeue empty");
                        super.onCaptureQueueEmpty(session);
                    }
                    @Override
                    public void onConfigureFailed(CameraCaptureSession session) {
                        Log.e("CameraPreviewController", "Camera perview configure failed!");
                        closeCamera();
                    }
                    @Override
                    public void onConfigured(CameraCaptureSession session) {
                        Log.i("CameraPreviewController", "Camera perview configure");
                        // A null device means closeCamera ran while the session was being
                        // configured, so the session is not kept or started.
                        if (cameraDevice == null) return;
                        captureSession = session;
                        try {
                            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                            CaptureRequest previewRequest = builder.build();
                            // Repeats the preview request until the session closes. The null
                            // capture listener means no per-frame results are handled.
                            captureSession.setRepeatingRequest(previewRequest, null, cameraHandler);
                        } catch (CameraAccessException e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onReady(CameraCaptureSession session) {
                        Log.i("CameraPreviewController", "Camera perview ready");
                        super.onReady(session);
                    }
                    @Override
                    public void onSurfacePrepared(CameraCaptureSession session, Surface surface) {
                        Log.i("CameraPreviewController", "Camera perview surface prepared");
                        super.onSurfacePrepared(session, surface);
                    }
                }
            );
            cameraDevice.createCaptureSession(sessionConfiguration);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void release() {
        closeCamera();
        // Pending work on both handlers is dropped before the camera thread quits. release is a
        // one-time teardown that leaves cameraHandler and cameraThread null.
        mainHandler.removeCallbacksAndMessages(null);
        cameraHandler.removeCallbacksAndMessages(null);
        cameraThread.quit();
        cameraHandler = null;
        cameraThread = null;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 100, the one passed to onPermissionRequest, is handled. A grant calls
        // openCamera directly and relies on the thread and manager that startCamera already set
        // up. A denial sizes the views but leaves the placeholder visible.
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
                if (listener != null) {
                    listener.onCameraStateChanged(true);
                }
            } else {
                updateLayout();
                if (listener != null) {
                    listener.onCameraStateChanged(false);
                }
            }
        }
    }

    /**
     * The configured width is the narrow side and width × 1.4347826 is the wide side, and
     * chooseSize is asked for that wide × narrow size. Example: a width of 100 asks for 143×100,
     * and a chosen 160×120 makes the views 120 wide and 160 tall.
     */
    public void updateLayout() {
        int width = context.getResources().getDimensionPixelSize(R.dimen.redmagic_call_preview_width);
        // A zero dimension means the width is taken from the view's measured width after layout,
        // via post. That path resizes only the preview view and applies no translation.
        if (width == 0) {
            previewView.post(new Runnable() {
                @Override
                public void run() {
                    int narrowWidth = previewView.getMeasuredWidth();
                    int wideWidth = (int) (narrowWidth * 1.4347826f);
                    previewSize = chooseSize(wideWidth, narrowWidth);
                    ViewGroup.LayoutParams params = previewView.getLayoutParams();
                    params.width = previewSize.getHeight();
                    params.height = previewSize.getWidth();
                    previewView.setLayoutParams(params);
                }
            });
        } else {
            int wideWidth = (int) (width * 1.4347826f);
            previewSize = chooseSize(wideWidth, width);
            ViewGroup.LayoutParams params = previewView.getLayoutParams();
            params.width = previewSize.getHeight();
            params.height = previewSize.getWidth();
            previewView.setLayoutParams(params);
            if (!previewView.isMoveable()) {
                // A view that can't be moved is shifted right by the amount it grew. For example,
                // a chosen height of 120 with a width of 100 moves it 20 px.
                previewView.setTranslationX(previewSize.getHeight() - width);
            }
            ViewGroup.LayoutParams placeholderParams = placeholderView.getLayoutParams();
            placeholderParams.width = previewSize.getHeight();
            placeholderParams.height = previewSize.getWidth();
            placeholderView.setLayoutParams(placeholderParams);
            if (!previewView.isMoveable()) {
                placeholderView.setTranslationX(previewSize.getHeight() - width);
            }
        }
    }

    // Among output sizes at least as tall as requested, picks the one closest in width.
    private Size chooseSize(int width, int height) {
        // If no output size is tall enough or the lookup throws, the requested size itself is
        // returned.
        int chosenWidth = width;
        int chosenHeight = height;
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            List<Size> sizes = Arrays.asList(map.getOutputSizes(SurfaceTexture.class));
            Collections.sort(sizes, new Comparator<Size>() {
                public int compareHeights(Size lhs, Size rhs) {
                    return lhs.getHeight() - rhs.getHeight();
                }

                @Override
                public int compare(Size o1, Size o2) {
                    return compareHeights(o1, o2);
                }
            });
            // Sizes are visited from tallest to shortest, and the <= comparison keeps the later of
            // equally close widths, so ties go to the shorter size. Example: for 143×100 with
            // 1920×1080, 176×144 and 160×120, the width gaps are 1777, 33 and 17, so 160×120 is
            // chosen.
            Collections.reverse(sizes);
            float widthDiff = Float.MAX_VALUE;
            for (Size size : sizes) {
                if (height <= size.getHeight()) {
                    float w = Math.abs(width - size.getWidth());
                    if (w <= widthDiff) {
                        widthDiff = w;
                        chosenWidth = size.getWidth();
                        chosenHeight = size.getHeight();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new Size(chosenWidth, chosenHeight);
    }
}

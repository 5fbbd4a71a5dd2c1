// Replacement for the code-scanner library's scanner (renamed b_2 in the first commit): it opens the
// camera (android.hardware.Camera), shows its preview in the CodeScannerView, decodes the preview
// frames (NV21: the luminance plane first) with the zxing core on its own thread and hands the first
// code found to the DecodeCallback on the main thread; errors go to the ErrorCallback.
package com.budiyev.android.codescanner;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.WindowManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CodeScanner implements Camera.PreviewCallback {
    public static final int CAMERA_BACK = -1;
    public static final int CAMERA_FRONT = -2;
    public static final List<BarcodeFormat> ALL_FORMATS = Arrays.asList(BarcodeFormat.values());

    private final Context context;
    private final CodeScannerView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private int cameraId = CAMERA_BACK;
    private List<BarcodeFormat> formats = ALL_FORMATS;
    private boolean autoFocus, touchFocus, flash;
    private DecodeCallback decodeCallback;
    private ErrorCallback errorCallback;
    private Camera camera;
    private ExecutorService decoder;
    private int width, height;
    private volatile boolean busy, found;

    public CodeScanner(Context context, CodeScannerView view) {
        this.context = context;
        this.view = view;
        view.scanner = this;
    }

    public void setCamera(int camera) { this.cameraId = camera; }
    public void setFormats(List<BarcodeFormat> formats) { this.formats = formats; }
    public void setAutoFocusEnabled(boolean enabled) { this.autoFocus = enabled; }
    public void setTouchFocusEnabled(boolean enabled) { this.touchFocus = enabled; }
    public void setDecodeCallback(DecodeCallback callback) { this.decodeCallback = callback; }
    public void setErrorCallback(ErrorCallback callback) { this.errorCallback = callback; }
    public boolean isFlashEnabled() { return flash; }

    public void setFlashEnabled(boolean enabled) {
        flash = enabled;
        if (camera != null) {
            try {
                Camera.Parameters p = camera.getParameters();
                applyFlash(p);
                camera.setParameters(p);
            } catch (RuntimeException e) {
                report(e);
            }
        }
    }

    /** Opens the camera and starts decoding its preview; again after a code was found. */
    public void startPreview() {
        found = false;
        if (camera != null) return;
        try {
            int id = findCamera();
            if (id < 0) throw new IllegalStateException("no camera on this device");
            camera = Camera.open(id);
            Camera.Parameters p = camera.getParameters();
            List<String> modes = p.getSupportedFocusModes();
            if (autoFocus && modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            applyFlash(p);
            camera.setParameters(p);
            width = p.getPreviewSize().width;
            height = p.getPreviewSize().height;
            camera.setDisplayOrientation(displayOrientation(id));
            camera.setPreviewCallback(this);
            decoder = Executors.newSingleThreadExecutor();
            showPreview();
        } catch (Exception e) {
            releaseResources();
            report(e);
        }
    }

    public void releaseResources() {
        if (decoder != null) decoder.shutdownNow();
        decoder = null;
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
        }
        camera = null;
    }

    void showPreview() {
        if (camera == null || view.surface == null) return;
        try {
            camera.setPreviewDisplay(view.surface);
            camera.startPreview();
        } catch (Exception e) {
            report(e);
        }
    }

    void hidePreview() {
        if (camera != null) camera.stopPreview();
    }

    void focus() {
        if (!touchFocus || camera == null) return;
        try {
            camera.cancelAutoFocus();
            camera.autoFocus(null);
        } catch (RuntimeException e) {
            report(e);
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera source) {
        final ExecutorService thread = decoder;
        if (busy || found || thread == null || data == null || data.length < width * height) return;
        busy = true;
        final int w = width, h = height;
        thread.execute(() -> {
            try {
                MultiFormatReader reader = new MultiFormatReader();
                reader.setHints(Collections.singletonMap(DecodeHintType.POSSIBLE_FORMATS, formats));
                // The whole preview frame is decoded here, while the library decodes only the area
                // under the view's frame.
                Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                        new PlanarYUVLuminanceSource(data, w, h, 0, 0, w, h, false))));
                // Only decoding stops here and the preview keeps running, whereas the library's
                // default single scan mode stops the preview once a code is found.
                found = true;
                // The callback runs on the main thread here, unlike the library, which calls
                // DecodeCallback on a background thread.
                main.post(() -> {
                    if (decodeCallback != null) decodeCallback.onDecoded(result);
                });
            } catch (ReaderException e) {
                // no code in this frame
            } catch (RuntimeException e) {
                report(e);
            } finally {
                busy = false;
            }
        });
    }

    private int findCamera() {
        int facing = cameraId == CAMERA_FRONT ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            if (cameraId == i) return i;
            Camera.getCameraInfo(i, info);
            if (cameraId < 0 && info.facing == facing) return i;
        }
        return -1;
    }

    private int displayOrientation(int id) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180 : rotation == Surface.ROTATION_270 ? 270 : 0;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) return (360 - (info.orientation + degrees) % 360) % 360;
        return (info.orientation - degrees + 360) % 360;
    }

    private void applyFlash(Camera.Parameters p) {
        String mode = flash ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        List<String> modes = p.getSupportedFlashModes();
        if (modes != null && modes.contains(mode)) p.setFlashMode(mode);
    }

    private void report(final Exception e) {
        // ErrorCallback also runs on the main thread here, while the library calls it on a
        // background thread.
        main.post(() -> {
            if (errorCallback != null) errorCallback.onError(e);
        });
    }
}

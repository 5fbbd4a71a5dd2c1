// Stand-in for the code-scanner library's scanner (renamed b_2 in the first commit), which drives
// the camera and decodes its frames with zxing. A camera is a device this host does not have:
// the settings are kept, and starting the preview reports the missing camera to the error callback.
package com.budiyev.android.codescanner;

import android.content.Context;

import com.google.zxing.BarcodeFormat;

import java.util.Arrays;
import java.util.List;

public final class CodeScanner {
    public static final int CAMERA_BACK = -1;
    public static final List<BarcodeFormat> ALL_FORMATS = Arrays.asList(BarcodeFormat.values());

    private final CodeScannerView view;
    private int camera = CAMERA_BACK;
    private List<BarcodeFormat> formats = ALL_FORMATS;
    private boolean autoFocus, touchFocus, flash;
    private DecodeCallback decodeCallback;
    private ErrorCallback errorCallback;

    public CodeScanner(Context context, CodeScannerView view) {
        this.view = view;
    }

    public void setCamera(int camera) { this.camera = camera; }
    public void setFormats(List<BarcodeFormat> formats) { this.formats = formats; }
    public void setAutoFocusEnabled(boolean enabled) { this.autoFocus = enabled; }
    public void setTouchFocusEnabled(boolean enabled) { this.touchFocus = enabled; }
    public void setDecodeCallback(DecodeCallback callback) { this.decodeCallback = callback; }
    public void setErrorCallback(ErrorCallback callback) { this.errorCallback = callback; }
    public boolean isFlashEnabled() { return flash; }
    public void setFlashEnabled(boolean enabled) { this.flash = enabled; }

    public void startPreview() {
        if (errorCallback != null)
            errorCallback.onError(new IllegalStateException("no camera on this device"));
    }

    public void releaseResources() {
    }
}

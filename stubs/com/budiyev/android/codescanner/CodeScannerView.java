// Replacement for the code-scanner library's preview view (fragment_scan_qr.xml): a SurfaceView that
// shows the camera preview of its CodeScanner; a touch asks the scanner to focus.
package com.budiyev.android.codescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

/**
 * Shows only the preview, while the library's view also draws a viewfinder frame and mask and
 * offers flash and auto-focus buttons.
 */
public class CodeScannerView extends FrameLayout implements SurfaceHolder.Callback {
    CodeScanner scanner;
    SurfaceHolder surface;

    public CodeScannerView(Context context) {
        this(context, null);
    }

    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        SurfaceView preview = new SurfaceView(context);
        preview.getHolder().addCallback(this);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surface = holder;
        if (scanner != null) scanner.showPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surface = null;
        if (scanner != null) scanner.hidePreview();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (scanner != null && event.getAction() == MotionEvent.ACTION_DOWN) scanner.focus();
        return true;
    }
}

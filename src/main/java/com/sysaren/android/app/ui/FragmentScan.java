/*
 * Shows a QR scanner and turns a scanned invitation link into navigation. onCreateView builds a
 * CodeScanner over the scanner view (back camera, all formats, auto and touch focus, error and
 * decode callbacks), checks for a flash feature, wires the flash button and registers a margin
 * observer and a colour observer. onTick tints the screen, sets the toolbar and starts the preview
 * when this fragment is the primary navigation fragment; onResume calls it when current and
 * onPause releases the camera. A decode result is moved to the UI thread and handled by
 * handleScanResult, which vibrates, leaves the scanner and picks a dialog or the join screen from
 * the bundle the view model returns for the link.
 */
package com.sysaren.android.app.ui;

import app.talk.circle.BackgroundTinter;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.TooltipCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.DecodeCallback;
import com.budiyev.android.codescanner.ErrorCallback;
import com.sysaren.android.app.R;
import com.sysaren.android.app.common.MyApp;

import com.google.zxing.Result;

public class FragmentScan extends Fragment implements View.OnClickListener, MyApp.StateHooks {
    /*
     * Static Template Methods
     */
    static FragmentScan newInstance() {
        return new FragmentScan();
    }

    /*
     * Overriden Fragment Methods
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater0, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater0.inflate(R.layout.fragment_scan_qr, container, false);

        // Without the activity instance no scanner or flash button is set up, though observers are
        // still registered below.
        Context ctx = ActivityMain.getInstance();
        if (ctx != null) {
            // A failure while building the scanner or checking features is only logged, which
            // skips the flash check and leaves flashAvailable at its previous value.
            try {
                CodeScannerView scannerView = rootView.findViewById(R.id.scanner_view);
                // The scanner field is reset in onDestroyView, so it is built for each new view
                // of this instance.
                if (scanner == null && scannerView != null) {
                    scanner = new CodeScanner(ctx, scannerView);
                    scanner.setCamera(CodeScanner.CAMERA_BACK);
                    scanner.setFormats(CodeScanner.ALL_FORMATS);
                    scanner.setAutoFocusEnabled(true);
                    scanner.setTouchFocusEnabled(true);
                    scanner.setErrorCallback(new ErrorLogger());
                    scanner.setDecodeCallback(new ResultHandler());
                }
                // check flash:
                PackageManager pm = ctx.getPackageManager();
                boolean baseFlash = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
                flashAvailable = baseFlash;
            } catch (Throwable th) {
                MyApp.logError("SttFrScan", th);
            }
            flashButton = rootView.findViewById(R.id.btn_flash);
            if (flashButton != null) {
                flashButton.setOnClickListener(this);
                // updateFlashIcon has no effect here if the scanner could not be built.
                flashButton.setEnabled(flashAvailable);
                TooltipCompat.setTooltipText(flashButton, ctx.getString(R.string.tip_flash));
                updateFlashIcon();
            }
        }


        // subscribe to the view model updates:
        SttViewModel ctx0 = SttViewModel.getInstance();
        if (ctx0 != null) {
            ctx0.getRectLive().observe(getViewLifecycleOwner(), new MarginObserver());
            // Colour changes trigger a refresh, and inset changes move the flash button.
            ctx0.getColorLive().observe(getViewLifecycleOwner(), new StateObserver());
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        scanner = null;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void onTick() {
        ActivityMain aty = ActivityMain.getInstance();
        SttViewModel ctx0 = SttViewModel.getInstance();
        if (aty == null || ctx0 == null) {
            return;
        }
        Resources res = aty.getResources();

        int fontCol = res.getColor(ctx0.getCurrentColor());
        rootView.setBackground(BackgroundTinter.tintedBackground(aty, fontCol));
        aty.refreshToolbarColor(true);
        ActionBar bar = aty.getSupportActionBar();
        if (bar != null) {
            bar.setTitle(R.string.cap_scan_qr);
            bar.setSubtitle(null);
        }

        // Both conditions are needed to start the preview: a scanner built for the current view
        // and this fragment type as the primary navigation fragment.
        if (scanner != null && aty.getSupportFragmentManager().getPrimaryNavigationFragment() instanceof FragmentScan) {
            scanner.startPreview();
        }
    }

    @Override
    public void onPause() {
        if (scanner != null) {
            // The camera is released on pause; onResume calls onTick again, which restarts the
            // preview.
            scanner.releaseResources();
        }
        super.onPause();
    }

    @Override
    public void onClick(View view0) {
        ActivityMain aty = (ActivityMain) getActivity();
        SttViewModel ctx0 = SttViewModel.getInstance();
        if (ctx0 == null || aty == null) { // destroyed
            return;
        }
        int iid = view0.getId();
        if (iid == R.id.btn_flash) {
            if (scanner != null) {
                // Toggles from the scanner's own flash state, then redraws the icon from that
                // state.
                boolean isOn = !scanner.isFlashEnabled();
                scanner.setFlashEnabled(isOn);
                updateFlashIcon();
            }
        }
    }

    @Override
    public void onResume() {
        ActivityMain main = ActivityMain.getInstance();
        // Refreshes before super.onResume, and only when a FragmentScan is the activity's current
        // fragment.
        if (main != null && main.getCurrentFragment() instanceof FragmentScan) {
            onTick();
        }
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /*
     * Fields
     */
    View rootView = null;
    ImageButton flashButton = null;
    boolean flashAvailable = false;
    /**
     * Rebuilt for each view and released on pause; null when no view exists.
     */
    private CodeScanner scanner = null;

    /*
     * Observers
     */
    class MarginObserver implements Observer {
        @Override
        public void onChanged(Object value) {
            updateMargins((Rect) value);
        }

        /**
         * The posted task reads the latest rectangle from the view model, so the rectangle passed
         * in only triggers it. Example: left inset 24, right inset 0 and a margin of 16 give
         * margins 40,16,16,16.
         */
        public void updateMargins(Rect rect) {
            View v = rootView;
            if (v != null) {
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        SttViewModel ctx0 = SttViewModel.getInstance();
                        AppCompatActivity act = ActivityMain.getInstance();
                        if (ctx0 != null && act != null && flashButton != null) {
                            Rect rect = (Rect) ctx0.getRectLive().getValue();
                            if (rect == null) {
                                return;
                            }
                            int mgL = (int) act.getResources().getDimension(R.dimen.fragmentStartSideMargin);
                            int mgT = mgL;
                            int mgR = mgL;
                            int mgB = mgL;

                            // keep the flash button clear of the side insets:
                            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) flashButton.getLayoutParams();
                            lp.setMargins(rect.left + mgL, mgT, rect.right + mgR, mgB);
                            flashButton.setLayoutParams(lp);
                        }
                    }
                });
            }
        }
    }

    class StateObserver implements Observer {
        @Override
        public void onChanged(Object value) {
            refreshIfCurrent((Integer) value);
        }

        public void refreshIfCurrent(Integer ignoredValue) {
            ActivityMain main = ActivityMain.getInstance();
            // The check is by type, so any FragmentScan being current refreshes this instance.
            if (main != null && main.getCurrentFragment() instanceof FragmentScan) {
                onTick();
            }
        }
    }

    void updateFlashIcon() {
        if (scanner != null && flashButton != null) {
            boolean isOn = scanner.isFlashEnabled();
            // The icon always shows the scanner's actual flash state, not the requested one.
            flashButton.setImageResource(isOn ? R.drawable.ic_flash : R.drawable.ic_flash_off);
        }
    }

    static class ResultHandler implements DecodeCallback {
        @Override
        public void onDecoded(final Result result) {
            // Results are dropped when no activity exists; otherwise handling moves to the UI
            // thread with runOnUiThread.
            Activity activity = ActivityMain.getInstance();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleScanResult(result.getText());
                }
            });
        }
    }

    static void handleScanResult(String rawText) {
        SttViewModel ctx = SttViewModel.getInstance();
        ActivityMain main = ActivityMain.getInstance();
        if (main == null || ctx == null) {
            return;
        }
        // A short 60 ms vibration confirms the scan before any navigation.
        Object vi = MyApp.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
        if (vi != null) {
            ((Vibrator) vi).vibrate(60);
        }
        // The scanner screen is left first, so the dialog chosen below opens over the previous
        // screen.
        main.onBackPressed(); // go back from scanner

        try {
            // resolve the invitation from the scanned link:
            String instId = MyApp.extractDeepLinkId(rawText);
            if (instId != null) {
                Bundle bundle = ctx.getCoreBundle(instId);
                if (bundle != null) {
                    String name = bundle.getString("Name", "");
                    int localId = bundle.getInt("Id", 0);
                    long imported = bundle.getLong("InvitedTs", 0);
                    // 172800000 ms is 48 hours, so a non-zero InvitedTs older than that is
                    // rejected; a zero timestamp skips this check.
                    if (imported > 0 && System.currentTimeMillis() - imported > 172800000L) {
                        main.navigateTo("DlgInvitationBad");
                    } else if (localId > 0) {
                        // update existing:
                        Bundle params = new Bundle();
                        params.putString("PARAM1", name);
                        SttViewModel.ChannelItem item = ctx.getChannel(localId);

                        // Short-circuit order means the option is only written when the channel
                        // exists and is not secured; any of the three failures shows the
                        // old-invitation dialog with the name as PARAM1.
                        if (item == null || item.secured || !item.setChannelLongOption("InvitedTs", imported)) {
                            main.navigateWithBundle("DlgInvitationOld", params);
                        } else {
                            main.navigateWithBundle("DlgInfoUpdated", params);
                        }
                    } else if (!name.isEmpty()) {
                        // propose joining:
                        boolean isPremium = bundle.getBoolean("Premium", false);
                        // Premium invitations bypass the group limit, and the limit option
                        // defaults to true when unset.
                        if (!isPremium && !ctx.loadOptionBool("ParamCanHaveMoreGroups", true)) {
                            main.navigateTo("DlgGroupsLimit");
                        } else {
                            main.navigateWithBundle("Join", bundle);
                        }
                    } else {
                        // Neither a local id nor a name means the bundle cannot be used.
                        main.navigateTo("DlgInvitationBad");
                    }
                }
            } else {
                main.navigateTo("DlgNoInvitation");
            }
        } catch (Throwable th) {
            main.navigateTo("DlgNoInvitation");
        }
    }

    static class ErrorLogger implements ErrorCallback {
        @Override
        public void onError(Throwable throwable) {
            // Uses the same log tag as the setup failures in onCreateView.
            MyApp.logError("SttFrScan", throwable);
        }
    }
}

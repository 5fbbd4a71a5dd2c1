/*
 * Builds the About screen by inflating its layout, wiring the copy and premium buttons, and
 * subscribing three observers to SttViewModel live data for the life of the view. Inset changes
 * repad the root and the sheet. Color and state changes both lead to onTick, which retints the
 * background and toolbar, sets the title, and fills in the version line and the client ID. onClick
 * either copies that ID to the clipboard or hands the click to ActivityMain. rootView is shared by
 * all of these paths, and onTick reads it without a null check.
 */
package com.sysaren.android.app.ui;

import app.talk.circle.BackgroundTinter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.TooltipCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.sysaren.android.app.R;
import com.sysaren.android.app.common.MyApp;

public class FragmentAbout extends Fragment implements View.OnClickListener, MyApp.StateHooks {
    /**
     * Set in onCreateView and set back to null in onDestroyView. PaddingObserver checks it before
     * use.
     */
    View rootView = null;
    View sheetView = null;

    /**
     * Creates the fragment with no arguments bundle, so it relies on no saved arguments.
     */
    static FragmentAbout newInstance() {
        FragmentAbout fragment = new FragmentAbout();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the framework calls onCreateOptionsMenu, which only defers to the superclass.
        setHasOptionsMenu(true);
    }

    @Override
    // Related to menu
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,  @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_about, container, false);
        sheetView = rootView.findViewById(R.id.sheet);

        SttViewModel sttVM = SttViewModel.getInstance();
        ActivityMain mainActivity = (ActivityMain) getActivity();
        // If the activity or the view model is null, the bare layout is returned with no listeners
        // or observers attached.
        if (mainActivity != null && sttVM != null) {

            Resources resources = mainActivity.getResources();
            Button premiumBtn = (Button) rootView.findViewById(R.id.premium_btn);
            if (premiumBtn != null) premiumBtn.setOnClickListener(this);

            ImageButton buttonCopy = rootView.findViewById(R.id.btn_copy);
            if (buttonCopy != null) {
                TooltipCompat.setTooltipText(buttonCopy, resources.getString(R.string.tip_copy_app_id));
                buttonCopy.setOnClickListener(this);
            }

            TextView agreeText = (TextView) rootView.findViewById(R.id.agree_text);
            ActivityMain.applyAccentLinks(agreeText);
            TextView webSiteText = (TextView) rootView.findViewById(R.id.go2site_text);
            ActivityMain.applyAccentLinks(webSiteText);
            TextView emailText = (TextView) rootView.findViewById(R.id.email_text);
            ActivityMain.applyAccentLinks(emailText);

            // Each observer is bound to the view lifecycle, so it stops receiving updates after
            // onDestroyView. Observers registered by a later onCreateView therefore do not pile up
            // on old ones.
            sttVM.getRectLive().observe(getViewLifecycleOwner(), new PaddingObserver());

            sttVM.getColorLive().observe(getViewLifecycleOwner(), new PremiumObserver());

            sttVM.getStateLive().observe(getViewLifecycleOwner(), new StateObserver());
        }
        return rootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
    }


    /**
     * A raw Observer, so the value arrives as Object and is cast to Rect; a value of any other
     * type would throw ClassCastException.
     */
    class PaddingObserver implements Observer {
        @Override
        public void onChanged(@Nullable Object stateObserver) {
            applyPadding((Rect) stateObserver);
        }

        public void applyPadding(Rect rect) {
            View view = FragmentAbout.this.rootView;
            if (view != null && rect != null) {
                // Side insets go to the root, the bottom inset to the sheet
                view.setPadding(rect.left, 0, rect.right, 0);
                // For example, with a 16px margin and rect.bottom of 48, the sheet gets 16 on
                // three sides and 64 at the bottom. The root view only takes the left and right
                // insets.
                int padding = (int) FragmentAbout.this.getResources().getDimension(R.dimen.fragmentStartSideMargin);
                FragmentAbout.this.sheetView.setPadding(padding, padding, padding, rect.bottom + padding);
            }
        }
    }


    class PremiumObserver implements Observer {
        @Override
        public void onChanged(@Nullable Object stateObserver) {
            refreshIfShowing((Integer) stateObserver);
        }

        /**
         * Refreshes only while ActivityMain reports an About fragment as current. onTick reads the
         * current color from the view model itself rather than from the passed value.
         */
        public void refreshIfShowing(Integer color) {
            ActivityMain mainActivity = ActivityMain.getInstance();
            if (mainActivity != null) {
                Fragment fragmentCurrent = mainActivity.getCurrentFragment();
                if (fragmentCurrent instanceof FragmentAbout) {
                    onTick();
                }
            }
        }
    }


    class StateObserver implements Observer {
        @Override
        public void onChanged(@Nullable Object stateObserver) {
            refreshIfAttached((Integer) stateObserver);
        }

        /**
         * Unlike PremiumObserver, this refreshes whenever an ActivityMain instance exists,
         * whichever fragment is showing.
         */
        public void refreshIfAttached(Integer stateObserver) {
            ActivityMain mainActivity = ActivityMain.getInstance();
            if (mainActivity != null) {
                onTick();
            }
        }
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }


    @Override
    public boolean isReady() {
        return false;
    }


    @Override
    public void onTick() {
        ActivityMain mainActivity = ActivityMain.getInstance();
        SttViewModel sttVM = SttViewModel.getInstance();
        if (mainActivity != null && sttVM != null) {

            // getCurrentColor yields a color resource ID, which is resolved to an ARGB value here
            // before tinting.
            int color = mainActivity.getResources().getColor(sttVM.getCurrentColor());
            rootView.setBackground(BackgroundTinter.createBackground(mainActivity, color));
            mainActivity.refreshToolbarColor(true);

            ActionBar toolBar = mainActivity.getSupportActionBar();
            if (toolBar != null) {
                toolBar.setTitle(R.string.cap_about_app);
                toolBar.setSubtitle(null);
                // The Up arrow is hidden only when the back stack is empty; otherwise its state is
                // left unchanged.
                if (mainActivity.getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    toolBar.setDisplayHomeAsUpEnabled(false);
                }
            }

            TextView version = (TextView) rootView.findViewById(R.id.version);
            if (version != null) {
                String strPlus = "";
                // Flag four takes precedence, then one, then two. If both four and one are set,
                // the trial text is shown. With no flag set the suffix stays empty.
                if (sttVM.hasFlagFour()) strPlus = getString(R.string.str_premium_trial);
                else if (sttVM.hasFlagOne()) strPlus = getString(R.string.str_premium_plus);
                else if (sttVM.hasFlagTwo()) strPlus = getString(R.string.str_premium_subs);

                // The version string and the suffix fill the format string's two arguments, and
                // the result is parsed as HTML.
                version.setText(Html.fromHtml(getString(R.string.str_app_ver,  "1.14.15", strPlus)));
            }

            TextView setHint = (TextView) rootView.findViewById(R.id.id_placeholder);
            if (setHint != null) {
                // This is the same option value that the copy button puts on the clipboard.
                setHint.setText(sttVM.getOptionString("ParamClientGuid"));
            }
        }
    }

    @Override
    // View.OnClickListener
    public void onClick(View view) {
        ActivityMain mainActivity = (ActivityMain) getActivity();
        SttViewModel sttVM = SttViewModel.getInstance();
        if (sttVM != null && mainActivity != null) {

            Resources resources = mainActivity.getResources();
            int viewId = view.getId();
            // Any exception in this block, such as a null clipboard service, is logged, and
            // neither the toast nor the status change happens.
            if (viewId == R.id.btn_copy) {    // Copy App ID
                try {
                    String copiedMessage = "SysaRen App ID: " + sttVM.getOptionString("ParamClientGuid") + "\n";
                    ClipboardManager clipboard = (ClipboardManager)mainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("SysaRen App ID", copiedMessage);
                    clipboard.setPrimaryClip(clip);
                    mainActivity.showToast(resources.getString(R.string.txt_app_id_copied));
                    sttVM.setChannelStatus(3);
                }
                catch (Exception ignore) {
                    MyApp.logError("SttFrAbout", ignore);
                }
            }
            else {  // Let main handle the rest
                // Every other view ID, including the premium button, goes to handleMenuAction with
                // both extra arguments set to zero.
                mainActivity.handleMenuAction(viewId, 0,0);
            }
        }
    }       // onClick

}

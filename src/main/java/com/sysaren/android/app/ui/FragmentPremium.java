/*
 * Shows the premium purchase screen. onCreateView inflates the layout and registers four observers
 * on the shared SttViewModel: three of them call onTick when a FragmentPremium is the activity's
 * current fragment, and the fourth pads the root and sheet views from the insets rectangle. onTick
 * rebuilds the whole screen on every call from the skip settings, the channel info and the two
 * flags: toolbar, tint, header colours, subscription radio buttons and status line, the one-time
 * purchase block, and which groups are shown. Button clicks go to the activity's menu handler,
 * while radio clicks store a plan key in the view model, which onTick reads back for free users.
 * rootView is null after onDestroyView, and onTick does nothing then.
 */
package com.sysaren.android.app.ui;

import app.talk.circle.BackgroundTinter;

import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.sysaren.android.app.R;
import com.sysaren.android.app.common.MyApp;

import org.json.JSONObject;

public class FragmentPremium extends Fragment implements View.OnClickListener, MyApp.StateHooks {
    /*
     * Static Template Methods
     */
    static FragmentPremium newInstance() {
        return new FragmentPremium();
    }

    /*
     * Overriden Fragment Methods
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Observers are bound to the view lifecycle owner, so they stop with this view and are added
     * again for each new view; if no SttViewModel instance exists, no updates are registered.
     */
    @Override
    public View onCreateView(LayoutInflater inflater0, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater0.inflate(R.layout.fragment_premium, container, false);
        sheetView = rootView.findViewById(R.id.sheet);

        // subscribe to the view model updates:
        SttViewModel ctx = SttViewModel.getInstance();
        if (ctx != null) {
            ctx.getRectLive().observe(getViewLifecycleOwner(), new InsetsObserver());
            ctx.getStateLive().observe(getViewLifecycleOwner(), new PlanObserver());
            ctx.getSkipLive().observe(getViewLifecycleOwner(), new PremiumInfoObserver());
            ctx.getColorLive().observe(getViewLifecycleOwner(), new PlusObserver());
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing rootView makes onTick and applyPadding do nothing until the next onCreateView.
        rootView = null;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void onTick() {
        if (rootView == null) { // destroyed
            return;
        }
        ActivityMain aty = (ActivityMain) getActivity();
        SttViewModel ctx = SttViewModel.getInstance();
        if (aty == null || ctx == null) {
            return;
        }

        // Without skip settings nothing is rebuilt, not even the toolbar.
        SttViewModel.SkipSettings cfg = (SttViewModel.SkipSettings) ctx.getSkipLive().getValue();
        if (cfg == null) {
            return;
        }
        Resources res = aty.getResources();
        aty.refreshToolbarColor(true);

        ActionBar bar = aty.getSupportActionBar();
        if (bar != null) {
            bar.setTitle(R.string.cap_premium);
            bar.setSubtitle(null);
            // The Up arrow is only switched off when the back stack is empty; otherwise it is left
            // as it is.
            if (aty.getSupportFragmentManager().getBackStackEntryCount() == 0) {
                bar.setDisplayHomeAsUpEnabled(false);
            }
        }

        int fontCol = res.getColor(ctx.getCurrentColor());
        rootView.setBackground(BackgroundTinter.tintedBackground(aty, fontCol));

        // Buy buttons need both codes and a stored session timestamp above zero; billingAvailable
        // alone decides whether the unavailable group shows.
        boolean billingAvailable = cfg.productCode != null && cfg.planCode != null;
        long session = ctx.loadOptionLong("ParamLastServerSessionTs", true);
        boolean hasSession = session > 0;
        long theTime = 0;
        boolean showSubs, showUnsubscribe, showPlus;
        String line2subs, line2plus;

        TextView textView = rootView.findViewById(R.id.header_descr);
        if (textView != null) {
            // Subtracting 0x34000000 lowers only the top (alpha) byte, e.g. 0xFF202020 becomes
            // 0xCB202020, so the six headers are drawn slightly translucent in the tint colour.
            textView.setTextColor(fontCol - 0x34000000);
        }
        textView = rootView.findViewById(R.id.header_subs);
        if (textView != null) {
            textView.setTextColor(fontCol - 0x34000000);
        }
        textView = rootView.findViewById(R.id.header_plus);
        if (textView != null) {
            textView.setTextColor(fontCol - 0x34000000);
        }
        textView = rootView.findViewById(R.id.header4);
        if (textView != null) {
            textView.setTextColor(fontCol - 0x34000000);
        }
        textView = rootView.findViewById(R.id.header5);
        if (textView != null) {
            textView.setTextColor(fontCol - 0x34000000);
        }
        textView = rootView.findViewById(R.id.header_questions);
        if (textView != null) {
            textView.setTextColor(fontCol - 0x34000000);
        }

        // An empty key falls to the default case of the switch below and clears the radio
        // selection, unless a branch sets it.
        String planKey = "";
        // Branch order matters: flag two wins over state bit 2, which wins over flag one or bit 4.
        // Only the last, free-user branch leaves line2subs null, and that null enables the radio
        // buttons and shows the subscribe button.
        if (ctx.hasFlagTwo()) {
            JSONObject jo = ctx.getChannelInfo(2);
            int channelStatus;
            if (jo != null) {
                theTime = jo.optLong("expTs", 0);
                // A missing status or a null info object counts as 1, so the state bit 0x10
                // decides the text, and a missing expiry formats time 0.
                channelStatus = jo.optInt("status", 1);
                planKey = jo.optString("plan", "");
            } else {
                channelStatus = 1;
            }
            if (channelStatus == 2) /* canceled */ {
                line2subs = res.getString(R.string.txt_premium_subs_canceled, MyApp.formatDateTimeShort(aty, theTime));
                showUnsubscribe = false;
            } else if ((cfg.state & 0x10) == 0) {
                line2subs = res.getString(R.string.txt_premium_subs_active, MyApp.formatDateTimeShort(aty, theTime));
                showUnsubscribe = true;
            } else {
                line2subs = res.getString(R.string.txt_premium_subs_cancel_requested);
                showUnsubscribe = false;
            }
            showSubs = true;
        } else if ((cfg.state & 2) != 0) {
            line2subs = res.getString(R.string.txt_premium_subs_ack);
            showSubs = true;
            showUnsubscribe = false;
        } else if (ctx.hasFlagOne() || (cfg.state & 4) != 0) {
            line2subs = res.getString(R.string.txt_premium_subs_while_plus);

            showSubs = true;
            showUnsubscribe = false;
        } else { /* free user */
            line2subs = null;
            showSubs = false;
            showUnsubscribe = false;
            // For free users the selection is restored from the key that onClick stored.
            planKey = ctx.getBaseScreen();
        }

        RadioButton control = rootView.findViewById(R.id.price1m);
        if (control != null) {
            control.setText(Html.fromHtml(res.getString(R.string.txt_premium_price1m, cfg.getPlanCodeHtml())));
            control.setOnClickListener(this);
            control.setEnabled(line2subs == null);
        }
        control = rootView.findViewById(R.id.price3m);
        if (control != null) {
            String k = cfg.getPlanCode3Html();
            control.setText(Html.fromHtml(res.getString(R.string.txt_premium_price3m, k)));
            control.setOnClickListener(this);
            control.setEnabled(line2subs == null);
            // A plan code of "?" hides that option; the one-month button is never hidden here.
            control.setVisibility(k.equals("?") ? View.GONE : View.VISIBLE);
        }
        control = rootView.findViewById(R.id.price6m);
        if (control != null) {
            String k = cfg.getPlanCode6Html();
            control.setText(Html.fromHtml(res.getString(R.string.txt_premium_price6m, k)));
            control.setOnClickListener(this);
            control.setEnabled(line2subs == null);
            control.setVisibility(k.equals("?") ? View.GONE : View.VISIBLE);
        }
        control = rootView.findViewById(R.id.price1y);
        if (control != null) {
            String k = cfg.getPlanCode12Html();
            control.setText(Html.fromHtml(res.getString(R.string.txt_premium_price1y, k)));
            control.setOnClickListener(this);
            control.setEnabled(line2subs == null);
            control.setVisibility(k.equals("?") ? View.GONE : View.VISIBLE);
        }
        RadioGroup group = rootView.findViewById(R.id.rg_subs);
        if (group != null) {
            // Maps the stored key back to a radio id, the reverse of onClick; any other key,
            // including "", clears the check.
            switch (planKey) {
                default:
                    group.clearCheck();
                    break;
                case "base":
                    group.check(R.id.price1m);
                    break;
                case "base3m":
                    group.check(R.id.price3m);
                    break;
                case "base6m":
                    group.check(R.id.price6m);
                    break;
                case "base12m":
                    group.check(R.id.price1y);
                    break;
            }
        }
        TextView lineSubs = rootView.findViewById(R.id.line2_subs);
        if (lineSubs != null) {
            lineSubs.setText(line2subs != null ? Html.fromHtml(line2subs) : null);
            lineSubs.setVisibility(line2subs != null ? View.VISIBLE : View.GONE);
        }
        View button = rootView.findViewById(R.id.btn_subscribe);
        if (button != null) {
            button.setOnClickListener(this);
            // The subscribe button is hidden whenever a status line shows.
            button.setVisibility(line2subs != null ? View.GONE : View.VISIBLE);
            button.setEnabled(billingAvailable && hasSession);
        }
        button = rootView.findViewById(R.id.btn_unsubscribe);
        if (button != null) {
            button.setVisibility(showUnsubscribe ? View.VISIBLE : View.GONE);
            button.setOnClickListener(this);
            // When the activity has premium billing hooks, they receive the unsubscribe button on
            // every tick.
            MyApp.ScreenHooks hooks = aty.premiumBilling;
            if (hooks != null) {
                hooks.onViewTouched(button);
            }
        }
        // Mirrors the subscription chain with the roles swapped: flag one first, then state bit 4,
        // then flag two or bit 2.
        if (ctx.hasFlagOne()) {
            line2plus = res.getString(R.string.txt_premium_plus_active);

            showPlus = true;
        } else if ((cfg.state & 4) != 0) {
            line2plus = res.getString(R.string.txt_premium_plus_ack);

            showPlus = true;
        } else if (ctx.hasFlagTwo() || (cfg.state & 2) != 0) {
            line2plus = res.getString(R.string.txt_premium_plus_while_subs);

            showPlus = true;
        } else {
            line2plus = null;
            showPlus = false;
        }
        TextView pricePlus = rootView.findViewById(R.id.price_plus);
        if (pricePlus != null) {
            pricePlus.setText(Html.fromHtml(res.getString(R.string.txt_premium_price2, cfg.getProductCodeHtml())));
        }
        TextView linePlus = rootView.findViewById(R.id.line2_plus);
        if (linePlus != null) {
            linePlus.setText(line2plus != null ? Html.fromHtml(line2plus) : null);
            linePlus.setVisibility(line2plus != null ? View.VISIBLE : View.GONE);
        }
        button = rootView.findViewById(R.id.btn_purchase);
        if (button != null) {
            button.setOnClickListener(this);
            button.setVisibility(line2plus != null ? View.GONE : View.VISIBLE);
            button.setEnabled(billingAvailable && hasSession);
        }

        // hide the option groups if payments are not available:
        View group1 = rootView.findViewById(R.id.group_subs);
        if (group1 != null) {
            // A group stays visible when billing is unavailable but its status line has something
            // to say; the unavailable group shows exactly when billing is unavailable.
            int hint = billingAvailable || showSubs ? View.VISIBLE : View.GONE;
            group1.setVisibility(hint);
        }
        group1 = rootView.findViewById(R.id.group_plus);
        if (group1 != null) {
            int hint = billingAvailable || showPlus ? View.VISIBLE : View.GONE;
            group1.setVisibility(hint);
        }
        group1 = rootView.findViewById(R.id.group_unavailable);
        if (group1 != null) {
            int hint = billingAvailable ? View.GONE : View.VISIBLE;
            group1.setVisibility(hint);
        }
        TextView textIds = rootView.findViewById(R.id.text_questions);
        if (textIds != null) {
            ActivityMain.applyAccentLinks(textIds);
        }

        // The notes view is only made visible, never hidden again here, and only when the notes
        // string is non-empty.
        if (!TextUtils.isEmpty(res.getString(R.string.txt_purchase_notes))) {
            textView = rootView.findViewById(R.id.text_notes);
            if (textView != null) {
                textView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View view0) {
        // Uses the activity singleton rather than getActivity, so clicks are handled even if this
        // fragment is detached, as long as both instances exist.
        ActivityMain aty = ActivityMain.getInstance();
        SttViewModel ctx = SttViewModel.getInstance();
        if (aty == null || ctx == null) {
            return;
        }
        int iid = view0.getId();
        if (iid == R.id.btn_subscribe || iid == R.id.btn_purchase || iid == R.id.btn_unsubscribe) {
            // All three buttons pass their own view id with two zero arguments.
            aty.handleMenuAction(iid, 0, 0);
        } else if (iid == R.id.price1m) {
            RadioButton radioButton;
            radioButton = (RadioButton) view0;
            // Only the newly checked state is stored; a click that leaves the button unchecked
            // changes nothing.
            if (radioButton.isChecked()) {
                ctx.setBaseScreen("base");
            }
        } else if (iid == R.id.price3m) {
            RadioButton radioButton;
            radioButton = (RadioButton) view0;
            if (radioButton.isChecked()) {
                ctx.setBaseScreen("base3m");
            }
        } else if (iid == R.id.price6m) {
            RadioButton radioButton;
            radioButton = (RadioButton) view0;
            if (radioButton.isChecked()) {
                ctx.setBaseScreen("base6m");
            }
        } else if (iid == R.id.price1y) {
            RadioButton radioButton;
            radioButton = (RadioButton) view0;
            if (radioButton.isChecked()) {
                ctx.setBaseScreen("base12m");
            }
        }
    }

    /*
     * Fields
     */
    View rootView = null;
    /**
     * Padded by InsetsObserver and read by nothing else in this class.
     */
    View sheetView = null;

    /*
     * Observers
     */
    class PlusObserver implements Observer {
        @Override
        public void onChanged(Object value) {
            // The value is ignored; any change only triggers a refresh.
            refreshIfCurrent((Integer) value);
        }

        /**
         * The check is by type, so any FragmentPremium being current triggers onTick on this
         * instance.
         */
        public void refreshIfCurrent(Integer ignoredValue) {
            ActivityMain main = ActivityMain.getInstance();
            if (main != null && main.getCurrentFragment() instanceof FragmentPremium) {
                onTick();
            }
        }
    }

    class PremiumInfoObserver implements Observer {
        @Override
        public void onChanged(Object value) {
            refreshIfCurrent((SttViewModel.SkipSettings) value);
        }

        public void refreshIfCurrent(SttViewModel.SkipSettings ignoredValue) {
            ActivityMain main = ActivityMain.getInstance();
            if (main != null && main.getCurrentFragment() instanceof FragmentPremium) {
                onTick();
            }
        }
    }

    class PlanObserver implements Observer {
        @Override
        public void onChanged(Object value) {
            refreshIfCurrent((Integer) value);
        }

        public void refreshIfCurrent(Integer ignoredValue) {
            ActivityMain main = ActivityMain.getInstance();
            if (main != null && main.getCurrentFragment() instanceof FragmentPremium) {
                onTick();
            }
        }
    }

    class InsetsObserver implements Observer {
        /*
         * Observer Methods
         */
        @Override
        public void onChanged(Object value) {
            applyPadding((Rect) value);
        }

        /*
         * Helper Methods
         */
        public void applyPadding(Rect rect) {
            // Null rectangles are ignored. Example: insets left 10, right 20, bottom 30 with a
            // side margin of 16 give root padding 10,0,20,0 and sheet padding 16,16,16,46.
            if (rootView != null) {
                if (rect != null) {
                    rootView.setPadding(rect.left, 0, rect.right, 0);
                    int side = (int) getResources().getDimension(R.dimen.fragmentStartSideMargin);
                    sheetView.setPadding(side, side, side, rect.bottom + side);
                }
            }
        }
    }
}

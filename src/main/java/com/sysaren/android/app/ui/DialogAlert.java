/*
 * Shows the app's confirmation and notice dialogs from one fragment. A type string in the
 * arguments picks the title, message, optional custom layout and buttons in onCreateDialog, and
 * the same string picks the action run when the positive button is pressed. Instances are built
 * through newInstance, so the arguments carry TYPE plus any CHANNEL_ID, USER_ID, PARAM1, PARAM2 or
 * ACTION_ID values the chosen type reads. When the dialog is shown, onShow takes over the clicks
 * of the positive and neutral buttons and the agreement checkbox, so handlePositiveClick dismisses
 * the dialog itself after its action. Both building and acting read state through the ActivityMain
 * and SttViewModel singletons: onCreateDialog falls back to the parent's dialog and the handlers
 * return early when either is absent.
 */
package com.sysaren.android.app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.text.BidiFormatter;

import com.sysaren.android.app.R;
import com.sysaren.android.app.common.MyApp;
import com.sysaren.android.app.ui.SttViewModel.ChannelItem;
import com.sysaren.android.app.ui.SttViewModel.UserItem;

/**
 * Acts as its own click and show listener, so one object keeps dialogType and routes every
 * intercepted click.
 */
public class DialogAlert extends MyDialogFragment implements View.OnClickListener, DialogInterface.OnShowListener
{
    /**
     * Tag passed with every exception this class logs through MyApp.logError.
     */
    private static final String LOG_FAC = "SttMyDialogAlert";

    /**
     * Copied from the TYPE argument in onCreateDialog and read later by handlePositiveClick and
     * updateButtonState. It stays null until onCreateDialog has passed its activity, model and
     * arguments check.
     */
    private String dialogType;

    /**
     * Public no-argument constructor, which the fragment framework uses when it recreates the
     * fragment. Values arrive only through the arguments set in newInstance, and onCreateDialog
     * fills in dialogType.
     */
    public DialogAlert() { dialogType = null; }

    /**
     * Reached from onClick when the neutral button is pressed. It closes the dialog without
     * running any type action, and only logs any exception instead of throwing it.
     */
    private void handleNegativeClick()
    {
        try {
            // get some objects
            SttViewModel model;
            ActivityMain activity;

            // If either singleton is missing, this returns before reaching dismiss(), so the dialog
            // stays open.
            model = SttViewModel.getInstance();
            activity = ActivityMain.getInstance();

            // check the activity and model
            if (model == null || activity == null)
                return;

            // dismiss this dialog
            dismiss();
        }
        catch (Exception ex) {
            MyApp.logError(LOG_FAC, ex);
        }
    }

    /**
     * Runs the action that matches dialogType, then calls dismiss(). Any exception is only logged, and
     * dismiss() is then skipped.
     */
    private void handlePositiveClick()
    {
        try {
            // get some objects
            Resources res;
            SttViewModel model;
            ActivityMain activity;

            activity = ActivityMain.getInstance();
            model = SttViewModel.getInstance();
            // The arguments hold TYPE and the type-specific values the caller of newInstance put
            // there. A missing key read through getInt yields 0, and through getString yields
            // null.
            Bundle extras = getArguments();

            // check the activity and model
            if (activity == null || model == null || extras == null)
                return;

            // get the resources
            res = activity.getResources();

            // process the action according to type
            switch (dialogType) {
                // A null dialogType makes this switch throw NullPointerException, which the catch
                // only logs. Types with no case here fall through to dismiss() without any action.
                case "DlgPermissionQas":
                    // Passes the CHANNEL_ID argument as the second value of the menu action. With
                    // no such key it is 0.
                    activity.handleMenuAction(R.string.bnr_permissions_qas, extras.getInt("CHANNEL_ID"), 0);
                    break;

                case "DlgDisabledAudio":
                case "DlgDisabledCamera":
                    // Both disabled-permission dialogs lead to the same app info action with no
                    // extra values.
                    activity.handleMenuAction(R.id.action_app_info, 0, 0);
                    break;

                case "DlgLinkedAccountRequired":
                case "DlgLinkedAccountRequiredSync":
                    // The settings sub page opens only while containerRoot is non-null.
                    // Otherwise the click just reaches dismiss().
                    if (activity.containerRoot != null) {
                        // TYPE, PREF_KEY and PREF_TITLE are what the SubSettings destination
                        // receives. The title is resolved here from the activity's resources, so
                        // it travels as text rather than as a resource id.
                        Bundle fragArgs = new Bundle();
                        fragArgs.putInt("TYPE", -98765);
                        fragArgs.putString("PREF_KEY", "OptLinkedAccount");
                        fragArgs.putString("PREF_TITLE", res.getString(R.string.lbl_account_linking));

                        // show the fragment
                        activity.navigateWithBundle("SubSettings", fragArgs);
                    }
                    break;

                case "DlgClearHistory":
                    // currentChannel is declared here without braces, so the later cases share
                    // this one switch-level variable and only assign it; Java does not allow
                    // declaring it again in the same switch block. Each case reads the channel
                    // that is current at click time, not the one the dialog showed when it was
                    // built.
                    ChannelItem currentChannel = model.getCurrentChannel();
                    if (currentChannel != null)
                        currentChannel.refreshFromCore();
                    break;

                case "DlgDeleteMessages":
                    currentChannel = model.getCurrentChannel();
                    if (currentChannel != null)
                        currentChannel.sendSelectedRecords();
                    break;

                case "DlgDeleteGroup":
                    currentChannel = model.getCurrentChannel();
                    if (currentChannel != null)
                        currentChannel.joinChannel();
                    break;

                case "DlgDeleteBtDevice":
                    // The caller must supply PARAM2 for this action, while the title shown in
                    // onCreateDialog is built from PARAM1.
                    model.hasCoreFlag(extras.getString("PARAM2"));
                    break;

                case "DlgDeleteUser":
                    // user, like currentChannel, is declared once here and reassigned by the later
                    // admin and access cases. A missing CHANNEL_ID or USER_ID reads as 0.
                    UserItem user = model.getOrCreateUser(extras.getInt("CHANNEL_ID"),
                                                          extras.getInt("USER_ID"), false);
                    if (user != null)
                       user.markSelected();
                    break;

                case "DlgAdminGrant":
                    // chId and uId are declared here and only reassigned in the three cases below.
                    // Those cases repeat the same lookup and the same four-part check, then each
                    // changes a different user state.
                    int chId = extras.getInt("CHANNEL_ID");
                    int uId = extras.getInt("USER_ID");
                    currentChannel = model.getChannel(chId);
                    user = model.getOrCreateUser(chId, uId, false);
                    // The change is applied only when the channel exists, is secured, has
                    // selectedFlag set, and the user exists. Otherwise nothing changes, but dismiss()
                    // still runs.
                    if (currentChannel != null && currentChannel.secured && currentChannel.selectedFlag && user != null)
                        user.markEnabled();
                    break;

                case "DlgAdminRevoke":
                    chId = extras.getInt("CHANNEL_ID");
                    uId = extras.getInt("USER_ID");
                    currentChannel = model.getChannel(chId);
                    user = model.getOrCreateUser(chId, uId, false);
                    if (currentChannel != null && currentChannel.secured && currentChannel.selectedFlag && user != null)
                        user.markAvailable();
                    break;

                case "DlgDenyAccess":
                    chId = extras.getInt("CHANNEL_ID");
                    uId = extras.getInt("USER_ID");
                    currentChannel = model.getChannel(chId);
                    user = model.getOrCreateUser(chId, uId, false);
                    if (currentChannel != null && currentChannel.secured && currentChannel.selectedFlag && user != null)
                        user.markLocked();
                    break;

                case "DlgAllowAccess":
                    chId = extras.getInt("CHANNEL_ID");
                    uId = extras.getInt("USER_ID");
                    currentChannel = model.getChannel(chId);
                    user = model.getOrCreateUser(chId, uId, false);
                    if (currentChannel != null && currentChannel.secured && currentChannel.selectedFlag && user != null)
                        user.markVisible();
                    break;

                case "DlgUserAgree":
                    // The model call comes before the menu action, so the action runs with the
                    // model already changed. ACTION_ID, supplied by the caller, picks the menu
                    // action and is 0 if absent. When the layout has the agreement checkbox,
                    // updateButtonState keeps this button enabled only while the box is checked.
                    model.setAutoGainRecording();
                    activity.handleMenuAction(extras.getInt("ACTION_ID"), 0, 0);
                    break;

                case "DlgMembershipAgree":
                    // Same order as DlgUserAgree: first the model change, then the action named by
                    // ACTION_ID.
                    model.enableManualAutoGain();
                    activity.handleMenuAction(extras.getInt("ACTION_ID"), 0, 0);
                    break;

                case "DlgGroupsLimit":
                case "DlgAudioLimit":
                    // Both limit dialogs open the Premium destination; no argument is read.
                    activity.navigateTo("Premium");
                    break;

                case "DlgUnsubscribe":
                    model.resetCore();
                    break;

                case "DlgDeleteHomeNet":
                    // Looks up the channel by CHANNEL_ID rather than taking the current channel.
                    // It passes the raw PARAM1, the same value whose resolved name formed the
                    // dialog title.
                    ChannelItem channel = model.getChannel(extras.getInt("CHANNEL_ID"));
                    if (channel != null)
                        channel.removeHomeNet(extras.getString("PARAM1"));
                    break;
            }

            // dismiss this dialog
            dismiss();
        }
        catch (Exception ex) {
            MyApp.logError(LOG_FAC, ex);
        }
    }

    /**
     * Writes TYPE into the given Bundle, or into a new one when extras is null, so every instance
     * has arguments; a TYPE key already in extras is overwritten. For example,
     * newInstance("DlgDeleteUser", b) with CHANNEL_ID and USER_ID in b lets onCreateDialog name
     * that user and handlePositiveClick act on the same user.
     */
    static DialogAlert newInstance(String dialogType, Bundle extras)
    {
        DialogAlert frag = new DialogAlert();
        if (extras == null)
            extras = new Bundle();

        extras.putString("TYPE", dialogType);
        frag.setArguments(extras);
        return frag;
    }

    /**
     * Builds an AlertDialog whose content is chosen by the TYPE argument. Buttons get null
     * listeners here; onShow later replaces the positive and neutral click handling.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // get some objects
        Resources res;
        AlertDialog dlgObj;

        ActivityMain activity = ActivityMain.getInstance();
        SttViewModel model = SttViewModel.getInstance();
        Bundle extras = getArguments();

        // check the activity, model, and extras
        if (activity == null || model == null || extras == null) {
            // Without the singletons or arguments there is nothing to build from, so the error is
            // logged and the parent's dialog is returned. In that case dialogType stays null and
            // no show listener is attached.
            MyApp.logError(LOG_FAC, new Exception("DLG ALRT 00"));
            return super.onCreateDialog(savedInstanceState);
        }

        // get the extras
        dialogType = extras.getString("TYPE", null);
        // Missing ids read as 0. Only the user, admin and access cases below use them.
        int channelId = extras.getInt("CHANNEL_ID", 0);
        int userId = extras.getInt("USER_ID", 0);

        // get the resources and text formatter
        res = MyApp.getAppResources();
        // unicodeWrap isolates the names inserted into messages. A right-to-left name in a
        // left-to-right sentence, or the reverse, then does not reorder the text around it.
        BidiFormatter tf = BidiFormatter.getInstance();

        // create the alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AppDialogTheme));
        // Cancelable means the dialog can also be closed by cancelling it, for example with the
        // back key, and then none of the click handlers here runs.
        builder.setCancelable(true);

        // add the layout according to type
        switch (dialogType) {
            // Each case sets the title, message and buttons for one type, passing strings through
            // Html.fromHtml so their markup is rendered. A type with no case here gets a dialog
            // without title, message or buttons.
            case "DlgPermissionMic": {
                builder.setTitle(res.getString(R.string.cap_no_permission));
                Spanned text = Html.fromHtml(res.getString(R.string.dlg_permissions_record_audio));
                builder.setMessage(text);
                // Only a positive button is added, so its click still goes through onClick to
                // handlePositiveClick. That method has no case for this type and just dismisses.
                builder.setPositiveButton(R.string.act_got_it, null);
            }
            break;

            case "DlgPermissionCamera": {
                builder.setTitle(res.getString(R.string.cap_no_permission));
                Spanned text = Html.fromHtml(res.getString(R.string.dlg_permissions_camera));
                builder.setMessage(text);
                builder.setPositiveButton(R.string.act_got_it, null);
            }
            break;

            case "DlgPermissionQas": {
                builder.setTitle(res.getString(R.string.cap_no_permission));
                Spanned text = Html.fromHtml(res.getString(R.string.dlg_permissions_qas));
                builder.setMessage(text);
                builder.setPositiveButton(R.string.act_proceed, null);
                // The negative button keeps AlertDialog's default handling and closes the dialog
                // without reaching onClick, because onShow replaces only the positive and neutral
                // listeners.
                builder.setNegativeButton(R.string.act_cancel, null);
            }
            break;

            case "DlgDisabledAudio": {
                builder.setTitle(res.getString(R.string.cap_no_permission));
                Spanned text = Html.fromHtml(res.getString(R.string.dlg_disabled_audio_recording));
                builder.setMessage(text);
                builder.setPositiveButton(R.string.act_settings, null);
                builder.setNegativeButton(R.string.act_close, null);
            }
            break;

            case "DlgDisabledCamera": {
                builder.setTitle(res.getString(R.string.cap_no_permission));
                Spanned text = Html.fromHtml(res.getString(R.string.dlg_disabled_camera));
                builder.setMessage(text);
                builder.setPositiveButton(R.string.act_settings, null);
                builder.setNegativeButton(R.string.act_close, null);
            }
            break;

            case "DlgBadInstallation": {
                builder.setTitle(res.getString(R.string.cap_bad_installation));
                Spanned text = Html.fromHtml(res.getString(R.string.dlg_bad_installation));
                builder.setMessage(text);
                // Notice types like this one have only a negative button, so closing them never
                // runs an action.
                builder.setNegativeButton(R.string.act_close, null);
            }
            break;

            case "DlgNoInvitation": {
                builder.setTitle(res.getString(R.string.cap_no_invitation));
                Spanned text = Html.fromHtml(res.getString(R.string.dlg_no_invitation));
                builder.setMessage(text);
                builder.setNegativeButton(R.string.act_close, null);
            }
            break;

            case "DlgPurchaseInProgress": {
                builder.setTitle(res.getString(R.string.cap_purchase_in_progress));
                Spanned text = Html.fromHtml(res.getString(R.string.dlg_purchase_in_progress));
                builder.setMessage(text);
                builder.setNegativeButton(R.string.act_close, null);
            }
            break;

            case "DlgInvitationBad": {
                builder.setTitle(res.getString(R.string.cap_invitation_bad));
                Spanned text = Html.fromHtml(res.getString(R.string.dlg_invitation_bad));
                builder.setMessage(text);
                builder.setNegativeButton(R.string.act_close, null);
            }
            break;

            case "DlgInvitationOld": {
                // PARAM1 defaults to an empty string and fills the format placeholder of the
                // message.
                String link = extras.getString("PARAM1", "");
                builder.setTitle(res.getString(R.string.cap_invitation_old));
                Spanned text = Html.fromHtml(res.getString(R.string.dlg_invitation_old, link));
                builder.setMessage(text);
                builder.setNegativeButton(R.string.act_close, null);
            }
            break;

            case "DlgInfoUpdated": {
                String groupTag = extras.getString("PARAM1", "");
                builder.setTitle(res.getString(R.string.cap_group_info_updated));
                Spanned text = Html.fromHtml(res.getString(R.string.dlg_group_info_updated, groupTag));
                builder.setMessage(text);
                builder.setNegativeButton(R.string.act_close, null);
            }
            break;

            case "DlgClearHistory": {
                ChannelItem currentChannel = model.getCurrentChannel();
                builder.setTitle(R.string.cap_clear_history);
                // Falls back to an empty tag when no channel is current, so formatting never
                // receives null.
                String text = res.getString(R.string.dlg_clear_history, currentChannel != null ? currentChannel.tag : "");
                builder.setMessage(Html.fromHtml(text));
                builder.setPositiveButton(R.string.act_clear, null);
                builder.setNegativeButton(R.string.act_cancel, null);
            }
            break;

            case "DlgNoSuitableApp": {
                builder.setTitle(res.getString(R.string.cap_no_app));
                Spanned text = Html.fromHtml(res.getString(R.string.dlg_no_app));
                builder.setMessage(text);
                builder.setNegativeButton(R.string.act_close, null);
            }
            break;

            case "DlgGroupsLimit": {
                builder.setTitle(res.getString(R.string.cap_groups_limit));
                Spanned text = Html.fromHtml(res.getString(R.string.dlg_groups_limit));
                builder.setMessage(text);
                builder.setPositiveButton(R.string.act_more_details, null);
                builder.setNegativeButton(R.string.act_close, null);
            }
            break;

            case "DlgAudioLimit": {
                builder.setTitle(R.string.cap_audio_limit);
                Spanned text = Html.fromHtml(res.getString(R.string.dlg_audio_limit));
                builder.setMessage(text);
                builder.setPositiveButton(R.string.act_more_details, null);
                builder.setNegativeButton(R.string.act_close, null);
            }
            break;

            case "DlgDeleteGroup": {
                ChannelItem currentChannel = model.getCurrentChannel();
                builder.setTitle(R.string.cap_group_delete);
                // This type uses a custom layout instead of setMessage, so the message TextView
                // and the two warnings are looked up inside the inflated view. Each lookup is
                // null-checked before use.
                View view = activity.getLayoutInflater().inflate(R.layout.dlg_delete_group, null);
                builder.setView(view);
                if (currentChannel != null) {
                    String text = res.getString(R.string.dlg_group_delete, tf.unicodeWrap(currentChannel.tag));
                    TextView textView = view.findViewById(android.R.id.message);
                    if (textView != null)
                        textView.setText(Html.fromHtml(text));

                    textView = view.findViewById(R.id.dlg_warn1);
                    // The first warning becomes visible only for a secured channel, the second
                    // only when bit 0x2000000 of the channel flags is set. Otherwise both keep the
                    // visibility set in the layout.
                    if (textView != null && currentChannel.secured)
                        textView.setVisibility(View.VISIBLE);

                    textView = view.findViewById(R.id.dlg_warn2);
                    if (textView != null && (currentChannel.flags & 0x2000000) != 0)
                        textView.setVisibility(View.VISIBLE);
                }

                builder.setPositiveButton(R.string.act_delete, null);
                builder.setNegativeButton(R.string.act_cancel, null);
            }
            break;

            case "DlgDeleteMessages": {
                ChannelItem currentChannel = model.getCurrentChannel();
                // The pending count fills the title's placeholder, or 0 when no channel is
                // current.
                builder.setTitle(res.getString(R.string.cap_delete_records, currentChannel != null ? currentChannel.pendingNotices : 0));
                Spanned text = Html.fromHtml(res.getString(R.string.dlg_delete_records));
                builder.setMessage(text);
                builder.setPositiveButton(R.string.act_delete, null);
                builder.setNegativeButton(R.string.act_cancel, null);
            }
            break;

            case "DlgDeleteUser": {
                UserItem user = model.getOrCreateUser(channelId, userId, false);
                builder.setTitle(R.string.cap_user_delete);
                // With no matching user the message names an empty string rather than failing.
                String text = res.getString(R.string.dlg_user_delete, user != null ? user.name : "");
                builder.setMessage(Html.fromHtml(text));
                builder.setPositiveButton(R.string.act_delete, null);
                builder.setNegativeButton(R.string.act_cancel, null);
            }
            break;

            case "DlgDeleteHomeNet": {
                // PARAM1 is resolved to a display name for the title, while handlePositiveClick
                // passes the raw PARAM1 on.
                String text = MyPreference.resolveNetName(extras.getString("PARAM1"));
                builder.setTitle(Html.fromHtml(res.getString(R.string.cap_homenet_remove, tf.unicodeWrap(text))));
                builder.setPositiveButton(R.string.act_remove, null);
                builder.setNegativeButton(R.string.act_cancel, null);
            }
            break;

            case "DlgDeleteBtDevice": {
                String text = extras.getString("PARAM1");
                builder.setTitle(Html.fromHtml(res.getString(R.string.cap_bt_device_remove, tf.unicodeWrap(text))));
                builder.setPositiveButton(R.string.act_remove, null);
                builder.setNegativeButton(R.string.act_cancel, null);
            }
            break;

            case "DlgAdminRevoke": {
                // The four admin and access cases fetch channel and user the same way, but pass
                // them to the format string in different orders. Grant and revoke give the channel
                // then the user; deny and allow give the user then the channel.
                ChannelItem channel = model.getOrCreateChannel(channelId, false);
                UserItem user = model.getOrCreateUser(channelId, userId, false);
                builder.setTitle(R.string.cap_admin_revoke);
                String text = res.getString(R.string.dlg_admin_revoke, channel != null ? channel.tag : "",
                                            user != null ? user.name : "");
                builder.setMessage(Html.fromHtml(text));
                builder.setPositiveButton(R.string.act_proceed, null);
                builder.setNegativeButton(R.string.act_cancel, null);
            }
            break;

            case "DlgDenyAccess": {
                ChannelItem channel = model.getOrCreateChannel(channelId, false);
                UserItem user = model.getOrCreateUser(channelId, userId, false);
                builder.setTitle(R.string.cap_user_deny);
                String text = res.getString(R.string.dlg_user_deny, user != null ? user.name : "",
                                            channel != null ? channel.tag : "");
                builder.setMessage(Html.fromHtml(text));
                builder.setPositiveButton(R.string.act_user_deny, null);
                builder.setNegativeButton(R.string.act_cancel, null);
            }
            break;

            case "DlgAllowAccess": {
                ChannelItem channel = model.getOrCreateChannel(channelId, false);
                UserItem user = model.getOrCreateUser(channelId, userId, false);
                builder.setTitle(R.string.cap_user_allow);
                String text = res.getString(R.string.dlg_user_allow, user != null ? user.name : "",
                                            channel != null ? channel.tag : "");
                builder.setMessage(Html.fromHtml(text));
                builder.setPositiveButton(R.string.act_user_allow, null);
                builder.setNegativeButton(R.string.act_cancel, null);
            }
            break;

            case "DlgAdminGrant": {
                ChannelItem channel = model.getOrCreateChannel(channelId, false);
                UserItem user = model.getOrCreateUser(channelId, userId, false);
                builder.setTitle(R.string.cap_admin_grant);
                String text = res.getString(R.string.dlg_admin_grant, channel != null ? channel.tag : "",
                                            user != null ? user.name : "");
                builder.setMessage(Html.fromHtml(text));
                builder.setPositiveButton(R.string.act_proceed, null);
                builder.setNegativeButton(R.string.act_cancel, null);
            }
            break;

            // No braces here, so text is declared at switch level and the next case assigns it
            // instead of declaring it again.
            case "DlgLinkedAccountRequired":
                builder.setTitle(res.getString(R.string.cap_no_linked_account));
                Spanned text = Html.fromHtml(res.getString(R.string.dlg_acc_linking_required_premium));
                builder.setMessage(text);
                builder.setNegativeButton(R.string.act_cancel, null);
                builder.setPositiveButton(R.string.act_link_account, null);
                break;

            case "DlgLinkedAccountRequiredSync":
                builder.setTitle(res.getString(R.string.cap_no_linked_account));
                text = Html.fromHtml(res.getString(R.string.dlg_acc_linking_required_sync));
                builder.setMessage(text);
                builder.setNegativeButton(R.string.act_cancel, null);
                builder.setPositiveButton(R.string.act_link_account, null);
                break;

            case "DlgPurchaseUnavailable": {
                builder.setTitle(res.getString(R.string.cap_purchase_impossible));
                // Named purDlg because text, declared in the unbraced case above, is still in
                // scope here, and Java forbids redeclaring a local in a nested block.
                Spanned purDlg = Html.fromHtml(res.getString(R.string.dlg_purchase_unavailable));
                builder.setMessage(purDlg);
                builder.setNegativeButton(R.string.act_close, null);
            }
            break;

            case "DlgPurchaseNoService": {
                builder.setTitle(res.getString(R.string.cap_purchase_impossible));
                Spanned purDlg = Html.fromHtml(res.getString(R.string.dlg_purchase_no_service));
                builder.setMessage(purDlg);
                builder.setNegativeButton(R.string.act_close, null);
            }
            break;

            case "DlgUnsubscribe": {
                builder.setTitle(res.getString(R.string.cap_cancel_subscription));
                Spanned purDlg = Html.fromHtml(res.getString(R.string.dlg_cancel_subscription));
                builder.setMessage(purDlg);
                builder.setPositiveButton(R.string.act_proceed, null);
                builder.setNegativeButton(R.string.act_cancel, null);
            }
            break;

            case "DlgUserAgree": {
                builder.setTitle(res.getString(R.string.cap_before_we_continue));
                builder.setNegativeButton(R.string.act_cancel, null);
                builder.setPositiveButton(R.string.act_proceed, null);
                // The agreement layout holds the checkbox that onShow hooks up and
                // updateButtonState reads. Its text gets accent-coloured links from the activity.
                View view = activity.getLayoutInflater().inflate(R.layout.dlg_agree, null);
                builder.setView(view);
                TextView textView = view.findViewById(R.id.dlg_agree_text);
                if (textView != null) {
                    textView.setText(R.string.dlg_user_agree);
                    ActivityMain.applyAccentLinks(textView);
                }
            }
            break;

            case "DlgMembershipAgree": {
                builder.setTitle(res.getString(R.string.cap_before_we_continue));
                builder.setNegativeButton(R.string.act_cancel, null);
                builder.setPositiveButton(R.string.act_proceed, null);
                View view = activity.getLayoutInflater().inflate(R.layout.dlg_agree, null);
                builder.setView(view);
                TextView textView = view.findViewById(R.id.dlg_agree_text);
                if (textView != null) {
                    textView.setText(R.string.dlg_membership_agree);
                    ActivityMain.applyAccentLinks(textView);
                }
            }
            break;

            case "DlgWrongPassword": {
                builder.setTitle(res.getString(R.string.cap_wrong_password));
                Spanned purDlg = Html.fromHtml(res.getString(R.string.dlg_wrong_password));
                builder.setMessage(purDlg);
                builder.setNegativeButton(R.string.act_close, null);
            }
            break;
        }

        // create the dialog
        dlgObj = builder.create();
        // Click listeners are attached in onShow because the buttons are not available before the
        // dialog is shown. The key listener comes from the activity.
        dlgObj.setOnShowListener(this);
        dlgObj.setOnKeyListener(activity.getDialogKeyListener());
        return dlgObj;
    }

    /**
     * Enables the positive button of the two agreement types only while the agreement checkbox is
     * checked, and leaves other types untouched. Nothing happens before a dialog exists or when
     * either view is missing.
     */
    void updateButtonState()
    {
        AlertDialog alert = (AlertDialog)getDialog();

        if (alert == null)
            return;

        switch (dialogType) {
            case "DlgUserAgree":
            case "DlgMembershipAgree": {
                View posBtn = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                CheckBox chkBox = alert.findViewById(R.id.dlg_agree_check);
                if (posBtn != null && chkBox != null)
                    posBtn.setEnabled(chkBox.isChecked());
            }
            break;
        }
    }

    /**
     * Receives clicks from the views onShow registered. Positive and neutral buttons go to their
     * handlers; the only other view registered there is the agreement checkbox, whose click
     * refreshes the positive button's enabled state.
     */
    @Override
    public void onClick(View v)
    {
        AlertDialog alert = (AlertDialog)getDialog();
        if (alert == null || v == null)
            return;

        Button posButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        Button neutralButton = alert.getButton(DialogInterface.BUTTON_NEUTRAL);

        // Compared with equals against the dialog's own buttons, because this one listener serves
        // several views.
        if (v.equals(posButton)) {
            handlePositiveClick();
            return;
        }

        if (v.equals(neutralButton)) {
            handleNegativeClick();
            return;
        }

        updateButtonState();
    }

    /**
     * Runs once the dialog is shown and its buttons exist. Replacing the positive button's
     * listener stops AlertDialog from closing the dialog on that click, leaving dismissal to
     * handlePositiveClick.
     */
    @Override
    public void onShow(DialogInterface dialog)
    {
        AlertDialog alert = (AlertDialog)getDialog();
        if (alert == null)
            return;

        View posBtn = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        if (posBtn != null)
            posBtn.setOnClickListener(this);

        View neutralBtn = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
        if (neutralBtn != null)
            neutralBtn.setOnClickListener(this);

        CheckBox chkBox = alert.findViewById(R.id.dlg_agree_check);
        if (chkBox != null)
            chkBox.setOnClickListener(this);

        // Aligns the plain message to the start of the view's layout direction, so messages line
        // up right in right-to-left locales and left otherwise.
        TextView txtView = alert.findViewById(android.R.id.message);
        if (txtView != null)
            txtView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);

        // Sets the initial enabled state, so an agreement dialog opens with its positive button
        // matching the checkbox.
        updateButtonState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Adds nothing to the parent's onCreate; the dialog content is built in onCreateDialog.
        super.onCreate(savedInstanceState);
    }
}

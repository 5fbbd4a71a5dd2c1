/*
 * Keeps the app's long-running Android service alive and publishes one status notification. A
 * background HandlerThread drives a ServiceHandler that runs channel setup, core start-up and
 * every notification refresh in order. SttServiceCore events come in through onWake as broadcasts
 * that only this package receives. EventReceiver handles them on the same thread and runs
 * updateForeground and refreshNotifications. Each refresh builds the notification for the selected
 * group and hashes all it shows. It posts only when that hash or the channel state changes.
 * onStartCommand carries out the notification's button and alarm actions.
 */
package com.sysaren.android.app.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.graphics.ColorUtils;

import com.huawei.hms.push.v_2;
import com.sysaren.android.app.R;
import com.sysaren.android.app.common.MyApp;
import com.sysaren.android.app.core.SttAudioRecord;
import com.sysaren.android.app.core.SttChannel2;
import com.sysaren.android.app.core.ChatUser;
import com.sysaren.android.app.core.SttServiceCore;
import com.sysaren.android.app.ui.ActivityMain;

import compat.NotificationChannels;

import app.talk.circle.BackgroundTinter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

/**
 * onWake and describeState are the SttServiceCore.CoreListener callbacks. The rest is the Service
 * lifecycle plus notification and foreground handling that runs mostly on the update thread.
 */
public class MyService extends Service implements SttServiceCore.CoreListener
{
	/**
	 * While true, the build uses custom RemoteViews layouts with an indicator bar, picks one
	 * record per group and routes a locked-screen tap through the service. The false branches use
	 * BigTextStyle and a plain "next group" action instead.
	 */
	static final boolean DEBUG_MODE = true;

	/**
	 * Created in onCreate and stopped in onDestroy. Most methods instead call
	 * SttServiceCore.getInstance() and return early when it is null.
	 */
	private SttServiceCore core = null;
	/**
	 * Registered in onCreate to run on updateHandler's thread and unregistered in onDestroy.
	 */
	private EventReceiver eventReceiver = null;

	@Override
	public void onWake(SttServiceCore.PendingEvent ev)
	{
		// With no core, EventReceiver would drop the broadcast anyway, so nothing is sent.
		if (SttServiceCore.getInstance() == null)
		{
			return;
		}

		// setPackage makes the broadcast explicit to this app, and onCreate registers the receiver
		// for exactly this action.
		Intent intent = new Intent("com.sysaren.android.app.EVENT");

		intent.setPackage(getPackageName());

		intent.putExtra("com.sysaren.android.app.CODE", ev.flags);

		// An id of 0 is left out so the receiver's getIntExtra default of 0 reads the same as "no
		// channel".
		if (ev.id != 0)
		{
			intent.putExtra("com.sysaren.android.app.CHANNEL_ID", ev.id);
		}

		// The list extras are added only when present, so the receiver sees null for the ones left
		// out.
		if (ev.groupIds != null)
		{
			intent.putIntegerArrayListExtra("com.sysaren.android.app.USER_IDS", ev.groupIds);
		}

		if (ev.userIds != null)
		{
			intent.putIntegerArrayListExtra("com.sysaren.android.app.RECORD_IDS", ev.userIds);
		}

		if (ev.extras != null)
		{
			intent.putExtra("com.sysaren.android.app.PARAMS", ev.extras);
		}

		getApplicationContext().sendBroadcast(intent);
	}
	//---------------------------------------------------------------------

	@Override
	public String describeState()
	{
		// The foreground type is printed in hex because it is a bit mask of
		// ServiceInfo.FOREGROUND_SERVICE_TYPE_* values.
		return "\n"+
			   "--- MyService -------------"+
			   "\n\tmFgsType:    0x"+Integer.toHexString(fgsType)+
			   "\n";
	}
	//---------------------------------------------------------------------

	int computeFgsType()
	{
		// Builds the type mask that updateForeground compares with fgsType and passes to
		// startForeground. It returns 0 without a core or below Q, where startForeground takes no
		// type. On Q and later it always includes MEDIA_PLAYBACK. LOCATION is added with
		// fine-location permission, CONNECTED_DEVICE with BLUETOOTH_CONNECT, and MICROPHONE only
		// on R and later with RECORD_AUDIO. For example, Android 11 with only RECORD_AUDIO granted
		// gives MEDIA_PLAYBACK|MICROPHONE.
		SttServiceCore core = SttServiceCore.getInstance();

		if (core == null)
		{
			return 0;
		}

		int type = 0;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
		{
			return type;
		}

		type = core.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)?
			   (ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION|ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK):
			   ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;

		if (core.checkPermission(Manifest.permission.BLUETOOTH_CONNECT))
		{
			type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE;
		}

		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)&&
			core.checkPermission(Manifest.permission.RECORD_AUDIO))
		{
			type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
		}

		return type;
	}
	//-----------------------------------------------------------------------------

	public void stopCoreWork()
	{
		// EventReceiver calls this for event bit 0x20. It only forwards to core.onStartMain when a
		// core exists.
		SttServiceCore core = SttServiceCore.getInstance();

		if (core == null)
		{
			return;
		}

		core.onStartMain();
	}
	//-----------------------------------------------------------------------------

	volatile private boolean foregroundActive = false;
	/**
	 * foregroundActive is true only between a successful startForeground and stopForegroundNotif.
	 * fgsType keeps the type that startForeground last accepted. After a retry in
	 * startForegroundNotif, that type can have fewer bits than computeFgsType produced.
	 */
	volatile private int fgsType = 0; // Requested FOREGROUND_SERVICE_TYPE_*
	/**
	 * Set when startForegroundNotif had to drop type bits. While it is set, updateForeground does
	 * not restart foreground just because the computed type differs, so a refused type is not
	 * retried on every event. EventReceiver clears it for event bits 0x80, 0x100, 0x200 and 8.
	 */
	volatile private boolean fgsTypeChanged = false;

	/**
	 * -1 until the first onStartCommand. That first call sets 2 for an ALARM action, 1 for any
	 * other action and 0 for a null action. Later calls leave it unchanged.
	 */
	volatile private int startMode = -1;
	/**
	 * Starts at -1. scheduleAlarm sets it to 1 on its first run, which makes every later call
	 * return at once.
	 */
	volatile private int alarmScheduled = -1;

	void showNotification(int id, Notification ntf)
	{
		// Uses the same id that startForeground uses, so this replaces the foreground
		// notification's content instead of adding a second one.
		NotificationManagerCompat.from(this).notify(id, ntf);
	}
	//-----------------------------------------------------------------------------

	private final GroupSwitcher groupSwitcher = new GroupSwitcher();
	/**
	 * Id of the group shown in the notification, or -1 for none. buildNotification resets it when
	 * capture stops and fills it from the primary or last active group. switchGroup sets it from
	 * notification actions.
	 */
	private int activeGroupId = -1;

	Notification buildNotification(boolean forceSend)
	{
		// Returns the status notification, or null when there is no core or no resources, when no
		// group can be resolved, or when nothing shown has changed and forceSend is false. Any
		// Throwable is logged and also gives null. The steps run in order: resolve the group, work
		// out colours and text, hash every shown value, ask updateNotifyState whether to post, and
		// only then build. startForegroundNotif passes forceSend because startForeground needs a
		// Notification even when the content is unchanged.
		try
		{
			SttServiceCore core = SttServiceCore.getInstance();

			if (core == null)
			{
				return null;
			}

			// A themed wrapper of the application context provides both the resources and the
			// context for the builder and RemoteViews.
			Context uiContext = new ContextThemeWrapper(getApplicationContext(), R.style.AppThemeBase);
			Resources res = uiContext.getResources();

			if (res == null)
			{
				return null;
			}

			boolean needLaunchDialog = false;

			// Only when this option is on and a secure keyguard is locked does a tap go to the
			// service's OPEN_UI action instead of launching ActivityMain directly.
			if (core.getBoolParam("OptOpenWithoutUnlock"))
			{
				if (core.isKeyguardSecureLocked())
				{
					needLaunchDialog = true;
				}
			}

			// A chosen group is kept only while the core is capturing. Otherwise each refresh
			// falls back to the primary group.
			if ((activeGroupId > 0)&&(!core.isCapturing()))
			{
				activeGroupId = -1;
			}

			// The direction mark matching the layout goes before group and user names. That way a
			// name written in the other direction does not reorder the text around it.
			boolean ltr = (res.getConfiguration().getLayoutDirection() ==
						   View.LAYOUT_DIRECTION_LTR);

			String bidiMarkLeft = ltr?"&lrm;":"&rlm;";

			int indWidth = (int) res.getDimension(R.dimen.indicatorWidth);
			int indSpace = (int) res.getDimension(R.dimen.indicatorSideMargin);
			int indFrame = (int) res.getDimension(R.dimen.indicatorFrameThickness);

			int indBarGap = (int) res.getDimension(R.dimen.indicatorBarSideGapNtf);

			Point displaySize = BackgroundTinter.getDisplaySize(this);
			Rect cutout = BackgroundTinter.getCutoutRect(this);

			// Number of group indicators that fit into the screen width
			int viewport = displaySize.x-(Math.max(cutout.left, cutout.right)+indBarGap)*2;
			// For example, a 1080 px display with no cutout and a 16 px bar gap gives a viewport
			// of 1048. With a 40 px indicator, a 4 px margin and a 2 px frame, each slot takes 52
			// px, so indMax is 20.
			int indMax = viewport/(indWidth+(indSpace+indFrame)*2);

			String title = "<b>"+res.getString(R.string.str_app_name)+"</b>";
			String text = "";

			// These reflect whether the user has enabled each channel. showText is the send flag
			// given to updateNotifyState. silentText turns on the one-time alert and allows the
			// unheard channel.
			boolean showText = MyApp.isChannelEnabled(uiContext, NTF_CHAN_STATUS);
			boolean silentText = MyApp.isChannelEnabled(uiContext, NTF_CHAN_UNHEARD);

			String ntfChan = NTF_CHAN_STATUS;

			// The group's palette colour. It is part of statusHash, so a colour change reposts.
			int color = 0;

			int color1 = 0; // Background
			int color2 = 0; // Title
			int color3 = 0; // Default text and avatar

			int textColor = 0;

			int recStatusIcon = 0;
			int recStatusColor = 0;
			int recIcon = 0;

			SttChannel2 group = null;
			SttAudioRecord rec = null;

			List<SttChannel2> groups = null;

			int [] ids = null;
			int recsTotal = 0;
			int unheardFlags = 0;

			// Stays true, which makes the notification silent, unless a group with records is
			// shown for the first time while the unheard channel is enabled.
			boolean alerted = true;

			// Bit mask of group state that decides which small icons appear when no record line is
			// shown. 1 is the premium icon, 2 the home icon, 4 the headset, 8 the Bluetooth PTT
			// icon and 16 the no-server icon.
			int groupCmd = 0;
			int groupNum = 0;

			// Stays at 17 unless a record line is built, so its value in statusHash then depends
			// only on whether a record is shown.
			int recordHash = 17;

			int coreState = core.getState();

			// In core state 2 only the loading text is used. group stays null and groupNum stays
			// 0, so the notification has the app-name title and no colours or indicators.
			if (coreState == 2)
			{
				text = res.getString(R.string.txt_loading);
			}
			else
			{
				groups = core.getSortedGroups();

				ids = core.getActiveGroupIds(groups);
				// groupNum counts the active group ids. The indicator window and the "next group"
				// action both depend on it.
				groupNum = ids.length;

				if (groupNum != 0)
				{
					// The group is resolved in this order: the kept activeGroupId, then the
					// primary group id, then the last active group. When all three fail, nothing
					// is posted.
					if (activeGroupId <= 0)
					{
						activeGroupId = core.getPrimaryGroupId();
					}

					if (activeGroupId > 0)
					{
						group = core.findGroupById(activeGroupId);
					}

					if (group == null)
					{
						if ((group = core.getLastActiveGroup()) == null)
						{
							return null;
						}

						activeGroupId = group.getId();
					}

					title = "<b>"+bidiMarkLeft+group.getDisplayName()+"</b>";

					color = group.getColorIndex();
					// The colour index selects an entry of MyApp.colorChannels. blendARGB with
					// 0.75 takes 75% from the second colour, so the background and title lean
					// mostly toward the theme blend colours and keep a quarter of the group
					// colour.
					color = res.getColor(MyApp.colorChannels[color]);

					color1 = res.getColor(R.color.colorNtfBgBlend);
					color1 = ColorUtils.blendARGB(color, color1, 0.75f);

					int textBlend = res.getColor(R.color.colorNtfTextBlend);
					color2 = ColorUtils.blendARGB(color, textBlend, 0.75f);
					color3 = ColorUtils.blendARGB(color, textBlend, 0.7f);

					ColorUtils.blendARGB(color, res.getColor(R.color.colorNtfBtnDisabledBlend), 0.75f);

					if (group.isNotifyEnabled())
					{
						groupCmd |= 1;
					}

					if (group.isNotifyBlocked())
					{
						groupCmd |= 2;
					}

					if (core.isAudioActive())
					{
						groupCmd |= 4;
					}

					if (core.isBtPttConnected())
					{
						groupCmd |= 8;
					}

					if (!core.isReady())
					{
						// Server not connected
						groupCmd |= 16;
					}

					// Feeds the badge, which is capped at 99, and also statusHash.
					unheardFlags = group.getFlagsValue();
					recsTotal = group.getRecordCount();

					if (recsTotal > 0)
					{
						List<SttAudioRecord> records = group.getRecords();

						// If the count is positive but the list is empty, recsTotal drops to 0, so
						// the text falls through to the online-users branch.
						rec = records.size()>0?records.get(0):null;

						if (rec != null)
						{
							rec.getId();

							if (silentText)
							{
								// On the first build that sees records, the group's "alerted"
								// attribute is 0. The attribute is set to 1 and alerted stays
								// false, so this notification makes sound. Later builds find 1 and
								// stay silent.
								if (!(alerted = (group.getInt("alerted") > 0)))
								{
									group.setInt("alerted", 1);
								}
							}
						}
						else
						{
							recsTotal = 0;
						}
					}

					textColor = color3;

					// The first matching case sets the text. Every case except the enabled one
					// clears rec, so no record icons are drawn.
					if (group.isDisabledByUser())
					{
						text = res.getString(R.string.txt_group_disabled);
						rec = null;
					}
					else if (group.isInRoom())
					{
						text = res.getString(R.string.txt_access_denied);
						rec = null;
					}
					else if (!core.isConnected())
					{
						text = res.getString(R.string.txt_no_connection);
						rec = null;
					}
					else if (group.isEnabledByUser())
					{
						// The currently playing record of this group wins. With no unheard count,
						// the first record is used if it is recent. With exactly one,
						// records.get(0) is kept. With more than one, the count text is shown
						// instead of any record.
						if (DEBUG_MODE)
						{
							SttAudioRecord player = (SttAudioRecord) core.getPlayingUser();

							if ((player != null)&&
								(player.getChannelId() == group.getId()))
							{
								rec = player;
							}
							else if (recsTotal <= 0)
							{
								rec = group.findFirstRecord();

								if ((rec != null)&&!(rec.isRecent()))
								{
									rec = null;
								}
							}
							else if (recsTotal != 1)
							{
								rec = null;
							}
						}
						else
						{
							rec = null;
						}

						if (rec != null)
						{
							ChatUser owner = rec.getOwner();

							int recordId = rec.getId();

							boolean live      = rec.isLive();
							boolean buffered  = rec.isMarked();
							boolean empty     = rec.isCanceled();
							boolean incomplete= rec.isPartlyPlayed();

							// Only non-live records show a delivery icon. Progress codes 4 and 3
							// show a check, 1 and 2 show clock icons and 5 shows a close icon. Any
							// other code leaves recStatusIcon at 0, and then nothing is drawn.
							int txProg = rec.computeStatus(-1);
							int recStatus = rec.getState();
							int recAge = rec.getAgeMinutes();
							long duration = rec.getDuration();

							if (!live)
							{
								recIcon = buffered?R.drawable.ic_rec_out_priv:
												   R.drawable.ic_rec_out_pub;

								// Delivery progress
								if (txProg == 4)
								{
									recStatusColor = res.getColor(R.color.colorDeliveryPlayed);
									recStatusIcon = R.drawable.ic_check;
								}
								else if (txProg == 3)
								{
									recStatusColor = res.getColor(R.color.colorDeliveryInProgress);
									recStatusIcon = R.drawable.ic_check;
								}
								else if (txProg == 1)
								{
									recStatusColor = res.getColor(R.color.colorDeliveryInProgress);
									recStatusIcon = R.drawable.ic_progress_clock2;
								}
								else if (txProg == 2)
								{
									recStatusColor = res.getColor(R.color.colorDeliveryInProgress);
									recStatusIcon = R.drawable.ic_clock_outline2;
								}
								else if (txProg == 5)
								{
									recStatusColor = res.getColor(R.color.colorDeliveryFailed);
									recStatusIcon = R.drawable.ic_close;
								}
							}
							else
							{
								recIcon = buffered?R.drawable.ic_rec_in_priv:
												   R.drawable.ic_rec_in_pub;
							}
							//--------------------------------------------------

							boolean active = ((recStatus & 0x15) != 0);
							boolean justNow = !((recStatus == 0)&&(recAge >= 6));
							//--------------------------------------------------

							String userName = (owner != null)?owner.getDisplayName():"";
							//--------------------------------------------------

							boolean bold = false;

							// Determine color and boldness
							if (active)
							{
								textColor = res.getColor(R.color.colorRecordNow);
								bold = true;
							}
							else if (!justNow)
							{
								textColor = color3;
							}
							else
							{
								textColor = res.getColor(R.color.colorRecordJustNow);
								bold = true;
							}

							String recProgress = null;
							String posted = null;
							String unheard = null;

							// Progress labels follow bit priority 4, then 1, then 2. The posted
							// time and the unheard mark are used only when none of these bits is
							// set.
							if ((recStatus & 4) != 0)
							{
								recProgress = res.getString(R.string.str_record_replaying);
							}
							else if ((recStatus & 1) != 0)
							{
								recProgress = res.getString(R.string.str_record_sending);
							}
							else if ((recStatus & 2) != 0)
							{
								recProgress = res.getString(R.string.str_record_receiving);
							}
							else
							{
								// An age of 0 or less picks the "just" strings. Otherwise recAge
								// is the format argument, so age 3 reads as 3 minutes ago.
								if (recAge <= 0)
								{
									posted = res.getString(live?R.string.str_just_received:
																R.string.str_just_sent);
								}
								else
								{
									posted = res.getString(live?R.string.str_received_n_min_ago:
																R.string.str_sent_n_min_ago, recAge);
								}

								MyApp.formatHumanDuration(MyApp.getInstance(), duration);

								// A partly played record overrides the colour with the unheard
								// colour and adds the unheard label in bold.
								if (incomplete)
								{
									// Mark unheard
									textColor = res.getColor(R.color.colorUnheard);
									unheard = res.getString(R.string.str_record_unheard);
									bold = true;
								}
							}
							//--------------------------------------------------

							// <user> / <status> / <sent|received> / unheard
							text = bidiMarkLeft;

							// Only non-empty parts are joined with " / ". The user name appears
							// only for live or marked records. With no parts, the text is just the
							// direction mark.
							List<String> items = new ArrayList<>();

							if (live || buffered)
							{
								items.add(userName);
							}

							if (recProgress != null)
							{
								items.add(recProgress.toLowerCase(Locale.ROOT));
							}

							if (posted != null)
							{
								items.add(posted);
							}

							if (unheard != null)
							{
								items.add(unheard);
							}

							text += TextUtils.join(" / ", items);

							if (bold)
							{
								text = "<b>"+text+"</b>";
							}
							//--------------------------------------------------

							recordHash = 17;
							// This mixes the id, state, progress, canceled flag and final text
							// with the usual 31 multiplier. A change to any of them changes
							// statusHash.
							recordHash = recordHash*31+recordId;
							recordHash = recordHash*31+recStatus;
							recordHash = recordHash*31+txProg;
							recordHash = recordHash*31+(empty?1:0);
							recordHash = recordHash*31+text.hashCode();
						}
						else
						{
							if (recsTotal > 0)
							{
								// The plural resource takes recsTotal both as quantity and as
								// argument, for example "3" with the plural form for three.
								text = "<b>"+res.getQuantityString(R.plurals.pltext_n_unheard_messages, recsTotal, recsTotal)+"</b>";
								textColor = res.getColor(R.color.colorUnheard);
							}
							else
							{
								if (group.getOnlineUserCount() > 0)
								{
									// A LinkedHashSet drops names that render identically and
									// keeps the group's user order.
									LinkedHashSet<String> users = new LinkedHashSet<>();

									for (ChatUser item : group.getUsers())
									{
										users.add("<b>"+(ltr?"&lrm;":"&rlm;")+item.getDisplayName()+"</b>");
									}

									text = res.getString(R.string.str_online_users, TextUtils.join(res.getString(R.string.str_enum_delim), users));
								}
								else
								{
									text = res.getString(R.string.txt_no_users_online);
								}

								textColor = color3;
							}
						}
					}
					else
					{
						text = res.getString(R.string.txt_out_of_home_networks);
						rec = null;
					}
				}
			}
			//-------------------------------------------------------------------------

			int groupsHash = 17;

			int firstIdx1 = 0;
			int indCount = 0;

			// Only with at least two active groups. If every group fits, all are shown from index
			// 0. Otherwise the count is made odd so the active group can sit in the middle.
			// Example: 10 groups and indMax 6 give 5 slots and a half of 2. Active index 1 starts
			// at 0, index 5 starts at 3, and index 9 starts at 5. If indMax is below 2, indCount
			// ends at 1 or less and the bar stays hidden.
			if (DEBUG_MODE && (groupNum > 1))
			{
				indCount = indMax;

				if (groupNum > indCount)
				{
					int activeIdx = Arrays.asList(ArrayUtils.toObject(ids)).indexOf(activeGroupId);

					// Keep the active group in the middle
					if (indCount%2 != 1)
					{
						indCount--;
					}

					int half = indCount/2;

					if (activeIdx >= groupNum-half)
					{
						firstIdx1 = groupNum-indCount;
					}
					else if (activeIdx > half)
					{
						firstIdx1 = activeIdx-half;
					}
					else
					{
						firstIdx1 = 0;
					}
				}
				else
				{
					indCount = groupNum;
				}

				SttChannel2 item = null;

				for (int i=0; i<indCount; i++)
				{
					// Null entries are skipped both here and when drawing, so fewer than indCount
					// indicators may appear.
					if ((item = groups.get(firstIdx1+i)) == null)
					{
						continue;
					}

					groupsHash = groupsHash*31+item.getColorIndex();
					groupsHash = groupsHash*31+item.getFlagsValue();
					groupsHash = groupsHash*31+item.getDisplayName().hashCode();
				}
			}
			//-------------------------------------------------------------------------

			if (showText && (silentText)&&
				((recsTotal > 0)||(core.getGroupsTotal() > 0)))
			{
				ntfChan = NTF_CHAN_UNHEARD;
			}

			int statusIcon = (core.getGroupsBlocked() > 0)?
													  R.drawable.ic_status_missed:
													  R.drawable.ic_status_normal;

			// Every value the notification displays is folded in here. An equal hash with an
			// unchanged send flag means updateNotifyState reports no change.
			int statusHash = 17;
			statusHash = statusHash*31+ntfChan.hashCode();
			statusHash = statusHash*31+title.hashCode();
			statusHash = statusHash*31+text.hashCode();
			statusHash = statusHash*31+statusIcon;
			statusHash = statusHash*31+groupNum;
			statusHash = statusHash*31+(group != null?group.getId():0);
			statusHash = statusHash*31+color;
			statusHash = statusHash*31+groupCmd;
			statusHash = statusHash*31+(needLaunchDialog?1:0);
			statusHash = statusHash*31+(showText?1:0);
			statusHash = statusHash*31+unheardFlags;
			statusHash = statusHash*31+recsTotal;
			statusHash = statusHash*31+(alerted?1:0);
			statusHash = statusHash*31+groupsHash;
			statusHash = statusHash*31+recordHash;

			// Even a forced build records the hash, so the next unforced refresh with the same
			// content is skipped.
			if (!updateNotifyState(NTF_ID_STATUS, statusHash, showText) &&
				!forceSend)
			{
				return null;
			}

			NotificationCompat.Builder builder = new NotificationCompat.Builder(uiContext, ntfChan);
			//--------------------------------------------------------------

			builder.setSmallIcon(statusIcon);
			builder.setWhen(System.currentTimeMillis()*4);

			builder.setShowWhen(false);

			// Reposting under the same id then does not sound again, and the sound of the first
			// post depends on alerted and the channel.
			builder.setOnlyAlertOnce(true);

			builder.setAutoCancel(false);

			if (group != null)
			{
				builder.setColor(color1);
				builder.setColorized(true);
			}

			// 2 is NotificationCompat.PRIORITY_MAX. It affects only devices below O; from O on,
			// channel importance decides.
			builder.setPriority(2);

			if (alerted)
			{
				builder.setSilent(true);
			}

			// Sound, vibration and lights are requested only when unheard records exist. Otherwise
			// lights are switched off.
			if (recsTotal > 0)
			{
				builder.setDefaults(Notification.DEFAULT_SOUND|
						  Notification.DEFAULT_VIBRATE|
						  Notification.DEFAULT_LIGHTS);
			}
			else
			{
				builder.setLights(0, 0, 0);
			}

			// Title and text are HTML fragments made of bold tags and direction entities, so they
			// go through Html.fromHtml everywhere.
			builder.setContentTitle(Html.fromHtml(title));
			builder.setContentText(Html.fromHtml(text));

			RemoteViews remoteView = null;
			RemoteViews remoteViewBig = null;

			if (DEBUG_MODE)
			{
				// The decorated style keeps the system header. The collapsed and expanded layouts
				// get the same title and text.
				builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());

				remoteView = new RemoteViews(uiContext.getPackageName(), R.layout.ntf_status);
				builder.setCustomContentView(remoteView);

				remoteViewBig = new RemoteViews(uiContext.getPackageName(), R.layout.ntf_status_big);
				builder.setCustomBigContentView(remoteViewBig);

				remoteView.setTextViewText(R.id.title, Html.fromHtml(title));
				remoteView.setTextViewText(R.id.text, Html.fromHtml(text));

				remoteViewBig.setTextViewText(R.id.title, Html.fromHtml(title));
				remoteViewBig.setTextViewText(R.id.text, Html.fromHtml(text));

				if (unheardFlags > 0)
				{
					String sText = Integer.toString(Math.min(unheardFlags, 99));

					remoteView.setTextViewText(R.id.badge, sText);
					remoteView.setViewVisibility(R.id.badge, View.VISIBLE);

					remoteViewBig.setTextViewText(R.id.badge, sText);
					remoteViewBig.setViewVisibility(R.id.badge, View.VISIBLE);
				}

				// Indicators go only into the expanded layout, and each one is tinted 50% toward
				// the blend colour. Intents that differ only in extras count as equal, so each
				// group gets its own request code (id<<8)|0x23. Otherwise FLAG_UPDATE_CURRENT
				// would make every indicator switch to the same group. Group 5, for example, gets
				// 0x523.
				if (indCount > 1)
				{
					remoteViewBig.setViewVisibility(R.id.ind_bar, View.VISIBLE);

					int indBlendColor = res.getColor(R.color.colorIndBlend);
					int indFrameColor = res.getColor(R.color.colorIndFrame);

					SttChannel2 item;

					for (int i=0; i<indCount; i++)
					{
						item = groups.get(firstIdx1+i);

						if (item == null)
						{
							continue;
						}

						RemoteViews ind = new RemoteViews(uiContext.getPackageName(),
														  R.layout.ntf_status_indicator);

						int color_ = res.getColor(MyApp.colorChannels[item.getColorIndex()]);

						color_ = ColorUtils.blendARGB(color_, indBlendColor, 0.5f);
						ind.setInt(R.id.ind, "setBackgroundColor", color_);

						Intent switchGroup = new Intent(uiContext, MyService.class);

						switchGroup.setAction("com.sysaren.android.app.SWITCH_GROUP");
						switchGroup.putExtra("com.sysaren.android.app.CHANNEL_ID", item.getId());

						PendingIntent intent = PendingIntent.getService(uiContext,
								(item.getId()<<8)|0x23, switchGroup,
								PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

						ind.setOnClickPendingIntent(R.id.ind_container, intent);
						ind.setContentDescription(R.id.ind_container, item.getDisplayName());

						if (item.getId() == activeGroupId)
						{
							ind.setInt(R.id.ind_frame, "setBackgroundColor", indFrameColor);
						}

						if (item.getFlagsValue() > 0)
						{
							ind.setViewVisibility(R.id.badge, View.VISIBLE);
						}

						remoteViewBig.addView(R.id.ind_bar, ind);
					}
				}

				remoteView.setTextColor(R.id.title, color2);
				remoteViewBig.setTextColor(R.id.title, color2);

				remoteView.setTextColor(R.id.text, textColor);
				remoteViewBig.setTextColor(R.id.text, textColor);

				remoteView.setInt(R.id.avatar, "setColorFilter", color3);
				remoteViewBig.setInt(R.id.avatar, "setColorFilter", color3);

				// Record icons appear only with a record, and the delivery icon only when a
				// progress code matched.
				if (rec != null)
				{
					if (recStatusIcon != 0)
					{
						remoteView.setImageViewResource(R.id.icon_rec_status, recStatusIcon);
						remoteView.setInt(R.id.icon_rec_status, "setColorFilter", recStatusColor);
						remoteView.setViewVisibility(R.id.icon_rec_status, View.VISIBLE);

						remoteViewBig.setImageViewResource(R.id.icon_rec_status, recStatusIcon);
						remoteViewBig.setInt(R.id.icon_rec_status, "setColorFilter", recStatusColor);
						remoteViewBig.setViewVisibility(R.id.icon_rec_status, View.VISIBLE);
					}

					if (recIcon != 0)
					{
						remoteView.setImageViewResource(R.id.icon_rec, recIcon);
						remoteView.setInt(R.id.icon_rec, "setColorFilter", textColor);
						remoteView.setViewVisibility(R.id.icon_rec, View.VISIBLE);

						remoteViewBig.setImageViewResource(R.id.icon_rec, recIcon);
						remoteViewBig.setInt(R.id.icon_rec, "setColorFilter", textColor);
						remoteViewBig.setViewVisibility(R.id.icon_rec, View.VISIBLE);
					}
				}

				// Group state icons appear only when neither a record nor an unheard count takes
				// the line, and only for bits set in groupCmd.
				if ((rec == null)&&(recsTotal == 0)&&(groupCmd != 0))
				{
					remoteView.setViewVisibility(R.id.icon_delim, View.VISIBLE);
					remoteViewBig.setViewVisibility(R.id.icon_delim, View.VISIBLE);

					remoteView.setInt(R.id.icon_delim, "setBackgroundColor", textColor);
					remoteViewBig.setInt(R.id.icon_delim, "setBackgroundColor", textColor);

					if ((groupCmd & 1) != 0)
					{
						remoteView.setViewVisibility(R.id.icon_premium, View.VISIBLE);
						remoteViewBig.setViewVisibility(R.id.icon_premium, View.VISIBLE);

						remoteView.setInt(R.id.icon_premium, "setColorFilter", textColor);
						remoteViewBig.setInt(R.id.icon_premium, "setColorFilter", textColor);
					}

					if ((groupCmd & 16) != 0)
					{
						remoteView.setViewVisibility(R.id.icon_no_srv, View.VISIBLE);
						remoteViewBig.setViewVisibility(R.id.icon_no_srv, View.VISIBLE);

						remoteView.setInt(R.id.icon_no_srv, "setColorFilter", textColor);
						remoteViewBig.setInt(R.id.icon_no_srv, "setColorFilter", textColor);
					}

					if ((groupCmd & 2) != 0)
					{
						remoteView.setViewVisibility(R.id.icon_home, View.VISIBLE);
						remoteViewBig.setViewVisibility(R.id.icon_home, View.VISIBLE);

						remoteView.setInt(R.id.icon_home, "setColorFilter", textColor);
						remoteViewBig.setInt(R.id.icon_home, "setColorFilter", textColor);
					}

					if ((groupCmd & 4) != 0)
					{
						remoteView.setViewVisibility(R.id.icon_headset, View.VISIBLE);
						remoteViewBig.setViewVisibility(R.id.icon_headset, View.VISIBLE);

						remoteView.setInt(R.id.icon_headset, "setColorFilter", textColor);
						remoteViewBig.setInt(R.id.icon_headset, "setColorFilter", textColor);
					}

					if ((groupCmd & 8) != 0)
					{
						remoteView.setViewVisibility(R.id.icon_bt_ptt, View.VISIBLE);
						remoteViewBig.setViewVisibility(R.id.icon_bt_ptt, View.VISIBLE);

						remoteView.setInt(R.id.icon_bt_ptt, "setColorFilter", textColor);
						remoteViewBig.setInt(R.id.icon_bt_ptt, "setColorFilter", textColor);
					}
				}
			}
			else
			{
				NotificationCompat.Style ntfStyle = new NotificationCompat.BigTextStyle()
																.bigText(Html.fromHtml(text));

				builder.setStyle(ntfStyle);
			}

			// With a secure lock and the option on, a tap on the whole layout sends OPEN_UI to
			// this service. Otherwise the content intent opens ActivityMain with the group id.
			// Both use request code 32 with FLAG_UPDATE_CURRENT, so the extras are refreshed on
			// each build.
			if (needLaunchDialog && DEBUG_MODE)
			{
				Intent launch = new Intent(uiContext, MyService.class);

				launch.setAction("com.sysaren.android.app.OPEN_UI");

				if (group != null)
				{
					launch.putExtra("com.sysaren.android.app.CHANNEL_ID", group.getId());
				}

				PendingIntent intent = PendingIntent.getService(uiContext,
					32, launch,
					PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

				remoteView.setOnClickPendingIntent(R.id.ntf_container, intent);
				remoteViewBig.setOnClickPendingIntent(R.id.ntf_container, intent);
			}
			else
			{
				Intent launch = new Intent(uiContext, ActivityMain.class);

				if (group != null)
				{
					launch.putExtra("com.sysaren.android.app.CHANNEL_ID", group.getId());
				}

				PendingIntent intent = PendingIntent.getActivity(uiContext,
					32, launch,
					PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

				builder.setContentIntent(intent);
			}
			//---------------------------------------------

			if (!DEBUG_MODE && (groupNum > 1))
			{
				Intent switchGroup = new Intent(uiContext, MyService.class);

				switchGroup.setAction("com.sysaren.android.app.SWITCH_GROUP");

				PendingIntent intent = PendingIntent.getService(uiContext,
						35, switchGroup,
						PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);

				String nextStr = res.getString(R.string.act_next_group);

				builder.addAction(new NotificationCompat.Action.Builder
											(0, nextStr, intent)
											.setShowsUserInterface(false)
											.build());
			}

			return builder.build();
		}
		catch (Throwable e)
		{
			MyApp.logError(TAG, e);
		}

		return null;
	}
	//-----------------------------------------------------------------------------

	static class NotifyState
	{
		/**
		 * Per-notification-id record of the last posted hash, the refresh tick that last touched
		 * it and the last send flag.
		 */
		NotifyState(int hash, int lastTick, boolean sendFlag)
		{
			hashValue = hash;
			this.lastTick = lastTick;
			this.sendFlag = sendFlag;
		}

		int hashValue = 0;
		int lastTick = 0;
		boolean sendFlag = false;
	}
	//----------------------

	final private Map<Integer,NotifyState> notifyStates = new Hashtable<>();
	/**
	 * refreshNotifications increments this each pass. States whose lastTick falls behind it are
	 * cancelled.
	 */
	private int tickCounter = 1;

	boolean updateNotifyState(int id, int newHash, boolean newSendFlag)
	{
		// Returns true for an id not seen before or for a changed hash. A changed send flag alone
		// does not set needUpdate. On O through R, when the status send flag turns true, the
		// method emits event 0x200 and returns false. EventReceiver then leaves foreground and
		// updateForeground restarts it, which reposts through startForeground. In every case the
		// id is marked alive for the current tick.
		boolean needUpdate = true;

		NotifyState oldState = notifyStates.get(id);

		if (oldState != null)
		{
			if (oldState.hashValue != newHash)
			{
				oldState.hashValue = newHash;
			}
			else
			{
				needUpdate = false;
			}

			if (oldState.sendFlag != newSendFlag)
			{
				oldState.sendFlag = newSendFlag;

				if (((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)&&(Build.VERSION.SDK_INT <= Build.VERSION_CODES.R))&&
					newSendFlag&&(id == NTF_ID_STATUS))
				{
					onWake(new SttServiceCore.PendingEvent(512, 0));

					needUpdate = false;
				}
			}

			oldState.lastTick = tickCounter;
		}
		else
		{
			notifyStates.put(id, new NotifyState(newHash, tickCounter, newSendFlag));
		}

		return needUpdate;
	}
	//---------------------------------------------------------------------

	void sendUpdateMessage()
	{
		// The static field is copied to a local so that onDestroy nulling it between the check and
		// sendMessage cannot cause a NullPointerException.
		Handler handler = updateHandler;

		if (handler != null)
		{
			Message msg = new Message();

			msg.what = MSG_UPDATE_UI;

			handler.sendMessage(msg);
		}
	}
	//---------------------------------------------------------------------

	void scheduleUpdate(int flags)
	{
		// Coalesces requests into at most one refresh one second later. pendingNotify blocks new
		// ones until the handler clears it when the delayed message runs.
		Handler handler = updateHandler;

		if ((handler != null)&&!pendingNotify)
		{
			handler.removeMessages(MSG_DELAYED_UPDATE);

			Message msg = new Message();

			msg.what = MSG_DELAYED_UPDATE;

			handler.sendMessageDelayed(msg, 1000);

			pendingNotify = true;
		}
	}
	//---------------------------------------------------------------------

	private int channelHash = 0;
	boolean pendingNotify = false;

	void refreshNotifications()
	{
		// Runs on the update thread. The notification is posted only while in foreground;
		// otherwise startForegroundNotif posts it. If buildNotification returns before reaching
		// updateNotifyState (no core, no group), the status id is not marked this tick. The sweep
		// below then cancels that notification.
		try
		{
			if ((updateHandler == null)||(SttServiceCore.getInstance() == null))
			{
				return;
			}

			NotificationManagerCompat ntfManager = NotificationManagerCompat.from(this);

			tickCounter++;
			//-----------------------------------------------------------------------------

			Notification ntf = buildNotification(false);
			int flags = 0;

			if ((ntf != null)&&foregroundActive)
			{
				showNotification(NTF_ID_STATUS, ntf);
			}

			flags |= groupSwitcher.consumeFlags();

			if (flags != 0)
			{
				scheduleUpdate(flags);
			}
			//-----------------------------------------------------------------------------

			// Cancel notifications not refreshed in this tick
			Iterator<Integer> iter = notifyStates.keySet().iterator();

			Integer ntfId;
			NotifyState state;

			// Removing through the iterator keeps the Hashtable iteration valid while stale ids
			// are dropped.
			while (iter.hasNext())
			{
				ntfId = iter.next();
				state = notifyStates.get(ntfId);

				if ((state != null)&&(state.lastTick < tickCounter))
				{
					ntfManager.cancel(ntfId);

					iter.remove();
				}
			}
			//-----------------------------------------------------------------------------
		}
		catch (Exception e)
		{
			MyApp.logError(TAG, e);
		}
	}
	//---------------------------------------------------------------------

	void createChannels()
	{
		// Only on O and later. Channels are recreated only when the localised names hash
		// differently, as after a locale change. Creating an existing channel id updates its name,
		// while the unused ids listed below are deleted. The half-second sleep happens only when
		// one of the two channels did not exist before.
		try
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			{
				return;
			}

			Resources res = getResources();

			String statusChan = res.getString(R.string.str_ntf_category_group_status);
			String unheardChan = res.getString(R.string.str_ntf_category_unheard_messages);

			int hash = 17;
			hash = hash*31+statusChan.hashCode();
			hash = hash*31+unheardChan.hashCode();

			if (channelHash == hash)
			{
				return;
			}

			channelHash = hash;

			NotificationManagerCompat mgr = NotificationManagerCompat.from(this);

			NotificationChannel chan = null;

			boolean modified = ((mgr.getNotificationChannel(NTF_CHAN_STATUS) == null)||
								(mgr.getNotificationChannel(NTF_CHAN_UNHEARD) == null));
			//--------------------------------------------------------------------------

			v_2.a();
			// Status channel: high importance, but with no badge, vibration or lights.
			chan = NotificationChannels.create(NTF_CHAN_STATUS, statusChan,
											  NotificationManagerCompat.IMPORTANCE_HIGH);

			chan.setShowBadge(false);
			chan.enableVibration(false);
			chan.enableLights(false);

			mgr.createNotificationChannel(chan);
			//--------------------------------------------------------------------------

			v_2.a();
			// Unheard channel: high importance with lights and vibration.
			chan = NotificationChannels.create(NTF_CHAN_UNHEARD, unheardChan,
											  NotificationManagerCompat.IMPORTANCE_HIGH);

			chan.setShowBadge(false);
			chan.enableLights(true);
			chan.enableVibration(true);

			mgr.createNotificationChannel(chan);
			//--------------------------------------------------------------------------

			// Old channels
			mgr.deleteNotificationChannel("STT_NTF_STATUS");
			mgr.deleteNotificationChannel("STT_NTF_MISSED");
			mgr.deleteNotificationChannel("STT_NTF_TMP222");

			mgr.deleteNotificationChannel("com.sysaren.android.app.NTF_INCOMING");
			mgr.deleteNotificationChannel("com.sysaren.android.app.NTF_INCOMING3");
			mgr.deleteNotificationChannel("com.sysaren.android.app.NTF_STATUS");

			mgr.deleteNotificationChannel("STT_NTF_TMP333");
			mgr.deleteNotificationChannel("STT_NTF_TMP444");

			mgr.deleteNotificationChannel("com.sysaren.android.app.NTF_STATUS_2");
			mgr.deleteNotificationChannel("com.sysaren.android.app.NTF_STATUS_3");
			mgr.deleteNotificationChannel("com.sysaren.android.app.NTF_UNHEARD");
			//----------------------

			if (modified)
			{
				Thread.sleep(500);
			}
		}
		catch (Exception e)
		{
			MyApp.logError(TAG, e);
		}
	}
	//---------------------------------------------------------------------

	void scheduleAlarm()
	{
		if (alarmScheduled >= 0)
		{
			return;
		}

		// The flag is set before the manager lookup, so a missing AlarmManager still prevents
		// later attempts.
		alarmScheduled = 1;

		AlarmManager mgr = (AlarmManager)
				getSystemService(Context.ALARM_SERVICE);

		if (mgr == null)
		{
			return;
		}

		long now = System.currentTimeMillis();

		Intent alarm = new Intent(MyApp.getInstance(), MyService.class);

		alarm.setAction("com.sysaren.android.app.ALARM");
		alarm.putExtra("com.sysaren.android.app.TS", now);

		// Same action and request code 129 as scheduleKeepAlive. Intent equality ignores extras,
		// so this replaces the keep-alive alarm. It fires once, two minutes later, as an ALARM
		// start command.
		PendingIntent intent = PendingIntent.getService(MyApp.getInstance(), 129, alarm,
				PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);

		mgr.cancel(intent);
		mgr.set(AlarmManager.RTC_WAKEUP, now+2*60000, intent);

		onDestroy();
	}
	//---------------------------------------------------------------------

	void switchGroup(int channelId)
	{
		// A positive id selects that group directly, as an indicator tap does. Otherwise the
		// active ids are cycled with wrap-around. For example, with ids [3,7,9] and active 9, the
		// index becomes 3 and wraps to id 3. It does nothing with fewer than two groups or when
		// the current id is not in the list.
		SttServiceCore core = SttServiceCore.getInstance();

		if (core == null)
		{
			return;
		}

		if (channelId > 0)
		{
			activeGroupId = channelId;
		}
		else
		{
			// Cycle to the next group
			int [] ids = core.getActiveGroupIds(null);

			if (ids.length < 2)
			{
				return;
			}

			int idx = Arrays.asList(ArrayUtils.toObject(ids)).indexOf(activeGroupId);

			if (idx < 0)
			{
				return;
			}

			idx++;

			activeGroupId = ids[(idx >= ids.length)?0:idx];
		}
	}
	//---------------------------------------------------------------------

	final static String TAG = "SttMyService";

	/**
	 * Used by both startForeground and notify, so the status notification has a single slot.
	 */
	final static int NTF_ID_STATUS = 32;

	/**
	 * The channel ids also feed statusHash, and createChannels creates both under these ids.
	 */
	final static String NTF_CHAN_STATUS = "com.sysaren.android.app.NTF_STATUS_4";
	final static String NTF_CHAN_UNHEARD = "com.sysaren.android.app.NTF_UNHEARD_2";

	/**
	 * Messages for handler thread.
	 */
	private static final int MSG_CREATE                  = 1;
	/**
	 * ServiceHandler reads each of these from msg.what.
	 */
	private static final int MSG_CONFIG_CHANGED          = 2;
	private static final int MSG_UPDATE_UI               = 4;
	private static final int MSG_DELAYED_UPDATE          = 5;
	private static final int MSG_TALK_BUTTON             = 6;
	//---------------------------------------------------------------------

	private static HandlerThread updateThread = null;
	/**
	 * Static, set in onCreate and nulled first in onDestroy. Callers copy it and check for null
	 * before sending.
	 */
	private static ServiceHandler updateHandler = null;

	/**
	 * Holds the service weakly so that queued messages do not keep a destroyed service reachable.
	 * Every message is dropped once the service or the core is gone.
	 */
	static class ServiceHandler extends Handler
	{
		private final WeakReference<MyService> serviceRef;

		ServiceHandler(Looper looper, MyService service)
		{
			super(looper);

			serviceRef = new WeakReference<MyService>(service);
		}

		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				MyService service = serviceRef.get();
				SttServiceCore core = SttServiceCore.getInstance();

				if ((service == null)||(core == null))
				{
					return;
				}

				switch (msg.what)
				{
				// Channels are created before the core starts, so notifications it triggers can
				// use them.
				case MSG_CREATE:
					service.createChannels();
					core.start();
					break;
				// Resets the group switcher and rebuilds, because layout direction and resources
				// may have changed.
				case MSG_CONFIG_CHANGED:
					service.groupSwitcher.reset();
					service.refreshNotifications();
					break;
				case MSG_UPDATE_UI:
					service.refreshNotifications();
					break;
				case MSG_DELAYED_UPDATE:
					service.pendingNotify = false;
					service.refreshNotifications();
					break;
				// Toggles the group switcher. Starting it seeds it with the last active group and
				// refreshes at once, with nothing happening if no such group exists.
				case MSG_TALK_BUTTON:
					if (service.groupSwitcher.isActive())
					{
						service.groupSwitcher.stop();
					}
					else
					{
						SttChannel2 group = core.getLastActiveGroup();

						if (group != null)
						{
							service.groupSwitcher.start(group);
							service.groupSwitcher.update(true, false);
							service.refreshNotifications();
						}
					}

					break;
				}
			}
			catch (Exception e)
			{
				MyApp.logError(TAG, e);
			}
		}
	}
	//---------------------------------------------------------------------

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// The rebuild is handed to the update thread so it runs in order with the other refreshes.
		super.onConfigurationChanged(newConfig);

		Handler handler = updateHandler;

		if (handler != null)
		{
			Message msg = new Message();

			msg.what = MSG_CONFIG_CHANGED;

			handler.sendMessage(msg);
		}
	}
	//---------------------------------------------------------------------

	@Override
	public IBinder onBind(Intent intent)
	{
		// The core singleton is returned as the binder for clients. It is null when no core
		// exists.
		SttServiceCore.putLongPref(this, "dbg12", System.currentTimeMillis());
		return SttServiceCore.getInstance();
	}
	//---------------------------------------------------------------------

	class EventReceiver extends BroadcastReceiver
	{
		/**
		 * Runs on the update thread because onCreate registered the receiver with updateHandler.
		 * Events are ignored unless the core's transport is active. Bit 2 schedules the alarm and
		 * returns without a refresh. Every other EVENT ends with updateForeground and
		 * refreshNotifications.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent == null)
			{
				return;
			}

			try
			{
				String action = intent.getAction();

				if (action == null)
				{
					return;
				}

				SttServiceCore core = SttServiceCore.getInstance();

				if ((core == null)||!core.isTransportActive())
				{
					return;
				}

				if (action.equals("com.sysaren.android.app.EVENT"))
				{
					int code = intent.getIntExtra("com.sysaren.android.app.CODE", 0);

					if ((code & 0x80) != 0)
					{
						fgsTypeChanged = false;
					}

					// Leaving foreground here lets the updateForeground call below start it again
					// with a fresh notification.
					if ((code & 0x200) != 0)
					{
						fgsTypeChanged = false;

						stopForegroundNotif(4);
					}

					if ((code & 0x20) != 0)
					{
						stopCoreWork();
					}

					if ((code & 8) != 0)
					{
						fgsTypeChanged = false;

						if (core.checkPermission(Manifest.permission.SYSTEM_ALERT_WINDOW))
						{
							Bundle params = intent.getBundleExtra("com.sysaren.android.app.PARAMS");

							if (params != null)
							{
								// While capturing, unlocked and not in the
								// primary-allowed-with-option mode, the params go to the group
								// switcher. Otherwise, unless touch exploration is on, the main
								// activity opens with the interrupt, channel and user ids from the
								// params, each defaulting to 0.
								if (core.isCapturing()&&
									!core.isKeyguardLocked()&&
									(!core.isPrimaryAllowed()||!core.isOptionOn()))
								{
									groupSwitcher.handleParams(params);
								}
								else if (!core.isTouchExplorationOn())
								{
									core.openMainActivity(params.getInt("com.sysaren.android.app.INTERRUPT", 0),
											params.getInt("com.sysaren.android.app.CHANNEL_ID", 0),
											params.getInt("com.sysaren.android.app.USER_ID", 0));
								}
							}
						}
					}

					if ((code & 0x100) != 0)
					{
						fgsTypeChanged = false;
					}

					if ((code & 2) != 0)
					{
						scheduleAlarm();
						return;
					}

					updateForeground();
				}
				else if (action.equals(Intent.ACTION_LOCALE_CHANGED))
				{
					// Channel names are localised, so a locale change recreates them under new
					// names.
					createChannels();
				}

				refreshNotifications();
			}
			catch (Throwable e)
			{
				MyApp.logError(TAG, e);
			}
		}
	}
	//---------------------------------------------------------------------

	@Override
	public void onCreate()
	{
		// Order matters here. The thread and handler must exist before the core, which receives
		// the handler. The receiver is bound to that handler, and MSG_CREATE is queued last so
		// channel setup and core start run on that thread. A failure is logged and reported to the
		// core with creation code 2.
		long ts = System.currentTimeMillis();

		try
		{
			SttServiceCore.loadDebugPrefs(this);
			//----------------------

			updateThread = new HandlerThread("SttMyServiceThread");
			updateThread.start();

			updateHandler = new ServiceHandler(updateThread.getLooper(), this);
			//----------------------

			core = new SttServiceCore(this, updateHandler);
			//----------------------

			IntentFilter intentFilter = new IntentFilter();

			intentFilter.addAction("com.sysaren.android.app.EVENT");
			intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);

			eventReceiver = new EventReceiver();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				// RECEIVER_NOT_EXPORTED limits delivery to this app's own broadcasts, and the
				// handler puts onReceive on the update thread.
				registerReceiver(eventReceiver, intentFilter, null, updateHandler, Context.RECEIVER_NOT_EXPORTED);
			}
			else
			{
				// Below API 33 a permission that only this app holds keeps other apps out.
				registerReceiver(eventReceiver, intentFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", updateHandler);
			}
			//----------------------

			Message msg = new Message();

			msg.what = MSG_CREATE;

			updateHandler.sendMessage(msg);
			//----------------------

			SttServiceCore.putLongPref(this, "dbg11", SttServiceCore.createTime);

			SttServiceCore.putLongPref(this, "dbg5", ts);
			SttServiceCore.putStringPref(this, "dbg16", "DONE / "+SttServiceCore.statusText);
		}
		catch (Exception e)
		{
			SttServiceCore.logServiceCreation(2);
			MyApp.logError(TAG, e);
		}
	}
	//---------------------------------------------------------------------

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The core sees every intent first through handleMediaIntent. Channel and record ids
		// default to 0 when missing. Actions that come from the notification mark background audio
		// as working. Every start ends with event 0x80, which clears fgsTypeChanged and runs
		// updateForeground. START_STICKY restarts come with a null intent, so no action runs.
		String action = (intent != null)?intent.getAction():null;

		SttServiceCore.putLongPref(this, "dbg6", System.currentTimeMillis());
		SttServiceCore.putStringPref(this, "dbg15", action);

		SttServiceCore core = SttServiceCore.getInstance();

		if (core != null)
		{
			core.handleMediaIntent(intent);
		}

		boolean fromIntent = false;

		if (action != null)
		{
			switch (action)
			{
			case "com.sysaren.android.app.REPLAY_UNHEARD":
				int channelId = intent.getIntExtra("com.sysaren.android.app.CHANNEL_ID", 0);
				int recordId = intent.getIntExtra("com.sysaren.android.app.RECORD_ID", 0);

				if (core != null)
				{
					core.replayRecord(channelId, recordId, 2);
				}

				fromIntent = true;
				break;
			case "com.sysaren.android.app.REPLAY":
				channelId = intent.getIntExtra("com.sysaren.android.app.CHANNEL_ID", 0);
				recordId = intent.getIntExtra("com.sysaren.android.app.RECORD_ID", 0);

				if (core != null)
				{
					core.replayRecord(channelId, recordId, 0);
				}

				fromIntent = true;
				break;
			case "com.sysaren.android.app.BOOKMARK":
				channelId = intent.getIntExtra("com.sysaren.android.app.CHANNEL_ID", 0);
				recordId = intent.getIntExtra("com.sysaren.android.app.RECORD_ID", 0);

				if (core != null)
				{
					core.bookmarkRecord(channelId, recordId);
				}

				fromIntent = true;
				break;
			case "com.sysaren.android.app.STOP":
				channelId = intent.getIntExtra("com.sysaren.android.app.CHANNEL_ID", 0);
				recordId = intent.getIntExtra("com.sysaren.android.app.RECORD_ID", 0);

				if (core != null)
				{
					core.resetAudio(channelId, recordId);
				}

				fromIntent = true;
				break;

			case "com.sysaren.android.app.OPEN_UI":
				if (core != null)
				{
					channelId = intent.getIntExtra("com.sysaren.android.app.CHANNEL_ID", 0);
					// target is read before openMainActivity. Without it, a secure-locked device
					// vibrates for 60 ms after the open request.
					boolean target = (core.isPrimaryAllowed()&&core.isOptionOn());

					core.openMainActivity(3, channelId, -1);

					if (core.isKeyguardSecureLocked()&&!target)
					{
						Vibrator v = (Vibrator) MyApp.getInstance().getSystemService(Context.VIBRATOR_SERVICE);

						if (v != null)
						{
							v.vibrate(60);
						}
					}
				}

				fromIntent = true;
				break;
			case "com.sysaren.android.app.SWITCH_GROUP":
				// The default of -1 makes switchGroup cycle when the intent carries no channel id.
				int channelNext = intent.getIntExtra("com.sysaren.android.app.CHANNEL_ID", -1);

				switchGroup(channelNext);
				sendUpdateMessage();

				fromIntent = true;
				break;
			case "com.sysaren.android.app.ALARM":
				if (startMode < 0)
				{
					startMode = 2;
				}

				// An ALARM start does not set fromIntent, so it does not mark background audio as
				// working.
				SttServiceCore.requestUpdate(0, 50);
				break;
			}

			if (startMode < 0)
			{
				startMode = 1;
			}
		}

		if (fromIntent && (core != null))
		{
			core.setBoolParam("ParamBgAudioGood", true);
		}

		if (startMode < 0)
		{
			startMode = 0;
		}

		onWake(new SttServiceCore.PendingEvent(128, 0));

		return START_STICKY;
	}
	//---------------------------------------------------------------------

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Clears the core's UI state once the last client unbinds. Returning true makes the system
		// call onRebind on the next bind.
		SttServiceCore core = SttServiceCore.getInstance();

		if (core != null)
		{
			core.updateUiState(0, 0, 0, -1, 0, 0);
		}

		SttServiceCore.putLongPref(this, "dbg13", System.currentTimeMillis());
		return true; // Rebind
	}
	//---------------------------------------------------------------------

	@Override
	public void onRebind(Intent intent)
	{
		SttServiceCore.putLongPref(this, "dbg12", System.currentTimeMillis());
	}
	//---------------------------------------------------------------------

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		// When the task is swiped away while transport is active, audio is enabled in the core.
		try
		{
			SttServiceCore core = SttServiceCore.getInstance();

			if ((core != null)&&core.isTransportActive())
			{
				core.setAudioEnabled(true);
			}
		}
		catch (Exception e)
		{
			SttServiceCore.logError(TAG, e);
		}
		//----------------------

		SttServiceCore.putLongPref(this, "dbg7", System.currentTimeMillis());
	}
	//---------------------------------------------------------------------

	@Override
	public void onTrimMemory(int level)
	{
		SttServiceCore.putLongPref(this, "dbg8", System.currentTimeMillis());
		SttServiceCore.putLongPref(this, "dbg9", level);
	}
	//---------------------------------------------------------------------

	@Override
	public void onDestroy()
	{
		// Teardown order: null updateHandler so no new messages are queued, unregister the
		// receiver, quit the thread, leave foreground, then stop the core.
		SttServiceCore.acquireCpuLock(10000, 5);
		//----------------------

		updateHandler = null;

		if (eventReceiver != null)
		{
			unregisterReceiver(eventReceiver);
			eventReceiver = null;
		}

		if (updateThread != null)
		{
			updateThread.quit();
			updateThread = null;
		}
		//----------------------

		stopForegroundNotif(3);

		if (core != null)
		{
			core.stop();
			core = null;
		}
		//----------------------

		SttServiceCore.putLongPref(this, "dbg10", System.currentTimeMillis());

		System.exit(0);
	}
	//---------------------------------------------------------------------

	boolean startForegroundNotif(int pos, int type)
	{
		// Returns true once foreground is running and a refresh is queued. It returns false
		// without a core or notification, or when startForeground never succeeded. If the start
		// succeeded and a later step failed, it still returns true. The do/while(false) lets a
		// failed start break straight to the shared cleanup. On S and later, a
		// ForegroundServiceStartNotAllowedException without a battery exemption raises a banner
		// and stops. On U and later, a SecurityException is retried with fewer type bits.
		SttServiceCore core = SttServiceCore.getInstance();

		if (core == null)
		{
			return false;
		}

		Notification ntf = buildNotification(true);

		if (ntf == null)
		{
			return false;
		}

		int tryType = type;
		boolean started = false;

		Exception error;

		while (true)
		{
			do
			{
				try
				{
					// Outside foreground the service first starts itself. On O and later,
					// startForegroundService must be followed by startForeground, which happens on
					// the next step.
					if (!foregroundActive)
					{
						Intent intent = new Intent(this, MyService.class);

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
						{
							startForegroundService(intent);
						}
						else
						{
							startService(intent);
						}
					}

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
					{
						startForeground(NTF_ID_STATUS, ntf, tryType);
					}
					else
					{
						startForeground(NTF_ID_STATUS, ntf);
					}

					fgsType = tryType;
					foregroundActive = true;

					// Marks a downgrade, such as microphone dropped, so updateForeground does not
					// retry the refused type on every event.
					fgsTypeChanged = (tryType != type);

					if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)&&
						(fgsType&ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE) != 0)
					{
						core.setBoolParam("ParamBgAudioGood", true);
					}
				}
				catch (Exception e)
				{
					error = e;
					break;
				}

				started = true;

				try
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					{
						sendUpdateMessage();
					}

					core.requestRefresh(2);

					return true;
				}
				catch (Exception e)
				{
					error = e;
				}
			}
			while (false);
			//----------------------

			stopForeground(true);
			stopSelf();
			//----------------------

			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)&&
				(error instanceof ForegroundServiceStartNotAllowedException)&&
				!MyApp.isBatteryUnrestricted())
			{
				core.setBannerState(2832, 0);
				return started;
			}
			//----------------------

			if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)||
				!(error instanceof SecurityException))
			{
				break;
			}

			// Retry without microphone, then without location
			int newType = tryType&~ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;

			if (newType == tryType)
			{
				newType &= ~ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;

				if (newType == tryType)
				{
					break;
				}
			}

			tryType = newType;
		}
		//----------------------

		SttServiceCore.logServiceCreation(pos);
		MyApp.logError(TAG, error);

		return started;
	}
	//---------------------------------------------------------------------

	boolean stopForegroundNotif(int pos)
	{
		// Returns false when not in foreground, so callers can tell nothing changed.
		// stopForeground(true) also removes the status notification.
		if (!foregroundActive)
		{
			return false;
		}

		stopForeground(true);
		foregroundActive = false;

		return true;
	}
	//---------------------------------------------------------------------

	void updateForeground()
	{
		// Brings foreground state in line with core.isForeground(). It starts or restarts unless
		// already in foreground with the same type or after a downgrade. For example, a newly
		// granted RECORD_AUDIO changes the computed type and triggers a restart. When not
		// required, foreground ends and the service stops itself. The keep-alive alarm and
		// autostart setting change only when foreground state actually changed.
		if (updateHandler == null)
		{
			return;
		}

		SttServiceCore core = SttServiceCore.getInstance();

		if (core == null)
		{
			return;
		}

		boolean required = core.isForeground();
		int type = computeFgsType();

		boolean updated = true;

		if (required)
		{
			if ((foregroundActive && ((fgsType == type)||fgsTypeChanged))||
				!startForegroundNotif(0, type))
			{
				updated = false;
			}
		}
		else if (foregroundActive && stopForegroundNotif(0))
		{
			stopSelf();
		}
		else
		{
			updated = false;
		}

		if (updated)
		{
			scheduleKeepAlive(required);

			MyApp.getInstance().setAutostartEnabled(required);
		}
	}
	//---------------------------------------------------------------------

	void scheduleKeepAlive(boolean repeat)
	{
		// Shares the ALARM action and request code 129 with scheduleAlarm, so cancel clears either
		// alarm. With repeat set, it adds an inexact, non-waking hourly alarm that first fires
		// after 15 minutes. Without repeat it only cancels.
		AlarmManager mgr = (AlarmManager)
				getSystemService(Context.ALARM_SERVICE);

		if (mgr == null)
		{
			return;
		}

		long now = System.currentTimeMillis();

		Intent intent = new Intent(MyApp.getInstance(), MyService.class);

		intent.setAction("com.sysaren.android.app.ALARM");
		intent.putExtra("com.sysaren.android.app.KA_TS", now);

		PendingIntent ka = PendingIntent.getService(MyApp.getInstance(), 129, intent,
				PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);

		mgr.cancel(ka);

		if (repeat)
		{
			mgr.setInexactRepeating(AlarmManager.RTC,
									now+15*60000,
									AlarmManager.INTERVAL_HOUR, ka);
		}
	}
	//---------------------------------------------------------------------
}

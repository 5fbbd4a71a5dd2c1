/*
 * Holds one group's state in memory and mirrors it to the database: loadFromDb, or init followed
 * by setup, fills the fields. Every settings change edits the params JSON under the instance lock,
 * then save() writes the whole channels row and an event tells the UI. Talk records start in
 * pending (startTalk) and move into records once they are stored (addRecordToChannel); they leave
 * through deleteRecords, and every such change recounts unheard records with resetUnread. The
 * instance monitor guards all fields, while database writes, core callbacks and record calls run
 * outside it on snapshot copies. tick drives the periodic work: record ticks, home-network
 * detection and history trimming.
 */
package com.sysaren.android.app.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A group: one row of the channels table, its members (ChatUser, users table) and its records
 * (SttAudioRecord, history table). The settings the UI edits are kept as JSON in the params
 * column. The creator holds the group's EC key pair: the private key signs the group descriptor
 * (descr/signature) and the invitations that describe() hands out; members who joined keep the
 * public key and the signed descriptor they joined with.
 *
 * Group banners (codes as in MyApp.messageCodes) live here with their state (0 none, 1 shown,
 * 2 dismissed, 3 dismissed for good) and reach the UI through the core's pending banner list.
 * 772 AccessDenied marks this device as denied by an admin and 2178 AudioLimit marks the group's
 * free audio time as used up, for as long as their state is not 0.
 */
public class SttChannel2 extends SttChannel.Stub {

	/** Why startTalk returned null (code 0 after a successful start). */
	static final class Result {
		/**
		 * Written by every startTalk call, so a 0 after an earlier failure means the latest
		 * attempt succeeded; callers read it through getLastResult's copy.
		 */
		int code = 0;
	}

	/** The effects and volumes of a group, read by the sessions of its records. */
	static final class FxSettings {
		/**
		 * Effect indexes as stored in the params keys FxStartIndex to FxRecEndIndex; the volumes
		 * come from FxVolume and VoiceVolume, whose default is 75.
		 */
		int playStartFx;
		int playEndFx;
		int markedStartFx;
		int markedEndFx;
		int recordStartFx;
		int recordEndFx;
		int fxVolume;
		int voiceVolume;
	}

	/**
	 * startTalk stores these codes in lastResult; its checks run in this order of priority, and
	 * the first one that fails decides the code.
	 */
	static final int TALK_INACTIVE = 1;
	static final int TALK_DENIED = 2;
	static final int TALK_NO_USER = 3;
	static final int TALK_BUSY = 4;
	static final int TALK_AUDIO_LIMIT = 5;

	// channels.flags
	private static final int FLAG_ADMIN = 1;
	/**
	 * Set on a joined group whose verified descriptor has flags bit 1 (setup, applyKeyMaterial);
	 * creating a group in setup does not set it.
	 */
	private static final int FLAG_PREMIUM = 2;

	// ChannelData0.flags, as the UI reads them
	private static final int CD_ENABLED = 1;
	/**
	 * CD_CAN_SIGN means this device holds the private key, so describe can make invitations and
	 * matchesName can re-sign the descriptor.
	 */
	private static final int CD_CAN_SIGN = 4;
	private static final int CD_ACTIVE = 256;
	private static final int CD_PRIMARY = 512;
	private static final int CD_OUT_OF_HOME = 2048;
	private static final int CD_PREMIUM = 4096;
	private static final int CD_DENIED = 8192;
	/**
	 * getChannelInfo sets CD_CAN_TALK only together with CD_OPERATIONAL, both from isOperational.
	 */
	private static final int CD_CAN_TALK = 16384;
	private static final int CD_ADMIN = 262144;
	private static final int CD_OPERATIONAL = 524288;
	/**
	 * CD_SYNCED needs both SyncEnabled in params and a linked account at the core.
	 */
	private static final int CD_SYNCED = 0x2000000;

	// ChatUser flags
	private static final int USER_ADMIN = 262144;
	/**
	 * The ChatUser bits that changeUserFlags sets or clears; only an admin of the group may change
	 * them.
	 */
	private static final int USER_BLOCKED = 8192;

	// event flags (SttViewModel.onCoreChanged)
	private static final int EVT_CHANNEL = 0x10000;
	private static final int EVT_USERS = 0x20000;
	private static final int EVT_RECORDS = 0x40000;
	private static final int EVT_USER = 0x200000;

	/**
	 * A banner's state lives in params.banners under its code; getBannerState answers -1 for any
	 * code outside BANNERS.
	 */
	static final int BNR_ACCESS_DENIED = 772;
	static final int BNR_AUTOPLAY_FIXED = 1282;
	static final int BNR_AUDIO_LIMIT = 2178;
	static final int BNR_INVITE = 2561;
	static final int BNR_ADD_HOME_NET = 3088;
	/**
	 * The loops in loadFromDb and deleteGroup walk this list to raise again, or withdraw, every
	 * banner of the group.
	 */
	private static final int[] BANNERS = {BNR_ACCESS_DENIED, BNR_AUTOPLAY_FIXED, BNR_AUDIO_LIMIT, BNR_INVITE, BNR_ADD_HOME_NET};

	// Int settings and their defaults (those of FragmentSettings for a new group). Enabled and
	// Speaker are the modes start() and pause() cycle: 0 off, 1 always, 2 in home networks.
	private static final Map<String, Integer> INT_DEFAULTS = new LinkedHashMap<>();
	// Settings the settings screen keeps as list values, so getExtras hands them out as strings.
	private static final List<String> LIST_KEYS = Arrays.asList("ColorIndex", "QuickAnswer", "IgnoreSilentMode",
		"IgnoreDnd", "HistoryKeepDays", "FxStartIndex", "FxEndIndex", "FxPrivStartIndex", "FxPrivEndIndex",
		"FxRecStartIndex", "FxRecEndIndex");

	static {
		// The LinkedHashMap keeps this insertion order, so setup and getExtras walk the keys in
		// it; setInt and getInt accept only these keys plus alerted.
		INT_DEFAULTS.put("ColorIndex", 0);
		INT_DEFAULTS.put("QuickAnswer", 1);
		INT_DEFAULTS.put("IgnoreSilentMode", 2);
		INT_DEFAULTS.put("IgnoreDnd", 2);
		// Seconds, not days: 604800 s is seven days, and trimHistory multiplies by 1000 to compare
		// with millisecond timestamps.
		INT_DEFAULTS.put("HistoryKeepDays", 604800);
		INT_DEFAULTS.put("FxStartIndex", 3);
		INT_DEFAULTS.put("FxEndIndex", 11);
		INT_DEFAULTS.put("FxPrivStartIndex", 3);
		INT_DEFAULTS.put("FxPrivEndIndex", 14);
		INT_DEFAULTS.put("FxRecStartIndex", 0);
		INT_DEFAULTS.put("FxRecEndIndex", 1);
		INT_DEFAULTS.put("FxVolume", 75);
		INT_DEFAULTS.put("VoiceVolume", 75);
		INT_DEFAULTS.put("Enabled", 1);
		INT_DEFAULTS.put("Speaker", 1);
	}

	/**
	 * 0 until save() inserts the channels row; isNotLocalOnly, deleteGroup, the member directories
	 * and the banner tokens all need a positive id.
	 */
	private int id = 0;
	/**
	 * init stores it without dashes and in lower case, so lookups through normalizeGuid match
	 * either form.
	 */
	private String guid = null;
	private int flags = 0;
	/**
	 * Every user setting plus the aliases and banners; save() serializes it whole into the params
	 * column.
	 */
	private JSONObject params = new JSONObject();
	/**
	 * descr, signature and publicKey stay empty until known, and privateKey stays null on a device
	 * that joined, which blocks describe and renaming.
	 */
	private byte[] descr = new byte[0];
	private byte[] signature = new byte[0];
	/**
	 * SHA-256 of the password, or null when there is no password.
	 */
	private byte[] passwordHash = null;
	private byte[] publicKey = new byte[0];
	private byte[] privateKey = null;

	/**
	 * Members in table order; a member's index in this list is the slot resetUnread hands it.
	 */
	private final ArrayList<ChatUser> users = new ArrayList<>();
	// history order: oldest first
	private final ArrayList<SttAudioRecord> records = new ArrayList<>();
	// talk records not stored yet (no audio so far)
	private final ArrayList<SttAudioRecord> pending = new ArrayList<>();

	/**
	 * False until loading or setup completes; save() writes nothing while it is false.
	 */
	private boolean loaded = false;
	/**
	 * Set when setUserName changes an alias before loading ends, so loadFromDb saves once loaded
	 * is true.
	 */
	private boolean aliasesChanged = false;
	/**
	 * Set once by deleteGroup and never cleared; save(), addRecordToChannel and isNotLocalOnly
	 * refuse to act on a deleting group.
	 */
	private boolean deleting = false;
	/**
	 * While the group's history is visible, a higher unheard count does not reset alerted.
	 */
	private boolean visible = false;
	/**
	 * Refreshed by refreshHomeNets on each tick; mode 2 of Enabled and Speaker depends on it.
	 */
	private boolean inHomeNet = false;
	private int unheardCount = 0;
	/**
	 * False until the first resetUnread, so that first count never counts as new records arriving.
	 */
	private boolean counted = false;
	private long lastActivityTs = 0;
	/**
	 * Time of the last trimHistory run; tick trims at most once per 60 seconds.
	 */
	private long lastTrimTs = 0;
	/**
	 * Raised on each name or nickname change and reported as ChannelData0.version.
	 */
	private int version = 0;
	private final Result lastResult = new Result();

	////////// loading, creating, saving

	void init(String guid, int flags) {
		// A null guid makes a new group id: a random UUID without dashes. The params are reset, so
		// init must come before setup, which reads this guid.
		synchronized (this) {
			this.guid = guid != null ? normalizeGuid(guid) : UUID.randomUUID().toString().replace("-", "");
			this.flags = flags;
			this.params = new JSONObject();
		}
	}

	/**
	 * The caller owns the channels cursor, already positioned on the row; this method closes only
	 * the two cursors it opens.
	 */
	void loadFromDb(SQLiteDatabase db, Cursor cursor) {
		SttServiceCore core = SttServiceCore.getInstance();
		// Without the core the group can be neither registered nor looked up, so nothing is read.
		if (core == null) {
			return;
		}
		Cursor userCursor = null;
		Cursor recordCursor = null;
		try {
			synchronized (this) {
				id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
				guid = cursor.getString(cursor.getColumnIndexOrThrow("guid"));
				flags = cursor.getInt(cursor.getColumnIndexOrThrow("flags"));
				String json = cursor.getString(cursor.getColumnIndexOrThrow("params"));
				params = json != null ? new JSONObject(json) : new JSONObject();
				descr = cursor.getBlob(cursor.getColumnIndexOrThrow("descr"));
				signature = cursor.getBlob(cursor.getColumnIndexOrThrow("signature"));
				passwordHash = cursor.getBlob(cursor.getColumnIndexOrThrow("password_hash"));
				publicKey = cursor.getBlob(cursor.getColumnIndexOrThrow("public_key"));
				privateKey = cursor.getBlob(cursor.getColumnIndexOrThrow("private_key"));
				// A row without a guid is left unloaded: this return still runs the finally block,
				// and loaded stays false.
				if (TextUtils.isEmpty(guid)) {
					return;
				}
			}
			String[] args = new String[]{String.valueOf(id)};

			// Members first: the records look their senders and recipients up while loading.
			userCursor = db.query("users", null, "channel_id = ?", args, null, null, "id");
			while (userCursor.moveToNext()) {
				ChatUser user = new ChatUser(this, userCursor);
				synchronized (this) {
					users.add(user);
				}
			}

			// Registered before the records load, because they find their group through the core.
			core.addGroup(this);

			recordCursor = db.query("history", null, "channel_id = ?", args, null, null, "id");
			while (recordCursor.moveToNext()) {
				SttAudioRecord record = new SttAudioRecord(this, recordCursor);
				// Records without a stored id, or marked deleted, are skipped and never listed.
				if (record.getId() <= 0 || record.isDeleted()) {
					continue;
				}
				synchronized (this) {
					records.add(record);
					// The newest record timestamp becomes the activity time.
					lastActivityTs = Math.max(lastActivityTs, record.getTimestamp());
				}
			}
		} catch (Exception e) {
			// A failure partway keeps whatever was read; the check below decides whether the group
			// counts as loaded.
			SttServiceCore.logError("SttChannel", e);
		} finally {
			if (userCursor != null) {
				userCursor.close();
			}
			if (recordCursor != null) {
				recordCursor.close();
			}
		}

		boolean moved;
		synchronized (this) {
			// Only when the core holds this very instance under its guid is the group marked
			// loaded; otherwise save() keeps refusing to write it.
			if (core.getGroupByKey(guid) != this) {
				return;
			}
			loaded = true;
			moved = aliasesChanged;
		}
		// A rename kept in the users table (nameChanged) has been moved into the aliases.
		if (moved) {
			save();
		}
		// The core's banner list lives in memory only, so shown banners are raised again.
		for (int code : BANNERS) {
			// Only state 1 is raised again; dismissed banners (2, 3) stay off the list.
			if (getBannerState(code) == 1) {
				core.addPendingToken(getId(), code, new Bundle());
			}
		}
		// The first count after loading is quiet because counted is still false, so stored unheard
		// records do not alert again.
		resetUnread();
	}

	/**
	 * Applies the settings of a new group (after init). Without "Guid" the group is created here
	 * with a new key pair and this device as its admin. With "Guid" it is joined: a PasswordCrc
	 * other than 0 needs the matching Password, and an invitation's descriptor (Descr, Signature,
	 * PublicKey from getGroupInfo) must verify. Returns 0, -2 for a known group, -3 for a wrong
	 * password, -4 for a missing name or nickname, -1 on any other failure.
	 */
	@Override
	public int setup(Bundle data) {
		try {
			SttServiceCore core = SttServiceCore.getInstance();
			if (core == null || data == null) {
				return -1;
			}
			// Both names are trimmed, and a blank one gives -4 before any other check.
			String name = trimmed(data.getString("Name"));
			String nickname = trimmed(data.getString("User"));
			if (name.isEmpty() || nickname.isEmpty()) {
				return -4;
			}
			// The guid comes from init; for a join it must already be the invited group's guid, as
			// the descriptor check below demands.
			String guid = getGuid();
			if (core.getGroupByKey(guid) != null) {
				return -2;
			}
			String password = data.getString("Password", "");
			// An empty password gives CRC 0, the same value that means no password in a
			// descriptor.
			int passwordCrc = crc32(password);
			// The Guid key only selects the mode; its value is not read here.
			boolean joining = data.getString("Guid") != null;

			int newFlags = 0;
			long invitedTs = 0L;
			byte[] newDescr;
			byte[] newSignature = new byte[0];
			byte[] newPublicKey = new byte[0];
			byte[] newPrivateKey = null;
			if (joining) {
				// A PasswordCrc of 0 skips the check; otherwise the typed password's CRC must
				// match, so for example an empty password against a nonzero CRC gives -3.
				int expectedCrc = data.getInt("PasswordCrc", 0);
				if (expectedCrc != 0 && expectedCrc != passwordCrc) {
					return -3;
				}
				byte[] invDescr = data.getByteArray("Descr");
				byte[] invSignature = data.getByteArray("Signature");
				byte[] invKey = data.getByteArray("PublicKey");
				// With all three parts present, the invitation is verified, and its name, time and
				// premium bit replace what the data says.
				if (invDescr != null && invSignature != null && invKey != null) {
					Descriptor d = Descriptor.parse(invDescr);
					if (!verify(invDescr, invSignature, invKey) || !guid.equals(normalizeGuid(d.guid))) {
						return -1;
					}
					// Bit 1 of the descriptor flags is the premium bit that describe writes.
					if ((d.flags & 1) != 0) {
						newFlags |= FLAG_PREMIUM;
					}
					name = d.name;
					invitedTs = d.ts;
					newDescr = invDescr;
					newSignature = invSignature;
					newPublicKey = invKey;
				} else {
					// Joined from a search result: the key material comes later from the group.
					newDescr = new Descriptor(guid, name, expectedCrc, 0, 0).toBytes();
				}
			} else {
				// Creating: a 256-bit EC key pair is made here and the descriptor is signed at
				// once, so the creator can invite right away.
				KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
				generator.initialize(256);
				KeyPair keys = generator.generateKeyPair();
				newPublicKey = keys.getPublic().getEncoded();
				newPrivateKey = keys.getPrivate().getEncoded();
				newFlags |= FLAG_ADMIN;
				// The creator's own descriptor carries the current time and flags 0.
				newDescr = new Descriptor(guid, name, passwordCrc, 0, System.currentTimeMillis()).toBytes();
				newSignature = sign(newDescr, newPrivateKey);
			}

			// The new key material, flags and params are set together under the lock before the
			// first save.
			synchronized (this) {
				flags = newFlags;
				descr = newDescr;
				signature = newSignature;
				publicKey = newPublicKey;
				privateKey = newPrivateKey;
				passwordHash = password.isEmpty() ? null : sha256(password);
				params.put("Name", name);
				params.put("User", nickname);
				params.put("Password", password);
				params.put("InvitedTs", invitedTs);
				// Each known int setting takes the supplied value converted by toInt, or its
				// default when absent; keys outside INT_DEFAULTS are ignored.
				for (String key : INT_DEFAULTS.keySet()) {
					params.put(key, data.containsKey(key) ? toInt(data.get(key), INT_DEFAULTS.get(key)) : INT_DEFAULTS.get(key));
				}
				// ColorIndex is clamped to 0..11, so 15 becomes 11.
				params.put("ColorIndex", clamp(params.getInt("ColorIndex"), 0, 11));
				params.put("Hidden", data.getBoolean("Hidden", false));
				params.put("SyncEnabled", data.getBoolean("SyncEnabled", false));
				String[] nets = data.getStringArray("HomeNets");
				params.put("HomeNets", new JSONArray(nets != null ? Arrays.asList(nets) : new ArrayList<String>()));
				// loaded must be true before save(), which refuses to write an unloaded group.
				lastActivityTs = System.currentTimeMillis();
				loaded = true;
			}
			// save() inserts the row and assigns the id; the group reaches the core only after
			// that.
			if (!save()) {
				return -1;
			}
			core.addGroup(this);
			// Only the creator gets the invite banner, and its pending token needs the id that
			// save() assigned.
			if (!joining) {
				setBannerState(BNR_INVITE, 1);
			}
			scheduleSync();
			return 0;
		} catch (Exception e) {
			SttServiceCore.logError("SttChannel", e);
			return -1;
		}
	}

	/** Writes the channels row; inserts it (and takes the new id) while the group has none. */
	private boolean save() {
		SttDatabaseHelper helper = SttServiceCore.getDbHelper();
		if (helper == null) {
			return false;
		}
		ContentValues values = new ContentValues();
		int rowId;
		synchronized (this) {
			// The row values are copied under the lock and written outside it.
			if (!loaded || deleting) {
				return false;
			}
			rowId = id;
			values.put("guid", guid);
			values.put("flags", flags);
			values.put("params", params.toString());
			values.put("descr", descr);
			values.put("signature", signature);
			values.put("password_hash", passwordHash);
			values.put("public_key", publicKey);
			values.put("private_key", privateKey);
		}
		SQLiteDatabase db = helper.getWritableDatabase();
		boolean saved = false;
		try {
			db.beginTransaction();
			// insert returns -1 on failure, which the check turns into a rollback and a false
			// result.
			if (rowId <= 0) {
				rowId = (int) db.insert("channels", null, values);
				if (rowId <= 0) {
					throw new Exception("DB002");
				}
			} else {
				db.update("channels", values, "id = ?", new String[]{String.valueOf(rowId)});
			}
			db.setTransactionSuccessful();
			saved = true;
		} catch (Exception e) {
			SttServiceCore.logError("SttChannel", e);
		} finally {
			db.endTransaction();
		}
		// The id is taken only after a committed write, so a failed insert leaves the group at 0.
		if (saved) {
			synchronized (this) {
				id = rowId;
			}
		}
		return saved;
	}

	/** Frees the records' sessions. The core calls it when it drops the group. */
	void release() {
		// Pending talk records are released too, and the pending list is emptied so tick no longer
		// drives them.
		List<SttAudioRecord> list = snapshotRecords();
		synchronized (this) {
			list.addAll(pending);
			pending.clear();
		}
		for (SttAudioRecord record : list) {
			record.release(true);
		}
	}

	@Override
	public boolean deleteGroup() {
		SttServiceCore core = SttServiceCore.getInstance();
		SttDatabaseHelper helper = SttServiceCore.getDbHelper();
		if (core == null || helper == null) {
			return false;
		}
		String key;
		int groupId;
		synchronized (this) {
			// A second call, or one on a group never stored, returns false; from here on deleting
			// stays set, which stops save() and new records.
			if (deleting || id <= 0) {
				return false;
			}
			deleting = true;
			key = guid;
			groupId = id;
		}
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			// The rows of all three tables go in one transaction; the group still leaves the core
			// and its files are removed below even when this transaction rolls back.
			db.beginTransaction();
			String[] args = new String[]{String.valueOf(groupId)};
			db.delete("history", "channel_id = ?", args);
			db.delete("users", "channel_id = ?", args);
			db.delete("channels", "id = ?", args);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			SttServiceCore.logError("SttChannel", e);
		} finally {
			db.endTransaction();
		}
		// The banner tokens are keyed by group id, so they are withdrawn before the group leaves
		// the core.
		for (int code : BANNERS) {
			core.removePendingToken(groupId, code);
		}
		core.removeGroup(key);
		try {
			// The directory groups/<id> under the app's files dir goes last; getGroupDir throws
			// without a context, and the catch logs that.
			deleteTree(getGroupDir());
		} catch (Exception e) {
			SttServiceCore.logError("SttChannel", e);
		}
		SttServiceCore.requestUpdate(0, 1200);
		return true;
	}

	////////// identity and state

	@Override
	public synchronized int getId() {
		return id;
	}

	synchronized String getGuid() {
		return guid;
	}

	synchronized String getName() {
		return params.optString("Name", "");
	}

	/**
	 * A blank name shows the core's groupNameError text when the core sets one.
	 */
	public String getDisplayName() {
		String name = getName();
		if (name.trim().isEmpty() && SttServiceCore.groupNameError != null) {
			return SttServiceCore.groupNameError;
		}
		return name;
	}

	/**
	 * Out-of-range stored values are clamped, so -3 reads as 0.
	 */
	public int getColorIndex() {
		return clamp(optInt("ColorIndex"), 0, 11);
	}

	private int getEnabledMode() {
		return optInt("Enabled");
	}

	private int getSpeakerMode() {
		return optInt("Speaker");
	}

	synchronized boolean isExempt() {
		return (flags & FLAG_PREMIUM) != 0;
	}

	synchronized boolean isAdmin() {
		return (flags & FLAG_ADMIN) != 0;
	}

	synchronized boolean isHidden() {
		return params.optBoolean("Hidden", false);
	}

	/** False while the group is not stored yet or is being deleted. */
	synchronized boolean isNotLocalOnly() {
		return id > 0 && !deleting;
	}

	public boolean isDisabledByUser() {
		return getEnabledMode() == 0;
	}

	/** An admin denied this device access (banner 772 raised and not cleared). */
	public boolean isInRoom() {
		return getBannerState(BNR_ACCESS_DENIED) > 0;
	}

	/** Enabled always, or in home-network mode while on a home network. */
	public boolean isEnabledByUser() {
		int mode = getEnabledMode();
		synchronized (this) {
			// && binds tighter than ||: mode 1 is always on, mode 2 only with inHomeNet, and mode
			// 0 never.
			return mode == 1 || mode == 2 && inHomeNet;
		}
	}

	boolean isOperational() {
		// Needs a stored group that is not being deleted, the Enabled mode satisfied and no
		// access-denied banner; startTalk and getChannelInfo rely on it.
		return isNotLocalOnly() && isEnabledByUser() && !isInRoom();
	}

	boolean isOperationalFlag() {
		return isOperational();
	}

	/** No foreground service is needed for a group that is off or denied. */
	boolean isBackgroundOnly() {
		return isDisabledByUser() || isInRoom();
	}

	/** Premium group: the crown icon of the notification. */
	public boolean isNotifyEnabled() {
		return isExempt();
	}

	/** In home-network mode and off the home networks: the home-off icon of the notification. */
	public boolean isNotifyBlocked() {
		int mode = getEnabledMode();
		synchronized (this) {
			// Mode 1 is never blocked; mode 2 is blocked only while off every home network.
			return mode == 2 && !inHomeNet;
		}
	}

	/** Autoplay: incoming records are played as they arrive (speaker always, or at home). */
	boolean isMuted() {
		int mode = getSpeakerMode();
		synchronized (this) {
			// The same rule as isEnabledByUser, applied to the Speaker mode.
			return mode == 1 || mode == 2 && inHomeNet;
		}
	}

	/** Hidden groups are not offered to searches; their queued records wait before autoplay. */
	boolean isPrivateChannel() {
		return isHidden();
	}

	/** Without the "anywhere" purchase (or its trial) records do not go through the server. */
	boolean isLimitedAccount() {
		SttServiceCore core = SttServiceCore.getInstance();
		// A missing core counts as limited; otherwise a value of 2 or 4 in getPv() lifts the
		// limit.
		return core == null || (core.getPv() & 6) == 0;
	}

	/** A premium group opens the server route to all its members. */
	boolean isAccessOpen() {
		return isExempt();
	}

	boolean isOpenByPtt() {
		// Every QuickAnswer value other than 2 returns true, including the default 1.
		return optInt("QuickAnswer") != 2;
	}

	synchronized long getLastActivityTs() {
		return lastActivityTs;
	}

	synchronized Result getLastResult() {
		// Returns a copy, so callers cannot alter the shared result that startTalk writes.
		Result result = new Result();
		result.code = lastResult.code;
		return result;
	}

	void setVisible(boolean visible) {
		synchronized (this) {
			this.visible = visible;
		}
	}

	@Override
	public boolean isRunning() {
		return isNotLocalOnly();
	}

	@Override
	public boolean isConnected() {
		return isOperational();
	}

	////////// counters

	synchronized int getUnheardCount() {
		return unheardCount;
	}

	public int getFlagsValue() {
		// getFlagsValue, getRecordCount and getBlockedCount all report the unheard count.
		return getUnheardCount();
	}

	public int getRecordCount() {
		return getUnheardCount();
	}

	int getBlockedCount() {
		return getUnheardCount();
	}

	/** 1 while the group has unheard records: the core sums it to the groups with unheard ones. */
	int getTotalCount() {
		// Either 0 or 1: four unheard records, for example, give 1.
		return getUnheardCount() > 0 ? 1 : 0;
	}

	synchronized int getMessageCount() {
		return records.size();
	}

	/** Members online now. */
	public int getOnlineUserCount() {
		// Counts the members that are valid and online, the same filter getUsers applies.
		return getUsers().size();
	}

	////////// members

	private synchronized List<ChatUser> snapshotUsers() {
		// Copies under the lock, so callers iterate without holding it while ChatUser methods run.
		return new ArrayList<>(users);
	}

	/** The members that are online now. */
	public List<ChatUser> getUsers() {
		List<ChatUser> online = new ArrayList<>();
		for (ChatUser user : snapshotUsers()) {
			if (user.isValid() && user.isOnline()) {
				online.add(user);
			}
		}
		return online;
	}

	@Override
	public ChatUser getUserById(int userId) {
		for (ChatUser user : snapshotUsers()) {
			// Members marked deleted are not found, so their ids give null.
			if (user.getId() == userId && !user.isDeleted()) {
				return user;
			}
		}
		return null;
	}

	/** The member with this guid (dashes and case do not matter). */
	ChatUser findUserByAlias(String alias) {
		if (alias == null) {
			return null;
		}
		// The guid loses its dashes and is compared ignoring case, so "AB-12" matches a member
		// stored as "ab12".
		String key = normalizeGuid(alias);
		for (ChatUser user : snapshotUsers()) {
			if (!user.isDeleted() && key.equalsIgnoreCase(user.getGuid())) {
				return user;
			}
		}
		return null;
	}

	/**
	 * A member learned from the network (SttTransport): added with its name, or renamed when its
	 * name there changed.
	 */
	ChatUser addUser(String guid, String name) {
		ChatUser user = findUserByAlias(guid);
		if (user == null) {
			// A new member gets a ChatUser row first; without a positive id it is not listed, and
			// null is returned.
			user = new ChatUser(getId(), normalizeGuid(guid));
			user.update(name, 0L, 0, true);
			if (user.getId() <= 0) {
				return null;
			}
			synchronized (this) {
				users.add(user);
			}
			SttServiceCore.addEventWithId(EVT_CHANNEL | EVT_USERS, getId());
		} else if (!TextUtils.isEmpty(name) && !TextUtils.equals(name, user.getName())) {
			// A rename raises the revision by one; an empty or unchanged name leaves the member as
			// it is.
			user.update(name, user.getRev() + 1, user.isAdmin() ? 2 : 0, false);
		}
		return user;
	}

	/** The group's signed descriptor, its signature and its public key (empty while unknown). */
	synchronized byte[][] getKeyMaterial() {
		// Returns the field arrays themselves in a new outer array, not copies.
		return new byte[][]{descr, signature, publicKey};
	}

	/**
	 * The key material that the members send to one that joined from a search result: taken
	 * once, when it verifies and names this group.
	 */
	boolean applyKeyMaterial(byte[] newDescr, byte[] newSignature, byte[] newPublicKey) {
		synchronized (this) {
			// Only a group with no public key yet accepts key material, so it is taken once and
			// never replaced.
			if (publicKey != null && publicKey.length > 0) {
				return false;
			}
		}
		try {
			Descriptor d = Descriptor.parse(newDescr);
			// The descriptor must verify with the supplied key and name this group's guid; a parse
			// error also returns false.
			if (!verify(newDescr, newSignature, newPublicKey) || !getGuid().equals(normalizeGuid(d.guid))) {
				return false;
			}
			synchronized (this) {
				descr = newDescr;
				signature = newSignature;
				publicKey = newPublicKey;
				if ((d.flags & 1) != 0) {
					flags |= FLAG_PREMIUM;
				}
			}
		} catch (Exception e) {
			return false;
		}
		// Returns save()'s result, so a group not yet loaded keeps the keys in memory but reports
		// false.
		return save();
	}

	@Override
	public int indexOf(String alias) {
		ChatUser user = findUserByAlias(alias);
		// -1 when no member matches.
		return user != null ? user.getId() : -1;
	}

	@Override
	public int[] getAllIds() {
		ArrayList<Integer> ids = new ArrayList<>();
		// Only valid members are listed, in member-list order.
		for (ChatUser user : snapshotUsers()) {
			if (user.isValid()) {
				ids.add(user.getId());
			}
		}
		int[] result = new int[ids.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ids.get(i);
		}
		return result;
	}

	@Override
	public String[] getNames() {
		ArrayList<String> names = new ArrayList<>();
		for (ChatUser user : snapshotUsers()) {
			if (user.isValid()) {
				String name = user.getDisplayName();
				// A blank display name is replaced with userNameError when the core sets one.
				names.add(name.trim().isEmpty() && SttServiceCore.userNameError != null ? SttServiceCore.userNameError : name);
			}
		}
		return names.toArray(new String[0]);
	}

	/**
	 * The PTT target when the core sends to the selected member: the sender of the newest private
	 * record of the last 6 minutes, while online.
	 */
	ChatUser getSelectedUser() {
		List<SttAudioRecord> list = snapshotRecords();
		// Walks newest first and stops at the first record that is 6 minutes old or older.
		for (int i = list.size() - 1; i >= 0; i--) {
			SttAudioRecord record = list.get(i);
			if (record.getAgeMinutes() >= 6) {
				break;
			}
			// The first live marked record decides: an offline sender gives null without looking
			// at older records.
			if (record.isLive() && record.isMarked()) {
				ChatUser user = getUserById(record.getUserId());
				return user != null && user.isOnline() ? user : null;
			}
		}
		return null;
	}

	/** Stores (or with an empty name removes) the local alias of the member with this guid. */
	void setUserName(String userGuid, String name) {
		if (userGuid == null) {
			return;
		}
		boolean save;
		try {
			synchronized (this) {
				// Aliases are kept in params under the guid string as given, not normalized.
				JSONObject aliases = params.optJSONObject("aliases");
				if (aliases == null) {
					aliases = new JSONObject();
					params.put("aliases", aliases);
				}
				// An empty name is compared as null, so removing an absent alias, or storing the
				// same one, returns early without a save.
				if (TextUtils.equals(aliases.optString(userGuid, null), TextUtils.isEmpty(name) ? null : name)) {
					return;
				}
				if (TextUtils.isEmpty(name)) {
					aliases.remove(userGuid);
				} else {
					aliases.put(userGuid, name);
				}
				// Before loading ends save() would refuse, so the change is flagged for loadFromDb
				// to write instead.
				save = loaded;
				aliasesChanged = !loaded;
			}
			if (save) {
				save();
			}
		} catch (Exception e) {
			SttServiceCore.logError("SttChannel", e);
		}
	}

	synchronized String getUserNameAlias(String userGuid) {
		JSONObject aliases = params.optJSONObject("aliases");
		return aliases != null && userGuid != null ? aliases.optString(userGuid, null) : null;
	}

	@Override
	public boolean setUserLabel(int userId, String label) {
		ChatUser user = getUserById(userId);
		if (user == null) {
			return false;
		}
		String alias = trimmed(label);
		// The alias is stored before setNickname, so it stays even when setNickname reports no
		// change and false is returned.
		setUserName(user.getGuid(), alias);
		if (!user.setNickname(alias.isEmpty() ? null : alias)) {
			return false;
		}
		SttServiceCore.addEvent(EVT_USER, getId(), userId, 0);
		SttServiceCore.requestUpdate(0, 1201);
		return true;
	}

	/** Removes the member from the group's list (its row stays, marked deleted); one that shows up in the group again is listed anew. */
	@Override
	public boolean isSelected(int userId) {
		ChatUser user = getUserById(userId);
		if (user == null) {
			return false;
		}
		// After clearRev the member list, unheard counts, sync and UI are refreshed, as after any
		// membership change.
		user.clearRev();
		SttServiceCore.addEventWithId(EVT_CHANNEL | EVT_USERS, getId());
		resetUnread();
		scheduleSync();
		SttServiceCore.requestUpdate(0, 1202);
		return true;
	}

	@Override
	public boolean isEnabled(int userId) {
		// isEnabled sets the admin bit and isAvailable clears it; isLocked and isVisible do the
		// same with the blocked bit.
		return changeUserFlags(userId, USER_ADMIN, 0);
	}

	@Override
	public boolean isAvailable(int userId) {
		return changeUserFlags(userId, 0, USER_ADMIN);
	}

	@Override
	public boolean isLocked(int userId) {
		return changeUserFlags(userId, USER_BLOCKED, 0);
	}

	@Override
	public boolean isVisible(int userId) {
		return changeUserFlags(userId, 0, USER_BLOCKED);
	}

	/** Admin changes of a member, kept on this device (no packet carries a member's flags to the others). */
	private boolean changeUserFlags(int userId, int set, int clear) {
		ChatUser user = getUserById(userId);
		// Refused for an unknown member or when this device is not the group's admin.
		if (user == null || !isAdmin()) {
			return false;
		}
		// updateFlags returning false means nothing changed, so no event or sync follows.
		if (!user.updateFlags(set, clear)) {
			return false;
		}
		SttServiceCore.addEvent(EVT_USER, getId(), userId, 0);
		scheduleSync();
		SttServiceCore.requestUpdate(0, 1203);
		return true;
	}

	File getUserDir(int userId) {
		// One directory per member under the group directory, named by the member id.
		return new File(getGroupDir(), String.valueOf(userId));
	}

	private File getGroupDir() {
		Context context = SttServiceCore.getAppContext();
		if (context == null) {
			throw new IllegalStateException("no context");
		}
		// The path uses the numeric id, so it is fixed only once save() has assigned one.
		return new File(new File(context.getFilesDir(), "groups"), String.valueOf(getId()));
	}

	////////// records

	private synchronized List<SttAudioRecord> snapshotRecords() {
		return new ArrayList<>(records);
	}

	private static boolean isUnheard(SttAudioRecord record) {
		// Every counter here treats live records with isPartlyPlayed true as unheard.
		return record.isLive() && record.isPartlyPlayed();
	}

	/** The unheard records, newest first. */
	public List<SttAudioRecord> getRecords() {
		List<SttAudioRecord> list = snapshotRecords();
		List<SttAudioRecord> unheard = new ArrayList<>();
		// records is oldest first, so walking backwards yields newest first.
		for (int i = list.size() - 1; i >= 0; i--) {
			if (isUnheard(list.get(i))) {
				unheard.add(list.get(i));
			}
		}
		return unheard;
	}

	/** The newest record. */
	public SttAudioRecord findFirstRecord() {
		synchronized (this) {
			// null when the history is empty.
			return records.isEmpty() ? null : records.get(records.size() - 1);
		}
	}

	@Override
	public SttAudioRecord openSubChannel(int recordId) {
		for (SttAudioRecord record : snapshotRecords()) {
			if (record.getId() == recordId) {
				return record;
			}
		}
		return null;
	}

	@Override
	public int[] getIndices(long since) {
		List<SttAudioRecord> list = snapshotRecords();
		ArrayList<Integer> ids = new ArrayList<>();
		for (SttAudioRecord record : list) {
			// since is inclusive: a record stamped exactly at since is listed.
			if (record.getTimestamp() >= since) {
				ids.add(record.getId());
			}
		}
		int[] result = new int[ids.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ids.get(i);
		}
		return result;
	}

	@Override
	public int getCount() {
		SttAudioRecord record = findFirstRecord();
		// The newest record's id, or 0 when there are no records.
		return record != null ? record.getId() : 0;
	}

	/**
	 * Stores a record of this group (inserting it when it has no id yet) and lists it. A record
	 * this device sends gets a delivery state for each recipient: the member it is addressed to,
	 * or every member.
	 */
	void addRecordToChannel(SttAudioRecord record) {
		synchronized (this) {
			// A record already listed, or a group being deleted, is ignored.
			if (deleting || records.contains(record)) {
				return;
			}
		}
		// A record without an id is inserted first; if that fails, it is neither listed nor
		// removed from pending.
		if (record.getId() <= 0 && !record.insert()) {
			return;
		}
		if (!record.isLive()) {
			// A target of 0 or less means the whole group, so every valid member gets an empty
			// delivery state; otherwise only the addressed member gets one.
			int to = record.getUserId();
			for (ChatUser user : snapshotUsers()) {
				if (user.isValid() && (to <= 0 || user.getId() == to)) {
					record.mergeConfig(user, new SttAudioRecord.ChannelState(0, 0, 0, 0), false);
				}
			}
		}
		synchronized (this) {
			// pending and records change in one locked step.
			pending.remove(record);
			records.add(record);
			lastActivityTs = Math.max(lastActivityTs, System.currentTimeMillis());
		}
		// drainQueue and persist run after the record is listed; the unheard counts are then
		// redone.
		record.drainQueue();
		record.persist();
		SttServiceCore.addEventWithId(EVT_CHANNEL | EVT_RECORDS, getId());
		resetUnread();
		SttServiceCore.requestUpdate(0, 1204);
	}

	/**
	 * Counts the unheard records and hands each member its count and latest record. A new
	 * unheard record clears the "alerted" mark, so the notification alerts again, unless the
	 * group's history is on screen.
	 */
	void resetUnread() {
		List<SttAudioRecord> list = snapshotRecords();
		List<ChatUser> members = snapshotUsers();
		HashMap<Integer, Integer> counts = new HashMap<>();
		HashMap<Integer, SttAudioRecord> latest = new HashMap<>();
		int total = 0;
		for (SttAudioRecord record : list) {
			int userId = record.getUserId();
			// Records go oldest first, so the last put for each member leaves its newest record.
			latest.put(userId, record);
			if (isUnheard(record)) {
				total++;
				Integer count = counts.get(userId);
				counts.put(userId, count != null ? count + 1 : 1);
			}
		}
		for (int i = 0; i < members.size(); i++) {
			ChatUser user = members.get(i);
			Integer count = counts.get(user.getId());
			// The slot is the member's index in this snapshot.
			user.setSlot(i, count != null ? count : 0, latest.get(user.getId()));
		}
		int previous;
		boolean quiet;
		synchronized (this) {
			previous = unheardCount;
			unheardCount = total;
			// The first count (after loading) is no new record.
			quiet = visible || !counted;
			counted = true;
		}
		// Example: with 2 unheard before and 3 now, the history hidden and a count already made,
		// alerted becomes 0 and is saved.
		if (total > previous && !quiet) {
			setInt("alerted", 0);
		}
		// Any change, up or down, raises a channel event.
		if (total != previous) {
			SttServiceCore.addEventWithId(EVT_CHANNEL, getId());
			SttServiceCore.requestUpdate(0, 1205);
		}
	}

	@Override
	public boolean resetNotifications() {
		boolean changed = false;
		for (SttAudioRecord record : snapshotRecords()) {
			// Only records whose markPlayed reports a change are persisted; the result says
			// whether any did.
			if (isUnheard(record) && record.markPlayed()) {
				record.persist();
				changed = true;
			}
		}
		resetUnread();
		return changed;
	}

	@Override
	public void clearCache() {
		// Deletes the whole history; pending talk records are not touched.
		deleteRecords(snapshotRecords());
	}

	@Override
	public boolean containsAll(int[] recordIds) {
		if (recordIds == null) {
			return false;
		}
		List<SttAudioRecord> victims = new ArrayList<>();
		for (SttAudioRecord record : snapshotRecords()) {
			// Ids that match no listed record are ignored; with no match at all nothing is deleted
			// and false is returned.
			for (int recordId : recordIds) {
				if (record.getId() == recordId) {
					victims.add(record);
					break;
				}
			}
		}
		return deleteRecords(victims);
	}

	private boolean deleteRecords(List<SttAudioRecord> victims) {
		SttDatabaseHelper helper = SttServiceCore.getDbHelper();
		// An empty list returns false without touching the database or raising events.
		if (victims.isEmpty() || helper == null) {
			return false;
		}
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			db.beginTransaction();
			for (SttAudioRecord record : victims) {
				record.deleteRecord(db);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			SttServiceCore.logError("SttChannel", e);
		} finally {
			db.endTransaction();
		}
		// The records leave memory even when the transaction rolled back.
		synchronized (this) {
			records.removeAll(victims);
		}
		SttServiceCore.addEventWithId(EVT_CHANNEL | EVT_RECORDS, getId());
		resetUnread();
		SttServiceCore.requestUpdate(0, 1206);
		return true;
	}

	/** Records older than HistoryKeepDays (seconds) go, except bookmarked and active ones. */
	private void trimHistory(long now) {
		int keep = optInt("HistoryKeepDays");
		if (keep <= 0) {
			return;
		}
		// keep is in seconds: the default 604800 puts the cutoff 604,800,000 ms before now.
		long cutoff = now - keep * 1000L;
		List<SttAudioRecord> victims = new ArrayList<>();
		for (SttAudioRecord record : snapshotRecords()) {
			long ts = record.getTimestamp();
			// Records with timestamp 0, flagged records and records whose state is not 0 are kept.
			if (ts > 0 && ts < cutoff && !record.isFlagged() && record.getState() == 0) {
				victims.add(record);
			}
		}
		deleteRecords(victims);
	}

	/**
	 * Starts talking to the member userId, or to the whole group for 0, from the PTT source
	 * button. The talk record gets a recording session (type 3) with the group's effects; it is
	 * stored once it has audio (addRecordToChannel) and stopped with its isEnabled(5/6).
	 */
	@Override
	public SttAudioRecord startTalk(int userId, int button) {
		int code = 0;
		SttServiceCore core = SttServiceCore.getInstance();
		if (core == null || !isOperational()) {
			// A denied device also fails isOperational, so it reports TALK_DENIED rather than
			// TALK_INACTIVE.
			code = isInRoom() ? TALK_DENIED : TALK_INACTIVE;
		} else if (getBannerState(BNR_AUDIO_LIMIT) > 0 && core.getPv() == 0 && !isExempt()) {
			code = TALK_AUDIO_LIMIT;
		} else if (userId > 0 && getUserById(userId) == null) {
			code = TALK_NO_USER;
		} else if (AudioEngine.getTalkingUser() != null) {
			code = TALK_BUSY;
		}
		// The code is stored even on success (0), so getLastResult reflects the latest call.
		synchronized (this) {
			lastResult.code = code;
		}
		if (code != 0) {
			return null;
		}
		long now = System.currentTimeMillis();
		SttAudioRecord record = new SttAudioRecord(this, 0, userId, false, userId > 0, false, now);
		record.getOrCreateSession(3, getFxSettings());
		// The record waits in pending, not records, so it is neither counted nor listed until it
		// is stored.
		synchronized (this) {
			pending.add(record);
			lastActivityTs = now;
		}
		SttServiceCore.requestUpdate(0, 1207);
		return record;
	}

	////////// audio settings

	FxSettings getFxSettings() {
		// Each value falls back to its INT_DEFAULTS default when the key is absent; nothing is
		// clamped here.
		FxSettings fx = new FxSettings();
		fx.playStartFx = optInt("FxStartIndex");
		fx.playEndFx = optInt("FxEndIndex");
		fx.markedStartFx = optInt("FxPrivStartIndex");
		fx.markedEndFx = optInt("FxPrivEndIndex");
		fx.recordStartFx = optInt("FxRecStartIndex");
		fx.recordEndFx = optInt("FxRecEndIndex");
		fx.fxVolume = optInt("FxVolume");
		fx.voiceVolume = optInt("VoiceVolume");
		return fx;
	}

	/** Hands the group's effects to the audio engine again (after a recording). */
	void pushFxSettings() {
		AudioEngine engine = SttServiceCore.getAudioCore();
		if (engine != null) {
			engine.loadFxSettings(getFxSettings());
		}
	}

	/**
	 * A playback stopped with a play mode other than 0 goes on with the next record of the
	 * history, in the same mode and with the same effects.
	 */
	void applyRecordSettings(int recordId, int outputMode, FxSettings fxSettings) {
		SttAudioRecord next = null;
		List<SttAudioRecord> list = snapshotRecords();
		// The loop stops one short of the end, so the newest record, or an unknown id, has no next
		// and nothing plays.
		for (int i = 0; i < list.size() - 1; i++) {
			if (list.get(i).getId() == recordId) {
				next = list.get(i + 1);
				break;
			}
		}
		AudioEngine engine = SttServiceCore.getAudioCore();
		if (next != null && engine != null) {
			engine.playRecord(next, false, outputMode, fxSettings);
		}
	}

	////////// modes

	@Override
	public void start() {
		// Cycles 0 → 1 → 2 → 0; setInt then saves the change and, for Enabled, schedules a sync.
		setInt("Enabled", (getEnabledMode() + 1) % 3);
	}

	@Override
	public void pause() {
		// Cycles the Speaker mode the same way; the change is saved but not synced.
		setInt("Speaker", (getSpeakerMode() + 1) % 3);
	}

	@Override
	public void stop() {
		SttServiceCore core = SttServiceCore.getInstance();
		if (core != null) {
			core.togglePrimaryGroup(getId());
		}
	}

	@Override
	public void undoAutoplayFix() {
		int previous;
		synchronized (this) {
			// -1 when no fix was recorded, which leaves Speaker as it is; the banner is cleared
			// either way.
			previous = params.optInt("SpeakerBeforeFix", -1);
			params.remove("SpeakerBeforeFix");
		}
		if (previous >= 0) {
			setInt("Speaker", previous);
		}
		setBannerState(BNR_AUTOPLAY_FIXED, 0);
	}

	////////// banners

	int getBannerState(int code) {
		// Only the low 12 bits name the banner, so 0x1000 | 772 reads banner 772; codes outside
		// BANNERS give -1.
		int bannerId = code & 0xfff;
		for (int known : BANNERS) {
			if (known == bannerId) {
				synchronized (this) {
					JSONObject banners = params.optJSONObject("banners");
					// The state is the low byte of the stored long; an absent entry reads as 0.
					return banners != null ? (int) (banners.optLong(String.valueOf(bannerId), 0L) & 0xffL) : 0;
				}
			}
		}
		return -1;
	}

	/**
	 * Raising AutoplayFixed (1282) is the fix itself: autoplay is turned on for the group, and
	 * undoAutoplayFix restores the mode it had.
	 */
	void setBannerState(int code, int value) {
		int bannerId = code & 0xfff;
		int current = getBannerState(bannerId);
		// Unknown codes and unchanged states return early, so raising a shown banner again adds no
		// second token.
		if (current < 0 || current == value) {
			return;
		}
		try {
			synchronized (this) {
				JSONObject banners = params.optJSONObject("banners");
				if (banners == null) {
					banners = new JSONObject();
					params.put("banners", banners);
				}
				// low byte: the state; the rest: when it was set
				long stored = value != 0 ? value | System.currentTimeMillis() & ~0xffL : 0L;
				// Example: value 1 at time 0x3E8 stores 0x301, which getBannerState masks back to
				// 1; state 0 stores plain 0.
				banners.put(String.valueOf(bannerId), stored);
				// The Speaker mode from before the fix is kept only the first time, so a repeated
				// raise does not overwrite it.
				if (bannerId == BNR_AUTOPLAY_FIXED && value == 1 && !params.has("SpeakerBeforeFix")) {
					params.put("SpeakerBeforeFix", params.optInt("Speaker", 1));
				}
			}
		} catch (Exception e) {
			SttServiceCore.logError("SttChannel", e);
			return;
		}
		// isMuted true means autoplay is already on; otherwise Speaker is forced to 1.
		if (bannerId == BNR_AUTOPLAY_FIXED && value == 1 && !isMuted()) {
			setInt("Speaker", 1);
		}
		// Saved here because a banner change does not go through setInt.
		save();
		SttServiceCore core = SttServiceCore.getInstance();
		if (core != null) {
			// Only state 1 keeps a pending token; states 0, 2 and 3 withdraw it.
			if (value == 1) {
				core.addPendingToken(getId(), bannerId, new Bundle());
			} else {
				core.removePendingToken(getId(), bannerId);
			}
		}
		SttServiceCore.addEventWithId(EVT_CHANNEL, getId());
		SttServiceCore.requestUpdate(0, 1208);
	}

	////////// home networks

	@Override
	public void addHomeNet(String ssid) {
		if (TextUtils.isEmpty(ssid)) {
			return;
		}
		// Adding also drops the network from the declined list and from the suggestion; only a
		// newly added network is saved and synced.
		boolean changed = editList("HomeNets", ssid, true);
		editList("HomeNetsDeclined", ssid, false);
		dropSuggestion(ssid);
		if (changed) {
			channelChanged(true);
		}
	}

	@Override
	public void declineHomeNet(String ssid) {
		if (TextUtils.isEmpty(ssid)) {
			return;
		}
		// A declined network is saved but not synced.
		editList("HomeNetsDeclined", ssid, true);
		dropSuggestion(ssid);
		save();
	}

	@Override
	public void removeHomeNet(String ssid) {
		if (!TextUtils.isEmpty(ssid) && editList("HomeNets", ssid, false)) {
			channelChanged(true);
		}
	}

	private void dropSuggestion(String ssid) {
		synchronized (this) {
			// Only the network currently suggested clears the add-home-net banner.
			if (!ssid.equals(params.optString("HomeNetSuggestion", null))) {
				return;
			}
			params.remove("HomeNetSuggestion");
		}
		setBannerState(BNR_ADD_HOME_NET, 0);
	}

	private synchronized boolean editList(String key, String value, boolean add) {
		List<String> list = optList(key);
		// contains == add means nothing changes, so adding a present value or removing an absent
		// one returns false; removing X from [X, Y] leaves [Y] and returns true.
		if (list.contains(value) == add) {
			return false;
		}
		if (add) {
			list.add(value);
		} else {
			list.remove(value);
		}
		try {
			params.put(key, new JSONArray(list));
		} catch (Exception e) {
			SttServiceCore.logError("SttChannel", e);
		}
		return true;
	}

	private synchronized List<String> optList(String key) {
		ArrayList<String> list = new ArrayList<>();
		JSONArray array = params.optJSONArray(key);
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				// optString returns a non-string element as its text form.
				list.add(array.optString(i));
			}
		}
		return list;
	}

	/**
	 * Finds out whether the device is on a home network of the group. In home-network mode, a
	 * network that is not one yet, while a member is reachable on the local network, is offered
	 * once (banner 3088) unless it was declined.
	 */
	private void refreshHomeNets() {
		SttTransport transport = SttServiceCore.getCore();
		Bundle info = transport != null ? transport.getInfo() : null;
		// Without the transport or its NET_SSIDS list, the device counts as away from home.
		ArrayList<String> ssids = info != null ? info.getStringArrayList("NET_SSIDS") : null;
		List<String> home = optList("HomeNets");
		List<String> declined = optList("HomeNetsDeclined");
		boolean atHome = false;
		String candidate = null;
		if (ssids != null) {
			for (String ssid : ssids) {
				if (TextUtils.isEmpty(ssid)) {
					continue;
				}
				// Any listed home SSID sets atHome; the first other SSID that was never declined
				// becomes the candidate.
				if (home.contains(ssid)) {
					atHome = true;
				} else if (candidate == null && !declined.contains(ssid)) {
					candidate = ssid;
				}
			}
		}
		boolean changed;
		synchronized (this) {
			// Only a change of inHomeNet raises an event, because every tick runs this.
			changed = inHomeNet != atHome;
			inHomeNet = atHome;
		}
		if (changed) {
			SttServiceCore.addEventWithId(EVT_CHANNEL, getId());
			SttServiceCore.requestUpdate(0, 1209);
		}
		// An offer needs mode 2, no home network in view and banner 3088 at state 0, so a
		// dismissed offer is not repeated.
		if (candidate == null || atHome || getEnabledMode() != 2 || getBannerState(BNR_ADD_HOME_NET) != 0) {
			return;
		}
		boolean peerNearby = false;
		for (ChatUser user : snapshotUsers()) {
			// A valid member counts when bit value 1 of getOnlineMask is set.
			if (user.isValid() && (user.getOnlineMask() & 1) != 0) {
				peerNearby = true;
				break;
			}
		}
		if (peerNearby) {
			putValue("HomeNetSuggestion", candidate);
			setBannerState(BNR_ADD_HOME_NET, 1);
		}
	}

	////////// settings

	@Override
	public Bundle getExtras() {
		Bundle bundle = new Bundle();
		// The whole bundle is built under one lock, so all values come from one state.
		synchronized (this) {
			bundle.putInt("Id", id);
			bundle.putString("Guid", guid);
			bundle.putString("Name", params.optString("Name", ""));
			bundle.putString("User", params.optString("User", ""));
			String password = params.optString("Password", "");
			bundle.putString("Password", password);
			// PasswordCrc is computed again from the stored password, and is 0 when there is none.
			bundle.putInt("PasswordCrc", crc32(password));
			bundle.putBoolean("Admin", (flags & FLAG_ADMIN) != 0);
			bundle.putBoolean("Hidden", params.optBoolean("Hidden", false));
			bundle.putBoolean("SyncEnabled", params.optBoolean("SyncEnabled", false));
			bundle.putStringArray("HomeNets", optList("HomeNets").toArray(new String[0]));
			for (String key : INT_DEFAULTS.keySet()) {
				int value = params.optInt(key, INT_DEFAULTS.get(key));
				// List-kept settings go out as strings (ColorIndex 3 as "3"); the rest go out as
				// ints.
				if (LIST_KEYS.contains(key)) {
					bundle.putString(key, String.valueOf(value));
				} else {
					bundle.putInt(key, value);
				}
			}
		}
		return bundle;
	}

	@Override
	public int getInt(String key) {
		// -1 for a key outside INT_DEFAULTS; alerted is allowed and reads -1 while unset, because
		// it has no default.
		if (!INT_DEFAULTS.containsKey(key) && !"alerted".equals(key)) {
			return -1;
		}
		return optInt(key);
	}

	private synchronized int optInt(String key) {
		Integer def = INT_DEFAULTS.get(key);
		// Keys without a default fall back to -1.
		return params.optInt(key, def != null ? def : -1);
	}

	@Override
	public boolean setInt(String key, int value) {
		boolean alerted = "alerted".equals(key);
		if (!INT_DEFAULTS.containsKey(key) && !alerted) {
			return false;
		}
		// ColorIndex is clamped to 0..11 and the two modes to 0..2, so Speaker 5 becomes 2.
		if (key.equals("ColorIndex")) {
			value = clamp(value, 0, 11);
		} else if (key.equals("Enabled") || key.equals("Speaker")) {
			value = clamp(value, 0, 2);
		}
		try {
			synchronized (this) {
				// An unchanged stored value returns false with no save; a value equal to the
				// default but absent from params is still written.
				if (params.has(key) && params.optInt(key) == value) {
					return false;
				}
				params.put(key, value);
			}
		} catch (Exception e) {
			SttServiceCore.logError("SttChannel", e);
			return false;
		}
		// alerted is only saved, with no UI event and no sync; of the other keys only Enabled
		// schedules a sync.
		if (alerted) {
			save();
		} else {
			channelChanged(key.equals("Enabled"));
		}
		return true;
	}

	@Override
	public boolean setFlag(String key, boolean value) {
		if (!key.equals("Hidden") && !key.equals("SyncEnabled")) {
			return false;
		}
		try {
			synchronized (this) {
				// An absent flag reads as false, so setting false on it returns false.
				if (params.optBoolean(key, false) == value) {
					return false;
				}
				params.put(key, value);
			}
		} catch (Exception e) {
			SttServiceCore.logError("SttChannel", e);
			return false;
		}
		// Both flags always reach the transport.
		channelChanged(true);
		return true;
	}

	/** "InvitedTs" only moves forward; other long options are stored when they change. */
	@Override
	public boolean refreshEntry(String key, long value) {
		try {
			synchronized (this) {
				long current = params.optLong(key, 0L);
				// InvitedTs accepts only a larger value, so 90 after 100 is ignored; other keys
				// are stored when absent or different.
				if (key.equals("InvitedTs") ? value <= current : params.has(key) && value == current) {
					return false;
				}
				params.put(key, value);
			}
		} catch (Exception e) {
			SttServiceCore.logError("SttChannel", e);
			return false;
		}
		// Saved and shown, but not synced.
		channelChanged(false);
		return true;
	}

	@Override
	public synchronized long getTimestamp(String key) {
		return params.optLong(key, 0L);
	}

	/**
	 * "Name" (admins only: the signed descriptor is renewed) or "User" (this device's nickname in
	 * the group).
	 */
	@Override
	public boolean matchesName(String key, String value) {
		String text = trimmed(value);
		// Blank text, or a key other than Name and User, returns false.
		if (text.isEmpty() || !key.equals("Name") && !key.equals("User")) {
			return false;
		}
		try {
			byte[] signingKey = null;
			Descriptor renamed = null;
			synchronized (this) {
				if (text.equals(params.optString(key, ""))) {
					return false;
				}
				if (key.equals("Name")) {
					// Only an admin can rename the group.
					if ((flags & FLAG_ADMIN) == 0) {
						return false;
					}
					signingKey = privateKey;
					// An admin without the private key changes the name, but the old signed
					// descriptor stays.
					if (signingKey != null) {
						// The new descriptor keeps the password CRC, sets premium to 0 and carries
						// the current time.
						renamed = new Descriptor(guid, text, crc32(params.optString("Password", "")), 0, System.currentTimeMillis());
					}
				}
				params.put(key, text);
				version++;
			}
			// Signing runs outside the lock, and descr and signature are replaced only after it
			// succeeds; by then the new name is already in params.
			if (renamed != null) {
				byte[] bytes = renamed.toBytes();
				byte[] sig = sign(bytes, signingKey);
				synchronized (this) {
					descr = bytes;
					signature = sig;
				}
			}
		} catch (Exception e) {
			SttServiceCore.logError("SttChannel", e);
			return false;
		}
		channelChanged(true);
		return true;
	}

	@Override
	public synchronized String getValue(String key) {
		if (key.equals("Guid")) {
			return guid;
		}
		return params.optString(key, null);
	}

	private void putValue(String key, String value) {
		try {
			synchronized (this) {
				params.put(key, value);
			}
		} catch (Exception e) {
			SttServiceCore.logError("SttChannel", e);
		}
	}

	/** Saves and tells the UI; with sync also the transport. */
	private void channelChanged(boolean sync) {
		// Saves first, so the UI event reads the stored state; the sync is optional.
		save();
		SttServiceCore.addEventWithId(EVT_CHANNEL, getId());
		SttServiceCore.requestUpdate(0, 1210);
		if (sync) {
			scheduleSync();
		}
	}

	private void scheduleSync() {
		SttTransport transport = SttServiceCore.getCore();
		if (transport != null) {
			// With delay 0 the transport is asked to sync at once.
			transport.scheduleSync(this, 0L);
		}
	}

	void onLinkedAccChanged() {
		boolean synced;
		synchronized (this) {
			synced = params.optBoolean("SyncEnabled", false);
		}
		// Only a group with SyncEnabled reacts to a change of linked account.
		if (synced) {
			SttServiceCore.addEventWithId(EVT_CHANNEL, getId());
			scheduleSync();
		}
	}

	/** Without a linked account the group is no longer kept there. */
	void clearAccData() {
		// Goes through setFlag, so the change is saved and synced like a user edit.
		setFlag("SyncEnabled", false);
	}

	////////// the UI's views

	@Override
	public SttParcelables.ChannelData0 getChannelInfo() {
		SttParcelables.ChannelData0 data = new SttParcelables.ChannelData0();
		SttServiceCore core = SttServiceCore.getInstance();
		int groupId = getId();
		int result = 0;
		// Example: Enabled 1, stored, not denied: 1 | 256 | 524288 | 16384 = 540929, before the
		// remaining bits are added.
		if (!isDisabledByUser()) {
			result |= CD_ENABLED;
		}
		if (isEnabledByUser()) {
			result |= CD_ACTIVE;
		}
		if (isOperational()) {
			result |= CD_OPERATIONAL | CD_CAN_TALK;
		}
		if (isNotifyBlocked()) {
			result |= CD_OUT_OF_HOME;
		}
		if (isExempt()) {
			result |= CD_PREMIUM;
		}
		if (isInRoom()) {
			result |= CD_DENIED;
		}
		if (core != null && core.getPrimaryGroupId() == groupId) {
			result |= CD_PRIMARY;
		}
		synchronized (this) {
			if ((flags & FLAG_ADMIN) != 0) {
				result |= CD_ADMIN;
			}
			if (privateKey != null) {
				result |= CD_CAN_SIGN;
			}
			if (params.optBoolean("SyncEnabled", false) && core != null && core.hasLinkedAcc()) {
				result |= CD_SYNCED;
			}
			data.lastActivityTime = lastActivityTs;
			// lastSeenIndex carries the unheard count.
			data.lastSeenIndex = unheardCount;
			data.version = version;
		}
		int active = 0;
		for (SttAudioRecord record : snapshotRecords()) {
			// Records whose state is not 0 count as active; trimHistory never removes those.
			if (record.getState() != 0) {
				active++;
			}
		}
		data.flags = result;
		data.onlineCount = getOnlineUserCount();
		data.pendingNotices = 0;
		data.colorIndex = getColorIndex();
		data.activeCount = active;
		data.speakerMode = getSpeakerMode();
		data.serverId = groupId;
		return data;
	}

	/** code: this device's nickname in the group; label and tag: the group's name. */
	@Override
	public SttParcelables.ChannelData1 getChannelSettings() {
		SttParcelables.ChannelData1 data = new SttParcelables.ChannelData1();
		data.id = getId();
		// code is the nickname, or null when none is stored.
		data.code = getValue("User");
		data.label = getDisplayName();
		data.tag = data.label;
		return data;
	}

	////////// invitations

	/**
	 * The invitation descriptor: a group descriptor signed with the group's private key, with the
	 * public key to check it, URL-safe Base64. A shared link carries its time (InvitedTs: links
	 * expire after 48 hours); a QR code carries none. Premium is set while this device has a
	 * purchase. Only a holder of the private key can invite.
	 */
	@Override
	public String describe(boolean qr) {
		String groupGuid;
		String name;
		int passwordCrc;
		byte[] key;
		byte[] pub;
		synchronized (this) {
			groupGuid = guid;
			name = params.optString("Name", "");
			passwordCrc = crc32(params.optString("Password", ""));
			key = privateKey;
			pub = publicKey;
		}
		// Without the private key, or while the public key is unknown, no invitation can be made
		// and null is returned.
		if (key == null || pub == null || pub.length == 0) {
			return null;
		}
		try {
			SttServiceCore core = SttServiceCore.getInstance();
			// The premium bit follows this device's getPv() at call time, not the group's stored
			// premium flag.
			int premium = core != null && core.getPv() != 0 ? 1 : 0;
			// A QR invitation carries time 0, and a link carries the current time.
			byte[] bytes = new Descriptor(groupGuid, name, passwordCrc, premium, qr ? 0L : System.currentTimeMillis()).toBytes();
			byte[] sig = sign(bytes, key);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			// Layout: a 2-byte descriptor length, the descriptor, a 2-byte signature length, the
			// signature, then the public key filling the rest.
			out.writeShort(bytes.length);
			out.write(bytes);
			out.writeShort(sig.length);
			out.write(sig);
			out.write(pub);
			out.flush();
			// URL-safe, with no line breaks and no padding; getGroupInfo decodes with the same
			// flags.
			return Base64.encodeToString(buffer.toByteArray(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
		} catch (Exception e) {
			SttServiceCore.logError("SttChannel", e);
			return null;
		}
	}

	/**
	 * Reads an invitation descriptor (describe). Returns null unless its signature holds (and, for
	 * a group this device has, its key is the group's). The Bundle carries what the join screen
	 * and setup need: Guid, Name, PasswordCrc, Premium, InvitedTs, Id (the local group, 0 if
	 * none) and the signed Descr, Signature and PublicKey.
	 */
	static Bundle getGroupInfo(String descriptor) {
		if (TextUtils.isEmpty(descriptor)) {
			return null;
		}
		try {
			byte[] raw = Base64.decode(descriptor, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw));
			// Lengths are read unsigned, matching writeShort for sizes up to 65535.
			byte[] bytes = new byte[in.readUnsignedShort()];
			in.readFully(bytes);
			byte[] sig = new byte[in.readUnsignedShort()];
			in.readFully(sig);
			// For a ByteArrayInputStream, available() is the remaining byte count, so the key is
			// whatever follows the signature.
			byte[] pub = new byte[in.available()];
			in.readFully(pub);
			// The signature is checked against the key that the invitation itself carries.
			if (!verify(bytes, sig, pub)) {
				return null;
			}
			Descriptor d = Descriptor.parse(bytes);
			String groupGuid = normalizeGuid(d.guid);
			SttServiceCore core = SttServiceCore.getInstance();
			SttChannel2 known = core != null ? core.getGroupByKey(groupGuid) : null;
			if (known != null) {
				byte[] knownKey;
				synchronized (known) {
					knownKey = known.publicKey;
				}
				// A group this device has with a known key rejects an invitation signed by another
				// key; one with no key yet accepts any that verifies.
				if (knownKey != null && knownKey.length > 0 && !Arrays.equals(knownKey, pub)) {
					return null;
				}
			}
			Bundle bundle = new Bundle();
			bundle.putString("Guid", groupGuid);
			bundle.putString("Name", d.name);
			bundle.putInt("PasswordCrc", d.passwordCrc);
			bundle.putBoolean("Premium", (d.flags & 1) != 0);
			bundle.putLong("InvitedTs", d.ts);
			bundle.putInt("Id", known != null ? known.getId() : 0);
			bundle.putByteArray("Descr", bytes);
			bundle.putByteArray("Signature", sig);
			bundle.putByteArray("PublicKey", pub);
			return bundle;
		} catch (Exception e) {
			return null;
		}
	}

	/** The signed part of an invitation, and of the descr column. */
	private static final class Descriptor {
		final String guid;
		final String name;
		final int passwordCrc;
		final int flags;
		final long ts;

		Descriptor(String guid, String name, int passwordCrc, int flags, long ts) {
			this.guid = guid;
			this.name = name;
			this.passwordCrc = passwordCrc;
			this.flags = flags;
			this.ts = ts;
		}

		byte[] toBytes() throws Exception {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			// Field order: version 1, guid, password CRC, flags byte, timestamp, name; parse reads
			// the same order, so both must change together.
			out.writeByte(1);
			out.writeUTF(guid);
			out.writeInt(passwordCrc);
			out.writeByte(flags);
			out.writeLong(ts);
			// writeUTF writes a 2-byte length first and throws for strings over 65535 encoded
			// bytes.
			out.writeUTF(name);
			out.flush();
			return buffer.toByteArray();
		}

		static Descriptor parse(byte[] bytes) throws Exception {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
			// Any version byte other than 1 is rejected.
			if (in.readByte() != 1) {
				throw new Exception("descr version");
			}
			String guid = in.readUTF();
			int passwordCrc = in.readInt();
			// readByte sign-extends, so a flags byte of 0x80 or above reads as negative; bit 1 is
			// tested the same way either way.
			int flags = in.readByte();
			long ts = in.readLong();
			String name = in.readUTF();
			return new Descriptor(guid, name, passwordCrc, flags, ts);
		}
	}

	private static byte[] sign(byte[] data, byte[] privateKey) throws Exception {
		Signature signer = Signature.getInstance("SHA256withECDSA");
		// The key is the PKCS#8 encoding that setup stored from the generated pair.
		signer.initSign(KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(privateKey)));
		signer.update(data);
		return signer.sign();
	}

	private static boolean verify(byte[] data, byte[] sig, byte[] publicKey) {
		try {
			Signature verifier = Signature.getInstance("SHA256withECDSA");
			// Public keys are X.509 encoded, as getEncoded gave them; a malformed key or signature
			// makes the result false instead of throwing.
			verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(publicKey)));
			verifier.update(data);
			return verifier.verify(sig);
		} catch (Exception e) {
			return false;
		}
	}

	////////// loop and diagnostics

	void tick(long now) {
		// A group that is unsaved or being deleted does no periodic work.
		if (!isNotLocalOnly()) {
			return;
		}
		for (SttAudioRecord record : snapshotRecords()) {
			record.tick(now);
		}
		// A talk record is stored by its own tick once audio is queued; one that ended without
		// audio is dropped.
		List<SttAudioRecord> talks;
		synchronized (this) {
			talks = new ArrayList<>(pending);
		}
		for (SttAudioRecord record : talks) {
			record.tick(now);
			// A talk record that never got an id and went idle had no audio, so it is released and
			// leaves pending.
			if (record.getId() <= 0 && record.isIdle()) {
				record.release(true);
				synchronized (this) {
					pending.remove(record);
				}
			}
		}
		refreshHomeNets();
		boolean trim;
		synchronized (this) {
			// At most one trim per 60 s; with lastTrimTs at 0, the first tick trims.
			trim = now - lastTrimTs > 60000L;
			if (trim) {
				lastTrimTs = now;
			}
		}
		if (trim) {
			trimHistory(now);
		}
	}

	String dump() {
		StringBuilder sb = new StringBuilder();
		List<ChatUser> members = snapshotUsers();
		List<SttAudioRecord> list = snapshotRecords();
		synchronized (this) {
			sb.append("\t").append(guid).append(" / ").append(id).append(" (").append(params.optString("Name", "")).append(")\n");
			sb.append("\t\tflags:            0x").append(Integer.toHexString(flags)).append("\n");
			sb.append("\t\tenabled/speaker:  ").append(params.optInt("Enabled", 1)).append("/").append(params.optInt("Speaker", 1))
				.append(", at home: ").append(inHomeNet).append("\n");
			sb.append("\t\tunheard:          ").append(unheardCount).append(" of ").append(list.size()).append("\n");
			sb.append("\t\tlastActivityTs:   ").append(lastActivityTs).append("\n");
		}
		for (ChatUser user : members) {
			sb.append(user.dump());
		}
		// the newest records only
		for (int i = Math.max(0, list.size() - 5); i < list.size(); i++) {
			sb.append("\t\t").append(list.get(i).dump());
		}
		return sb.toString();
	}

	////////// helpers

	private static String normalizeGuid(String guid) {
		// Strips dashes and lower-cases, so "AB-cd-12" becomes "abcd12"; it throws on null, so
		// callers check first.
		return guid.replace("-", "").toLowerCase();
	}

	private static int crc32(String text) {
		// Null or empty gives 0; any other string gives the CRC-32 of its UTF-8 bytes cast to int,
		// which may be negative.
		if (TextUtils.isEmpty(text)) {
			return 0;
		}
		CRC32 crc = new CRC32();
		crc.update(text.getBytes(StandardCharsets.UTF_8));
		return (int) crc.getValue();
	}

	private static byte[] sha256(String text) throws Exception {
		return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
	}

	private static String trimmed(String text) {
		return text != null ? text.trim() : "";
	}

	private static int clamp(int value, int min, int max) {
		// clamp(15, 0, 11) gives 11, and clamp(-2, 0, 11) gives 0.
		return Math.max(min, Math.min(max, value));
	}

	// The settings screen hands list values over as strings and volumes as ints.
	private static int toInt(Object value, int def) {
		// Integers pass through and strings are trimmed and parsed, so " 3 " gives 3; unparsable
		// strings and other types give def.
		if (value instanceof Integer) {
			return (Integer) value;
		}
		if (value instanceof String) {
			try {
				return Integer.parseInt(((String) value).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}
		return def;
	}

	private static void deleteTree(File file) {
		// Children go first, so each directory is empty when it is deleted; listFiles is null for
		// a file or a missing path, and delete results are ignored.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}
}

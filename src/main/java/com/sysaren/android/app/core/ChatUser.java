/*
 * Holds one channel member's identity, presence, flags and slot under the instance monitor, and
 * mirrors them into the "users" table. An instance is built either from a channel id and guid,
 * which leaves id 0 so the first saveToDb inserts a row, or from a cursor row. Presence and flag
 * updates decide when to persist, and setSlot binds the user weakly to an SttAudioRecord whose
 * state feeds the UserData0 snapshot from getUser. Database and channel calls run outside the
 * monitor, on values copied inside it.
 */
package com.sysaren.android.app.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.lang.ref.WeakReference;

import org.apache.commons.lang3.StringUtils;

public class ChatUser extends SttUser.UserStub {
	private byte[] guidBytes = null;
	private long lastActivityTs = 0L;
	private String name;
	private String nickname;
	private long rev = 0L;
	private WeakReference channelRef = null;
	private int userId;
	private int channelId;
	private String guid;
	private byte onlineMask = 0;
	private int onlineState = 0;
	private int flags = 0;
	private int slot = -1;
	private int slotIndex = 0;

	/**
	 * Strips dashes from the guid so getGuidBytes can parse it directly. A pending nameChanged
	 * value goes to the channel before the nickname is read back as the channel's alias. Any
	 * exception is logged and keeps the fields read so far.
	 */
	private void loadFromCursor(SttChannel2 channel, Cursor cursor) {
		try {
			synchronized(this) {
				this.userId = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
				this.guid = cursor.getString(cursor.getColumnIndexOrThrow("guid"));
				this.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
				this.rev = cursor.getLong(cursor.getColumnIndexOrThrow("rev"));
				this.flags = cursor.getInt(cursor.getColumnIndexOrThrow("flags"));
				this.lastActivityTs = cursor.getLong(cursor.getColumnIndexOrThrow("ts_last_activity"));
				this.guid = this.guid.replace("-", "");
			}

			String value = cursor.getString(cursor.getColumnIndexOrThrow("nameChanged"));
			if (value != null) {
				channel.setUserName(this.getGuid(), value);
			}

			value = channel.getUserNameAlias(this.getGuid());
			synchronized(this) {
				this.nickname = value;
			}
		} catch (Exception e) {
			SttServiceCore.logError("SttUser", e);
		}

	}

	private synchronized void assignId(int userId) {
		this.userId = userId;
	}

	synchronized int getChannelId() {
		return this.channelId;
	}

	synchronized String getGuid() {
		return this.guid;
	}

	/**
	 * Parses the guid on the first call and caches the bytes for later calls.
	 */
	synchronized byte[] getGuidBytes() {
		if (this.guidBytes == null) {
			this.guidBytes = ByteUtils.uuidToBytes(this.guid);
		}

		return this.guidBytes;
	}

	synchronized SttAudioRecord getChannel() {
		return (SttAudioRecord)(this.channelRef != null ? (SttAudioRecord)this.channelRef.get() : null);
	}

	/**
	 * Uses the nickname when it is non-empty, otherwise the name, or "" when both are missing.
	 */
	public synchronized String getDisplayName() {
		return StringUtils.defaultIfEmpty(this.nickname, this.getName());
	}

	synchronized int getSlot() {
		return this.slot;
	}

	synchronized byte getOnlineMask() {
		return this.onlineMask;
	}

	synchronized String getName() {
		return StringUtils.defaultIfEmpty(this.name, "");
	}

	synchronized long getRev() {
		return this.rev;
	}

	synchronized boolean isAdmin() {
		return (this.flags & 262146) != 0;
	}

	/**
	 * Copies fields under the monitor and queries the channel only after releasing it. Record
	 * fields keep their defaults when no channel is bound.
	 */
	@Override
	public SttParcelables.UserData0 getUser() {
		SttParcelables.UserData0 data = new SttParcelables.UserData0();
		int id;
		SttAudioRecord channel;
		synchronized(this) {
			id = this.userId;
			data.revision = this.rev;
			data.presence = this.onlineMask;
			data.onlineState = this.onlineState;
			data.nameHash = this.getDisplayName().hashCode();
			data.flags = this.flags;
			data.unheardCount = this.slotIndex;
			data.lastSeenTime = this.lastActivityTs;
			channel = this.getChannel();
		}

		if (channel != null) {
			data.lastRecordId = channel.getId();
			data.lastRecordStatus = channel.getState();
			data.lastDeliveryState = channel.computeStatus(id);
			data.lastRecordTime = channel.getTimestamp();
		}

		return data;
	}

	synchronized boolean isMuted() {
		return (this.flags & 8192) != 0;
	}

	public synchronized int getId() {
		return this.userId;
	}

	synchronized boolean isDeleted() {
		return (this.flags & 268435456) != 0;
	}

	public synchronized boolean isOnline() {
		return this.onlineMask != 0;
	}

	// can be talked to in private: a valid member whose access is not denied
	synchronized boolean canTalk() {
		return this.isValid() && !this.isMuted();
	}

	/**
	 * Tests the two lowest bits of the online mask.
	 */
	public synchronized boolean isTalking() {
		return (this.onlineMask & 3) != 0;
	}

	synchronized boolean isValid() {
		return this.name != null && this.guid != null && !this.isDeleted();
	}

	/**
	 * Zeroes the revision and sets the bit that isDeleted tests, then persists both, so isValid
	 * becomes false.
	 */
	void clearRev() {
		synchronized(this) {
			this.rev = 0L;
			this.updateFlags(268435456, 0);
		}

		this.saveToDb();
	}

	void deleteFromDb() {
		SQLiteOpenHelper helper = SttServiceCore.getDbHelper();
		if (helper == null) {
			return;
		}
		SQLiteDatabase db = helper.getWritableDatabase();

		try {
			db.beginTransaction();
			db.delete("users", "id = ?", new String[]{String.valueOf(this.getId())});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			SttServiceCore.logError("SttUser", e);
		} finally {
			db.endTransaction();
		}

	}

	/**
	 * Does nothing without a database helper or a non-empty guid. A userId of zero or less means
	 * insert, and the new row id is then stored; otherwise the row with that id is updated.
	 */
	void saveToDb() {
		SQLiteOpenHelper helper = SttServiceCore.getDbHelper();
		if (helper == null) {
			return;
		}
		ContentValues values = new ContentValues();

		int id, newRow;
		synchronized(this) {
			if (this.guid != null && !this.guid.isEmpty()) {
				id = this.userId;
				newRow = id > 0?0:1;

				values.put("guid", this.guid);
				values.put("channel_id", this.channelId);
				values.put("name", this.name);
				// Writing null clears any rename that loadFromCursor would otherwise replay.
				values.put("nameChanged", (String)null);
				values.put("rev", this.rev);
				// Stores only the deleted bit and the bit of value 2. Other flags, such as the one
				// isMuted tests, live in memory only.
				values.put("flags", this.flags & 268435458);
				values.put("ts_last_activity", this.lastActivityTs);
			} else {
				return;
			}
		}

		SQLiteDatabase db = helper.getWritableDatabase();

		try {
			db.beginTransaction();
			if (newRow != 0) {
				id = (int)db.insert("users", (String)null, values);
			} else {
				db.update("users", values, "id = ?", new String[]{String.valueOf(id)});
			}

			db.setTransactionSuccessful();
			if (newRow != 0) {
				this.assignId(id);
			}
		} catch (Exception e) {
			SttServiceCore.logError("SttUser", e);
		} finally {
			db.endTransaction();
		}

	}

	synchronized boolean setNickname(String nickname) {
		if (!TextUtils.equals(this.nickname, nickname)) {
			this.nickname = nickname;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A negative activityTs keeps the stored time. Returns whether the mask or state changed, but
	 * saves whenever the mask is zero, changed or not.
	 */
	boolean updateStatus(byte mask, long activityTs, int state) {
		boolean save = false;
		boolean changed;
		synchronized(this) {
			changed = false;
			if (activityTs >= 0L) {
				this.lastActivityTs = activityTs;
			}

			if (this.onlineMask != mask || this.onlineState != state) {
				this.onlineMask = mask;
				this.onlineState = state;
				changed = true;
			}

			// Only persist once the user has gone offline.
			if (this.onlineMask != 0) {
				save = false;
			} else {
				save = true;
			}
		}

		if (save) {
			this.saveToDb();
		}

		return changed;
	}

	@Override
	public SttParcelables.UserData1 getUserSettings() {
		SttParcelables.UserData1 data = new SttParcelables.UserData1();
		synchronized(this) {
			data.id = this.userId;
			data.channelId = this.channelId;
			data.displayName = this.getDisplayName();
			data.name = this.name;
			return data;
		}
	}

	/**
	 * Clears, then sets: old 0b1010 with setMask 0b0001 and clearMask 0b0010 gives 0b1001. A bit
	 * present in both masks ends up set, and the result reports whether anything changed.
	 */
	synchronized boolean updateFlags(int setMask, int clearMask) {
		int oldFlags = this.flags;
		this.flags = setMask | ~clearMask & oldFlags;
		return this.flags != oldFlags;
	}

	/**
	 * Raises an event when the slot, the index or the bound channel (compared by identity)
	 * differs; passing null unbinds the channel.
	 */
	synchronized void setSlot(int slot, int slotIndex, SttAudioRecord channel) {
		SttAudioRecord current = this.channelRef != null?(SttAudioRecord)this.channelRef.get():null;
		if (this.slot != slot || this.slotIndex != slotIndex || current != channel) {
			SttServiceCore.addEvent(2097152, this.channelId, this.userId, 0);
		}

		this.slot = slot;
		this.slotIndex = slotIndex;
		this.channelRef = channel != null?new WeakReference(channel):null;
	}

	@Override
	public synchronized String toString() {
		return this.guid + " / " + this.userId + " (" + this.name + ")";
	}

	@Override
	public SttRecord getRecordService() {
		return this.getChannel();
	}

	/**
	 * Takes only the bit of value 2 from flags, replacing the local one. The name is always
	 * overwritten, but a name change alone saves nothing unless forceSave is set.
	 */
	void update(String name, long rev, int flags, boolean forceSave) {
		boolean changed;
		synchronized(this) {
			boolean revChanged = rev != this.rev;

			this.name = name;
			this.rev = rev;
			if (this.updateFlags(flags & 2, 2)) {
				SttServiceCore.addEventWithId(131072, this.channelId);
				changed = true;
			} else {
				changed = revChanged;
			}
		}

		if (changed || forceSave) {
			this.saveToDb();
		}

	}

	String dump() {
		StringBuilder sb = new StringBuilder();
		long currentMs = System.currentTimeMillis();
		synchronized(this) {
			sb.append("\t\t").append(this).append("\n");
			sb.append("\t\t\tadmin:            ").append(this.isAdmin()).append("\n");
			sb.append("\t\t\tonlineMask:       0x").append(Integer.toHexString(this.getOnlineMask())).append("\n");
			sb.append("\t\t\tlastActivityTs:   ").append(this.lastActivityTs).append(" (");
			// Shows minutes since the last activity, or 0 when no activity was recorded.
			sb.append(this.lastActivityTs > 0L ? (currentMs - this.lastActivityTs) / 60000L : 0L).append(" min ago)\n");
			sb.append("\t\t\tflags:            0x").append(Integer.toHexString(this.flags)).append("\n");
			sb.append("\t\t\tusrRev:           ").append(this.rev).append("\n");
			return sb.toString();
		}
	}

	ChatUser(int channelId, String guid) {
		this.channelId = channelId;
		this.guid = guid;
	}

	/**
	 * Takes the channel id before loading the row, so it is set even if loading fails.
	 */
	ChatUser(SttChannel2 channel, Cursor cursor) {
		this.channelId = channel.getId();
		this.loadFromCursor(channel, cursor);
	}
}

/*
 * Plain data holders that carry the service's values to the UI across the binder. Each one is a
 * Parcelable with a public no-argument constructor, a package-private Parcel constructor and a
 * CREATOR that calls that constructor. A Parcel carries no field names, so each Parcel constructor
 * must read exactly the types, in exactly the order, that its writeToParcel writes; reordering or
 * retyping one field on one side shifts every later read. The fields are public and set directly
 * by the callers, and a null string is written and read back as null.
 */
package com.sysaren.android.app.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * The values the service hands the UI across the binder. Each class writes its fields in
 * declaration order and its Parcel constructor reads them back in the same order.
 */
public class SttParcelables {

    /**
     * The account the user signed in with. provider is 0 for Google and 1 for Huawei.
     */
    public static class LinkedAcc implements Parcelable {
        /**
         * Compared first in areEqual, and sent by SttTransport.writeSyncState as the SYNC frame's
         * accProvider; -1 is sent there when no account is linked.
         */
        public int provider;
        /**
         * Sent as the SYNC frame's accId, with "" standing in for null.
         */
        public String id;
        public String displayName;
        public String email;

        /**
         * An empty account with provider 0 and null strings, for a caller to fill.
         */
        public LinkedAcc() {
        }

        /**
         * Copies the fields one by one; sharing the strings is enough because String is immutable.
         * A null argument throws NullPointerException.
         */
        public LinkedAcc(LinkedAcc other) {
            provider = other.provider;
            id = other.id;
            displayName = other.displayName;
            email = other.email;
        }

        /**
         * Reads provider, id, displayName, email: the same order writeToParcel uses.
         */
        LinkedAcc(Parcel in) {
            provider = in.readInt();
            id = in.readString();
            displayName = in.readString();
            email = in.readString();
        }

        /**
         * True when both are null, or both hold the same values.
         */
        public static boolean areEqual(LinkedAcc a, LinkedAcc b) {
            // When either side is null the result is a == b, which is true only when both are null
            // and false when just one is.
            if (a == null || b == null) {
                return a == b;
            }
            // TextUtils.equals counts two nulls as equal, so accounts that both have a null email
            // still match. For example, provider 0 with the same id but displayName "A" against
            // "B" gives false.
            return a.provider == b.provider && TextUtils.equals(a.id, b.id)
                    && TextUtils.equals(a.displayName, b.displayName) && TextUtils.equals(a.email, b.email);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(provider);
            out.writeString(id);
            out.writeString(displayName);
            out.writeString(email);
        }

        /**
         * No file descriptors are written, so no CONTENTS_ flag is set; the same holds for every
         * class here.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Android looks this field up by name when it unparcels, so it must stay public, static,
         * final and named CREATOR.
         */
        public static final Creator<LinkedAcc> CREATOR = new Creator<LinkedAcc>() {
            @Override
            public LinkedAcc createFromParcel(Parcel in) {
                return new LinkedAcc(in);
            }

            @Override
            public LinkedAcc[] newArray(int size) {
                // Only allocates an array of nulls, which Parcel uses for typed-array reads.
                return new LinkedAcc[size];
            }
        };
    }

    /**
     * A group seen on the network. joinMode is 0 when it can be joined and 1 when this device is
     * already in it.
     */
    public static class FoundGroup implements Parcelable {
        public String guid;
        public String name;
        /**
         * SttTransport.handleAnnounce fills this with the i32 that an ANNOUNCE carries after a
         * group's name. The sending side writes its passwordCrc there, or 0 for a hidden group,
         * and getFoundGroups copies the value through unchanged.
         */
        public int capacity;
        public int joinMode;

        public FoundGroup() {
        }

        /**
         * The two strings come before the two ints, mirroring writeToParcel.
         */
        FoundGroup(Parcel in) {
            guid = in.readString();
            name = in.readString();
            capacity = in.readInt();
            joinMode = in.readInt();
        }

        /**
         * The flags parameter, Parcel's write flags, is not used by any class in this file.
         */
        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(guid);
            out.writeString(name);
            out.writeInt(capacity);
            out.writeInt(joinMode);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<FoundGroup> CREATOR = new Creator<FoundGroup>() {
            @Override
            public FoundGroup createFromParcel(Parcel in) {
                return new FoundGroup(in);
            }

            @Override
            public FoundGroup[] newArray(int size) {
                return new FoundGroup[size];
            }
        };
    }

    /**
     * A Bluetooth button device; flags holds BtPttManager's FLAG_ bits.
     */
    public static class BtDevice implements Parcelable {
        public String address;
        public String name;
        /**
         * Holds the device's bit set. writeToParcel has a parameter of the same name that shadows
         * this field.
         */
        public int flags;

        public BtDevice() {
        }

        BtDevice(Parcel in) {
            address = in.readString();
            name = in.readString();
            flags = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(address);
            out.writeString(name);
            // Must be this.flags: the bare name would be the Parcel write-flags parameter, not the
            // device's bits.
            out.writeInt(this.flags);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<BtDevice> CREATOR = new Creator<BtDevice>() {
            @Override
            public BtDevice createFromParcel(Parcel in) {
                return new BtDevice(in);
            }

            @Override
            public BtDevice[] newArray(int size) {
                return new BtDevice[size];
            }
        };
    }

    /**
     * One record, from SttAudioRecord.getRecord: state holds its getState bits, deliveryState its
     * computeStatus value (1 to 5) and duration is in seconds.
     */
    public static class RecordData0 implements Parcelable {
        public int recordId;
        public int channelId;
        public int userId;
        /**
         * sentTime, playTimestamp and duration go over as 64-bit values. Reading one of them with
         * readInt would shift every field after it.
         */
        public long sentTime;
        public long playTimestamp;
        public long duration;
        public int state;
        public int deliveryState;
        public int configCount;
        public int flags;

        public RecordData0() {
        }

        /**
         * Ten reads in writeToParcel's order: three ints, three longs, then four ints.
         */
        RecordData0(Parcel in) {
            recordId = in.readInt();
            channelId = in.readInt();
            userId = in.readInt();
            sentTime = in.readLong();
            playTimestamp = in.readLong();
            duration = in.readLong();
            state = in.readInt();
            deliveryState = in.readInt();
            configCount = in.readInt();
            flags = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(recordId);
            out.writeInt(channelId);
            out.writeInt(userId);
            out.writeLong(sentTime);
            out.writeLong(playTimestamp);
            out.writeLong(duration);
            out.writeInt(state);
            out.writeInt(deliveryState);
            out.writeInt(configCount);
            // This is the record's own flags field, not the shadowing writeToParcel parameter.
            out.writeInt(this.flags);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<RecordData0> CREATOR = new Creator<RecordData0>() {
            @Override
            public RecordData0 createFromParcel(Parcel in) {
                return new RecordData0(in);
            }

            @Override
            public RecordData0[] newArray(int size) {
                return new RecordData0[size];
            }
        };
    }

    /**
     * A member's state, from ChatUser.getUser. The lastRecord fields describe the member's current
     * record; revision and nameHash change when the names in UserData1 must be read again.
     */
    public static class UserData0 implements Parcelable {
        public long revision;
        /**
         * A single byte on the wire (writeByte and readByte), unlike the ints around it. Widening
         * it means changing both methods together.
         */
        public byte presence;
        public int onlineState;
        public int flags;
        public int nameHash;
        public int unheardCount;
        public int lastRecordId;
        public int lastRecordStatus;
        public int lastDeliveryState;
        public long lastSeenTime;
        public long lastRecordTime;

        public UserData0() {
        }

        /**
         * Reads one long, one byte, seven ints and two longs, line for line as writeToParcel
         * writes them.
         */
        UserData0(Parcel in) {
            revision = in.readLong();
            presence = in.readByte();
            onlineState = in.readInt();
            flags = in.readInt();
            nameHash = in.readInt();
            unheardCount = in.readInt();
            lastRecordId = in.readInt();
            lastRecordStatus = in.readInt();
            lastDeliveryState = in.readInt();
            lastSeenTime = in.readLong();
            lastRecordTime = in.readLong();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeLong(revision);
            out.writeByte(presence);
            out.writeInt(onlineState);
            // Writes the member's flags field; the bare name would be the Parcel write flags.
            out.writeInt(this.flags);
            out.writeInt(nameHash);
            out.writeInt(unheardCount);
            out.writeInt(lastRecordId);
            out.writeInt(lastRecordStatus);
            out.writeInt(lastDeliveryState);
            out.writeLong(lastSeenTime);
            out.writeLong(lastRecordTime);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<UserData0> CREATOR = new Creator<UserData0>() {
            @Override
            public UserData0 createFromParcel(Parcel in) {
                return new UserData0(in);
            }

            @Override
            public UserData0[] newArray(int size) {
                return new UserData0[size];
            }
        };
    }

    /**
     * A member's identity and names, from ChatUser.getUserSettings.
     */
    public static class UserData1 implements Parcelable {
        public int id;
        public int channelId;
        public String displayName;
        public String name;

        /**
         * An empty instance for ChatUser.getUserSettings to fill.
         */
        public UserData1() {
        }

        UserData1(Parcel in) {
            id = in.readInt();
            channelId = in.readInt();
            displayName = in.readString();
            name = in.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(id);
            out.writeInt(channelId);
            out.writeString(displayName);
            out.writeString(name);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<UserData1> CREATOR = new Creator<UserData1>() {
            @Override
            public UserData1 createFromParcel(Parcel in) {
                return new UserData1(in);
            }

            @Override
            public UserData1[] newArray(int size) {
                return new UserData1[size];
            }
        };
    }

    /**
     * A group's state, from SttChannel.getChannelInfo. serverId and version change when the
     * names in ChannelData1 must be read again.
     */
    public static class ChannelData0 implements Parcelable {
        public int flags;
        public long lastActivityTime;
        public int onlineCount;
        public int lastSeenIndex;
        public int pendingNotices;
        public int colorIndex;
        public int activeCount;
        public int speakerMode;
        public int serverId;
        public long version;

        public ChannelData0() {
        }

        /**
         * Reads one int, one long, six ints, one int for serverId and a final long; this must
         * track writeToParcel exactly.
         */
        ChannelData0(Parcel in) {
            flags = in.readInt();
            lastActivityTime = in.readLong();
            onlineCount = in.readInt();
            lastSeenIndex = in.readInt();
            pendingNotices = in.readInt();
            colorIndex = in.readInt();
            activeCount = in.readInt();
            speakerMode = in.readInt();
            serverId = in.readInt();
            version = in.readLong();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // The group's own bits go first, as this.flags, because the parameter shadows the
            // field.
            out.writeInt(this.flags);
            out.writeLong(lastActivityTime);
            out.writeInt(onlineCount);
            out.writeInt(lastSeenIndex);
            out.writeInt(pendingNotices);
            out.writeInt(colorIndex);
            out.writeInt(activeCount);
            out.writeInt(speakerMode);
            out.writeInt(serverId);
            out.writeLong(version);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<ChannelData0> CREATOR = new Creator<ChannelData0>() {
            @Override
            public ChannelData0 createFromParcel(Parcel in) {
                return new ChannelData0(in);
            }

            @Override
            public ChannelData0[] newArray(int size) {
                return new ChannelData0[size];
            }
        };
    }

    /**
     * A group's identity and names, from SttChannel.getChannelSettings.
     */
    public static class ChannelData1 implements Parcelable {
        public int id;
        public String code;
        public String label;
        public String tag;

        public ChannelData1() {
        }

        /**
         * Reads one int followed by three strings, in writeToParcel's order.
         */
        ChannelData1(Parcel in) {
            id = in.readInt();
            code = in.readString();
            label = in.readString();
            tag = in.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(id);
            out.writeString(code);
            out.writeString(label);
            out.writeString(tag);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<ChannelData1> CREATOR = new Creator<ChannelData1>() {
            @Override
            public ChannelData1 createFromParcel(Parcel in) {
                return new ChannelData1(in);
            }

            @Override
            public ChannelData1[] newArray(int size) {
                return new ChannelData1[size];
            }
        };
    }
}

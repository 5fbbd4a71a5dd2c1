/*
 * Keeps one audio history record: its flag bits, counters, timestamps and per-user ChannelState
 * map, saved as a row of the "history" SQLite table with a JSON "info" column, plus an optional
 * RecordSession that owns the file holding the audio. While a record is writable, ADTS frames sit
 * in fixed 640-byte slots indexed by block number. onPacketReady and writePacket fill those slots,
 * and readPacket reads them back for decoding, for resending through sendTo, or for exportFile,
 * which writes them one after another into an .aac file. tick uses the current time to age out
 * sessions, close channels, flush flags and call scheduleWork, which picks numeric action codes
 * and drives BackoffEntry retries. All mutable state is guarded by the record's monitor, and file
 * and database I/O runs outside it on copied values.
 */
package com.sysaren.android.app.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.util.SparseLongArray;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

//////////////////////
//== SttAudioRecord
//////////////////////

public class SttAudioRecord extends SttRecord.RecordStub {
    /**
     * Positive once insert stores the database row id or loadFromCursor reads it. Locally built
     * records take negative temporary ids from nextTempId, and network records start at 0.
     * persist, openChannel and scheduleWork all refuse an id of zero or below.
     */
    int recordId = 0;
    /**
     * Decremented on each local construction, so temporary ids run -1, -2, -3 and so on without
     * repeating.
     */
    private static int nextTempId = -1;
    /**
     * Set only for network records; getStreamId returns it for live records and recordId
     * otherwise.
     */
    private int streamId = -1;
    private final int channelId;
    private int userId = 0;
    /**
     * Bit set read by the is* accessors below; updateFlags is the usual writer and marks the
     * record dirty whenever the value changes.
     */
    private int flags = 0;
    private long timestamp = 0;
    private long receivedTs = 0;
    private long playedTs = 0;
    private int sampleRate = 0;
    private long duration = 0;
    private int recordedCount = 0;
    private int receivedCount = 0;
    /**
     * persist writes only while this is set and clears it after a successful update.
     */
    private boolean dirty = false;
    /**
     * Keyed by user id; mergeConfig refuses live records, so this map is filled only for non-live
     * ones.
     */
    private HashMap<Integer, ChannelState> configs = null;
    /**
     * Created lazily by getOrCreateSession and detached by release.
     */
    private RecordSession session = null;

    /**
     * 0x8200 sets the bits that isDeleted and isPartial test, so setFlags refuses this record and
     * isReadyToClose returns true at its first check.
     */
    SttAudioRecord() {
        recordId = nextTempId--;
        channelId = -1;
        flags = 0x8200;
    }

    /**
     * A network record gets bit 0x1 (isLive) and 0x20000 and keeps the given stream id, while a
     * local record takes the next temporary id instead. requested sets the bit isMarked tests, and
     * accumulating sets the bit isPinned tests (not the one isAccumulating tests).
     */
    SttAudioRecord(SttChannel2 channel, int streamId, int userId, boolean fromNetwork, boolean requested, boolean accumulating, long timestamp) {
        if (!fromNetwork) {
            recordId = nextTempId--;
        }
        this.channelId = channel.getId();
        this.userId = userId;
        if (requested)
            flags |= 0x00000002;
        if (fromNetwork)
            flags |= 0x00000001 | 0x00020000;
        if (fromNetwork)
            this.streamId = streamId;
        if (accumulating)
            flags |= 0x00004000;
        this.timestamp = timestamp;
    }

    /**
     * channelId is final, so it is assigned here before loadFromCursor fills the remaining fields.
     */
    SttAudioRecord(SttChannel2 channel, Cursor cursor) {
        this.channelId = channel.getId();
        loadFromCursor(channel, cursor);
    }


    ////////// inner classes

    class RecordSession {
        /**
         * isIdle needs every one of these except headerWritten to be false, and a non-forced
         * release refuses while any of those six is set.
         */
        boolean ready = false,
                open = false,
                pendingStart = false,
                sending = false,
                waitingWrite = false,
                uploading = false,
                headerWritten = false;
        /**
         * Stays -2 while no effect is pending. start and getOrCreateSession set it to 0,
         * scheduleActions moves it to -1 when an effect id is chosen, and setSessionStatus sets it
         * to -3.
         */
        int startState = -2,
                endState = -2;
        SttChannel2.FxSettings codec = null;
        AudioResampler.ResampleParams output = new AudioResampler.ResampleParams();
        private File file = null;
        private FileChannel channel = null;
        int outputMode = 0;
        boolean opened = false, wasQueued = false;
        /**
         * Sequence counters that nextRecordedBlock, nextEncodedBlock and nextDecodedBlock hand out
         * as block indices; finishSessionWork resets sendCount and writeCount.
         */
        int readCount = 0,
                sendCount = 0,
                writeCount = 0;
        /**
         * readIndex is the next slot for sequential reads. writeIndex counts slots actually filled
         * since the channel was opened, and tryStartPlayback compares it with the elapsed time.
         */
        int readIndex = 0,
                writeIndex = 0;
        boolean lastFlag = false, stopped = false;
        /**
         * lastWriteTime and lastReadTime are refreshed by openChannel; tick and isReadyToClose
         * treat them as activity marks for their 5 s and 10 s timeouts.
         */
        long firstWriteTime = 0,
                lastWriteTime = 0,
                lastReadTime = 0,
                openedTime = 0;
        /**
         * channelState maps a slot index to 0 (missing) or 1 (requested through
         * markHoleRequested), and written slots are removed. channelTime maps ids to the time
         * collectStaleIds last returned them.
         */
        final SparseIntArray channelState = new SparseIntArray();
        final SparseLongArray channelTime = new SparseLongArray();
        long lastTouchTime = 0;
        /**
         * Lazily created by getSyncAction and getSecondaryTask, and soft-reset and dropped by
         * reset.
         */
        BackoffEntry writeQueue = null,
                readQueue = null;
        /**
         * While non-null, queueRecorded buffers blocks here instead of dispatching them;
         * drainQueue empties it and sets it back to null.
         */
        ConcurrentLinkedQueue<AudioEngine.AudioBlock> packetQueue = null;
        int packetCount = 0;
        int type;

        RecordSession(int type) {
            this.type = type;
        }

        /**
         * Returns true when the session may be dropped. It returns false while the engine has
         * active sessions or this session was used within the last 10 s. A record with no id is
         * done at once. Otherwise it may convert the slot file into an exported .aac file before
         * answering.
         */
        boolean isReadyToClose() {
            if (isDeleted())
                return true;
            if (AudioEngine.hasActiveSessions())
                return false;
            if (getId() <= 0)
                return true;

            boolean extractFile = false;
            synchronized (SttAudioRecord.this) {
                final long timeNow = System.currentTimeMillis();
                final long timeComp = Math.max(lastWriteTime, lastReadTime);

                // Example: last write 3 s ago gives 3000 < 10000, so the session is still in use
                // and the method returns false.
                if (timeComp > 0 && (timeNow - timeComp) < 10000)
                    return false;

                if (isLive()) {
                    // All three bits of 0x1C00 must be set: 0x1400 masks to 0x1400, which is not
                    // 0x1C00, so nothing is extracted. tryFlush on a pinned record is what sets
                    // the full mask.
                    extractFile = (0x1C00 == ((SttAudioRecord.this.flags & 0x1C00)));
                } else if (SttAudioRecord.this.isPartial() && (!SttAudioRecord.this.isOnDemand() || SttAudioRecord.this.isAccumulating())) {
                    extractFile = true;
                    if (SttAudioRecord.this.configs != null) {
                        for (ChannelState channel : SttAudioRecord.this.configs.values()) {
                            if (channel == null)
                                continue;

                            // A user with both bits set is finished and is skipped.
                            final boolean requested = ((channel.flags & 0x00001000) != 0);
                            final boolean saved = ((channel.flags & 0x00002000) != 0);
                            if (requested && saved)
                                continue;

                            // Any user that is neither finished nor failed blocks extraction for
                            // this pass.
                            final boolean failed = ((channel.flags & 0x00004000) != 0);
                            if (!failed) {
                                extractFile = false;
                                break;
                            }

                            // A failed user gets 0x23000, which includes both bits tested above,
                            // so the next pass skips it; the record is marked dirty so this is
                            // persisted.
                            channel.flags |= 0x00023000;
                            dirty = true;
                        }
                    }
                }
            }

            if (extractFile) {
                // exportFile reads every slot through readPacket, which takes the monitor itself,
                // so it runs outside the lock.
                final File file = exportFile();
                if (file == null)
                    return false;

                // The writable bit is cleared only after exporting, because exportFile requires
                // it. After this, readPacket reads the new file sequentially instead of by slot.
                updateFlags(0, 0x00000100);
                closeChannel();

                synchronized (SttAudioRecord.this) {
                    // Later openChannel calls open the exported .aac file instead of resolving the
                    // slot file.
                    this.file = file;
                }

                // The old .bin slot file is deleted only after the channel on it has been closed.
                final File oldFile = getRecordFile(false, true);
                if (oldFile != null)
                    oldFile.delete();

                // 0x18000 includes the bits isDeleted and isAccumulating test, so a later call
                // returns true at its first check.
                updateFlags(0x00018000, 0);
                persist();
            }

            return extractFile;
        }

        /**
         * Detaches the channel under the lock and clears uploading and waitingWrite, also clearing
         * sending or pendingStart where those were paired with them. The force and close run
         * outside the lock, and failures are only logged.
         */
        void closeChannel() {
            FileChannel channel;
            synchronized (SttAudioRecord.this) {
                channel = this.channel;

                if (this.uploading)
                    this.sending = false;
                if (this.waitingWrite)
                    this.pendingStart = false;

                this.channel = null;
                this.uploading = false;
                this.waitingWrite = false;
            }

            try {
                if (channel != null && channel.isOpen()) {
                    channel.force(true);
                    channel.close();
                }
            } catch (Exception e) {
                SttServiceCore.logError("SttAudioRecord", e);
            }
        }

        /**
         * Returns the open channel when there is one, refreshing the read or write activity time.
         * Otherwise it resolves a file and opens it outside the lock. Throws when the record has
         * no positive id, and returns null when no file can be found or created.
         */
        FileChannel openChannel(boolean write) throws Exception {
            final SttAudioRecord _this;
            final int _type;
            File _file;

            synchronized (SttAudioRecord.this) {
                _this = SttAudioRecord.this;

                if (_this.recordId <= 0)
                    throw (new Exception("_6"));

                if (this.channel != null) {
                    if (write) {
                        lastWriteTime = System.currentTimeMillis();
                    } else {
                        lastReadTime = System.currentTimeMillis();
                    }
                    return this.channel;
                }

                _type = this.type;
                _file = this.file;
            }

            FileChannel channel = null;
            try {
                if (_file == null) {
                    // Sessions of type 1 or 3 may create the file; the name ends in .bin while the
                    // record is writable and .aac after export.
                    _file = _this.getRecordFile((_type == 1 || _type == 3), _this.isWritable());
                    if (_file == null)
                        return null;
                }

                // "rwd" mode makes RandomAccessFile write file content synchronously.
                channel = (new RandomAccessFile(_file, "rwd")).getChannel();
                if (channel == null)
                    return null;

                synchronized (SttAudioRecord.this) {
                    // A file already set, such as the exported .aac, is kept; only an unset one
                    // takes the resolved file.
                    if (this.file == null)
                        this.file = _file;

                    this.channel = channel;

                    if (write) {
                        lastWriteTime = System.currentTimeMillis();
                    } else {
                        lastReadTime = System.currentTimeMillis();
                    }

                    // A freshly opened channel restarts the write statistics that tryStartPlayback
                    // uses.
                    firstWriteTime = 0;
                    writeIndex = 0;

                    return channel;
                }

            } catch (Exception e) {
                SttServiceCore.logError("SttAudioRecord", e);
            }

            return channel;
        }

        /**
         * Debug text for dump, read under the record's lock.
         */
        String describe() {
            synchronized (SttAudioRecord.this) {
                return ("( type: " + type
                        + " / r: " + ready
                        + ", p: " + open
                        + ", e: " + pendingStart
                        + ", d: " + sending
                        + ", rd: " + uploading
                        + ", wr: " + waitingWrite
                        + " / fxS: " + startState
                        + ", fxE: " + endState
                        + ", qas: " + wasQueued
                        + " / chRec: " + readCount
                        + ", chEOut" + sendCount
                        + ", chDOut: " + writeCount
                        + ", chR: " + readIndex
                        + ", chW: " + writeIndex
                        + " / last: " + lastFlag
                        + ", enq: " + (openedTime > 0)
                        + ")");
            }
        }

        FileChannel getChannel3() {
            synchronized (SttAudioRecord.this) {
                return this.channel;
            }
        }

        /**
         * Restores the persisted "holes" text into channelState as missing slots; for example
         * "3:2,7" marks slots 3, 4 and 7 as 0.
         */
        void applyHoles(String holesText) {
            if (TextUtils.isEmpty(holesText))
                return;

            final Integer[] blocks = parseRanges(holesText);
            synchronized (SttAudioRecord.this) {
                for (Integer block : blocks)
                    this.channelState.put(block, 0);
            }
        }

        /**
         * Sequential read that continues from readIndex.
         */
        AudioEngine.AudioBlock nextReadPacket() {
            return readPacket(-1);
        }

        /**
         * With index >= 0 this reads that slot from the writable slot file, and it returns null
         * for exported files. With -1 it reads the next frame sequentially. It returns null with
         * no side effects to ask the caller to retry later, and a null-buffer packet with the last
         * flag at the end of the data.
         */
        AudioEngine.AudioBlock readPacket(int index) {
            if (isCanceled())
                return null;
            final boolean writable = SttAudioRecord.this.isWritable();
            if (!writable && index >= 0)
                return null;

            boolean success = false, lastFlag = false, emptyData = false;
            ByteBuffer dataBuffer = null;
            AudioEngine.AudioBlock packet = null;
            int readIndex = 0, block = 0;

            try {
                synchronized (SttAudioRecord.this) {
                    readIndex = this.readIndex;
                }

                final FileChannel channel = openChannel(false);
                if (channel == null)
                    return null;

                block = index >= 0 ? index : readIndex;

                // Each block owns a 640-byte slot; block 3 starts at byte 1920.
                final long offset = (block * 640L);
                // The first sequential read of an exported file rewinds it, so playback starts
                // from the beginning.
                if (!writable && index == -1 && readIndex == 0)
                    channel.position(0);

                final ByteBuffer headerBuffer = ByteBuffer.allocate(7);
                // Slot files are read at absolute offsets and leave the position alone; exported
                // files advance the channel position frame by frame.
                final int readed = writable ? channel.read(headerBuffer, offset) : channel.read(headerBuffer);

                if (readed == 7) {
                    // A slot whose first two bytes are zero was written as padding by writePacket
                    // and never filled. It yields a buffer from bufferForRate and the packet is
                    // flagged 16.
                    emptyData = (writable && headerBuffer.get(0) == 0 && headerBuffer.get(1) == 0);
                    if (emptyData) {
                        dataBuffer = AudioEngine.bufferForRate(SttAudioRecord.this.getSampleRate());
                    } else {
                        // ADTS sync word
                        if (headerBuffer.get(0) != -1 || headerBuffer.get(1) != -7)
                            throw (new Exception("_1"));

                        final int frameSize = readFrameSize(headerBuffer);
                        // A frame must fit in one slot and hold more than its 7-byte header.
                        if (frameSize <= 7 || frameSize > 640)
                            throw (new Exception("_2"));

                        dataBuffer = SttServiceCore.obtainBuffer(frameSize, 3);
                        headerBuffer.rewind();
                        dataBuffer.put(headerBuffer);
                        // The header is copied first, then the remaining frameSize - 7 bytes
                        // follow it; a short read throws.
                        if ((writable ? channel.read(dataBuffer, offset + 7) : channel.read(dataBuffer)) != (frameSize - 7))
                            throw (new Exception("_3"));
                    }

                    dataBuffer.rewind();
                } else {
                    // Nothing more to read yet: while a write is pending and more blocks are
                    // expected, the method returns null so the caller tries again.
                    if (hasPendingWrite() && (!isPartial() || readIndex < getRecordedCount()))
                        return null;
                    lastFlag = true;
                }

                // In sequential mode the local readIndex is bumped here and stored back below only
                // on success, so a failed read leaves the position unchanged.
                packet = new AudioEngine.AudioBlock(SttAudioRecord.this, dataBuffer, (index < 0 ? readIndex++ : block), lastFlag, 0, 0);
                if (emptyData)
                    packet.addFlags(16);
                success = true;
            } catch (Exception e) {
                SttServiceCore.logError("SttAudioRecord", e);
            }

            synchronized (SttAudioRecord.this) {
                if (success)
                    this.readIndex = readIndex;
                // A failed or final read ends the upload state.
                if (!success || lastFlag)
                    this.uploading = false;
            }

            // Waiters are woken on every exit past the try, including failures.
            AudioEngine.notifyWaiters();
            return packet;
        }

        /**
         * Closes the channel first, then drops the file, the hole map, the packet queue and both
         * backoff entries. The next openChannel therefore resolves the file again.
         */
        void reset() {
            closeChannel();

            synchronized (SttAudioRecord.this) {
                file = null;
                channelState.clear();
                {
                    if (packetQueue != null) {
                        packetQueue.clear();
                        packetQueue = null;
                    }
                }
                final BackoffEntry writeQueue = this.writeQueue;
                this.writeQueue = null;
                if (writeQueue != null)
                    writeQueue.softReset();
                final BackoffEntry readQueue = this.readQueue;
                this.readQueue = null;
                if (readQueue != null)
                    readQueue.softReset();
            }
        }

        /**
         * Stores the packet's frame in slot blockType of the slot file and updates the counters
         * and the hole map. Padding fills any gap, a slot that already holds data is not
         * overwritten, and an end packet also sets the partial bit. Does nothing on a read-only or
         * canceled record.
         */
        void writePacket(AudioEngine.AudioBlock packet) {
            if (!isWritable())
                return;
            if (isCanceled())
                return;

            try {
                final FileChannel channel = openChannel(true);
                if (channel == null)
                    return;

                synchronized (SttAudioRecord.this) {
                    waitingWrite = true;
                    if (firstWriteTime == 0)
                        firstWriteTime = lastWriteTime;

                    // A packet with a buffer counts as blockType + 1 blocks and an end marker as
                    // blockType. Example: recordedCount 3 and a buffer at block 5 give recordCount
                    // 6; fillChannels(5) marks slots 3 and 4 as missing, and recordedCount becomes
                    // 6.
                    final int recordCount = packet.blockType + (packet.buffer != null ? 1 : 0);
                    fillChannels(recordCount - 1);
                    updateRecordedCount(recordCount);

                    if (packet.endFlag) {
                        updateFlags(0x200, 0);
                    }
                }

                boolean updateCount = false;
                if (packet.buffer != null) {
                    // Counts slots already present, partial ones included: a size of 1927 gives 3
                    // full slots plus 7 bytes, so blockCount is 4.
                    final long size = channel.size();
                    long blockCount = size / 640;
                    if (size % 640 > 0)
                        blockCount++;

                    ByteBuffer headerBuffer = ByteBuffer.allocate(7);
                    // Each gap slot gets seven zero bytes, which readPacket later reads as an
                    // empty slot.
                    while (packet.blockType > blockCount) { // padding
                        headerBuffer.rewind();
                        channel.write(headerBuffer, blockCount * 640);
                        blockCount++;
                    }

                    boolean exists = false;
                    // Duplicate deliveries of a block whose slot already holds a header are not
                    // rewritten and do not count as new writes.
                    if (packet.blockType < blockCount) {
                        headerBuffer.rewind();
                        final int readed = channel.read(headerBuffer, packet.blockType * 640L);
                        exists = (readed == 7 && (headerBuffer.get(0) != 0 || headerBuffer.get(1) != 0));
                    }
                    if (!exists) {
                        final ByteBuffer dataBuffer = packet.buffer.duplicate();
                        dataBuffer.rewind();
                        channel.write(dataBuffer, packet.blockType * 640L);
                        channel.force(false);
                        updateCount = true;
                    }
                }

                synchronized (SttAudioRecord.this) {
                    if (updateCount) {
                        // Only newly written slots advance writeIndex, and receivedCount too when
                        // the record is live.
                        writeIndex++;
                        if (SttAudioRecord.this.isLive())
                            receivedCount++;
                    }

                    // The slot leaves the hole map even when the packet was a duplicate.
                    removeChannel(packet.blockType);
                }
            } catch (Exception e) {
                SttServiceCore.logError("SttAudioRecord", e);
            }

            // A live record tries to flush after each write.
            if (SttAudioRecord.this.isLive())
                packet.session.tryFlush(false);

            synchronized (SttAudioRecord.this) {
                // Partial records that are not live, or that are skipping, stop waiting for writes
                // here.
                if (SttAudioRecord.this.isPartial() && (!SttAudioRecord.this.isLive() || SttAudioRecord.this.isSkipping()))
                    this.waitingWrite = false;
            }
        }
    }

    /**
     * Per-user delivery state of a non-live record. Both constructors mask the flags with
     * 0x3FB63E30, so only those bits survive a copy. equals compares the four persisted fields and
     * ignores lastTouched and the backoff entries, which is what mergeConfig relies on to detect
     * changes.
     */
    static class ChannelState {
        int flags = 0;
        int receivedChannels = 0;
        long receivedTs = 0,
                playedTs = 0,
                lastTouched = 0;
        BackoffEntry writeLoop = null, readLoop = null;

        ChannelState(int flags, int receivedChannels, long receivedTs, long playedTs) {
            this.flags = (flags & 0x3FB63E30);
            this.receivedChannels = receivedChannels;
            this.receivedTs = receivedTs;
            this.playedTs = playedTs;
        }

        /**
         * The copy shares the writeLoop and readLoop objects rather than creating new ones.
         */
        ChannelState(ChannelState o) {
            this.flags = (o.flags & 0x3FB63E30);
            this.receivedChannels = o.receivedChannels;
            this.receivedTs = o.receivedTs;
            this.playedTs = o.playedTs;
            this.lastTouched = o.lastTouched;
            this.writeLoop = o.writeLoop;
            this.readLoop = o.readLoop;
        }

        @Override
        public boolean equals(Object o) {
            return (o instanceof ChannelState
                    && this.flags == ((ChannelState) o).flags
                    && this.receivedChannels == ((ChannelState) o).receivedChannels
                    && this.playedTs == ((ChannelState) o).playedTs
                    && this.receivedTs == ((ChannelState) o).receivedTs);
        }
    }


    ////////// range helpers

    static String formatRanges(Integer[] ids) {
        // Sorts the caller's array in place and joins runs of consecutive ids: [7, 3, 4, 5]
        // becomes "3:3,7". A null array gives an empty string.
        if (ids == null)
            return "";

        Arrays.sort(ids);
        final ArrayList<String> ranges = new ArrayList<>();
        int last = -1;
        int count = 0;
        for (Integer id : ids) {
            final int value = id;
            if (count > 0 && value > last + 1) {
                appendRange(ranges, last, count);
                count = 0;
            }
            count++;
            last = value;
        }
        if (count > 0)
            appendRange(ranges, last, count);

        return TextUtils.join(",", ranges);
    }

    // "first" or "first:count"
    private static void appendRange(List<String> ranges, int last, int count) {
        // Works back from the run's last id: last 5 with count 3 starts at 3 and gives "3:3".
        final String first = String.valueOf(last + 1 - count);
        ranges.add(count > 1 ? first + ":" + count : first);
    }

    /**
     * Inverse of formatRanges: "3:3,7" gives [3, 4, 5, 7]. Overlapping ranges collapse through the
     * set, and the result is sorted. Null or empty text gives an empty array, and a malformed
     * number throws NumberFormatException.
     */
    static Integer[] parseRanges(String text) {
        final HashSet<Integer> ids = new HashSet<>();
        if (text != null && !text.isEmpty()) {
            for (String range : text.split(",")) {
                final String[] parts = range.split(":");
                final int first = Integer.parseInt(parts[0]);
                int count = 1;
                if (parts.length > 1)
                    count = Integer.parseInt(parts[1]);
                for (int i = 0; i < count; i++)
                    ids.add(first + i);
            }
        }
        final Integer[] result = ids.toArray(new Integer[0]);
        Arrays.sort(result);
        return result;
    }


    ////////// outbound operations

    void sendTo(int blockId, InetSocketAddress address) {
        // Resends one stored block; readPacket with a slot index returns null once the record is
        // no longer writable, so nothing is sent then.
        final SttTransport core = SttServiceCore.getCore();
        if (core == null)
            return;
        if (address == null)
            return;

        final AudioEngine.AudioBlock packet = this.getOrCreateSession(0, null).readPacket(blockId);
        if (packet == null)
            return;

        core.sendPacket(packet, address);
    }

    void notifyChannel() {
        final SttTransport core = SttServiceCore.getCore();
        if (core == null)
            return;

        // The end marker carries the recorded block count as its index, no buffer, and the last
        // flag.
        final AudioEngine.AudioBlock packet = new AudioEngine.AudioBlock(this, null, this.getRecordedCount(), true, 0, 0);
        core.enqueueOutbound(packet);
    }


    ////////// session management

    void scheduleWork(boolean force, int debugSource) {
        // Decides which retry actions are due and advances their BackoffEntry objects. A live
        // record has one primary and one secondary entry. A non-live record has a primary and a
        // secondary entry per user, plus a tail entry when no user upload is pending. An update is
        // requested if any action fired.
        final SttTransport core = SttServiceCore.getCore();
        if (core == null)
            return;

        // Twice the round trip, but never under 1 s: an RTT of 300 ms gives 1000, and 800 ms gives
        // 1600.
        final long timeout = Math.max(core.getRttMs() * 2L, 1000L);

        final class ScheduleStep {
            int count = 0;

            /**
             * A positive action counts as due and is attempted. When the attempt is refused or
             * more than 3 retries have built up, setFlags(48) is applied to the record or user. A
             * zero action soft-resets the entry.
             */
            void apply(BackoffEntry entry, byte action, boolean touch, int channelId) {
                if (action > 0) {
                    count++;

                    if (!entry.attemptIf(force) || entry.getRetryCount() > 3)
                        setFlags(48, channelId);

                    if (touch) {
                        entry.setTimeout(timeout);
                    }
                } else {
                    entry.softReset();
                }
            }
        }

        final ScheduleStep step = new ScheduleStep();
        final SttChannel2 channel = this.getChannel2();

        if (this.getId() <= 0 || channel == null)
            return;

        final boolean nodeOk = channel.isOperationalFlag();
        final boolean nodeOpen = channel.isAccessOpen();
        // Operations are allowed when access is open or the account is not limited.
        final boolean nodeAllows = (nodeOpen || !(channel.isLimitedAccount()));

        final boolean connected = (core.isOpen() && core.isConnected());

        if (this.isLive()) {
            final ChatUser user = this.getOwner();
            // The primary action is chosen only while the owner reports isTalking; otherwise the
            // action is 0 and any existing entry is soft-reset.
            final byte primary = (nodeOk && user != null && user.isTalking()) ? this.pickPrimaryAction() : 0;
            BackoffEntry task = this.getSyncAction(primary);
            if (task != null)
                step.apply(task, primary, false, -1);

            // Secondary actions also need the transport to be open and connected.
            final byte secondary = (nodeOk && nodeAllows && connected) ? this.pickSecondaryAction() : 0;
            task = this.getSecondaryTask(secondary);
            if (task != null)
                step.apply(task, secondary, true, -1);
        } else {
            // Counts users whose secondary action is due; any such user holds back the tail action
            // below.
            int pendingUploads = 0;
            for (int id : this.snapshotChannelIds()) {
                final ChatUser user = channel.getUserById(id);
                if (user == null)
                    continue;

                final byte primary = (nodeOk && user.isTalking()) ? this.pickChannelAction(id) : 0;
                BackoffEntry task = this.getChannelTask(id, primary);
                if (task != null)
                    step.apply(task, primary, false, id);

                final byte secondary = (nodeOk && nodeAllows && connected) ? this.pickChannelSecondaryAction(id) : 0;
                task = this.getSecondaryTaskForChannel(id, secondary);
                if (task != null) {
                    if (secondary > 0)
                        pendingUploads++;
                    step.apply(task, secondary, true, id);
                }
            }

            if (pendingUploads == 0) {
                final byte tail = (nodeOk && nodeAllows && connected) ? this.pickTailAction() : 0;
                final BackoffEntry task = this.getSecondaryTask(tail);
                if (task != null)
                    step.apply(task, tail, true, -1);
            }
        }

        if (step.count > 0)
            SttServiceCore.requestUpdate(0, 133);

        AudioEngine.notifyWaiters();
    }

    /**
     * Ages the session against timeNow and returns true while the record still needs attention.
     * Along the way it may clear stale waits, queue the record in its channel, close an idle
     * channel, flush flags and finish session work. The locked section only decides; the actions
     * run after it.
     */
    boolean tick(long timeNow) {
        final RecordSession session;
        boolean result = false, extract = false, needsFlush = false, isLost = false, needsSync = false, toQueue = false;
        synchronized (this) {
            session = this.session;
            if (session != null) {
                final long lastWrite = session.lastWriteTime, lastRead = session.lastReadTime;
                // A side counts as stale once its last activity is more than 5 s old; a side never
                // used (time 0) is never stale.
                boolean gotWrite = (lastWrite > 0 && (timeNow - lastWrite) > 5000),
                        gotRead = (lastRead > 0 && (timeNow - lastRead) > 5000);
                final long lastLive = Math.max(lastWrite, lastRead);
                result = (lastLive > 0 && (timeNow - lastLive) < 10000);

                if (session.type != 0) {
                    // A type-1 session still waiting for writes after 5 s of silence stops waiting
                    // once the record has data; pinned records are flushed as well.
                    if (session.type == 1 && session.waitingWrite && gotWrite && hasData()) {
                        session.waitingWrite = false;
                        needsFlush = this.isPinned();
                    }
                    if (session.type == 3 && session.ready) {
                        // A record with a temporary id is queued in its channel once at least two
                        // recorded blocks are buffered.
                        toQueue = (this.recordId <= 0 && session.packetQueue != null && session.packetQueue.size() >= 2);
                        // Until the header is written, the activity times are kept current so this
                        // session is never timed out.
                        if (!session.headerWritten) {
                            session.lastReadTime = timeNow;
                            session.lastWriteTime = timeNow;
                        }
                        if (gotWrite)
                            session.ready = false;
                    }

                    needsSync = isIdle();
                    result = true;
                }
                // When both sides are stale the channel is closed, and type 1 and 3 sessions also
                // get setFlags(48).
                if (gotWrite && gotRead) {
                    extract = true;
                    isLost = (session.type == 1 || session.type == 3);
                }
                if (session.getChannel3() != null && !extract) // is open
                    result = true;
            }
        }

        if (isLost && setFlags(48, -1))
            result = true;

        if (session != null)
            scheduleWork(false, 5);
        if (toQueue)
            this.getChannel2().addRecordToChannel(this);
        refreshFlags();
        // Non-live records whose 0x80000 bit is still clear keep the result true.
        if (!isLive() && isTrimmed())
            result = true;

        if (session != null && extract) {
            session.closeChannel();
        }
        if (needsFlush)
            tryFlush(true);

        if (needsSync)
            finishSessionWork(timeNow);

        return result;
    }

    /**
     * Ends a session's active phase: it may set the partly-played bit, resets the type to 0 and
     * the counters, and passes a stopped session's output mode and codec to the channel. It then
     * persists and notifies. Called by tick once the session is idle.
     */
    void finishSessionWork(long timeNow) {
        boolean needsUpdate = false;

        synchronized (this) {
            final RecordSession session = this.session;
            if (session == null)
                return;

            // A type-1 session whose record is not yet marked played, and which was skipping or
            // had been opened, gets bit 8 (isPartlyPlayed).
            if (session.type == 1 && (this.flags & 0x2000) == 0 && (isSkipping() || session.openedTime > 0)) {
                updateFlags(8, 0);
            }

            // A type-3 session that wrote at least two slots makes the channel push its fx
            // settings.
            needsUpdate = (session.type == 3 && session.writeIndex >= 2);
        }

        int outputMode = 0;
        SttChannel2.FxSettings fxSettings = null;
        synchronized (this) {
            final RecordSession session = this.session;
            if (session != null) {
                session.type = 0;
                session.readIndex = 0;
                session.writeCount = session.sendCount = 0;
                if (session.stopped) {
                    outputMode = session.outputMode;
                    fxSettings = session.codec;
                }
            }
        }

        final SttChannel2 channel = this.getChannel2();
        if (channel != null) {
            if (outputMode != 0)
                channel.applyRecordSettings(this.getId(), outputMode, fxSettings);

            channel.resetUnread();
            if (needsUpdate)
                channel.pushFxSettings();
        }

        scheduleWork(false, 30);
        persist();
        notifyFlagsChanged();
        SttServiceCore.requestUpdate(0, 131);
        AudioEngine.notifyWaiters();
    }

    /**
     * Only for live records. A forced flush sets 0xE00, which includes the partial bit. When no
     * holes are known (always the case when forced) or the record is pinned, a partial
     * non-skipping record gets 0x1000, or the full 0x1C00 that isReadyToClose waits for if pinned.
     * Returns whether any bit changed.
     */
    boolean tryFlush(boolean force) {
        boolean clean = false;

        synchronized (this) {
            if (!isLive()) {
                return false;
            }

            if (force) {
                clean |= updateFlags(0xE00, 0);
            }
            final RecordSession session = this.session;
            final int filled = (!force && session != null) ? session.channelState.size() : 0;
            final boolean isPinned = isPinned();
            if (filled == 0 || isPinned) {
                if (isPartial() && !isSkipping())
                    clean |= updateFlags(isPinned ? 0x1C00 : 0x1000, 0);
            }
        }

        return clean;
    }

    /**
     * Drops the session and every user's backoff entries and unregisters from the engine. Unless
     * forced, it refuses while the session has a non-zero type, any busy flag set, or
     * isReadyToClose returning false. The session reset closes its channel outside the lock.
     */
    boolean release(boolean force) {
        if (!force) {
            final RecordSession session;
            synchronized (this) {
                session = this.session;
                if (session != null) {
                    if (session.type != 0
                            || session.sending || session.pendingStart || session.ready || session.open || session.uploading || session.waitingWrite)
                        return false;
                }
            }

            if (session != null) {
                if (!session.isReadyToClose())
                    return false;
            }
        }

        final RecordSession session2;
        synchronized (this) {
            session2 = this.session;
            this.session = null;
            if (this.configs != null) {
                for (ChannelState channel : this.configs.values()) {
                    final BackoffEntry writeBackoff = channel.writeLoop;
                    channel.writeLoop = null;
                    if (writeBackoff != null)
                        writeBackoff.softReset();
                    final BackoffEntry readBackoff = channel.readLoop;
                    channel.readLoop = null;
                    if (readBackoff != null)
                        readBackoff.softReset();
                }
            }
        }

        AudioEngine.unregisterSession(this);

        if (session2 != null)
            session2.reset();

        AudioEngine.notifyWaiters();
        return true;
    }

    /**
     * Creates the database row inside a transaction. The timestamp is set if missing, the writable
     * bit is added, and the new row id becomes recordId. A failure is logged and the transaction
     * ends without being marked successful, so nothing is kept and false is returned.
     */
    boolean insert() {
        final SQLiteOpenHelper dbHelper = SttServiceCore.getDbHelper();
        if (dbHelper == null)
            return false;

        boolean result = false;
        SQLiteDatabase _database = null;
        try {
            _database = dbHelper.getWritableDatabase();
            _database.beginTransaction();

            final ContentValues values = new ContentValues();

            synchronized (this) {
                if (this.timestamp <= 0)
                    this.timestamp = System.currentTimeMillis();
                this.flags |= 0x100;

                values.put("channel_id", this.channelId);
                // user_id is stored only for live or marked records and is null otherwise.
                values.put("user_id", (this.isLive() || this.isMarked()) ? Integer.valueOf(this.userId) : null);
                values.put("stream_id", this.streamId);
                values.put("ts", this.timestamp);
                values.put("flags", this.flags);
            }

            final int id = (int) _database.insert("history", null, values);
            if (id < 0)
                throw (new Exception("DB001"));

            synchronized (this) {
                this.recordId = id;
            }

            _database.setTransactionSuccessful();
            result = true;
        } catch (Exception e) {
            SttServiceCore.logError("SttAudioRecord", e);
        } finally {
            if (_database != null)
                _database.endTransaction();
        }

        return result;
    }

    /**
     * Writes flags and the JSON "info" column for an inserted record. It skips clean, canceled or
     * id-less records and those without a channel. Live records store received, tsR, tsP and the
     * holes text; others store "conf", an object keyed by user id holding fl, chR, tsR and tsP,
     * which loadFromCursor reads back.
     */
    boolean persist() {
        final SQLiteOpenHelper dbHelper = SttServiceCore.getDbHelper();
        if (dbHelper == null)
            return false;

        int id = 0;
        synchronized (this) {
            if (!dirty || recordId <= 0 || channelId <= 0 || isCanceled())
                return false;
            id = recordId;
        }

        boolean result = false;
        SQLiteDatabase database = null;
        try {
            database = dbHelper.getWritableDatabase();
            database.beginTransaction();

            final ContentValues values = new ContentValues();
            synchronized (this) {
                values.put("flags", flags);

                final JSONObject data = new JSONObject();
                data.put("dur", duration);
                data.put("sr", sampleRate);
                data.put("recorded", recordedCount);
                if (isLive()) {
                    data.put("received", receivedCount);
                    data.put("tsR", receivedTs);
                    data.put("tsP", playedTs);
                    final String holes = this.getHolesText();
                    data.put("holes", holes);
                } else {
                    final JSONObject configData = new JSONObject();
                    if (configs != null) {
                        for (int clientId : configs.keySet()) {
                            final ChannelState channel = configs.get(clientId);
                            if (channel == null)
                                continue;
                            final JSONObject channelData = new JSONObject();
                            channelData.put("fl", channel.flags);
                            channelData.put("chR", channel.receivedChannels);
                            channelData.put("tsR", channel.receivedTs);
                            channelData.put("tsP", channel.playedTs);
                            configData.put(String.valueOf(clientId), channelData);
                        }
                    }
                    data.put("conf", configData);
                }
                values.put("info", data.toString());
            }

            database.update("history", values, "id = ?", new String[]{String.valueOf(id)});
            database.setTransactionSuccessful();

            // Dirty is cleared only after the transaction was marked successful, so a failed write
            // is retried on the next call.
            synchronized (this) {
                this.dirty = false;
            }
            result = true;
        } catch (Exception e) {
            SttServiceCore.logError("SttAudioRecord", e);
        } finally {
            if (database != null) {
                database.endTransaction();
            }
        }

        return result;
    }

    void deleteRecord(SQLiteDatabase database) {
        // The file is looked up before the canceled bit is set, as getRecordFile refuses a canceled
        // record. The bit is set first otherwise, so persist, readPacket and writePacket stop
        // working on this record.
        final File recordFile = getRecordFile(false, this.isWritable());
        updateFlags(0x80, 0);
        resetFlags(6);

        // A forced release skips all busy checks, so the session is torn down even while in use.
        release(true);

        database.delete("history", "id = ?", new String[]{String.valueOf(this.getId())});
        if (recordFile != null)
            recordFile.delete();
    }

    /**
     * Merges a remote update. A timestamp is taken only when none is set, blocks up to chCount are
     * recorded with new missing slots marked, and flags are only ever added. Returns whether
     * anything changed.
     */
    boolean applyUpdate(long timestamp, int flags, int chCount) {
        boolean needsUpdate = false;
        synchronized (this) {
            if (this.timestamp <= 0 && timestamp > 0) {
                this.timestamp = timestamp;
                this.dirty = true;
                needsUpdate = true;
            }

            if (this.fillChannels(chCount))
                needsUpdate = true;
            if (this.updateRecordedCount(chCount))
                needsUpdate = true;
            if (updateFlags(flags, 0))
                needsUpdate = true;
        }
        return needsUpdate;
    }

    /**
     * Clears only pendingStart on the current session.
     */
    void clearDirty() {
        synchronized (this) {
            final RecordSession session = this.session;
            if (session != null)
                session.pendingStart = false;
        }
    }

    /**
     * Fills the fields from a history row. A missing "info" leaves them at zero. "conf" entries
     * for users not found in the channel are dropped, and an entry may be a full object or a bare
     * number read as chR. An exception is logged and leaves whatever was loaded so far.
     */
    private void loadFromCursor(SttChannel2 channel, Cursor cursor) {
        JSONObject configData = null;
        String holes = "";

        try {
            synchronized (this) {
                this.recordId = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                this.streamId = cursor.getInt(cursor.getColumnIndexOrThrow("stream_id"));
                this.userId = cursor.getInt(cursor.getColumnIndexOrThrow("user_id"));
                this.flags = cursor.getInt(cursor.getColumnIndexOrThrow("flags"));
                this.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("ts"));

                if (!cursor.isNull(cursor.getColumnIndexOrThrow("info"))) {
                    final JSONObject data = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("info")));

                    this.duration = data.optLong("dur", 0);
                    this.sampleRate = data.optInt("sr", 0);
                    this.recordedCount = data.optInt("recorded", 0);
                    this.receivedCount = data.optInt("received", 0);

                    this.receivedTs = data.optLong("tsR", 0);
                    this.playedTs = data.optLong("tsP", 0);
                    configData = data.optJSONObject("conf");
                    holes = data.optString("holes", "");
                }
            }

            if (configData != null) {
                final Iterator<?> keys = configData.keys();
                while (keys.hasNext()) {
                    final String key = (String) keys.next();
                    final int clientId = Integer.parseInt(key);
                    final ChatUser user = channel.getUserById(clientId);
                    if (user == null)
                        continue;

                    final ChannelState channelState;
                    final JSONObject object = configData.optJSONObject(key);
                    if (object != null) {
                        channelState = new ChannelState(object.optInt("fl", 0), object.optInt("chR", 0), object.optLong("tsR", 0), object.optLong("tsP", 0));
                    } else {
                        channelState = new ChannelState(0, configData.optInt(key, 0), 0, 0);
                    }
                    // fromDatabase = true, so merged users neither mark the record dirty nor raise
                    // events.
                    this.mergeConfig(user, channelState, true);
                }
            }

            this.refreshFlags();

            // Records not marked deleted get an idle session. Live writable non-skipping records
            // also get their holes back and a flush, then retries are scheduled.
            if (!this.isDeleted()) {
                final RecordSession session = this.getOrCreateSession(0, null);
                if (this.isLive() && this.isWritable() && !this.isSkipping()) {
                    session.applyHoles(holes);
                    this.tryFlush(false);
                }
                this.scheduleWork(false, 0);
            }
        } catch (Exception e) {
            SttServiceCore.logError("SttAudioRecord", e);
        }
    }

    /**
     * One-shot claim per session: the first caller gets true and sets lastFlag, and later callers
     * get false until a new session exists.
     */
    synchronized boolean claimWrite() {
        final RecordSession session = this.session;
        if (session == null || session.lastFlag)
            return false;

        session.lastFlag = true;
        return true;
    }

    /**
     * Returns the current session when type is 0 or matches it. Otherwise the existing or a new
     * session gets a codec from the argument or the channel, and the engine loads it for non-zero
     * types. Installs it if none is set and applies the type's starting flags. A session's type is
     * replaced only while it is 0.
     */
    RecordSession getOrCreateSession(int type, SttChannel2.FxSettings fxSettings) {
        RecordSession session;
        synchronized (this) {
            session = this.session;
            if (session != null && (type == 0 || session.type == type))
                return session;
        }

        if (session == null)
            session = new RecordSession(type);
        if (session.codec == null)
            session.codec = fxSettings;
        if (session.codec == null) {
            final SttChannel2 channel = this.getChannel2();
            if (channel != null)
                session.codec = channel.getFxSettings();
        }
        if (type != 0) {
            final AudioEngine engine = SttServiceCore.getAudioCore();
            if (engine != null)
                engine.loadFxSettings(session.codec);
        }

        synchronized (this) {
            if (this.session == null)
                this.session = session;

            // Type 3 gets a packet queue and arms ready, pendingStart, waitingWrite and open with
            // both effect states at 0.
            if (type == 3) {
                if (this.session.packetQueue == null)
                    this.session.packetQueue = new ConcurrentLinkedQueue<>();
                this.session.ready = true;
                this.session.pendingStart = true;
                this.session.waitingWrite = true;
                this.session.open = true;
                this.session.startState = 0;
                this.session.endState = 0;
            }
            if (type == 1)
                this.session.waitingWrite = true;
            // Type 2 opens the session, stamps openedTime and sets sending only for records with a
            // channel.
            if (type == 2) {
                this.session.open = true;
                if (this.channelId > 0)
                    this.session.sending = true;
                this.session.endState = 0;
                this.session.opened = true;
                this.session.openedTime = System.currentTimeMillis();
            }
            // Fresh activity times keep tick from timing the session out straight away.
            this.session.lastWriteTime = this.session.lastReadTime = System.currentTimeMillis();
            if (this.session.type == 0)
                this.session.type = type;
        }

        AudioEngine.registerSession(this);
        AudioEngine.notifyWaiters();
        return session;
    }


    ////////// session-specific operations


    void applyConfig(int flag, String userName) {
        final SttChannel2 channel = this.getChannel2();
        if (channel == null)
            return;

        // An unknown alias gives -1, and setFlags then applies the bits to every user and to the
        // record itself.
        final ChatUser user = channel.findUserByAlias(userName);
        int userId = (user != null) ? user.getId() : -1;
        this.setFlags(flag, userId);
    }

    /**
     * Writes a 7-byte ADTS header at offset. dataSize is the whole frame length, header included,
     * which readPacket reads back. It is split as 2 + 8 + 3 bits: 300 gives bytes 64, 37 and 159
     * at offsets 3 to 5, and readFrameSize rebuilds 300.
     */
    void writeHeader(byte[] header, int offset, int dataSize) {
        final int sampleRateIdx = AudioEngine.sampleRateToIndex(this.getSampleRate());

        // ADTS header: sync word, AAC LC, mono, frame length, no CRC
        header[offset] = (byte) 0xFF;
        header[offset + 1] = (byte) 0xF9;
        header[offset + 2] = (byte) ((sampleRateIdx << 2) + 64);
        header[offset + 3] = (byte) (64 + (dataSize >> 11));
        header[offset + 4] = (byte) ((dataSize & 0x7FF) >> 3);
        header[offset + 5] = (byte) (((dataSize & 0x07) << 5) + 0x1F);
        header[offset + 6] = (byte) 0xFC;
    }

    /**
     * Path is "_" + recordId with ".bin" or ".aac" in the owner's user directory. An existing file
     * is returned as is. Otherwise the file is made only when create is set, and null is returned
     * when createNewFile reports that it already existed. Canceled or channel-less records get
     * null.
     */
    File getRecordFile(boolean create, boolean binary) {
        if (this.getChannelId() <= 0 || this.isCanceled())
            return null;

        final File file;
        final boolean created;
        try {
            final SttChannel2 channel = this.getChannel2();
            if (channel == null)
                return null;

            final int userId;
            final String name;
            synchronized (this) {
                userId = this.userId;
                name = "_" + this.recordId + (binary ? ".bin" : ".aac");
            }

            final File dir = channel.getUserDir(userId);
            file = new File(dir, name);
            if (file.exists())
                return file;
            if (!create)
                return null;

            if (!dir.exists() && !dir.mkdirs())
                throw new Exception();
            created = file.createNewFile();
        } catch (Exception e) {
            SttServiceCore.logError("SttAudioRecord", e);
            return null;
        }

        return created ? file : null;
    }

    /**
     * Copies slots 0 to recordedCount - 1 in order into a truncated .aac file and stops at the
     * first slot that cannot be read. The file is returned only if the copy and force finish.
     * Interrupts are not logged, and the channel is always closed.
     */
    File exportFile() {
        File result = null;
        if (this.isWritable() && !this.isCanceled()) {
            FileChannel channel = null;
            try {
                final File file = getRecordFile(true, false);
                if (file == null)
                    return null;

                channel = new RandomAccessFile(file, "rw").getChannel();
                if (channel == null)
                    return null;

                channel.truncate(0);
                final RecordSession session = this.getOrCreateSession(0, null);
                for (int i = 0; i < this.getRecordedCount(); i++) {
                    final AudioEngine.AudioBlock packet = session.readPacket(i);
                    if (packet == null)
                        break;
                    final ByteBuffer buffer = packet.buffer;
                    if (buffer == null)
                        break;
                    buffer.rewind();
                    channel.write(packet.buffer);
                    // Releases the packet once its bytes are written.
                    packet.releaseFlags(0);
                }
                channel.force(true);
                result = file;
            } catch (Exception e) {
                if (!(e instanceof ClosedByInterruptException))
                    SttServiceCore.logError("SttAudioRecord", e);
            }

            if (channel != null) {
                try {
                    channel.close();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }


    // playback

    void drainQueue() {
        final AudioEngine engine = SttServiceCore.getAudioCore();
        if (engine == null)
            return;

        AudioEngine.AudioBlock packet = null;

        while (true) {
            if (packet != null)
                engine.enqueueDispatch(packet);

            synchronized (this) {
                if (session == null || session.packetQueue == null)
                    break;

                if (!session.packetQueue.isEmpty()) {
                    AudioEngine.AudioBlock next = session.packetQueue.remove();
                    packet = next;
                } else {
                    session.packetQueue = null;
                    break;
                }
            }
        }
    }

    /**
     * While a packet queue exists, blocks are buffered there. Throws when there is no session or
     * more than 128 blocks are already queued. Without a queue the block is dispatched to the
     * engine at once.
     */
    void queueRecorded(AudioEngine.AudioBlock packet) throws Exception {
        final AudioEngine engine = SttServiceCore.getAudioCore();
        if (engine == null)
            return;

        synchronized (this) {
            final RecordSession session = this.session;
            if (session == null)
                throw new Exception("_4");

            if (session.packetQueue != null) {
                if (session.packetQueue.size() > 128)
                    throw new Exception("_5");
                session.packetQueue.add(packet);
                return;
            }
        }

        engine.enqueueDispatch(packet);
    }

    /**
     * The index comes from the session's writeCount; null without a session.
     */
    AudioEngine.AudioBlock nextDecodedBlock(ByteBuffer buffer, boolean last, long time) {
        final int index;
        synchronized (this) {
            final RecordSession session = this.session;
            if (session == null)
                return null;
            index = session.writeCount++;
        }
        return new AudioEngine.AudioBlock(this, buffer, index, last, 0, time);
    }

    AudioEngine.AudioBlock nextEncodedBlock(ByteBuffer buffer, boolean last, long time) {
        final int index;
        synchronized (this) {
            final RecordSession session = this.session;
            if (session == null)
                return null;
            index = session.sendCount++;
        }
        return new AudioEngine.AudioBlock(this, buffer, index, last, 0, time);
    }

    AudioEngine.AudioBlock nextRecordedBlock(ByteBuffer buffer, int type, boolean last) {
        final int index;
        synchronized (this) {
            final RecordSession session = this.session;
            if (session == null)
                return null;
            index = session.readCount++;
        }
        return new AudioEngine.AudioBlock(this, buffer, index, last, type, 0);
    }

    /**
     * Refuses skipping records, stamps receivedTs, makes sure a type-1 session exists, then hands
     * the packet to the engine.
     */
    boolean startReceiving(AudioEngine.AudioBlock packet) {
        final AudioEngine engine = SttServiceCore.getAudioCore();
        if (engine == null)
            return false;

        synchronized (this) {
            if (this.isSkipping())
                return false;
            this.receivedTs = System.currentTimeMillis();
        }

        this.getOrCreateSession(1, null);
        engine.enqueueReceived(packet);
        return true;
    }

    /**
     * Feeds the next sequential block to the decoder. When the end arrives on the very first read
     * (readIndex at most 1), the record is treated as empty: sending is cleared and writeCount set
     * to 1.
     */
    boolean processNext() {
        final AudioEngine engine = SttServiceCore.getAudioCore();
        if (engine == null)
            return false;

        final RecordSession session = this.getSession();
        if (session == null)
            return false;

        final AudioEngine.AudioBlock packet = session.nextReadPacket();
        if (packet == null)
            return false;

        synchronized (this) {
            if (packet.endFlag && session.readIndex <= 1) {
                session.sending = false;
                session.writeCount = 1;
            }
        }

        engine.enqueueDecode(packet);
        return true;
    }

    /**
     * Arms the session for output. startState goes to 0 only while no other session is active, and
     * wasQueued records whether the channel is private, which is what canAutoplay delays on.
     */
    boolean start() {
        final boolean queueBusy = AudioEngine.hasActiveSessions();
        final SttChannel2 channel = this.getChannel2();
        final boolean priChannel = (channel != null && channel.isPrivateChannel());

        synchronized (this) {
            final RecordSession session = this.session;
            if (session == null)
                return false;

            session.sending = true;
            session.open = true;
            if (!queueBusy)
                session.startState = 0;
            session.endState = 0;
            session.wasQueued = priChannel;
            session.openedTime = System.currentTimeMillis();
        }

        return true;
    }

    /**
     * Returns true when playback need not wait: the no-delay option is set, the session was not
     * queued, primary use is allowed, capture is running, or more than 3 s have passed since
     * openedTime (3001 ms qualifies).
     */
    boolean canAutoplay(long timeNow) {
        final SttServiceCore core = SttServiceCore.getInstance();
        if (core == null)
            return false;

        final boolean autoplayNoDelay = core.getBoolParam("OptAutoplayWoDelay"),
                isActive = core.isPrimaryAllowed(),
                hasCaptured = core.isCapturing();

        synchronized (this) {
            final RecordSession session = this.session;
            if (session == null)
                return false;

            if (autoplayNoDelay || !session.wasQueued || isActive || hasCaptured || (timeNow - session.openedTime) > 3000) {
                return true;
            }
        }

        return false;
    }

    /**
     * Flag 1 is held on the packet only while it is written to the slot file. Non-live records
     * also send the packet out, and live ones check whether autoplay can start.
     */
    void onPacketReady(AudioEngine.AudioBlock packet) {
        final SttTransport core = SttServiceCore.getCore();
        if (core == null)
            return;

        packet.addFlags(1);

        if (!this.isLive())
            core.enqueueOutbound(packet);

        final RecordSession session = this.getSession();
        if (session != null) {
            session.writePacket(packet);
            packet.releaseFlags(1);
        }

        this.scheduleWork(false, 2);

        if (this.isLive())
            this.tryStartPlayback();

        SttServiceCore.requestUpdate(0, 130);
    }

    /**
     * Live records with a channel only. Sets the played bit 0x2000 and clears 8 in a single
     * update, returns false when the bit was already set, stamps playedTs and forces a retry
     * round.
     */
    boolean markPlayed() {
        synchronized (this) {
            if (this.channelId <= 0 || !this.isLive())
                return false;
            if (!this.updateFlags(0x2000, 8))
                return false;
            this.playedTs = System.currentTimeMillis();
        }

        this.scheduleWork(true, 21);
        this.notifyFlagsChanged();
        return true;
    }

    /**
     * Rewinds sequential reading and sets uploading. played is true only when a live record newly
     * gains the played bit, and that value forces the scheduleWork call.
     */
    void beginPlayback() {
        boolean played;
        synchronized (this) {
            if (this.channelId <= 0)
                return;

            final RecordSession session = this.session;
            session.readIndex = 0;
            played = true;
            session.uploading = true;
            if (this.isLive() && this.updateFlags(0x2000, 8)) {
                this.playedTs = System.currentTimeMillis();
            } else {
                played = false;
            }
        }

        final SttChannel2 channel = this.getChannel2();
        if (channel != null)
            channel.resetUnread();

        this.scheduleWork(played, 20);
        this.notifyFlagsChanged();
        SttServiceCore.requestUpdate(0, 132);
    }


    // autoplay

    private void tryStartPlayback() {
        final SttServiceCore core = SttServiceCore.getInstance();
        final SttTransport transport = SttServiceCore.getCore();
        final AudioEngine playback = SttServiceCore.getAudioCore();
        if (core == null || transport == null || playback == null)
            return;

        // dynamic autoplay threshold
        long minAhead = 500;
        // An on-demand record also waits twice the RTT, or 2500 ms when the RTT is unknown: an RTT
        // of 150 ms gives minAhead 800.
        if (this.isOnDemand()) {
            long rtt = transport.getRttMs() * 2L;
            minAhead += (rtt <= 0 ? 2500 : rtt);
        }

        final boolean autoplayFast = core.getBoolParam("OptAutoplayWoDelay");

        synchronized (this) {
            final RecordSession session = this.session;
            if (session == null)
                return;

            final long nowMs = System.currentTimeMillis();

            if (this.hasData()) {
                return;
            } else if (this.timestamp > 0 && (nowMs - this.timestamp) > 300000) {
                return; // too old
            } else if (!autoplayFast) {
                // autoplay criteria
                final int receivedPct = (this.recordedCount > 0) ? (this.receivedCount * 100 / this.recordedCount) : 100;
                if (receivedPct < 85) {
                    return; // not enough consecutives
                } else if (!this.isSkipping()) {
                    final long elapsedMs = (nowMs - session.firstWriteTime);
                    if (session.firstWriteTime == 0 || elapsedMs < minAhead) {
                        return; // wait ahead buffering
                    } else if (this.sampleRate == 0) {
                        return; // sampleRate not set yet
                    }
                    // Milliseconds per 1024-sample frame: 16000 Hz gives 64, so with minAhead 800
                    // at least 1 + 12 = 13 slots must be written.
                    final long minFrameMs = (1024 * 1000L) / this.sampleRate;
                    if (session.writeIndex < (1 + (minAhead / minFrameMs))) {
                        return; // not enough buffered
                    } else {
                        // check time ratio of buffered vs received audio
                        final long playablePosPct = (session.writeIndex * minFrameMs * 100) / elapsedMs;
                        if (playablePosPct < 95) {
                            return; // not enough buffered
                        }
                    }
                }
            }
        }

        final SttChannel2 channel = this.getChannel2();
        if (channel != null && channel.isMuted()) {
            playback.sendAutoplayEvent(this);
        }
    }


    ////////// flag management

    synchronized void clearEnqueued() {
        final RecordSession session = this.session;
        if (session != null)
            session.sending = false;
    }

    /**
     * Only bits 0x30 are kept, the ones isRequested and isOnDemand test, and 0x20 is refused for
     * limited accounts. A positive userId limits the change to that user's config, and the
     * record's own flags change only when userId is not positive or names the owner.
     */
    boolean setFlags(int flags, int userId) {
        if (this.isDeleted())
            return false;

        flags &= 0x30;
        boolean needsUpdate = false;

        final SttChannel2 channel = this.getChannel2();
        if (channel == null)
            return false;
        if ((flags & 0x20) != 0 && channel.isLimitedAccount())
            return false;

        final ChatUser user = this.getOwner();
        final int clientId = (user != null) ? user.getId() : -1;

        synchronized (this) {
            if ((configs != null)) {
                for (int id : configs.keySet()) {
                    if (userId > 0 && userId != id)
                        continue;

                    final ChannelState config = configs.get(id);
                    if (config == null)
                        continue;

                    int local = config.flags;
                    if ((config.flags |= flags) != local) {
                        needsUpdate = true;
                        this.dirty = true;
                    }
                }
            }

            if (userId <= 0 || clientId == userId) {
                needsUpdate = this.updateFlags(flags, 0);
            }
        }

        return needsUpdate;
    }

    /**
     * Clears unset first, then sets set, so set wins on overlap: 0x208 with set 0x2000 and unset 8
     * becomes 0x2200. Returns whether the value changed.
     */
    synchronized boolean updateFlags(int set, int unset) {
        int local = this.flags;
        if ((this.flags = ((this.flags & ~unset) | set)) != local)
            this.dirty = true;
        return (this.flags != local);
    }

    /**
     * Non-live records raise one event per user, then one for the record itself.
     */
    private synchronized void notifyFlagsChanged() {
        if (!this.isLive()) {
            for (int clientId : this.snapshotChannelIds()) {
                SttServiceCore.addEvent(2097152, this.channelId, clientId, this.recordId);
            }
        }

        SttServiceCore.addEvent(6684672, this.channelId, this.userId, this.recordId);
    }

    /**
     * Clears every busy flag of the session and returns both effect states to -2.
     */
    synchronized void resetFlags(int clearFlags) {
        final RecordSession session = this.session;
        if (session == null)
            return;

        session.sending = session.pendingStart = session.ready = session.open = session.uploading = session.waitingWrite = false;
        session.startState = session.endState = -2;
        this.notifyFlagsChanged();
    }

    /**
     * Clears only sending, open and uploading and resets both effect states, leaving pendingStart,
     * ready and waitingWrite as they are.
     */
    synchronized void resetSession() {
        final RecordSession session = this.session;
        if (session == null)
            return;

        session.sending = session.open = session.uploading = false;
        session.startState = session.endState = -2;
        this.notifyFlagsChanged();
    }

    /**
     * Only adds bits, never clears them. A live record older than 5 minutes gets 0x1000. A
     * non-live record gets 0x200 when idle and 0x80000 when computeStatus reaches 3 or more. Any
     * on-demand record over 5 minutes old gets 0x10000.
     */
    synchronized void refreshFlags() {
        if (this.channelId <= 0)
            return;

        final long nowMs = System.currentTimeMillis();
        final boolean isOld = (this.timestamp > 0 && (nowMs - this.timestamp) > 300000);

        int newFlags = 0;
        if (this.isLive()) {
            if (isOld) // too old
                newFlags |= 0x00001000;
        } else {
            if (this.isIdle())
                newFlags |= 0x00000200;
            if (this.computeStatus(-1) >= 3)
                newFlags |= 0x00080000;
        }

        if (this.isOnDemand() && isOld) {
            newFlags |= 0x00010000;
        }

        if (this.updateFlags(newFlags, 0)) {
            this.notifyFlagsChanged();
        }
    }

    @Override
    public void toggleFlagged() {
        synchronized (this) {
            // Flips bit 4: unset 4, then set it again only if it was clear.
            this.updateFlags(this.isFlagged() ? 0 : 4, 4);
            this.notifyFlagsChanged();
        }
        this.persist();
        SttServiceCore.requestUpdate(0, 134);
    }

    @Override
    public boolean startPlayback(int position) {
        final AudioEngine playback = SttServiceCore.getAudioCore();
        if (playback == null)
            return false;

        return playback.playRecord(this, false, position, null);
    }

    @Override
    public boolean isRecording() {
        // A type 1 or 2 session has sending, open and uploading cleared through resetSession and
        // returns true; any other type returns false without change.
        synchronized (this) {
            final RecordSession session = this.session;
            if (session == null || (session.type != 2 && session.type != 1))
                return false;
            resetSession();
        }

        AudioEngine.notifyWaiters();

        return true;
    }

    @Override
    public boolean isSaving() {
        // True when another record holds the engine's active session while this one still has a
        // non-zero session type.
        final SttAudioRecord active = AudioEngine.getActiveSession();
        return (active != null && active != this && this.getSessionType() != 0);
    }

    boolean cancelIfOrphaned() {
        if (this.getChannelId() > 0) {
            final SttChannel2 channel = this.getChannel2();
            // Resets the session when the channel is gone, or when a type-1 session was never
            // opened while the channel is not muted.
            if (channel == null || (this.getSessionType() == 1 && !this.isSessionOpen() && !channel.isMuted())) {
                resetFlags(2);
                return true;
            }
        }
        return false;
    }


    ////////// session state wrappers

    synchronized boolean isPartial() {
        return (this.flags & 0x200) != 0;
    }

    public synchronized boolean isLive() {
        return (this.flags & 0x1) != 0;
    }

    /**
     * Consumes the session's ready flag once. With no recorded blocks or no real id, it stops
     * waiting for writes; with a real id it also marks the record partial and sends the end
     * marker. A session without a written header has its flags reset. Returns true whenever ready
     * was set.
     */
    @Override
    public boolean isEnabled(int flags) {
        final AudioEngine playback = SttServiceCore.getAudioCore();
        if (playback == null)
            return false;

        boolean result = false;
        synchronized (this) {
            final RecordSession session = this.session;
            if (session == null || !session.ready)
                return false;

            session.ready = false;

            if (session.readCount < 1 || this.recordId <= 0) {
                session.waitingWrite = false;
                session.pendingStart = false;
                if (this.recordId > 0) {
                    updateFlags(0x200, 0);
                    result = true;
                }
            }

            if (!session.headerWritten) {
                resetFlags(4);
            }
        }

        if (result)
            notifyChannel();

        playback.tryStartRecording(false, 3);
        AudioEngine.notifyWaiters();
        return true;
    }

    synchronized boolean isSkipping() {
        return (this.flags & 0x1000) != 0;
    }

    public synchronized boolean isOnDemand() {
        return (this.flags & 0x20) != 0;
    }

    synchronized boolean isAwaitingSend() {
        final RecordSession session = this.session;
        return (session != null && session.sending);
    }

    public synchronized boolean isFlagged() {
        return (this.flags & 0x4) != 0;
    }

    public synchronized boolean isPartlyPlayed() {
        return (this.flags & 0x8) != 0;
    }

    synchronized boolean isPlayed() {
        return (this.flags & 0x2000) != 0;
    }

    synchronized boolean isTrimmed() {
        return (this.flags & 0x80000) == 0;
    }

    public synchronized boolean isWritable() {
        return (this.flags & 0x100) != 0;
    }

    public synchronized boolean isMarked() {
        return (this.flags & 0x2) != 0;
    }

    public synchronized boolean isMarkedForDelete() {
        return (this.flags & 0x40000) != 0;
    }

    synchronized boolean isPinned() {
        return (this.flags & 0x4000) != 0;
    }

    synchronized boolean isUploading() {
        final RecordSession session = this.session;
        return (session != null && session.uploading);
    }

    synchronized boolean isDeleted() {
        return (this.flags & 0x8000) != 0;
    }

    public synchronized boolean isCanceled() {
        return (this.flags & 0x80) != 0;
    }

    public synchronized boolean isRequested() {
        return (this.flags & 0x10) != 0;
    }

    public synchronized boolean isAccumulating() {
        return (this.flags & 0x10000) != 0;
    }

    /**
     * Recent while getState reports activity, or fewer than 6 whole minutes have passed since
     * getPlayTimestamp.
     */
    public boolean isRecent() {
        return this.getState() != 0 || this.getAgeMinutes() < 6;
    }

    boolean isSessionOpen() {
        synchronized (this) {
            final RecordSession session = this.session;
            return (session != null && session.opened);
        }
    }

    boolean isDirtyFlag() {
        synchronized (this) {
            final RecordSession session = this.session;
            return (session != null && session.pendingStart);
        }
    }

    boolean isSessionActive() {
        synchronized (this) {
            final RecordSession session = this.session;
            return (session != null && session.open);
        }
    }

    boolean isSessionStale() {
        synchronized (this) {
            final RecordSession session = this.session;
            return (session != null && session.startState <= -2);
        }
    }

    synchronized boolean isIdle() {
        final RecordSession session = this.session;
        return session == null || (!session.sending && !session.pendingStart && !session.ready
                && !session.open && !session.uploading && !session.waitingWrite);
    }

    boolean hasHeader() {
        synchronized (this) {
            final RecordSession session = this.session;
            return (!this.isLive() && session != null && session.ready);
        }
    }

    synchronized void markHeaderSet() {
        final RecordSession session = this.session;
        if (session != null)
            session.headerWritten = true;
    }

    synchronized void clearHeaderFlag() {
        final RecordSession session = this.session;
        if (session != null)
            session.headerWritten = false;
    }

    synchronized boolean hasPendingWrite() {
        final RecordSession session = this.session;
        return (session != null && session.waitingWrite);
    }

    synchronized void markCompleted() {
        final RecordSession session = this.session;
        if (session != null) {
            session.open = false;
            session.stopped = true;
        }
    }

    synchronized void setOutputMode(int outputMode) {
        final RecordSession session = this.session;
        if (session != null) {
            session.stopped = false;
            session.outputMode = outputMode;
        }
    }

    synchronized boolean hasPendingFrames() {
        final RecordSession session = this.session;
        return (session != null && session.headerWritten);
    }

    /**
     * True once played, or once the session has been opened (openedTime stamped).
     */
    synchronized boolean hasData() {
        return (this.flags & 0x2000) != 0 || (this.session != null && this.session.openedTime > 0);
    }

    /**
     * Only slots still at 0 count; slots marked 1 by markHoleRequested do not.
     */
    synchronized boolean hasMissingChunks() {
        final RecordSession session = this.session;
        return this.isLive() && !this.isSkipping() && session != null && session.channelState.indexOfValue(0) >= 0;
    }


    ////////// misc getters, setters and utils

    public int getAgeMinutes() {
        // Integer division truncates: 359999 ms gives 5 minutes.
        final long diffMs = System.currentTimeMillis() - this.getPlayTimestamp();
        return (int) (diffMs / (60 * 1000));
    }

    public ChatUser getOwner() {
        final SttChannel2 channel = this.getChannel2();
        return (channel != null ? channel.getUserById(getUserId()) : null);
    }

    String getOwnerName() {
        final ChatUser user = this.getOwner();
        return user != null ? user.getGuid() : null;
    }

    @Override
    public synchronized String toString() {
        final StringBuilder buffer = new StringBuilder();

        buffer.append("< id: ").append(this.recordId)
                .append(", streamId: ").append(this.streamId)
                .append(", flags: 0x").append(Integer.toHexString(this.flags))
                .append(" >");

        return buffer.toString();
    }

    synchronized String dump() {
        return "RECORD // id: " + this.recordId
                + ", str: " + this.streamId
                + ", usr:" + this.userId
                + ", fl: 0x" + Integer.toHexString(this.flags)
                + " / sr: " + this.sampleRate
                + ", chTot: " + this.recordedCount
                + ", chRcv: " + this.receivedCount
                + "\n"
                + (this.session != null ? "        " + this.session.describe() + "\n" : "");
    }

    /**
     * 0 when canceled or no output flag is set; otherwise 2 for type 2 and 3 sessions and opened
     * type-1 sessions, and 1 for the rest.
     */
    synchronized byte getStatusByte() {
        if (!isCanceled()) {
            final RecordSession session = this.session;
            if (session != null && (session.sending || session.pendingStart || session.ready || session.open)) {
                int sessionType = session.type;
                boolean mayPlay = (sessionType == 3
                        || sessionType == 2
                        || (sessionType == 1 && session.openedTime > 0));
                return (byte) (mayPlay ? 2 : 1);
            }
        }

        return 0;
    }


    @Override
    public synchronized int getId() {
        return this.recordId;
    }

    synchronized int getStreamId() {
        return this.isLive() ? this.streamId : this.recordId;
    }

    public synchronized int getChannelId() {
        return this.channelId;
    }

    public synchronized int getUserId() {
        return this.userId;
    }

    public synchronized int getFlags() {
        return this.flags;
    }

    public synchronized long getTimestamp() {
        return this.timestamp;
    }

    public synchronized long getPlayTimestamp() {
        // Live records use the receive time, or the send time when nothing was received; non-live
        // ones use the send time plus duration.
        return (this.isLive() ? (this.receivedTs > 0 ? this.receivedTs : this.timestamp) : (this.timestamp + this.duration));
    }

    synchronized long getReceivedTs() {
        return this.receivedTs;
    }

    synchronized long getLastTime() {
        return playedTs;
    }

    @Override
    public synchronized long getDuration() {
        // Milliseconds to rounded seconds: 1500 gives 2.
        return Math.round((float) this.duration / 1000.0);
    }

    synchronized int getSampleRate() {
        return this.sampleRate;
    }

    synchronized int getRecordedCount() {
        return this.recordedCount;
    }

    synchronized int getReceivedCount() {
        return this.receivedCount;
    }

    synchronized int getSessionPacketCount() {
        final RecordSession session = this.session;
        return (session != null ? session.packetCount : 0);
    }

    synchronized int getSessionType() {
        final RecordSession session = this.session;
        return (session != null) ? session.type : 0;
    }

    synchronized long getSessionBytes() {
        final RecordSession session = this.session;
        return session != null ? session.openedTime : 0;
    }

    synchronized RecordSession getSession() {
        return this.session;
    }

    synchronized AudioResampler.ResampleParams getResampleParams() {
        final RecordSession session = this.session;
        return session != null ? session.output : null;
    }

    /**
     * Slots valued 0 or below, in key order, capped at max unless max is 0 or negative.
     */
    synchronized LinkedList<Integer> collectIds(int max) {
        final LinkedList<Integer> ids = new LinkedList<>();
        if (this.isLive() && this.session != null) {
            for (int i = 0; i < this.session.channelState.size(); i++) {
                if (this.session.channelState.valueAt(i) <= 0 && (max <= 0 || ids.size() < max))
                    ids.add(session.channelState.keyAt(i));
            }
        }
        return ids;
    }

    synchronized Set<Integer> snapshotChannelIds() {
        return (this.configs != null ? new HashSet<>(this.configs.keySet()) : new HashSet<Integer>());
    }

    synchronized LinkedList<Integer> collectDataIds() {
        final LinkedList<Integer> ids = new LinkedList<>();
        if (this.session != null) {
            for (int i = 0; i < this.session.channelTime.size(); i++) {
                ids.add(session.channelTime.keyAt(i));
            }
        }
        return ids;
    }

    /**
     * Returns ids not returned within the last 800 ms and restamps them, at most 12 per call, so
     * repeated calls spread requests over time.
     */
    synchronized LinkedList<Integer> collectStaleIds() {
        final LinkedList<Integer> ids = new LinkedList<>();
        if (this.session != null) {
            final long nowMs = System.currentTimeMillis();
            for (int i = 0; i < this.session.channelTime.size(); i++) {
                final int id = this.session.channelTime.keyAt(i);
                if ((nowMs - this.session.channelTime.valueAt(i)) > 800) {
                    this.session.channelTime.put(id, nowMs);
                    ids.add(id);
                    if (ids.size() >= 12)
                        break;
                }
            }
        }
        return ids;
    }

    /**
     * Missing slots as range text, the form persist saves and applyHoles reads.
     */
    synchronized String getHolesText() {
        final LinkedList<Integer> ids = this.collectIds(0);
        return formatRanges(ids.toArray(new Integer[0]));
    }

    /**
     * Makes channelTime hold exactly the given ids. Kept ids keep their times, and new ones start
     * at 0, so collectStaleIds returns them on its next call.
     */
    synchronized void syncChannels(List<Integer> channels) {
        if (this.session != null) {
            for (int i = 0; i < this.session.channelTime.size(); ) {
                if (!channels.contains(this.session.channelTime.keyAt(i))) {
                    this.session.channelTime.removeAt(i);
                } else {
                    i++;
                }
            }
            for (int id : channels) {
                if (this.session.channelTime.indexOfKey(id) < 0)
                    this.session.channelTime.put(id, 0);
            }
        }
    }

    /**
     * Percent from the codec as a fraction, 80 giving 0.8; 0.75 when there is no session or codec.
     */
    synchronized float getRateFactorHigh() {
        RecordSession session = this.session;
        return session != null && session.codec != null ? (session.codec.voiceVolume * 0.01f) : 0.75f;
    }

    synchronized float getRateFactorLow() {
        RecordSession session = this.session;
        return session != null && session.codec != null ? (session.codec.fxVolume * 0.01f) : 0.75f;
    }

    synchronized void setDuration(long duration) {
        if (this.duration == duration)
            return;

        this.duration = duration;
        this.dirty = true;
    }

    /**
     * Only the first positive rate is stored; later calls are ignored.
     */
    synchronized void setSampleRate(int sampleRate) {
        if (this.sampleRate > 0 || sampleRate <= 0)
            return;

        this.sampleRate = sampleRate;
        this.dirty = true;
    }

    synchronized void setPacketCount(int count) {
        final RecordSession session = this.session;
        if (session != null)
            session.packetCount = count;
    }

    /**
     * Value 1 keeps the slot out of collectIds and hasMissingChunks until writePacket removes it.
     */
    synchronized void markHoleRequested(int index) {
        final RecordSession session = this.session;
        if (session != null) {
            session.channelState.get(index, -1);
            session.channelState.put(index, 1);
        }
    }

    synchronized void removeChannel(int clientId) {
        final RecordSession session = this.session;
        if (session != null) {
            final int index = session.channelState.indexOfKey(clientId);
            if (index >= 0)
                session.channelState.removeAt(index);
        }
    }

    /**
     * Uses the same -2 and -4 ids that scheduleActions passes with its effect blocks, marking the
     * start or end effect with -3.
     */
    synchronized void setSessionStatus(int messageId) {
        final RecordSession session = this.session;
        if (session == null)
            return;

        if (messageId == -2)
            session.startState = -3;
        if (messageId == -4)
            session.endState = -3;
    }

    /**
     * Marks slots recordedCount through newCount - 1 as missing unless already tracked, for live
     * writable records with a session. Example: recordedCount 3 and newCount 5 add slots 3 and 4.
     * It does not change recordedCount itself.
     */
    synchronized boolean fillChannels(int newCount) {
        if (newCount <= this.recordedCount || !this.isLive() || this.session == null || !this.isWritable())
            return false;

        boolean inserted = false;

        for (int index = this.recordedCount; index < newCount; index++) {
            final int pos = this.session.channelState.indexOfKey(index);
            if (pos >= 0)
                continue;

            this.session.channelState.put(index, 0);
            inserted = true;
            this.dirty = true;
        }

        return inserted;
    }

    /**
     * Only grows; a smaller or equal count changes nothing and returns false.
     */
    synchronized boolean updateRecordedCount(int count) {
        if (count > this.recordedCount) {
            this.recordedCount = count;
            this.dirty = true;
            return true;
        }

        return false;
    }

    /**
     * Live records stamp the session and others stamp the user's config. Both stamps are compared
     * with 14400000 ms (4 h) in the pick*Action methods, and nothing happens without a session.
     */
    synchronized void touchTimestamp(int channelId) {
        if (session != null) {
            final long nowMs = System.currentTimeMillis();
            if (this.isLive()) {
                session.lastTouchTime = nowMs;
            } else if (this.configs != null) {
                final ChannelState config = this.configs.get(channelId);
                if (config != null)
                    config.lastTouched = nowMs;
            }
        }
    }

    public SttChannel2 getChannel2() {
        final SttServiceCore core = SttServiceCore.getInstance();
        return core != null ? core.findGroupById(this.getChannelId()) : null;
    }

    @Override
    public synchronized SttParcelables.RecordData0 getRecord() {
        SttParcelables.RecordData0 record = new SttParcelables.RecordData0();

        record.recordId = this.recordId;
        record.channelId = this.channelId;
        record.userId = this.userId;
        record.sentTime = this.timestamp;
        record.playTimestamp = this.getPlayTimestamp();
        record.duration = this.getDuration();
        record.state = this.getState();
        record.deliveryState = this.computeStatus(-1);
        record.configCount = this.countConfigs();
        record.flags = this.flags;

        return record;
    }

    @Override
    public boolean isPaused() {
        return AudioEngine.getPrioritySession() == this;
    }


    ////////// public playback API

    @Override
    public void release() {
        final AudioEngine playback = SttServiceCore.getAudioCore();
        if (playback == null)
            return;

        if (this.hasHeader()) {
            playback.playBlockById(1, this, -2);
        }
    }

    /**
     * Type 3 gives 1 when frames are pending. Type 1 combines 2 (not skipping), 0x10 (pending
     * frames) and 0x20 (opened). Type 2 gives 4, or 260 when an output mode is set, when frames
     * are pending.
     */
    @Override
    public synchronized int getState() {
        final int sessionType = this.getSessionType();
        int state = 0;
        if (sessionType == 3) {
            if (this.hasPendingFrames()) {
                state = 1;
            }
        } else if (sessionType == 1) {
            if (!this.isSkipping()) {
                state |= 2;
            }
            if (this.hasPendingFrames()) {
                state |= 0x10;
            }
            if (this.session.openedTime > 0) {
                state |= 0x20;
            }
        } else if (sessionType == 2) {
            if (this.hasPendingFrames()) {
                state = (this.session.outputMode != 0 ? 260 : 4);
            }
        }
        return state;
    }


    ////////// recording

    synchronized ChannelState getConfigCopy(int clientId) {
        // The copy shares the backoff entries with the stored config.
        final ChannelState config = (configs != null) ? configs.get(clientId) : null;
        return (config != null) ? new ChannelState(config) : null;
    }

    synchronized int countConfigs() {
        return (this.isLive()) ? 0 : (this.configs != null ? this.configs.size() : 0);
    }

    /**
     * The lowest per-user status, 0 when live or with no users. A played user gives 4; otherwise
     * 1, or 2 when accumulating. An old partial record, or a user with bit 0x1000, gives 3 when
     * more than half of the blocks arrived and 5 otherwise. Example: 6 of 10 blocks gives 0.6, so
     * 3.
     */
    public synchronized int computeStatus(int clientId) {
        int status = 0;
        if (!this.isLive() && this.configs != null && !this.configs.isEmpty()) {
            final long nowMs = System.currentTimeMillis();
            final boolean isOld = this.isPartial() && this.timestamp > 0 && (nowMs - this.timestamp) > 300000;

            for (Integer id : this.configs.keySet()) {
                if (id == null || (clientId > 0 && clientId != id))
                    continue;

                final ChannelState config = this.configs.get(id);
                if (config == null)
                    continue;

                int channelStatus = this.isAccumulating() ? 2 : 1;
                if ((config.flags & 0x2000) != 0 && config.playedTs > 0) {
                    channelStatus = 4;
                } else {
                    final float ratio = this.recordedCount > 0 ? (float) config.receivedChannels / this.recordedCount : 1.0f;
                    if (isOld || (config.flags & 0x1000) != 0)
                        channelStatus = ratio > 0.5 ? 3 : 5;
                }

                status = (status == 0) ? channelStatus : Math.min(status, channelStatus);
            }
        }
        return status;
    }

    /**
     * Merges a user's state into a non-live record of the same channel. Flags are combined. The
     * first non-zero timestamps are kept: an old receivedTs of 100 stays 100 against 200. The
     * block count takes the maximum. Backoff entries carry over. Returns whether the stored state
     * changed.
     */
    boolean mergeConfig(ChatUser user, ChannelState config, boolean fromDatabase) {
        if (user == null || config == null)
            return false;

        boolean needsUpdate = false;

        final int clientId = user.getId(),
                channelId = user.getChannelId();

        synchronized (this) {
            if (this.isLive() || channelId != this.channelId)
                return false;

            if (this.configs == null) {
                this.configs = new HashMap<>();
            }

            config = new ChannelState(config);
            final ChannelState oldData = configs.get(clientId);

            if (oldData != null) {
                config.flags |= oldData.flags;
                if (oldData.receivedTs > 0)
                    config.receivedTs = 0;
                if (oldData.playedTs > 0)
                    config.playedTs = 0;

                config.receivedChannels = Math.max(oldData.receivedChannels, config.receivedChannels);
                config.receivedTs = Math.max(oldData.receivedTs, config.receivedTs);
                config.playedTs = Math.max(oldData.playedTs, config.playedTs);

                config.writeLoop = oldData.writeLoop;
                config.readLoop = oldData.readLoop;
            } else {
                needsUpdate = true;
            }

            // Bit 0x1000 brings 0x400 with it, and 0x2000 brings 0x800, which
            // pickChannelSecondaryAction checks.
            if ((config.flags & 0x1000) != 0)
                config.flags |= 0x400;
            if ((config.flags & 0x2000) != 0)
                config.flags |= 0x800;

            if (oldData != null)
                needsUpdate = !config.equals(oldData);

            if (needsUpdate) {
                configs.put(clientId, config);
                if (!fromDatabase) {
                    this.dirty = true;
                    this.notifyFlagsChanged();
                }
            }
        }

        return needsUpdate;
    }

    /**
     * Rebuilds the 13-bit ADTS frame length from bytes 3 to 5, masking after each shift so sign
     * extension of the byte cannot leak in.
     */
    int readFrameSize(ByteBuffer headerBuffer) {
        int adtsFrameSize = 0;
        adtsFrameSize |= (headerBuffer.get(3) & 0x03) << 11;
        adtsFrameSize |= (headerBuffer.get(4) & 0xff) << 3;
        adtsFrameSize |= (headerBuffer.get(5) >> 5) & 0x07;
        return adtsFrameSize;
    }

    /**
     * Chooses start and end effects for an open session. The start effect is picked once the start
     * is armed and sending is done or output has begun; the end effect once sending and
     * pendingStart are both clear. A missing end effect enqueues an end marker with index -4
     * instead. Unchosen ids stay -1 and are still passed to playBlockById.
     */
    void scheduleActions() {
        final AudioEngine playback = SttServiceCore.getAudioCore();
        if (playback == null)
            return;

        int fxStart = -1, fxEnd = -1;
        boolean forcePause = false;
        synchronized (this) {
            final RecordSession session = this.session;
            if (session == null || !session.open)
                return;

            final int startState = session.startState;
            if (startState == 0 && (!session.sending || session.writeCount > 0)) {
                if (session.codec != null) {
                    if (session.type == 3)
                        fxStart = session.codec.recordStartFx;
                    else if (this.isMarked())
                        fxStart = session.codec.markedStartFx;
                    else
                        fxStart = session.codec.playStartFx;
                }
                session.startState = (fxStart > 0) ? -1 : -2;
            }

            if (!session.sending && !session.pendingStart && session.endState == 0) {
                if (session.codec != null) {
                    if (session.type == 3)
                        fxEnd = session.codec.recordEndFx;
                    else if (this.isMarked())
                        fxEnd = session.codec.markedEndFx;
                    else
                        fxEnd = session.codec.playEndFx;
                }
                forcePause = (session.endState = (fxEnd > 0) ? -1 : -2) == -2;
            }
        }

        if (forcePause) {
            playback.enqueuePlay(new AudioEngine.AudioBlock(this, null, -4, true, 0, 0));
        }

        playback.playBlockById(fxStart, this, -2);
        playback.playBlockById(fxEnd, this, -4);
    }

    /**
     * Callers pass the chosen action byte here, and it is stored in the payload's streamId field,
     * which is created if missing.
     */
    synchronized void applyPriority(BackoffEntry backoff, int streamId) {
        if (backoff == null || streamId <= 0)
            return;
        LaSyncPacket.Sync.LaSyncState info = (LaSyncPacket.Sync.LaSyncState) backoff.getPayload();
        if (info == null) {
            info = new LaSyncPacket.Sync.LaSyncState();
            backoff.setPayload(info);
        }
        info.streamId = streamId;
    }

    /**
     * Created only when an action is due, so with no entry and action 0 this returns null; it uses
     * the same policy values as getChannelTask.
     */
    synchronized BackoffEntry getSyncAction(int priority) {
        final RecordSession session = this.session;
        if (session != null) {
            if (session.writeQueue == null && priority > 0)
                session.writeQueue = BackoffEntry.createWithPolicy("lASync:" + this.getId(), 10, 800, 1.25f);
        } else {
            return null;
        }

        final BackoffEntry backoff = session.writeQueue;
        applyPriority(backoff, priority);
        return (backoff);
    }

    /**
     * Same lazy pattern as getSyncAction, with the policy values of getSecondaryTaskForChannel.
     */
    synchronized BackoffEntry getSecondaryTask(int priority) {
        final RecordSession session = this.session;
        if (session != null) {
            if (session.readQueue == null && priority > 0)
                session.readQueue = BackoffEntry.createWithPolicy("sASync:" + this.getId(), 3, 5000, 1.0f);
        } else {
            return null;
        }

        final BackoffEntry backoff = session.readQueue;
        applyPriority(backoff, priority);
        return (backoff);
    }

    /**
     * Per-user variant: null when the user has no config, and the entry is created only for a
     * positive action.
     */
    synchronized BackoffEntry getSecondaryTaskForChannel(int clientId, int priority) {
        ChannelState config = this.configs != null ? this.configs.get(clientId) : null;

        if (config != null) {
            if (config.readLoop == null && priority > 0) {
                config.readLoop = BackoffEntry.createWithPolicy("sASync:" + this.getId() + ":" + clientId, 3, 5000, 1.0f);
                final ChannelState stored = this.configs.get(clientId);
                if (stored != null)
                    stored.readLoop = config.readLoop;
            }
        } else
            return null;

        final BackoffEntry backoff = config.readLoop;
        applyPriority(backoff, priority);
        return (backoff);
    }

    synchronized BackoffEntry getChannelTask(int clientId, int priority) {
        ChannelState config = this.configs != null ? this.configs.get(clientId) : null;

        if (config != null) {
            if (config.writeLoop == null && priority > 0) {
                config.writeLoop = BackoffEntry.createWithPolicy("lASync:" + this.getId() + ":" + clientId, 10, 800, 1.25f);
                final ChannelState stored = this.configs.get(clientId);
                if (stored != null)
                    stored.writeLoop = config.writeLoop;
            }
        } else
            return null;

        final BackoffEntry backoff = config.writeLoop;
        applyPriority(backoff, priority);
        return (backoff);
    }

    /**
     * The first match wins, in order: codes 10 and 11 while a state bit is set without its
     * matching sent bit, 15 for missing slots, 18 after 4 h without a touch. Requires the
     * isRequested bit.
     */
    private synchronized byte pickPrimaryAction() {
        if (isDeleted() || !this.isRequested() || this.isMarkedForDelete())
            return 0;

        if ((this.flags & 0x1000) != 0 && (this.flags & 0x400) == 0)
            return 10;
        if ((this.flags & 0x2000) != 0 && (this.flags & 0x800) == 0)
            return 11;
        if (hasMissingChunks())
            return 15;
        if (this.session != null && (System.currentTimeMillis() - this.session.lastTouchTime) > 14400000L)
            return 18;

        return 0;
    }

    /**
     * Each check is a trigger bit paired with a completion bit, first match wins. Code 25 fires
     * only when some missing slot is not already tracked in channelTime. Code 28 fires after 4 h
     * without a touch.
     */
    private synchronized byte pickSecondaryAction() {
        if (isDeleted() || !isOnDemand() || this.isMarkedForDelete())
            return 0;

        if ((this.flags & 0x20000) != 0 && (this.flags & 0x800000) == 0)
            return 20;
        if ((this.flags & 0x1000) != 0 && (this.flags & 0x1000000) == 0)
            return 21;
        if ((this.flags & 0x2000) != 0 && (this.flags & 0x2000000) == 0)
            return 22;
        if ((this.flags & 0x100000) != 0 && (this.flags & 0x10000000) == 0)
            return 23;
        if ((this.flags & 0x200000) != 0 && (this.flags & 0x20000000) == 0)
            return 24;
        if (hasMissingChunks()) {
            final LinkedList<Integer> missing = this.collectIds(0);
            missing.removeAll(this.collectDataIds());
            if (missing.size() > 0)
                return 25;
        }
        if (this.session != null && (System.currentTimeMillis() - this.session.lastTouchTime) > 14400000L)
            return 28;

        return 0;
    }

    /**
     * 62 until bit 0x400000 is set. After that, 63 for a partial record that is not accumulating,
     * and 65 for a non-partial record with tracked channelTime ids.
     */
    private synchronized byte pickTailAction() {
        if (isDeleted() || !isOnDemand() || this.isMarkedForDelete())
            return 0;

        if ((this.flags & 0x400000) == 0)
            return 62;
        else if (this.isPartial()) {
            if (!this.isAccumulating())
                return 63;
        } else if (collectDataIds().size() > 0)
            return 65;

        return 0;
    }

    /**
     * Only for users with bit 0x20 and without 0x40000: 60 and 61 follow the bits mergeConfig
     * derives, and 68 fires after 4 h without a touch.
     */
    private synchronized byte pickChannelSecondaryAction(int clientId) {
        final ChannelState config = this.configs != null ? this.configs.get(clientId) : null;

        if (config == null || isDeleted())
            return 0;

        if ((config.flags & 0x20) != 0 && (config.flags & 0x40000) == 0) {
            if ((config.flags & 0x400) != 0 && (config.flags & 0x4000000) == 0)
                return 60;
            else if ((config.flags & 0x800) != 0 && (config.flags & 0x8000000) == 0)
                return 61;
            else if ((System.currentTimeMillis() - config.lastTouched) > 14400000L)
                return 68;
        }

        return 0;
    }

    /**
     * Only for users with bit 0x10 and without 0x40000: 50 until bit 0x20000, then 51 while the
     * record is partial and the user lacks 0x200, and 58 after 4 h without a touch.
     */
    private synchronized byte pickChannelAction(int clientId) {
        final ChannelState config = this.configs != null ? this.configs.get(clientId) : null;

        if (config == null || isDeleted())
            return 0;

        if ((config.flags & 0x10) != 0 && (config.flags & 0x40000) == 0) {
            if ((config.flags & 0x20000) == 0)
                return 50;
            else if (this.isPartial() && (config.flags & 0x200) == 0)
                return 51;
            else if ((System.currentTimeMillis() - config.lastTouched) > 14400000L)
                return 58;
        }

        return 0;
    }


}

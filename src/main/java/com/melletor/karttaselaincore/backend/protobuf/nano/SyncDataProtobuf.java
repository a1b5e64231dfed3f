/*
 * Holds the data model exchanged as one protocol-buffer message: SyncData, a container of five
 * repeated lists of Annotation, KarttaselainCoreSetting, Tracker, TrackingLocation and Group
 * records, each of which is a flat message of optional scalar fields. Every class follows the same
 * cycle: clear() resets the fields and marks the cached size stale, computeSerializedSize() sums
 * the encoded length of the fields that are set, writeTo() emits them in field-number order, and
 * mergeFrom() reads tags back into the fields. Encoding a SyncData needs the nested sizes first,
 * because each nested message is written behind a length prefix taken from its cached size. Unset
 * optional values are held as null and left out of the output, so absence and a value such as
 * false or an empty string stay distinct.
 */
package com.melletor.karttaselaincore.backend.protobuf.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;
import java.io.IOException;

/**
 * Declares no methods or constants of its own and serves only as the enclosing scope of SyncData,
 * so other code refers to the message as SyncDataProtobuf.SyncData.
 */
public interface SyncDataProtobuf {


    /**
     * Protobuf type {@code SyncData}
     */
    public static final class SyncData extends MessageNano {

        /**
         * Single zero-length SyncData array handed out by emptyArray(); volatile so a thread that
         * sees it non-null outside the lock also sees it fully constructed.
         */
        private static volatile SyncData[] _emptyArray;

        /**
         * Returns the same zero-length array on every call after the first, which lets a repeated
         * field of this type be reset without allocating. Sharing one instance works because an
         * array of length zero has no slots a caller could change.
         */
        public static SyncData[] emptyArray() {
            // Lazily initializes the empty array
            if (_emptyArray == null) {
                // Locks on the library-wide lock shared by the nano message types rather than on
                // this class, so first calls to emptyArray() across types are serialized through
                // one monitor.
                synchronized (
                        InternalNano.LAZY_INIT_LOCK) {
                    // Checks again under the lock because another thread may have created the
                    // array between the unlocked check and taking the lock; without it two
                    // different empty instances could be handed out.
                    if (_emptyArray == null) {
                        _emptyArray = new SyncData[0];
                    }
                }
            }
            // Reads the volatile field again so the instance published by whichever thread created
            // it is the one returned.
            return _emptyArray;
        }

        /**
         * <pre>
         * Точеки с описанием на карте
         * </pre>
         *
         * <code>repeated .SyncData.Annotation annotations = 1;</code>
         */
        public Annotation[] annotations;
        /**
         * <pre>
         * Настройки Карттаселаин
         * </pre>
         *
         * <code>repeated .SyncData.KarttaselainCoreSetting kscoresettings = 2;</code>
         */
        public KarttaselainCoreSetting[] kscoresettings;
        /**
         * <code>repeated .SyncData.Tracker trackers = 3;</code>
         */
        public Tracker[] trackers;
        /**
         * <code>repeated .SyncData.TrackingLocation trackingLocations = 4;</code>
         */
        public TrackingLocation[] trackingLocations;
        /**
         * <code>repeated .SyncData.Group groups = 5;</code>
         */
        public Group[] groups;

        /**
         * Starts from clear() so that each repeated field holds an empty array rather than null
         * and the cached size is marked as not yet computed.
         */
        public SyncData() {
            clear();
        }

        /**
         * Resets this message in place and returns it for chaining. Arrays held before are
         * replaced, not emptied, so a caller still holding one of them keeps its contents.
         */
        public SyncData clear() {
            // Each repeated field gets its type's shared zero-length array, so a cleared message
            // allocates nothing and mergeFrom() later replaces the array rather than writing into
            // it.
            annotations = Annotation.emptyArray();
            kscoresettings = KarttaselainCoreSetting.emptyArray();
            trackers = Tracker.emptyArray();
            trackingLocations = TrackingLocation.emptyArray();
            groups = Group.emptyArray();
            // A negative cachedSize tells the base class the size has not been computed, so the
            // next getCachedSize() call recomputes it instead of reporting a length from before
            // the reset.
            cachedSize = -1;
            return this;
        }

        /**
         * Sums the encoded length of every non-null element across the five lists;
         * getSerializedSize() in the base class stores the result as the cached size. For example,
         * one Annotation whose own encoding is 5 bytes adds 1 byte of tag, 1 byte of length prefix
         * and those 5 bytes, 7 in all.
         */
        @Override
        protected int computeSerializedSize() {
            // Begins from whatever the base class counts, so any size it contributes is kept;
            // writeTo() likewise ends with the base writeTo().
            int size = super.computeSerializedSize();
            // A list set to null by a caller is treated like an empty one rather than throwing,
            // since the fields are public and may be assigned directly.
            if (annotations != null && annotations.length > 0) {
                for (int i = 0; i < annotations.length; i++) {
                    Annotation element = annotations[i];
                    // Null slots are skipped here and in writeTo() alike; the two loops must skip
                    // the same elements or the computed size will not match the bytes written.
                    if (element != null) {
                        // Also computes and caches the element's own size, which writeMessage() in
                        // writeTo() later reads back as that element's length prefix.
                        size += CodedOutputByteBufferNano.computeMessageSize(1, element);
                    }
                }
            }
            // Settings follow annotations in the sum; the order of addition does not change the
            // total, but writeTo() emits the lists in this same field order.
            if (kscoresettings != null && kscoresettings.length > 0) {
                for (int i = 0; i < kscoresettings.length; i++) {
                    KarttaselainCoreSetting element = kscoresettings[i];
                    if (element != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(2, element);
                    }
                }
            }
            if (trackers != null && trackers.length > 0) {
                for (int i = 0; i < trackers.length; i++) {
                    Tracker element = trackers[i];
                    if (element != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(3, element);
                    }
                }
            }
            if (trackingLocations != null && trackingLocations.length > 0) {
                for (int i = 0; i < trackingLocations.length; i++) {
                    TrackingLocation element = trackingLocations[i];
                    if (element != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(4, element);
                    }
                }
            }
            if (groups != null && groups.length > 0) {
                for (int i = 0; i < groups.length; i++) {
                    Group element = groups[i];
                    if (element != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(5, element);
                    }
                }
            }
            // The total is returned, not stored; getSerializedSize() in the base class is what
            // records it as cachedSize.
            return size;
        }

        /**
         * Emits the five lists in field-number order, each element as a length-delimited nested
         * message. Each length prefix comes from the element's cached size, so after changing a
         * nested message whose size was already computed, getSerializedSize() on this message (as
         * toByteArray() does) must run first; otherwise the prefix written does not match the
         * bytes that follow.
         */
        @Override
        public void writeTo(CodedOutputByteBufferNano output)
                throws IOException {
            if (annotations != null && annotations.length > 0) {
                for (int i = 0; i < annotations.length; i++) {
                    Annotation element = annotations[i];
                    if (element != null) {
                        // Writes tag 10 (field 1, length-delimited), then the element's cached
                        // size as a varint, then the element's own fields.
                        output.writeMessage(1, element);
                    }
                }
            }
            if (kscoresettings != null && kscoresettings.length > 0) {
                for (int i = 0; i < kscoresettings.length; i++) {
                    KarttaselainCoreSetting element = kscoresettings[i];
                    if (element != null) {
                        output.writeMessage(2, element);
                    }
                }
            }
            // Trackers are written after all settings, so a reader sees each list as one
            // consecutive run of the same tag, which lets mergeFrom() size its array from a single
            // run.
            if (trackers != null && trackers.length > 0) {
                for (int i = 0; i < trackers.length; i++) {
                    Tracker element = trackers[i];
                    if (element != null) {
                        output.writeMessage(3, element);
                    }
                }
            }
            if (trackingLocations != null && trackingLocations.length > 0) {
                for (int i = 0; i < trackingLocations.length; i++) {
                    TrackingLocation element = trackingLocations[i];
                    if (element != null) {
                        output.writeMessage(4, element);
                    }
                }
            }
            if (groups != null && groups.length > 0) {
                for (int i = 0; i < groups.length; i++) {
                    Group element = groups[i];
                    if (element != null) {
                        output.writeMessage(5, element);
                    }
                }
            }
            // Keeps any base-class output after the known fields, matching the base size added at
            // the start of computeSerializedSize().
            super.writeTo(output);
        }

        @Override
        public SyncData mergeFrom(CodedInputByteBufferNano input) throws IOException {
            // Reads until tag 0 or until parseUnknownField rejects a tag. Repeated fields only grow here, so
            // calling this on a non-empty message adds to its arrays rather than resetting them.
            while (true) {
                // readTag() returns 0 when the input is exhausted or an active limit is reached,
                // which is how this loop normally ends.
                int tag = input.readTag();
                switch (tag) {
                    // Tag 0 is not a valid field tag, so it signals the end of input and the
                    // merged message is returned.
                    case 0:
                        return this;

                    // A tag packs field number and wire type as number * 8 + type: 10 is field 1
                    // with type 2 (length-delimited), the only encoding a nested message is
                    // accepted with here.
                    case 10: {
                        // Counts how many consecutive entries with this same tag start at the
                        // current position, the one just read included, then rewinds so the
                        // position is unchanged; the result is therefore at least 1. Annotations
                        // separated by another field form separate runs, each handled by its own
                        // pass through this case.
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
                        // Starts writing after any annotations already held, so merging two inputs
                        // concatenates their lists; a null list counts as empty.
                        int i = this.annotations == null ? 0 : this.annotations.length;
                        Annotation[] newArray = new Annotation[i + arrayLength];
                        // Skips the copy when nothing is held, which also covers the null case
                        // where arraycopy would throw.
                        if (i != 0) {
                            System.arraycopy(this.annotations, 0, newArray, 0, i);
                        }
                        // Every element except the last is followed by a call to input.readTag() before
                        // the next one is read; the last is not, so the outer loop's own input.readTag()
                        // call comes right after it. With 3 annotations already held and
                        // arrayLength 2, newArray has 5 slots: this loop fills slot 3 and the
                        // lines below fill slot 4.
                        while (i < newArray.length - 1) {
                            newArray[i] = new Annotation();
                            // readMessage() reads a length prefix and limits the element's
                            // mergeFrom() to that many bytes, so one element cannot read into the
                            // next.
                            input.readMessage(newArray[i]);
                            input.readTag();
                            i++;
                        }
                        // Because arrayLength is at least 1, exactly one slot remains after the
                        // loop, and it is filled here without consuming a trailing tag.
                        newArray[i] = new Annotation();
                        input.readMessage(newArray[i]);
                        // The field is replaced only after every element has been read, so if
                        // readMessage() throws part way through, this message keeps its earlier
                        // list.
                        this.annotations = newArray;
                        break;
                    }
                    // Tag 18 is field 2 (2 * 8 + 2); the same run-and-append steps as for field 1
                    // build the settings list.
                    case 18: {
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 18);
                        int i = this.kscoresettings == null ? 0 : this.kscoresettings.length;
                        KarttaselainCoreSetting[] newArray = new KarttaselainCoreSetting[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.kscoresettings, 0, newArray, 0, i);
                        }
                        while (i < newArray.length - 1) {
                            newArray[i] = new KarttaselainCoreSetting();
                            input.readMessage(newArray[i]);
                            input.readTag();
                            i++;
                        }
                        newArray[i] = new KarttaselainCoreSetting();
                        input.readMessage(newArray[i]);
                        this.kscoresettings = newArray;
                        break;
                    }
                    // Tag 26 is field 3 (3 * 8 + 2), appended to the trackers list the same way.
                    case 26: {
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 26);
                        int i = this.trackers == null ? 0 : this.trackers.length;
                        Tracker[] newArray = new Tracker[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.trackers, 0, newArray, 0, i);
                        }
                        while (i < newArray.length - 1) {
                            newArray[i] = new Tracker();
                            input.readMessage(newArray[i]);
                            input.readTag();
                            i++;
                        }
                        newArray[i] = new Tracker();
                        input.readMessage(newArray[i]);
                        this.trackers = newArray;
                        break;
                    }
                    // Tag 34 is field 4 (4 * 8 + 2), appended to the tracking locations list the
                    // same way.
                    case 34: {
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 34);
                        int i = this.trackingLocations == null ? 0 : this.trackingLocations.length;
                        TrackingLocation[] newArray = new TrackingLocation[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.trackingLocations, 0, newArray, 0, i);
                        }
                        while (i < newArray.length - 1) {
                            newArray[i] = new TrackingLocation();
                            input.readMessage(newArray[i]);
                            input.readTag();
                            i++;
                        }
                        newArray[i] = new TrackingLocation();
                        input.readMessage(newArray[i]);
                        this.trackingLocations = newArray;
                        break;
                    }
                    // Tag 42 is field 5 (5 * 8 + 2), appended to the groups list the same way.
                    case 42: {
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 42);
                        int i = this.groups == null ? 0 : this.groups.length;
                        Group[] newArray = new Group[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.groups, 0, newArray, 0, i);
                        }
                        while (i < newArray.length - 1) {
                            newArray[i] = new Group();
                            input.readMessage(newArray[i]);
                            input.readTag();
                            i++;
                        }
                        newArray[i] = new Group();
                        input.readMessage(newArray[i]);
                        this.groups = newArray;
                        break;
                    }
                    default: {
                        // Every tag not matched above lands here, including a known field number
                        // sent with another wire type, because the cases match the whole tag. When
                        // parseUnknownField returns false, parsing stops and the message is returned as merged so
                        // far.
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        // Otherwise the field has been skipped and its contents discarded; no
                        // field of this class keeps them, so writeTo() will not reproduce them.
                        break;
                    }
                }
            }
        }

        /**
         * Builds a fresh message from a whole byte array. The library helper also checks that
         * reading stopped at tag 0, so input that ends early at an end-group tag is rejected with
         * InvalidProtocolBufferNanoException rather than returned half read.
         */
        public static SyncData parseFrom(byte[] data)
                throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new SyncData(), data);
        }

        /**
         * Reads from an existing stream until tag 0 or a tag parseUnknownField() refuses; unlike
         * the byte-array form it leaves any check of where reading stopped to the caller.
         */
        public static SyncData parseFrom(CodedInputByteBufferNano input)
                throws IOException {
            return new SyncData().mergeFrom(input);
        }


        /**
         * Protobuf type {@code SyncData.Tracker}
         */
        public static final class Tracker extends MessageNano {

            /**
             * Shared zero-length Tracker array, created once on first use by emptyArray() with the
             * same double-checked locking as SyncData.emptyArray().
             */
            private static volatile Tracker[] _emptyArray;

            /**
             * Supplies the value SyncData.clear() gives its trackers list, so clearing allocates
             * no new array for it.
             */
            public static Tracker[] emptyArray() {
                // Lazily initializes the empty array
                if (_emptyArray == null) {
                    synchronized (
                            InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new Tracker[0];
                        }
                    }
                }
                return _emptyArray;
            }

            // optional string id = 1;
            /**
             * <pre>
             * string id = 1;
             * </pre>
             *
             * <code>optional string id = 1;</code>
             */
            public String id;

            // optional string userId = 2;
            /**
             * <pre>
             * string userId = 2;
             * </pre>
             *
             * <code>optional string userId = 2;</code>
             */
            public String userId;

            // optional string timestamp = 3;
            /**
             * <pre>
             * string timestamp = 3;
             * </pre>
             *
             * <code>optional string timestamp = 3;</code>
             */
            public String timestamp;

            // optional bool deleted = 4;
            /**
             * <code>optional bool deleted = 4;</code>
             */
            public Boolean deleted;

            // optional string syncMethod = 5;
            /**
             * <pre>
             * string syncMethod = 5;
             * </pre>
             *
             * <code>optional string syncMethod = 5;</code>
             */
            public String syncMethod;

            // optional string deviceId = 6;
            /**
             * <code>optional string deviceId = 6;</code>
             */
            public String deviceId;

            // optional string type = 7;
            /**
             * <code>optional string type = 7;</code>
             */
            public String type;

            // optional string name = 8;
            /**
             * <code>optional string name = 8;</code>
             */
            public String name;

            // optional string createdTimestamp = 9;
            /**
             * <code>optional string createdTimestamp = 9;</code>
             */
            public String createdTimestamp;

            // optional string recordingRouteId = 10;
            /**
             * <code>optional string recordingRouteId = 10;</code>
             */
            public String recordingRouteId;

            // optional string sosTimestamp = 11;
            /**
             * <code>optional string sosTimestamp = 11;</code>
             */
            public String sosTimestamp;

            // optional string settingReportingInterval = 12;
            /**
             * <code>optional string settingReportingInterval = 12;</code>
             */
            public String settingReportingInterval;

            // optional bool commandPowerOff = 13;
            /**
             * <code>optional bool commandPowerOff = 13;</code>
             */
            public Boolean commandPowerOff;

            // optional bool settingLiveTrackingEnabled = 14;
            /**
             * <code>optional bool settingLiveTrackingEnabled = 14;</code>
             */
            public Boolean settingLiveTrackingEnabled;

            // optional string liveTrackingActiveUntil = 15;
            /**
             * <pre>
             * Tracker state
             * </pre>
             *
             * <code>optional string liveTrackingActiveUntil = 15;</code>
             */
            public String liveTrackingActiveUntil;

            // optional string mode = 16;
            /**
             * <code>optional string mode = 16;</code>
             */
            public String mode;

            /**
             * Runs clear() so every field starts as null, meaning not set.
             */
            public Tracker() {
                clear();
            }

            /**
             * Sets each of the sixteen fields to null; a null field is left out by
             * computeSerializedSize() and writeTo(), so a cleared Tracker encodes to no field
             * bytes.
             */
            public Tracker clear() {
                id = null;
                userId = null;
                timestamp = null;
                // Boolean rather than boolean so that null can mean absent: false is still encoded
                // and read back as false, while null writes nothing.
                deleted = null;
                syncMethod = null;
                deviceId = null;
                type = null;
                name = null;
                createdTimestamp = null;
                recordingRouteId = null;
                sosTimestamp = null;
                settingReportingInterval = null;
                commandPowerOff = null;
                settingLiveTrackingEnabled = null;
                liveTrackingActiveUntil = null;
                mode = null;
                cachedSize = -1;
                return this;
            }

            /**
             * Adds tag, length and content for each non-null field. For example, id "ab" costs 1 +
             * 1 + 2 = 4 bytes and deleted set to false costs 1 + 1 = 2, so a Tracker with only
             * those two set measures 6.
             */
            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                if (this.id != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(1, this.id);
                }
                if (this.userId != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(2, this.userId);
                }
                if (this.timestamp != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(3, this.timestamp);
                }
                if (this.deleted != null) {
                    // A bool costs its one-byte tag plus one value byte whether true or false;
                    // unboxing cannot fail because null was excluded just above.
                    size += CodedOutputByteBufferNano.computeBoolSize(4, this.deleted);
                }
                if (this.syncMethod != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(5, this.syncMethod);
                }
                if (this.deviceId != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(6, this.deviceId);
                }
                if (this.type != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(7, this.type);
                }
                if (this.name != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(8, this.name);
                }
                if (this.createdTimestamp != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(9, this.createdTimestamp);
                }
                if (this.recordingRouteId != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(10, this.recordingRouteId);
                }
                if (this.sosTimestamp != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(11, this.sosTimestamp);
                }
                if (this.settingReportingInterval != null) {
                    // settingReportingInterval is carried as text, so its size is the UTF-8 byte
                    // count of the string plus tag and length, not a fixed integer width.
                    size += CodedOutputByteBufferNano.computeStringSize(12, this.settingReportingInterval);
                }
                if (this.commandPowerOff != null) {
                    size += CodedOutputByteBufferNano.computeBoolSize(13, this.commandPowerOff);
                }
                if (this.settingLiveTrackingEnabled != null) {
                    size += CodedOutputByteBufferNano.computeBoolSize(14, this.settingLiveTrackingEnabled);
                }
                if (this.liveTrackingActiveUntil != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(15, this.liveTrackingActiveUntil);
                }
                if (this.mode != null) {
                    // Field 16 needs a two-byte tag: 16 * 8 + 2 = 130 does not fit in the 7 bits
                    // of one varint byte, so mode costs 2 + 1 + its length for text under 128
                    // bytes.
                    size += CodedOutputByteBufferNano.computeStringSize(16, this.mode);
                }
                return size;
            }

            /**
             * Writes every non-null field in ascending field-number order; the null checks must
             * stay identical to those in computeSerializedSize(), since the enclosing SyncData
             * writes this message behind a length prefix taken from that size.
             */
            @Override
            public void writeTo(CodedOutputByteBufferNano output)
                    throws IOException {
                if (this.id != null) {
                    output.writeString(1, this.id);
                }
                if (this.userId != null) {
                    output.writeString(2, this.userId);
                }
                if (this.timestamp != null) {
                    output.writeString(3, this.timestamp);
                }
                if (this.deleted != null) {
                    // Writes tag 32 (field 4, varint) followed by 1 or 0.
                    output.writeBool(4, this.deleted);
                }
                if (this.syncMethod != null) {
                    output.writeString(5, this.syncMethod);
                }
                if (this.deviceId != null) {
                    output.writeString(6, this.deviceId);
                }
                if (this.type != null) {
                    output.writeString(7, this.type);
                }
                if (this.name != null) {
                    output.writeString(8, this.name);
                }
                if (this.createdTimestamp != null) {
                    output.writeString(9, this.createdTimestamp);
                }
                if (this.recordingRouteId != null) {
                    output.writeString(10, this.recordingRouteId);
                }
                if (this.sosTimestamp != null) {
                    output.writeString(11, this.sosTimestamp);
                }
                if (this.settingReportingInterval != null) {
                    output.writeString(12, this.settingReportingInterval);
                }
                if (this.commandPowerOff != null) {
                    output.writeBool(13, this.commandPowerOff);
                }
                if (this.settingLiveTrackingEnabled != null) {
                    output.writeBool(14, this.settingLiveTrackingEnabled);
                }
                if (this.liveTrackingActiveUntil != null) {
                    output.writeString(15, this.liveTrackingActiveUntil);
                }
                if (this.mode != null) {
                    output.writeString(16, this.mode);
                }
                super.writeTo(output);
            }

            /**
             * Reads tags until 0 and stores each recognized field, overwriting what it held; when
             * a field appears twice the later value wins. Fields absent from the input keep their
             * current values, so merging into a Tracker that was not cleared mixes old and new
             * data.
             */
            @Override
            public Tracker mergeFrom(CodedInputByteBufferNano input)
                    throws IOException {
                while (true) {
                    // Inside SyncData this runs under the limit set by readMessage(), so readTag()
                    // returns 0 at the end of this Tracker's bytes rather than at the end of the
                    // whole input.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        // Tag 10 is field 1 sent length-delimited; the same field sent with
                        // another wire type falls through to default and is skipped.
                        case 10: {
                            this.id = input.readString();
                            break;
                        }
                        case 18: {
                            this.userId = input.readString();
                            break;
                        }
                        case 26: {
                            this.timestamp = input.readString();
                            break;
                        }
                        // Tag 32 is field 4 with wire type 0 (4 * 8 + 0), the varint encoding used
                        // for bools.
                        case 32: {
                            this.deleted = input.readBool();
                            break;
                        }
                        case 42: {
                            this.syncMethod = input.readString();
                            break;
                        }
                        case 50: {
                            this.deviceId = input.readString();
                            break;
                        }
                        case 58: {
                            this.type = input.readString();
                            break;
                        }
                        case 66: {
                            this.name = input.readString();
                            break;
                        }
                        case 74: {
                            this.createdTimestamp = input.readString();
                            break;
                        }
                        case 82: {
                            this.recordingRouteId = input.readString();
                            break;
                        }
                        case 90: {
                            this.sosTimestamp = input.readString();
                            break;
                        }
                        case 98: {
                            this.settingReportingInterval = input.readString();
                            break;
                        }
                        case 104: {
                            this.commandPowerOff = input.readBool();
                            break;
                        }
                        case 112: {
                            this.settingLiveTrackingEnabled = input.readBool();
                            break;
                        }
                        case 122: {
                            this.liveTrackingActiveUntil = input.readString();
                            break;
                        }
                        // 130 is field 16 length-delimited (16 * 8 + 2), the two-byte tag that
                        // writeTo() produces for mode.
                        case 130: {
                            this.mode = input.readString();
                            break;
                        }
                        // Unknown or mismatched tags are skipped and dropped; a false result,
                        // given for an end-group tag, stops parsing with the fields read so far.
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                    }
                }
            }

            /**
             * Decodes a whole byte array into a new Tracker, rejecting input whose reading does
             * not end at tag 0.
             */
            public static Tracker parseFrom(byte[] data)
                    throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new Tracker(), data);
            }

            /**
             * Decodes into a new Tracker from the stream's current position up to its end or
             * active limit.
             */
            public static Tracker parseFrom(CodedInputByteBufferNano input)
                    throws IOException {
                return new Tracker().mergeFrom(input);
            }
        }

        /**
         * Protobuf type {@code SyncData.TrackingLocation}
         */
        public static final class TrackingLocation extends MessageNano {

            /**
             * Shared zero-length TrackingLocation array, created on first use under the
             * library-wide lock.
             */
            private static volatile TrackingLocation[] _emptyArray;

            /**
             * Supplies the value SyncData.clear() assigns to trackingLocations, so a cleared
             * container allocates no array for it.
             */
            public static TrackingLocation[] emptyArray() {
                // Lazily initializes the empty array
                if (_emptyArray == null) {
                    synchronized (
                            InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new TrackingLocation[0];
                        }
                    }
                }
                return _emptyArray;
            }

            // optional string id = 1;
            /**
             * <pre>
             * string id = 1;
             * </pre>
             *
             * <code>optional string id = 1;</code>
             */
            public String id;

            // optional string userId = 2;
            /**
             * <pre>
             * string userId = 2;
             * </pre>
             *
             * <code>optional string userId = 2;</code>
             */
            public String userId;

            // optional string timestamp = 3;
            /**
             * <pre>
             * string timestamp = 3;
             * </pre>
             *
             * <code>optional string timestamp = 3;</code>
             */
            public String timestamp;

            // optional bool deleted = 4;
            /**
             * <code>optional bool deleted = 4;</code>
             */
            public Boolean deleted;

            // optional string syncMethod = 5;
            /**
             * <pre>
             * string syncMethod = 5;
             * </pre>
             *
             * <code>optional string syncMethod = 5;</code>
             */
            public String syncMethod;

            // optional string trackingTimestamp = 6;
            /**
             * <code>optional string trackingTimestamp = 6;</code>
             */
            public String trackingTimestamp;

            // optional bytes location = 7;
            /**
             * <code>optional bytes location = 7;</code>
             */
            public byte[] location;

            // optional double speed = 8;
            /**
             * <code>optional double speed = 8;</code>
             */
            public Double speed;

            // optional double course = 9;
            /**
             * <code>optional double course = 9;</code>
             */
            public Double course;

            // optional double signal = 10;
            /**
             * <code>optional double signal = 10;</code>
             */
            public Double signal;

            // optional string battery = 11;
            /**
             * <code>optional string battery = 11;</code>
             */
            public String battery;

            /**
             * Runs clear() so each of the eleven fields starts as null.
             */
            public TrackingLocation() {
                clear();
            }

            /**
             * Nulls every field; speed, course and signal are boxed Doubles so null, not 0.0,
             * marks a value that was never set.
             */
            public TrackingLocation clear() {
                id = null;
                userId = null;
                timestamp = null;
                deleted = null;
                syncMethod = null;
                trackingTimestamp = null;
                // location is held as raw bytes; nothing in this class interprets their contents.
                location = null;
                speed = null;
                course = null;
                signal = null;
                battery = null;
                cachedSize = -1;
                return this;
            }

            @Override
            protected int computeSerializedSize() {
                // Counts the encoded length of the non-null fields. A set speed adds 9 bytes, one
                // tag byte and eight fixed value bytes, whatever the number, so speed, course and
                // signal together add 27.
                int size = super.computeSerializedSize();
                if (this.id != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(1, this.id);
                }
                if (this.userId != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(2, this.userId);
                }
                if (this.timestamp != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(3, this.timestamp);
                }
                if (this.deleted != null) {
                    size += CodedOutputByteBufferNano.computeBoolSize(4, this.deleted);
                }
                if (this.syncMethod != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(5, this.syncMethod);
                }
                if (this.trackingTimestamp != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(6, this.trackingTimestamp);
                }
                if (this.location != null) {
                    // Bytes are length-prefixed like strings: a 20-byte location costs 1 + 1 + 20
                    // = 22 bytes.
                    size += CodedOutputByteBufferNano.computeBytesSize(7, this.location);
                }
                if (this.speed != null) {
                    size += CodedOutputByteBufferNano.computeDoubleSize(8, this.speed);
                }
                if (this.course != null) {
                    size += CodedOutputByteBufferNano.computeDoubleSize(9, this.course);
                }
                if (this.signal != null) {
                    size += CodedOutputByteBufferNano.computeDoubleSize(10, this.signal);
                }
                if (this.battery != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(11, this.battery);
                }
                return size;
            }

            /**
             * Emits the non-null fields in field-number order, skipping exactly the ones
             * computeSerializedSize() skipped so the size used for the enclosing length prefix
             * stays correct.
             */
            @Override
            public void writeTo(CodedOutputByteBufferNano output)
                    throws IOException {
                if (this.id != null) {
                    output.writeString(1, this.id);
                }
                if (this.userId != null) {
                    output.writeString(2, this.userId);
                }
                if (this.timestamp != null) {
                    output.writeString(3, this.timestamp);
                }
                if (this.deleted != null) {
                    output.writeBool(4, this.deleted);
                }
                if (this.syncMethod != null) {
                    output.writeString(5, this.syncMethod);
                }
                if (this.trackingTimestamp != null) {
                    output.writeString(6, this.trackingTimestamp);
                }
                if (this.location != null) {
                    // Writes tag 58, the array's length as a varint, then its bytes.
                    output.writeBytes(7, this.location);
                }
                if (this.speed != null) {
                    // Doubles use wire type 1, eight little-endian bytes, so the tag written is 8
                    // * 8 + 1 = 65.
                    output.writeDouble(8, this.speed);
                }
                if (this.course != null) {
                    output.writeDouble(9, this.course);
                }
                if (this.signal != null) {
                    output.writeDouble(10, this.signal);
                }
                if (this.battery != null) {
                    output.writeString(11, this.battery);
                }
                super.writeTo(output);
            }

            /**
             * Reads fields until tag 0; each known tag overwrites its field and a later duplicate
             * replaces an earlier one, while unknown tags are skipped and discarded.
             */
            @Override
            public TrackingLocation mergeFrom(CodedInputByteBufferNano input)
                    throws IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        case 10: {
                            this.id = input.readString();
                            break;
                        }
                        case 18: {
                            this.userId = input.readString();
                            break;
                        }
                        case 26: {
                            this.timestamp = input.readString();
                            break;
                        }
                        case 32: {
                            this.deleted = input.readBool();
                            break;
                        }
                        case 42: {
                            this.syncMethod = input.readString();
                            break;
                        }
                        case 50: {
                            this.trackingTimestamp = input.readString();
                            break;
                        }
                        // 58 is field 7 length-delimited; readBytes() reads a length prefix and
                        // then that many bytes.
                        case 58: {
                            this.location = input.readBytes();
                            break;
                        }
                        // 65 is field 8 with wire type 1 (8 * 8 + 1), a fixed eight-byte double,
                        // so a speed sent as a varint or a 32-bit float lands in default and is
                        // dropped.
                        case 65: {
                            this.speed = input.readDouble();
                            break;
                        }
                        case 73: {
                            this.course = input.readDouble();
                            break;
                        }
                        // 81 is field 10 as a fixed 64-bit value (10 * 8 + 1).
                        case 81: {
                            this.signal = input.readDouble();
                            break;
                        }
                        // 90 is field 11 length-delimited (11 * 8 + 2); battery is read as text,
                        // not as a number.
                        case 90: {
                            this.battery = input.readString();
                            break;
                        }
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                    }
                }
            }

            /**
             * Decodes a complete byte array into a new TrackingLocation, failing if reading stops
             * before tag 0.
             */
            public static TrackingLocation parseFrom(byte[] data)
                    throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new TrackingLocation(), data);
            }

            /**
             * Decodes into a new TrackingLocation from the stream's current position up to its end
             * or active limit.
             */
            public static TrackingLocation parseFrom(CodedInputByteBufferNano input)
                    throws IOException {
                return new TrackingLocation().mergeFrom(input);
            }
        }

        /**
         * Protobuf type {@code SyncData.Annotation}
         */
        public static final class Annotation extends MessageNano {

            /**
             * Shared zero-length Annotation array, created on first use under the library-wide
             * lock.
             */
            private static volatile Annotation[] _emptyArray;

            /**
             * Supplies the value SyncData.clear() assigns to annotations, so resetting a container
             * allocates no array.
             */
            public static Annotation[] emptyArray() {
                // Lazily initializes the empty array
                if (_emptyArray == null) {
                    synchronized (
                            InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new Annotation[0];
                        }
                    }
                }
                return _emptyArray;
            }

            // optional string id = 1;
            /**
             * <pre>
             * Базовые данные
             * </pre>
             *
             * <code>optional string id = 1;</code>
             */
            public String id;

            // optional string userId = 2;
            /**
             * <code>optional string userId = 2;</code>
             */
            public String userId;

            // optional string timestamp = 3;
            /**
             * <code>optional string timestamp = 3;</code>
             */
            public String timestamp;

            // optional bool deleted = 4;
            /**
             * <code>optional bool deleted = 4;</code>
             */
            public Boolean deleted;

            // optional string syncMethod = 5;
            /**
             * <code>optional string syncMethod = 5;</code>
             */
            public String syncMethod;

            // optional string name = 6;
            /**
             * <pre>
             * имя
             * </pre>
             *
             * <code>optional string name = 6;</code>
             */
            public String name;

            // optional string type = 7;
            /**
             * <pre>
             * вид
             * </pre>
             *
             * <code>optional string type = 7;</code>
             */
            public String type;

            // optional string keywords = 8;
            /**
             * <pre>
             * Ключевые слова
             * </pre>
             *
             * <code>optional string keywords = 8;</code>
             */
            public String keywords;

            // optional bytes location = 9;
            /**
             * <code>optional bytes location = 9;</code>
             */
            public byte[] location;

            // optional bytes geometry = 10;
            /**
             * <code>optional bytes geometry = 10;</code>
             */
            public byte[] geometry;

            // optional string geometryPointProperties = 11;
            /**
             * <code>optional string geometryPointProperties = 11;</code>
             */
            public String geometryPointProperties;

            // optional string createdTimestamp = 12;
            /**
             * <code>optional string createdTimestamp = 12;</code>
             */
            public String createdTimestamp;

            // optional string modifiedTimestamp = 13;
            /**
             * <code>optional string modifiedTimestamp = 13;</code>
             */
            public String modifiedTimestamp;

            // optional string icon = 14;
            /**
             * <code>optional string icon = 14;</code>
             */
            public String icon;

            // optional string color = 15;
            /**
             * <code>optional string color = 15;</code>
             */
            public String color;

            // optional string address = 16;
            /**
             * <pre>
             * address
             * </pre>
             *
             * <code>optional string address = 16;</code>
             */
            public String address;

            // optional string phoneNumber = 17;
            /**
             * <code>optional string phoneNumber = 17;</code>
             */
            public String phoneNumber;

            // optional string description = 18;
            /**
             * <code>optional string description = 18;</code>
             */
            public String description;

            // optional bool sharedWithTeam = 19;
            /**
             * <code>optional bool sharedWithTeam = 19;</code>
             */
            public Boolean sharedWithTeam;

            // optional bool readOnly = 20;
            /**
             * <code>optional bool readOnly = 20;</code>
             */
            public Boolean readOnly;

            // optional string snoozeUntilTimestamp = 21;
            /**
             * <code>optional string snoozeUntilTimestamp = 21;</code>
             */
            public String snoozeUntilTimestamp;

            // optional string groupId = 22;
            /**
             * <code>optional string groupId = 22;</code>
             */
            public String groupId;

            /**
             * Runs clear() so each of the twenty-two fields starts unset.
             */
            public Annotation() {
                clear();
            }

            /**
             * Nulls each field, including the boxed flags and the byte arrays, because null is how
             * this class marks a field as not set; it then marks the cached size stale.
             */
            public Annotation clear() {
                id = null;
                userId = null;
                timestamp = null;
                deleted = null;
                syncMethod = null;
                name = null;
                type = null;
                keywords = null;
                // location and geometry are opaque byte arrays here; nothing in this class reads
                // their contents.
                location = null;
                geometry = null;
                geometryPointProperties = null;
                createdTimestamp = null;
                modifiedTimestamp = null;
                icon = null;
                color = null;
                address = null;
                phoneNumber = null;
                description = null;
                sharedWithTeam = null;
                readOnly = null;
                snoozeUntilTimestamp = null;
                groupId = null;
                cachedSize = -1;
                return this;
            }

            /**
             * Sums tag, length and content for each non-null field. Fields 16 to 22 have two-byte
             * tags, so address "x" costs 2 + 1 + 1 = 4 bytes where the same text in field 6 would
             * cost 3.
             */
            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                if (this.id != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(1, this.id);
                }
                if (this.userId != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(2, this.userId);
                }
                if (this.timestamp != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(3, this.timestamp);
                }
                if (this.deleted != null) {
                    size += CodedOutputByteBufferNano.computeBoolSize(4, this.deleted);
                }
                if (this.syncMethod != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(5, this.syncMethod);
                }
                if (this.name != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(6, this.name);
                }
                if (this.type != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(7, this.type);
                }
                if (this.keywords != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(8, this.keywords);
                }
                if (this.location != null) {
                    size += CodedOutputByteBufferNano.computeBytesSize(9, this.location);
                }
                if (this.geometry != null) {
                    size += CodedOutputByteBufferNano.computeBytesSize(10, this.geometry);
                }
                if (this.geometryPointProperties != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(11, this.geometryPointProperties);
                }
                if (this.createdTimestamp != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(12, this.createdTimestamp);
                }
                if (this.modifiedTimestamp != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(13, this.modifiedTimestamp);
                }
                if (this.icon != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(14, this.icon);
                }
                if (this.color != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(15, this.color);
                }
                if (this.address != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(16, this.address);
                }
                if (this.phoneNumber != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(17, this.phoneNumber);
                }
                if (this.description != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(18, this.description);
                }
                if (this.sharedWithTeam != null) {
                    // sharedWithTeam is field 19, so a set value costs a two-byte tag plus one
                    // value byte, 3 in all.
                    size += CodedOutputByteBufferNano.computeBoolSize(19, this.sharedWithTeam);
                }
                if (this.readOnly != null) {
                    size += CodedOutputByteBufferNano.computeBoolSize(20, this.readOnly);
                }
                if (this.snoozeUntilTimestamp != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(21, this.snoozeUntilTimestamp);
                }
                if (this.groupId != null) {
                    // Field 22 has tag 22 * 8 + 2 = 178, which again needs two varint bytes.
                    size += CodedOutputByteBufferNano.computeStringSize(22, this.groupId);
                }
                return size;
            }

            /**
             * Emits the non-null fields in ascending field-number order with the same null checks
             * as computeSerializedSize(), so the size the enclosing SyncData used for its length
             * prefix matches the bytes written.
             */
            @Override
            public void writeTo(CodedOutputByteBufferNano output)
                    throws IOException {
                if (this.id != null) {
                    output.writeString(1, this.id);
                }
                if (this.userId != null) {
                    output.writeString(2, this.userId);
                }
                if (this.timestamp != null) {
                    output.writeString(3, this.timestamp);
                }
                if (this.deleted != null) {
                    output.writeBool(4, this.deleted);
                }
                if (this.syncMethod != null) {
                    output.writeString(5, this.syncMethod);
                }
                if (this.name != null) {
                    output.writeString(6, this.name);
                }
                if (this.type != null) {
                    output.writeString(7, this.type);
                }
                if (this.keywords != null) {
                    output.writeString(8, this.keywords);
                }
                if (this.location != null) {
                    output.writeBytes(9, this.location);
                }
                if (this.geometry != null) {
                    output.writeBytes(10, this.geometry);
                }
                if (this.geometryPointProperties != null) {
                    output.writeString(11, this.geometryPointProperties);
                }
                if (this.createdTimestamp != null) {
                    output.writeString(12, this.createdTimestamp);
                }
                if (this.modifiedTimestamp != null) {
                    output.writeString(13, this.modifiedTimestamp);
                }
                if (this.icon != null) {
                    output.writeString(14, this.icon);
                }
                if (this.color != null) {
                    output.writeString(15, this.color);
                }
                if (this.address != null) {
                    output.writeString(16, this.address);
                }
                if (this.phoneNumber != null) {
                    output.writeString(17, this.phoneNumber);
                }
                if (this.description != null) {
                    output.writeString(18, this.description);
                }
                if (this.sharedWithTeam != null) {
                    output.writeBool(19, this.sharedWithTeam);
                }
                if (this.readOnly != null) {
                    output.writeBool(20, this.readOnly);
                }
                if (this.snoozeUntilTimestamp != null) {
                    output.writeString(21, this.snoozeUntilTimestamp);
                }
                if (this.groupId != null) {
                    output.writeString(22, this.groupId);
                }
                super.writeTo(output);
            }

            /**
             * Reads fields until tag 0 and overwrites each recognized one; tags for fields 16 to
             * 22 are compared as their full values, 130 to 178.
             */
            @Override
            public Annotation mergeFrom(CodedInputByteBufferNano input)
                    throws IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        // Tag 10 is field 1 length-delimited; among fields 1 to 15, field 4 is the
                        // only one read with wire type 0, as tag 32.
                        case 10: {
                            this.id = input.readString();
                            break;
                        }
                        case 18: {
                            this.userId = input.readString();
                            break;
                        }
                        case 26: {
                            this.timestamp = input.readString();
                            break;
                        }
                        case 32: {
                            this.deleted = input.readBool();
                            break;
                        }
                        case 42: {
                            this.syncMethod = input.readString();
                            break;
                        }
                        case 50: {
                            this.name = input.readString();
                            break;
                        }
                        case 58: {
                            this.type = input.readString();
                            break;
                        }
                        case 66: {
                            this.keywords = input.readString();
                            break;
                        }
                        case 74: {
                            this.location = input.readBytes();
                            break;
                        }
                        case 82: {
                            this.geometry = input.readBytes();
                            break;
                        }
                        case 90: {
                            this.geometryPointProperties = input.readString();
                            break;
                        }
                        case 98: {
                            this.createdTimestamp = input.readString();
                            break;
                        }
                        case 106: {
                            this.modifiedTimestamp = input.readString();
                            break;
                        }
                        case 114: {
                            this.icon = input.readString();
                            break;
                        }
                        case 122: {
                            this.color = input.readString();
                            break;
                        }
                        // 130 is field 16 length-delimited (16 * 8 + 2).
                        case 130: {
                            this.address = input.readString();
                            break;
                        }
                        case 138: {
                            this.phoneNumber = input.readString();
                            break;
                        }
                        case 146: {
                            this.description = input.readString();
                            break;
                        }
                        // 152 is field 19 as a varint (19 * 8 + 0), the encoding bools use.
                        case 152: {
                            this.sharedWithTeam = input.readBool();
                            break;
                        }
                        // 160 is field 20 as a varint (20 * 8 + 0).
                        case 160: {
                            this.readOnly = input.readBool();
                            break;
                        }
                        // 170 is field 21 length-delimited (21 * 8 + 2).
                        case 170: {
                            this.snoozeUntilTimestamp = input.readString();
                            break;
                        }
                        // 178 is field 22 length-delimited (22 * 8 + 2).
                        case 178: {
                            this.groupId = input.readString();
                            break;
                        }
                        // Anything else, including a bool field sent length-delimited, is skipped
                        // and discarded; a false result stops parsing with the fields read so far.
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                    }
                }
            }

            /**
             * Decodes a whole byte array into a new Annotation, rejecting input whose reading
             * stops before tag 0.
             */
            public static Annotation parseFrom(byte[] data)
                    throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new Annotation(), data);
            }

            /**
             * Decodes into a new Annotation from the stream's current position up to its end or
             * active limit.
             */
            public static Annotation parseFrom(CodedInputByteBufferNano input)
                    throws IOException {
                return new Annotation().mergeFrom(input);
            }
        }

        /**
         * Protobuf type {@code SyncData.Group}
         */
        public static final class Group extends MessageNano {

            /**
             * Shared zero-length Group array, created on first use under the library-wide lock.
             */
            private static volatile Group[] _emptyArray;

            /**
             * Supplies the value SyncData.clear() assigns to groups, so a cleared container
             * allocates no array for it.
             */
            public static Group[] emptyArray() {
                // Lazily initializes the empty array
                if (_emptyArray == null) {
                    synchronized (
                            InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new Group[0];
                        }
                    }
                }
                return _emptyArray;
            }

            // optional string id = 1;
            /**
             * <pre>
             * Базовые данные
             * </pre>
             *
             * <code>optional string id = 1;</code>
             */
            public String id;

            // optional string userId = 2;
            /**
             * <code>optional string userId = 2;</code>
             */
            public String userId;

            // optional string timestamp = 3;
            /**
             * <code>optional string timestamp = 3;</code>
             */
            public String timestamp;

            // optional bool deleted = 4;
            /**
             * <code>optional bool deleted = 4;</code>
             */
            public Boolean deleted;

            // optional string syncMethod = 5;
            /**
             * <code>optional string syncMethod = 5;</code>
             */
            public String syncMethod;

            // optional string groupName = 6;
            /**
             * <pre>
             * Group settings
             * </pre>
             *
             * <code>optional string groupName = 6;</code>
             */
            public String groupName;

            // optional string groupDescription = 7;
            /**
             * <code>optional string groupDescription = 7;</code>
             */
            public String groupDescription;

            // optional string groupType = 8;
            /**
             * <code>optional string groupType = 8;</code>
             */
            public String groupType;

            // optional string createdTimestamp = 9;
            /**
             * <code>optional string createdTimestamp = 9;</code>
             */
            public String createdTimestamp;

            // optional string membershipStatus = 10;
            /**
             * <code>optional string membershipStatus = 10;</code>
             */
            public String membershipStatus;

            /**
             * Runs clear() so all ten fields start unset.
             */
            public Group() {
                clear();
            }

            /**
             * Nulls every field and marks the cached size stale; deleted is a boxed Boolean so an
             * unset flag and false stay distinct.
             */
            public Group clear() {
                id = null;
                userId = null;
                timestamp = null;
                deleted = null;
                syncMethod = null;
                groupName = null;
                groupDescription = null;
                groupType = null;
                createdTimestamp = null;
                membershipStatus = null;
                cachedSize = -1;
                return this;
            }

            @Override
            protected int computeSerializedSize() {
                // Adds tag, length and content for each non-null field; all ten field numbers are
                // below 16, so each tag is one byte. For example, groupName "team" costs 1 + 1 + 4
                // = 6 bytes.
                int size = super.computeSerializedSize();
                if (this.id != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(1, this.id);
                }
                if (this.userId != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(2, this.userId);
                }
                if (this.timestamp != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(3, this.timestamp);
                }
                if (this.deleted != null) {
                    size += CodedOutputByteBufferNano.computeBoolSize(4, this.deleted);
                }
                if (this.syncMethod != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(5, this.syncMethod);
                }
                if (this.groupName != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(6, this.groupName);
                }
                if (this.groupDescription != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(7, this.groupDescription);
                }
                if (this.groupType != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(8, this.groupType);
                }
                if (this.createdTimestamp != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(9, this.createdTimestamp);
                }
                if (this.membershipStatus != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(10, this.membershipStatus);
                }
                return size;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output)
                    throws IOException {
                // Emits the non-null fields in field-number order using the same null checks as
                // the size computation.
                if (this.id != null) {
                    output.writeString(1, this.id);
                }
                if (this.userId != null) {
                    output.writeString(2, this.userId);
                }
                if (this.timestamp != null) {
                    output.writeString(3, this.timestamp);
                }
                if (this.deleted != null) {
                    output.writeBool(4, this.deleted);
                }
                if (this.syncMethod != null) {
                    output.writeString(5, this.syncMethod);
                }
                if (this.groupName != null) {
                    output.writeString(6, this.groupName);
                }
                if (this.groupDescription != null) {
                    output.writeString(7, this.groupDescription);
                }
                if (this.groupType != null) {
                    output.writeString(8, this.groupType);
                }
                if (this.createdTimestamp != null) {
                    output.writeString(9, this.createdTimestamp);
                }
                if (this.membershipStatus != null) {
                    output.writeString(10, this.membershipStatus);
                }
                super.writeTo(output);
            }

            /**
             * Reads fields until tag 0, overwriting each recognized field so a repeated tag keeps
             * its last value; other tags are skipped and dropped.
             */
            @Override
            public Group mergeFrom(CodedInputByteBufferNano input)
                    throws IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        case 10: {
                            this.id = input.readString();
                            break;
                        }
                        case 18: {
                            this.userId = input.readString();
                            break;
                        }
                        case 26: {
                            this.timestamp = input.readString();
                            break;
                        }
                        // 32 is field 4 as a varint (4 * 8 + 0); every other recognized tag here
                        // is a length-delimited string.
                        case 32: {
                            this.deleted = input.readBool();
                            break;
                        }
                        case 42: {
                            this.syncMethod = input.readString();
                            break;
                        }
                        case 50: {
                            this.groupName = input.readString();
                            break;
                        }
                        case 58: {
                            this.groupDescription = input.readString();
                            break;
                        }
                        case 66: {
                            this.groupType = input.readString();
                            break;
                        }
                        case 74: {
                            this.createdTimestamp = input.readString();
                            break;
                        }
                        // 82 is field 10 length-delimited (10 * 8 + 2).
                        case 82: {
                            this.membershipStatus = input.readString();
                            break;
                        }
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                    }
                }
            }

            /**
             * Decodes a whole byte array into a new Group, rejecting input whose reading stops
             * before tag 0.
             */
            public static Group parseFrom(byte[] data)
                    throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new Group(), data);
            }

            /**
             * Decodes into a new Group from the stream's current position up to its end or active
             * limit.
             */
            public static Group parseFrom(CodedInputByteBufferNano input)
                    throws IOException {
                return new Group().mergeFrom(input);
            }
        }

        /**
         * Protobuf type {@code SyncData.KarttaselainCoreSetting}
         */
        public static final class KarttaselainCoreSetting extends MessageNano {

            /**
             * Shared zero-length array for this type, created on first use under the library-wide
             * lock.
             */
            private static volatile KarttaselainCoreSetting[] _emptyArray;

            /**
             * Supplies the value SyncData.clear() assigns to kscoresettings, so a cleared
             * container allocates no array for it.
             */
            public static KarttaselainCoreSetting[] emptyArray() {
                // Lazily initializes the empty array
                if (_emptyArray == null) {
                    synchronized (
                            InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new KarttaselainCoreSetting[0];
                        }
                    }
                }
                return _emptyArray;
            }

            // optional string key = 1;
            /**
             * <code>optional string key = 1;</code>
             */
            public String key;

            // optional string stringValue = 2;
            /**
             * <code>optional string stringValue = 2;</code>
             */
            public String stringValue;

            // optional int32 intValue = 3;
            /**
             * <code>optional int32 intValue = 3;</code>
             */
            public Integer intValue;

            // optional bool boolValue = 4;
            /**
             * <code>optional bool boolValue = 4;</code>
             */
            public Boolean boolValue;

            /**
             * Runs clear() so the key and all three value fields start unset.
             */
            public KarttaselainCoreSetting() {
                clear();
            }

            /**
             * Nulls the key and the three value fields. Nothing here ties the value fields
             * together, so a message may carry none, one or several of them at once.
             */
            public KarttaselainCoreSetting clear() {
                key = null;
                stringValue = null;
                intValue = null;
                boolValue = null;
                cachedSize = -1;
                return this;
            }

            @Override
            protected int computeSerializedSize() {
                // Counts each non-null field. intValue 5 costs 1 tag byte plus 1 value byte, and
                // boolValue costs 2 whether true or false.
                int size = super.computeSerializedSize();
                if (this.key != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(1, this.key);
                }
                if (this.stringValue != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(2, this.stringValue);
                }
                if (this.intValue != null) {
                    // int32 is a plain varint, so a negative intValue is sign-extended and costs
                    // ten value bytes plus the tag, 11 in all; -1 therefore takes 11 bytes while 1
                    // takes 2.
                    size += CodedOutputByteBufferNano.computeInt32Size(3, this.intValue);
                }
                if (this.boolValue != null) {
                    size += CodedOutputByteBufferNano.computeBoolSize(4, this.boolValue);
                }
                return size;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output)
                    throws IOException {
                // key is written first, but readers do not depend on that order: mergeFrom()
                // accepts these fields in any order.
                if (this.key != null) {
                    output.writeString(1, this.key);
                }
                if (this.stringValue != null) {
                    output.writeString(2, this.stringValue);
                }
                if (this.intValue != null) {
                    // Writes tag 24 (field 3, varint) and the value with the same sign extension
                    // counted in computeSerializedSize().
                    output.writeInt32(3, this.intValue);
                }
                if (this.boolValue != null) {
                    output.writeBool(4, this.boolValue);
                }
                super.writeTo(output);
            }

            @Override
            public KarttaselainCoreSetting mergeFrom(CodedInputByteBufferNano input)
                    throws IOException {
                // Reads fields until tag 0; each recognized tag overwrites its field, and others
                // are skipped and dropped.
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        case 10: {
                            this.key = input.readString();
                            break;
                        }
                        case 18: {
                            this.stringValue = input.readString();
                            break;
                        }
                        // 24 is field 3 as a varint (3 * 8 + 0); readInt32() keeps the low 32 bits
                        // of what it reads, so the ten-byte form of a negative value comes back as
                        // the same negative int.
                        case 24: {
                            this.intValue = input.readInt32();
                            break;
                        }
                        // 32 is field 4 as a varint (4 * 8 + 0); any nonzero varint reads as true.
                        case 32: {
                            this.boolValue = input.readBool();
                            break;
                        }
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                    }
                }
            }

            /**
             * Decodes a whole byte array into a new setting, rejecting input whose reading stops
             * before tag 0.
             */
            public static KarttaselainCoreSetting parseFrom(byte[] data)
                    throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new KarttaselainCoreSetting(), data);
            }

            /**
             * Decodes into a new setting from the stream's current position up to its end or
             * active limit.
             */
            public static KarttaselainCoreSetting parseFrom(CodedInputByteBufferNano input)
                    throws IOException {
                return new KarttaselainCoreSetting().mergeFrom(input);
            }
        }

    }
}

/*
 * Holds one chat message as a mutable record: ids, timestamps, sender and recipient, body,
 * delivery state, encryption data ids and attached files, plus nested enums that map stored
 * integers or strings back to constants. Every constructor reaches the full 25-argument
 * constructor, either directly or through the mask constructor, which swaps in a default for each
 * argument whose bit is set. The full constructor and the matching setters reject a null state,
 * type or files list, so those three fields are never null. Each enum's Companion searches
 * values() in order and falls back to a fixed constant instead of failing.
 */
package com.meltarix.portal.mobilemessenger.data;

import kotlin.collections.EmptyList;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Every one of the 25 fields has a setter, and hashCode reads all of them, so a message held as a
 * key in a hash-based collection must not be changed while it is stored there.
 */
public class ChatMessage {

    private Long id;
    private Long time;
    private Long serverTime;
    private Long properTime;
    private String from;
    private String message;
    /**
     * Never null: the full constructor, the constructors that pass it through checkArgument, and
     * setState all reject null, and hashCode and toString dereference it without a guard.
     */
    private ChatMessage.State state;
    /**
     * Never null, enforced the same way as state; note that the mask constructor defaults it to
     * UNKNOWN, while Type.fromInteger falls back to TEXT.
     */
    private ChatMessage.Type type;
    /**
     * Nullable; a message built through any constructor other than the full or mask one starts
     * with null here, not with FailureReason.UNKNOWN.
     */
    private ChatMessage.FailureReason failureReason;
    private String archiveId;
    private Long chatId;
    private String messageId;
    private Long encryptedDataId;
    private ChatMessage.FileMediaType fileMediaType;
    private Long fileMediaTypeEncryptedDataId;
    /**
     * Primitive, so it is false unless a constructor argument or setDeleted sets it; the mask
     * default for bit 0x8000 is also false.
     */
    private boolean isDeleted;
    private String realEmotionElementId;
    private Long encryptedRealEmotionDataId;
    private String mimeType;
    private Long mimeTypeEncryptedDataId;
    /**
     * Never null: the mask default is an empty list, and both the full constructor and setFiles
     * reject null. equals and hashCode include its contents; toString prints only its size.
     */
    private List<XFile> files;
    private String to;
    private String toResource;
    /**
     * Nullable, unlike state and type: the seven-argument constructor passes its chatType through
     * without a check, so toString guards it before calling name().
     */
    private ChatMessage.ChatType chatType;
    private String parsedGroupJid;

    public static final long DEFAULT_ID = -1L;
    public static final String DUMMY_MESSAGE_BODY = "DUMMY_MESSAGE_BODY";
    public static final String FILE_MESSAGE_BODY = "FILE_MESSAGE_BODY";
    public static final ChatMessage.Companion Companion = new ChatMessage.Companion(null);

    public final Long getId() {
        return this.id;
    }

    public final void setId(Long id) {
        this.id = id;
    }

    public final Long getTime() {
        return this.time;
    }

    public final void setTime(Long time) {
        this.time = time;
    }

    public final Long getServerTime() {
        return this.serverTime;
    }

    public final void setServerTime(Long serverTime) {
        this.serverTime = serverTime;
    }

    public final Long getProperTime() {
        return this.properTime;
    }

    public final void setProperTime(Long properTime) {
        this.properTime = properTime;
    }

    public final String getFrom() {
        return this.from;
    }

    public final void setFrom(String from) {
        this.from = from;
    }

    public final String getMessage() {
        return this.message;
    }

    public final void setMessage(String message) {
        this.message = message;
    }

    /**
     * Each constant carries an integer code, from -1 for FAILED up to 7 for RETRY; fromInteger
     * turns a code back into a constant and never returns null.
     */
    public enum State {
        FAILED(-1),
        UNKNOWN(0),
        SENDING(1),
        SENT(2),
        DELIVERED(3),
        DELIVERY_ACKNOWLEDGED(4),
        IN_PROGRESS(5),
        UPLOADING(6),
        RETRY(7);

        private final int value;
        public static final ChatMessage.State.Companion Companion = new ChatMessage.State.Companion(null);

        private State(int value) {
            this.value = value;
        }

        public final int getValue() {
            return this.value;
        }

        public static final ChatMessage.State fromInteger(int value) {
            return Companion.fromInteger(value);
        }

        public static final class Companion {
            private Companion() {
            }

            /**
             * Takes a marker argument, ignores it and delegates to the private constructor; the
             * static Companion field is created through it with null.
             */
            public Companion(DefaultConstructorMarker marker) {
                this();
            }

            /**
             * Walks values() in declaration order and returns the first constant whose code
             * matches. For example, fromInteger(-1) gives FAILED, fromInteger(2) gives SENT, and
             * fromInteger(8), which matches nothing, gives UNKNOWN.
             */
            public final ChatMessage.State fromInteger(int value) {
                ChatMessage.State[] states = ChatMessage.State.values();
                int index = 0;

                ChatMessage.State found;
                while(true) {
                    if(index < states.length) {
                        ChatMessage.State state = states[index];
                        if(state.getValue() != value) {
                            ++index;
                            continue;
                        }

                        found = state;
                        break;
                    }

                    // Reached only when the loop has run past the last constant without a match.
                    found = null;
                    break;
                }

                if(found == null) {
                    // The fallback for any code outside -1..7, so corrupt or newer stored values
                    // read as UNKNOWN rather than throwing.
                    found = ChatMessage.State.UNKNOWN;
                }

                return found;
            }
        }
    }

    /**
     * Codes run from 0 to 3; fromInteger maps a code back, with an unusual fallback described at
     * its default.
     */
    public enum Type {
        UNKNOWN(0),
        TEXT(1),
        FILE(2),
        ROOM_STATUS(3);

        private final int value;
        public static final ChatMessage.Type.Companion Companion = new ChatMessage.Type.Companion(null);

        private Type(int value) {
            this.value = value;
        }

        public final int getValue() {
            return this.value;
        }

        public static final ChatMessage.Type fromInteger(int value) {
            return Companion.fromInteger(value);
        }

        public static final class Companion {
            private Companion() {
            }

            public Companion(DefaultConstructorMarker marker) {
                this();
            }

            /**
             * Same linear search as State.fromInteger, but a miss does not yield UNKNOWN. For
             * example, fromInteger(0) gives UNKNOWN, fromInteger(2) gives FILE, and fromInteger(9)
             * gives TEXT.
             */
            public final ChatMessage.Type fromInteger(int value) {
                ChatMessage.Type[] types = ChatMessage.Type.values();
                int index = 0;

                ChatMessage.Type found;
                while(true) {
                    if(index < types.length) {
                        ChatMessage.Type type = types[index];
                        if(type.getValue() != value) {
                            ++index;
                            continue;
                        }

                        found = type;
                        break;
                    }

                    found = null;
                    break;
                }

                if(found == null) {
                    // An unmatched code becomes TEXT, not UNKNOWN, so callers cannot use UNKNOWN
                    // to detect an unrecognised stored type.
                    found = ChatMessage.Type.TEXT;
                }

                return found;
            }
        }
    }

    /**
     * Codes jump from 1 to 10, so any code from 2 to 9 matches no constant and fromInteger maps it
     * to UNKNOWN, just as it does for negative numbers.
     */
    public enum FailureReason {
        UNKNOWN(0),
        SENDING_FAILED(1),
        ENCRYPTION_BAD_KEY(10),
        ENCRYPTION_NO_MATCHING_KEY(11);

        private final int value;
        public static final ChatMessage.FailureReason.Companion Companion = new ChatMessage.FailureReason.Companion(null);

        private FailureReason(int value) {
            this.value = value;
        }

        public final int getValue() {
            return this.value;
        }

        public static final ChatMessage.FailureReason fromInteger(int value) {
            return Companion.fromInteger(value);
        }

        public static final class Companion {
            private Companion() {
            }

            public Companion(DefaultConstructorMarker marker) {
                this();
            }

            /**
             * Linear search as in State; for example, fromInteger(11) gives
             * ENCRYPTION_NO_MATCHING_KEY and fromInteger(5) gives UNKNOWN.
             */
            public final ChatMessage.FailureReason fromInteger(int value) {
                ChatMessage.FailureReason[] reasons = ChatMessage.FailureReason.values();
                int index = 0;

                ChatMessage.FailureReason found;
                while(true) {
                    if(index < reasons.length) {
                        ChatMessage.FailureReason reason = reasons[index];
                        if(reason.getValue() != value) {
                            ++index;
                            continue;
                        }

                        found = reason;
                        break;
                    }

                    found = null;
                    break;
                }

                if(found == null) {
                    found = ChatMessage.FailureReason.UNKNOWN;
                }

                return found;
            }
        }
    }

    public final ChatMessage.State getState() {
        return this.state;
    }

    public final void setState(ChatMessage.State state) {
        // Keeps the non-null rule for state after construction; passing null throws here instead
        // of failing later in hashCode or toString.
        Intrinsics.checkParameterIsNotNull(state, "<set-?>");
        this.state = state;
    }

    public final ChatMessage.Type getType() {
        return this.type;
    }

    public final void setType(ChatMessage.Type type) {
        Intrinsics.checkParameterIsNotNull(type, "<set-?>");
        this.type = type;
    }

    public final ChatMessage.FailureReason getFailureReason() {
        return this.failureReason;
    }

    public final void setFailureReason(ChatMessage.FailureReason failureReason) {
        // Accepts null, which is also what most constructors leave here.
        this.failureReason = failureReason;
    }

    public final String getArchiveId() {
        return this.archiveId;
    }

    public final void setArchiveId(String archiveId) {
        this.archiveId = archiveId;
    }

    public final Long getChatId() {
        return this.chatId;
    }

    public final void setChatId(Long chatId) {
        this.chatId = chatId;
    }

    public final String getMessageId() {
        return this.messageId;
    }

    public final void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public final Long getEncryptedDataId() {
        return this.encryptedDataId;
    }

    public final void setEncryptedDataId(Long encryptedDataId) {
        this.encryptedDataId = encryptedDataId;
    }

    /**
     * Judged only by whether encryptedDataId is set; the other encrypted-data ids on this message
     * play no part in the answer.
     */
    public final boolean isEncrypted() {
        return this.encryptedDataId != null;
    }

    public final ChatMessage.FileMediaType getFileMediaType() {
        return this.fileMediaType;
    }

    public final void setFileMediaType(ChatMessage.FileMediaType fileMediaType) {
        this.fileMediaType = fileMediaType;
    }

    public final Long getFileMediaTypeEncryptedDataId() {
        return this.fileMediaTypeEncryptedDataId;
    }

    public final void setFileMediaTypeEncryptedDataId(Long fileMediaTypeEncryptedDataId) {
        this.fileMediaTypeEncryptedDataId = fileMediaTypeEncryptedDataId;
    }

    public final boolean isDeleted() {
        return this.isDeleted;
    }

    public final void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public final String getRealEmotionElementId() {
        return this.realEmotionElementId;
    }

    public final void setRealEmotionElementId(String realEmotionElementId) {
        this.realEmotionElementId = realEmotionElementId;
    }

    public final Long getEncryptedRealEmotionDataId() {
        return this.encryptedRealEmotionDataId;
    }

    public final void setEncryptedRealEmotionDataId(Long encryptedRealEmotionDataId) {
        this.encryptedRealEmotionDataId = encryptedRealEmotionDataId;
    }

    public final String getMimeType() {
        return this.mimeType;
    }

    public final void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public final Long getMimeTypeEncryptedDataId() {
        return this.mimeTypeEncryptedDataId;
    }

    public final void setMimeTypeEncryptedDataId(Long mimeTypeEncryptedDataId) {
        this.mimeTypeEncryptedDataId = mimeTypeEncryptedDataId;
    }

    /**
     * Each constant has both an integer code and a lowercase string form, and each form has its
     * own lookup that falls back to UNKNOWN.
     */
    public enum FileMediaType {
        UNKNOWN(0, "unknown"),
        IMAGE(1, "image"),
        VIDEO(2, "video");

        private final int value;
        private final String string;
        public static final ChatMessage.FileMediaType.Companion Companion = new ChatMessage.FileMediaType.Companion(null);

        private FileMediaType(int value, String string) {
            Intrinsics.checkParameterIsNotNull(string, "string");
            this.value = value;
            this.string = string;
        }

        public final String getString() {
            return this.string;
        }

        public final int getValue() {
            return this.value;
        }

        public static final ChatMessage.FileMediaType fromInteger(Integer value) {
            return Companion.fromInteger(value);
        }

        public static final ChatMessage.FileMediaType fromString(String string) {
            return Companion.fromString(string);
        }

        public static final class Companion {
            private Companion() {
            }

            public Companion(DefaultConstructorMarker marker) {
                this();
            }

            /**
             * Takes a boxed Integer so that a null code can be looked up: null fails the match
             * test for every constant and ends as UNKNOWN. For example, fromInteger(1) gives IMAGE
             * and fromInteger(7) gives UNKNOWN.
             */
            public final ChatMessage.FileMediaType fromInteger(Integer value) {
                ChatMessage.FileMediaType[] types = ChatMessage.FileMediaType.values();
                int index = 0;

                ChatMessage.FileMediaType found;
                while(true) {
                    if(index < types.length) {
                        ChatMessage.FileMediaType type = types[index];
                        // Tests value for null before unboxing, which keeps intValue() from
                        // throwing on a null code.
                        if(value == null || type.getValue() != value.intValue()) {
                            ++index;
                            continue;
                        }

                        found = type;
                        break;
                    }

                    found = null;
                    break;
                }

                if(found == null) {
                    found = ChatMessage.FileMediaType.UNKNOWN;
                }

                return found;
            }

            /**
             * Matches the exact lowercase string, so fromString("image") gives IMAGE while
             * fromString("IMAGE") or null gives UNKNOWN.
             */
            public final ChatMessage.FileMediaType fromString(String string) {
                ChatMessage.FileMediaType[] types = ChatMessage.FileMediaType.values();
                int index = 0;

                ChatMessage.FileMediaType found;
                while(true) {
                    if(index < types.length) {
                        ChatMessage.FileMediaType type = types[index];
                        // Intrinsics.areEqual is a null-safe equals, so a null argument simply
                        // matches no constant.
                        if(!Intrinsics.areEqual(type.getString(), string)) {
                            ++index;
                            continue;
                        }

                        found = type;
                        break;
                    }

                    found = null;
                    break;
                }

                if(found == null) {
                    found = ChatMessage.FileMediaType.UNKNOWN;
                }

                return found;
            }
        }
    }

    /**
     * Each constant's string is identical to its name; fromString compares case-sensitively and
     * maps anything else to UNKNOWN.
     */
    public enum ChatType {
        UNKNOWN("UNKNOWN"),
        USER("USER"),
        GROUP("GROUP");

        private final String string;
        public static final ChatMessage.ChatType.Companion Companion = new ChatMessage.ChatType.Companion(null);

        private ChatType(String string) {
            Intrinsics.checkParameterIsNotNull(string, "string");
            this.string = string;
        }

        public final String getString() {
            return this.string;
        }

        public static final ChatMessage.ChatType fromString(String string) {
            return Companion.fromString(string);
        }

        public static final class Companion {
            private Companion() {
            }

            public Companion(DefaultConstructorMarker marker) {
                this();
            }

            public final ChatMessage.ChatType fromString(String x) {
                // Unlike FileMediaType.fromString, this rejects null with an exception instead of
                // returning UNKNOWN.
                Intrinsics.checkParameterIsNotNull(x, "x");
                ChatMessage.ChatType[] types = ChatMessage.ChatType.values();
                int index = 0;

                ChatMessage.ChatType found;
                while(true) {
                    if(index < types.length) {
                        ChatMessage.ChatType type = types[index];
                        if(!Intrinsics.areEqual(type.getString(), x)) {
                            ++index;
                            continue;
                        }

                        found = type;
                        break;
                    }

                    found = null;
                    break;
                }

                if(found == null) {
                    found = ChatMessage.ChatType.UNKNOWN;
                }

                return found;
            }
        }
    }

    public final List<XFile> getFiles() {
        return this.files;
    }

    public final void setFiles(List<XFile> files) {
        // Keeps the non-null rule for files, which filesUploaded, findFileType, hashCode and
        // toString rely on.
        Intrinsics.checkParameterIsNotNull(files, "<set-?>");
        this.files = files;
    }

    /**
     * Shallow: the new message gets the same files list object, so adding to or removing from that
     * list is seen by both copies. The copy passes through the full constructor, so it is subject
     * to the same null checks.
     */
    public final ChatMessage copy() {
        return new ChatMessage(this.id, this.time, this.serverTime, this.properTime, this.from, this.message, this.state, this.type, this.failureReason, this.archiveId, this.chatId, this.messageId, this.encryptedDataId, this.fileMediaType, this.fileMediaTypeEncryptedDataId, this.isDeleted, this.realEmotionElementId, this.encryptedRealEmotionDataId, this.mimeType, this.mimeTypeEncryptedDataId, this.files, this.to, this.toResource, this.chatType, this.parsedGroupJid);
    }

    /**
     * Returns false as soon as any attached file reports that it still needs uploading, and true
     * otherwise, including when no files are attached.
     */
    public final boolean filesUploaded() {
        Iterable<XFile> files = this.files;
        // An empty collection skips the loop and falls through to true.
        if(!(files instanceof Collection) || !((Collection) files).isEmpty()) {
            for(XFile file : files) {
                if(file.toUpload$messenger()) {
                    return false;
                }
            }
        }
        return true;
    }

    public final XFile getThumbnailFile() {
        // Returns the first attached file whose type is THUMBNAIL, or null if there is none.
        return this.findFileType(XFile.FileType.THUMBNAIL);
    }

    public final XFile getOriginalFile() {
        // Returns the first attached file whose type is ORIGINAL, or null if there is none.
        return this.findFileType(XFile.FileType.ORIGINAL);
    }

    public final String getTo() {
        return this.to;
    }

    public final void setTo(String to) {
        this.to = to;
    }

    /**
     * Picks the conversation partner's id. A set parsedGroupJid always wins; otherwise, if myJid
     * equals from, the message was sent by this user and to is returned. For example, with myJid
     * "a", from "a" and to "b" the result is "b", and with from "b" it is also "b". The result may
     * be null when the chosen field is unset.
     */
    public final String getChatName(String myJid) {
        Intrinsics.checkParameterIsNotNull(myJid, "myJid");
        if(this.parsedGroupJid != null) {
            return this.parsedGroupJid;
        }
        if(Intrinsics.areEqual(myJid, this.from)) {
            return this.to;
        }
        return this.from;
    }

    public final String getToResource() {
        return this.toResource;
    }

    public final void setToResource(String toResource) {
        this.toResource = toResource;
    }

    public final ChatMessage.ChatType getChatType() {
        return this.chatType;
    }

    public final void setChatType(ChatMessage.ChatType chatType) {
        this.chatType = chatType;
    }

    public final String getParsedGroupJid() {
        return this.parsedGroupJid;
    }

    public final void setParsedGroupJid(String parsedGroupJid) {
        this.parsedGroupJid = parsedGroupJid;
    }

    /**
     * Linear scan that returns the first file with the given type; later files of the same type
     * are never returned, and null means no match.
     */
    private final XFile findFileType(XFile.FileType type) {
        Iterator iterator = (this.files).iterator();
        while(iterator.hasNext()) {
            Object object = iterator.next();
            if(((XFile)object).getType() == type) {
                return (XFile)object;
            }
        }
        return null;
    }

    /**
     * The only constructor that assigns fields; every other constructor ends here, so its three
     * null checks hold for every instance.
     */
    public ChatMessage(Long id, Long time, Long serverTime, Long properTime, String from, String message, ChatMessage.State state, ChatMessage.Type type, ChatMessage.FailureReason failureReason, String archiveId, Long chatId, String messageId, Long encryptedDataId, ChatMessage.FileMediaType fileMediaType, Long fileMediaTypeEncryptedDataId, boolean isDeleted, String realEmotionElementId, Long encryptedRealEmotionDataId, String mimeType, Long mimeTypeEncryptedDataId, List<XFile> files, String to, String toResource, ChatMessage.ChatType chatType, String parsedGroupJid) {
        Intrinsics.checkParameterIsNotNull(state, "state");
        Intrinsics.checkParameterIsNotNull(type, "type");
        Intrinsics.checkParameterIsNotNull(files, "files");
        this.id = id;
        this.time = time;
        this.serverTime = serverTime;
        this.properTime = properTime;
        this.from = from;
        this.message = message;
        this.state = state;
        this.type = type;
        this.failureReason = failureReason;
        this.archiveId = archiveId;
        this.chatId = chatId;
        this.messageId = messageId;
        this.encryptedDataId = encryptedDataId;
        this.fileMediaType = fileMediaType;
        this.fileMediaTypeEncryptedDataId = fileMediaTypeEncryptedDataId;
        this.isDeleted = isDeleted;
        this.realEmotionElementId = realEmotionElementId;
        this.encryptedRealEmotionDataId = encryptedRealEmotionDataId;
        this.mimeType = mimeType;
        this.mimeTypeEncryptedDataId = mimeTypeEncryptedDataId;
        this.files = files;
        this.to = to;
        this.toResource = toResource;
        this.chatType = chatType;
        this.parsedGroupJid = parsedGroupJid;
    }

    // Each set bit in mask replaces the matching argument with its default value.
    public ChatMessage(Long id, Long time, Long serverTime, Long properTime, String from, String message, ChatMessage.State state, ChatMessage.Type type, ChatMessage.FailureReason failureReason, String archiveId, Long chatId, String messageId, Long encryptedDataId, ChatMessage.FileMediaType fileMediaType, Long fileMediaTypeEncryptedDataId, boolean isDeleted, String realEmotionElementId, Long encryptedRealEmotionDataId, String mimeType, Long mimeTypeEncryptedDataId, List files, String to, String toResource, ChatMessage.ChatType chatType, String parsedGroupJid, int mask, DefaultConstructorMarker marker) {
        // Bit n, counting from bit 0 for id up to bit 24 for parsedGroupJid, selects parameter n.
        // A default is null for most fields, false for isDeleted, UNKNOWN for state, type and
        // chatType, and an empty list for files. Those non-null defaults let the convenience
        // constructors pass null for state, type and files without tripping the checks in the full
        // constructor.
        this((mask & 1) != 0 ? null : id, (mask & 2) != 0 ? null : time, (mask & 4) != 0 ? null : serverTime, (mask & 8) != 0 ? null : properTime,
                (mask & 0x10) != 0 ? null : from, (mask & 0x20) != 0 ? null : message, (mask & 0x40) != 0 ? ChatMessage.State.UNKNOWN : state,
                (mask & 0x80) != 0 ? ChatMessage.Type.UNKNOWN : type, (mask & 0x100) != 0 ? null : failureReason, (mask & 0x200) != 0 ? null : archiveId,
                (mask & 0x400) != 0 ? null : chatId, (mask & 0x800) != 0 ? null : messageId, (mask & 0x1000) != 0 ? null : encryptedDataId,
                (mask & 0x2000) != 0 ? null : fileMediaType, (mask & 0x4000) != 0 ? null : fileMediaTypeEncryptedDataId, (mask & 0x8000) != 0 ? false : isDeleted,
                (mask & 0x10000) != 0 ? null : realEmotionElementId, (mask & 0x20000) != 0 ? null : encryptedRealEmotionDataId, (mask & 0x40000) != 0 ? null : mimeType,
                (mask & 0x80000) != 0 ? null : mimeTypeEncryptedDataId, (mask & 0x100000) != 0 ? (List)EmptyList.INSTANCE : files,
                (mask & 0x200000) != 0 ? null : to, (mask & 0x400000) != 0 ? null : toResource,
                (mask & 0x800000) != 0 ? ChatMessage.ChatType.UNKNOWN : chatType, (mask & 0x1000000) != 0 ? null : parsedGroupJid);
    }

    public ChatMessage(Long id, Long time, Long serverTime, Long properTime, String from, String message, ChatMessage.State messageState, ChatMessage.Type messageType, String archiveId, Long chatId, String messageId, Long encryptedRealEmotionDataId, boolean isDeleted) {
        // Mask 33386752 sets bit 8 (failureReason), bits 12-14, 16 and 18-24, so files becomes an
        // empty list, chatType becomes UNKNOWN and the other unpassed fields become null. The kept
        // arguments are ids, times, from, message, state, type, archiveId, chatId, messageId,
        // isDeleted and encryptedRealEmotionDataId. State and type are null-checked here, before
        // delegation.
        this(id, time, serverTime, properTime, from, message, checkArgument(messageState, "messageState"), checkArgument(messageType, "messageType"), (ChatMessage.FailureReason)null, archiveId, chatId, messageId, (Long)null, (ChatMessage.FileMediaType)null, (Long)null, isDeleted, (String)null, encryptedRealEmotionDataId, (String)null, (Long)null, (List)null, (String)null, (String)null, (ChatMessage.ChatType)null, (String)null, 33386752, (DefaultConstructorMarker)null);
    }

    public ChatMessage(String messageId, String from, String to, String message, ChatMessage.State messageState, ChatMessage.Type messageType, ChatMessage.ChatType chatType) {
        // Mask 23066383 clears only the bits for from, message, state, type, messageId, to and
        // chatType. Every other field takes its default: files becomes an empty list and isDeleted
        // false. Because chatType's bit is clear, a null chatType is kept as null rather than
        // replaced by UNKNOWN.
        this((Long)null, (Long)null, (Long)null, (Long)null, from, message, checkArgument(messageState, "messageState"), checkArgument(messageType, "messageType"), (ChatMessage.FailureReason)null, (String)null, (Long)null, messageId, (Long)null, (ChatMessage.FileMediaType)null, (Long)null, false, (String)null, (Long)null, (String)null, (Long)null, (List)null, to, (String)null, chatType, (String)null, 23066383, (DefaultConstructorMarker)null);
    }

    public ChatMessage(Long id, Long time, Long serverTime, Long properTime, String from, String message, ChatMessage.State state, ChatMessage.Type type, ChatMessage.FailureReason failureReason, String archiveId, Long chatId, String messageId, Long encryptedDataId, ChatMessage.FileMediaType fileMediaType, Long fileMediaTypeEncryptedDataId, boolean isDeleted, String realEmotionElementId, Long encryptedRealEmotionDataId, String mimeType, Long mimeTypeEncryptedDataId) {
        // Mask 32505856 sets only bits 20-24, so the twenty passed fields are kept, files becomes
        // an empty list, chatType becomes UNKNOWN, and to, toResource and parsedGroupJid become
        // null.
        this(id, time, serverTime, properTime, from, message, checkArgument(state, "state"), checkArgument(type, "type"), failureReason, archiveId, chatId, messageId, encryptedDataId, fileMediaType, fileMediaTypeEncryptedDataId, isDeleted, realEmotionElementId, encryptedRealEmotionDataId, mimeType, mimeTypeEncryptedDataId, (List)null, (String)null, (String)null, (ChatMessage.ChatType)null, (String)null, 32505856, (DefaultConstructorMarker)null);
    }

    public ChatMessage(long id) {
        // Mask 33554430 is all 25 bits except bit 0, so only id is kept. The primitive long is
        // boxed, state and type become UNKNOWN, files becomes an empty list and chatType becomes
        // UNKNOWN.
        this(id, (Long)null, (Long)null, (Long)null, (String)null, (String)null, (ChatMessage.State)null, (ChatMessage.Type)null, (ChatMessage.FailureReason)null, (String)null, (Long)null, (String)null, (Long)null, (ChatMessage.FileMediaType)null, (Long)null, false, (String)null, (Long)null, (String)null, (Long)null, (List)null, (String)null, (String)null, (ChatMessage.ChatType)null, (String)null, 33554430, (DefaultConstructorMarker)null);
    }

    public ChatMessage() {
        // Mask 33554431 is 2^25 - 1, all 25 bits, so every field takes its default and the nulls
        // passed for state, type and files never reach the null checks.
        this((Long)null, (Long)null, (Long)null, (Long)null, (String)null, (String)null, (ChatMessage.State)null, (ChatMessage.Type)null, (ChatMessage.FailureReason)null, (String)null, (Long)null, (String)null, (Long)null, (ChatMessage.FileMediaType)null, (Long)null, false, (String)null, (Long)null, (String)null, (Long)null, (List)null, (String)null, (String)null, (ChatMessage.ChatType)null, (String)null, 33554431, (DefaultConstructorMarker)null);
    }

    // Null-checks a constructor argument before it is passed on to another constructor.
    private static <T> T checkArgument(T value, String name) {
        Intrinsics.checkParameterIsNotNull(value, name);
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if(this != o) {
            if(o != null) {
                // Compares exact runtime classes, so an instance of a subclass is never equal to a
                // plain ChatMessage even when every field matches.
                if(Intrinsics.areEqual(o.getClass(), this.getClass())) {
                    // Checks fields in declaration order and stops at the first difference; boxed
                    // numbers and strings use null-safe equals, so two nulls count as equal.
                    if(!Intrinsics.areEqual(this.id, ((ChatMessage)o).id)) {
                        return false;
                    } else if(!Intrinsics.areEqual(this.time, ((ChatMessage)o).time)) {
                        return false;
                    } else if(!Intrinsics.areEqual(this.serverTime, ((ChatMessage)o).serverTime)) {
                        return false;
                    } else if(!Intrinsics.areEqual(this.properTime, ((ChatMessage)o).properTime)) {
                        return false;
                    } else if(!Intrinsics.areEqual(this.from, ((ChatMessage)o).from)) {
                        return false;
                    } else if(!Intrinsics.areEqual(this.message, ((ChatMessage)o).message)) {
                        return false;
                    } else if(this.state != ((ChatMessage)o).state) {
                        return false;
                    } else if(this.type != ((ChatMessage)o).type) {
                        return false;
                    } else if(this.failureReason != ((ChatMessage)o).failureReason) {
                        return false;
                    } else if(!Intrinsics.areEqual(this.archiveId, ((ChatMessage)o).archiveId)) {
                        return false;
                    } else if(!Intrinsics.areEqual(this.chatId, ((ChatMessage)o).chatId)) {
                        return false;
                    } else if(!Intrinsics.areEqual(this.messageId, ((ChatMessage)o).messageId)) {
                        return false;
                    } else if(!Intrinsics.areEqual(this.encryptedDataId, ((ChatMessage)o).encryptedDataId)) {
                        return false;
                    } else if(this.fileMediaType != ((ChatMessage)o).fileMediaType) {
                        return false;
                    } else if(!Intrinsics.areEqual(this.fileMediaTypeEncryptedDataId, ((ChatMessage)o).fileMediaTypeEncryptedDataId)) {
                        return false;
                    } else if(this.isDeleted != ((ChatMessage)o).isDeleted) {
                        return false;
                    } else if(!Intrinsics.areEqual(this.realEmotionElementId, ((ChatMessage)o).realEmotionElementId)) {
                        return false;
                    } else if(!Intrinsics.areEqual(this.encryptedRealEmotionDataId, ((ChatMessage)o).encryptedRealEmotionDataId)) {
                        return false;
                    } else if(!Intrinsics.areEqual(this.mimeType, ((ChatMessage)o).mimeType)) {
                        return false;
                    } else if(!Intrinsics.areEqual(this.mimeTypeEncryptedDataId, ((ChatMessage)o).mimeTypeEncryptedDataId)) {
                        return false;
                    } else if(!Intrinsics.areEqual(this.files, ((ChatMessage)o).files)) {
                        return false;
                    } else if(!Intrinsics.areEqual(this.to, ((ChatMessage)o).to)) {
                        return false;
                    } else if(!Intrinsics.areEqual(this.toResource, ((ChatMessage)o).toResource)) {
                        return false;
                    } else if(this.chatType != ((ChatMessage)o).chatType) {
                        return false;
                    } else if(!Intrinsics.areEqual(this.parsedGroupJid, ((ChatMessage)o).parsedGroupJid)) {
                        return false;
                    } else {
                        return true;
                    }
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // Uses the usual multiply-by-31 scheme over all 25 fields in declaration order, with 0 for
        // each null, so equal messages hash equally. Enum hash codes are identity-based, so the
        // value can differ between runs of the program and should not be stored.
        int result = this.id != null ? this.id.hashCode() : 0;
        result = result * 31 + (this.time != null ? this.time.hashCode() : 0);
        result = result * 31 + (this.serverTime != null ? this.serverTime.hashCode() : 0);
        result = result * 31 + (this.properTime != null ? this.properTime.hashCode() : 0);
        result = result * 31 + (this.from != null ? this.from.hashCode() : 0);
        result = result * 31 + (this.message != null ? this.message.hashCode() : 0);
        // No null guard here or for type and files, relying on the constructor and setter checks
        // that keep those fields non-null.
        result = result * 31 + this.state.hashCode();
        result = result * 31 + this.type.hashCode();
        result = result * 31 + (this.failureReason != null ? this.failureReason.hashCode() : 0);
        result = result * 31 + (this.archiveId != null ? this.archiveId.hashCode() : 0);
        result = result * 31 + (this.chatId != null ? this.chatId.hashCode() : 0);
        result = result * 31 + (this.messageId != null ? this.messageId.hashCode() : 0);
        result = result * 31 + (this.encryptedDataId != null ? this.encryptedDataId.hashCode() : 0);
        result = result * 31 + (this.fileMediaType != null ? this.fileMediaType.hashCode() : 0);
        result = result * 31 + (this.fileMediaTypeEncryptedDataId != null ? this.fileMediaTypeEncryptedDataId.hashCode() : 0);
        // Boxes the primitive flag and uses Boolean's hash.
        result = result * 31 + Boolean.valueOf(this.isDeleted).hashCode();
        result = result * 31 + (this.realEmotionElementId != null ? this.realEmotionElementId.hashCode() : 0);
        result = result * 31 + (this.encryptedRealEmotionDataId != null ? this.encryptedRealEmotionDataId.hashCode() : 0);
        result = result * 31 + (this.mimeType != null ? this.mimeType.hashCode() : 0);
        result = result * 31 + (this.mimeTypeEncryptedDataId != null ? this.mimeTypeEncryptedDataId.hashCode() : 0);
        result = result * 31 + this.files.hashCode();
        result = result * 31 + (this.to != null ? this.to.hashCode() : 0);
        result = result * 31 + (this.toResource != null ? this.toResource.hashCode() : 0);
        result = result * 31 + (this.chatType != null ? this.chatType.hashCode() : 0);
        return result * 31 + (this.parsedGroupJid != null ? this.parsedGroupJid.hashCode() : 0);
    }

    @Override
    public String toString() {
        // Appends every field as a label and value; state and type go through name(), which relies
        // on their non-null rule, while failureReason and fileMediaType go through append and
        // print "null" when unset.
        StringBuilder builder = (new StringBuilder(" id: ")).append(this.id).append(" time: ").append(this.time).append(" serverTime: ").append(this.serverTime).append(" properTime: ").append(this.properTime).append(" from: ").append(this.from).append(" message: ").append(this.message).append(" state: ").append(this.state.name()).append(" type: ").append(this.type.name()).append(" failureReason: ").append(this.failureReason).append(" archiveId: ").append(this.archiveId).append(" chatId: ").append(this.chatId).append(" messageId: ").append(this.messageId).append(" encryptedDataId: ").append(this.encryptedDataId).append(" fileMediaType: ").append(this.fileMediaType).append(" fileMediaTypeEncryptedDataId: ").append(this.fileMediaTypeEncryptedDataId).append(" isDeleted: ").append(this.isDeleted).append(" realEmotionElementId: ").append(this.realEmotionElementId).append(" encryptedRealEmotionDataId: ").append(this.encryptedRealEmotionDataId).append(" mimeType: ").append(this.mimeType).append(" mimeTypeEncryptedDataId: ").append(this.mimeTypeEncryptedDataId).append(" files: ").append(this.files.size()).append(" to: ").append(this.to).append(" toResource: ").append(this.toResource).append(" chatType: ");
        // chatType is nullable, so it is read once into a local and guarded before name() is
        // called, printing "null" when unset.
        ChatMessage.ChatType chatType = this.chatType;
        return builder.append(chatType != null ? chatType.name() : null).append(" parsedGroupJid: ").append(this.parsedGroupJid).toString();
    }

    /**
     * Has no members of its own; the static Companion field on the outer class is its single
     * instance.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

}

/*
 * Holds the record for one file attached to a message, with its upload, encryption, size, chunking
 * and MIME details, as a mutable data class. Encrypted upload data is judged complete only when
 * the file path, IV, MAC and encrypted file type are all set, and clearing it resets those four
 * together. A file still needs upload while its reference or store id is missing. Equality and
 * hashing compare the byte arrays by content. A nested enum maps file kinds to and from integer
 * and string codes.
 */
package com.meltarix.portal.mobilemessenger.data

import com.meltarix.portal.mobilemessenger.mime.MediaMimeTypes
import com.meltarix.portal.mobilemessenger.protocol.xmpp.encryption.payload.EncryptedPayload as EncryptedFileType
import com.meltarix.portal.mobilemessenger.protocol.xmpp.encryption.payload.EncryptedPayload as EncryptedMimeType
import java.io.File
import java.net.URL
import java.util.Arrays

data class XFile @JvmOverloads constructor(
    var id: Long?,
    var messageId: Long = DEFAULT_ID,
    var fileId: String? = null,
    var uploadUrl: String? = null,
    var localFile: String? = null,
    var encryptedUploadFile: String? = null,
    var encryptedUploadFileIv: ByteArray? = null,
    var encryptedUploadFileMac: ByteArray? = null,
    var totalSizeEncrypted: Long? = null,
    var totalSizeDecrypted: Long? = null,
    var referenceId: String? = null,
    var storeId: String? = null,
    var type: FileType = FileType.UNKNOWN,
    var typeEncryptedDataId: Long? = null,
    var chunkSize: Long? = null,
    var uploadedChunks: Int? = 0,
    var keyblockId: ByteArray? = null,
    var dateStored: Long? = null,
    var mimeType: String? = MediaMimeTypes.octetStreamMime,
    var mimeTypeEncryptedDataId: Long? = null,
    var encryptedFileType: EncryptedFileType? = null,
    var encryptedMimeType: EncryptedMimeType? = null,
    var downloadUrl: URL? = null,
    var chunked: Boolean = false
) {

    /**
     * The cast to Long? selects the primary constructor; a plain this(id) would resolve back to
     * this same constructor and recurse.
     */
    constructor(id: Long) : this(id as Long?)

    companion object {
        // Used as the messageId when none is passed in.
        const val DEFAULT_ID = -1L

        // Returns the first match in list order, or null for an empty list or when no entry has
        // that type.
        @JvmStatic
        fun findFileWithType(files: List<XFile>, fileType: FileType): XFile? =
            files.find { it.type == fileType }
    }

    /**
     * True if either id is null; only a file with both referenceId and storeId set counts as not
     * needing upload.
     */
    internal fun toUpload(): Boolean = (referenceId == null || storeId == null)

    /**
     * encryptedMimeType is left as it is; afterwards hasCompleteEncryptedUploadData returns false
     * because the other four fields are null.
     */
    fun clearEncryptedUploadData() {
        encryptedUploadFile = null
        encryptedUploadFileIv = null
        encryptedUploadFileMac = null
        encryptedFileType = null
    }

    fun hasCompleteEncryptedUploadData(): Boolean =
        encryptedUploadFile != null &&
                encryptedUploadFileIv != null &&
                encryptedUploadFileMac != null &&
                encryptedFileType != null

    /**
     * Gives null when localFile is null or the path is not an existing regular file; a directory
     * at that path also gives null.
     */
    fun getLocalFileIfExists(): File? =
        localFile?.let { path ->
            File(path).let { file ->
                return@let if (file.isFile) file else null
            }
        }

    /**
     * A data class copy is shallow, so the IV, MAC and keyblockId arrays are shared, and changing
     * their contents changes both objects.
     */
    fun copyFully(): XFile = this.copy()

    // Byte arrays are compared and hashed by content.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing runtime classes also rejects null, since null?.javaClass is null.
        if (other?.javaClass != javaClass) return false

        other as XFile

        if (id != other.id) return false
        if (messageId != other.messageId) return false
        if (fileId != other.fileId) return false
        if (uploadUrl != other.uploadUrl) return false
        if (localFile != other.localFile) return false
        if (encryptedUploadFile != other.encryptedUploadFile) return false
        // Arrays.equals treats two null arrays as equal and one null against a non-null array as
        // unequal.
        if (!Arrays.equals(encryptedUploadFileIv, other.encryptedUploadFileIv)) return false
        if (!Arrays.equals(encryptedUploadFileMac, other.encryptedUploadFileMac)) return false
        if (totalSizeEncrypted != other.totalSizeEncrypted) return false
        if (totalSizeDecrypted != other.totalSizeDecrypted) return false
        if (referenceId != other.referenceId) return false
        if (storeId != other.storeId) return false
        if (type != other.type) return false
        if (typeEncryptedDataId != other.typeEncryptedDataId) return false
        if (chunkSize != other.chunkSize) return false
        if (uploadedChunks != other.uploadedChunks) return false
        if (!Arrays.equals(keyblockId, other.keyblockId)) return false
        if (dateStored != other.dateStored) return false
        if (mimeType != other.mimeType) return false
        if (mimeTypeEncryptedDataId != other.mimeTypeEncryptedDataId) return false
        if (encryptedFileType != other.encryptedFileType) return false
        if (encryptedMimeType != other.encryptedMimeType) return false
        if (downloadUrl != other.downloadUrl) return false
        return chunked == other.chunked
    }

    /**
     * Covers the same fields as equals, hashing the arrays by content, so objects that are equal
     * always get equal hashes.
     */
    override fun hashCode(): Int {
        var result = id?.hashCode() ?: 0
        result = 31 * result + messageId.hashCode()
        result = 31 * result + (fileId?.hashCode() ?: 0)
        result = 31 * result + (uploadUrl?.hashCode() ?: 0)
        result = 31 * result + (localFile?.hashCode() ?: 0)
        result = 31 * result + (encryptedUploadFile?.hashCode() ?: 0)
        result = 31 * result + (encryptedUploadFileIv?.let { Arrays.hashCode(it) } ?: 0)
        result = 31 * result + (encryptedUploadFileMac?.let { Arrays.hashCode(it) } ?: 0)
        result = 31 * result + (totalSizeEncrypted?.hashCode() ?: 0)
        result = 31 * result + (totalSizeDecrypted?.hashCode() ?: 0)
        result = 31 * result + (referenceId?.hashCode() ?: 0)
        result = 31 * result + (storeId?.hashCode() ?: 0)
        result = 31 * result + type.hashCode()
        result = 31 * result + (typeEncryptedDataId?.hashCode() ?: 0)
        result = 31 * result + (chunkSize?.hashCode() ?: 0)
        // The Int value serves as its own hash, and null counts as 0.
        result = 31 * result + (uploadedChunks ?: 0)
        result = 31 * result + (keyblockId?.let { Arrays.hashCode(it) } ?: 0)
        result = 31 * result + (dateStored?.hashCode() ?: 0)
        result = 31 * result + (mimeType?.hashCode() ?: 0)
        result = 31 * result + (mimeTypeEncryptedDataId?.hashCode() ?: 0)
        result = 31 * result + (encryptedFileType?.hashCode() ?: 0)
        result = 31 * result + (encryptedMimeType?.hashCode() ?: 0)
        result = 31 * result + (downloadUrl?.hashCode() ?: 0)
        result = 31 * result + chunked.hashCode()
        return result
    }

    /**
     * value and string are two separate codes for one kind; the from-functions below map each back
     * to the enum.
     */
    enum class FileType(val value: Int, val string: String) {
        UNKNOWN(0, "unknown"),
        THUMBNAIL(1, "thumbnail"),
        ORIGINAL(2, "original");

        companion object {
            @JvmStatic
            fun fromInteger(integer: Int?): FileType {
                for (type in values()) {
                    if (integer != null && type.value == integer) return type
                }
                return UNKNOWN
            }

            @JvmStatic
            fun fromString(string: String?): FileType {
                for (type in values()) {
                    if (type.string == string) return type
                }
                return UNKNOWN
            }
        }
    }
}

/*
 * Wraps a list of encrypted file records, plus optional encrypted meta and mime-type payloads,
 * into one Smack extension element that can be written as XML and parsed back. The constructor
 * rejects any file that lacks a store id, reference, IV, MAC or encrypted file type, so toXML can
 * dereference those fields. The nested provider walks the pull parser from the element's start tag
 * to its closing tag. It hands top-level children to EncryptedPayload.parse and each file child to
 * readFile. The key block travels as an attribute: the element keeps the raw string, while each
 * parsed XFile gets the Base64-decoded bytes.
 */
package com.meltarix.portal.mobilemessenger.encryption.payload

import com.meltarix.portal.mobilemessenger.data.XFile
import com.meltarix.portal.mobilemessenger.encoding.decodeBase64
import com.meltarix.portal.mobilemessenger.encoding.toBase64
import com.meltarix.portal.mobilemessenger.protocol.xmpp.appendElement
import com.meltarix.portal.mobilemessenger.protocol.xmpp.appendTextElement
import com.meltarix.portal.mobilemessenger.protocol.xmpp.buildXml
import com.meltarix.portal.mobilemessenger.protocol.xmpp.encryption.payload.EncryptedPayload
import com.meltarix.portal.mobilemessenger.protocol.xmpp.encryption.payload.EncryptedPayload as EncryptedMimeType
import com.meltarix.portal.mobilemessenger.protocol.xmpp.skipSubTree
import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.provider.ExtensionElementProvider
import org.xmlpull.v1.XmlPullParser
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.logging.Logger

/**
 * XML representation of an encrypted file transfer. The encrypted parts are kept as
 * [EncryptedPayload] and [EncryptedMimeType].
 */
internal class FileTransferElement(
    @JvmField val files: List<XFile>,
    @JvmField val meta: EncryptedPayload?,
    @JvmField val mimeType: EncryptedMimeType?,
    @JvmField val keyBlock: String) : ExtensionElement {

    /**
     * These are mutable, so reassigning them changes getElementName, getNamespace, the written tag
     * and the end tag the provider stops at.
     */
    companion object {
        @JvmField var NAMESPACE = "urn:1and1:xmpp:encrypted"
        @JvmField var ELEMENT_NAME = "filetransfer"
        private val LOG = Logger.getLogger("File")
    }

    /**
     * A parsed file missing any of these children makes the provider's final constructor call
     * throw IllegalArgumentException instead of returning a partial element. An empty files list
     * passes.
     */
    init {
        files.forEach { file ->
            if (file.storeId == null
                || file.referenceId == null
                || file.encryptedUploadFileIv == null
                || file.encryptedUploadFileMac == null
                || file.encryptedFileType == null) {
                throw IllegalArgumentException("File $file is not valid")
            }
        }
    }

    override fun getElementName() = ELEMENT_NAME

    override fun getNamespace() = NAMESPACE

    override fun toXML(): CharSequence {
        val text = buildXml {
            // The keyblock attribute is written as given, without Base64 decoding, and xmlns is
            // added as an ordinary attribute.
            appendElement(ELEMENT_NAME, mapOf("keyblock" to keyBlock, "xmlns" to NAMESPACE)) {
                // The meta and mime-type wrappers are always written, and they stay empty when
                // their payload is null.
                appendElement("meta") {
                    meta?.apply { appendTo(this@buildXml) }
                }
                appendElement("mime-type") {
                    mimeType?.appendTo(this)
                }
                files.forEach { f ->
                    appendElement("file") {
                        appendTextElement("store", f.storeId)
                        appendTextElement("fileref", f.referenceId)
                        // The non-null assertions on iv and mac hold because init has already
                        // rejected files without them.
                        appendTextElement("iv", f.encryptedUploadFileIv!!.toBase64())
                        appendTextElement("mac", f.encryptedUploadFileMac!!.toBase64())
                        // Per file, the mime-type wrapper is written only when an encrypted mime
                        // type exists, but the meta wrapper always is.
                        f.encryptedMimeType?.apply {
                            appendElement("mime-type") {
                                appendTo(this@buildXml)
                            }
                        }
                        appendElement("meta") {
                            f.encryptedFileType?.appendTo(this)
                        }
                    }
                }
            }
        }
        return text.toString()
    }

    override fun toString() = toXML().toString()

    class FileTransferProvider : ExtensionElementProvider<FileTransferElement>() {

        private val dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)

        // The 'Z' in the pattern is a quoted literal, not a zone field, so the formatter's zone
        // must be fixed to UTC here.
        init {
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        }

        override fun parse(parser: XmlPullParser, initialDepth: Int): FileTransferElement {
            val files = mutableListOf<XFile>()
            var event: Int = parser.eventType
            var meta: EncryptedPayload? = null
            var mimeType: EncryptedMimeType? = null
            // The attribute is read before the parser advances, so parse must be called while the
            // parser is positioned on the filetransfer start tag.
            val keyBlockStr = parser.getAttributeValue(null, "keyblock")
            val keyBlock = keyBlockStr.decodeBase64()
            // The end-tag check lowercases the parsed name, so it matches only if ELEMENT_NAME
            // itself is lowercase.
            while (event != XmlPullParser.END_DOCUMENT
                && !(event == XmlPullParser.END_TAG && ELEMENT_NAME == parser.name.lowercase(Locale.US))) {
                if (event == XmlPullParser.START_TAG) {
                    // Any meta or mime-type inside a file element is consumed by readFile before
                    // this loop sees it, so only top-level ones reach these branches. A repeated
                    // top-level one overwrites the earlier value.
                    when (parser.name.lowercase(Locale.US)) {
                        "meta" -> meta = EncryptedPayload.parse(parser, "meta")
                        "mime-type" -> mimeType = EncryptedMimeType.parse(parser, "mime-type")
                        "file" -> files.add(readFile(parser, event, keyBlock))
                        // The first event is the element's own start tag, so it is ignored here
                        // rather than skipped as an unknown subtree.
                        ELEMENT_NAME -> {}
                        else -> parser.skipSubTree()
                    }
                }
                event = parser.next()
            }
            return FileTransferElement(files, meta, mimeType, keyBlockStr)
        }

        // The caller passes the file start tag as event, so the loop begins there and runs until
        // the matching file end tag.
        private fun readFile(parser: XmlPullParser, event: Int, keyBlock: ByteArray): XFile {
            val file = XFile(-1)
            file.keyblockId = keyBlock
            var event1: Int = event
            while (event1 != XmlPullParser.END_DOCUMENT
                && !(event1 == XmlPullParser.END_TAG && "file" == parser.name.lowercase(
                    Locale.US))) {
                if (event1 == XmlPullParser.START_TAG) {
                    when (parser.name.lowercase(Locale.US)) {
                        "store" -> file.storeId = parser.nextText()
                        "fileref" -> file.referenceId = parser.nextText()
                        "iv" -> file.encryptedUploadFileIv = parser.nextText().decodeBase64()
                        "mac" -> file.encryptedUploadFileMac = parser.nextText().decodeBase64()
                        "mime-type" -> {
                            // Only when an encrypted mime type is present is the plain mimeType
                            // set to the generic octet-stream value. Otherwise the field keeps
                            // whatever XFile holds.
                            file.mimeType = "application/octet-stream"
                            file.encryptedMimeType = EncryptedMimeType.parse(parser, "mime-type")
                        }
                        "meta" -> {
                            // In the same way, type becomes UNKNOWN only when an encrypted meta
                            // child is present.
                            file.type = XFile.FileType.UNKNOWN
                            file.encryptedFileType =
                                EncryptedPayload.parse(parser, "meta")
                        }
                        "file" -> {}
                        else -> parser.skipSubTree()
                    }
                }
                // nextText leaves the parser on the child's end tag, so this next() moves past it
                // to the following sibling.
                event1 = parser.next()
            }
            return file
        }
    }
}

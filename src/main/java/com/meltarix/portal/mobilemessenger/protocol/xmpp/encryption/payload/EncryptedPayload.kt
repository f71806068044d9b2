/*
 * Carries an encrypted message's ciphertext, IV and MAC between XMPP XML and EncryptionResult.
 * parse reads them from base64 child elements, appendTo writes them back, and the conversion
 * methods map to and from EncryptionResult. Arrays are copied on entry and exit, and equals and
 * hashCode compare contents rather than identity.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp.encryption.payload

import com.meltarix.portal.mobilemessenger.encoding.decodeBase64
import com.meltarix.portal.mobilemessenger.protocol.xmpp.appendTextElement
import com.meltarix.portal.mobilemessenger.protocol.xmpp.buildXml
import com.meltarix.portal.mobilemessenger.protocol.xmpp.encryption.cipher.EncryptionResult
import com.meltarix.portal.mobilemessenger.protocol.xmpp.skipSubTree
import com.meltarix.portal.mobilemessenger.util.StringUtils

import org.jivesoftware.smack.util.XmlStringBuilder
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

import java.io.IOException
import java.util.Locale

class EncryptedPayload(
        encryptedData: ByteArray,
        iv: ByteArray,
        mac: ByteArray
) {
    /**
     * Copied at construction, and the getters return copies too, so no outside array can change
     * this payload's state.
     */
    private val encryptedData = encryptedData.copyOf()
    private val iv = iv.copyOf()
    private val mac = mac.copyOf()

    fun getEncryptedData() = encryptedData.copyOf()
    fun getIv() = iv.copyOf()
    fun getMac() = mac.copyOf()

    /**
     * Base64-encodes each array through the companion's StringUtils helper and appends the
     * elements in a fixed order: ciphertext2, iv2, mac2.
     */
    fun appendTo(xmlBuilder: XmlStringBuilder) {
        xmlBuilder.append(buildXml {
            appendTextElement("ciphertext2", encryptedData.toBase64())
            appendTextElement("iv2", iv.toBase64())
            appendTextElement("mac2", mac.toBase64())
        })
    }

    companion object {

        @Throws(IOException::class, XmlPullParserException::class)
        fun parse(parser: XmlPullParser, elementName: String): EncryptedPayload {
            // Any child that never appears leaves its value as an empty array rather than failing.
            var encryptedData = ByteArray(0)
            var mac = ByteArray(0)
            var iv = ByteArray(0)

            // The loop ends only at an END_TAG whose lowercased name equals elementName, so
            // elementName must be lower case to match; other end tags keep the loop going.
            var eventType = parser.nextTag()
            while (eventType != XmlPullParser.END_TAG
                    && eventType != XmlPullParser.END_DOCUMENT
                    || parser.name.toLowerCase(Locale.US) != elementName) {
                if (eventType == XmlPullParser.START_TAG) {
                    when (parser.name.toLowerCase(Locale.US)) {
                        "ciphertext2" -> {
                            // nextText consumes the text and its closing tag, so the following
                            // nextTag moves on to the next sibling.
                            encryptedData = parser.nextText().decodeBase64()
                        }
                        "iv2" -> {
                            iv = parser.nextText().decodeBase64()
                        }
                        "mac2" -> {
                            mac = parser.nextText().decodeBase64()
                        }
                        // also read as the IV
                        "vector2" -> {
                            // Whichever of iv2 or vector2 comes last sets the IV.
                            iv = parser.nextText().decodeBase64()
                        }
                        else -> {
                            parser.skipSubTree()
                        }
                    }
                }
                eventType = parser.nextTag()
            }

            return EncryptedPayload(encryptedData, iv, mac)
        }

        private fun ByteArray.toBase64(): String = StringUtils.toBase64(this)

        fun fromEncryptionResult(encryptionResult: EncryptionResult) = encryptionResult.let {
            EncryptedPayload(
                    encryptedData = it.encryptedData,
                    iv = it.iv,
                    mac = it.hmac
            )
        }
    }

    /**
     * Argument order is IV, ciphertext, MAC; the fourth argument is null.
     */
    fun toEncryptionResult() = EncryptionResult(getIv(), getEncryptedData(), getMac(), null)

    /**
     * Combines the content hashes with the 31 multiplier, so payloads with equal contents get
     * equal hashes, matching equals.
     */
    override fun hashCode() =
            (getEncryptedData().contentHashCode() * 31 + getIv().contentHashCode()) * 31 + getMac().contentHashCode()

    override fun equals(other: Any?) =
            when (other) {
                is EncryptedPayload -> this === other ||
                        encryptedData.contentEquals(other.encryptedData) &&
                        iv.contentEquals(other.iv) &&
                        mac.contentEquals(other.mac)
                else -> false
            }

}

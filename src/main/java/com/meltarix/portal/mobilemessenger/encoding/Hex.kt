package com.meltarix.portal.mobilemessenger.encoding

// Simple helpers to convert arrays of bytes to hexadecimal and base64 strings.

private val hexDigits = "0123456789ABCDEF".toCharArray()

/**
 * Each byte becomes two digits, high nibble first, so 0xAB gives "ab".
 */
fun ByteArray.toHex() =
        buildString {
            this@toHex.forEach { byte ->
                append(hexDigits[(byte.toInt() and 0xF0).ushr(4)])
                append(hexDigits[byte.toInt() and 0x0F])
            }
        }.toLowerCase()

fun ByteArray.toBase64(): String = org.greenrobot.essentials.Base64.encodeBytes(this)

fun String.decodeBase64(): ByteArray = Base64Kt.decodeBase64(this)

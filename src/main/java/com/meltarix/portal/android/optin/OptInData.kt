/*
 * Holds the content of an opt-in dialog, where each text is given either as a literal string or as
 * a resource id, and turns it into display text on request. Each getter prefers the literal string
 * and otherwise looks up the resource id in the supplied Resources. The link is built as an HTML
 * anchor and parsed into a Spanned so a TextView can show it as a link. The class is Parcelable,
 * so it can travel in fragment arguments, and its Parcel constructor must read fields in exactly
 * the order writeToParcel writes them.
 */
package com.meltarix.portal.android.optin

import android.content.res.Resources
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.text.Html
import android.text.Spanned
import androidx.annotation.DrawableRes

internal class OptInData(
    // titleRes xor title
    private val titleRes: Int,
    private val title: String?,

    // messageRes xor message
    private val messageRes: Int,
    private val message: String?,

    // additional informations
    @DrawableRes
    val iconRes: Int,
    private val linkTextRes: Int,
    private val linkText: String?,
    private val linkAddressRes: Int,
    private val linkAddress: String?,

    // check box
    private val checkBoxStringRes: Int,
    private val checkBoxString: String?,
    val checkBoxChecked: Boolean,

    // buttons
    private val positiveButtonStringRes: Int,
    private val positiveButtonString: String?,
    private val negativeButtonStringRes: Int,
    private val negativeButtonString: String?,

    // cancelable
    val cancelable: Boolean

) : Parcelable {
    /**
     * The literal title wins; otherwise titleRes is resolved, and with neither a literal nor a
     * Resources object it throws IllegalArgumentException.
     */
    internal fun getTitleText(resources: Resources? = null): String {
        return title ?: resources?.getString(titleRes)
        ?: throw IllegalArgumentException("The resource object was required but not given")
    }

    internal fun getMessageText(resources: Resources? = null): String {
        return message ?: resources?.getString(messageRes)
        ?: throw IllegalArgumentException("The resource object was required but not given")
    }

    @SuppressWarnings("deprecation")
    internal fun getLinkSpannedText(resources: Resources? = null): Spanned {
        // Text and address are resolved on their own, so a literal text can be paired with a
        // resource address; either missing without Resources throws.
        val testLinkText = linkText ?: resources?.getString(linkTextRes)
        ?: throw IllegalArgumentException("The resource object was required but not given")

        val testLinkAddress = linkAddress ?: resources?.getString(linkAddressRes)
        ?: throw IllegalArgumentException("The resource object was required but not given")

        val htmlText = "<a href=\"$testLinkAddress\">$testLinkText</a>"
        // From API 24 (N) the flagged overload is used with legacy mode; older devices only have
        // the single-argument form.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(htmlText)
        }
    }

    internal fun getCheckBoxText(resources: Resources? = null): String {
        return checkBoxString ?: resources?.getString(checkBoxStringRes)
        ?: throw IllegalArgumentException("The resource object was required but not given")
    }

    internal fun getPositiveButtonText(resources: Resources? = null): String {
        return positiveButtonString ?: resources?.getString(positiveButtonStringRes)
        ?: throw IllegalArgumentException("The resource object was required but not given")
    }

    internal fun getNegativeButtonText(resources: Resources? = null): String {
        return negativeButtonString ?: resources?.getString(negativeButtonStringRes)
        ?: throw IllegalArgumentException("The resource object was required but not given")
    }

    /**
     * True when a literal checkbox string exists, the box starts checked, or a resource id other
     * than -1 and the default checkbox string is set. For example, res -1, no literal and
     * unchecked gives false.
     */
    internal fun isCheckBoxSet(): Boolean {
        return (checkBoxString != null || checkBoxChecked
            || (checkBoxStringRes != -1 && checkBoxStringRes != R.string.default_opt_in_dialog_checkbox))
    }

    /**
     * Reads fields in the same order and types as writeToParcel; booleans come back as bytes,
     * where any nonzero byte means true.
     */
    @SuppressWarnings("Detekt.LongParameterList")
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString(),

        parcel.readInt(),
        parcel.readString(),

        parcel.readInt(),

        parcel.readInt(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),

        parcel.readInt(),
        parcel.readString(),
        parcel.readByte() != 0.toByte(),

        parcel.readInt(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),

        parcel.readByte() != 0.toByte()
    )

    /**
     * The write order here is the wire format the Parcel constructor depends on, so adding or
     * moving a field must change both together.
     */
    @Suppress("Detekt.SpreadOperator")
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(titleRes)
        parcel.writeString(title)

        parcel.writeInt(messageRes)
        parcel.writeString(message)

        parcel.writeInt(iconRes)

        parcel.writeInt(linkTextRes)
        parcel.writeString(linkText)
        parcel.writeInt(linkAddressRes)
        parcel.writeString(linkAddress)

        parcel.writeInt(checkBoxStringRes)
        parcel.writeString(checkBoxString)
        parcel.writeByte(if (checkBoxChecked) 1 else 0)

        parcel.writeInt(positiveButtonStringRes)
        parcel.writeString(positiveButtonString)
        parcel.writeInt(negativeButtonStringRes)
        parcel.writeString(negativeButtonString)

        parcel.writeByte(if (cancelable) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Parcelable requires this static CREATOR, which rebuilds instances through the Parcel
     * constructor.
     */
    companion object CREATOR : Parcelable.Creator<OptInData> {
        override fun createFromParcel(parcel: Parcel): OptInData {
            return OptInData(parcel)
        }

        override fun newArray(size: Int): Array<OptInData?> {
            return arrayOfNulls(size)
        }
    }
}

/*
 * Shows an opt-in popup as an AlertDialog built from an OptInData parcelable in the fragment
 * arguments, and reports what the user does to an OptInCallback taken from the host context.
 * onAttach has to run first to pick up the callback. onCreateDialog then fills a custom layout and
 * wires the buttons, link and check box, and onShow restyles the buttons once they exist. Every
 * report carries OptInMode.POPUP and is skipped when the host provides no callback.
 */
package com.meltarix.portal.android.optin

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.DialogFragment

open class OptInDialogFragment2 : DialogFragment(), DialogInterface.OnShowListener {
    /**
     * Set in onAttach only when the host implements OptInCallbackProvider, and null otherwise, so
     * every ?. call on it becomes a no-op.
     */
    private var listener: OptInCallback? = null
    /**
     * Kept as a field so the negative button reads the check state at click time instead of the
     * initial value from OptInData.
     */
    private var checkBox: CheckBox? = null

    final override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OptInCallbackProvider) {
            listener = (context as OptInCallbackProvider).getCallback()
        }
    }

    final override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Needs arguments that hold an OptInData under this key. checkNotNull throws
        // IllegalStateException when there are no arguments, and the cast to non-null OptInData
        // throws when the entry is missing or has another type.
        val data = checkNotNull(arguments).getParcelable<Parcelable>("KEY_OPT_IN_DATA_PARCELABLE") as OptInData

        val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        val view = inflater!!.inflate(R.layout.popup_dialog, null)

        val titleTextView = view.findViewById<View>(R.id.optInTitleTextView) as TextView
        titleTextView.text = data.getTitleText(resources)

        val descriptionTextView = view.findViewById<View>(R.id.optInTextTextView) as TextView
        descriptionTextView.text = data.getMessageText(resources)

        val linkTextView = view.findViewById<View>(R.id.optInLinkTextView) as TextView
        linkTextView.text = data.getLinkSpannedText(resources)
        // LinkMovementMethod makes the spans in the link text clickable, and the click listener
        // reports onPositiveClick to the callback as well.
        linkTextView.movementMethod = LinkMovementMethod.getInstance()
        linkTextView.setOnClickListener(ClickListener(this))

        val iconImageView = view.findViewById<View>(R.id.optInIconImageView) as ImageView
        iconImageView.setImageResource(data.iconRes)

        checkBox = view.findViewById<View>(R.id.optInCheckBox) as CheckBox
        // Copies the field into a local so the lines below work on one reference instead of
        // re-reading the mutable property.
        val checkBox = checkBox
        checkBox!!.text = data.getCheckBoxText(resources)
        checkBox.isChecked = data.checkBoxChecked
        checkBox.setOnCheckedChangeListener(CheckedChangeListener(this, checkBox))

        // When cancelable is false, a back press or an outside touch does not close the dialog, so
        // onCancel never sends its onNegativeClick.
        isCancelable = data.cancelable

        val builder: AlertDialog.Builder = AlertDialog.Builder(context!!)
                .setView(view)

        val positiveButtonText = data.getPositiveButtonText(resources)

        builder.setPositiveButton(positiveButtonText, object : DialogInterface.OnClickListener {

            override fun onClick(di: DialogInterface, i: Int) {
                // The positive button reports onLinkClick. onPositiveClick comes only from taps on
                // the link text view.
                listener?.onLinkClick(OptInMode.POPUP)
                dismiss()
            }

        })

        val negativeButtonText = data.getNegativeButtonText(resources)
        builder.setNegativeButton(negativeButtonText, object : DialogInterface.OnClickListener {

            override fun onClick(di: DialogInterface, i: Int) {
                // Sends the check state the user left, or false when the reference is null.
                val agb: Boolean = this@OptInDialogFragment2.checkBox?.isChecked ?: false
                listener?.onResult(agb, OptInMode.POPUP)
                dismiss()
            }
        })

        val alertDialog = builder.create()
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog.setOnShowListener(this)
        return alertDialog
    }

    override fun onShow(dialog: DialogInterface) {
        if (dialog is AlertDialog) {
            // Called from onShow because AlertDialog creates its buttons only when it is shown,
            // and getButton would return null before that.
            val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            TextViewCompat.setTextAppearance(button, R.style.OptInButtonPositive)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Converts 2dp to pixels and truncates to whole pixels, so density 2.625 gives
                // 5.25 and is stored as 5f. Elevation exists only from API 21, hence the version
                // check.
                button.elevation = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics)).toInt().toFloat()
            }
            button.background = ContextCompat.getDrawable(button.context, R.drawable.button_positive)
            val margin = resources.getDimensionPixelSize(R.dimen.opt_in_dialog_margin)
            button.setPadding(margin, margin, margin, margin)

            val cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
            cancelButton.setTextColor(ContextCompat.getColor(context!!, R.color.accentColor))
            val sideMargin = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics)).toInt()
            val bottomMargin = (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics)).toInt()
            val cancelButtonLayoutParams = cancelButton.layoutParams as ViewGroup.MarginLayoutParams
            // Puts 4dp above and 16dp to the right of the cancel button by changing its layout
            // params in place.
            cancelButtonLayoutParams.setMargins(0, bottomMargin, sideMargin, 0)
        }
        // Runs on every show, whether or not the dialog is an AlertDialog, so the callback gets
        // onButtonClick each time the popup appears.
        listener?.onButtonClick(OptInMode.POPUP)
    }

    override fun onCancel(di: DialogInterface) {
        super.onCancel(di)
        // A cancel is reported as onNegativeClick. The negative button itself reports onResult
        // instead.
        listener?.onNegativeClick(OptInMode.POPUP)
    }

    private class ClickListener(private val fragment: OptInDialogFragment2) : View.OnClickListener {
        override fun onClick(view: View) {
            fragment.listener?.onPositiveClick(OptInMode.POPUP)
        }
    }

    private class CheckedChangeListener(private val fragment: OptInDialogFragment2, private val checkBox: CheckBox)
        : CompoundButton.OnCheckedChangeListener {
        /**
         * On each check change, if a callback exists, reports onDismiss without the new value. The
         * checked state reaches the callback only through the negative button's onResult.
         */
        override fun onCheckedChanged(button: CompoundButton, value: Boolean) {
            fragment.listener?.let {
                checkBox.isChecked
                it.onDismiss()
            }
        }
    }
}

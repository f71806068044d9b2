/*
 * Shows the opt-in content as a bottom sheet dialog and reports user actions to a host callback.
 * onAttach takes the callback from the host context when it implements OptInCallbackProvider.
 * setupDialog inflates the layout, reads OptInData from the arguments, fills the title, message,
 * link, icon and buttons, and attaches click listeners that call the callback with MODE_TWO. After
 * the first layout pass it expands the sheet fully, and onCancel reports back-press or outside-tap
 * cancellation to the callback.
 */
package com.meltarix.portal.android.optin

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Parcelable
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.meltarix.portal.android.optin.OptInMode.MODE_TWO

internal class OptInDialogFragment : BottomSheetDialogFragment() {

    /**
     * Stays null if the host does not provide a callback; every use goes through a safe call, so
     * events are then dropped silently.
     */
    private var callback: OptInCallback? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OptInCallbackProvider) {
            callback = context.callback
        }
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        val contentView = View.inflate(context, R.layout.bottom_sheet, null)
        dialog.setContentView(contentView)

        // checkNotNull throws IllegalStateException when no arguments were set; a missing key
        // yields null, which fails the non-null cast.
        val optInData = checkNotNull(arguments).getParcelable<Parcelable>("KEY_OPT_IN_DATA_PARCELABLE") as OptInData
        (dialog.findViewById<View>(R.id.optInTitleTextView) as TextView).text = optInData.getTitleText(resources)
        (dialog.findViewById<View>(R.id.optInTextTextView) as TextView).text = optInData.getMessageText(resources)
        (dialog.findViewById<View>(R.id.optInLinkTextView) as TextView).run {
            text = optInData.getLinkSpannedText(this@OptInDialogFragment.resources)
            movementMethod = LinkMovementMethod.getInstance()
            setOnClickListener {
                callback?.onPositiveClick(MODE_TWO)
            }
        }
        (dialog.findViewById<View>(R.id.optInIconImageView) as ImageView).setImageResource(optInData.iconRes)
        (dialog.findViewById<View>(R.id.optInPositiveButton) as Button).run {
            text = optInData.getPositiveButtonText(this@OptInDialogFragment.resources)
            setOnClickListener {
                callback?.onLinkClick(MODE_TWO)
                dismiss()
            }
        }
        (dialog.findViewById<View>(R.id.optInNegativeButton) as Button).run {
            text = optInData.getNegativeButtonText(this@OptInDialogFragment.resources)
            setOnClickListener {
                callback?.onResult(false, MODE_TWO)
                dismiss()
            }
        }
        // When true, back or an outside tap cancels the sheet and triggers onCancel below; when
        // false, only the two buttons close it.
        isCancelable = optInData.cancelable
        dialog.setOnShowListener {
            callback?.onButtonClick(MODE_TWO)
        }

        // Adjust height, so bottom of dialog is shown
        val parent = contentView.parent as View
        // The content view's parent is the sheet container inside a CoordinatorLayout, whose
        // layout params carry the BottomSheetBehavior.
        val behavior = (parent.layoutParams as CoordinatorLayout.LayoutParams).behavior
        if (behavior is BottomSheetBehavior<*>) {
            contentView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Removing the listener first makes the expansion happen once; left in place,
                    // every later layout pass would force the sheet back to expanded.
                    contentView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED)
                }
            })
        }
    }

    /**
     * Is called when user taps out of dialog or presses back button
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Reports cancellation as a negative click; the negative button reports through onResult
        // instead.
        callback?.onNegativeClick(MODE_TWO)
    }
}

/*
 * Holds recipient chips in a flow layout inside a scroll view whose height is capped at a
 * configured number of chip lines, and tells registered listeners whenever a chip is added or
 * removed. Tapping a chip selects it, tapping a different chip moves the selection, and tapping
 * the selected chip again removes that recipient. On save, the recipients are written as a
 * Parcelable array into a Bundle that also nests the scroll view's own state. On restore, the
 * chips are rebuilt by adding each recipient again, and child views do not save or restore their
 * own state.
 */
package com.meltarix.portal.k9ui.chips;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.ScrollView;

import com.meltarix.portal.k9ui.chips.RecipientChipView.Recipient;
import com.meltarix.portal.mobilemessenger.library.AppResources;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apmem.tools.layouts.FlowLayout;

/**
 * {@link Recipient} view container that contains the avatars of the contacts that are added by user.
 */
public class RecipientsContainer extends ScrollView {

    /**
     * Height cap in pixels, computed once in initViews from chip height, spacing and line count;
     * onMeasure passes it as an AT_MOST limit, so the container grows with its chips until that
     * many lines are full and then scrolls.
     */
    private int expandedHeight;
    private View recipientsLayout;
    private FlowLayout flowLayout;
    /**
     * Insertion-ordered set, so listeners are called in the order they were added and an equal
     * listener added twice is called only once.
     */
    public Set<RecipientListener> listeners;

    /**
     * Listener that defines two callback functions {@code onRecipientAdded} and {@code onRecipientRemoved}
     */
    public interface RecipientListener {
        void onRecipientAdded(Recipient recipient);

        void onRecipientRemoved(Recipient recipient);
    }

    public RecipientsContainer(Context context) {
        super(context);
        initViews();
    }

    public RecipientsContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public RecipientsContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * All three constructors call this, so the layout is inflated and every field is set before
     * any chip can be added.
     */
    private void initViews() {
        View.inflate(getContext(), AppResources.Layout2.view_recipients_container, this);
        recipientsLayout = findViewById(AppResources.Id.recipients_layout);
        flowLayout = findViewById(AppResources.Id.recipients_container);

        Resources resources = getResources();

        int margin = resources.getDimensionPixelSize(AppResources.Dimen.chips_spacing);
        // Each line is a chip plus spacing above and below; with a 32 px chip and 4 px spacing,
        // recipientHeight is 32 + 2 * 4 = 40.
        int recipientHeight = resources.getDimensionPixelSize(AppResources.Dimen.chip_height) + 2 * margin;
        int linesCount = resources.getInteger(AppResources.IntegerRes.chip_lines_count);
        recipientsLayout.setMinimumHeight(recipientHeight);

        // With those numbers and 2 lines: 40 * 2 + 4 * (2 + 1) = 92 px.
        expandedHeight = recipientHeight * linesCount + margin * (linesCount + 1);
        listeners = new LinkedHashSet<>();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST lets the content measure shorter than expandedHeight but never taller.
        int height = MeasureSpec.makeMeasureSpec(expandedHeight, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, height);
    }

    /**
     * @param recipient {@link Recipient} tells object which recipient to be added to the list.
     */
    public final void addRecipient(Recipient recipient) {
        RecipientChipView chipView = new RecipientChipView(getContext(), recipient);
        // The lambda captures chipView, so the handler gets the chip itself.
        chipView.setOnClickListener(v -> onChipClicked(chipView, v));
        flowLayout.addView(chipView);
        // New chips go at the end of the flow layout, so scrolling to the bottom keeps the newest
        // chip in view.
        fullScroll(FOCUS_DOWN);
        // Listeners run after the chip is in the layout, so a listener calling getRecipients
        // already sees the new recipient.
        for (RecipientListener listener : listeners) {
            listener.onRecipientAdded(recipient);
        }
    }

    /**
     * @param recipient {@link Recipient} tells object which recipient to be removed from the list.
     */
    public final void removeRecipient(Recipient recipient) {

        // Chips match through Recipient.equals, which compares name, image, jid and phone number
        // but not the selected flag, and listeners are told once for each chip removed.
        for (int j = 0; j < flowLayout.getChildCount(); j++) {
            RecipientChipView chipView = (RecipientChipView) flowLayout.getChildAt(j);
            if (recipient.equals(chipView.getRecipient())) {
                flowLayout.removeView(chipView);
                for (RecipientListener listener : listeners) {
                    listener.onRecipientRemoved(recipient);
                }
            }
        }
    }

    /**
     * @return list of all recipients.
     */
    public List<Recipient> getRecipients() {
        return filterRecipients(true, true);
    }

    /**
     * @return list of recipients which are registered in the app.
     */
    public List<Recipient> getRegisteredRecipients() {
        return filterRecipients(false, true);
    }

    /**
     * @return list of recipients which are NOT registered in the app.
     */
    public List<Recipient> getUnregisteredRecipients() {
        return filterRecipients(false, false);
    }

    /**
     * returnAllChips overrides the second flag; otherwise a non-null jid counts as registered, so
     * (false, true) keeps chips with a jid and (false, false) keeps chips without one, in layout
     * order.
     */
    private List<Recipient> filterRecipients(boolean returnAllChips, boolean returnRegisteredChips) {
        List<Recipient> recipients = new ArrayList<>();
        int N = flowLayout.getChildCount();
        for (int i = 0; i < N; i++) {
            RecipientChipView recipientView = (RecipientChipView) flowLayout.getChildAt(i);
            if (returnAllChips) {
                recipients.add(recipientView.getRecipient());
            } else if (returnRegisteredChips && recipientView.getRecipient().jid != null) {
                recipients.add(recipientView.getRecipient());
            } else if (!returnRegisteredChips && recipientView.getRecipient().jid == null) {
                recipients.add(recipientView.getRecipient());
            }
        }
        return recipients;
    }

    /**
     * Returns the first selected chip in layout order, or null when none is selected;
     * onChipClicked keeps at most one chip selected at a time.
     */
    private RecipientChipView getSelectedChip() {
        int N = flowLayout.getChildCount();
        for (int i = 0; i < N; i++) {
            RecipientChipView chipView = (RecipientChipView) flowLayout.getChildAt(i);
            if (chipView.isSelected()) {
                return chipView;
            }
        }
        return null;
    }

    /**
     * Sets click listener of the parent view.
     * @param listener {@link OnClickListener} that listens for the click event.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        // The listener goes to the inner layout rather than this scroll view, so taps on the area
        // around the chips reach it while taps on chips go to their own handlers.
        recipientsLayout.setOnClickListener(listener);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // The scroll view's state is nested under "superState" so onRestoreInstanceState can pass
        // it back unchanged.
        bundle.putParcelable("superState", super.onSaveInstanceState());

        // Recipient writes its selected flag to the parcel, so a selected chip comes back selected
        // with its remove button showing.
        Recipient[] recipients = new Recipient[flowLayout.getChildCount()];
        for (int i = 0; i < recipients.length; i++) {
            recipients[i] = ((RecipientChipView) flowLayout.getChildAt(i)).getRecipient();
        }
        bundle.putParcelableArray("recipients", recipients);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            Parcelable[] recipients = bundle.getParcelableArray("recipients");
            if (recipients != null) {
                for (Parcelable recipient : recipients) {
                    // Restoring goes through addRecipient, so listeners get onRecipientAdded for
                    // each restored recipient.
                    addRecipient((Recipient) recipient);
                }
            }
            state = bundle.getParcelable("superState");
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Saves only this view's own state; the chips are rebuilt from the recipients array
        // instead.
        super.dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        super.dispatchThawSelfOnly(container);
    }

    /**
     * No chip selected selects the clicked one; clicking the selected chip removes its recipient;
     * otherwise the selection moves to the clicked chip.
     */
    private void onChipClicked(RecipientChipView clickedChip, View view) {
        RecipientChipView selectedChip = getSelectedChip();
        if (selectedChip != null) {
            // Recipients are compared by equals, not identity, so a chip holding an equal
            // recipient counts as the selected one.
            if (clickedChip.getRecipient().equals(selectedChip.getRecipient())) {
                removeRecipient(clickedChip.getRecipient());
            } else {
                selectedChip.setSelected(false);
                clickedChip.setSelected(true);
            }
        } else {
            clickedChip.setSelected(true);
        }
        // Redraws the flow layout after the remove buttons have changed visibility.
        flowLayout.invalidate();
    }
}

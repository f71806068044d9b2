/*
 * Extends the default item animator so that, when any animation on a chat message holder ends, a
 * message status view left INVISIBLE on that holder is shown again.
 */
package com.meltarix.portal.mobilemessenger.library.ui.misc;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DefaultItemAnimator;

import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.ChatMessageAdapter;

public final class MessageStatusItemAnimator extends DefaultItemAnimator {

    @Override
    public void onAnimationFinished(RecyclerView.ViewHolder v) {
        super.onAnimationFinished(v);

        // Make a message status that was left invisible on this holder visible again
        if (v instanceof ChatMessageAdapter.ChatViewHolder) {
            final View statusV = ((ChatMessageAdapter.ChatViewHolder)v).itemView.findViewById(AppResources.Id.message_status);
            // Only INVISIBLE is undone; a status set to GONE, or a layout without the view, is
            // left as it is.
            if (statusV != null && statusV.getVisibility() == View.INVISIBLE) {
                statusV.setVisibility(View.VISIBLE);
            }
        }
    }

}

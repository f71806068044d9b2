/*
 * Small icon showing a chat message's delivery state: it inflates a layout that holds one
 * ImageView and picks a drawable from ChatMessage.State. The icon reference is found once
 * inflation finishes, and setState relies on it.
 */
package com.meltarix.portal.mobilemessenger.library.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.library.AppResources;

public class MessageStateIconView extends FrameLayout {
    private ImageView stateIcon;

    public MessageStateIconView(@NonNull Context context) {
        super(context);
        init();
    }

    public MessageStateIconView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MessageStateIconView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public MessageStateIconView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        inflate(getContext(), com.meltarix.portal.mobilemessenger.library.AppResources.Layout2.view_message_state_icon, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // setState and setIconForState use stateIcon, so they depend on this lookup having run.
        stateIcon = findViewById(com.meltarix.portal.mobilemessenger.library.AppResources.Id.message_state_icon_iv);
    }

    public void setState(@NonNull ChatMessage.State state) {
        // The icon is made visible on every call, before the drawable for the state is chosen.
        stateIcon.setVisibility(VISIBLE);
        setIconForState(state);
    }

    private void setIconForState(@NonNull ChatMessage.State state) {
        // SENT and DELIVERED share the sent icon, so the two states look the same.
        if (state == ChatMessage.State.SENT || state == ChatMessage.State.DELIVERED) {
            stateIcon.setImageResource(AppResources.DrawableRes.ic_ack_sent);
        } else if (state == ChatMessage.State.DELIVERY_ACKNOWLEDGED) {
            stateIcon.setImageResource(AppResources.DrawableRes.ic_ack_delivery_acknowledged);
        } else if (state == ChatMessage.State.FAILED) {
            stateIcon.setImageResource(AppResources.DrawableRes.ic_ack_failed);
        } else if (state == ChatMessage.State.SENDING
                || state == ChatMessage.State.RETRY
                || state == ChatMessage.State.UPLOADING
                || state == ChatMessage.State.IN_PROGRESS) {
            stateIcon.setImageResource(AppResources.DrawableRes.ic_access_time);
        }
    }
}

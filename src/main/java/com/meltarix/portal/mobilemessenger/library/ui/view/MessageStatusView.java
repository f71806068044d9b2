/*
 * Shows a one-line message status label made of the state's text, taken from a static
 * state-to-string table, followed by the formatted time. provideMessageData stores the state,
 * timestamp and SMS flag, then builds the text through getStatusString and getDateTimeString and
 * picks the text color. Both getters read those stored fields, so they reflect the last call. A
 * DateFormatter must be supplied through setTimeFormatter before any non-null timestamp is shown.
 * Both colors are resolved once, at construction.
 */
package com.meltarix.portal.mobilemessenger.library.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatTextView;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.avatar.DateFormatter;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;

import java.util.HashMap;
import java.util.Map;

public class MessageStatusView extends AppCompatTextView {
    /**
     * Several states share a string: SENT and DELIVERED both show the sent text,
     * DELIVERY_ACKNOWLEDGED shows delivered, and FAILED and UNKNOWN both show the failed text. A
     * state absent from the table, or null, gives an empty status.
     */
    private static final Map<ChatMessage.State, Integer> stateStringIds = new HashMap<>();
    public DateFormatter timeFormatter;
    public ChatMessage.State state;
    public Long timestamp;
    public boolean viaSms;

    public final int secondaryTextColor;
    public final int destructiveTextColor;

    static {
        stateStringIds.put(ChatMessage.State.SENDING, AppResources.StringRes.msg_chat_sending);
        stateStringIds.put(ChatMessage.State.SENT, AppResources.StringRes.msg_chat_sent);
        stateStringIds.put(ChatMessage.State.DELIVERED, AppResources.StringRes.msg_chat_sent);
        stateStringIds.put(ChatMessage.State.DELIVERY_ACKNOWLEDGED, AppResources.StringRes.msg_chat_delivered);
        stateStringIds.put(ChatMessage.State.FAILED, AppResources.StringRes.msg_chat_failed);
        stateStringIds.put(ChatMessage.State.UNKNOWN, AppResources.StringRes.msg_chat_failed);
    }

    public MessageStatusView(Context context) {
        this(context, null);
    }

    public MessageStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The theme attributes are looked up with the messenger theme applied over the caller's
        // context, so the colors come from that theme.
        final ContextThemeWrapper themedContext = new ContextThemeWrapper(context, AppResources.StyleRes.MessengerTheme);

        secondaryTextColor = MessengerUtils.getThemeColor(themedContext, AppResources.Attr.secondaryTextColor);
        destructiveTextColor = MessengerUtils.getThemeColor(themedContext, AppResources.Attr.destructiveActionColor);
    }

    public void setTimeFormatter(DateFormatter timeFormatter) {
        this.timeFormatter = timeFormatter;
    }

    /**
     * Sets the shown state and time, in the destructive color for a failed message.
     */
    public void provideMessageData(ChatMessage.State state, Long timestamp, boolean viaSms) {
        this.state = state;
        this.timestamp = timestamp;
        this.viaSms = viaSms;
        final String status = getStatusString();
        final String time = getDateTimeString();
        // A space is added only when both parts are present. For example, status "Sent" with an
        // empty time gives "Sent", and both parts empty give an empty label.
        setText(status.isEmpty() || time.isEmpty() ? status + time : status + " " + time);
        // States with no text (sending in progress, uploading, retry) show in the secondary color.
        setTextColor(java.util.Objects.equals(stateStringIds.get(state), AppResources.StringRes.msg_chat_failed)
                ? destructiveTextColor : secondaryTextColor);
    }

    public String getStatusString() {
        if (state != null) {
            Integer stringRes = stateStringIds.get(state);

            if (stringRes != null) {
                // Replacing sent status string with sent via sms status
                if (viaSms && (state == ChatMessage.State.SENT || state == ChatMessage.State.DELIVERED)) {
                    return getContext().getString(AppResources.StringRes.msg_chat_sent_via_sms);
                } else {
                    return getContext().getString(stringRes);
                }
            }
        }

        return "";
    }


    public String getDateTimeString() {
        if (timestamp != null) {
            // Throws NullPointerException if setTimeFormatter was never called.
            return timeFormatter.format(timestamp, true);
        }

        return "";
    }
}

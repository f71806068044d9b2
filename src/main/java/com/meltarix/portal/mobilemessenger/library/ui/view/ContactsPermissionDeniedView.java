/*
 * Layout shown in place of contacts when the permission is denied. It inflates its own child
 * layout and styles itself as a centered vertical column with the theme's secondary background and
 * large padding. It exposes the image and message views, plus a way to attach a click listener to
 * the grant button. The child views are looked up only in onFinishInflate.
 */
package com.meltarix.portal.mobilemessenger.library.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;

/**
 * View shown when the contacts permission is denied.
 * <p>
 * It contains an image, a message and a button for granting the permission.
 */
public class ContactsPermissionDeniedView extends LinearLayout {

    public ImageView imageView;
    public TextView messageView;
    private View grantPermissionButton;

    public ContactsPermissionDeniedView(Context context) {
        super(context);
        init();
    }

    public ContactsPermissionDeniedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ContactsPermissionDeniedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ContactsPermissionDeniedView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Passing this as the parent attaches the inflated views to this layout.
        inflate(getContext(), AppResources.Layout2.view_contacts_permission_denied, this);

        // The color is resolved from a themed wrapper of the context rather than from the raw
        // context.
        setBackgroundColor(MessengerUtils.getThemeColor(MessengerUtils.getThemedContext(getContext()), AppResources.Attr.secondaryBackgroundColor));
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);

        // The same large margin is used as padding on all four sides.
        int dimensionPixelSize = getResources().getDimensionPixelSize(AppResources.Dimen.margin_large);
        setPadding(dimensionPixelSize, dimensionPixelSize, dimensionPixelSize, dimensionPixelSize);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The framework calls onFinishInflate when this view itself is inflated from XML. A view
        // built only in code never reaches it, and these fields stay null.
        imageView = (ImageView) findViewById(AppResources.Id.contacts_permission_denied_image_view);
        messageView = (TextView) findViewById(AppResources.Id.contacts_permission_denied_message_view);
        grantPermissionButton = findViewById(AppResources.Id.contacts_grant_permission_button);
    }

    /**
     * Requires onFinishInflate to have run first, so that grantPermissionButton is set.
     */
    public void setGrantPermissionButtonOnClickListener(OnClickListener listener) {
        grantPermissionButton.setOnClickListener(listener);
    }
}

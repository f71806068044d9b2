/*
 * Toolbar that shows a circular user picture in place of the navigation icon and serves as a
 * Picasso Target for it. initUserPicture adds the picture view with a fixed size, id and
 * transition name; setNavigationIcon and setNavigationOnClickListener redirect to it, and the
 * Target callbacks put the bitmap, placeholder or fallback image into it.
 */
package com.meltarix.portal.mobilemessenger.library.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.meltarix.portal.mobilemessenger.library.AppResources;

import de.hdodenhof.circleimageview.CircleImageView;

public class UserPictureToolbar extends Toolbar implements Target {

    private ImageView userPictureView;

    // Set by the base constructor before the picture view exists; no initializer so it survives.
    private Drawable pendingNavigationIcon;

    public UserPictureToolbar(Context context) {
        super(context);
        initUserPicture();
    }

    public UserPictureToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUserPicture();
    }

    public UserPictureToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initUserPicture();
    }

    /**
     * Runs after the base constructor, so it applies and clears any icon stashed during it.
     */
    private void initUserPicture() {
        userPictureView = new CircleImageView(getContext());
        userPictureView.setId(AppResources.Id.userPictureIconId);
        if (pendingNavigationIcon != null) {
            userPictureView.setImageDrawable(pendingNavigationIcon);
            pendingNavigationIcon = null;
        }

        Resources resources = getResources();
        int pictureSize = resources.getDimensionPixelSize(AppResources.Dimen.user_profile_picture_size);
        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(pictureSize, pictureSize);
        userPictureView.setLayoutParams(layoutParams);

        String msgProfileIconSharedElement = resources.getString(AppResources.StringRes.msg_sharedelement_userprofileicon);
        // A shared-element transition can pair this view with another view carrying the same name.
        ViewCompat.setTransitionName(userPictureView, msgProfileIconSharedElement);

        addView(userPictureView);
    }

    @Override
    public void setNavigationIcon(Drawable icon) {
        // During the base constructor the picture view does not exist yet, so the icon waits for
        // initUserPicture.
        if (userPictureView == null) {
            pendingNavigationIcon = icon;
            return;
        }
        userPictureView.setImageDrawable(icon);
    }

    @Override
    public void setNavigationOnClickListener(View.OnClickListener onClickListener) {
        // Clicks go to the picture view, not the toolbar's own navigation button.
        userPictureView.setOnClickListener(onClickListener);
    }

    @Override
    public final void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        userPictureView.setImageBitmap(bitmap);
    }

    @Override
    public final void onBitmapFailed(Exception e, Drawable errorDrawable) {
        // Ignores errorDrawable and shows the profile placeholder resource.
        userPictureView.setImageResource(AppResources.DrawableRes.ic_profile_placeholder);
    }

    @Override
    public final void onPrepareLoad(Drawable placeHolderDrawable) {
        userPictureView.setImageDrawable(placeHolderDrawable);
    }
}

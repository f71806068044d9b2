/*
 * Full-screen media picker: a ViewPager of picker pages with matching tabs, opening and closing
 * with a scale animation toward the bottom-left corner. createIntent passes a video size limit,
 * which onCreate forwards to the pager adapter. An intent without that extra gets Long.MAX_VALUE
 * as the limit.
 */
package com.meltarix.portal.mobilemessenger.library.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.avatar.DrawableUtils;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.MediaPickerPagerAdapter;

public class MediaPickerActivity extends AppCompatActivity {

    /**
     * 100 × 1024 × 1024 = 104,857,600, which fits in int before widening to long.
     */
    private static final long VIDEO_SIZE_LIMIT = 100 * 1024 * 1024; // 100MB

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scales in from the bottom-left while the previous screen stays still.
        overridePendingTransition(AppResources.Anim.scale_up_bottom_left, AppResources.Anim.do_nothing);

        setContentView(AppResources.Layout.activity_view_pager);

        Toolbar toolbar = (Toolbar) findViewById(AppResources.Id.toolbar);
        // The close icon is tinted with the theme's navigation bar tint color.
        toolbar.setNavigationIcon(DrawableUtils.tint(ContextCompat.getDrawable(this, AppResources.DrawableRes.ic_close),
            MessengerUtils.getThemeColor(this, AppResources.Attr.navigationBarTintColor)));
        setSupportActionBar(toolbar);
        getSupportActionBar()
            .setTitle(AppResources.StringRes.msg_mediapicker_choose_media);
        getSupportActionBar()
            .setDisplayHomeAsUpEnabled(true);

        ViewPager viewPager = (ViewPager) findViewById(AppResources.Id.view_pager);
        long videoSizeLimit = getIntent().getLongExtra("video_size_limit", Long.MAX_VALUE);
        viewPager.setAdapter(new MediaPickerPagerAdapter(this, getSupportFragmentManager(), videoSizeLimit));
        TabLayout tabLayout = (TabLayout) findViewById(AppResources.Id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up is routed through onBackPressed so it gets the same closing animation.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super.onBackPressed, which finishes the activity, so the exit uses the
        // scale-down animation.
        overridePendingTransition(AppResources.Anim.do_nothing, AppResources.Anim.scale_down_bottom_left);
    }

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, MediaPickerActivity.class);
        intent.putExtra("video_size_limit", VIDEO_SIZE_LIMIT);
        return intent;
    }
}

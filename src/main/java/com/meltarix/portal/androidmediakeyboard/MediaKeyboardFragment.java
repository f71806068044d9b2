/*
 * Fragment that shows a set of categories as tabs over a ViewPager, with an optional recents tab
 * in front and an optional custom action button. createAndAdd puts it in a parent fragment's child
 * manager with arguments that tell onAttach where to find its listeners. setupContent then fills
 * the pager, tabs and button from a Builder; it dereferences viewPager and tabLayout, so
 * onCreateView must have run first. slideIn and fadeOut show and hide the view, and both set the
 * shared animating flag while they run. Visibility and the selected page survive recreation
 * through onSaveInstanceState and onCreateView.
 */
package com.meltarix.portal.androidmediakeyboard;

import android.animation.Animator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.meltarix.portal.androidmediakeyboard.util.AnimatorListener;
import com.meltarix.portal.androidmediakeyboard.recents.RecentStore;
import com.meltarix.portal.androidmediakeyboard.ui.MediaPagerAdapter;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"SameParameterValue", "WeakerAccess"})
public final class MediaKeyboardFragment extends Fragment {

    // Arguments key holding PARENT_FACTORY or PARENT_ACTIVITY; if the bundle exists but lacks the
    // key, getInt returns 0, which is PARENT_FACTORY.
    private static final String ARG_PARENT = "parent_type";

    // Decides where onAttach takes listeners from: the attaching Context for PARENT_ACTIVITY,
    // the parent fragment for PARENT_FACTORY.
    private static final int PARENT_FACTORY = 0;
    private static final int PARENT_ACTIVITY = 1;

    // Saved-state keys written in onSaveInstanceState and read back in onCreateView.
    private static final String STATE_VISIBILITY = "state_visibility";
    private static final String STATE_SELECTED_CATEGORY = "selected_category";

    private TabLayout tabLayout;
    private ImageButton customActionButton;

    // Null until onCreateView runs.
    public ViewPager viewPager;
    /** True from the start of a slide-in or fade-out until it ends. */
    public boolean animating;

    // Set in onAttach and handed to the pager adapter in setupContent; attaching fails unless it
    // can be set.
    private OnItemSelectedListener itemListener;
    // Optional: stays null when the parent does not implement the interface, which is why the
    // button's click handler checks it.
    OnCustomActionListener customActionListener;

    /**
     * Create a fragment and add it to the given parent {@code Fragment} using a FragmentTransaction.
     * Every {@code MediaKeyboardFragment} should be created this way.
     *
     * @param parent      Fragment to which the fragment will be added. It should implement the {@link OnItemSelectedListener} interface.
     * @param containerId Resource Id of the view that will be a container of this fragment.
     * @return Newly created {@code MediaKeyboardFragment}.
     */
    public static <T extends Fragment & OnItemSelectedListener>
    MediaKeyboardFragment createAndAdd(final T parent, final int containerId) {
        // The arguments must be set before the transaction so that onAttach can read them.
        final MediaKeyboardFragment fragment = new MediaKeyboardFragment();

        final Bundle args = new Bundle();
        args.putInt(ARG_PARENT, PARENT_FACTORY);
        fragment.setArguments(args);

        final FragmentManager manager = parent.getChildFragmentManager();
        // replace removes any fragment already in containerId before adding this one.
        manager.beginTransaction().replace(containerId, fragment).commit();
        // Runs the commit now instead of on a later main-thread pass, so the returned fragment is
        // already attached to the parent.
        manager.executePendingTransactions();
        return fragment;
    }

    @Override
    public final void onAttach(final Context context) {
        super.onAttach(context);
        // Throws a NullPointerException if the fragment was created without an arguments bundle.
        final int parent = getArguments().getInt(ARG_PARENT);
        switch (parent) {
            case PARENT_ACTIVITY:
                setCallbacks(context);
                break;
            case PARENT_FACTORY:
                // createAndAdd used the parent's child manager, so the parent fragment is the
                // listener source.
                setCallbacks(getParentFragment());
                break;
            default:
                // Any other stored value ends attaching here.
                throw new IllegalStateException("Make sure you're creating MediaKeyboardFragment using one of the Factory methods!");

        }
    }

    private void setCallbacks(final Object parent) {
        // instanceof is false for null, so a missing parent also throws.
        if (!(parent instanceof OnItemSelectedListener)) {
            throw new IllegalArgumentException(parent + " should implement OnMediaKeyboardItemSelectedListener!");
        }
        itemListener = (OnItemSelectedListener) parent;
        // The custom action listener is optional and only taken when the parent implements it.
        if (parent instanceof OnCustomActionListener) {
            customActionListener = (OnCustomActionListener) parent;
        }
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.mk_fragment_media_keyboard, container, false);
        viewPager = view.findViewById(R.id.mk_view_pager);
        tabLayout = view.findViewById(R.id.mk_tab_layout);
        customActionButton = view.findViewById(R.id.mk_custom_action_button);

        // Restores the state saved in onSaveInstanceState; a fresh start skips this.
        if (savedInstanceState != null) {
            view.setVisibility(savedInstanceState.getInt(STATE_VISIBILITY));
            // selectCategory posts the page change, because the freshly inflated pager has no
            // adapter yet.
            selectCategory(savedInstanceState.getInt(STATE_SELECTED_CATEGORY));
        }

        return view;
    }

    // Only ORIENTATION_LANDSCAPE picks the landscape span; portrait, square and undefined all use
    // the portrait one. With the Builder defaults that is 9 columns in landscape and 6 otherwise.
    private int pickSpan(final int portraitSpan, final int landscapeSpan) {
        final int orientation = getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? landscapeSpan : portraitSpan;
    }

    // Treats the TabLayout's first child as the strip of tab views and zeroes each tab's padding.
    // It must run after setupWithViewPager has created the tabs, or there is nothing to change.
    private void removeTabPadding() {
        if (tabLayout.getChildCount() > 0) {
            final View tabLayoutFirst = tabLayout.getChildAt(0);
            if (tabLayoutFirst instanceof ViewGroup) {
                final ViewGroup tabLayoutFirstVg = (ViewGroup) tabLayoutFirst;
                final int tabCount = tabLayoutFirstVg.getChildCount();
                for (int i = 0; i < tabCount; ++i) {
                    final View tabView = tabLayoutFirstVg.getChildAt(i);
                    tabView.setPadding(0, 0, 0, 0);
                }
            }
        }
    }

    /**
     * Show the keyboard with a slide-in animation.
     */
    public final void slideIn() {
        // Does nothing while getView() is null.
        if (getView() != null) {
            // top is the view's laid-out position; bottom is the parent's bottom edge, taken as
            // the start point. For example, with top 800 and parent bottom 1200 the view jumps to
            // y 1200 and then slides up to 800.
            final int top = getView().getTop();
            final int bottom = ((View) getView().getParent()).getBottom();
            getView().setY(bottom);
            // Cleared in onAnimationEnd.
            animating = true;
            getView().animate().y(top)
                    .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                    .setListener(new AnimatorListener() {
                        @Override
                        public final void onAnimationStart(final Animator animation) {
                            // Made visible only at start, after it has been moved down, so it
                            // never flashes at its laid-out position.
                            getView().setVisibility(View.VISIBLE);
                        }

                        @Override
                        public final void onAnimationEnd(Animator animation) {
                            animating = false;
                        }
                    });
        }
    }

    /**
     * Hide the keyboard with a fade-out animation.
     */
    public final void fadeOut() {
        if (getView() != null) {
            // Cleared together with restoring alpha when the fade ends.
            animating = true;
            getView().animate().alpha(0f)
                    .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                    .setListener(new AnimatorListener() {
                        @Override
                        public final void onAnimationEnd(Animator animation) {
                            // The view is hidden first and then given back full alpha, because
                            // slideIn never resets alpha and would otherwise slide in a fully
                            // transparent view.
                            getView().setVisibility(View.GONE);
                            getView().setAlpha(1f);
                            animating = false;
                        }
                    });
        }
    }

    /**
     * Switch the currently displayed category.
     *
     * @param position index of the category
     */
    public final void selectCategory(final int position) {
        // Deferred to a later main-thread pass; false jumps straight to the page without a scroll
        // animation.
        viewPager.post(new Runnable() {
            public final void run() {
                viewPager.setCurrentItem(position, false);
            }
        });
    }

    // Returns true when it starts a fade and false when there is no view or it is INVISIBLE or
    // GONE. The view stays VISIBLE during the fade, so a second call before the fade ends starts
    // another fade and also returns true.
    public final boolean hideIfVisible() {
        if (getView() != null && getView().getVisibility() == View.VISIBLE) {
            fadeOut();
            return true;
        }
        return false;
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // State is saved only while the view exists; with nothing saved, onCreateView restores
        // nothing.
        if (getView() != null) {
            outState.putInt(STATE_VISIBILITY, getView().getVisibility());
            // This page index counts the recents tab when there is one.
            outState.putInt(STATE_SELECTED_CATEGORY, viewPager.getCurrentItem());
        }
    }

    @Override
    public final void onDestroyView() {
        // Drops the adapter before the view goes; a later setupContent on a new view sets a fresh
        // one.
        viewPager.setAdapter(null);
        super.onDestroyView();
    }

    /**
     * Interface that should be implemented by the parent Activity/Fragment.
     */
    public interface OnItemSelectedListener {
        /**
         * Called with an {@code Item} when user selects it from the keyboard.
         *
         * @param category The category from which user selected an item.
         * @param item     The {@code Item} which user selected.
         */
        void onItemSelected(Category category, Item item);
    }

    /**
     * Interface that should be implemented by parent Activity/Fragment if you set options to display
     * a custom action button.
     */
    public interface OnCustomActionListener {
        /**
         * Called when the user presses custom action button.
         */
        void onCustomActionClick();
    }

    // Builds the pager adapter and tabs from the builder. It needs builder.categories to be set,
    // because categories.size() is read below. A non-null recentsKey adds a recents page, which
    // takes tab 0 and shifts each category one tab to the right.
    public static void setupContent(final MediaKeyboardFragment fragment, Builder builder) {
        final List<Category> categories = builder.categories;
        final String recentsKey = builder.recentsKey;
        final boolean openRecentsTab = builder.recentsEnabled;
        final int recentItemCount = builder.recentsSpan;
        final int portraitSpan = builder.portraitSpan;
        final int landscapeSpan = builder.landscapeSpan;

        // With recents the default start is 1, which is the first real category; the branches
        // below lower it to 0.
        int initialSelectedCategory = 1;
        final MediaPagerAdapter pagerAdapter;
        final boolean hasRecent = recentsKey != null;

        if (hasRecent) {
            final RecentStore recentStore = new RecentStore(fragment.getContext(), recentsKey);
            final int span = fragment.pickSpan(portraitSpan, landscapeSpan);
            // recentsSpan counts rows, so it is multiplied by the column count. For example, 2
            // rows times 6 columns gives 12 items. A value of zero or less passes -1.
            final int maxItems = recentItemCount > 0 ? recentItemCount * span : -1;

            pagerAdapter = new MediaPagerAdapter(categories, span, recentStore, maxItems, fragment.itemListener);
            // Start on the recents tab when requested or when it already holds items
            if (openRecentsTab || recentStore.getRecents().size() != 0) {
                // Start on recents when the builder asks for it or when stored recents already
                // exist.
                initialSelectedCategory = 0;
            }
        } else {
            pagerAdapter = new MediaPagerAdapter(categories, fragment.pickSpan(portraitSpan, landscapeSpan), fragment.itemListener);
            // Without recents, index 0 is the first category.
            initialSelectedCategory = 0;
        }
        fragment.viewPager.setAdapter(pagerAdapter);
        fragment.tabLayout.setupWithViewPager(fragment.viewPager);
        // Guards against an index past the adapter's reported page count, for example recents with
        // no categories, where index 1 may not exist.
        if (initialSelectedCategory < pagerAdapter.getCount()) {
            fragment.viewPager.setCurrentItem(initialSelectedCategory);
        }

        // Offset from a category's list index to its tab index. For example, with recents,
        // category 0 is tab 1.
        final int baseTabCount = hasRecent ? 1 : 0;
        if (hasRecent) {
            final TabLayout.Tab tab = fragment.tabLayout.getTabAt(0);
            if (tab != null) {
                final int recentsIcon = R.drawable.ic_recents;
                // The recents icon is loaded through the tab's own TabLayout context, so a tab
                // with no TabLayout cannot be given one.
                if (tab.parent == null) {
                    throw new IllegalArgumentException("Tab not attached to a TabLayout");
                }
                tab.setIcon(AppCompatResources.getDrawable(tab.parent.getContext(), recentsIcon));
            }
        }

        final int tabCount = categories.size();
        for (int i = 0; i < tabCount; i++) {
            final Category category = categories.get(i);

            // Skips categories for which no tab exists.
            final TabLayout.Tab tab = fragment.tabLayout.getTabAt(i + baseTabCount);
            if (tab != null) {
                tab.setCustomView(R.layout.mk_category_tab_view);
                ((ImageView) tab.getCustomView()).setImageDrawable(category.icon);
            }
        }
        // Must follow the tab setup above, because it only touches tabs that already exist.
        fragment.removeTabPadding();

        final int customActionIcon = builder.customActionIcon;
        // -1 is the builder's marker for no custom action button.
        if (customActionIcon != -1) {
            fragment.customActionButton.setVisibility(View.VISIBLE);
            final Drawable customIcon = ContextCompat.getDrawable(fragment.getContext(), customActionIcon);
            // Tinted with the library's icon color.
            DrawableCompat.setTint(customIcon, ContextCompat.getColor(fragment.getContext(), R.color.mk_icons_color));
            fragment.customActionButton.setImageDrawable(customIcon);
            fragment.customActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    if (fragment.customActionListener != null) {
                        fragment.customActionListener.onCustomActionClick();
                    }
                }
            });
        } else {
            fragment.customActionButton.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the content options applied by {@link #setupContent}.
     */
    public static final class Builder {
        /**
         * Null until setCategories is called; setupContent cannot run without it.
         */
        List<Category> categories;
        /**
         * Default column counts, used by pickSpan for portrait and landscape.
         */
        int portraitSpan = 6;
        int landscapeSpan = 9;
        /**
         * Null means no recents tab.
         */
        String recentsKey = null;
        boolean recentsEnabled;
        /**
         * -1 means no custom action button; any other value is read as a drawable resource id.
         */
        public int customActionIcon = -1;
        /**
         * Rows of recent items; -1 passes through to the adapter as -1.
         */
        int recentsSpan = -1;

        public Builder() {

        }

        public final Builder setCategories(final List<Category> categories) {
            // Copied so that later changes to the caller's list do not reach the keyboard.
            this.categories = new ArrayList<>(categories);
            return this;
        }

        public final Builder setSpans(final int portraitSpan, final int landscapeSpan) {
            // Rejects zero or negative values so that each orientation has at least one column.
            if (portraitSpan <= 0 || landscapeSpan <= 0) {
                throw new IllegalArgumentException("Value for each parameter should be at least 1!");
            }
            this.portraitSpan = portraitSpan;
            this.landscapeSpan = landscapeSpan;
            return this;
        }

        /**
         * A null key turns recents off. The count is in rows and is multiplied by the current span
         * in setupContent. This also resets recentsEnabled to false.
         */
        public final Builder setRecents(final String recentsKey, final int maxRecentItemCount) {
            this.recentsKey = recentsKey;
            this.recentsEnabled = false;
            this.recentsSpan = maxRecentItemCount;
            return this;
        }
    }
}

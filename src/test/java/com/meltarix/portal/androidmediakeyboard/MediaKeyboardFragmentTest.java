/*
 * Adds a MediaKeyboardFragment into a parent fragment's container, fills it with one category of
 * two items, and checks that a tapped item reaches the parent's listener. It then opens a second
 * activity with a new keyboard and checks that the pager now starts on the recents page, which
 * holds just the earlier choice. open, page and choose supply the setup, the page on screen, and
 * the laid-out click that each step needs.
 */
package com.meltarix.portal.androidmediakeyboard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The keyboard added to a parent fragment the way the chat screens add it. */
@RunWith(RobolectricTestRunner.class)
public class MediaKeyboardFragmentTest {

    /** A parent that holds the keyboard's container and records the chosen items. */
    public static class ParentFragment extends Fragment implements MediaKeyboardFragment.OnItemSelectedListener {
        /**
         * Id given to the parent's FrameLayout and passed to createAndAdd as the container for the
         * keyboard.
         */
        static final int CONTAINER = 0x7f7f0001;
        final List<String> chosen = new ArrayList<>();
        MediaKeyboardFragment keyboard;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            FrameLayout layout = new FrameLayout(inflater.getContext());
            layout.setId(CONTAINER);
            return layout;
        }

        @Override
        public void onViewCreated(View view, Bundle state) {
            // Done here because the container view exists only once onCreateView has returned it.
            keyboard = MediaKeyboardFragment.createAndAdd(this, CONTAINER);
        }

        @Override
        public void onItemSelected(Category category, Item item) {
            // Records the category id and item id joined by a slash, for example smileys/b for the
            // second item.
            chosen.add(category.id + "/" + item.id);
        }
    }

    private ParentFragment open() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ParentFragment parent = new ParentFragment();
        // commitNow runs the transaction at once, so onViewCreated has already set keyboard before
        // setupContent uses it below.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, parent).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        // the chat screens fill the keyboard once their emoji data has loaded
        Category smileys = new Category(activity, "smileys", R.drawable.ic_recents,
                Arrays.asList(new Item("a", R.drawable.ic_recents), new Item("b", R.drawable.ic_recents)));
        MediaKeyboardFragment.setupContent(parent.keyboard, new MediaKeyboardFragment.Builder()
                .setCategories(Arrays.asList(smileys)).setRecents("account", 2));
        // hidden until shown, as the emoji button shows it
        parent.keyboard.slideIn();
        // Moving the main looper's clock ahead one second lets the delayed tasks that slideIn
        // posts run before the pager is inspected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return parent;
    }

    private RecyclerView page(ParentFragment parent, int position) {
        // Switches page without smooth scrolling, then idles so the pager lays the page out.
        parent.keyboard.viewPager.setCurrentItem(position, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < parent.keyboard.viewPager.getChildCount(); i++) {
            View child = parent.keyboard.viewPager.getChildAt(i);
            // The pages sit side by side, and the one whose left edge equals the pager's scroll
            // offset is the one on screen.
            if (child.getLeft() == parent.keyboard.viewPager.getScrollX()) {
                return (RecyclerView) child;
            }
        }
        throw new AssertionError("page " + position + " not shown");
    }

    private void choose(RecyclerView grid, int position) {
        // A grid that was never measured and laid out has no view holders, so
        // findViewHolderForAdapterPosition would return null; an exact 600 by 600 size lets it
        // bind its items.
        grid.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 600, 600);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void chosenItemReachesListenerAndLeadsTheRecentsAfterRestart() {
        ParentFragment parent = open();
        // On the first open the keyboard starts on page 1, the smileys category, with recents at
        // page 0.
        assertEquals(1, parent.keyboard.viewPager.getCurrentItem());
        RecyclerView smileys = page(parent, 1);
        assertEquals(2, smileys.getAdapter().getItemCount());
        choose(smileys, 1);
        assertEquals(Arrays.asList("smileys/b"), parent.chosen);

        // A second open builds a new activity and keyboard with the same recents account, so the
        // earlier choice is read back: the pager starts on page 0, and the recents hold only
        // smileys/b.
        ParentFragment restarted = open();
        assertEquals(0, restarted.keyboard.viewPager.getCurrentItem());
        RecyclerView recents = page(restarted, 0);
        assertEquals(1, recents.getAdapter().getItemCount());
        choose(recents, 0);
        // The recent entry still reports its original category id and item id.
        assertEquals(Arrays.asList("smileys/b"), restarted.chosen);
    }
}

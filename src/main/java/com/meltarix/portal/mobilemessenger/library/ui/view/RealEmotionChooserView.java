/*
 * Horizontal chooser of real emotions that slides in and out from the left and labels the centered
 * item with the text being typed. As a TextWatcher it keeps the latest Editable in currentText.
 * flattenNewlines and updateLabel write that text, or the empty hint when idle and empty, into the
 * bubble of the holder found through the snap helper. setRealEmotions needs setImagesDownloader
 * called first; show() attaches the snap helper when its slide ends and hide() detaches it.
 * Visibility, layout state and snapped position go through ChooserSavedState and take effect on
 * the next setRealEmotions.
 */
package com.meltarix.portal.mobilemessenger.library.ui.view;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.SnapHelper;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.squareup.picasso.Transformation;
import com.meltarix.portal.emojify.EmojiDetector;
import com.meltarix.portal.mobilemessenger.data.RealEmotion;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.avatar.BitmapUtils;
import com.meltarix.portal.mobilemessenger.library.avatar.DrawableUtils;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;
import com.meltarix.portal.mobilemessenger.library.image2.ChatImageLoader;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.RealEmotionChooserAdapter;
import com.meltarix.portal.mobilemessenger.library.ui.misc.EdgeSpacingDecoration;
import com.meltarix.portal.mobilemessenger.library.ui.misc.SimpleAnimatorListener;

import java.util.List;

/**
 * <p>
 * Hosts a horizontally scrolling recycler view of real emotions, allowing the user to pick one.
 * A label on the snapped item shows the current text.
 * <p>
 * Newlines of the shown text are replaced by spaces.
 */
public class RealEmotionChooserView extends ConstraintLayout implements TextWatcher, View.OnClickListener {
    public static final String TAG = "RealEmotionChooserView";

    /** numbers of items displayed at once on screen */
    int visibleItems;
    /** current text of the watched editable */
    EditableText currentText = EditableText.EMPTY;
    /** true while we are animating out */
    boolean hiding;
    /**
     * Duration in milliseconds of both the show and hide slides, read from the platform's short
     * animation time in initView.
     */
    public long animationDuration;

    // shows the real emotions
    RecyclerView recyclerView;
    // snap helper to get always a real emotion element in the center;
    private SnapHelper snapHelper;
    /**
     * Handed to the adapter when it is created; setEmojiDetector also pushes later changes into an
     * existing adapter.
     */
    private EmojiDetector emojiDetector;
    /**
     * Picasso transformation from createImageProvider that overlays the self placeholder at item
     * size; it is passed to the adapter.
     */
    private Transformation picasso;
    private ChatImageLoader imagesDownloader;
    /**
     * Item size in pixels, set by createImageProvider during initView and handed to the adapter.
     */
    private int itemHeight;
    private int itemWidth;
    /**
     * Layout manager state kept from onRestoreInstanceState; setRealEmotions applies it after the
     * list is replaced.
     */
    private Parcelable savedRecyclerState;
    // position to center after the emotions are set
    int selectedPosition = Integer.MAX_VALUE / 2;
    /**
     * Optional; only the toolbar navigation click reports onClose, and a null value is skipped.
     */
    Callbacks callbacks;
    /**
     * Bubble text shown when the label text is empty and the list is idle.
     */
    String emptyHint;

    /**
     * Each constructor ends in initView, so resources, item sizes and the layout are set up before
     * any emotions are passed in.
     */
    public RealEmotionChooserView(Context context) {
        super(context);
        initView();
    }

    public RealEmotionChooserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public RealEmotionChooserView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Stores the new Editable unflattened. The label only refreshes while the chooser is visible
     * and not sliding out; otherwise flattening waits for the end of the next show() slide.
     */
    @Override
    public void afterTextChanged(Editable s) {
        currentText = EditableText.of(s);
        if (isVisible() && !hiding) {
            flattenNewlines();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * save state with a parcelable
     */
    static class ChooserSavedState extends BaseSavedState {

        final int visibility;
        final Parcelable recyclerViewState;
        final int selectedPosition;

        ChooserSavedState(Parcelable superState, int visibility, Parcelable recyclerViewState, int selectedPosition) {
            super(superState);
            this.visibility = visibility;
            this.recyclerViewState = recyclerViewState;
            this.selectedPosition = selectedPosition;
        }

        /**
         * Reads in the same order writeToParcel writes: super state, visibility, layout manager
         * state, then snapped position. The two methods must change together.
         */
        ChooserSavedState(Parcel source) {
            super(source);
            visibility = source.readInt();
            // Uses this class's loader to rebuild the nested layout manager state.
            recyclerViewState = source.readParcelable(ChooserSavedState.class.getClassLoader());
            selectedPosition = source.readInt();
        }

        /**
         * Parcelable requires this creator so the framework can rebuild the state from a parcel.
         */
        public static final Creator<ChooserSavedState> CREATOR = new Creator<ChooserSavedState>() {

            @Override
            public ChooserSavedState createFromParcel(Parcel source) {
                return new ChooserSavedState(source);
            }

            @Override
            public ChooserSavedState[] newArray(int size) {
                return new ChooserSavedState[size];
            }
        };


        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
            out.writeParcelable(recyclerViewState, flags);
            out.writeInt(selectedPosition);
        }
    }

    /**
     * visibleItems must be read before createImageProvider, because computeItemWidth subtracts one
     * spacing per visible item from the screen width.
     */
    private void initView() {
        animationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        visibleItems = getResources().getInteger(AppResources.IntegerRes.real_emotion_chooser_full_items_shown);
        picasso = createImageProvider();
        emptyHint = getResources().getString(AppResources.StringRes.msg_realemotion_emptybubblehint);
        setBackgroundColor(Color.WHITE);
        ViewCompat.setElevation(this,
                (float) getResources().getDimensionPixelSize(AppResources.Dimen.default_appbar_elevation));
        // A clickable view consumes touches, so taps on the chooser's background do not reach
        // views behind it.
        setClickable(true);
        setLongClickable(true);
        inflate(getContext(), AppResources.Layout2.real_emotion_chooser, this);
    }

    private Transformation createImageProvider() {
        Resources res = getResources();

        // compute the item size from the screen width and the configured height ratio
        itemWidth = computeItemWidth();
        // In layout preview the resource fraction is replaced by a fixed 0.63; for example, width
        // 300 gives height (int)(300 * 0.63) = 189.
        float ratio = isInEditMode() ? 0.63F : res.getFraction(AppResources.FractionResources.real_emotion_chooser_item_height_ratio, 1, 1);
        itemHeight = (int) (itemWidth * ratio);

        return BitmapUtils.overlayTransformation(getContext(), AppResources.DrawableRes.placeholder_self, itemWidth, itemHeight);
    }

    /**
     * Width is (screen width - spacing * visibleItems) / all-items-count fraction. Example: 1080,
     * 8, 3 and 3.5 give (1080 - 24) / 3.5 = 301.7, truncated to 301. A context that only wraps an
     * Activity fails the instanceof check and throws too.
     */
    private int computeItemWidth() {
        Context context = getContext();

        if (context instanceof Activity) {
            // width of spacing added between all items
            int spacing = getResources().getDimensionPixelSize(AppResources.Dimen.real_emotion_chooser_item_spacing) * visibleItems;
            return (int) ((MessengerUtils.getScreenWidth((Activity) context) - spacing) / getResources().getFraction(AppResources.FractionResources.real_emotion_chooser_all_items_count, 1, 1));
        } else {
            throw new IllegalStateException("This View can't be used outside an Activity!");
        }
    }


    /**
     * Wires the optional toolbar close action, the horizontal list with edge spacing, and the
     * scroll listener that keeps the label in step with the scroll state.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Toolbar toolbar = (Toolbar) findViewById(AppResources.Id.real_emotion_chooser_toolbar);
        // Without a toolbar in the layout there is no close button, and onClose is never reported.
        if(toolbar != null) {
            int tintColor = MessengerUtils.getThemeColor(getContext(), AppResources.Attr.generalTintColor);
            toolbar.setNavigationIcon(DrawableUtils.tintDrawable(toolbar.getNavigationIcon(), tintColor));

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {

                @Override
                public final void onClick(View v) {
                    // hide() runs before the callback, so the callback already sees hiding set to
                    // true.
                    hide();
                    if (callbacks != null) {
                        callbacks.onClose();
                    }
                }
            });
        }
        recyclerView = (RecyclerView) findViewById(AppResources.Id.real_emotion_chooser_recycler_view);
        // 0: horizontal orientation
        LinearLayoutManager manager= new LinearLayoutManager(getContext(), 0, false);
        recyclerView.setLayoutManager(manager);

        int spacing = getResources().getDimensionPixelSize(AppResources.Dimen.real_emotion_chooser_item_spacing);

        // Uses the same spacing resource that computeItemWidth subtracts, so the computed item
        // widths plus spacing match the screen width.
        recyclerView.addItemDecoration(new EdgeSpacingDecoration(spacing));

        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            // disable change animations
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        // show the initial label
        updateLabel(EditableText.EMPTY, recyclerView.getScrollState());

        // update the label whenever the scroll state changes
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // While the list moves, the bubble is blanked and the play button reset; once idle,
            // the current text, or the hint, and the play button return on the newly snapped
            // holder.
            @Override
            public final void onScrollStateChanged(RecyclerView view, int newState) {
                // when idle show the current text and the play button
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    updateLabel(currentText, newState);
                    RealEmotionChooserAdapter.RealEmotionViewHolder.showPlayButton(getSnappedViewHolder());
                } else {
                    updateLabel(EditableText.EMPTY, newState);
                    RealEmotionChooserAdapter.RealEmotionViewHolder.resetPlayButton(getSnappedViewHolder());
                }
            }

        });
    }

    /**
     * Writes only into the snapped holder's bubble; with no snap helper or no centered view
     * nothing changes. Empty text shows emptyHint only when idle, so during a scroll the bubble
     * stays blank.
     */
    final void updateLabel(EditableText newText, int recyclerViewState) {
        RealEmotionChooserAdapter.RealEmotionViewHolder holderToUpdate = getSnappedViewHolder();
        if (holderToUpdate != null) {

            // show the hint while idle without text
            if (newText.getText().isEmpty() && recyclerViewState == RecyclerView.SCROLL_STATE_IDLE) {
                holderToUpdate.bubble.setText(emptyHint);
            } else {
                holderToUpdate.bubble.setText(newText.getText());
            }
        }
    }

    /**
     * Returns null when there is no snap helper or it finds no centered view; callers such as
     * showPlayButton receive that null unchanged.
     */
    final RealEmotionChooserAdapter.RealEmotionViewHolder getSnappedViewHolder() {
        View snappedView = getSnappedView();
        if (snappedView != null) {
            return (RealEmotionChooserAdapter.RealEmotionViewHolder) recyclerView.getChildViewHolder(snappedView);
        } else {
            return null;
        }
    }

    private View getSnappedView() {
        if (this.snapHelper != null) {
            RecyclerView.LayoutManager layoutManager = this.recyclerView.getLayoutManager();
            return this.snapHelper.findSnapView(layoutManager);
        } else {
            return null;
        }
    }

    /**
     * Must be set before the first setRealEmotions, which throws if this is still null when the
     * adapter is created.
     */
    public void setImagesDownloader(ChatImageLoader newImagesDownloader) {
        imagesDownloader = newImagesDownloader;
    }

    public void setCallbacks(Callbacks newCallbacks) {
        callbacks = newCallbacks;
    }

    /**
     * Creates the adapter on the first call, then refills its list in place and reapplies any
     * restored layout state. The scroll is posted so it runs after the current message rather than
     * before the list is laid out.
     */
    public void setRealEmotions(List<RealEmotion> realEmotions) {
        RealEmotionChooserAdapter adapter = getAdapter();

        if (adapter == null) {
            if (imagesDownloader == null) {
                throw new RuntimeException("You probably forgot to pass in a Picasso instance");
            }

            adapter = new RealEmotionChooserAdapter(imagesDownloader, emojiDetector, picasso, this, itemWidth, itemHeight);
            recyclerView.setAdapter(adapter);
        }

        Logger2.info2(TAG, "Set real emotions, count: " + realEmotions.size());
        adapter.emotions.clear();
        adapter.emotions.addAll(realEmotions);
        if (savedRecyclerState != null) {
            recyclerView.getLayoutManager().onRestoreInstanceState(savedRecyclerState);
        }
        recyclerView.post(new Runnable() {
            @Override
            public final void run() {
                // Example: selectedPosition 10 with visibleItems 3 scrolls to 10 - 2 = 8. The snap
                // helper is attached here only if already visible; otherwise the end of the show()
                // slide attaches it.
                recyclerView.scrollToPosition(selectedPosition - (int) Math.ceil(visibleItems / 2.0));
                if (getVisibility() == VISIBLE) {
                    attachSnapHelper();
                }
            }
        });
    }

    private RealEmotionChooserAdapter getAdapter() {
        return (RealEmotionChooserAdapter) recyclerView.getAdapter();
    }

    /**
     * Any previous helper is detached first: a RecyclerView holds a single OnFlingListener, and
     * attaching a second snap helper would throw IllegalStateException.
     */
    final void attachSnapHelper() {
        Logger2.debug2(TAG, "Reattaching snap helper");

        detachSnapHelper();
        snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * The snapHelper field stays set after this call, and hide still queries the snapped holder
     * right after it.
     */
    final void detachSnapHelper() {
        Logger2.debug2(TAG, "Detaching snap helper");
        if (snapHelper != null) {
            snapHelper.attachToRecyclerView((RecyclerView) null);
        }
    }

    // replace all newlines by spaces, keeping the original editable
    final void flattenNewlines() {
        // An already flattened value is reused; otherwise a new one keeps the same Editable with
        // each '\n' replaced, so "hi\nthere" becomes "hi there".
        this.currentText = currentText.newlinesFlattened ? currentText : new EditableText(currentText.editable, currentText.getText().replace('\n', ' '), true);

        updateLabel(currentText, recyclerView.getScrollState());
    }


    /**
     * Slides the chooser in from the left; RealEmotionChooserView$4 shows it at the start and
     * attaches the snap helper at the end.
     */
    public final void show() {
        // Starts one full width off-screen to the left; before the first layout the width is 0, so
        // the slide covers no distance.
        setX(-getWidth());
        animate().x(0.0f).setDuration(animationDuration).setListener(new RealEmotionChooserView$4(this));
    }

    /**
     * Sets hiding so afterTextChanged stops refreshing the label during the slide-out; the end
     * listener clears it again.
     */
    public final void hide() {
        Logger2.debug2(TAG, "Called hide()");
        hiding = true;
        setX(0.0f);
        // slide out to the left
        animate().x(-getWidth()).setDuration(animationDuration).setListener(new SimpleAnimatorListener() {
            @Override
            public final void onAnimationCancel(Animator animation) {
                // An interrupted slide-out still runs the end steps, so the view ends up invisible
                // and hiding is cleared.
                onAnimationEnd(animation);
            }

            @Override
            public final void onAnimationEnd(Animator animation) {
                RealEmotionChooserView.this.setVisibility(View.INVISIBLE);
                detachSnapHelper();
                RealEmotionChooserAdapter.RealEmotionViewHolder.resetPlayButton(getSnappedViewHolder());
                hiding = false;
            }
        });
    }

    public final boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Passes the snapped adapter position to getEmotion, or NO_POSITION (-1) when nothing is
     * snapped.
     */
    public RealEmotion getSelectedRealEmotionElement() {
        RealEmotionChooserAdapter adapter = getAdapter();
        int snappedPosition = getSnappedPosition();
        return adapter.getEmotion(snappedPosition);
    }


    /**
     * Stored for an adapter created later and also pushed into an existing one, so it can be
     * called before or after setRealEmotions.
     */
    public void setEmojiDetector(EmojiDetector emojiDetector) {
        this.emojiDetector = emojiDetector;

        RealEmotionChooserAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.emojiDetector = emojiDetector;
        }
    }

    /**
     * Adapter position of the centered view, or NO_POSITION (-1) without a snap helper or centered
     * view; onSaveInstanceState saves it as the selected position.
     */
    private int getSnappedPosition() {
        View snappedView = getSnappedView();
        RecyclerView.LayoutManager layoutManager = this.recyclerView.getLayoutManager();
        if (snappedView != null) {
            return layoutManager.getPosition(snappedView);
        } else {
            return RecyclerView.NO_POSITION;
        }
    }


    /**
     * A click on the snapped item starts loading it, a click on another item scrolls it into the center.
     */
    @Override
    public void onClick(View view) {
        // Clicks do nothing until a snap helper exists, that is, before the first show() ends or
        // before setRealEmotions attaches one while visible.
        if (snapHelper != null) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (snapHelper.findSnapView(layoutManager) == view) {
                RealEmotionChooserAdapter.RealEmotionViewHolder.startLoading(getSnappedViewHolder());
            } else {
                if (snapHelper != null) {
                    // The returned pair is the x and y distance that would center the clicked
                    // view; smoothScrollBy animates that offset, and the snap helper then settles
                    // on it.
                    int[] positions = snapHelper.calculateDistanceToFinalSnap(recyclerView.getLayoutManager(), view);
                    int xPos = positions[0];
                    int yPos = positions[1];
                    recyclerView.smoothScrollBy(xPos, yPos);
                }
            }

        }
    }

    /**
     * Saves visibility, layout manager state and the snapped position; the position is -1 if
     * nothing is snapped at save time.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        int visibility = getVisibility();
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        return new ChooserSavedState(superState, visibility, layoutManager.onSaveInstanceState(), getSnappedPosition());
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Visibility applies at once, while the layout state and selectedPosition only take effect
        // on the next setRealEmotions call.
        ChooserSavedState chooserSavedState = (ChooserSavedState) state;
        super.onRestoreInstanceState(chooserSavedState.getSuperState());
        setVisibility(chooserSavedState.visibility);
        savedRecyclerState = chooserSavedState.recyclerViewState;
        selectedPosition = chooserSavedState.selectedPosition;
    }

    @Override
    protected void onDetachedFromWindow() {
        clearAnimation();
        super.onDetachedFromWindow();
    }

    /**
     * Pairs an Editable with a lazily cached String copy and a flag telling whether newlines are
     * already replaced by spaces.
     */
    static final class EditableText {

        private String text;

        /**
         * Has no Editable but a preset "" text, so getText never reads the null editable.
         */
        static final EditableText EMPTY = new EditableText(null, "", true);

        final boolean newlinesFlattened;
        final Editable editable;

        /**
         * Leaves text null, so the string is only copied if getText is called.
         */
        static EditableText of(Editable editable) {
            return new EditableText(editable, null, false);
        }

        /**
         * The first call snapshots editable.toString(); later edits to the same Editable are not
         * reflected, which is why afterTextChanged builds a new instance.
         */
        final String getText() {
            if (text == null) {
                text = editable.toString();
            }
            return text;
        }

        EditableText(Editable editableParameter, String text, boolean newlinesFlattened) {
            editable = editableParameter;
            this.text = text;
            this.newlinesFlattened = newlinesFlattened;
        }


    }

    /**
     * Notified when the user closes the chooser through the toolbar navigation button.
     */
    public interface Callbacks {
        void onClose();
    }
}

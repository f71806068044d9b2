/*
 * Frame layout that inflates the removed-item layout, fills its label from the riv_text attribute
 * and paints its background in the theme's destructive action color. setUndoButtonOnClickListener
 * then wires the undo button.
 */
package com.meltarix.portal.mobilemessenger.library.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.meltarix.portal.mobilemessenger.library.AppResources;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;

public class RemovedItemView extends FrameLayout {

    private String text;

    private Button undoButton;

    public RemovedItemView(Context context) {
        this(context, null);
        // When built from code this view is not inflated from XML, so onFinishInflate is called by
        // hand to bind the label and undo button.
        onFinishInflate();
    }

    public RemovedItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without attributes, text stays null and the label shows empty.
        if(attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, AppResources.Styleable.RemovedItemView);
            this.text = typedArray.getString(AppResources.Styleable.RemovedItemView_riv_text);
            typedArray.recycle();
        }
        inflate(getContext(), AppResources.Layout2.view_removed_item, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        TextView textView = (TextView) findViewById(AppResources.Id.riv_text_view);
        undoButton = (Button) findViewById(AppResources.Id.riv_undo_button);

        int color = MessengerUtils.getThemeColor(getContext(), AppResources.Attr.destructiveActionColor);
        setBackgroundColor(color);

        textView.setText(text);
    }

    /**
     * Only works after onFinishInflate has found the button; before that undoButton is null.
     */
    public void setUndoButtonOnClickListener(View.OnClickListener listener) {
        undoButton.setOnClickListener(listener);
    }
}

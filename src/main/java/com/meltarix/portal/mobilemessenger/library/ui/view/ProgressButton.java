/*
 * Wraps a button and a progress bar in a frame so a caller can swap the button for a spinner in
 * place. Every constructor goes through applyAttributes, which inflates the child layout, looks up
 * both children and reads the optional text attribute. onFinishInflate then applies that text.
 * Click listener and enabled state are forwarded to the inner button rather than kept on the
 * frame.
 */
package com.meltarix.portal.mobilemessenger.library.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatButton;
import com.meltarix.portal.mobilemessenger.library.AppResources;

public class ProgressButton extends FrameLayout {

    private AppCompatButton button;
    private ProgressBar progressBar;
    private CharSequence buttonText;

    public ProgressButton(Context context) {
        super(context);
        applyAttributes(null, 0, 0);
    }

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs, 0, 0);
    }

    public ProgressButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(attrs, defStyleAttr, 0);
    }

    @TargetApi(21)
    public ProgressButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyAttributes(attrs, defStyleAttr, defStyleRes);
    }

    private void applyAttributes(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Inflation comes first because the lookups below, and every forwarding method, need the
        // children it adds.
        inflate(getContext(), AppResources.Layout2.view_progress_button, this);
        button = (AppCompatButton) findViewById(AppResources.Id.progress_button);
        progressBar = (ProgressBar) findViewById(android.R.id.progress);

        // attrs is null from the one-argument constructor. In that case only theme and
        // default-style values can supply the text.
        TypedArray a = getContext().obtainStyledAttributes(attrs, AppResources.Styleable.ProgressButton, defStyleAttr, defStyleRes);
        buttonText = a.getText(AppResources.Styleable.ProgressButton_text);
        // The TypedArray is recycled once the text is copied out, and it must not be read after
        // this.
        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // buttonText is applied only here, that is, when the view is inflated from XML. A view
        // built in code keeps the layout's own button text until setButtonText is called.
        button = (AppCompatButton) findViewById(AppResources.Id.progress_button);
        progressBar = (ProgressBar) findViewById(android.R.id.progress);

        if (buttonText != null) {
            button.setText(buttonText);
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        button.setOnClickListener(l);
    }

    @Override
    public void setEnabled(boolean enabled) {
        button.setEnabled(enabled);
    }

    @Override
    public boolean isEnabled() {
        // Reports false while the base constructor runs, before the inner button is found.
        return button != null && button.isEnabled();
    }

    public void setProgressVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the button's space, so the frame does not shrink while
        // the spinner shows.
        button.setVisibility(visible ? INVISIBLE : VISIBLE);
        progressBar.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public void setButtonText(CharSequence text) {
        button.setText(text);
    }
}

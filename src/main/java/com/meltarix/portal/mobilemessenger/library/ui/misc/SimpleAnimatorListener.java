package com.meltarix.portal.mobilemessenger.library.ui.misc;

import com.meltarix.portal.androidmediakeyboard.util.AnimatorListener;

/**
 * The messenger's name for the media keyboard's no-op animator listener.
 */
public abstract class SimpleAnimatorListener extends AnimatorListener {
}

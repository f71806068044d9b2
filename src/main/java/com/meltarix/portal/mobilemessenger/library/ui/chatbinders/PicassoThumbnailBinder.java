/*
 * Concrete form of ThumbnailBinder that adds no behaviour of its own: it hands the Picasso
 * instance, alpha helper, background resource and placeholder transformation straight to the
 * parent constructor.
 */
package com.meltarix.portal.mobilemessenger.library.ui.chatbinders;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

public final class PicassoThumbnailBinder<T extends ThumbnailBinder.ThumbnailItem> extends ThumbnailBinder<T> {

    public PicassoThumbnailBinder(Picasso picasso, MessageAlphaHelper alphaHelper, int backgroundRes, Transformation placeholder) {
        super(picasso, alphaHelper, backgroundRes, placeholder);
    }

}

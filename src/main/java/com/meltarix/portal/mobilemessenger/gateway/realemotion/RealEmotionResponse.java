/*
 * Holds one real emotion entry as parsed from the backend JSON and converts it to the app's
 * RealEmotion model. Gson fills the fields by name: SerializedName maps the snake_case keys such
 * as preview_url and fg_opacity, while id and version use their field names directly.
 * toRealEmotion copies every field onto a fresh RealEmotion and sets no preview file or local id;
 * the merger fills those in later.
 */
package com.meltarix.portal.mobilemessenger.gateway.realemotion;

import com.meltarix.portal.mobilemessenger.data.RealEmotion;

import javax.annotation.Nonnull;

/**
 * POJO for Json backend response
 */
@SuppressWarnings("WeakerAccess")
public class RealEmotionResponse {

    /**
     * Matched by the merger against stored items' real emotion ids to decide whether an entry is
     * new, updated or removed.
     */
    public final String id;
    @com.google.gson.annotations.SerializedName("preview_url")
    public final String previewUrl;
    @com.google.gson.annotations.SerializedName("bg_url")
    public final String bgUrl;
    @com.google.gson.annotations.SerializedName("fg_url")
    public final String fgUrl;
    @com.google.gson.annotations.SerializedName("text_color")
    public final String textColor;
    @com.google.gson.annotations.SerializedName("shadow_color")
    public final String shadowColor;
    /**
     * A primitive, so a missing fg_opacity key leaves it at 0.
     */
    @com.google.gson.annotations.SerializedName("fg_opacity")
    public final float fgOpacity;
    @com.google.gson.annotations.SerializedName("bg_color")
    public final String bgColor;
    /**
     * The merger updates a stored item only when this per-item version is strictly greater than
     * the stored one. Example: stored 2 and received 3 means update, while received 2 means the
     * entry is left alone.
     */
    public final int version;

    public RealEmotionResponse(String id,
                               String previewUrl,
                               String bgUrl,
                               String fgUrl,
                               String textColor,
                               String shadowColor,
                               float fgOpacity,
                               String bgColor,
                               int version) {
        this.id = id;
        this.previewUrl = previewUrl;
        this.bgUrl = bgUrl;
        this.fgUrl = fgUrl;
        this.textColor = textColor;
        this.shadowColor = shadowColor;
        this.fgOpacity = fgOpacity;
        this.bgColor = bgColor;
        this.version = version;
    }

    @Nonnull
    public RealEmotion toRealEmotion() {
        final RealEmotion emotion = new RealEmotion();
        emotion.setRealEmotionId(id);
        emotion.setVersion(version);
        emotion.setPreviewUrl(previewUrl);
        emotion.setBgUrl(bgUrl);
        emotion.setFgUrl(fgUrl);
        emotion.setTextColor(textColor);
        emotion.setShadowColor(shadowColor);
        emotion.setFgOpacity(fgOpacity);
        emotion.setBackgroundColor(bgColor);
        return emotion;
    }
}

/*
 * Wraps the parsed list of real emotion entries together with the dataset version, and turns the
 * list into RealEmotion models for merging. The factories build instances in code: empty carries
 * no items, and withItems wraps the given list read-only.
 */
package com.meltarix.portal.mobilemessenger.gateway.realemotion;

import com.meltarix.portal.mobilemessenger.data.RealEmotion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * POJO for parsed Json configuration response.
 */
public class RealEmotionsResponse {

    @com.google.gson.annotations.SerializedName("real_emotions")
    public final List<RealEmotionResponse> realEmotions;
    public final int version;

    public static RealEmotionsResponse empty(int version) {
        return new RealEmotionsResponse(Collections.emptyList(), version);
    }

    public static RealEmotionsResponse withItems(List<RealEmotionResponse> items, int version) {
        return new RealEmotionsResponse(Collections.unmodifiableList(items), version);
    }

    private RealEmotionsResponse(List<RealEmotionResponse> realEmotions, int version) {
        this.realEmotions = realEmotions;
        this.version = version;
    }


    /**
     * Returns a fresh mutable list of new models in response order, so the merger can set preview
     * files on them without touching the response.
     */
    @Nonnull
    public List<RealEmotion> toRealEmotions() {
        final List<RealEmotion> list = new ArrayList<>();
        for (final RealEmotionResponse resp : realEmotions) {
            list.add(resp.toRealEmotion());
        }
        return list;
    }
}

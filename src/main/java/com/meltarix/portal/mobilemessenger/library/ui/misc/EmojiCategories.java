/*
 * Converts an array of emoji groups into an unmodifiable list of media-keyboard categories, one
 * per group and in array order. Each category gets its array index as a string plus the group's
 * id. Its items pair each emoji string from the group's map with a VectorDrawableType built from
 * that entry's integer key.
 */
package com.meltarix.portal.mobilemessenger.library.ui.misc;

import android.content.Context;

import com.meltarix.portal.androidmediakeyboard.Category;
import com.meltarix.portal.androidmediakeyboard.Item;
import com.meltarix.portal.androidmediakeyboard.VectorDrawableType;
import com.meltarix.portal.emojify.EmojiGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Container for emoji categories.
 */
public final class EmojiCategories {

    public List<Category> categories;

    public EmojiCategories(Context context, EmojiGroup[] emojiGroups) {
        this.categories = buildCategories(context, emojiGroups);
    }

    /**
     * Build the resulting categories list, one category per emoji group.
     *
     * @param context Context
     * @param emojiGroups emoji groups to convert
     * @return Resulting categories list
     */
    private static List<Category> buildCategories(Context context, EmojiGroup[] emojiGroups) {
        // The array index becomes the category id, so group 0 becomes "0" and group 1 becomes "1".
        // Reordering emojiGroups therefore changes the ids.
        List<Category> categories = new ArrayList<>(emojiGroups.length);
        for (int i = 0; i < emojiGroups.length; i++) {
            EmojiGroup emojiGroup = emojiGroups[i];
            categories.add(
                    new Category(
                            context,
                            String.valueOf(i),
                            emojiGroup.groupId,
                            buildEmojis(emojiGroup)
                    )
            );
        }
        return Collections.unmodifiableList(categories);
    }

    private static List<Item> buildEmojis(EmojiGroup emojiGroup) {
        // Item order follows the map's own iteration order.
        List<Item> resultTmp = new ArrayList<>(emojiGroup.emojisByCode.size());
        for (Map.Entry<Integer, String> emoji: emojiGroup.emojisByCode.entrySet()) {
            resultTmp.add(new Item(emoji.getValue(), new VectorDrawableType(emoji.getKey())));
        }
        return resultTmp;
    }
}

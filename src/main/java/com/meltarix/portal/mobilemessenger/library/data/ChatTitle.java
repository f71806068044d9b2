/*
 * Holds a chat title with a subtitle and gives them value equality.
 */
package com.meltarix.portal.mobilemessenger.library.data;

public final class ChatTitle {

    public final String title;

    public String subtitle;

    public ChatTitle(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }

    public ChatTitle(String title) {
        this.title = title;
        // The single-argument form sets an empty subtitle instead of null, so equals and hashCode
        // can call methods on it.
        subtitle = "";
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            ChatTitle other = (ChatTitle) o;
            // A null title would throw here and in hashCode.
            if (!title.equals(other.title)) {
                return false;
            }
            return subtitle.equals(other.subtitle);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return title.hashCode() * 31 + subtitle.hashCode();
    }
}

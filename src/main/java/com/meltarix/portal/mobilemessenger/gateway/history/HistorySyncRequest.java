/*
 * Mutable set of parameters for a history sync, compared by value. equals and hashCode use the
 * same six fields: userId, roomId, messageId, cursor, pageSize and fullSync. until and since take
 * part in neither, so requests that differ only in those two are equal and hash alike.
 */
package com.meltarix.portal.mobilemessenger.gateway.history;

import javax.annotation.Nullable;

public final class HistorySyncRequest {
    public String userId;
    public String roomId;
    public String messageId;
    @Nullable
    public String cursor;
    public Integer pageSize;
    public String until;
    public String since;
    public boolean fullSync;

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            HistorySyncRequest that = (HistorySyncRequest) o;
            if (this.fullSync != that.fullSync) {
                return false;
            } else if (this.pageSize != null) {
                if (!this.pageSize.equals(that.pageSize)) {
                    return false;
                }
            } else if (that.pageSize != null) {
                return false;
            }

            // The labeled block exits early when the userIds match, both null included; falling
            // through to the return means they differ.
            userIdEqual: {
                if (this.userId != null) {
                    if (this.userId.equals(that.userId)) {
                        break userIdEqual;
                    }
                } else if (that.userId == null) {
                    break userIdEqual;
                }

                return false;
            }

            if (this.roomId != null) {
                if (!this.roomId.equals(that.roomId)) {
                    return false;
                }
            } else if (that.roomId != null) {
                return false;
            }

            if (this.messageId != null) {
                if (!this.messageId.equals(that.messageId)) {
                    return false;
                }
            } else if (that.messageId != null) {
                return false;
            }

            // cursor is the last field checked, so its result decides equality once every other
            // field has matched.
            if (this.cursor != null) {
                return this.cursor.equals(that.cursor);
            } else {
                return that.cursor == null;
            }
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        // The fields are public and mutable, so changing one after the request is put in a
        // hash-based collection changes this hash and the request can no longer be found there.
        int result = this.pageSize != null ? this.pageSize.hashCode() : 0;
        result = 31 * result + (this.userId != null ? this.userId.hashCode() : 0);
        result = 31 * result + (this.roomId != null ? this.roomId.hashCode() : 0);
        result = 31 * result + (this.messageId != null ? this.messageId.hashCode() : 0);
        result = 31 * result + (this.cursor != null ? this.cursor.hashCode() : 0);
        // With every field null and fullSync true the result is 1: each 31*0+0 step stays 0 and
        // this last step adds 1.
        result = 31 * result + (this.fullSync ? 1 : 0);
        return result;
    }
}

/*
 * Holds one member row of a chat room for a list that is diffed and sorted. Identity for diffing
 * is the jid alone, while equals and hashCode cover all five fields, so the same member with a
 * changed name, image or flag counts as the same item with different content. Sorting compares
 * memberName.
 */
package com.meltarix.portal.mobilemessenger.library.data;

import com.meltarix.portal.mobilemessenger.library.ui.misc.DiffingListUpdater;

public final class RoomMemberListItem implements DiffingListUpdater.Identifiable, Comparable {
    public String jid;
    public String memberName;
    private String image;
    public boolean known;
    public boolean inActive;

    public RoomMemberListItem(String jid, String memberName, String image, boolean known, boolean inActive) {
        this.jid = jid;
        this.memberName = memberName;
        this.image = image;
        this.known = known;
        this.inActive = inActive;
    }

    /**
     * Casts o directly, so anything that is not a RoomMemberListItem throws ClassCastException.
     * The check compares the jid of this item and o.
     */
    @Override // Identifiable
    public final boolean isSameItem(Object o) {
        RoomMemberListItem roomMemberListItem = (RoomMemberListItem) o;
        return kotlin.jvm.internal.Intrinsics.areEqual(this.jid, roomMemberListItem.jid);
    }

    @Override // java.lang.Comparable
    public final int compareTo(Object o) {
        // The cast comes before the null check, so a null argument passes the cast and is then
        // rejected by checkParameterIsNotNull, which throws.
        RoomMemberListItem roomMemberListItem = (RoomMemberListItem) o;
        kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(roomMemberListItem, "other");
        String name = this.memberName;
        // A null memberName on this item compares as equal to anything, while a null name on the
        // other item is compared as an empty string; for example null against "Ann" gives 0, but
        // "Ann" against null gives a positive value.
        if (name == null) {
            return 0;
        }
        String otherName = roomMemberListItem.memberName;
        if (otherName == null) {
            otherName = "";
        }
        return name.compareTo(otherName);
    }

    @Override // java.lang.Object
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof RoomMemberListItem) {
                RoomMemberListItem roomMemberListItem = (RoomMemberListItem) o;
                return kotlin.jvm.internal.Intrinsics.areEqual(this.jid, roomMemberListItem.jid) && kotlin.jvm.internal.Intrinsics.areEqual(this.memberName, roomMemberListItem.memberName) && kotlin.jvm.internal.Intrinsics.areEqual(this.image, roomMemberListItem.image) && this.known == roomMemberListItem.known && this.inActive == roomMemberListItem.inActive;
            }
            return false;
        }
        return true;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        String jid = this.jid;
        // Each field is added and the running sum is multiplied by 31, with null strings counting
        // as 0 and booleans as 1 or 0; with all strings null, known true and inActive false, the
        // result is 31.
        int hashCode = (jid != null ? jid.hashCode() : 0) * 31;
        String memberName = this.memberName;
        int hashCode2 = (hashCode + (memberName != null ? memberName.hashCode() : 0)) * 31;
        String image = this.image;
        int hashCode3 = (hashCode2 + (image != null ? image.hashCode() : 0)) * 31;
        int knownHash = this.known ? 1 : 0;
        int hashCode4 = (hashCode3 + knownHash) * 31;
        int inActiveHash = this.inActive ? 1 : 0;
        return hashCode4 + inActiveHash;
    }

    @Override // java.lang.Object
    public final String toString() {
        return "RoomMemberListItem(jid=" + this.jid + ", memberName=" + this.memberName + ", image=" + this.image + ", known=" + this.known + ", isInActive=" + this.inActive + ")";
    }
}

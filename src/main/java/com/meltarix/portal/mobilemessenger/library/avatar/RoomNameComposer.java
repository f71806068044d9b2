/*
 * Builds the text shown for group rooms: a title from the participant list, chat status lines for
 * membership and ownership changes, and a rename notice. Both paths turn JIDs into display names,
 * comparing each JID with the local user's JID, which is read once from the settings label at
 * construction. Titles leave the local user out and sort the remaining names case-insensitively
 * before a template is chosen by how many names there are. Affiliation changes are grouped by
 * change type, each group is formatted on its own, and the group texts are joined with newlines in
 * added, left, owner order.
 */
package com.meltarix.portal.mobilemessenger.library.avatar;

import android.content.Context;

import com.meltarix.portal.mobilemessenger.gateway.room.RoomMessageFormatter;
import com.meltarix.portal.mobilemessenger.gateway.room.RoomStatusMessage.AffiliationChange;
import com.meltarix.portal.mobilemessenger.library.AppResources.StringRes;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.data.DisplayNameResolver;
import com.meltarix.portal.mobilemessenger.library.extensions.CollectionsKt;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;
import kotlin.text.StringsKt;

public final class RoomNameComposer implements RoomMessageFormatter {
	
	private final Context context;
	private final DisplayNameResolver userNameInteractor;
	/**
	 * Compared against participant JIDs to detect the local user; it is read only in the
	 * constructor, so the value stays fixed for this object's lifetime.
	 */
	private final String selfJid;

	public RoomNameComposer(Context context, UserPreferences messengerSettings, DisplayNameResolver userNameInteractor) {
		// A null argument throws here at construction rather than failing later inside a
		// formatting call.
		Intrinsics.checkParameterIsNotNull(context, "context");
		Intrinsics.checkParameterIsNotNull(messengerSettings, "messengerSettings");
		Intrinsics.checkParameterIsNotNull(userNameInteractor, "userNameInteractor");
		this.context = context;
		this.userNameInteractor = userNameInteractor;
		selfJid = messengerSettings.getLabel();
	}

	@Override
	public final String formatTitle(List<String> participantJids) {
		List participantJids1 = participantJids != null?participantJids:(List)kotlin.collections.CollectionsKt.emptyList();
		List<String> participantNames = this.resolveParticipantNames(participantJids1);

		switch(participantNames.size()) {
			// No other names remain: an error is logged with the raw list size, or the text "null"
			// when the list was null, and an empty title is returned.
			case 0:
				String tag = "Rooms";
				String message = "Could not compose room name";
				String prefix = "No participant names - participant count: ";
				StringBuilder messageBuilder = new StringBuilder();
				messageBuilder.append(prefix);
				messageBuilder.append(String.valueOf(participantJids != null?Integer.valueOf(participantJids.size()):null));
				// The exception is never thrown; it only carries the message to the logger.
				Exception exception = new Exception(messageBuilder.toString());


				Logger2.error(tag, message, (Throwable)exception);
				return "";
			case 1:
				return participantNames.get(0);
			case 2:
				String threeParticipantsTitle = this.context.getString(StringRes.msg_newroom_name_three_participants, new Object[]{participantNames.get(0), participantNames.get(1)});
				Intrinsics.checkExpressionValueIsNotNull(threeParticipantsTitle, "context.getString(R.stri…     participantNames[1])");
				return threeParticipantsTitle;
			default:
				// Example: sorted names [Ann, Bob, Cy] fill the template with Ann and 2.
				String moreParticipantsTitle = this.context.getString(StringRes.msg_newroom_name_more_participants, new Object[]{participantNames.get(0), Integer.valueOf(participantNames.size() - 1)});
				Intrinsics.checkExpressionValueIsNotNull(moreParticipantsTitle, "context.getString(R.stri…articipantNames.size - 1)");
				return moreParticipantsTitle;
		}
	}

	/**
	 * Drops every occurrence of the local JID, maps each remaining JID to a display name and sorts
	 * the names; a duplicated JID yields a duplicated name.
	 */
	private final List<String> resolveParticipantNames(List<String> participantJids) {
		Iterable source = (Iterable)participantJids;
		Collection destination = (Collection)(new ArrayList());
		Iterator iterator = source.iterator();

		while(iterator.hasNext()) {
			Object element = iterator.next();
			String it = (String)element;
			if(!Intrinsics.areEqual((Object) it, (Object) this.selfJid)) {
				destination.add(element);
			}
		}

		// The second pass runs over the filtered list, so the resolver is never asked for the
		// local JID here.
		source = (Iterable)((List)destination);
		destination = (Collection)(new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(source, 10)));
		iterator = source.iterator();

		while(iterator.hasNext()) {
			String participantJid = (String)iterator.next();
			destination.add(this.resolveParticipantName(participantJid));
		}

		List itemsToSort = (List)destination;
		// The result is in case-insensitive name order rather than input order, which decides
		// which name leads a title or message.
		return kotlin.collections.CollectionsKt.sortedWith((Iterable)itemsToSort, StringsKt.getCASE_INSENSITIVE_ORDER(StringCompanionObject.INSTANCE));
	}

	/**
	 * Returns the localized "you" string for the local JID and asks the name resolver for any
	 * other JID.
	 */
	private final String resolveParticipantName(String participantJid) {
		String participantName;
		if(Intrinsics.areEqual((Object) participantJid, (Object) this.selfJid)) {
			String it = this.context.getString(StringRes.msg_roomsettings_you);
			participantName = it;
		} else {
			participantName = this.userNameInteractor.getName(participantJid);
		}

		return participantName;
	}

	@Override
	public final String formatAffiliationChanges(Map<String, AffiliationChange> affiliationChanges) {
		// keysForValue picks the JIDs whose change matches the given value; a null map gives an
		// empty list for each group, so no group produces any text.
		List addedMemberJids = affiliationChanges != null?CollectionsKt.keysForValue(affiliationChanges, AffiliationChange.MEMBER_ADDED):null;
		List addedMemberJidsOrEmpty;
		if(addedMemberJids == null) {
			addedMemberJidsOrEmpty = (List)kotlin.collections.CollectionsKt.emptyList();
		} else {
			addedMemberJidsOrEmpty = addedMemberJids;
		}

		List addedMemberJids1 = addedMemberJidsOrEmpty;
		String addedChanges = this.formatChanges(AffiliationChange.MEMBER_ADDED, addedMemberJids1);
		List leftMemberJids = affiliationChanges != null?CollectionsKt.keysForValue(affiliationChanges, AffiliationChange.MEMBER_LEFT):null;
		List leftMemberJids1;
		if(leftMemberJids == null) {
			leftMemberJids1 = (List)kotlin.collections.CollectionsKt.emptyList();
		} else {
			leftMemberJids1 = leftMemberJids;
		}

		String leftChanges = this.formatChanges(AffiliationChange.MEMBER_LEFT, leftMemberJids1);
		List ownerChanged = affiliationChanges != null?CollectionsKt.keysForValue(affiliationChanges, AffiliationChange.OWNER_CHANGED):null;
		List possibleNewOwnerJids;
		if(ownerChanged == null) {
			possibleNewOwnerJids = (List)kotlin.collections.CollectionsKt.emptyList();
		} else {
			possibleNewOwnerJids = ownerChanged;
		}

		// The group order here fixes the line order of the combined message; the group texts are
		// joined with newlines by joinNonBlank.
		List formattedChanges = kotlin.collections.CollectionsKt.listOf(new String[]{addedChanges, leftChanges, this.formatChanges(AffiliationChange.OWNER_CHANGED, possibleNewOwnerJids)});
		return CollectionsKt.joinNonBlank((Iterable)formattedChanges, "\n");
	}

	/**
	 * An empty group gives an empty string and a single JID gives the per-person message. Several
	 * added or left members share one combined sentence, while several new owners each get their
	 * own line.
	 */
	private final String formatChanges(AffiliationChange affiliationChange, List<String> participantJids) {
		String result;
		switch(participantJids.size()) {
			case 0:
				result = "";
				break;
			case 1:
				result = this.formatChange(affiliationChange, (String)participantJids.get(0));
				break;
			default:
				String chatMessageBody;
				switch(affiliationChange) {
					case MEMBER_ADDED:
					case MEMBER_LEFT:
						List participantNames = this.namesWithYou(participantJids);
						// The last two names fill the template's slots and any earlier names are
						// put in front. Example: JIDs for self, Cy, Ann and Bob give [you, Ann,
						// Bob, Cy]; the template gets Bob and Cy, and "you, Ann, " is prefixed.
						String lastParticipantName = (String)participantNames.get(participantNames.size() - 1);
						StringBuilder statusMessageBase = this.createBaseMessage(affiliationChange, (String)participantNames.get(participantNames.size() - 2), lastParticipantName);
						if(participantNames.size() > 2) {
							appendOtherNames(statusMessageBase, participantNames);
						}

						chatMessageBody = statusMessageBase.toString();
						Intrinsics.checkExpressionValueIsNotNull(chatMessageBody, "statusMessageBase.toString()");
						result = chatMessageBody;
						break;
					case OWNER_CHANGED:
						// Each new owner goes through formatChange, so the local user gets the
						// dedicated "you" owner text.
						Iterable newOwnerJids = (Iterable)participantJids;
						Collection ownerMessages = (Collection)(new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(newOwnerJids, 10)));
						Iterator ownerIterator = newOwnerJids.iterator();

						while(ownerIterator.hasNext()) {
							String newOwnerJid = (String)ownerIterator.next();
							String ownerMessage = this.formatChange(affiliationChange, newOwnerJid);
							ownerMessages.add(ownerMessage);
						}

						List ownerMessageList = (List)ownerMessages;
						result = CollectionsKt.joinNonBlank((Iterable)ownerMessageList, "\n");
						break;
					default:
						result = "";
				}
		}

		return result;
	}

	/**
	 * The local user gets a message with no name in it; anyone else gets the member template
	 * filled with their resolved name.
	 */
	private final String formatChange(AffiliationChange changeAffiliation, String participantJid) {
		String chatMessageBody;
		if(Intrinsics.areEqual((Object) participantJid, (Object) this.selfJid)) {
			chatMessageBody = this.formatSelfChange(changeAffiliation);
		} else {
			String participantName = this.resolveParticipantName(participantJid);
			Intrinsics.checkExpressionValueIsNotNull(participantName, "queryParticipantName(participantJid)");
			chatMessageBody = this.formatMemberChange(participantName, changeAffiliation);
		}

		return chatMessageBody;
	}

	private final String formatSelfChange(AffiliationChange changeAffiliation) {
		String changeMessage;
		switch(changeAffiliation) {
			case MEMBER_ADDED:
				String text = this.context.getString(StringRes.msg_chat_message_room_you_invited);
				changeMessage = text;
				break;
			case MEMBER_LEFT:
				String text1 = this.context.getString(StringRes.msg_chat_message_room_you_kicked);
				changeMessage = text1;
				break;
			case OWNER_CHANGED:
				String text2 = this.context.getString(StringRes.msg_chat_message_room_you_new_owner);
				changeMessage = text2;
				break;
			// A change value outside the three handled ones throws here, whereas formatChanges
			// returns an empty string for such a value in its multi-JID branch.
			default:
				throw new NoWhenBranchMatchedException();
		}

		return changeMessage;
	}

	private final String formatMemberChange(String participantName, AffiliationChange changeAffiliation) {
		String chatMessageBody;
		switch(changeAffiliation) {
			case MEMBER_ADDED:
				String text = this.context.getString(StringRes.msg_chat_message_room_member_invited, new Object[]{participantName});
				chatMessageBody = text;
				break;
			case MEMBER_LEFT:
				String text1 = this.context.getString(StringRes.msg_chat_message_room_member_left, new Object[]{participantName});
				chatMessageBody = text1;
				break;
			case OWNER_CHANGED:
				String text2 = this.context.getString(StringRes.msg_chat_message_room_member_new_owner, new Object[]{participantName});
				chatMessageBody = text2;
				break;
			default:
				throw new NoWhenBranchMatchedException();
		}

		return chatMessageBody;
	}

	/**
	 * Unlike the title path, the local user is kept: the JID is removed during name resolution,
	 * then "you" is put at the front once, however many times the JID appears.
	 */
	private final List<String> namesWithYou(List<String> participantJids) {
		Collection resolvedNames = (Collection)this.resolveParticipantNames(participantJids);
		List memberNames = kotlin.collections.CollectionsKt.toMutableList(resolvedNames);
		if(participantJids.contains(this.selfJid)) {
			int firstIndex = 0;
			String you = this.context.getString(StringRes.msg_roomsettings_you);
			memberNames.add(firstIndex, you);
		}

		return memberNames;
	}

	/**
	 * A change type other than added or left gets an empty builder.
	 */
	private final StringBuilder createBaseMessage(AffiliationChange affiliationChange, String p1, String p2) {
		StringBuilder stringBuilder;
		switch(affiliationChange) {
			case MEMBER_ADDED:
				stringBuilder = new StringBuilder(this.context.getString(StringRes.msg_chat_message_room_members_multiple_invited, new Object[]{p1, p2}));
				break;
			case MEMBER_LEFT:
				stringBuilder = new StringBuilder(this.context.getString(StringRes.msg_chat_message_room_members_multiple_left, new Object[]{p1, p2}));
				break;
			default:
				stringBuilder = new StringBuilder();
		}

		return stringBuilder;
	}

	// Prefixes the message with every name except the last two, which the base message already holds.
	private static void appendOtherNames(StringBuilder statusMessage, List<String> memberNames) {
		StringBuilder otherNames = new StringBuilder();
		// endIndex is size minus three, the position of the last name not already in the template;
		// for four names it is 1, so indices 0 and 1 are prefixed, each followed by ", ".
		int endIndex = memberNames.size() - 2 - 1;
		int i = 0;
		if(i <= endIndex) {
			while(true) {
				otherNames.append((String)memberNames.get(i));
				otherNames.append(", ");
				if(i == endIndex) {
					break;
				}

				++i;
			}
		}

		// The prefix and base message are built in a separate builder and then copied back into
		// statusMessage, so the caller's builder ends up holding the full text.
		otherNames.append((CharSequence)statusMessage);
		statusMessage.delete(0, statusMessage.length());
		statusMessage.append((CharSequence)otherNames);
	}

	@Override
	public final String formatRoomName(String newRoomName) {
		// A null name becomes an empty string in the template.
		String text = this.context.getString(StringRes.msg_chat_message_room_name_changed, new Object[]{newRoomName != null?newRoomName:""});
		Intrinsics.checkExpressionValueIsNotNull(text, "context.getString(R.stri…RoomName.toEmptyIfNull())");
		return text;
	}
}

/*
 * Wraps Smack's multi-user chat API for room configuration and membership, and turns each library
 * failure into an IOException. Every room operation first resolves a MultiUserChat through
 * getMultiUserChat2. That method needs a live connection from findConnection and maps the caller's
 * chat id to a room JID with toRoomJid. A name change goes out as a submitted room-configuration
 * form, and member lists are read from owner and member affiliations. Membership is granted or
 * revoked by JID, and leaving a room is a revocation of the user's own JID.
 */
package com.meltarix.portal.mobilemessenger.gateway.room;

import com.meltarix.portal.mobilemessenger.gateway.GatewayException;
import com.meltarix.portal.mobilemessenger.xmpp.model.ChatService;
import com.meltarix.portal.mobilemessenger.xmpp.AbstractXmppBackend;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;
import org.jivesoftware.smackx.xdata.packet.DataForm;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public final class MucRoomClient extends AbstractXmppBackend {

    public MucRoomClient(ChatService chatService) {
        super(chatService);
    }

    final void ensureConnected() {
        connectionHolder.disconnect();
    }

    final String updateRoomName(@Nonnull final String chatId, @Nullable final String roomName) throws IOException {
        MultiUserChat chat = getMultiUserChat2(chatId);
        try {

            // Builds a submit form by hand instead of filling in a form fetched from the server,
            // so only FORM_TYPE and roomname are part of the request.
            Form configForm = new Form(DataForm.Type.submit);
            FormField formTypeField = new FormField("FORM_TYPE");
            formTypeField.addValue("http://jabber.org/protocol/muc#roomconfig");
            configForm.addField(formTypeField);

            FormField roomNameField = new FormField("roomname");
            // A null name is sent as an empty value; RoomManagerImpl.resolveRoomTitle treats an
            // empty server name as no name and falls back to a title built from the members.
            if (roomName != null) {
                roomNameField.addValue(roomName);
            } else {
                roomNameField.addValue("");
            }
            configForm.addField(roomNameField);

            chat.sendConfigurationForm(configForm);

            // Returns the room JID derived from chatId, not the new name.
            XMPPConnection connection = findConnection();
            return toRoomJid(chatId, connection);
        } catch (XMPPException.XMPPErrorException | SmackException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    @Nullable
    final String getRoomName(@Nonnull final String chatId) throws IOException {
        MultiUserChat chat = getMultiUserChat2(chatId);
        try {
            // Reads only the first value of the roomname field of the fetched configuration form,
            // so the form is expected to carry that field with at least one value.
            FormField roomNameField = chat.getConfigurationForm().getField("roomname");
            return (String) roomNameField.getValues().get(0);
        } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    final void addMembers(@Nonnull final String chatId, @Nonnull final List<String> memberNames) throws IOException {
        MultiUserChat chat = getMultiUserChat2(chatId);
        try {
            chat.grantMembership(toJids(memberNames));
        } catch (SmackException.NotConnectedException | XMPPException.XMPPErrorException | SmackException.NoResponseException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    /**
     * Get all owners and members of the specified room. Authorization and cancel errors of the server
     * return the users collected so far.
     *
     * @param chatId room ID
     * @return all users in the specified room
     * @throws IOException in case of network failures or timeout
     */
    @Nonnull final List<String> getMembers(@Nonnull final String chatId) throws IOException {
        MultiUserChat chat = getMultiUserChat2(chatId);
        List<String> memberNames = new ArrayList<>();
        try {
            for (Affiliate owner : chat.getOwners()) {
                memberNames.add(owner.getJid().toString());
            }

            for (Affiliate member : chat.getMembers()) {
                memberNames.add(member.getJid().toString());
            }
        } catch (SmackException.NoResponseException | SmackException.NotConnectedException | XMPPException.XMPPErrorException | InterruptedException e) {
            // AUTH and CANCEL errors return what was collected so far, with owners added before
            // members. If the owner query is refused the list is empty; if owners load but the
            // member query is refused, only the owners come back. Any other failure is wrapped in
            // IOException.
            if (e instanceof XMPPException.XMPPErrorException) {
                if (((XMPPException.XMPPErrorException) e).getXMPPError().getType() == XMPPError.Type.AUTH
                        || ((XMPPException.XMPPErrorException) e).getXMPPError().getType() == XMPPError.Type.CANCEL) {
                    return memberNames;
                }
            }
            throw new IOException(e);
        }
        return memberNames;
    }

    final void removeMembers(@Nonnull final String chatId, @Nonnull final List<String> memberNames) throws IOException {
        MultiUserChat chat = getMultiUserChat2(chatId);
        try {
            chat.revokeMembership(toJids(memberNames));
        } catch (SmackException.NotConnectedException | XMPPException.XMPPErrorException | SmackException.NoResponseException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    final void leaveRoom(@Nonnull final String chatId) throws IOException {
        // Leaving is a revocation of the signed-in user's own membership, using the JID from
        // getUserJid.
        removeMembers(chatId, Collections.singletonList(getUserJid()));
    }

    /**
     * Each name is parsed with JidCreate.from. A name that fails stringprep throws
     * XmppStringprepException, an IOException, before any membership request is sent.
     */
    private static List<Jid> toJids(final List<String> memberNames) throws XmppStringprepException {
        List<Jid> jids = new ArrayList<>();
        for (String memberName : memberNames) {
            jids.add(JidCreate.from(memberName));
        }
        return jids;
    }


    private MultiUserChat getMultiUserChat2(final String chatId) throws GatewayException, XmppStringprepException {
        // Throws GatewayException when there is no connection, before any room JID is built.
        XMPPConnection connection = findConnection();
        if (connection == null) {
            throw new GatewayException();
        }
        // Looks up the MultiUserChat for the JID from toRoomJid, parsed as an entity bare JID; a
        // result that is not a valid bare JID throws XmppStringprepException.
        MultiUserChat chat2 = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(JidCreate.entityBareFrom(toRoomJid(chatId, findConnection())));
        return chat2;
    }

    /**
     * Constructs a room id based on the specified group name and connection details.
     *
     * @param chatId     id of the group this chat connects to
     * @param connection xmpp connection
     * @return room id
     */
    public static String toRoomJid(String chatId, final XMPPConnection connection) {

        if (chatId.contains("muc_light")) {
            return chatId;
        } else {
            String host = connection.getServiceName().toString();
            return String.format("%s@%s.%s", chatId, "muc_light", host);
        }
    }
}

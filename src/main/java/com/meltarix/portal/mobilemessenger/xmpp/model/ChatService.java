/*
 * Defines the contract for the chat connection layer: connecting, looking up sub-services by
 * class, sending messages, receipts and invitations, fetching the roster and history through
 * callbacks, syncing addresses, uploading files, and exposing the Smack connection and its state.
 * Blocking single operations declare IOException, while list operations report back through
 * callbacks.
 */
package com.meltarix.portal.mobilemessenger.xmpp.model;

import com.meltarix.portal.mobilemessenger.MessageTransport;
import com.meltarix.portal.mobilemessenger.SuccessErrorCallback;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.xmpp.ConnectionState;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

import org.jivesoftware.smack.XMPPConnection;

public interface ChatService {
    void connect();

    void disconnect();

    <T> boolean hasService(@Nonnull Class<T> service);

    @Nonnull
    <T> T getService(@Nonnull Class<T> service);

    void registerCallback(SuccessErrorCallback<Void, Throwable> successErrorCallback);

    void addAddress(MessageTransport address);

    void sendMessage(@Nonnull ChatMessage chatMessage) throws IOException;

    void sendReceipt(String peer, String addr, int state) throws IOException;

    void fetchRoster(String queryId, String softwareVersion, RosterListener callback);

    void fetchHistory(String since, String queryId, LifecycleCallback callback);

    void sendInvitation(String token, String userId, String path) throws IOException;

    void syncAddresses(List<AddressEntry> addresses, RosterListener callback);

    void uploadFiles(List<XFile> files, String jid, SuccessErrorCallback<List<XFile>, Throwable> successErrorCallback);
    
    XFile uploadFile(XFile file, String jid) throws IOException;

    ConnectionState getRepository();

    XMPPConnection getConnection();

    void removeAddress(MessageTransport address);

    void saveMessage(ChatMessage message);
}

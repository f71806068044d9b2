/*
 * Keeps every group chat, and keeps any other chat only when its name is non-null and accepted by
 * Chat.isJid.
 */
package com.meltarix.portal.mobilemessenger.library.rx.filter;

import com.meltarix.portal.mobilemessenger.data.Chat;

import rx.functions.Func1;

public final class JidChatFilter implements Func1 {
    @Override
    public final Object call(Object object) {
        Chat chat = (Chat)object;
        if (!chat.isGroupChat()) {
            String name = chat.getName();
            return name != null && Chat.isJid(name);
        }

        return true;
    }
}

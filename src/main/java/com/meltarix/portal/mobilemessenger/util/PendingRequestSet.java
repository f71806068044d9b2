package com.meltarix.portal.mobilemessenger.util;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Ids of requests in flight, compared by content; safe to share between threads.
 */
public final class PendingRequestSet {

    private final Set<ByteBuffer> pending = Collections.synchronizedSet(new HashSet<ByteBuffer>());

    /** @return true if the id was not pending yet */
    public boolean add(byte[] id) {
        return pending.add(ByteBuffer.wrap(id.clone()));
    }

    public void remove(byte[] id) {
        pending.remove(ByteBuffer.wrap(id));
    }
}

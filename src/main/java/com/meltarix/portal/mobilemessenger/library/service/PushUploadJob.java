package com.meltarix.portal.mobilemessenger.library.service;

import com.evernote.android.job.c_2;
import com.meltarix.portal.mobilemessenger.library.storage.MessengerLibrary;

import java.util.concurrent.TimeUnit;

public final class PushUploadJob extends com.evernote.android.job.c_2 {

    private static final long DELAY_MILLIS = TimeUnit.SECONDS.toMillis(5);

    public static void scheduleUpload(String token) {
        com.evernote.android.job.a.a.b_2 extras = new com.evernote.android.job.a.a.b_2();
        // The token travels in the extras under "push_token".
        extras.a.put("push_token", token);
        com.evernote.android.job.l.b_2 builder = new com.evernote.android.job.l.b_2("push-upload");
        builder.o = com.evernote.android.job.l.d_2.CONNECTED;
        // The values are 1 ms and 5000 ms, with the CONNECTED requirement.
        com.evernote.android.job.l.b_2 request = builder.a(1, DELAY_MILLIS);
        request.r = true;
        request.i = true;
        request.p = new com.evernote.android.job.a.a.b_2(extras);
        request.d().i();
    }

    @Override
    public final c_2.b_2 a(c_2.a_2 work) {
        // Returns FAILURE while the library is not initialized, with no retry from here.
        if (MessengerLibrary.INSTANCE.isInitialized()) {
            return MessengerLibrary.INSTANCE.getComponent().getPushUploadTask().runJob(work);
        } else {
            return c_2.b_2.FAILURE;
        }
    }
}

/*
 * Each GIF read is kept in memory under a numbered handle, and every later call looks the frame up
 * by that handle. openFile and openStream decode and register a frame; the size, frame-count and
 * render calls read it; free drops it. Frames live in a static concurrent map, so handles from
 * parallel Picasso threads don't collide.
 */
package com.meltarix.portal.mobilemessenger.library.image2;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test helper: android-gif-drawable decodes in a native library built for Android only. Under
 * Robolectric this shadow of its decoder handle reads the GIF with the JDK's reader instead (the
 * first frame; nothing is animated).
 */
@Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
public class ShadowGifInfoHandle {
    private static final Map<Long, BufferedImage> FRAMES = new ConcurrentHashMap<>();
    /**
     * Starts at 0, so the first handle is 1.
     */
    private static final AtomicLong HANDLES = new AtomicLong();

    @Implementation
    protected static long openStream(InputStream stream) throws IOException {
        // ImageIO.read returns null when no installed reader recognises the bytes; that case
        // becomes an IOException.
        BufferedImage frame = ImageIO.read(stream);
        if (frame == null) {
            throw new IOException("not a GIF");
        }
        long handle = HANDLES.incrementAndGet();
        FRAMES.put(handle, frame);
        return handle;
    }

    @Implementation
    protected static long openFile(String path) throws IOException {
        try (InputStream stream = new FileInputStream(path)) {
            return openStream(stream);
        }
    }

    @Implementation
    protected static int getWidth(long handle) {
        // After free, or for an unknown handle, the lookup is null and this throws a
        // NullPointerException.
        return FRAMES.get(handle).getWidth();
    }

    @Implementation
    protected static int getHeight(long handle) {
        return FRAMES.get(handle).getHeight();
    }

    @Implementation
    protected static int getNumberOfFrames(long handle) {
        return 1;
    }

    /** Draws the frame; -1: no next frame to schedule. */
    @Implementation
    protected static long renderFrame(long handle, Bitmap bitmap) {
        BufferedImage frame = FRAMES.get(handle);
        int width = frame.getWidth();
        // Copies the frame's ARGB pixels row by row, with the frame width as the stride.
        bitmap.setPixels(frame.getRGB(0, 0, width, frame.getHeight(), null, 0, width), 0, width, 0, 0,
                width, frame.getHeight());
        return -1;
    }

    @Implementation
    protected static void free(long handle) {
        FRAMES.remove(handle);
    }
}

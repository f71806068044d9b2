package com.meltarix.portal.mobilemessenger.library.chat;

/**
 * Camera hardware and platform details.
 */
public interface CameraInfo {

    /**
     * Returns {@code true} if the device reports it has at least Android Jelly Bean MR2.
     *
     * @return return {@code true} if the device reports it has at least Android Jelly Bean MR2.
     */
    boolean isAtLeastJellyBeanMr2();

    /**
     * Returns the number of cameras of this device.
     *
     * @return the number of cameras reported by the device.
     */
    int getCameraCount();

}

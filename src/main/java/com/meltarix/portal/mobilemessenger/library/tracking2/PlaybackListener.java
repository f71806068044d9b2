package com.meltarix.portal.mobilemessenger.library.tracking2;

/**
 * Playback controls; seekBy takes a relative offset, seekTo an absolute position.
 */
public interface PlaybackListener {
    boolean canSeek();

    boolean isPlaying();

    void pause();

    void prepare();

    void release();

    void reset();

    void seekBy(long offset);

    void seekTo(long position);

    void setSpeed(int speed);

    void start();

    void stop();
}

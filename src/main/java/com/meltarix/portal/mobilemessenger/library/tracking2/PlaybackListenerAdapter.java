package com.meltarix.portal.mobilemessenger.library.tracking2;

/**
 * Empty defaults, so implementers override only what they use. canSeek reports true and isPlaying
 * false unless overridden.
 */
public class PlaybackListenerAdapter implements PlaybackListener {
    @Override
    public boolean canSeek() {
        return true;
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public void pause() {
    }

    @Override
    public void prepare() {
    }

    @Override
    public void release() {
    }

    @Override
    public void reset() {
    }

    @Override
    public void seekBy(long offset) {
    }

    @Override
    public void seekTo(long position) {
    }

    @Override
    public void setSpeed(int speed) {
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }
}

/*
 * Stand-in for android-transcoder's (net.ypresto.androidtranscoder 0.2/0.3) output format
 * choice, which no reachable registry serves: the one member VideoTranscoder implements.
 */
package net.ypresto.androidtranscoder.format;

import android.media.MediaFormat;

public interface MediaFormatStrategy {
    MediaFormat createVideoOutputFormat(MediaFormat inputFormat);
}

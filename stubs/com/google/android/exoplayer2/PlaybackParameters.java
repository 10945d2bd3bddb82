// Stand-in for ExoPlayer 2.x, which no registry here serves: only what ForegroundService calls.
package com.google.android.exoplayer2;

public final class PlaybackParameters {
}

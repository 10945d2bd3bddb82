// Stand-in for ExoPlayer 2.x, which no registry here serves: only what ForegroundService calls.
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}

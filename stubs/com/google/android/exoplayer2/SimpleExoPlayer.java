// Stand-in for ExoPlayer 2.x, which no registry here serves: only what ForegroundService calls.
// It hands the stream on to android.media.MediaPlayer.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.google.android.exoplayer2.source.ExtractorMediaSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SimpleExoPlayer implements Player {
    private final Context context;
    private final List<EventListener> listeners = new ArrayList<>();
    private MediaPlayer mediaPlayer;
    private boolean playWhenReady;
    private boolean prepared;

    SimpleExoPlayer(Context context) {
        this.context = context;
    }

    /**
     * This stub plays through android.media.MediaPlayer and reports only STATE_READY, never
     * buffering or ended, unlike ExoPlayer, which decodes the stream itself.
     */
    public void prepare(ExtractorMediaSource mediaSource) {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            if (playWhenReady) {
                mp.start();
            }
            for (EventListener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, STATE_READY);
            }
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            reportError(new ExoPlaybackException("MediaPlayer error " + what + "/" + extra, null));
            return true;
        });
        try {
            mediaPlayer.setDataSource(context, mediaSource.uri,
                    Collections.singletonMap("User-Agent", mediaSource.dataSourceFactory.userAgent));
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            reportError(new ExoPlaybackException(e.getMessage(), e));
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (prepared && playWhenReady) {
            mediaPlayer.start();
        } else if (prepared) {
            mediaPlayer.pause();
        }
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    /**
     * Before prepare, this stub throws on the null mediaPlayer, unlike ExoPlayer, where stop needs
     * no prepare.
     */
    public void stop() {
        prepared = false;
        mediaPlayer.reset();
    }

    public void release() {
        prepared = false;
        mediaPlayer.release();
    }

    private void reportError(ExoPlaybackException error) {
        for (EventListener listener : listeners) {
            listener.onPlayerError(error);
        }
    }
}

/*
 * Plays one audio stream in a service that stays in the foreground while playing. MainActivity
 * sends start intents carrying the stream URL and station texts, and stop intents, and
 * onStartCommand dispatches on the intent action. A start replaces any current player through
 * play, which calls stop first, and then posts an ongoing notification that also moves the service
 * to the foreground, using a notification channel on Android O and later. A stop releases the
 * player, removes the notification and ends the service. The player field is the only state that
 * these methods share.
 */
package com.soltevex.hardataradio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

public class ForegroundService extends Service {

    /**
     * Used both to create the channel and to build the Android O notification, so the two always
     * refer to the same channel.
     */
    private static final String CHANNEL_ID = "Soltevex.Radio";

    /**
     * Current player, or null when nothing is playing; play creates it, and stop releases it and
     * clears it.
     */
    private SimpleExoPlayer player;
    /**
     * Last stream URL read from a start intent.
     */
    private String streamURL;

    public void onCreate() {
        super.onCreate();
    }

    /**
     * A start action with a non-empty streamURL extra begins playback and then goes foreground. If
     * the intent has no extras or no URL, a NullPointerException ends the start branch with
     * nothing played. A null intent or action is caught by the outer try. START_NOT_STICKY means
     * that if the system kills the service, it is not recreated unless new start intents arrive.
     */
    public int onStartCommand(final Intent intent, int flags, int startId) {
        try {
            if (intent.getAction().equals("hardataradio.action.startforeground")) {
                try {
                    streamURL = intent.getExtras().getString("streamURL");
                    // An empty URL starts nothing and posts no notification.
                    if(!streamURL.isEmpty()) {
                        // On O and later, a service launched with startForegroundService must call
                        // startForeground soon after it starts, and the branch below does that.
                        this.play(streamURL);
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // The channel must exist before a notification that names it is
                            // posted; creating it again with the same ID on a later start is
                            // allowed.
                            createNotificationChannel();
                            showNotificationO(
                                    intent.getExtras().getString("stationName"),
                                    intent.getExtras().getString("stationDesc"));
                        } else {
                            showNotification(
                                    intent.getExtras().getString("stationName"),
                                    intent.getExtras().getString("stationDesc"));
                        }
                    }
                } catch(NullPointerException e) {
                    e.getMessage();
                }
            } else if (intent.getAction().equals("hardataradio.action.stopforeground")) {
                // The player is released first, then the notification and foreground state are
                // dropped, then the service stops itself, which later runs onDestroy.
                this.stop();
                this.closeNotification();
                this.stopSelf();
            }
        } catch(Exception e) {
            e.getMessage();
        }

        return START_NOT_STICKY;
    }

    /**
     * Calls stop again; when an earlier stop action already cleared the player, the exception
     * inside stop is caught and the field stays null.
     */
    public void onDestroy() {
        super.onDestroy();
        this.stop();
    }

    /**
     * Builds a fresh player for the URL and starts it at once. Calling stop first releases any
     * previous player, so a second start intent with a new URL ends the old stream before the new
     * one is prepared.
     */
    public void play(String streamUrl) {
        this.stop();
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        // The bandwidth meter feeds the adaptive selection factory, which the track selector uses
        // when it chooses among tracks.
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        this.player = ExoPlayerFactory.newSimpleInstance(this, trackSelector);
        // Requests made through these data sources carry a user agent built from the app and a
        // fixed name.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "vendorradio"));
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // The two null arguments leave out the event handler and the load-event listener.
        ExtractorMediaSource mediaSource = new ExtractorMediaSource(
                Uri.parse(streamUrl),
                dataSourceFactory,
                extractorsFactory,
                null,
                null);
        player.prepare(mediaSource);
        // With playWhenReady set to true, playback begins as soon as enough data is buffered, with
        // no further call.
        player.setPlayWhenReady(true);
        // Every callback body is empty, so player errors and state changes reach no other code
        // here.
        player.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest) {}
            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {}
            @Override
            public void onLoadingChanged(boolean isLoading) {}
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {}
            @Override
            public void onRepeatModeChanged(int repeatMode) {}
            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {}
            @Override
            public void onPlayerError(ExoPlaybackException error) {}
            @Override
            public void onPositionDiscontinuity(int reason) {}
            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}
            @Override
            public void onSeekProcessed() {}
        });
    }
    /**
     * Stops the player, releases it and clears the field so play can build a new one. If the
     * player is already null, the first call throws, the catch ends the method, and the field
     * stays null.
     */
    public void stop() {
        try {
            this.player.stop();
            this.player.release();
            this.player = null;
        } catch(Exception e) {
            e.getMessage();
        }
    }

    /**
     * Low importance means notifications on this channel make no sound. The SDK check repeats the
     * caller's check because NotificationChannel exists only from O on.
     */
    private void createNotificationChannel() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Builds the ongoing notification on the channel and makes the service foreground under ID 2.
     * Tapping it brings MainActivity forward; CLEAR_TOP together with SINGLE_TOP reuses an
     * instance already on top instead of stacking a new one.
     */
    public void showNotificationO(String stationName, String stationDesc) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 and an equal intent in both notification methods let the system return
        // the same PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(stationName)
                .setContentText(stationDesc)
                .setSmallIcon(R.drawable.notificationicon)
                .setContentIntent(pendingIntent)
                .setWhen(0)
                .setOngoing(true)
                .build();

        // startForeground both posts the notification and marks the service as foreground, which
        // makes the system far less likely to stop it while the app is in the background.
        startForeground(2, notification);
    }

    /**
     * Path for versions before O: same content, shown under ID 1. The channel ID passed to the
     * builder is ignored on these versions.
     */
    public void showNotification(String stationName, String stationDesc) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "default");
        builder.setContentTitle(stationName)
                .setContentText(stationDesc)
                .setSmallIcon(R.drawable.notificationicon)
                .setContentIntent(pendingIntent)
                .setWhen(0)
                .setOngoing(true);
        builder.setContentIntent(pendingIntent);
        Notification notification = builder.build();
        // FLAG_NO_CLEAR keeps the notification from being removed by a clear-all action.
        notification.flags = notification.flags | Notification.FLAG_NO_CLEAR;
        startForeground(1, notification);
    }

    /**
     * Cancels ID 1 and then leaves the foreground; stopForeground(true) also removes whatever
     * notification was posted with startForeground.
     */
    public void closeNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
        stopForeground(true);
    }

    /**
     * Returning null means no component can bind, so the service is driven only through start
     * intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

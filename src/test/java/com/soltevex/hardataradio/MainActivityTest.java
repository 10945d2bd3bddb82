/*
 * Runs MainActivity, ForegroundService and InfoActivity under Robolectric against a local HTTP
 * server that returns the served string for every path, with Settings.stationDataURL pointed at
 * it. setUp resets MainActivity's static flags and registers the stream with ShadowMediaPlayer, so
 * each test starts from the asset station and can have its player prepared. Most tests launch the
 * activity, wait for the downloaded station to replace the asset one, then check the service
 * intents, button drawables and view visibilities that follow. Robolectric only records
 * startService calls, so service commands are replayed by hand from the recorded intents.
 */
package com.soltevex.hardataradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Must equal the streamURL the served list gives the playable station, since the start intent
     * is compared with it and the shadow player only knows media registered under this source.
     */
    private static final String STREAM = "http://stream.example.com/hardata";

    private HttpServer server;
    /**
     * Read by the handler on each request, so a test that edits it before launching changes the
     * list the activity downloads.
     */
    private String served;
    /**
     * Updated by the ShadowMediaPlayer create listener to the most recently created player, so
     * after a restart it names the service's new player rather than the old one.
     */
    private MediaPlayer mediaPlayer;
    private Application app;
    private AudioManager audio;

    @Before
    public void setUp() throws Exception {
        // Relative path, so tests must run with the project folder holding stubs as the working
        // directory.
        served = new String(Files.readAllBytes(Paths.get("stubs/stations.json")), StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Settings.stationDataURL = "http://127.0.0.1:" + server.getAddress().getPort() + "/stations.json";
        // These flags are static and outlive each activity, so they are reset here: firstCreate
        // becomes true, isPlaying and resumeAfterBreak become false.
        for (String name : new String[] {"firstCreate", "isPlaying", "resumeAfterBreak"}) {
            Field field = MainActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("firstCreate"));
        }
        app = RuntimeEnvironment.getApplication();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Gives STREAM a 60000 ms duration and 0 ms preparation delay, so prepareAsync completes
        // once the main looper is idled.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mediaPlayer = player);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Polls every 20 ms and idles the main looper between checks so that results posted back from
     * loading code run; a 10000 ms limit allows at most 500 polls. It returns the final check, so
     * with a condition that never holds it just lets time pass.
     */
    private static boolean waitFor(BooleanSupplier done, int millis) throws InterruptedException {
        for (int waited = 0; waited < millis && !done.getAsBoolean(); waited += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.getAsBoolean();
    }

    private ActivityController<MainActivity> launchAndLoad() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Fails the test unless the downloaded entry replaces the asset station within 10 seconds.
        assertTrue(waitFor(() -> MainActivity.currentStation.name.equals("Hardata Radio"), 10000));
        return controller;
    }

    private static int backgroundOf(MainActivity activity, int id) {
        // Compares button states as the R.drawable id the background was inflated from.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private Intent nextService() {
        // Removes and returns the oldest recorded startService intent, or null when none remain,
        // so each call consumes one.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void showsAssetStationAndKeepsItWhenListIsUnreachable() throws Exception {
        // With the server down the list download fails, so the asset station and its single
        // Facebook button stay and nothing starts playing.
        server.stop(0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Radio Ejemplo", MainActivity.currentStation.name);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnFacebook).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnInstagram).getVisibility());
        // Lets the failed load run for a second before checking that the asset station is kept.
        waitFor(() -> false, 1000);
        assertEquals("Radio Ejemplo", MainActivity.currentStation.name);
        assertEquals(R.drawable.btnplay, backgroundOf(activity, R.id.btnPlay));
        assertNull(nextService());
    }

    @Test
    public void playsThroughServiceAndStopsAgain() throws Exception {
        // Loading an enabled station starts playback at once, so the first recorded service intent
        // carries its stream, name and description.
        MainActivity activity = launchAndLoad().get();
        Intent start = nextService();
        assertEquals("hardataradio.action.startforeground", start.getAction());
        assertEquals(STREAM, start.getStringExtra("streamURL"));
        assertEquals("Hardata Radio", start.getStringExtra("stationName"));
        assertEquals("En vivo", start.getStringExtra("stationDesc"));
        assertEquals(R.drawable.btnpause, backgroundOf(activity, R.id.btnPlay));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgBackgroundAnimation).getVisibility());

        // The service is built from the recorded intent, and idling the looper runs the prepared
        // callback that starts the player.
        ServiceController<ForegroundService> service = Robolectric.buildService(ForegroundService.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DataSource.toDataSource(STREAM), shadowOf(mediaPlayer).getDataSource());
        assertTrue(mediaPlayer.isPlaying());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Reproducción", notifications.getNotificationChannel("Soltevex.Radio").getName());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Hardata Radio", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("En vivo", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.notificationicon, notification.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // A second start command with the same intent must end the first player and leave a new
        // one playing.
        MediaPlayer first = mediaPlayer;
        service.withIntent(start).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(mediaPlayer.isPlaying());

        // Pressing the button while playing sends a stop intent instead of a start.
        activity.findViewById(R.id.btnPlay).performClick();
        Intent stop = nextService();
        assertEquals("hardataradio.action.stopforeground", stop.getAction());
        // Stopping ends the player, removes the notification and stops the service itself, while
        // the screen returns to the play drawable.
        service.withIntent(stop).startCommand(0, 3);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(R.drawable.btnplay, backgroundOf(activity, R.id.btnPlay));
        assertEquals(View.GONE, activity.findViewById(R.id.imgBackgroundAnimation).getVisibility());
        // Destroying a freshly started service must end its player even though it never prepared.
        Robolectric.buildService(ForegroundService.class, start).create().startCommand(0, 1).destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());
    }

    @Test
    public void volumeBarAndKeysSetMusicVolume() throws Exception {
        // Built without waiting for the list, since only the volume controls are checked.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SeekBar bar = activity.findViewById(R.id.volumeBar);
        // The bar writes STREAM_MUSIC volume directly; each volume key then steps it by one and
        // moves the bar to match, so 5 becomes 6 and back to 5.
        bar.setProgress(5);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(6, bar.getProgress());
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(5, bar.getProgress());
    }

    @Test
    public void losingAudioFocusStopsAndRegainingPlays() throws Exception {
        MainActivity activity = launchAndLoad().get();
        // Discards the start intent sent on load, so the next intent read is the one caused by
        // focus change.
        nextService();
        // Uses the listener from the activity's last focus request: transient loss must stop
        // playback and regaining focus must start it again.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audio).getLastAudioFocusRequest().listener;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals("hardataradio.action.stopforeground", nextService().getAction());
        assertEquals(R.drawable.btnplay, backgroundOf(activity, R.id.btnPlay));
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("hardataradio.action.startforeground", nextService().getAction());
        assertEquals(R.drawable.btnpause, backgroundOf(activity, R.id.btnPlay));
    }

    @Test
    public void headphonesUnpluggedStopsPlayback() throws Exception {
        MainActivity activity = launchAndLoad().get();
        nextService();
        // The noisy broadcast, as when audio output leaves headphones, reaches the activity's
        // receiver only after the looper is idled.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hardataradio.action.stopforeground", nextService().getAction());
        assertEquals(R.drawable.btnplay, backgroundOf(activity, R.id.btnPlay));
    }

    @Test
    public void recreatedScreenKeepsPlayingUntilDestroyed() throws Exception {
        ActivityController<MainActivity> controller = launchAndLoad();
        // The recreated screen still shows pause, so playback state carries over recreation, and
        // its receiver still stops playback on the noisy broadcast.
        MainActivity activity = controller.recreate().get();
        assertEquals(R.drawable.btnpause, backgroundOf(activity, R.id.btnPlay));
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.btnplay, backgroundOf(activity, R.id.btnPlay));
        // Restarts playback, then clears recorded intents so the only one read afterwards comes
        // from destroying the activity.
        activity.findViewById(R.id.btnPlay).performClick();
        shadowOf(app).clearStartedServices();
        controller.destroy();
        assertEquals("hardataradio.action.stopforeground", nextService().getAction());
        // Destroying the screen must also abandon audio focus with the activity as the listener.
        assertEquals(activity, shadowOf(audio).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void loadsStationFromListAndShowsAtMostItsButtons() throws Exception {
        MainActivity activity = launchAndLoad().get();
        assertEquals(STREAM, nextService().getStringExtra("streamURL"));
        // The downloaded entry makes all four social buttons visible, while the web site button
        // stays hidden on the default narrow configuration.
        for (int id : new int[] {R.id.btnFacebook, R.id.btnTwitter, R.id.btnInstagram, R.id.btnYouTube}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.btnWebSite).getVisibility());
        // Clicking a social button opens its URL with ACTION_VIEW.
        activity.findViewById(R.id.btnYouTube).performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://youtube.example.com/hardata", view.getDataString());

        // Qualifiers apply to activities built afterwards, so a second activity is created to see
        // the web site button on a 600dp-wide screen.
        RuntimeEnvironment.setQualifiers("w600dp");
        MainActivity wide = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, wide.findViewById(R.id.btnWebSite).getVisibility());
    }

    @Test
    public void disabledStationIsShownButNotPlayed() throws Exception {
        // The search text must match the served file exactly, or replace changes nothing and the
        // station stays enabled; when disabled, the station is shown with an empty stream and the
        // play button does nothing.
        served = served.replace("\"stationId\":16,\"enabled\":true", "\"stationId\":16,\"enabled\":false");
        MainActivity activity = launchAndLoad().get();
        assertEquals("", MainActivity.currentStation.streamURL);
        activity.findViewById(R.id.btnPlay).performClick();
        assertNull(nextService());
        assertEquals(R.drawable.btnplay, backgroundOf(activity, R.id.btnPlay));
    }

    @Test
    public void entryWithMissingFieldLeavesAssetStation() throws Exception {
        // Dropping the name from the entry makes the list load fail, so waitFor is expected to
        // time out after one second with the asset station kept and no playback started.
        served = served.replace("\"name\":\"Hardata Radio\",", "");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(waitFor(() -> MainActivity.currentStation.name.equals("Hardata Radio"), 1000));
        assertEquals("Radio Ejemplo", MainActivity.currentStation.name);
        assertNull(nextService());
    }

    @Test
    public void sharesStationWithStoreLinks() throws Exception {
        MainActivity activity = launchAndLoad().get();
        // Each store link follows the share text after two newline and carriage return pairs.
        String links = "\n\r\n\rhttps://play.example.com/hardata\n\r\n\rhttps://apps.example.com/hardata";
        activity.findViewById(R.id.btnShare).performClick();
        // The share button starts a chooser titled Compartir con that wraps the ACTION_SEND
        // intent.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals("Compartir con", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Estoy escuchando Hardata Radio" + links, send.getStringExtra(Intent.EXTRA_TEXT));

        ((TextView) activity.findViewById(R.id.lblSongName)).setText("Canción");
        // Once a song name is shown, the message names the song and then the station.
        activity.findViewById(R.id.btnShare).performClick();
        send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Estoy escuchando Canción en Hardata Radio" + links, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void infoScreenShowsStationAndVersion() throws Exception {
        MainActivity activity = launchAndLoad().get();
        activity.findViewById(R.id.btnInfo).performClick();
        // InfoActivity is built from the intent the info button started, and it must show the
        // loaded station's texts and the app version.
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("Hardata Radio", ((TextView) info.findViewById(R.id.lblStationName)).getText().toString());
        assertEquals("En vivo", ((TextView) info.findViewById(R.id.lblStationDesc)).getText().toString());
        assertEquals("La emisora de la aplicación, en vivo todo el día.", ((TextView) info.findViewById(R.id.lblStationLongDesc)).getText().toString());
        assertEquals("v1.0", ((TextView) info.findViewById(R.id.lblVersion)).getText().toString());
        // The logo opens the program's web page, and the close button finishes the screen.
        info.findViewById(R.id.imgSoltevexLogo).performClick();
        assertEquals("http://www.station-software.example/radio", shadowOf(app).getNextStartedActivity().getDataString());
        info.findViewById(R.id.btnClose).performClick();
        assertTrue(info.isFinishing());
    }
}

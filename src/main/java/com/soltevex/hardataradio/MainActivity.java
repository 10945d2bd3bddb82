/*
 * Runs the player screen: it loads station data, shows the station's controls and social buttons,
 * and starts or stops playback by sending intents to ForegroundService. Station data is read first
 * from a bundled asset and then replaced by an asynchronous network request, which starts playback
 * when it arrives. Playback state lives in static fields so it outlives the activity when it is
 * recreated, and onCreate uses firstCreate to choose between loading data and resuming or
 * redrawing. Audio focus loss and the becoming-noisy broadcast stop playback; a later focus gain
 * resumes it only if a loss stopped it.
 */
package com.soltevex.hardataradio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements AudioManager.OnAudioFocusChangeListener{

    /**
     * Static, so InfoActivity and recreated instances share it. It starts as a disabled fallback
     * with ID -1 until station JSON replaces it.
     */
    public static Station currentStation = new Station(-1,false, "Vendor Radio", "", "", "Emisora fuera de servicio.", "", "", "", "", "", "", "");

    /**
     * Static flags that outlive the activity. isPlaying tracks whether a start intent was last
     * sent with no stop after it, firstCreate is true only until the first onCreate finishes, and
     * resumeAfterBreak records that an audio focus loss stopped playback.
     */
    private static boolean isPlaying = false;
    private static boolean firstCreate = true;
    private static boolean resumeAfterBreak = false;

    private ImageView backgroundAnimationImg;
    private TextView songNameLbl;
    private TextView artistLbl;
    private AnimationDrawable backgroundAnimation;
    /**
     * Assigned only by setupPlayer on the first create, and reused by later instances; it must be
     * set before setupVolumeSlider and requestAudioFocus run.
     */
    private static AudioManager audioManager;
    private SeekBar volumeBar;
    /**
     * Last volume read at setup or set through the volume keys.
     */
    private int currentVolume;
    private IntentFilter becomingNoisyIntent;
    private BroadcastReceiver becomingNoisyReceiver;
    private BroadcastReceiver headsetPlugReceiver;
    private IntentFilter headsetPlugIntent;
    /**
     * Upper limit on visible social buttons; optimizeForDeviceSize lowers it to 4 on narrow
     * screens.
     */
    private int maxSocialButtons = 5;

    /**
     * Order matters: setupPlayer must run before setupVolumeSlider and requestAudioFocus because
     * both use audioManager, and the receivers must be built before play registers them.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);

        this.optimizeForDeviceSize();
        this.setupBackgroundAnimation();
        this.setupLabels();
        if(firstCreate) {
            this.setupPlayer();
        }
        this.setupVolumeSlider();

        this.requestAudioFocus();
        this.setupBecomingNoisyReceiver();
        this.setupHeadsetPlugReceiver();

        // On the first create, data is loaded and playback starts when the network copy arrives.
        // On a later create, playback starts if it is stopped; otherwise the play button and
        // social buttons are redrawn from the shared state.
        if(firstCreate) {
            this.loadStationFromJSON();
        } else {
            if(!isPlaying) {
                this.play();
            } else {
                this.updatePlayer();
                this.updateSocialButtons();
            }
        }

        firstCreate = false;
    }

    /**
     * Runs on every destroy, including recreation; stop clears isPlaying, so the next onCreate
     * calls play again. Audio focus is then given up.
     */
    public void onDestroy() {
        super.onDestroy();
        this.stop();
        this.removeAudioFocus();
    }

    private void optimizeForDeviceSize() {
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        ImageView stationLogo = this.findViewById(R.id.imgStationLogo);
        ViewGroup.LayoutParams logoParams = stationLogo.getLayoutParams();
        // The logo height is a fixed share of the screen height: for example, 1920 px tall gives
        // 1920 / 3.5 = 548.57, cast down to 548.
        logoParams.height = (int)(metrics.heightPixels / 3.5);
        // Screens narrower than 500 px show at most four social buttons.
        if(metrics.widthPixels < 500) {
            this.maxSocialButtons = 4;
        }
    }

    private void setupBackgroundAnimation() {
        this.backgroundAnimationImg = this.findViewById(R.id.imgBackgroundAnimation);
        // The layout image must hold an AnimationDrawable or this cast throws. It starts hidden
        // and stopped; updatePlayer shows and starts it while playing.
        this.backgroundAnimation = (AnimationDrawable)this.backgroundAnimationImg.getDrawable();
        this.backgroundAnimationImg.setVisibility(View.GONE);
        this.backgroundAnimation.stop();
    }

    private void setupPlayer() {
        // Hardware volume keys in this activity target the music stream, the same stream the
        // slider and the key handler change.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    private void setupLabels() {
        songNameLbl = this.findViewById(R.id.lblSongName);
        artistLbl = this.findViewById(R.id.lblArtistName);
        songNameLbl.setText("");
        artistLbl.setText("");
    }

    private void setupVolumeSlider() {
        volumeBar = this.findViewById(R.id.volumeBar);
        // The slider uses the stream's own range from 0 to max, so each progress step maps to one
        // volume level.
        volumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Applies every change, from the user or from code, with flags 0 so no system
                // volume UI appears; setProgress in onKeyDown also lands here and sets the same
                // value again.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    /**
     * Reads the bundled station file into a UTF-8 string, or returns null when the file cannot be
     * opened or read.
     */
    public String loadJSONFromAsset() {
        String json = null;
        try {
            InputStream is = this.getAssets().open(Settings.stationDataFilename);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Sends a GET for the station JSON through a new Volley queue. Volley delivers the response on
     * the main thread, where it replaces the current station and calls play. On error nothing
     * changes, so this path does not start playback.
     */
    public void AsyncloadJSONFromNet() {
        RequestQueue queue = Volley.newRequestQueue(this);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, Settings.stationDataURL, null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    MainActivity.this.updateStationFromJSONString(response.toString());
                    MainActivity.this.play();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {}
            });
        queue.add(jsObjRequest);
    }

    /**
     * The asset supplies texts and social links right away, but its stream URL is blanked and the
     * station is disabled, so play does nothing until the network data arrives.
     */
    private void loadStationFromJSON() {
        this.updateStationFromJSONString(this.loadJSONFromAsset());
        currentStation.enabled = false;
        currentStation.streamURL = "";
        this.AsyncloadJSONFromNet();
    }

    /**
     * Scans the station array and keeps the last entry whose ID equals Settings.stationId. For
     * example, with ID 16 and entries 3, 16, 20, the entry with 16 is kept. A disabled match gets
     * an empty stream URL, which blocks play. An entry that fails to parse becomes a default
     * Station with ID -1 and so does not match. A missing or malformed array leaves currentStation
     * as it was, and the social buttons are redrawn in every case.
     */
    private void updateStationFromJSONString(String str) {
        try {
            JSONObject jsonObject = new JSONObject(str);
            JSONArray station = jsonObject.getJSONArray("station");
            for(int i = 0; i < station.length(); i++) {
                try {
                    Station stationObj = Station.parseStation(station.getJSONObject(i));
                    if(stationObj.stationId == Settings.stationId) {
                        if(!stationObj.enabled) {
                            stationObj.streamURL = "";
                        }
                        currentStation = stationObj;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.updateSocialButtons();
    }

    /**
     * Handles the volume keys here so the slider follows: it reads the current level, steps it by
     * one, applies it with the system volume UI shown, and moves the slider. Returning true
     * consumes the key; other keys get the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) - 1;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_SHOW_UI);
            volumeBar.setProgress(currentVolume);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + 1;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_SHOW_UI);
            volumeBar.setProgress(currentVolume);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Toggles playback based on the shared isPlaying flag.
     */
    public void btnPlayClick(View view) {
        if(isPlaying) {
            this.stop();
        } else {
            this.play();
        }
    }

    /**
     * Starts only when stopped and a stream URL is known, so an empty URL from a disabled or
     * not-yet-loaded station does nothing. On O and later, startForegroundService is needed so the
     * service may be started and then call startForeground.
     */
    private void play() {
        try {
            if (!isPlaying && !currentStation.streamURL.isEmpty()) {
                Intent playerIntent = new Intent(this, ForegroundService.class);
                playerIntent.putExtra("streamURL", currentStation.streamURL);
                playerIntent.putExtra("stationName", currentStation.name);
                playerIntent.putExtra("stationDesc", currentStation.desc);
                playerIntent.setAction("hardataradio.action.startforeground");
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    this.startForegroundService(playerIntent);
                } else {
                    startService(playerIntent);
                }
                // Set as soon as the start intent is sent, not when audio is heard; the service
                // reports nothing back.
                isPlaying = true;
                try {
                    // The receivers are registered only while playing and are unregistered in
                    // stop, so each register is paired with one unregister.
                    this.registerReceiver(becomingNoisyReceiver, becomingNoisyIntent);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        this.registerReceiver(headsetPlugReceiver, headsetPlugIntent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.updatePlayer();
                this.updateLabels();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless playing. The stop action goes through startService so it reaches the
     * running service's onStartCommand; then the flag is cleared, the receivers are removed and
     * the screen is redrawn.
     */
    public void stop() {
        if(isPlaying) {
            try {
                Intent playerIntent = new Intent(this, ForegroundService.class);
                playerIntent.setAction("hardataradio.action.stopforeground");
                startService(playerIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            isPlaying = false;
            try {
                this.unregisterReceiver(becomingNoisyReceiver);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    this.unregisterReceiver(headsetPlugReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.updatePlayer();
            this.updateLabels();
        }
    }

    private void setupBecomingNoisyReceiver() {
        // The becoming-noisy broadcast arrives when audio output is about to move to the speaker,
        // for example when headphones are unplugged.
        becomingNoisyIntent = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        becomingNoisyReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // From Lollipop on, the broadcast alone stops playback; before Lollipop, playback
                // stops only if no wired headset is still connected.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    stop();
                } else if (!audioManager.isWiredHeadsetOn()) {
                    stop();
                }
            }
        };
    }

    /**
     * Built only from Lollipop on and registered together with the noisy receiver; its onReceive
     * takes no action.
     */
    private void setupHeadsetPlugReceiver() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            headsetPlugIntent = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            headsetPlugReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                }
            };

        }
    }

    /**
     * Any loss (brief, duckable or permanent) stops playback and records that it did; a gain
     * resumes only in that case. Example: a call takes focus while playing, so stop runs and
     * resumeAfterBreak becomes true; when focus returns, play runs and the flag is cleared.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if(resumeAfterBreak) {
                    this.play();
                    resumeAfterBreak = false;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                if(isPlaying) {
                    this.stop();
                    resumeAfterBreak = true;
                }
                break;
        }
    }

    private boolean requestAudioFocus() {
        // Asks for long-term focus on the music stream with this activity as the listener, and
        // reports whether it was granted.
        int requestResult = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return (requestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    private void removeAudioFocus() {
        audioManager.abandonAudioFocus(this);
    }

    /**
     * Matches the play button image and the background animation to isPlaying; the animation is
     * changed only when Settings.supportAnimation is set.
     */
    public void updatePlayer() {
        ImageButton btnPlay = this.findViewById(R.id.btnPlay);
        if (isPlaying) {
            btnPlay.setBackgroundResource(R.drawable.btnpause);
            if(Settings.supportAnimation) {
                this.backgroundAnimation.start();
                this.backgroundAnimationImg.setVisibility(View.VISIBLE);
            }
        } else {
            btnPlay.setBackgroundResource(R.drawable.btnplay);
            if(Settings.supportAnimation) {
                this.backgroundAnimationImg.setVisibility(View.GONE);
                this.backgroundAnimation.stop();
            }
        }
    }

    /**
     * Clears both song labels; no code here fills them, so sharing uses the station-only text.
     */
    public void updateLabels() {
        songNameLbl.setText("");
        artistLbl.setText("");
    }

    /**
     * Shows buttons in a fixed order, each only when its URL is non-empty and fewer than
     * maxSocialButtons are already visible. Example: with a limit of 4 and all five URLs set, the
     * first four show and the last is hidden; if one URL is empty, the other four all show.
     */
    public void updateSocialButtons() {
        int visibleButtons = 0;

        ImageButton btnFacebook = this.findViewById(R.id.btnFacebook);
        if(this.maxSocialButtons > 0 && !currentStation.facebookURL.isEmpty()) {
            btnFacebook.setVisibility(View.VISIBLE);
            visibleButtons++;
        } else {
            btnFacebook.setVisibility(View.GONE);
        }

        ImageButton btnTwitter = this.findViewById(R.id.btnTwitter);
        if(visibleButtons < this.maxSocialButtons && !currentStation.twitterURL.isEmpty()) {
            btnTwitter.setVisibility(View.VISIBLE);
            visibleButtons++;
        } else {
            btnTwitter.setVisibility(View.GONE);
        }

        ImageButton btnInstagram = this.findViewById(R.id.btnInstagram);
        if(visibleButtons < this.maxSocialButtons && !currentStation.instagramURL.isEmpty()) {
            btnInstagram.setVisibility(View.VISIBLE);
            visibleButtons++;
        } else {
            btnInstagram.setVisibility(View.GONE);
        }

        ImageButton btnYouTube = this.findViewById(R.id.btnYouTube);
        if(visibleButtons < this.maxSocialButtons && !currentStation.youTubeURL.isEmpty()) {
            btnYouTube.setVisibility(View.VISIBLE);
            visibleButtons++;
        } else {
            btnYouTube.setVisibility(View.GONE);
        }

        ImageButton btnWebSite = this.findViewById(R.id.btnWebSite);
        if(visibleButtons < this.maxSocialButtons && !currentStation.webSiteURL.isEmpty()) {
            btnWebSite.setVisibility(View.VISIBLE);
        } else {
            btnWebSite.setVisibility(View.GONE);
        }

    }

    /**
     * Each link handler opens its URL with ACTION_VIEW; its button is visible only when that URL
     * is non-empty.
     */
    public void btnFacebookClick(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(currentStation.facebookURL)));
    }

    public void btnTwitterClick(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(currentStation.twitterURL)));
    }

    public void btnInstagramClick(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(currentStation.instagramURL)));
    }

    public void btnYouTubeClick(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(currentStation.youTubeURL)));
    }

    public void btnWebSiteClick(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(currentStation.webSiteURL)));
    }

    /**
     * Picks the format string with song and station, or the station-only one when the song label
     * is empty. Each non-empty store link is then appended after blank lines, and the text is sent
     * through a chooser.
     */
    public void btnShareClick(View view) {
        String shareText = "";
        if(!songNameLbl.getText().toString().isEmpty()) {
            shareText = String.format(this.getString(R.string.share_text_1), songNameLbl.getText().toString(), currentStation.name);
        } else {
            shareText = String.format(this.getString(R.string.share_text_2), currentStation.name);
        }

        if(!currentStation.playStoreAppURL.isEmpty()) {
            shareText += "\n\r\n\r" + currentStation.playStoreAppURL;
        }

        if(!currentStation.appStoreAppURL.isEmpty()) {
            shareText += "\n\r\n\r" + currentStation.appStoreAppURL;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        this.startActivity(Intent.createChooser(shareIntent, this.getString(R.string.share_with)));
    }

    public void btnInfoClick(View view) {
        startActivity(new Intent(this, InfoActivity.class));
    }
}

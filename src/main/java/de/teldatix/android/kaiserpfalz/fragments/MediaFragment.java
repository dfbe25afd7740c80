/*
 * Plays one audio or MP4 file from the SD card, chosen by the "format" and "stationId" query
 * parameters of currentUri, with a seek bar, a play/pause button and, for audio, a slideshow of
 * images timed against the playback position. onCreateView reads the parameters and wires the
 * controls. onResume resolves the file and starts InitPlayerTask, which loads the slide list and
 * builds the MediaPlayer off the main thread, then starts or restores playback. While playing,
 * ProgressUpdater reposts itself on handler every 250 ms to move the seek bar and swap slides.
 * onStop saves position and play state into bundle and releases the player; the next onResume or
 * onSaveInstanceState reads them back.
 */
package de.teldatix.android.kaiserpfalz.fragments;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import de.teldatix.android.kaiserpfalz.MainActivity;
import de.teldatix.android.kaiserpfalz.R;
import de.teldatix.android.kaiserpfalz.util.Constants;
import de.teldatix.android.kaiserpfalz.util.Logger;
import de.teldatix.android.kaiserpfalz.util.SDCard;
import de.teldatix.android.kaiserpfalz.util.Util;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p/>
 * A fragment for playing video / audio
 */
public class MediaFragment extends BaseFragment {

    /**
     * Keys shared by the bundle written in onStop and the saved instance state, so either one can
     * feed the restore in InitPlayerTask.onPostExecute.
     */
    private static final String KEY_POSITION = "pos";
    private static final String KEY_PLAYING = "playing";

    private LinearLayout navBar;
    private TextView stationName;
    private TextView title;
    private TextView bildunterschrift;
    private LinearLayout toolbar;

    /**
     * Kept so onPause can cancel setup still in progress and onSaveInstanceState can tell whether
     * it is running.
     */
    private InitPlayerTask playerTask;

    // the media player
    private MediaPlayer player;

    private SurfaceView surfaceView;
    private ImageView imageView;

    // the seek bar
    private SeekBar seekBar;

    // the play / pause button
    private ImageButton playButton;

    /**
     * Parsed from currentUri in onCreateView; "mp4" selects video and anything else audio. It must
     * be non-null, because isVideoFormat calls equals on it.
     */
    private String format;
    /**
     * Used both in the media file name and, as a string, as the key into audioImages.json.
     */
    private int mediaIndex;

    /**
     * The current tick loop, replaced on each start; null after togglePlay pauses or after onStop.
     */
    private ProgressUpdater progressUpdate;

    /**
     * Slide entries for this stationId, each read for "time" in whole seconds, "image" and "text";
     * null when the JSON has no entry for the station or failed to load.
     */
    private JSONArray imageFiles;
    private File file;
    /**
     * Index of the slide on screen. -1 means none yet, so the first tick always loads a slide,
     * because findNextImage never returns below 0.
     */
    private int index = -1;

    /**
     * Filled once in onCreateView; its widthPixels is the width slides are decoded at.
     */
    private DisplayMetrics metrics;

    /**
     * Schedules both the nav-bar hide and the ProgressUpdater ticks, so removeCallbacks for one
     * runnable leaves the other queued.
     */
    private final Handler handler = new Handler();

    /**
     * Only resetRemoveRunnable posts this; the touch listener from initView and onResume make the
     * views visible again.
     */
    private final Runnable removeNavBarRunnable = new Runnable() {
        @Override
        public void run() {
            navBar.setVisibility(View.GONE);
            toolbar.setVisibility(View.GONE);
            title.setVisibility(View.GONE);
        }
    };

    /**
     * Last known position and play state, taken from savedInstanceState on recreation or written
     * by onStop. It is read when a new player is ready and passed on by onSaveInstanceState while
     * no live player exists.
     */
    private Bundle bundle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio, container, false);

        // Overwritten only when saved state exists, so a bundle written by onStop survives a view
        // recreated without one.
        if (savedInstanceState != null) {
            bundle = savedInstanceState;
        }

        ImageView backButton = view.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).navigateBack();
            }
        });

        imageView = view.findViewById(R.id.image_view);
        seekBar = view.findViewById(R.id.seek_bar);
        playButton = view.findViewById(R.id.play_button);
        navBar = view.findViewById(R.id.nav_bar);
        stationName = view.findViewById(R.id.station_name);
        title = view.findViewById(R.id.title);
        bildunterschrift = view.findViewById(R.id.bildunterschrift);
        toolbar = view.findViewById(R.id.toolbar);

        metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // seek bar, action on move
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; the updater's own setProgress calls arrive with fromUser
                // false and so never seek back. Progress is in milliseconds because onPostExecute
                // sets the max to the duration.
                if (player != null && fromUser) {
                    player.seekTo(seekBar.getProgress());
                    resetRemoveRunnable();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // play / pause button
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetRemoveRunnable();
                togglePlay();
            }
        });

        // Integer.parseInt throws NumberFormatException when stationId is missing or not a number,
        // so the URI must carry it.
        format = currentUri.getQueryParameter("format");
        mediaIndex = Integer.parseInt(currentUri.getQueryParameter("stationId"));

        String station = currentUri.getQueryParameter("subtitle");
        String stationTitle = currentUri.getQueryParameter("title");

        // With a subtitle, the header shows it and the title goes below. Without one, the title
        // takes the header line and the title view stays empty.
        if (station != null && station.length() > 0) {
            stationName.setText(station);
            title.setText(stationTitle);
        } else {
            stationName.setText(stationTitle);
        }

        return view;
    }

    private void initView() {
        // Runs on every resume, so the listeners and the file are set up again after each pause.
        surfaceView = getView().findViewById(R.id.video_surface);

        View.OnTouchListener listener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                navBar.setVisibility(View.VISIBLE);

                // The toolbar comes back only when the header has text, the same rule onResume
                // applies.
                if (stationName != null && stationName.getText().length() > 0) {
                    toolbar.setVisibility(View.VISIBLE);
                }

                title.setVisibility(View.VISIBLE);

                resetRemoveRunnable();


                // return true to indicate you consume the event, false to
                // indicate
                // you do not
                return false;
            }
        };

        surfaceView.setOnTouchListener(listener);
        imageView.setOnTouchListener(listener);

        // find the file
        if (isVideoFormat(format)) {
            String fileName = String.format(Constants.FORMAT_STRING_MEDIA_FILE, "de", "de", mediaIndex, format);
            file = SDCard.INSTANCE.getVideoFile(fileName);

            surfaceView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);

        } else {
            String fileName = String.format(Constants.FORMAT_STRING_MEDIA_FILE, "de", "audio", mediaIndex, format);
            file = SDCard.INSTANCE.getAudioFile(fileName);

            surfaceView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
        }

        // A missing file shows a toast and navigates back.
        if (!file.exists()) {
            Toast.makeText(getActivity(), "File not found", Toast.LENGTH_SHORT).show();

            getActivity().onBackPressed();
        }
    }

    private void resetRemoveRunnable() {
        // Drops any pending hide first, so each touch restarts the 2 s delay. In portrait nothing
        // is reposted and the bars stay visible.
        handler.removeCallbacks(removeNavBarRunnable);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            handler.postDelayed(removeNavBarRunnable, 2000);
        }
    }

    private boolean isVideoFormat(String format) {
        return format.equals("mp4");
    }

    /**
     * Toggles audioplay / pause
     */
    private void togglePlay() {
        // Does nothing until InitPlayerTask has set player, and again after onStop has released
        // it.
        if (player != null) {
            if (player.isPlaying()) {
                player.pause();
                playButton.setImageResource(R.drawable.ic_play_arrow_white_24dp);

                // Cancelling stops the reposting; the reference is dropped so the next start
                // creates a fresh updater.
                if (progressUpdate != null) {
                    progressUpdate.cancel();
                    progressUpdate = null;
                }
            } else {
                player.start();
                playButton.setImageResource(R.drawable.ic_pause_white_24dp);
                progressUpdate = new ProgressUpdater();
                // The first tick runs at once and schedules the following ones itself.
                progressUpdate.run();
            }
        }
    }

    /**
     * Called when the fragment is paused
     */
    @Override
    public void onPause() {
        super.onPause();
        // Only the flag is set; the reference remains until togglePlay or onResume replaces it.
        if (progressUpdate != null) {
            progressUpdate.cancel();
        }

        // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, which releases
        // any player built in the meantime.
        if (playerTask != null && playerTask.getStatus() == AsyncTask.Status.RUNNING) {
            playerTask.cancel(true);
        }
    }

    /**
     * Called to resume the fragment
     */
    @Override
    public void onResume() {
        super.onResume();

        initView();

        // A player that outlived a pause without a stop plays on; only its progress updates,
        // cancelled in onPause, start again.
        if (player == null) {
            // execute runs doInBackground on a worker thread; onPostExecute later sets player on
            // the main thread.
            playerTask = new InitPlayerTask();
            playerTask.execute();
        } else if (player.isPlaying()) {
            progressUpdate = new ProgressUpdater();
            progressUpdate.run();
        }

        // The bars are shown on each resume, and the resetRemoveRunnable call below hides them
        // again after 2 s in landscape.
        navBar.setVisibility(View.VISIBLE);

        if (stationName != null && stationName.getText().length() > 0) {
            toolbar.setVisibility(View.VISIBLE);
        }

        title.setVisibility(View.VISIBLE);

        resetRemoveRunnable();
    }

    /**
     * Called when the fragment is stopped, must release the
     * {@link MediaPlayer}! Position and play state are kept in bundle first, for the next
     * player and for onSaveInstanceState, which may run after this.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (player != null) {
            // A new Bundle replaces the restored one, so only the latest position and state carry
            // forward.
            bundle = new Bundle();
            bundle.putInt(KEY_POSITION, player.getCurrentPosition());
            bundle.putBoolean(KEY_PLAYING, player.isPlaying());
            // reset
            player.stop();
            player.release();
            this.player = null;
            // onPause runs before onStop and has already cancelled the updater, so only the
            // reference is dropped here.
            this.progressUpdate = null;
        }
    }

    /**
     * Updates the UI while the audio is playing
     */
    private class ProgressUpdater implements Runnable {

        /**
         * Checked only before reposting, so after cancel one tick that is already queued still
         * runs once, and then the loop ends.
         */
        private boolean isCancelled = false;

        @Override
        public void run() {

            if (!isCancelled) {
                // The next tick is queued before this one's work, so ticks start about every 250
                // ms however long the slide load below takes.
                handler.postDelayed(this, 250);
            }

            if (player != null && seekBar != null) {
                // update seek bar
                if (player.isPlaying()) {
                    seekBar.setProgress(player.getCurrentPosition());
                }

                // only if no video:
                if (!isVideoFormat(format) && imageFiles != null) {

                    try {
                        // The position in milliseconds becomes seconds, e.g. 15300 ms gives 15.3,
                        // which is compared with the whole-second slide times.
                        float time = (float) player.getCurrentPosition() / 1000;
                        int pos = findNextImage(time, index);

                        // The bitmap is decoded only when the slide changes, not on every tick.
                        if (pos != index) {
                            File file = SDCard.INSTANCE.getImageFile(imageFiles.getJSONObject(pos).getString("image"));
                            Bitmap b = Util.loadBitmap(file, metrics.widthPixels);
                            imageView.setImageBitmap(b);

                            if (bildunterschrift != null) {
                                String text = imageFiles.getJSONObject(pos).getString("text");
                                bildunterschrift.setText(text);
                            }

                            index = pos;
                        }

                    } catch (Exception e) {
                        Logger.log(e);
                    }
                }
            }
        }

        void cancel() {
            isCancelled = true;
        }
    }

    /**
     * Returns the last slide whose time is strictly below time, or 0 when none is. With times 0,
     * 10, 20: time 15 from index -1 scans 0 and 10, stops at 20 and returns 1. Time 10 returns 0,
     * because an equal time is not yet reached. Time 5 with index 2 resets the start to 0, because
     * slide 2's 20 is not below 5, and returns 0. During forward playback the scan starts at the
     * current slide. imageFiles must be non-null.
     */
    public int findNextImage(float time, int index) throws JSONException {
        int start = Math.max(index, 0);
        // Before the current image's time, as after seeking back, the search starts at the first.
        if (start > 0 && imageFiles.getJSONObject(start).getInt("time") >= time) {
            start = 0;
        }
        int newIndex = 0;

        for (int i = start; i < imageFiles.length(); i++) {
            JSONObject json = imageFiles.getJSONObject(i);
            float loc = json.getInt("time");

            if (loc >= time) {
                break;
            }

            newIndex = i;
        }

        return newIndex;
    }

    /**
     * Initializes the Player async
     */
    private class InitPlayerTask extends AsyncTask<Void, Void, MediaPlayer> {

        @Override
        protected MediaPlayer doInBackground(Void... params) {

            // Slide data is optional: a missing file or bad JSON is logged, imageFiles stays null
            // and the player is still built.
            try {
                JSONObject json = Util.loadJsonObject(SDCard.INSTANCE.getDefFile("audioImages.json"));
                if (json.has("" + mediaIndex)) {
                    imageFiles = json.getJSONArray("" + mediaIndex);
                }
            } catch (IOException | JSONException e) {
                Logger.log(e);
            }

            // MediaPlayer.create prepares the player and returns null when the file cannot be
            // opened; onPostExecute then has nothing to play.
            MediaPlayer player = MediaPlayer.create(getActivity(), Uri.fromFile(file));

            if (player != null) {

                // consume playback errors
                player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // Returning true marks the error as handled, so MediaPlayer does not go on
                        // to call the completion listener for it.
                        return true;
                    }
                });

                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // The activity is null once the fragment is detached. When it is present,
                        // finished playback navigates back.
                        if (getActivity() != null) {
                            getActivity().onBackPressed();
                        }
                    }
                });
            }

            return player;
        }

        @Override
        protected void onPostExecute(MediaPlayer result) {
            super.onPostExecute(result);

            // For audio without slides, the header text switches to text_color with a zero-radius
            // shadow. With slides, the image padding is removed.
            if (!isVideoFormat(format)) {
                if (imageFiles == null || imageFiles.length() == 0) {
                    stationName.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color));
                    stationName.setShadowLayer(0, 0, 0, ContextCompat.getColor(getContext(), R.color.text_color));

                    title.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color));
                    title.setShadowLayer(0, 0, 0, ContextCompat.getColor(getContext(), R.color.text_color));
                } else {
                    imageView.setPadding(0, 0, 0, 0);
                }
            }

            if (result != null) {
                // Seek bar units are milliseconds, the same as getCurrentPosition and seekTo.
                seekBar.setMax(result.getDuration());

                player = result;
                if (isVideoFormat(format)) {
                    // Video is drawn on the SurfaceView, which is then resized to the video's
                    // aspect ratio.
                    player.setDisplay(surfaceView.getHolder());
                    setVideoSize();
                }

                // Restored state decides the start: a nonzero position seeks first, and playback
                // resumes unless the saved state says paused, with a missing play flag counting as
                // playing. With no state, playback starts at once.
                if (bundle != null) {
                    int pos = bundle.getInt(KEY_POSITION, 0);
                    if (pos != 0) {
                        player.seekTo(pos);
                        seekBar.setProgress(pos);
                    }

                    boolean playing = bundle.getBoolean(KEY_PLAYING, true);
                    if (playing) {
                        togglePlay();
                    }
                } else {
                    togglePlay();
                }
            }
        }

        @Override
        protected void onCancelled(MediaPlayer mediaPlayer) {
            // The super call first runs the no-argument onCancelled, which releases whatever the
            // field holds. The player built by this task was never stored in the field, so it is
            // released here.
            super.onCancelled(mediaPlayer);

            if (mediaPlayer != null) {
                mediaPlayer.release();
            }

            player = null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            if (player != null) {
                player.release();
            }

            player = null;
        }
    }

    private void setVideoSize() {
        // Fills the screen on one axis and keeps the video's aspect ratio. Example: a 1920x1080
        // screen and a 640x480 video give rx 3 and ry 2.25, so height limits and the surface
        // becomes 1440x1080. Otherwise width is the screen width and height follows from the
        // ratio. The surface's layout params must be RelativeLayout ones.
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        float videoWidth = player.getVideoWidth();
        float videoHeight = player.getVideoHeight();

        float rx = screenWidth / videoWidth;
        float ry = screenHeight / videoHeight;

        float r = videoWidth / videoHeight;


        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();

        if(rx > ry) {
            lp.width = (int) (r * screenHeight);
            lp.height = screenHeight;
        } else {
            lp.width = screenWidth;
            lp.height = (int) (screenWidth / r);
        }

        surfaceView.setLayoutParams(lp);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves only from a live player; while setup is still running, or after onStop released
        // the player, the values kept in bundle are passed on instead so they are not lost.
        if (player != null && (playerTask == null || playerTask.getStatus() != AsyncTask.Status.RUNNING)) {
            outState.putInt(KEY_POSITION, player.getCurrentPosition());
            outState.putBoolean(KEY_PLAYING, player.isPlaying());

            // Saving also pauses a playing player; a paused one stays paused.
            if (player.isPlaying()) {
                togglePlay();
            }

        } else if (bundle != null) {
            // Each key is copied only when present, so a missing value stays missing and its
            // default applies on restore.
            if (bundle.containsKey(KEY_POSITION)) {
                outState.putInt(KEY_POSITION, bundle.getInt(KEY_POSITION));
            }

            if (bundle.containsKey(KEY_PLAYING)) {
                outState.putBoolean(KEY_PLAYING, bundle.getBoolean(KEY_PLAYING));
            }
        }
    }
}

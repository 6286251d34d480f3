/*
 * Plays a list of media files, decrypted into memory, as one ExoPlayer playlist that starts at a
 * chosen file, and lets the user pick a playback speed from a bottom sheet. onCreate reads the
 * chosen path and the path list from the intent, builds the player and wires up the speed rows.
 * updateContent then builds the playlist and attaches listeners that pause at the end of each item
 * instead of moving on, and that keep the toolbar title showing the position over the count. The
 * player is paused in onStop and released in onDestroy, so it must not be used after that.
 */
package com.obtenex.media.video;

import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.ByteArrayDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.obtenex.BaseActivity;
import com.obtenex.R;

import java.util.ArrayList;

public class VideoPlayerActivity extends BaseActivity {

    /**
     * Intent extra key for the path to start on; it is found in the VIDEO_FILE_PATHS list by
     * equals, so it must match one entry exactly.
     */
    public static final String VIDEO_FILE_PATH = "video_file_path";
    /**
     * Intent extra key for the ordered path list; list order becomes playlist order.
     */
    public static final String VIDEO_FILE_PATHS = "video_file_paths";

    private ExoPlayer videoPlayer;
    private String filePath = "";
    private ArrayList<String> filePaths = new ArrayList<>();
    private MediaSource mediaSource;
    /**
     * Playlist window to start on, set in getConcatenatingMediaSource and lowered once for each
     * earlier file that yields no bytes.
     */
    private int firstIndex = 0;

    private PlayerView playerView;
    /**
     * Index i here belongs to the i-th child row of the bottom sheet, so the sheet layout must
     * hold these speeds in this order.
     */
    private float[] speeds = new float[]{0.25f, 0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f};
    private float speed = 1.0f;
    /**
     * Index into speeds of the highlighted row; 3 is 1.0x, which matches the starting speed.
     */
    private int selectedSpeed = 3;
    private BottomSheetBehavior bottomSheetBehavior;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_view);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        playerView = findViewById(R.id.video_view);

        filePath = getIntent().getStringExtra(VIDEO_FILE_PATH);
        filePaths = getIntent().getStringArrayListExtra(VIDEO_FILE_PATHS);

        videoPlayer = new SimpleExoPlayer.Builder(this).build();
        playerView.setPlayer(videoPlayer);

        // Keeps the toolbar in step with the player controls: it hides when the controls become
        // GONE and shows for any other visibility.
        playerView.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int visibility) {
                if(visibility == View.GONE) {
                    getSupportActionBar().hide();
                } else {
                    getSupportActionBar().show();
                }
            }
        });

        LinearLayout bottomSheet = findViewById(R.id.bottom_sheet);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);

        for (int i = 0; i < bottomSheet.getChildCount(); i++) {
            // The anonymous listener needs an effectively final copy of the loop index.
            int j = i;
            bottomSheet.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PlaybackParameters playbackParameters = new PlaybackParameters(speeds[j]);
                    videoPlayer.setPlaybackParameters(playbackParameters);
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    speed = speeds[j];
                    ((TextView) bottomSheet.getChildAt(selectedSpeed)).setTextColor(getResources().getColor(android.R.color.tab_indicator_text));
                    ((TextView) bottomSheet.getChildAt(j)).setTextColor(getResources().getColor(R.color.primary));
                    selectedSpeed = j;
                }
            });
            // Sets the starting highlight: only the row whose speed equals the current speed (1.0
            // at start) gets the primary color.
            if (speeds[i] == speed) {
                ((TextView) bottomSheet.getChildAt(i)).setTextColor(getResources().getColor(R.color.primary));
                selectedSpeed = i;
            } else {
                ((TextView) bottomSheet.getChildAt(i)).setTextColor(getResources().getColor(android.R.color.tab_indicator_text));
            }
        }
    }

    @Override
    protected void updateContent(){
        mediaSource = getConcatenatingMediaSource();

        // Seeking before prepare picks the window playback opens on; prepare is told not to reset
        // the position, so this seek is kept.
        videoPlayer.seekTo(firstIndex, -1L);
        videoPlayer.prepare(mediaSource, false, false);
        videoPlayer.setPlayWhenReady(true);

        // Pause at the end of each video instead of moving on to the next one
        videoPlayer.setPauseAtEndOfMediaItems(true);
        // An automatic move to the next item is undone by seeking back to the item just finished
        // and pausing, while a seek (for example, the next button) resumes playback.
        videoPlayer.addListener(new Player.EventListener() {
            @Override
            public void onPositionDiscontinuity(int reason) {
                if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
                    videoPlayer.seekTo(videoPlayer.getPreviousWindowIndex(), -1L);
                    videoPlayer.setPlayWhenReady(false);
                } else if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                    videoPlayer.setPlayWhenReady(true);
                }
            }
        });

        // At the end of the last item there is no next item to move to, so this seeks within the
        // current window and pauses.
        videoPlayer.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if (playWhenReady && playbackState == Player.STATE_ENDED) {
                    videoPlayer.seekTo(videoPlayer.getCurrentWindowIndex(), -1L);
                    videoPlayer.setPlayWhenReady(false);
                }
            }
        });

        changeActionBarTitle();
    }

    /**
     * The player is paused whenever the activity is no longer visible, and released when it is
     * destroyed.
     */
    @Override protected void onStop() {
        super.onStop();
        videoPlayer.setPlayWhenReady(false);
    }

    @Override
    protected void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.video_player_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.item_playback_speed) {
            // Any state other than expanded, including hidden or dragging, expands the sheet.
            if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            } else {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
            return true;
        }

        // Finishes the activity on up navigation but still passes the item to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Example: paths [a, b, c, d] with c chosen gives firstIndex 2; if b decrypts to no bytes, the
     * playlist is a, c, d and firstIndex drops to 1, so c still opens first. Failures after the
     * start file leave firstIndex unchanged.
     */
    private MediaSource getConcatenatingMediaSource(){
        firstIndex = filePaths.indexOf(filePath);
        ArrayList<MediaSource> mediaSources = new ArrayList<>();

        for (int i = 0; i < filePaths.size(); i++) {
            // Every file is decrypted in full before playback, so the whole list is held in memory
            // at once.
            byte[] decrypted = service.decryptMediaFile(filePaths.get(i));
            if (decrypted.length > 0) {
                mediaSources.add(createMediaSourceFromByteArray(decrypted));
            } else if (i < firstIndex) {
                firstIndex--;
            }
        }

        return new ConcatenatingMediaSource(mediaSources.toArray(new MediaSource[0]));
    }

    private MediaSource createMediaSourceFromByteArray(byte[] bytes) {
        ByteArrayDataSource byteArrayDataSource = new ByteArrayDataSource(bytes);
        // The factory hands back the same byte-array source on each call, so the player reads the
        // decrypted bytes rather than the Uri passed below.
        DataSource.Factory dataSourceFactory = () -> byteArrayDataSource;
        return new ProgressiveMediaSource.Factory(dataSourceFactory)
                .setExtractorsFactory(new DefaultExtractorsFactory())
                .createMediaSource(Uri.EMPTY);
    }

    /**
     * Stops playback before freeing the player's resources.
     */
    private void releasePlayer() {
        videoPlayer.stop();
        videoPlayer.release();
    }

    private void changeActionBarTitle() {
        // Track changes happen when a new item starts, so the title follows seeks and moves
        // between items.
        videoPlayer.addListener(new Player.EventListener() {
            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                // Shows the 1-based position over the playlist size, e.g. window 0 of 5 items
                // shows "1/5".
                getSupportActionBar().setTitle((videoPlayer.getCurrentWindowIndex() + 1) + "/"
                        + videoPlayer.getCurrentTimeline().getWindowCount());
            }
        });
    }
}

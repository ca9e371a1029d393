/*
 * Shows the story's sequence as a timed list. refresh copies the engine's sequence and shows each
 * entry whose firetime has passed. It adds a spinner row while more entries are pending, and posts
 * itself to run again when the next one is due. refresh runs on resume, on each StoryDataUpdated
 * bus event and from that post. setLastShowMessageTime can hold back the next new row. The rewind
 * and game-over dialogs pass the player's pick to StoryData's executor.
 */
package com.telvator.lifeline2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Pair;
import android.widget.ListView;

import com.squareup.otto.Subscribe;
import com.tordazo.lifelineengine.Action;
import com.tordazo.lifelineengine.BusProvider;
import com.tordazo.lifelineengine.LifeLineNotification;
import com.tordazo.lifelineengine.StoryData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The story screen. It lists the sequence's lines whose time has come, list position being the
 * sequence index, and a spinner row while more lines are on their way.
 */
public class StoryActivity extends Activity {

    /**
     * Cleared in onDestroy only while it still points here, so an older screen being destroyed
     * cannot wipe a newer screen's pointer.
     */
    private static StoryActivity sInstance;

    private final List<LifeLineNotification> mRows = new ArrayList<>();
    /**
     * Positions marked through setPositionVisible. refresh forgets any position at or past the
     * shown count.
     */
    private final Set<Integer> mVisiblePositions = new HashSet<>();
    private final Handler mHandler = new Handler();
    private final Runnable mRefresh = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };
    private StoryListAdapter mAdapter;
    /**
     * No new row shows before this time, in ms since the epoch.
     */
    private long mNextRowTime;
    /**
     * The number of entries the last refresh showed. A hold only applies when the count would
     * grow, so rows already shown never disappear during a hold.
     */
    private int mShownCount;

    public static StoryActivity getInstance() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;

        ListView listView = new ListView(this);
        listView.setDivider(null);
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        mAdapter = new StoryListAdapter(this, mRows);
        listView.setAdapter(mAdapter);
        setContentView(listView);

        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LifeLineApplication.activityResumed();
        if (StoryData.getInstance(this).getMusicState()) {
            AudioEngine.sharedInstance(this).playMusic(this);
        }
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LifeLineApplication.activityPaused();
        AudioEngine.sharedInstance(this).pauseMusic(this, false);
        // Stops the self-posted refresh while the screen is away; the refresh in onResume posts it
        // again.
        mHandler.removeCallbacks(mRefresh);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
        if (sInstance == this) {
            sInstance = null;
        }
    }

    @Subscribe
    public void onStoryDataUpdated(Action.StoryDataUpdated event) {
        refresh();
    }

    /**
     * Shows the lines that are due, and comes back when the next one is.
     */
    void refresh() {
        // Drops any pending post first, so at most one refresh stays scheduled whoever calls this.
        mHandler.removeCallbacks(mRefresh);

        // A copy, so the engine changing its sequence cannot shift the entries while they are
        // counted and sliced.
        List<LifeLineNotification> sequence = new ArrayList<>(StoryData.getInstance(this).getSequence());
        long now = System.currentTimeMillis();
        int count = 0;
        // Counts only the leading run of due entries. It stops at the first entry not yet due even
        // if later ones are due, because a list position must equal a sequence index.
        while (count < sequence.size() && sequence.get(count).firetime <= now) {
            count++;
        }

        // Example: 3 rows shown, 5 now due, hold ending 2000 ms from now, so the count stays 3.
        // With 2 due, the count drops to 2 at once.
        if (count > mShownCount && now < mNextRowTime) {
            count = mShownCount;
        }
        mShownCount = count;

        // Loops over a copy, because removing from the set while iterating it directly would throw
        // ConcurrentModificationException.
        for (Integer position : new ArrayList<>(mVisiblePositions)) {
            if (position >= count) {
                mVisiblePositions.remove(position);
            }
        }

        mRows.clear();
        mRows.addAll(sequence.subList(0, count));
        if (count < sequence.size()) {
            // A placeholder entry with firetime 0 that stands after the due lines as the spinner
            // row.
            mRows.add(new LifeLineNotification("SPINNER", 0));
            // Wakes at the later of the next entry's due time and the end of the hold. Example:
            // next entry due in 4000 ms, hold ends in 1500 ms, so the delay is 4000 ms. The delay
            // is always positive: either that entry is not yet due, or the count was held back by
            // a hold that has not ended.
            mHandler.postDelayed(mRefresh, Math.max(sequence.get(count).firetime, mNextRowTime) - now);
        }
        mAdapter.notifyDataSetChanged();
    }

    public boolean isPositionVisible(int position) {
        return mVisiblePositions.contains(position);
    }

    public void setPositionVisible(int position) {
        mVisiblePositions.add(position);
    }

    /**
     * The next new row waits this many seconds.
     */
    public void setLastShowMessageTime(double seconds) {
        // Counted from the moment of the call; each call replaces any earlier hold.
        mNextRowTime = System.currentTimeMillis() + (long) (seconds * 1000);
    }

    public void showRewindConfirmation(final int position) {
        final StoryData storyData = StoryData.getInstance(this);

        new AlertDialog.Builder(this)
                .setMessage(Html.fromHtml(storyData.lookUpWord("dialog_rewind_confirmation")))
                .setPositiveButton(storyData.lookUpWord("dialog_ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        StoryData.runWithExecutor(new Runnable() {
                            @Override
                            public void run() {
                                // The rewind runs on StoryData's executor, like the other story
                                // moves, not on the main thread that delivers the click.
                                storyData.resetToIndex(position);
                            }
                        });
                    }
                })
                .setNegativeButton(storyData.lookUpWord("dialog_cancel"), null)
                .show();
    }

    /**
     * Offers the rewind options reached so far and restarts the story from the one picked.
     */
    public void showGameOver() {
        final StoryData storyData = StoryData.getInstance(this);
        // Each option pairs a word key, looked up for its label, with an Integer; the whole pair
        // goes back to resetToWayPoint.
        final Pair<String, Integer>[] options = storyData.rewindOptions();

        CharSequence[] labels = new CharSequence[options.length];
        for (int i = 0; i < options.length; i++) {
            labels[i] = Html.fromHtml(storyData.lookUpWord(options[i].first));
        }

        new AlertDialog.Builder(this)
                .setTitle(Html.fromHtml(storyData.lookUpWord("display_system_message")))
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        StoryData.runWithExecutor(new Runnable() {
                            @Override
                            public void run() {
                                // which indexes options and labels alike, since the labels were
                                // built in the same order.
                                storyData.resetToWayPoint(options[which]);
                            }
                        });
                    }
                })
                .show();
    }
}

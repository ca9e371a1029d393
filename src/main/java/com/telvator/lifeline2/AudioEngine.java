/*
 * Plays the game's background music and short sound effects through one shared engine. A static
 * table maps story waypoint names to raw music tracks. The current waypoint starts as "default",
 * and the constructor opens a looping player for that track without starting it and preloads three
 * effects into a sound pool. Moving to a new mapped waypoint fades the old track out on a
 * background task and swaps in a player for the new one, while playMusic and pauseMusic resume or
 * pause the current player under the engine's lock. Effects play only while the player's sound
 * setting is on.
 */
package com.telvator.lifeline2;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseIntArray;

import com.tordazo.lifelineengine.StoryData;

import java.util.HashMap;

public class AudioEngine {

    /**
     * Created on the first sharedInstance call and reused afterwards, so the context passed on
     * that first call is the one the constructor uses.
     */
    private static AudioEngine mSharedInstance;
    public SoundPool mSoundPool;
    public MediaPlayer mMediaPlayer;
    /**
     * Keys are the raw resource ids passed to addSound; values are the sample ids the sound pool
     * returned for them.
     */
    private SparseIntArray mSoundPoolMap;
    /**
     * Static and public, so it holds across engine instances. It names the waypoint whose track
     * the player holds or will hold, and it must stay a key of mMusicWaypoints because the
     * constructor and playMusic look its track up there.
     */
    public static String mCurrentMusicWaypoint = "default";
    public static HashMap<String, Integer> mMusicWaypoints = new HashMap<>();
    /**
     * Playback position in milliseconds saved by pauseMusic; -1 means there is nothing to resume,
     * and playMusic resets it to -1 after seeking.
     */
    public int pausePoint = -1;


    public static final int QUEST_1 = R.raw.quest_1;
    public static final int QUEST_2 = R.raw.quest_2;
    public static final int QUEST_3 = R.raw.quest_3;
    public static final int QUEST_ACTION = R.raw.quest_action;
    public static final int AMBIANCE = R.raw.ambience;
    public static final int BUTTON_TAP = R.raw.button_tap;
    public static final int MESSAGE_INCOMING_A = R.raw.message_incoming_a;
    public static final int MESSAGE_INCOMING_C = R.raw.message_incoming_c;
    public static final int TRAVEL = R.raw.travel;
    public static final int FINALE = R.raw.finale;
    public static final int FINALE_ACTION = R.raw.finale_action;
    public static final int GOODBYE = R.raw.goodbye;

    public static final String TAG = "AudioEngine";

    /**
     * Fills the waypoint-to-track table, with several waypoints sharing one track; calling it
     * again only rewrites the same entries. The "default" entry must stay because it is the
     * starting waypoint.
     */
    public static void updateSoundLibrary() {
        mMusicWaypoints.put("key", TRAVEL);
        mMusicWaypoints.put("ribbon", TRAVEL);
        mMusicWaypoints.put("lantern", TRAVEL);

        mMusicWaypoints.put("keyfrontofmonastery", QUEST_1);
        mMusicWaypoints.put("gotoshop", QUEST_2);
        mMusicWaypoints.put("floodlandwalk", QUEST_3);

        mMusicWaypoints.put("describerear", QUEST_ACTION);
        mMusicWaypoints.put("enternursery", QUEST_ACTION);
        mMusicWaypoints.put("keytower", QUEST_ACTION);

        mMusicWaypoints.put("finalfight", FINALE);
        mMusicWaypoints.put("towardtenacity", FINALE_ACTION);

        mMusicWaypoints.put("goodbye", GOODBYE);
        mMusicWaypoints.put("goodbyeloser", GOODBYE);
        mMusicWaypoints.put("goodbyewinner", GOODBYE);

        mMusicWaypoints.put("default", AMBIANCE);
    }

    public AudioEngine(Context context) {
        mSoundPoolMap = new SparseIntArray();
        // Up to ten effects may sound at once, all on the music stream.
        mSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        updateSoundLibrary();
        addSound(context,MESSAGE_INCOMING_A);
        addSound(context,MESSAGE_INCOMING_C);
        addSound(context,BUTTON_TAP);

        // The player is prepared but not started, so nothing is heard until playMusic starts it.
        mMediaPlayer = MediaPlayer.create(context, mMusicWaypoints.get(mCurrentMusicWaypoint));
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setLooping(true);
    }

    /**
     * Lazy singleton: later calls ignore their context argument.
     */
    public static AudioEngine sharedInstance(Context context) {
        if (mSharedInstance == null) {
            mSharedInstance = new AudioEngine(context);
        }

        return mSharedInstance;
    }

    public void addSound(Context context,int rawID) {
        // Loads with priority 1; the returned sample id is what playSound later hands to the pool.
        mSoundPoolMap.put(rawID, mSoundPool.load(context, rawID, 1));
    }


    /**
     * Fades the current track out and replaces the player with one for the waypoint named in
     * nextMusic. It runs through AsyncTask, so the sleeps happen off the calling thread.
     */
    public class FadeOutTask extends AsyncTask<Void, Void, String> {

        String nextMusic;
        Context mcontext;

        FadeOutTask(String music, Context context) {
            nextMusic = music;
            mcontext = context;
        }

        @Override
        protected String doInBackground(Void... params) {

            // Lowers both channels by 0.1 per step from full volume with a 400 ms pause between
            // steps, about four seconds in all; an interrupted sleep is logged and the fade
            // carries on.
            for (double i = 1.0; i > 0; i-= .1) {
                mMediaPlayer.setVolume((float) i, (float) i);

                try {
                    Thread.sleep(400);
                } catch (Exception ex) {
                    Log.e(TAG, "Couldn't fade out music: "+ex.toString());
                }
            }

            // The old player is released before the new one is created. If creating or starting
            // the new one throws, that is only logged. The swap holds the engine's lock, so
            // pauseMusic and playMusic never meet a released player, and the new track starts
            // only if the old one was still playing: a pause during the fade holds.
            synchronized (AudioEngine.this) {
                boolean playing = mMediaPlayer.isPlaying();
                mMediaPlayer.stop();
                mMediaPlayer.release();

                try {

                    mMediaPlayer = MediaPlayer.create(mcontext, mMusicWaypoints.get(nextMusic));
                    mMediaPlayer.setLooping(true);
                    if (playing) {
                        mMediaPlayer.start();
                    }

                } catch (Exception ex) {
                    Log.e(TAG, "doInBackground hit exception: "+ex.toString());
                }
            }
            return null;
        }

    }

    /**
     * Does nothing for an unmapped waypoint or for the one already current. The current waypoint
     * is updated even with music disabled, so a later playMusic that starts from scratch picks up
     * the new track without any fade.
     */
    public void playMusicForWaypoint(String waypointName, Context context) {

        if (mMusicWaypoints.get(waypointName) != null && !waypointName.equals(mCurrentMusicWaypoint)) {

            mCurrentMusicWaypoint = waypointName;

            if (StoryData.getInstance(context).playerData.isMusicEnabled()) {
                FadeOutTask fot = new FadeOutTask(waypointName, context);
                fot.execute();
            }
        }
    }

    /**
     * Does nothing while the player is playing. With a saved position above zero it resumes there;
     * otherwise, including a pause at position 0, it releases the player and starts the current
     * waypoint's track from the beginning. Example: pauseMusic at 12000 ms leaves pausePoint at
     * 12000, so this seeks to 12000 and resets pausePoint to -1.
     */
    public synchronized void playMusic(Context context) {

        if (!mMediaPlayer.isPlaying()) {

            if (pausePoint > 0) {
                mMediaPlayer.seekTo(pausePoint);
                mMediaPlayer.start();
                pausePoint = -1;
            } else {
                mMediaPlayer.release();
                mMediaPlayer = MediaPlayer.create(context, mMusicWaypoints.get(mCurrentMusicWaypoint));
                mMediaPlayer.setLooping(true);
                mMediaPlayer.start();
            }
        }
    }

    /**
     * Pauses and records the position for playMusic to resume from; with turnMusicOff true it also
     * stores the music setting as off in StoryData.
     */
    public synchronized void pauseMusic(Context context, Boolean turnMusicOff) {

        if (mMediaPlayer!=null) {
            mMediaPlayer.pause();
            pausePoint = mMediaPlayer.getCurrentPosition();
            if (turnMusicOff) {
                StoryData.getInstance(context).setMusicState(false);
            }
        }
    }

    /**
     * Plays only effects loaded through addSound; soundID is the raw resource id, which is mapped
     * to the pool's sample id. Each effect plays at full volume on both channels, with priority 1,
     * no loop and normal rate.
     */
    public void playSound(int soundID, Context context) {
        if (StoryData.getInstance(context).getSoundState()) {
            if (mSoundPoolMap.indexOfKey(soundID) >= 0) {
                mSoundPool.play(mSoundPoolMap.get(soundID), 1, 1, 1, 0, 1f);
            }
        }
    }
}

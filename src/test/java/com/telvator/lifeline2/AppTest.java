package com.telvator.lifeline2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tordazo.lifelineengine.LifeLineNotification;
import com.tordazo.lifelineengine.PlayerData;
import com.tordazo.lifelineengine.StoryData;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host set-up that the start and the tests share, and the steps they take through the app as
 * it starts from its launcher activity. Story time is real time, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private final List<ActivityController<?>> controllers = new ArrayList<>();
    protected ActivityController<StoryActivity> storyScreen;
    protected StoryActivity story;

    @Before
    public void setUpHost() {
        // Robolectric's media player plays nothing until the host says what the media is.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    /**
     * The engine's singletons outlive a test in this JVM: they are let go here, so that each test
     * starts the app afresh.
     */
    @After
    public void tearDownApp() throws Exception {
        closeApp();
    }

    /**
     * Closes the app and lets the process go, as the system does; the next launch starts afresh
     * from what the app saved.
     */
    protected void closeApp() throws Exception {
        drain();
        // A music fade runs on AsyncTask's serial executor for some seconds: it ends first.
        CountDownLatch faded = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(faded::countDown);
        assertTrue(faded.await(30, TimeUnit.SECONDS));
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
        controllers.clear();
        drain();
        StoryData storyData = (StoryData) field(StoryData.class, "sSharedStoryData").get(null);
        ExecutorService saves = storyData == null ? null : (ExecutorService) field(PlayerData.class, "executor").get(storyData.playerData);
        if (saves != null) {
            // Saves run on PlayerData's own executor; the last one reaches the disk first.
            saves.submit(() -> { }).get();
        }
        clear(StoryData.class, "sSharedStoryData");
        clear(StoryDataPhone.class, "sInstance");
        clear(AudioEngineListener.class, "audioEngineListener");
        clear(AudioEngine.class, "mSharedInstance");
        AudioEngine.mCurrentMusicWaypoint = "default";
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void clear(Class<?> owner, String name) throws Exception {
        field(owner, name).set(null, null);
    }

    protected static StoryData engine() {
        return StoryData.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Starts the launcher activity, waits until the engine has loaded, and opens the story
     * screen it starts.
     */
    protected StoryActivity launch() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        controllers.add(splash);
        waitFor(() -> engine().isDataLoaded());
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        storyScreen = Robolectric.buildActivity(StoryActivity.class, next).setup();
        controllers.add(storyScreen);
        story = storyScreen.get();
        drain();
        return story;
    }

    /**
     * Fast-forward and super-fast, the player's own settings, bring each line within a second.
     */
    protected StoryActivity launchFast() {
        engine().setFastState(true);
        engine().setSuperFast(true);
        return launch();
    }

    /**
     * Makes the moves on StoryData's executor, as the story screen does.
     */
    protected static void choose(String... waypoints) {
        StoryData.runWithExecutor(() -> {
            for (String waypoint : waypoints) {
                engine().triggerWayPoint(waypoint);
            }
        });
        drain();
    }

    /**
     * Answers the name row as its dialog does.
     */
    protected void answerName(String name) {
        int input = waitForRow(StoryListAdapter.TYPE_TEXT_INPUT);
        StoryDataPhone.getInstance(story).setTextInput(name, engine().getSequence().get(input).alertBody);
        drain();
    }

    /**
     * Plays fast up to the question after the player's name.
     */
    protected void toQuestionAfterName() {
        launchFast();
        choose("hearyou");
        answerName("Ann");
    }

    /**
     * The waypoints the player's decisions led to, in order.
     */
    protected static List<String> decisions() {
        List<String> decisions = new ArrayList<>();
        for (LifeLineNotification notification : engine().getSequence()) {
            if (notification.decision != null) {
                decisions.add(notification.decision);
            }
        }
        return decisions;
    }

    /**
     * Where a line stands among these, or -1.
     */
    protected static int positionOf(List<LifeLineNotification> lines, String line) {
        for (int i = 0; i < lines.size(); i++) {
            if (line.equals(lines.get(i).alertBody)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Starts the process again after closeApp, as the system does for a launch or a broadcast.
     */
    protected static void startProcess() {
        RuntimeEnvironment.getApplication().onCreate();
    }

    /**
     * Lets story time pass, on the wall clock and on the device's looper alike.
     */
    protected static void passTime(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        drain();
    }

    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Runs what is due on the main thread, waits until StoryData's executor has run what it was
     * given, then runs what that posted to the main thread.
     */
    protected static void drain() {
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        StoryData.runWithExecutor(done::countDown);
        try {
            assertTrue(done.await(15, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    protected ListView list() {
        return (ListView) ((ViewGroup) story.findViewById(android.R.id.content)).getChildAt(0);
    }

    protected int rowCount() {
        return list().getAdapter().getCount();
    }

    /**
     * The row at a position, bound as the list binds it.
     */
    protected View row(int position) {
        return list().getAdapter().getView(position, null, list());
    }

    protected int rowType(int position) {
        return list().getAdapter().getItemViewType(position);
    }

    /**
     * Waits until the story screen shows a row of this type, and gives its position.
     */
    protected int waitForRow(int type) {
        waitFor(() -> findRow(type) >= 0);
        return findRow(type);
    }

    private int findRow(int type) {
        for (int i = rowCount() - 1; i >= 0; i--) {
            if (rowType(i) == type) {
                return i;
            }
        }
        return -1;
    }

    protected static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}

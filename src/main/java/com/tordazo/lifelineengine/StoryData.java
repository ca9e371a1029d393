/*
 * Drives an interactive text story: it loads a localized script of named waypoints from assets,
 * splits it into per-waypoint token lines plus two-option choice categories, and turns each
 * triggered waypoint into timed notifications by interpreting inline directives such as
 * conditionals, variable sets, delays, links and random picks. Triggered notifications are
 * appended to the player's stored sequence and handed to a notification scheduler, while a compact
 * simple sequence of decisions, seeds and times lets the story be rebuilt, rewound, re-rendered in
 * another language and synced with a paired wearable through the Wearable Data API. One shared
 * instance comes from getInstance, whose init loads player data and the script before connecting
 * the Google API client. postDataLoaded, reached from the connection callbacks, sets the loaded
 * flag that handleMessage and changeLanguage wait for.
 */
package com.tordazo.lifelineengine;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One process-wide instance, reached through getInstance, also serves as the Google API client's
 * connection callbacks.
 */
public class StoryData implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static StoryData sSharedStoryData;
    /**
     * Set to true only in postDataLoaded; handleMessage keeps retrying and changeLanguage does
     * nothing until it is true.
     */
    private boolean mLoaded = false;
    private String TAG = "StoryData";
    /**
     * Written by pickBestNodeId results from capability lookups; null when no node with the story
     * capability has been seen.
     */
    private String mWearNodeID;

    /**
     * The first three constants are the states of ifState in parseWayPoint: TRUE means the current
     * branch is emitting, FALSE means no branch has been taken yet so a later elseif or else may
     * still open, and DONE means a branch already ran so the rest of the block is skipped.
     */
    public static final String TRUE = "true";
    public static final String FALSE = "false";
    public static final String DONE = "done";
    public static final String GAMEOVER = "gameover";

    public static final String SAVEFILE = "save.bin";

    /**
     * Replaced on every getInstance call, so handlers and asset reads use the context of the most
     * recent caller.
     */
    Context context;
    public PlayerData playerData;
    /**
     * Key-to-text table loaded from strings_<language>.xml by loadFromFile and read through
     * lookUpWord.
     */
    public HashMap  localizedStrings;
    public GoogleApiClient mGoogleApiClient;
    /**
     * Single-thread executor, so tasks passed to runWithExecutor run one at a time in submission
     * order.
     */
    static Executor executor;
    NotificationSchedulerInterface notificationScheduler;
    AudioEngineInterface audioEngineInterface;

    /**
     * Name of the waypoint parsed just before mCurrentWaypoint; nested parses for links and
     * displays also rotate these two fields, and the previous token reads this one.
     */
    String mLastWaypoint;
    /**
     * Last notification created by any parseWayPoint call, nested ones included; a category
     * directive that finds no notification in its own call attaches to this one.
     */
    LifeLineNotification mCurrentLastNotification;
    String mCurrentWaypoint;
    /**
     * Filled asynchronously from getLocalNode in onConnected; while it is still null, synced data
     * items are treated as coming from this node.
     */
    String mLocalNodeId = null;

    Logger answersLogger = null;

    public static Locale mLocale;

    /**
     * Callbacks run synchronously, in insertion order, at the end of postDataLoaded.
     */
    private ArrayList<DataLoadedCallbackListener> listener = new ArrayList<>();

    /**
     * Capability name used both to look up reachable wearable nodes and to register and remove
     * capability listeners.
     */
    private String LIFELINE_STORY = "lifeline_story";

    // Regex

    Pattern mRegexChoice = Pattern.compile("(?:<<choice |)\\[\\[([^\\]]+)\\]\\](?:>>|)[\\s]+\\|[\\s]+(?:<<choice |)\\[\\[([^\\]]+)\\]\\](?:>>|)");
    Pattern mRegexCategory = Pattern.compile("<<category (.+?)>>");                      // <<category tipoffs>>
    Pattern mRegexSet =  Pattern.compile("<<set (.+?)>>");                              // <<set $name = "value">>
    Pattern mRegexDarken = Pattern.compile("<<darken (.+?)>>");                         // <<darken -5>>
    Pattern mRegexIf =  Pattern.compile("<<if (.+?)>>");                                // <<if 7 > 6 and Player eq Name and $variable > 6>>
    Pattern mRegexElseIf =  Pattern.compile("<<(?:elseif|else if) (.+?)>>");            // <<elseif $variable > 6>>
    Pattern mRegexElse = Pattern.compile("<<else>>");
    Pattern mRegexEndIf = Pattern.compile("<<endif>>");
    Pattern mRegexLink =  Pattern.compile("\\[\\[([^\\]]+)\\]\\]");                    // (Link, [[Example]]
    Pattern mRegexDisplay =  Pattern.compile("<<display \\\"?'?(.+?)\\\"?'?>>");        // (Display, <<display "Link">>
    /**
     * Matches lines whose first non-blank characters are two slashes; parse and parseWayPoint both
     * drop such lines.
     */
    Pattern mRegexComment =  Pattern.compile("^(\\s*)\\/\\/(.+?)$");                    // // Comment
    Pattern mRegexVariable =  Pattern.compile("<<(\\$.+?)>>");                          // <<$variable>>
    Pattern mTokenRegex =  Pattern.compile("(<<[^\\$][^>]+?>>)");                       // <<token>>
    /**
     * Same expression parse applies inline to put each directive on its own line; textinput and
     * print directives and any token starting with a dollar sign stay inside the text.
     */
    Pattern mTokenTextInput =  Pattern.compile("(<<(?!textinput)(?!print)[^\\$][^>]+?>>)");   // <<token>>
    /**
     * Anchored at both ends, so it only matches when the whole link target is an either(...) call.
     */
    Pattern mRegexEither =  Pattern.compile("^either\\((.+?)\\)$");                     // either("one", "two")
    Pattern mRegexPrintEither =  Pattern.compile("<<print either \\((.+?)\\) >>");      // <<print either("one" , "two", "three")>>
    /**
     * Result of visited() for the waypoint being parsed; cleared at the start of every
     * parseWayPoint call so a new waypoint recounts.
     */
    String mCachedVisited;

    /**
     * Category identifiers in the order their choice lines appear in the script.
     */
    List<String> mCategories;
    /**
     * Maps each generated category identifier to its two Action options.
     */
    HashMap<String, List<Action> > mCategoriesDict;
    /**
     * Reseeded with the waypoint seed in triggerWayPoint; either, print either and random draw
     * from it in script order, so the same seed repeats the same picks.
     */
    Random mGenerator;
    /**
     * Delay in seconds reached after the last text line emitted by any parse; a display directive
     * continues from it once the nested parse returns.
     */
    double mCurrentDelay;
    /**
     * Waypoint name to its ordered token lines, rebuilt from scratch on every parse.
     */
    HashMap<String, List<String> > wayPoints;

    /**
     * The executor is created here, so runWithExecutor only creates one itself if the static field
     * is still null.
     */
    private StoryData() {
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * The first call builds the instance and runs init with the given context; later calls only
     * swap in the new context and never reload.
     */
    public static StoryData getInstance(Context context) {
        if (sSharedStoryData == null) {
            Log.d("Lifeline", "Creating new StoryData instance");
            sSharedStoryData = new StoryData();
            sSharedStoryData.context = context;
            sSharedStoryData.init();
        }
        sSharedStoryData.context = context;

        return sSharedStoryData;
    }

    /**
     * Order matters: player data is loaded first because the script file name depends on its
     * language, and the simple sequence is rebuilt only after the stored sequence exists. The API
     * client connection started last is what eventually calls postDataLoaded, either from
     * onConnected or from onConnectionFailed.
     */
    public StoryData init() {
        playerData = PlayerData.loadPlayerData(context);
        loadFromFile(playerData.getLanguage());

        Log.d("DBG", "EXTRACTING SIMPLE SEQUENCE CALLED INIT");
        // extractSimpleSequence reads the stored sequence and the $playername variable, so it must
        // run after player data is loaded.
        playerData.setSimpleSequence(extractSimpleSequence());
        if (playerData.getVariables() == null) {
            playerData.setVariables(new HashMap<String, Object>());
        }

        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(context).addApi(Wearable.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();
            Log.v(TAG, "GoogleApiClient created");
        }
        // connect is asynchronous; the callbacks on this instance arrive later.
        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
            Log.v(TAG, "Connecting to GoogleApiClient..");
        }

        return this;
    }

    /**
     * Lazily recreates the shared executor when the static field is null.
     */
    public static void runWithExecutor(Runnable run) {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(run);
    }

    public void setLogger(Logger logger) {
        answersLogger = logger;
    }

    public void logEvent(String event) {
        if (answersLogger != null) {
            answersLogger.logCustomEvent(event);
        }
    }

    public void setNotificationScheduler(NotificationSchedulerInterface newScheduler) {
        notificationScheduler = newScheduler;
    }

    public void removeNotificationScheduler(NotificationSchedulerInterface newScheduler) {
        notificationScheduler = null;
    }

    public void setAudioEngineListener(AudioEngineInterface listener) {
        audioEngineInterface = listener;
    }

    public void removeAudioEngineListener() {
        audioEngineInterface = null;
    }

    /**
     * Listeners are appended without a duplicate check, so registering the same one twice makes it
     * run twice.
     */
    public void setDataCallbackListener(DataLoadedCallbackListener newCallback) {
        listener.add(newCallback);
    }

    public void removeCallbackListener(DataLoadedCallbackListener callbackListener) {
        listener.remove(callbackListener);
    }

    public boolean isDataLoaded() {
        return mLoaded;
    }

    public String getPlayerLanguage() {
        return playerData.getLanguage();
    }

    /**
     * Does nothing when the language is unchanged; otherwise the new language is stored in player
     * data before changeLanguage runs, so it is kept even when changeLanguage returns early
     * because data is not yet loaded.
     */
    public void setLanguage(String language) {
        if (!getPlayerLanguage().equals(language)) {
            playerData.setLanguage(language);
            changeLanguage(language);
        }
    }

    public boolean getMusicState() {
        return playerData.isMusicEnabled();
    }

    public boolean getSoundState() {
        return playerData.isSoundEnabled();
    }

    public void setSoundState(boolean soundOn) {
        playerData.setSoundEnabled(soundOn);
    }

    public void setMusicState(boolean musicOn) {
        playerData.setMusicEnabled(musicOn);
    }

    public boolean getRewindEnabled() {
        return playerData.isResetEnabled();
    }

    public void setRewindEnabled(boolean value) {
        playerData.setResetEnabled(value);
    }

    public boolean getFastForwardEnabled() {
        return playerData.isFastForwardEnabled();
    }

    public void setFastState(boolean value) {
        playerData.setFastForward(value);
    }

    public boolean getFastState() {
        return playerData.isFastForward();
    }

    public void setFastForwardEnabled(boolean value) {
        playerData.setFastForwardEnabled(value);
    }

    public boolean getInboxStyleNotifications() {
        return playerData.isInboxNotificationsEnabled();
    }

    public void setInboxStyleNotifications(boolean value) {
        playerData.setInboxNotificationsEnabled(value);
    }

    public void setSuperFast(boolean value) {
        playerData.setSuperFast(value);
    }

    public boolean isSuperFast() {
        return playerData.isSuperFast();
    }

    public HashMap<String, Object> getVariables() {
        return playerData.getVariables();
    }

    public Object getVariable(String variable) {
        return playerData.getVariable(variable);
    }

    /**
     * Asset names are built from the language code, so "en" reads strings_en.xml and
     * StoryData_en.txt.
     */
    public void loadFromFile(String language) {
        localizedStrings = Utils.readLanguageFileFromAssets("strings_" + language + ".xml", context);
        List<String> text = Utils.readFileFromAssets("StoryData_" + language + ".txt", context);
        // When the script asset is missing, the previously parsed waypoints and categories are
        // kept while the string table is still replaced.
        if (text != null) {
            parse(text);
        }
    }

    /**
     * The key must exist in the loaded table, since the looked-up value is cast and used directly;
     * literal backslash-n sequences become real line breaks.
     */
    public String lookUpWord(String key) {
        return ((String) localizedStrings.get(key)).replace("\\n", "\n");
    }

    /**
     * Rebuilds wayPoints, mCategoriesDict and mCategories from the raw script lines, turning each
     * two-option choice line into a category directive and splitting directives onto their own
     * token lines. Lines before the first waypoint header are read but not stored, since no
     * waypoint is open yet.
     */
    public void parse(List<String> text) {
        wayPoints = new HashMap<>();
        mCategoriesDict = new HashMap<>();

        List<String> notificationCategories = new ArrayList<>();
        String line;
        String waypoint = null;
        Integer currentCategoryID = 0;
        String categoryPrefix = "lifeline";

        String[] tokens;

        for (int i = 0; i<text.size(); i++) {
            line = text.get(i);

            // Skipping empty lines
            if (line.isEmpty()) {
                continue;
            }

            // Strip a leading byte order mark
            if (line.length() > 0 && line.charAt(0) == 65279) {
                line = line.substring(1);
            }

            // A header is ":: " followed by the name and optional extras, so ":: Start [tag]"
            // opens waypoint "Start"; a repeated name replaces the earlier list with a new empty
            // one.
            if (line.length() > 3 && line.substring(0, 3).equalsIgnoreCase(":: ")) {
                waypoint = line.substring(3).trim();
                waypoint = waypoint.split(" ")[0];
                wayPoints.put(waypoint, new ArrayList<String>());
                continue;
            } else {
                // Comment lines are only checked here, after the header test, so a header line is
                // never treated as a comment.
                Matcher tmpMatcher = mRegexComment.matcher(line);
                if (tmpMatcher.find())
                    continue;
            }

            // A choice line holds two links separated by a bar, with or without <<choice wrappers.
            // Each link must contain "title|target", otherwise index 1 is out of range. A caret
            // gives a second title: "Yes^Y|goyes" yields option text "Yes^Y", title "Yes", short
            // title "Y" and target "goyes"; without a caret the title is used twice.
            Matcher m = mRegexChoice.matcher(line);
            if (m.find()){
                String[] optionOne = m.group(1).split("\\|");
                String[] optionTitleOne = optionOne[0].split("\\^");
                String[] optionTwo = m.group(2).split("\\|");
                String[] optionTitleTwo = optionTwo[0].split("\\^");
                String first = optionTitleOne[0];
                String second = optionTitleTwo[0];
                // The counter restarts at 0 on every parse, so identifiers depend only on the
                // order of choice lines in the script.
                String identifier = categoryPrefix + currentCategoryID;
                currentCategoryID++;
                List<Action> choices = new ArrayList<>();
                Action actionOne = new Action(optionOne[0], optionTitleOne[0], optionTitleOne.length > 1 ? optionTitleOne[1] : optionTitleOne[0], optionOne[1], false);
                Action actionTwo = new Action(optionTwo[0], optionTitleTwo[0], optionTitleTwo.length > 1 ? optionTitleTwo[1] : optionTitleTwo[0], optionTwo[1], false);
                choices.add(actionOne);
                choices.add(actionTwo);

                notificationCategories.add(identifier);
                mCategoriesDict.put(identifier, choices);

                // The whole choice markup becomes a category directive, which parseWayPoint later
                // attaches to the preceding notification.
                line = line.replace(m.group(), "<<category " + identifier + ">>");
            }

            // Each directive is moved onto its own line: "Hi <<set $a = 1>> there" becomes "Hi
            // \n<<set $a = 1>>\n there" and splits into "Hi ", "<<set $a = 1>>" and " there".
            line = line.replaceAll("(<<(?!textinput)(?!print)[^\\$][^>]+?>>)", "\n$1\n");
            tokens = line.split("\n");

            if (waypoint != null) {
                for (String token : tokens) {
                    // Empty tokens are kept only when the line yields a single token.
                    if (tokens.length != 1 && (token == null || token.length() <= 0)) {
                        continue;
                    }
                    wayPoints.get(waypoint).add(token);
                }
            }
        }

        // The category list is published only after every line is read.
        mCategories = notificationCategories;
    }

    public void setTextInput(String value, String line) {
        setTextInput(value, line, false);
    }

    /**
     * The textinput line splits into prefix, variable, link label and link target, so `Name?
     * <<textinput $playername "[[OK|named]]">>` gives variable "$playername" and next waypoint
     * "named". On a match the pending textinput item is replaced by a "my name is" response; with
     * no match but a known player name, the last item is rebuilt from that name instead.
     */
    public void setTextInput(String value, String line, boolean instant) {
        Log.d(TAG, "setTextInput() called with: value = [" + value + "], line = [" + line + "], instant = [" + instant + "]");

        LifeLineNotification myNameIsText;
        Pattern regexTextInput = Pattern.compile("^(.+?)<<textinput (.+?) \\\"\\[\\[(.+?)\\|(.+?)\\]\\]\\\">>(.*?)$");
        String[] matches = getInstance(context).regex(regexTextInput, line);
        //If we have a text input on this line.
        if (matches.length > 0 && getSequence().size() > 0 ) {
            String waypoint = matches[4];
            String variable = matches[2];

            //Verify this is a text input notification. If it's not a user has scrolled back.
            LifeLineNotification item = getSequence().get(getSequence().size() - 1);
            // Only a last item whose body still holds the textinput markup is replaced; otherwise
            // the input was already answered and only the trigger below runs.
            if (item.alertBody.contains("textinput")) {
                // Time and fire time are read before the item is removed, so the response keeps
                // its slot's fire time and the simple node keeps the original time.
                long time = playerData.getSequence().get(playerData.getSequence().size()-1).time;
                long firetime = playerData.getSequence().get(playerData.getSequence().size()-1).firetime;
                playerData.removeFromSequence(playerData.getSequence().size()-1);
                // Japanese ends the sentence with the ideographic full stop, every other language
                // with a period.
                if (playerData.getLanguage().equalsIgnoreCase("ja")) {
                    myNameIsText = new LifeLineNotification(lookUpWord("story_my_name_is") + " " + value + "。", firetime);
                } else {
                    myNameIsText = new LifeLineNotification(lookUpWord("story_my_name_is") + " " + value + ".", firetime);
                }
                myNameIsText.type = "response";
                myNameIsText.time = System.currentTimeMillis();
                playerData.addToSequence(myNameIsText);
                playerData.getVariables().put(variable, value);
                playerData.setPlayerName(value);

                // This three-argument node is the text-input form that updateSimpleSequence
                // replays through setTextInput.
                playerData.addToSimpleSequence(new SimpleSequenceNode(time, value, line));
            }

            // Instant replays from changeLanguage and updateSimpleSequence trigger the next
            // waypoint themselves, so only a live entry moves on here.
            if (instant == false) {
                triggerWayPoint(waypoint);
            }

        } else if (playerData.getPlayerName() != null) {
            // Fallback path: the last sequence item is replaced with a response built from the
            // stored player name, and value is then stored under $playername and as the player
            // name.
            long time = playerData.getSequence().get(playerData.getSequence().size()-1).time;
            long firetime = playerData.getSequence().get(playerData.getSequence().size()-1).firetime;
            playerData.removeFromSequence(playerData.getSequence().size()-1);
            if (playerData.getLanguage().equalsIgnoreCase("ja")) {
                myNameIsText = new LifeLineNotification(lookUpWord("story_my_name_is") + " " + playerData.getPlayerName() + "。", firetime);
            } else {
                myNameIsText = new LifeLineNotification(lookUpWord("story_my_name_is") + " " + playerData.getPlayerName() + ".", firetime);
            }
            myNameIsText.type = "response";
            myNameIsText.time = System.currentTimeMillis();

            playerData.getVariables().put("$playername", value);
            playerData.setPlayerName(value);

            playerData.addToSequence(myNameIsText);
            playerData.addToSimpleSequence(new SimpleSequenceNode(time, value, line));
        }
    }

    public void resetSimpleSequence() {
    }

    /**
     * Rewinds the stored sequence after cancelling all alarms and notifications. Index 0 restarts
     * from Start with empty variables. A categorised choice below the last item keeps everything
     * up to and including it and restores its variable snapshot so the player can choose again.
     * Otherwise the sequence is cut just before the index. An index at or past the last item
     * changes nothing, but the broadcasts at the end still run.
     */
    public void resetToIndex(int index) {

        if (notificationScheduler != null) {
            notificationScheduler.cancelAllAlarms();
            notificationScheduler.cancelAllNotifications();
        }

        List<LifeLineNotification> sequence = getSequence();
        // A full restart clears the sequence and variables before the simple sequence is rebuilt,
        // so that rebuild yields an empty list before Start is triggered.
        if (index == 0) {
            if (sequence != null) {
                playerData.setSequence(new ArrayList<LifeLineNotification>());

                if (playerData != null) {
                    playerData.setVariables(new HashMap<String, Object>());
                }

                Log.d("DBG", "EXTRACTING SIMPLE SEQUENCE CALLED HERE RESETTOINDEX 0");
                playerData.setSimpleSequence(extractSimpleSequence());
            }
            triggerWayPoint("Start");
        } else if (index < sequence.size()-1) {

            // The choice item is kept with its decision cleared, which makes it the last item and
            // lets triggerWayPoint accept either of its options next.
            if (sequence.get(index).alertBody != null && sequence.get(index).type.equals("choice") && sequence.get(index).category != null && sequence.get(index).category.isEmpty() == false) {
                sequence.get(index).decision = null;

                int i=0;

                List<SimpleSequenceNode> simpleNodes = new ArrayList<>(playerData.getSimpleSequence());

                for (SimpleSequenceNode node : simpleNodes) {
                    if (node.wayPoint != null && node.wayPoint.equalsIgnoreCase(sequence.get(index).waypoint)) {
                    }
                    i++;
                }

                // subList end is exclusive, so index+1 keeps the choice itself.
                ArrayList<LifeLineNotification> newSequence = new ArrayList<>(sequence.subList(0, index+1));

                sequence.get(sequence.size()-1).decision = null;

                playerData.setSequence(newSequence);
                // Variables go back to the snapshot taken when the choice was added, undoing every
                // set that ran after it.
                playerData.setVariables(new HashMap<>(sequence.get(index).currentVariables));

                Log.d("DBG", "EXTRACTING SIMPLE SEQUENCE CALLED HERE RESETTOINDEX IF");

                playerData.setSimpleSequence(extractSimpleSequence());

            } else {
                // When the item at index is a CHOICE entry, the scan moves index forward to the
                // first item carrying a category and restores that item's variables; for example,
                // with index 5 and the first category at 7, items 0 to 6 are kept.
                int i = index;

                if (sequence.get(index).alertBody != null && sequence.get(index).alertBody.equals("CHOICE")) {
                    while (i<sequence.size()) {
                        if (sequence.get(i).category != null && sequence.get(i).category.isEmpty() == false) {
                            index = i;
                            playerData.setVariables(new HashMap<String, Object>(sequence.get(i).currentVariables));
                            break;
                        }
                        i++;
                    }
                }
                String waypoint = sequence.get(index).waypoint;

                // Here the end is exclusive of index, so the item at index is dropped along with
                // everything after it.
                ArrayList<LifeLineNotification> newSequence = new ArrayList<>(sequence.subList(0, index));
                playerData.setSequence(newSequence);
                playerData.setSimpleSequence(extractSimpleSequence());
            }
        }

        // Every branch ends by sending the new simple sequence to the wearable and posting a story
        // update on the main thread.
        sendUpdatedSimpleSequnce();
        postStoryWasUpdated();
    }

    /**
     * Derives the simple sequence from the full sequence: a Start node with seed 0 and position 0,
     * then one node per decided choice holding the decision, its seed, the fire time of the
     * following item and the position of that item. For [text, CHOICE decided "goyes" with seed
     * 42, text] this yields Start plus ("goyes", 42, firetime of item 2, 2). That position equals
     * the sequence size when triggerWayPoint added the node, so updateSimpleSequence can rewind to
     * position minus one.
     */
    public ArrayList<SimpleSequenceNode> extractSimpleSequence() {
        Log.d("DBG", "StoryData - extractSimpleSequence() called with: " );
        ArrayList<SimpleSequenceNode> results = new ArrayList<>();
        // Works on a copy, so the loop is unaffected by later changes to the stored list.
        List<LifeLineNotification> sequence = new ArrayList<>(getSequence());
        String name = (String) playerData.getVariable("$playername");
        List<SimpleSequenceNode> currentSimpleSequence;

        if (playerData.getSimpleSequence() != null) {
            currentSimpleSequence = new ArrayList<>(playerData.getSimpleSequence());
        } else {
            currentSimpleSequence = new ArrayList<>();
        }

        if (currentSimpleSequence != null) {
            for (SimpleSequenceNode node : currentSimpleSequence) {
                if (node.textInput != null) {
                }
            }
        }

        // An empty sequence yields an empty result, not even a Start node.
        if (sequence.size() > 0) {
            results.add(new SimpleSequenceNode("Start", 0, sequence.get(0).firetime, 0));
        }

        // More than 1 notification, and we ignore the Start notification.
        for (int i = 1; i<sequence.size(); i++) {
            // Each pass looks at the earlier item and uses the later one's fire time as the time
            // of the decision.
            LifeLineNotification item = sequence.get(i-1);
            LifeLineNotification nextItem = sequence.get(i);

            // If there's been a decision on a choice
            if (item.type.equalsIgnoreCase("choice") && item.decision != null) {
                Log.d("DBG", "ADD SIMPLE SEQUENCE FROM THIS NODE!!:  "  + i + " " + item.decision);
                results.add(new SimpleSequenceNode(item.decision, item.seed, nextItem.firetime, i));

            } else {
                // Response items only produce nodes when a player name other than "player" is set:
                // a text-input node built from the response body, then a waypoint node from that
                // item's decision.
                if (name != null && name.equalsIgnoreCase("player") == false) {
                    if (item.type.equalsIgnoreCase("response")) {
                        Log.d("DBG", "ADD SIMPLE SEQUENCE FROM THIS NODE GET PLAYER NAME!!:  "  + i + " " + item.alertBody);
                        results.add(new SimpleSequenceNode(nextItem.firetime, name, item.alertBody));
                        results.add(new SimpleSequenceNode(item.decision, item.seed, nextItem.firetime, i));
                    }
                }
            }
        }

        for (SimpleSequenceNode node : results) {
            if (node.wayPoint != null) {
                Log.d("DBG", "Node from results " + node.wayPoint);
            } else {
                Log.d("DBG", "Node from results waypoint is null. Could be name?");
            }
        }
        return results;
    }

    /**
     * Defaults: not forced, not instant, fire times measured from now, and a fresh random seed.
     */
    public ArrayList<LifeLineNotification> triggerWayPoint(String waypoint) {
        return triggerWayPoint(waypoint, false);
    }

    public ArrayList<LifeLineNotification> triggerWayPoint(String waypoint, boolean force) {
        return triggerWayPoint(waypoint, force, false);
    }

    public ArrayList<LifeLineNotification> triggerWayPoint(String waypoint, boolean force, boolean instant) {
        return triggerWayPoint(waypoint, force, instant, -1, new java.util.Random().nextInt());
    }

    /**
     * Plays one waypoint: checks that the last sequence item accepts it, records the decision,
     * adds a simple node, parses the waypoint into notifications, appends them with a CHOICE item
     * after each categorised one, and schedules them with reminders. Returns null only when the
     * check rejects the waypoint; otherwise the list of new items, which may be empty.
     */
    public ArrayList<LifeLineNotification> triggerWayPoint(String waypoint, boolean force, boolean instant, long firetime, int seed) {
        LifeLineNotification choice;

        if (notificationScheduler != null && instant == false) {
            notificationScheduler.cancelAllNotifications();
            notificationScheduler.cancelAllAlarms();
        }

        List<LifeLineNotification> notifications;
        LifeLineNotification lastNotification;

        ArrayList<LifeLineNotification> newNotificationsList = new ArrayList<>();

        // An empty sequence skips the check entirely, which is how Start begins a story.
        if (getSequence().size() > 0) {
            choice = playerData.getSequence().get(playerData.getSequence().size()-1);

            // Unless forced, the last item must be a response, or a choice whose first or second
            // option targets this waypoint, compared case-insensitively; anything else is rejected
            // before any state changes.
            if (force == false && choice.type.equalsIgnoreCase("response") == false) {

                if (choice.getType().equalsIgnoreCase("choice")) {
                    if (choice.choices.get(0).identifier.equalsIgnoreCase(waypoint) || choice.choices.get(1).identifier.equalsIgnoreCase(waypoint)) {
                        // Fine! Everything is OK here
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            }
            // The decision is written even on forced calls, which is what extractSimpleSequence
            // later reads.
            choice.decision = waypoint;
        }

        // The node's position is the sequence size before any new items are added, i.e. the index
        // the waypoint's first notification will take.
        if (firetime == -1) {
            playerData.addToSimpleSequence(new SimpleSequenceNode(waypoint, seed, System.currentTimeMillis(), getSequence().size()));
        } else {
            playerData.addToSimpleSequence(new SimpleSequenceNode(waypoint, seed, firetime, getSequence().size()));
        }

        // Instant calls are replays, and their callers send one update afterwards rather than one
        // per step.
        if (instant == false) {
            sendUpdatedSimpleSequnce();
        }

        // Reseeding here makes random picks in this waypoint repeat exactly when the same seed is
        // replayed.
        mGenerator = new Random(seed);

        // A given fire time starts the delay at 0 and offsets every item from that time instead of
        // from now.
        if (firetime != -1) {
            notifications = parseWayPoint(waypoint, 0.0, firetime);

        } else {

            notifications = parseWayPoint(waypoint);
        }

        // The seed is also stored on the choice that was just answered, so a rebuilt simple
        // sequence carries it.
        if (notifications.size() > 0 && playerData.getSequence().size() > 0 && playerData.getSequenceLastItem().type.equalsIgnoreCase("choice")) {
            playerData.getSequenceLastItem().seed = seed;
        }

        if (notifications != null && notifications.size() > 0) {

            LifeLineNotification notification;
            lastNotification = notifications.get(notifications.size() - 1);

            for (LifeLineNotification currentNotification : notifications) {
                notification = currentNotification;

                newNotificationsList.add(notification);

                // Instant replays set fire time 0 so replayed items count as already delivered.
                if (instant == true) {
                    notification.firetime = 0;
                }

                // Only the first notification of each parse carries a waypoint; its variable
                // snapshot is what rewinds restore.
                if (notification.waypoint != null) {
                    notification.currentVariables = new HashMap<>(playerData.getVariables());
                }

                // A categorised notification is followed by a separate CHOICE item that holds the
                // options and fires after a reading pause.
                if (notification.category != null) {

                    String category = notification.category;

                    playerData.addToSequence(notification);

                    long time;

                    if (playerData.isFastForward() == true) {
                        time = 1;
                    } else {
                        // Pause is 1 second plus 4 seconds per 120 characters, truncated: a
                        // 100-character body gives 1 + 3 = 4 s, i.e. 4000 ms after the
                        // notification's fire time; fast-forward always uses 1 s.
                        time = 1 + (long) (4.0 * (((double) notification.alertBody.length()) / 120.0));
                    }
                    // Add time * 1000 in miliseconds, plus the last notification time firetime
                    time = time * 1000;
                    time = time + notification.firetime;

                    if (instant == true) {
                        // Instant replays give the CHOICE fire time 0, like the other replayed
                        // items.
                        choice = new LifeLineNotification("CHOICE", 0.0);
                    } else {
                        choice = new LifeLineNotification("CHOICE", time);
                    }

                    choice.category = category;
                    choice.waypoint = notification.waypoint;
                    choice.type = "choice";
                    choice.updateChoices(context);

                    // The CHOICE snapshot is taken after the whole waypoint ran, so rewinding to
                    // it keeps the variables set on the way there.
                    choice.currentVariables = new HashMap<>(playerData.getVariables());

                    playerData.addToSequence(choice);

                    newNotificationsList.add(choice);
                } else {
                    if (instant == true) {
                        notification.firetime = 0;
                    }

                    playerData.addToSequence(notification);
                }
            }

            postStoryWasUpdated();

            // If there's a category on this last notification, or the game is over, we add reminders
            if (lastNotification != null && lastNotification.category != null || lastNotification.alertBody.equalsIgnoreCase("gameover")) {

                String text;

                // Game over reminds the player to restart; any other case reminds them that a
                // reply is awaited.
                if (lastNotification.alertBody.equalsIgnoreCase("gameover")) {
                    text = lookUpWord("story_restart_the_story");
                } else {
                    text = lookUpWord("story_taylor_is_waiting_for_you");
                }

                // Reminders at 1 h, 24 h and 48 h after the last notification, given in seconds
                // and times 1000 for ms. They are scheduled only and never added to the sequence.
                for (long seconds : new long[] {1 * 60 * 60, 24 * 60 * 60, 48 * 60 * 60}) {

                    if (instant == true) {
                        notification = new LifeLineNotification(text, 0.0);
                    } else {
                        // From a last fire time T the reminders fall at T + 3,600,000, T +
                        // 86,400,000 and T + 172,800,000 ms.
                        notification = new LifeLineNotification(text, lastNotification.firetime + (1000 * (seconds)));
                    }

                    notification.wearBody = text;

                    // On instant replays the reminders are built but dropped.
                    if (instant == false) {
                        newNotificationsList.add(notification);
                    }
                }
            }

            // The scheduled list holds the parsed notifications, their CHOICE items and the
            // reminders, all in one call.
            if (instant == false && newNotificationsList != null && notificationScheduler != null) {
                notificationScheduler.scheduleNotifications(newNotificationsList);
            }
        }

        // Only live triggers save; changeLanguage saves once at its end, and updateSimpleSequence
        // triggers its last waypoint live, which saves.
        if (instant == false) {
            playerData.save();
        }

        return newNotificationsList;
    }

    /**
     * A delay of -1 asks parseWayPoint for its default starting delay.
     */
    public List<LifeLineNotification> parseWayPoint(String wayPoint) {
        return parseWayPoint(wayPoint, -1);
    }

    public List<LifeLineNotification> parseWayPoint(String wayPoint, double delay) {
        return parseWayPoint(wayPoint, delay, -1);
    }

    /**
     * Walks one waypoint's token lines and returns its notifications with fire times at base plus
     * a running delay in seconds, where base is the given fire time or, when it is -1, the current
     * time. Directives update state or skip lines, and links, displays and eithers recurse into
     * other waypoints and splice their results in. Each text line pushes the delay forward by a
     * reading time.
     */
    public List<LifeLineNotification> parseWayPoint(String wayPoint, double delay, long firetime) {

        // The default start is 1 s when fast-forward is enabled and 2.5 s otherwise; it depends on
        // the enabled flag, not on the fast state.
        if (delay == -1) {
            if (getFastForwardEnabled() == true) {
                delay = 1;
            } else {
                delay = 2.5;
            }
        }

        String line;
        String ifState = null;
        String savedIfState = null;

        // Start always begins after 1 s, and the super-fast check below runs after it and wins
        // with 0.1 s.
        if (wayPoint.equalsIgnoreCase("start")) {
            delay = 1;
        }

        if (playerData.isSuperFast()) {
            delay = 0.1;
        }

        // Music is requested for every parsed waypoint, including nested ones.
        if(audioEngineInterface != null) {
            audioEngineInterface.playMusicForWaypoint(wayPoint);
        }

        // The name must exist in the parsed script; an unknown name gives null here and the loop
        // cannot run.
        List<String> wayPointData = getWayPoint(wayPoint);

        List<LifeLineNotification> notifications = new ArrayList<>();

        boolean silently = false;
        boolean slow = false;
        boolean fast = false;

        LifeLineNotification lastNotification = null;
        // Nested parses rotate these too, so previous names the waypoint parsed just before the
        // current one, at any depth.
        mLastWaypoint = mCurrentWaypoint;
        mCurrentWaypoint = wayPoint;
        mCachedVisited = null;

        // The silently, slow and fast modes are local to this call: they do not carry into nested
        // parses and end with the waypoint.
        for (String currentLine : wayPointData) {

            line = currentLine;

            if (line.trim().isEmpty()) {
                continue;
            }

            if (mRegexComment.matcher(line).find()) {
                continue;
            }

            // Only one level of nesting is tracked: entering an if while a block is open stores
            // the outer state in savedIfState, and a third level overwrites it.
            if (mRegexIf.matcher(line).find()) {
                Matcher m = mRegexIf.matcher(line);

                //Make sure the any expression will work.
                boolean test = m.matches();
                // The condition text is the capture of the if directive, e.g. "$count gte 3" from
                // <<if $count gte 3>>.
                boolean evalResult = evalConditional(m.group(1));

                // Make sure we don't lose if state if we descend.
                if (ifState != null) {
                    savedIfState = ifState;
                    ifState = null;
                }

                if (ifState != null || evalResult == false) {
                    ifState = FALSE;
                } else {
                    ifState = TRUE;
                }

                continue;

            } else if (mRegexElse.matcher(line).find()) {
                // else opens the block only when no branch was taken yet; after a taken branch the
                // state becomes DONE and stays there until endif.
                if (ifState != null && ifState.equalsIgnoreCase(FALSE)) {
                    ifState = TRUE;
                } else if (ifState != null && ifState.equalsIgnoreCase(TRUE)) {
                    ifState = DONE;
                }

                continue;

            } else if (mRegexElseIf.matcher(line).find()) {
                Matcher m = mRegexElseIf.matcher(line);

                //Make sure the any expression will work.
                boolean test = m.matches();
                boolean evalResult = evalConditional(m.group(1));

                // elseif opens only when no earlier branch was taken and its own condition holds.
                if (ifState != null && ifState.equalsIgnoreCase(FALSE) && evalResult == true) {
                    ifState = TRUE;
                } else if (ifState != null && ifState.equalsIgnoreCase(TRUE)) {
                    ifState = DONE;
                }

                continue;

            } else if (mRegexEndIf.matcher(line).find()) {
                // endif restores the outer state when this block was nested, otherwise leaves no
                // open block.
                if (savedIfState != null) {
                    ifState = savedIfState;
                    savedIfState = null;
                } else {
                    ifState = null;
                }

                continue;

            } else if ((ifState != null && ifState.equalsIgnoreCase(TRUE) == false) || (savedIfState != null && savedIfState.equalsIgnoreCase(TRUE) == false)) {
                // A line is skipped unless both the current block and any saved outer block are
                // emitting; an inner TRUE inside an outer FALSE still skips.
                continue;
            } else {

                // Mode markers must fill the whole line, compared case-insensitively.
                if (line.equalsIgnoreCase("<<silently>>")) {
                    silently = true;
                    continue;
                } else if (line.equalsIgnoreCase("<<endsilently>>")) {
                    silently = false;
                    continue;
                } else if (line.equalsIgnoreCase("<<slow>>")) {
                    slow = true;
                    continue;
                } else if (line.equalsIgnoreCase("<<endslow>>")) {
                    slow = false;
                    continue;
                } else if (line.equalsIgnoreCase("<<fast>>")) {
                    fast = true;
                    continue;
                } else if (line.equalsIgnoreCase("<<endfast>>")) {
                    fast = false;
                    continue;
                }

                // The category is attached to the last notification of this call, or to the global
                // last one when this call has none yet, and the localized prompt text is appended
                // to its body.
                if (mRegexCategory.matcher(line).find()) {
                    Matcher m = mRegexCategory.matcher(line);

                    //Make sure the any expression will work.
                    boolean test = m.matches();

                    // If we have no notification, then we add the category directive to the current notification

                    if (lastNotification == null) {
                        lastNotification = mCurrentLastNotification;
                    }

                    lastNotification.category = m.group(1);
                    lastNotification.alertBody = lastNotification.alertBody + lookUpWord("story_respond");

                    continue;

                } else if(mRegexSet.matcher(line).matches()) {
                    // set, darken and display must fill the whole line, unlike if, else and
                    // category, which may appear anywhere in it.
                    Matcher m = mRegexSet.matcher(line);

                    //Make sure the any expression will work.
                    boolean test = m.matches();

                    // evalSet writes into the variable map without saving; the save happens later
                    // in triggerWayPoint.
                    evalSet(m.group(1));

                    continue;

                } else if (mRegexDarken.matcher(line).matches()) {
                    Matcher m = mRegexDarken.matcher(line);

                    //Make sure the any expression will work.
                    boolean test = m.matches();

                    // The amount must be an integer, e.g. <<darken -5>> passes -5.
                    darken( Integer.parseInt(m.group(1)) );

                    continue;

                } else if (mRegexDisplay.matcher(line).matches()) {
                    // Inlines another waypoint's notifications; the nested call starts its own
                    // clock from the default delay and the current time, not from this call's
                    // delay or fire time.
                    Matcher m = mRegexDisplay.matcher(line);

                    //Make sure the any expression will work.
                    boolean test = m.matches();

                    List<LifeLineNotification> newNotifications = parseWayPoint(m.group(1));

                    if (newNotifications.size() > 0) {

                        // The spliced list keeps the nested waypoint's own first notification as a
                        // waypoint-bearing item, and the last of them becomes the target for a
                        // following category.
                        notifications.addAll(newNotifications);
                        lastNotification = newNotifications.get(newNotifications.size() -1);
                    }

                    // Reset delays from the recursive parse
                    delay = mCurrentDelay;
                    continue;

                } else if (line.contains("textinput") == false && mRegexLink.matcher(line).find()) {
                    // Only the first link on a line is used; the returned array holds the whole
                    // match and its inner text for each link.
                    String[] regex = getArrayOfMatches(mRegexLink, line);

                    // [[either("a","b")]] picks one waypoint with the seeded generator, strips its
                    // quotes and parses it with the current delay; the delay here does not advance
                    // afterwards.
                    if (mRegexEither.matcher(regex[1]).find()) {
                        String[] eithers = getArrayOfMatches(mRegexEither, regex[1])[1].split(",");
                        int rand = mGenerator.nextInt(eithers.length);

                        double resetDelay = delay;
                        String option = stripQuotes(eithers[rand]);
                        List<LifeLineNotification> newNotifications = parseWayPoint(option, resetDelay);

                        notifications.addAll(newNotifications);
                        continue;
                    }

                    // A two-part link is "wait|target", e.g. [[delay 2m|next]] splits into "delay
                    // 2m" and "next".
                    String[] matches = regex[1].split("\\|");

                    if (matches.length == 2) {
                        // Look for a delay
                        Pattern regexDelay = Pattern.compile("^delay (.+?)([m|s|h])(\\^.+?)?$");
                        // A match gives the whole text, the number, the unit letter and an
                        // optional caret message, e.g. "delay 2m^Walking" gives 2, m and
                        // "^Walking".
                        String[] delays = getArrayOfMatches(regexDelay, matches[0]);

                        if (delays.length > 0) {

                            // Converted to seconds: 2m becomes 120 and 1.5h becomes 5400; s is
                            // used as is.
                            double newDelay = Double.parseDouble(delays[1]);

                            if (delays.length > 2 && delays[2].equalsIgnoreCase("h")) {
                                newDelay = newDelay * 60 * 60;
                            }

                            if (delays.length > 2 && delays[2].equalsIgnoreCase("m")) {
                                newDelay = newDelay * 60;
                            }

                            if (playerData.isSuperFast()) {
                                newDelay = 0.10;
                            }

                            String message = null;
                            if (delays.length > 3 && delays[3] != null) {
                                // The caret is dropped and the rest bracketed, so "^Walking" shows
                                // as "[Walking]"; without it the localized busy text is used.
                                message = "[" + delays[3].substring(1) + "]";
                            }

                            if (message == null) {
                                message = lookUpWord("story_taylor_is_busy");
                            }

                            // The busy notification fires at the current delay, before the wait is
                            // added.
                            if (firetime != -1) {
                                lastNotification = new LifeLineNotification(message, firetime + (1000.0 * delay));
                                mCurrentLastNotification = lastNotification;
                                notifications.add(lastNotification);
                            } else {
                                lastNotification = new LifeLineNotification(message, System.currentTimeMillis() + (1000.0 * delay));
                                mCurrentLastNotification = lastNotification;
                                notifications.add(lastNotification);
                            }

                            // Fast-forward replaces the real wait with 3 s, or 0.1 s in super-fast
                            // mode.
                            if (playerData.isFastForward()) {
                                if (playerData.isSuperFast()) {
                                    delay = delay + 0.10;
                                } else {
                                    delay = delay + 3;
                                }
                            } else {
                                delay = delay + newDelay;
                            }
                        }

                        // The target continues with the accumulated delay: from delay 5 with
                        // "delay 2m|next", the busy notice fires at 5 s and next starts at 125 s.
                        // A two-part link without a delay prefix just continues into its target at
                        // the current delay.
                        List<LifeLineNotification> newNotifications = parseWayPoint(matches[1], delay);

                        notifications.addAll(newNotifications);
                        continue;
                    }

                    // A plain [[next]] link inlines that waypoint at the current delay.
                    List<LifeLineNotification> newNotifications = parseWayPoint(regex[1], delay);
                    notifications.addAll(newNotifications);
                    continue;

                } else {

                    // If we're not in silent mode.
                    if (silently != true) {

                        // Non-blank lines always reach this point, so the emitting branch below is
                        // the one that runs.
                        String currentText = line;

                        if (currentText.length() > 0) {

                            // Variable references are swapped for their values: with $playername
                            // set to "Sam", "Hi <<$playername>>" becomes "Hi Sam". Referenced
                            // variables must hold strings, since each value is cast to String.
                            if (getNumberOfRegexMatches(mRegexVariable, currentText) > 0) {
                                String[] checks = getArrayOfMatches(mRegexVariable, currentText);

                                // The match array holds pairs of whole match and variable name,
                                // hence the step of 2.
                                for (int k = 0; k + 1 < checks.length; k = k + 2) {

                                    String variable = checks[k + 1];

                                    if (playerData.getVariables() != null) {
                                        currentText = currentText.replace(checks[0 + k], (String) playerData.getVariables().get(variable));
                                    }

                                }
                            }

                            // The directive must be written with the spaces shown, e.g. <<print
                            // either ("a", "b") >>; the pick comes from the seeded generator.
                            if (mRegexPrintEither.matcher(currentText).find()) {

                                String[] regex = getArrayOfMatches(mRegexPrintEither, currentText);

                                String[] eithers = regex[1].split(",");
                                int rand = mGenerator.nextInt(eithers.length);

                                // Quotes are removed and the pick trimmed before it replaces the
                                // whole directive.
                                String option = eithers[rand].replaceAll("\"", "").trim();
                                currentText = currentText.replace(regex[0], option);
                            }

                            // The fire time uses the delay before this line's reading time is
                            // added, so each line fires when the previous one is read.
                            if (firetime != -1) {
                                lastNotification = new LifeLineNotification(currentText, firetime + (1000.0 * delay));
                            } else {
                                lastNotification = new LifeLineNotification(currentText, System.currentTimeMillis() + (1000.0 * delay));
                            }

                            mCurrentLastNotification = lastNotification;

                            // Reading time is 1 s (0.1 in super-fast) plus, unless fast-forward is
                            // on, 1 + 4 s per 120 characters, tripled for Japanese: a 60-character
                            // English line adds 1 + 1 + 2 = 4 s, slow makes it 12 s and fast 1.33
                            // s.
                            double offset = 1.0;

                            if (playerData.isSuperFast()) {
                                offset = 0.1;
                            }


                            if (playerData.isFastForward() == false) {

                                offset += 1.0 + 4.0 * (((double) currentText.length()) / 120.0) * (playerData.getLanguage().equalsIgnoreCase("ja") ? 3 : 1);
                            }

                            if (slow == true) {
                                offset = offset * 3.0;
                            }

                            if (fast == true) {
                                offset = offset / 3.0;
                            }

                            delay += offset;

                            // Clearing the text keeps the block below from adding the same line
                            // twice.
                            currentText = "";

                            notifications.add(lastNotification);

                        } else {
                            currentText = currentText + line;
                        }

                        if (currentText.length() > 0) {
                            lastNotification = new LifeLineNotification(currentText, delay);
                            mCurrentLastNotification = lastNotification;
                            notifications.add(lastNotification);
                        }

                        // Only the first notification of this call's list receives the waypoint
                        // name, which triggerWayPoint and indexOfWayPoint look for.
                        if (notifications.size() > 0) {
                            for (LifeLineNotification currentNotification : notifications) {
                                notifications.get(0).waypoint = wayPoint;
                            }
                        }

                        // Stored for a display directive in an enclosing call to continue from.
                        mCurrentDelay = delay;
                    }
                }
            }
        }

        return notifications;
    }

    /**
     * Removes every double and single quote anywhere in the token, so "'it's'" becomes "its".
     */
    public String stripQuotes(String token) {
        return token.replace("\"", "").replace("'","");
    }

    /**
     * For each match it appends the whole match and group 1, then groups 2 to 4 until asking for a
     * missing group throws and ends that match. Results of all matches are flattened, so a
     * one-group pattern matching twice gives [whole1, g1, whole2, g2]; optional groups that did
     * not match appear as null.
     */
    public String[] getArrayOfMatches(Pattern pattern, String toMatch) {
        List<String> regexArray = new ArrayList<>();
        Matcher m = pattern.matcher(toMatch);
        while (m.find()) {
            regexArray.add(m.group());
            regexArray.add(m.group(1));

            try {
                regexArray.add(m.group(2));
                regexArray.add(m.group(3));
                regexArray.add(m.group(4));
            }
            catch (Exception e) {
                // Do nothing. If we try to add a missing group, we'll get an exception.
            }
        }

        return regexArray.toArray(new String[regexArray.size()]);
    }

    // Conversion to Integer without possibility for exception could fail
    public void darken(int delta) {
        // Moves $darkness by delta, scaled by how far it already is from 50: full steps at 50 and
        // smaller ones towards 0 or 100.
        int darkness = Integer.parseInt((String) playerData.getVariables().get("$darkness"));

        // From 70 with delta -5: base 20, x = 1 - 40/100 = 0.6, and the signs differ, so change =
        // ceil(-3.0) = -3 and darkness becomes 67.
        int base = darkness - 50;

        double x = 1.0 - Math.abs((base*2.0)/100.0);

        int change;
        int modifier;

        // Moving further from 50 rounds down, e.g. from 70 with +5: floor(3.0) = 3 gives 73.
        if (delta*base > 0) {
            change = (int) Math.floor(delta * x);
            modifier  = 0;
        } else {
            // Moving back towards 50 rounds up, and a positive delta gains one more: from 30 with
            // +5, ceil(3.0) + 1 gives 34; at exactly 50 the product is 0, so +5 gives 56.
            change = (int) Math.ceil(delta * x);

            if (delta > 0) {
                modifier = 1;
            } else {
                modifier = 0;
            }
        }
        darkness = darkness + change + modifier;

        playerData.getVariables().put("$darkness", String.valueOf(darkness));
    }

    /**
     * A sequence ending in plain text cannot continue, since nothing is left for the player to
     * answer. It ends the story in that case by rewinding to the nearest earlier choice.
     */
    public void checkForHungState() {
        List<LifeLineNotification> sequence = getSequence();
        if (sequence.size() > 0) {
            LifeLineNotification lastEntry =sequence.get(sequence.size() -1);

            // A last item is left alone when it carries a category, is a choice, is game over or
            // still holds a textinput prompt.
            if (lastEntry != null && lastEntry.category == null && lastEntry.type.equalsIgnoreCase("choice") == false && lastEntry.alertBody.equalsIgnoreCase("gameover") == false && lastEntry.markupText.contains("textinput") == false) {

                int index = 0;
                int i = sequence.size() -1;

                // The scan stops before index 0, so with no earlier choice the index stays 0 and
                // the story restarts from Start.
                while (i>0) {
                    if (sequence.get(i).type.equalsIgnoreCase("choice")) {
                        index = i;
                        break;
                    }
                    i--;
                }

                resetToIndex(index);
            }
        }
    }

    /**
     * Day 1 restarts the story; days 2 and 3 rewind to the position after the matching dawn
     * waypoint; any other day does nothing.
     */
    public void resetToDay(int day) {
        if (day == 1) {
            resetToIndex(0);
        } else if (day == 2) {
            int index = indexOfWayPoint("dawnofdaytwo");
            resetToIndex(index);

        } else if (day == 3) {
            int index = indexOfWayPoint("dawnofdaythree");
            resetToIndex(index);
        }
    }

    /**
     * A second value of -1 marks an unreached waypoint and is ignored.
     */
    public void resetToWayPoint(Pair<String, Integer> waypoint) {
        if (waypoint.second != -1) {
            resetToIndex(waypoint.second);
        }
    }

    /**
     * Counts only dawn waypoints that have already fired, since indexOfWayPoint skips future
     * items.
     */
    public int daysPlayed() {
        if (indexOfWayPoint("dawnofdaythree") != -1) {
            return 3;
        } else if (indexOfWayPoint("dawnofdaytwo") != -1) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Builds the rewind menu as pairs of string key and sequence position.
     */
    public Pair<String, Integer>[] rewindOptions() {

        ArrayList<Pair<String, Integer> > result = new ArrayList<>();

        // The restart option is always present and points at index 0.
        result.add( new Pair("dialog_rewind_option_1", 0));

        int i = 1;
        int index;

        // Option numbers are fixed to these names in order, so they do not shift when one is
        // missing: with only "key" reached, the menu holds option 1 and option 4.
        for (String location : new String[]{"lantern", "ribbon", "key", "finalfight"}) {
            i++;
            index = indexOfWayPoint(location);

            if (index != -1) {
                result.add(new Pair("dialog_rewind_option_" + i, index));
            }
        }

        Pair<String, Integer>[] resultArray = new Pair[result.size()];
        result.toArray(resultArray);

        return resultArray;
    }

    /**
     * Returns one past the index of the first already-fired item whose waypoint matches
     * case-insensitively, or -1 when none matches.
     */
    public int indexOfWayPoint(String waypoint) {

        List<LifeLineNotification> sequence = new ArrayList<>(playerData.getSequence());

        for (int index = 0; index < sequence.size(); index++) {
            // Items due in the future are skipped, so a scheduled but undelivered waypoint does
            // not count as reached.
            if (sequence.get(index).firetime > System.currentTimeMillis()) {
                continue;
            }

            if (sequence.get(index).waypoint != null && sequence.get(index).waypoint.equalsIgnoreCase(waypoint)) {
                return index + 1;
            }
        }

        return -1;
    }

    /**
     * Counts non-overlapping matches by repeated find.
     */
    public int getNumberOfRegexMatches(Pattern pattern, String toMatch) {
        int count = 0;

        Matcher m = pattern.matcher(toMatch);

        while (m.find()) {
            count++;
        }

        return count;
    }

    // Changes are not saved; requires an explicit save call.
    public void evalSet(String condition) {

        String token;
        String[] tokens;

        // Splitting on whitespace means "$a = $b + 1" gives target "$a", the equals sign, then
        // "$b", "+" and "1"; a quoted value with spaces is split too, and only its first word
        // becomes the value.
        tokens = condition.split("\\s+");

        Object newToken;
        ArrayList<Object> newTokens = new ArrayList<>();

        int i = -1;
        String setVariable = null;

        while ( ++i < tokens.length ) {
            token = tokens[i];

            // The first token is always the target and the second is skipped whatever it holds.
            if (i == 0) {
                setVariable = token;
            } else if (i == 1) {
                // The equal sign
                continue;
            } else {
                // Each value token is resolved through evalToken; tokens that resolve to null,
                // such as unset variables, are dropped.
                newToken = evalToken(token);

                if (newToken != null) {
                    newTokens.add(newToken);
                }
            }
        }

        if (setVariable == null || setVariable.isEmpty()) {
            return;
        }

        HashMap<String, Object> variables = playerData.getVariables();

        // A dotted target is a list operation, e.g. $items.unshift("key") puts "key" at the front
        // of $items.
        String[] info = setVariable.split("\\.");

        // The quotes around the argument are optional.
        Pattern unshiftRegex = Pattern.compile("^unshift\\(\\\"?(.+?)\\\"?\\)$");

        // The part after the dot must match the unshift form, since element 1 of the match array
        // is read directly.
        if (info.length == 2) {
            String[] matches = regex(unshiftRegex, info[1]);

            //Initialize as array always. If this was a string or some other object then it gets wiped.
            if (variables.get(info[0]) == null || (playerData.getVariables().get(info[0]) instanceof List) == false) {
                variables.put(info[0], new ArrayList<String>());
            }

            ((List<String>) variables.get(info[0])).add(0, matches[1]);

        } else {
            Object result;

            // A null result, e.g. from two operators in a row, leaves the variable unchanged.
            result = evalTokens(newTokens);

            if (result != null) {
                variables.put(setVariable, result);
            }
        }

        // The same map is stored back; saving still happens later.
        playerData.setVariables(variables);
    }

    /**
     * Folds tokens left to right into one value: the first string is the start value and each
     * operator combines it with the next token as integers, with no precedence, so "3 + 4 * 2"
     * gives "14". Only String tokens take part, so Booleans and lists from evalToken are ignored.
     * A lone "[]" yields a new empty list.
     */
    private Object evalTokens(List<Object> tokens) {

        Object o = null;

        // "[]" is the only way a set creates an empty list.
        if (tokens.size() == 1 && tokens.get(0) instanceof String && ((String) tokens.get(0)).equalsIgnoreCase("[]")) {
            o = new ArrayList<>();
            return o;
        }

        String s = null;
        boolean invert = false;

        String operator = null;

        for (Object oToken : tokens) {
            if (oToken instanceof String) {
                String token = (String) oToken;
                //If we have no starting token
                if (o == null) {
                    // First we set or invert to true if we use not
                    if (token.equalsIgnoreCase("not") == true) {
                        // A leading not turns the first value into a string flag: "false", "0" or
                        // empty become "true", anything else "false".
                        invert = true;
                        continue;
                    }

                    // Now we set our initial value without a NOT.
                    s = token;
                    s = stripQuotes(s);
                    o = s;

                    //Invert the initial if we have not.
                    if (invert == true) {
                        if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("0") || s.isEmpty()) {
                            s = "true";
                        } else {
                            s = "false";
                        }
                        o = s;
                    }

                    invert = false;
                } else {

                    if (token.equalsIgnoreCase("+") || token.equalsIgnoreCase("-") || token.equalsIgnoreCase("*") || token.equalsIgnoreCase("/")) {
                        // A second operator before the first has its right-hand value makes the
                        // whole expression null.
                        if (operator != null) {
                            return null;
                        } else {
                            operator = token;
                            continue;
                        }
                    }

                    if (operator != null) {
                        if (operator.equalsIgnoreCase("+")) {
                            // Operands must be integer strings; results are stored back as
                            // strings.
                            s = "" + (Integer.parseInt(s) + Integer.parseInt(token));
                            o = s;
                        }

                        if (operator.equalsIgnoreCase("-")) {
                            s = "" + (Integer.parseInt(s) - Integer.parseInt(token));
                            o = s;
                        }

                        if (operator.equalsIgnoreCase("*")) {
                            s = "" + Integer.parseInt(s) * Integer.parseInt(token);
                            o = s;

                        }

                        if (operator.equalsIgnoreCase("/")) {
                            s = "" + Integer.parseInt(s) / Integer.parseInt(token);
                            o = s;
                        }
                        operator = null;
                        continue;
                    }
                    if (token.length() == 0) {
                    }
                }
            }
        }
        return o;
    }

    // Pulls a scalar value (String, Boolean, etc) out of playerData based on a single string token.
    private Object evalToken(String s) {
        // Resolves $variables, with dotted modifiers applied in order, plus visited(), previous,
        // random(a,b) and true or false, which become Booleans; any other token, including the
        // empty string, is returned unchanged.
        Object o = s;

        if (s.isEmpty()) {
            return o;
        }

        Pattern randomRegex = Pattern.compile("^random\\((.+?),(.+?)\\)$");

        // "$name.tolowercase()" reads $name and lowercases it; an unset variable resolves to null.
        if (s.startsWith("$")) {
            String[] dots = s.split("\\.");

            if (dots.length == 1) {
                o = playerData.getVariable(s);
            } else {
                o = playerData.getVariable(dots[0]);
            }

            if (o == null) {
                o = null;
                s = null;
            } else {
                for (int x = 1 ; x<dots.length; x++) {
                    o = modifyToken(o, dots[x]);
                }
            }
        } else if (s.equalsIgnoreCase("visited()")) {

            // Counts the current waypoint's earlier appearances plus one for this visit, so a
            // waypoint seen twice before gives "3"; the count is cached until the next parse.
            if (mCachedVisited != null) {
                o = mCachedVisited;
            } else {
                int count = 1;

                ArrayList<LifeLineNotification> sequence = new ArrayList<>(playerData.getSequence());

                for (LifeLineNotification notification : sequence) {

                    if (notification.waypoint != null && notification.waypoint.equalsIgnoreCase(mCurrentWaypoint)) {
                        count++;
                    }
                }

                o = "" + count;
                mCachedVisited = (String) o;
            }
        } else if (s.equalsIgnoreCase("previous")) {
            // Resolves to the waypoint parsed before the current one, as tracked in parseWayPoint.
            o = mLastWaypoint;

        } else if (randomRegex.matcher(s).find()) {
            // Written without spaces, since tokens are split on whitespace: random(1,6) gives a
            // bound of 6 and a value from 1 to 6 inclusive.
            String[] matches = regex(randomRegex, s);

            int low = Integer.parseInt(matches[1].trim());
            int high = Integer.parseInt(matches[2].trim());

            high = high - low + 1;

            int rand = mGenerator.nextInt(high) + low;

            o = "" + rand;

        } else if (s.equalsIgnoreCase("true")) {
            o = true;
        } else if (s.equalsIgnoreCase("false")) {
            o = false;
        } else {
            // An unidentifiable string token. Just return the string.
            o = s;
        }

        return o;
    }

    /**
     * Only tolowercase() changes the value; any other modifier just converts it to a string.
     */
    public String modifyToken(Object token, String modifier) {

        if (modifier.equalsIgnoreCase("tolowercase()")) {
            token = token.toString().toLowerCase();
        } else {
            token = token.toString();
        }

        return (String) token;
    }

    /**
     * Splits the condition on whitespace and resolves each token with evalToken; only strings are
     * kept, so unset variables and bare true or false never reach either side. Tokens before the
     * first comparison operator go left, the rest go right, and and, or, && and || close a clause.
     * Clauses combine strictly left to right with the previous logic word, with no precedence
     * between and and or.
     */
    public boolean evalConditional(String condition) {

        String token;
        String[] tokens;
        boolean result = true;

        tokens = condition.split("\\s+");

        Object ONewToken;
        ArrayList<Object> leftTokens = new ArrayList<>();
        ArrayList<Object> rightTokens = new ArrayList<>();

        String conditional = null;
        String logic = null;

        // Two operator lists classify tokens; a word from either list is matched only when it is a
        // whole token.
        List<String> conditionals = Arrays.asList("=", "==", "eq" , "is", "gt", ">", "gte", ">=", "lt", "<", "lte", "<=");
        List<String> logics = Arrays.asList("&&", "and" , "||", "or");

        for (String currentToken : tokens) {

            token = currentToken;
            ONewToken = evalToken(token);
            if (ONewToken instanceof String) {
                String newToken = (String) ONewToken;

                //Check for conditionals so we know when to draw a line under switching from the left side to the right side.
                if (newToken != null && logics.contains(newToken) == false && conditional == null) {

                    // The first comparison operator switches collection from the left side to the
                    // right side.
                    if (conditionals.contains(newToken)) {
                        // For anything non-left, we mark that we've found the conditional.
                        conditional = newToken;

                    } else {
                        // Shove the left evaluated token on the leftTokens list
                        leftTokens.add(newToken);
                    }

                } else if (logics.contains(newToken)) {
                    // A logic word closes the clause before it; the first clause just sets result,
                    // later ones are combined with the word seen before them.
                    boolean newResult = evalConditionalLeft(leftTokens, rightTokens, conditional);

                    if (logic != null && (logic.equalsIgnoreCase("&&") || logic.equalsIgnoreCase("and"))) {
                        if (result && newResult) {
                            result = true;
                        } else {
                            result = false;
                        }
                    } else if (logic != null && (logic.equalsIgnoreCase("||") || logic.equalsIgnoreCase("or"))) {
                        if (result || newResult) {
                            result = true;
                        } else {
                            result = false;
                        }
                    } else {
                        result = newResult;
                    }

                    // The logic word is remembered to combine the next clause, and both sides and
                    // the operator are reset.
                    logic = newToken;

                    conditional = null;
                    leftTokens.clear();
                    rightTokens.clear();
                } else {
                    // Shove the right evaluated token on the rightTokens list
                    rightTokens.add(newToken);
                }
            }
        }

        // The last clause is evaluated when the tokens run out: "$a gt 3 and $b eq yes" first
        // evaluates "$a gt 3", then combines it with "$b eq yes" using and.
        boolean newResult = evalConditionalLeft(leftTokens, rightTokens, conditional);

        if (logic != null && (logic.equalsIgnoreCase("&&") || logic.equalsIgnoreCase("and"))) {
            if (result && newResult) {
                result = true;
            } else {
                result = false;
            }
        } else if (logic != null && (logic.equalsIgnoreCase("||") || logic.equalsIgnoreCase("or"))) {
            if (result || newResult) {
                result = true;
            } else {
                result = false;
            }
        } else {
            result = newResult;
        }

        return result;
    }

    // Supports a subset of JavaScript-style comparisons.
    private boolean evalConditionalLeft(List<Object> leftTokens, List<Object> rightTokens, String conditional) {

        // Needs tokens on both sides and an operator, otherwise the clause is false. Each side is
        // first folded by evalTokens, so "$a + 1 gt 3" compares the sum.
        boolean outcome = false;
        boolean result = false;

        if (leftTokens.size() > 0 && rightTokens.size() > 0 && conditional != null) {
            Object OLeftObject = evalTokens(leftTokens);
            Object ORightObject = evalTokens(rightTokens);

            // Equality compares strings ignoring case; the ordering operators parse both sides as
            // integers, e.g. "$count gte 3" with $count "5" is true.
            if (OLeftObject instanceof String && ORightObject instanceof String) {
                String leftObject = (String) OLeftObject;
                String rightObject = (String) ORightObject;

                if (conditional.equalsIgnoreCase("=") || conditional.equalsIgnoreCase("==") || conditional.equalsIgnoreCase("eq") || conditional.equalsIgnoreCase("is")) {
                    if (leftObject.equalsIgnoreCase(rightObject)) {
                        result = true;
                    }
                } else if (conditional.equalsIgnoreCase("gt") || conditional.equalsIgnoreCase(">")) {
                    if (Integer.parseInt(leftObject) > Integer.parseInt(rightObject)) {
                        result = true;
                    }
                } else if (conditional.equalsIgnoreCase("gte") || conditional.equalsIgnoreCase(">=")) {
                    if (Integer.parseInt(leftObject) >= Integer.parseInt(rightObject)) {
                        result = true;
                    }
                } else if (conditional.equalsIgnoreCase("lt") || conditional.equalsIgnoreCase("<")) {
                    if (Integer.parseInt(leftObject) < Integer.parseInt(rightObject)) {
                        result = true;
                    }
                } else if (conditional.equalsIgnoreCase("lte") || conditional.equalsIgnoreCase("<=")) {
                    if (Integer.parseInt(leftObject) <= Integer.parseInt(rightObject)) {
                        result = true;
                    }
                }
            } else if (leftTokens.size() > 0 && conditional != null) {
                // Reached when a side folds to a non-string such as null or a list; the clause is
                // then true only if the left side folds to a falsy string.
                Object OLeft = evalTokens(leftTokens);

                if (OLeft instanceof String) {
                    String left = (String) OLeft;

                    if (left.equalsIgnoreCase("false") || left.equalsIgnoreCase("f") || left.equalsIgnoreCase("0") || left.isEmpty()) {
                        return true;
                    }
                    return outcome;
                }
            }
        }

        outcome = result;
        return outcome;
    }

    public List<String> getCategories() {
        return mCategories;
    }

    /**
     * Returns null for a name that is not in the script.
     */
    public List<String> getWayPoint(String key) {
        return wayPoints.get(key);
    }

    public List<LifeLineNotification> getSequence() {
        return playerData.getSequence();
    }

    /**
     * Returns null for an unknown category identifier.
     */
    public List<Action> getChoices(String category) {
        return mCategoriesDict.get(category);
    }

    /**
     * Commands are paths such as "/resetToDay/2", which split into "", "resetToDay" and "2";
     * messages with fewer than three parts or an unknown command are ignored.
     */
    public void handleMessage(final String message) {
        Log.d(TAG, "onMessageReceived: " + message);

        // Retry later if the data isn't loaded yet.
        if (!mLoaded) {
            Log.d(TAG, "onMessageReceived (DELAYING): " + message);
            // Retries every 500 ms until data is loaded; the Handler binds to the calling thread's
            // Looper, so this must run on a thread that has one.
            Handler handler = new Handler();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleMessage(message);
                }
            }, 500);
        } else {
            String[] command = message.split("/");

            if (command.length >= 3) {
                if (command[1].equals("triggerWayPoint")) {

                    triggerWayPoint(command[2]);
                } else if (command[1].equals("resetToDay")) {

                    resetToDay(Integer.parseInt(command[2]));
                } else if (command[1].equals("resetToIndex")) {

                    resetToIndex(Integer.parseInt(command[2]));
                } else if (command[1].equals("setFast")) {

                    setFastState(Boolean.parseBoolean(command[2]));
                } else if (command[1].equals("setFastEnabled")) {

                    setFastForwardEnabled(Boolean.parseBoolean(command[2]));
                } else if (command[1].equals("setRewindEnabled")) {

                    setRewindEnabled(Boolean.parseBoolean(command[2]));
                } else if (command[1].equals("firstLaunch")) {

                    // Starts the story only when nothing has been played yet.
                    if (getSequence() == null || getSequence().size() == 0) {
                        resetToIndex(0);
                    }
                }
            }
        }
    }

    public void postStoryWasUpdated() {
        // Posting to the main Looper lets this be called from any thread while subscribers receive
        // the event on the main thread.
        Handler mainHandler = new Handler(context.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                BusProvider.getInstance().post(new Action.StoryDataUpdated());
            }
        };

        mainHandler.post(myRunnable);
    }

    public void postDataLoaded() {
        // The hung-state check runs before the flag is set, so a rewind it triggers happens before
        // anyone is told the data is ready.
        checkForHungState();
        mLoaded = true;

        Handler mainHandler = new Handler(context.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                BusProvider.getInstance().post(new Action.DataLoaded());
            }
        };

        mainHandler.post(myRunnable);

        // Listeners run on a copy, so a listener may unregister itself while the loop runs; they
        // run on the calling thread, unlike the bus event.
        List<DataLoadedCallbackListener> copyOfListeners = (List<DataLoadedCallbackListener>) listener.clone();

        if (copyOfListeners != null && copyOfListeners.size() > 0) {
            for (DataLoadedCallbackListener thisListener : copyOfListeners) {
                thisListener.execute();
            }
        }
    }

    public void changeLanguage(String language) {
        changeLanguage(language, true);
    }

    /**
     * Rebuilds the played story in a new language: after loading the new script it clears the
     * sequence and variables, replays Start instantly, then replays each recorded decision in
     * order with its stored seed. Items already delivered are replayed instantly; the first
     * decision that reaches a future item is replayed live from its original choice time, and the
     * loop stops there.
     */
    public void changeLanguage(String language, boolean sendMessage) {
        Log.d(TAG, "changeLanguage() called with: language = [" + language + "]");
        // Nothing happens until data is loaded, so a language set earlier is only stored in player
        // data.
        if (!isDataLoaded()) {
            return;
        }

        // The "my name is" phrase is read in the old language before the new table loads, so old
        // name responses can still be recognised.
        String myNameIs = lookUpWord("story_my_name_is");
        loadFromFile(language);

        ArrayList<LifeLineNotification> sequence = playerData.getSequence();

        LifeLineNotification lastItem = null;
        long choiceFireTime = -1;
        ArrayList<LifeLineNotification> savedSequence;
        LifeLineNotification finalItem;
        Boolean future = false;
        long currentTime = System.currentTimeMillis();

        // An empty sequence skips the replay; the simple sequence is still rebuilt, sent and
        // saved.
        if (sequence != null && sequence.size() > 0) {

            savedSequence = sequence;

            int i = 0;

            String playerName = (String) playerData.getVariable("$playername");
            Boolean match = true;

            // Clear the sequence, then replay the saved decisions in the new language.
            playerData.setSequence(new ArrayList<LifeLineNotification>());
            playerData.setVariables(new HashMap<String, Object>());

            // Start is replayed instantly with a fresh random seed.
            triggerWayPoint("Start", false, true);

            finalItem = savedSequence.get(savedSequence.size() - 1);

            for (i = 0; i < savedSequence.size(); i++) {

                // Once any item lies in the future the flag stays set, which makes the next replay
                // live.
                if (currentTime < savedSequence.get(i).firetime) {
                    future = true;
                }

                // Boundaries are CHOICE items and the final item; at each one the decision stored
                // on the previous boundary item is replayed.
                if (savedSequence.get(i).alertBody.equalsIgnoreCase("CHOICE") || savedSequence.get(i) == finalItem) {

                    if (lastItem != null) {
                        if (lastItem.alertBody.equalsIgnoreCase("CHOICE") || lastItem.type.equalsIgnoreCase("response")) {

                            if (lastItem.decision != null) {

                                if (future == true) {
                                    // A live replay is based on the previous choice's fire time,
                                    // so scheduled items keep their original timing.
                                    if (triggerWayPoint(lastItem.decision, false, !future, choiceFireTime, lastItem.seed) != null) {
                                        match = false;
                                    }
                                } else if (triggerWayPoint(lastItem.decision, false, !future, -1, lastItem.seed) != null) {
                                    match = false;
                                }
                            }
                        }
                    }
                    // The current boundary becomes the source of the next decision, and its fire
                    // time the base for a live replay.
                    lastItem = savedSequence.get(i);

                    choiceFireTime = savedSequence.get(i).firetime;

                    if (future == true) {
                        break;
                    }
                }

                // A name response replays the pending decision, then re-applies the text input so
                // the response is rebuilt in the new language.
                if (savedSequence.get(i).alertBody.contains(myNameIs) && playerName.equalsIgnoreCase("Player") == false && savedSequence.get(i).type.equalsIgnoreCase("response")) {
                    triggerWayPoint(lastItem.decision, false, !future, lastItem.firetime, lastItem.seed);
                    setTextInput(playerName, savedSequence.get(i).alertBody, true);
                    lastItem = savedSequence.get(i);
                }

            }
        }

        // The simple sequence is rebuilt from the replayed items, sent to the wearable when asked,
        // and everything is saved.
        playerData.setSimpleSequence(extractSimpleSequence());
        if (sendMessage == true) {
            sendChangeLanguage(language);
        }

        playerData.save();
    }

    /**
     * Same flattening as getArrayOfMatches: whole match, group 1, then groups 2 to 4 until one is
     * missing.
     */
    public String[] regex(Pattern pattern, String matchesinString) {
        LinkedList<String> result = new LinkedList<>();

        Matcher matcher = pattern.matcher(matchesinString);

        while (matcher.find()) {
            result.add(matcher.group());
            result.add(matcher.group(1));

            try {
                result.add(matcher.group(2));
                result.add(matcher.group(3));
                result.add(matcher.group(4));
            }catch (Exception e) {
                //do nothing
            }
        }

        String[] returnArray = new String[result.size()];
        result.toArray(returnArray);

        return returnArray;
    }

    private void updateConfig(Configuration config) {
        // mLocale must be set before this runs; it becomes the JVM default and the resources'
        // configuration.
        Locale.setDefault(mLocale);

        // setLocale exists from API 17; older versions set the public locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(mLocale);
        } else {
            config.locale = mLocale;
        }
        Resources res = context.getResources();
        res.updateConfiguration(config, res.getDisplayMetrics());

    }

    /**
     * The name is stored before triggering, so the waypoint's text can already use
     * <<$playername>>; the trigger goes through the usual choice check.
     */
    public void setPlayerName(String name, String waypoint) {
        playerData.setVariable("$playername", name);
        triggerWayPoint(waypoint);
    }

    /**
     * Serialises each node as Gson JSON written with writeUTF, i.e. a two-byte length followed by
     * modified UTF-8; parseSimpleSequenceAsset reads the same layout back. A failed write is only
     * logged.
     */
    public Asset getSimpleSequenceAsset() {
        List<SimpleSequenceNode> simpleSequenceNodes = new ArrayList<>(playerData.getSimpleSequence());

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        Gson gson = new Gson();

        for (SimpleSequenceNode element : simpleSequenceNodes) {
            try {
                out.writeUTF(gson.toJson(element));
            } catch (IOException e) {
                Log.d(TAG, "Failed to write byte array");
            }
        }
        byte[] bytes = baos.toByteArray();
        return Asset.createFromBytes(bytes);
    }

    /**
     * Reads length-prefixed JSON strings while the stream reports available bytes; an IOException
     * ends reading and returns the nodes read so far.
     */
    public ArrayList<SimpleSequenceNode> parseSimpleSequenceAsset(InputStream assetInputStream) {
        Gson gson = new Gson();
        ArrayList<SimpleSequenceNode> simpleSequenceNodes = new ArrayList<>();

        try (DataInputStream in = new DataInputStream(assetInputStream)) {
            while (in.available() > 0) {
                String string = in.readUTF();
                SimpleSequenceNode node = gson.fromJson(string, SimpleSequenceNode.class);

                simpleSequenceNodes.add(node);
            }
        } catch (IOException e) {
            Log.d(TAG, "Unable to convert input stream to byte array");
        }

        return simpleSequenceNodes;
    }

    public void sendUpdatedSimpleSequnce() {
        sendUpdatedSimpleSequnce(false);
    }

    /**
     * Publishes the simple sequence and player settings as one data item at /simpleSequence;
     * onConnected on the other device reads the same keys.
     */
    public void sendUpdatedSimpleSequnce(boolean force) {
        Asset asset = getSimpleSequenceAsset();
        PutDataMapRequest request = PutDataMapRequest.create("/simpleSequence");

        DataMap dataMap = request.getDataMap();
        dataMap.putBoolean("force", force);
        dataMap.putString("playerName", playerData.getPlayerName());
        dataMap.putBoolean("fastForward", playerData.isFastForward());
        dataMap.putBoolean("fastForwardEnabled", playerData.isFastForwardEnabled());
        dataMap.putBoolean("resetEnabled", playerData.isResetEnabled());
        dataMap.putBoolean("superFast", playerData.isSuperFast());
        dataMap.putString("language", getPlayerLanguage());
        dataMap.putAsset("simpleSequence", asset);
        // The timestamp makes each put differ from the last one.
        dataMap.putLong("timestamp", System.currentTimeMillis());

        PutDataRequest dataRequest = request.asPutDataRequest();
        // The put result is not awaited.
        Wearable.DataApi.putDataItem(mGoogleApiClient, dataRequest);
    }

    /**
     * The language travels inside the data map, taken from player data rather than from this
     * argument.
     */
    public void sendChangeLanguage(String language) {
        sendUpdatedSimpleSequnce();
    }

    /**
     * On first connection it loads synced state: it asks for the local node id, reads every data
     * item, and for /simpleSequence items opens the sequence asset. Items from another node apply
     * their settings and, when newer, the remote sequence; postDataLoaded runs once per data item,
     * or once when there are none.
     */
    @Override
    public void onConnected(Bundle bundle) {

        if (!mLoaded) {

            // The id arrives asynchronously and may still be null when the data items callback
            // runs.
            PendingResult<NodeApi.GetLocalNodeResult> pResult = Wearable.NodeApi.getLocalNode(mGoogleApiClient);
            pResult.setResultCallback(new ResultCallback<NodeApi.GetLocalNodeResult>() {
                @Override
                public void onResult(NodeApi.GetLocalNodeResult getLocalNodeResult) {
                    mLocalNodeId = getLocalNodeResult.getNode().getId();
                }
            });

            PendingResult<DataItemBuffer> pendingResult = Wearable.DataApi.getDataItems(mGoogleApiClient);
            pendingResult.setResultCallback(new ResultCallback<DataItemBuffer>() {
                @Override
                public void onResult(DataItemBuffer dataItems) {

                    // With no data items nothing can be merged, so loading finishes immediately.
                    if (dataItems.getCount() == 0) {
                        postDataLoaded();
                    }

                    for (int i=0; i<dataItems.getCount(); i++) {
                        if (dataItems.get(i).getUri().getPath().compareTo("/simpleSequence") == 0) {
                            final DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItems.get(i));

                            try {
                                final String name = dataMapItem.getDataMap().getString("playerName");
                                final boolean fastForward = dataMapItem.getDataMap().getBoolean("fastForward");
                                final boolean resetEnabled = dataMapItem.getDataMap().getBoolean("resetEnabled");
                                final boolean fastForwardEnabled = dataMapItem.getDataMap().getBoolean("fastForwardEnabled");
                                final boolean superFast = dataMapItem.getDataMap().getBoolean("superFast");
                                final String language = dataMapItem.getDataMap().getString("language");

                                boolean fromThisNode;
                                // With no local id yet, the item is treated as this node's own and
                                // nothing is applied from it.
                                if (mLocalNodeId == null) {
                                    fromThisNode = true;
                                } else {
                                    // A data item's URI host is the id of the node that wrote it.
                                    fromThisNode = mLocalNodeId.equalsIgnoreCase(dataMapItem.getUri().getHost());
                                }

                                Asset profileAsset = dataMapItem.getDataMap().getAsset("simpleSequence");
                                // The asset is read in a nested callback, so loading finishes only
                                // after the asset stream is parsed.
                                PendingResult<DataApi.GetFdForAssetResult> pendingFD = Wearable.DataApi.getFdForAsset(mGoogleApiClient, profileAsset);
                                final boolean finalFromThisNode = fromThisNode;
                                pendingFD.setResultCallback(new ResultCallback<DataApi.GetFdForAssetResult>() {
                                    @Override
                                    public void onResult(DataApi.GetFdForAssetResult getFdForAssetResult) {

                                        InputStream assetInputStream = getFdForAssetResult.getInputStream();
                                        ArrayList<SimpleSequenceNode> updateSequence = parseSimpleSequenceAsset(assetInputStream);
                                        ArrayList<SimpleSequenceNode> currentSimpleSequence = new ArrayList<>(playerData.getSimpleSequence());
                                        boolean currentMoreRecent = false;

                                        // With no current sequence, the update is more recent.
                                        if (currentSimpleSequence.size() == 0) {
                                            // An empty local sequence always yields to the remote
                                            // one.
                                            currentMoreRecent = false;
                                        } else {

                                            // If the remote log is empty, or the current node is more recent or the same time
                                            if (updateSequence.isEmpty() || currentSimpleSequence.get(currentSimpleSequence.size()-1).time >= updateSequence.get(updateSequence.size()-1).time) {
                                                // Local wins when the remote list is empty or the
                                                // local last time is equal or later, e.g. local 1000
                                                // against remote 1500 lets the remote apply.
                                                currentMoreRecent = true;
                                            }
                                        }

                                        if (finalFromThisNode == false) {
                                            Log.d("DBG", "NOT FROM THIS NODE IN FIRST RUN");

                                            //First we compare the languages. We only set if there's a change
                                            if (getPlayerLanguage() != null && getPlayerLanguage().equalsIgnoreCase(language) == false) {
                                                // The language is applied first, since setLanguage
                                                // may rebuild the sequence that the merge below
                                                // compares.
                                                setLanguage(language);
                                            }

                                            // Remote settings are applied whether or not the
                                            // remote sequence is newer.
                                            setRewindEnabled(resetEnabled);
                                            setSuperFast(superFast);
                                            setFastForwardEnabled(fastForwardEnabled);
                                            setFastState(fastForward);

                                            playerData.setPlayerName(name);

                                            if (currentMoreRecent == false) {
                                                Log.d("DBG", "CURRENT NOT MORE RECENT IN FIRST RUN");
                                                updateSimpleSequence(updateSequence);
                                            }
                                        }

                                        // Loading is marked finished after the asset is processed,
                                        // whether or not anything was applied.
                                        postDataLoaded();
                                    }
                                });
                            } catch (Exception e) {

                            }
                        } else {
                            // Other data items also mark loading finished, so listeners can run
                            // more than once per connection.
                            postDataLoaded();
                        }
                    }
                    // The buffer is released after all items are handed off; the asset reads
                    // continue in their own callbacks.
                    dataItems.release();
                }
            });
        }

    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failed connection still marks data as loaded, so the story runs without a wearable.
        postDataLoaded();
    }

    /**
     * Merges a remote simple sequence into the local one: it finds the first position where they
     * differ, rewinds locally to the choice before the local node there, then replays the
     * remaining remote nodes. With local [Start, a, b] and remote [Start, a, c, d], the difference
     * is at 2; the story rewinds to b's position minus one, replays c instantly and d live.
     */
    public void updateSimpleSequence(ArrayList<SimpleSequenceNode> newSimpleSequence) {
        Log.d("DBG", "UPDATE SIMPLE SEQUENCE");
        List<SimpleSequenceNode> simpleSequence = new ArrayList<>(playerData.getSimpleSequence());
        // Equal lists leave the index at the remote length, so nothing is rewound or replayed.
        int deltaIndex = newSimpleSequence.size();

        for (int i = 0; i<newSimpleSequence.size(); i++) {
            // Nodes differ when the local list is shorter or both waypoint names are set and
            // unequal; text-input nodes without a name compare as equal.
            if (i >= simpleSequence.size() || ((simpleSequence.get(i).wayPoint != null && newSimpleSequence.get(i).wayPoint != null) && simpleSequence.get(i).wayPoint.equals(newSimpleSequence.get(i).wayPoint) == false)) {
                Log.d("DBG", "DELTA INDEX IS" + i);
                deltaIndex = i;
                break;
            }
        }

        // A local node at the difference is rewound to its position minus one, the choice it
        // answered; position 0 restarts the story.
        if (deltaIndex < simpleSequence.size()) {
            Log.d("DBG", "REWIND!");
            SimpleSequenceNode item = simpleSequence.get(deltaIndex);
            Log.d("DBG", "RESET TO INDEX" + item.i);
            if (item.i == 0) {
                resetToIndex(item.i);
            } else {
                resetToIndex(item.i - 1);
            }
        }

        // Remote nodes from the difference on are replayed in order with their stored times and
        // seeds.
        if (deltaIndex < newSimpleSequence.size()) {
            Log.d("DBG", "PLAY!");
            for (int i = deltaIndex; i < newSimpleSequence.size(); i++) {
                SimpleSequenceNode item = newSimpleSequence.get(i);

                if (item.wayPoint != null) {
                    Log.d("DBG", "TRIGGER WAYPOINT! " + item.wayPoint);
                    // Every waypoint except the last is replayed instantly.
                    boolean notLast = i == newSimpleSequence.size() - 1 ? false : true;
                    triggerWayPoint(item.wayPoint, false, notLast, item.time, item.seed);
                }
                // Text-input nodes re-apply the player name instantly, without triggering the next
                // waypoint.
                if (item.textInput != null) {
                    Log.d("DBG", "SET TEXT INPUT! " + item.textInput);
                    setTextInput(item.textInput, item.line, true);
                }
            }
        }

        // Subscribers are told once after the whole merge.
        postStoryWasUpdated();
    }

    /**
     * Sends the message as a message path with no payload to every connected node; with none
     * connected, it waits for a node with the story capability and sends once.
     */
    public void sendNotificationToWear(final String message) {
        if (mGoogleApiClient == null) {
            Log.d(TAG, "Unable to send notification to wear");
        } else {

            Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                @Override
                public void onResult(NodeApi.GetConnectedNodesResult getConnectedNodesResult) {

                    boolean isPeerConnected;

                    // Any connected node counts; the capability is not checked on this path.
                    if (getConnectedNodesResult.getNodes().size() > 0) {
                        isPeerConnected = true;
                    } else {
                        isPeerConnected = false;
                    }

                    if (isPeerConnected) {
                        for (Node wearNode : getConnectedNodesResult.getNodes()) {
                            Wearable.MessageApi.sendMessage(mGoogleApiClient,
                                    wearNode.getId(),
                                    message,
                                    null);
                        }
                    } else {
                        // With no peer connected, the message waits until a node with the story's
                        // capability is reachable, and the listener then removes itself.
                        Wearable.CapabilityApi.addCapabilityListener(mGoogleApiClient, new CapabilityApi.CapabilityListener() {
                            @Override
                            public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
                                // An update with no nodes keeps the listener registered for the
                                // next change.
                                if (capabilityInfo.getNodes().isEmpty()) {
                                    return;
                                }
                                // The chosen node is also remembered as the wearable node.
                                mWearNodeID = pickBestNodeId(capabilityInfo.getNodes());
                                Wearable.MessageApi.sendMessage(mGoogleApiClient,
                                        mWearNodeID,
                                        message,
                                        null);
                                // The listener removes itself after one send, so a queued message
                                // goes out at most once.
                                Wearable.CapabilityApi.removeCapabilityListener(mGoogleApiClient, this, LIFELINE_STORY);
                            }
                        }, LIFELINE_STORY);
                    }
                }
            });
        }
    }

    /**
     * Looks up reachable nodes with the story capability now and keeps listening for changes; each
     * result overwrites mWearNodeID.
     */
    public void findWearNode() {

        // FILTER_REACHABLE limits the result to nodes that can currently be reached.
        PendingResult<CapabilityApi.GetCapabilityResult> pendingResult = Wearable.CapabilityApi.getCapability(mGoogleApiClient, LIFELINE_STORY, CapabilityApi.FILTER_REACHABLE);
        pendingResult.setResultCallback(new ResultCallback<CapabilityApi.GetCapabilityResult>() {
            @Override
            public void onResult(CapabilityApi.GetCapabilityResult getCapabilityResult) {
                updateTranscriptionCapability(getCapabilityResult.getCapability());
            }
        });

        CapabilityApi.CapabilityListener capabilityListener =
                new CapabilityApi.CapabilityListener() {
                    @Override
                    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
                        updateTranscriptionCapability(capabilityInfo);
                    }
                };

            // This listener stays registered after the call returns.
            Wearable.CapabilityApi.addCapabilityListener(mGoogleApiClient, capabilityListener, LIFELINE_STORY);
    }

    private void updateTranscriptionCapability(CapabilityInfo capabilityInfo) {
        Set<Node> connectedNodes = capabilityInfo.getNodes();
        // An empty node set leaves mWearNodeID null.
        mWearNodeID = pickBestNodeId(connectedNodes);

        // mWearNodeID is the best node to use.
        Log.d(TAG, "found wearNodeID: " + mWearNodeID);
    }

    /**
     * Returns the first nearby node's id; if none is nearby, the id of the last node iterated;
     * null for an empty set.
     */
    private String pickBestNodeId(Set<Node> nodes) {
        String bestNodeId = null;
        // Find a nearby node or pick one arbitrarily
        for (Node node : nodes) {
            // A nearby node ends the search at once.
            if (node.isNearby()) {
                bestNodeId = node.getId();
                break;
            }
            // Without a nearby node, each later node overwrites the pick, so the set's iteration
            // order decides.
            bestNodeId = node.getId();
        }
        return bestNodeId;
    }
}

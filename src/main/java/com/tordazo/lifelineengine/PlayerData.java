/*
 * Holds a player's story progress, story variables and settings, and stores them in a private app
 * file by Java serialization. loadPlayerData reads that file or, when it is missing or unreadable,
 * builds defaults from the device locale and writes them at once. Most setters call save(), which
 * queues a background write of a copy made under this object's lock. The transient context must be
 * set before save() runs, and setters that do not call save() only reach the file with a later
 * save().
 */
package com.tordazo.lifelineengine;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class PlayerData implements Serializable{

    /**
     * File name in the app's private storage used by both loading and saving; as a static field it
     * is never part of the serialized form.
     */
    static transient String SAVEFILE = "save.bin";
    /**
     * Must match the value in existing save files; a mismatch makes readObject throw
     * InvalidClassException, which loadPlayerData catches as an IOException and replaces the save
     * with defaults.
     */
    private static final long serialVersionUID = 1L;
    private ArrayList<LifeLineNotification> sequence = new ArrayList<>();
    /**
     * Transient, so it is not written to the file; after deserialization field initializers do not
     * run and it starts out null.
     */
    private transient ArrayList<SimpleSequenceNode> simpleSequence = new ArrayList<>();
    /**
     * Values are plain Objects: setVariable stores Strings, while getVariable can also index into
     * ArrayList values.
     */
    private HashMap<String, Object> variables = new HashMap<>();
    /**
     * One worker thread, so queued saves run one at a time in the order they were queued. Like
     * every transient field it is null after deserialization, which is why save() recreates it.
     */
    transient Executor executor = Executors.newSingleThreadExecutor();
    private String language;
    private boolean soundEnabled;
    private boolean fastForward;
    /**
     * Needed by save() to open the output file; it is not serialized and has to be set again after
     * loading.
     */
    transient Context context;
    private boolean resetEnabled;
    private boolean musicEnabled;
    private boolean fastForwardEnabled;
    private boolean superFast;
    private boolean inboxNotificationsEnabled;
    private String playerName;

    /**
     * Defaults without a context: an instance built only this way has no file access until a
     * context is assigned.
     */
    public PlayerData() {
        sequence = new ArrayList<>();
        variables = new HashMap<>();
        this.soundEnabled = true;
        this.fastForward = false;
        this.resetEnabled = false;
        this.musicEnabled = true;
        this.language = "en";
        this.inboxNotificationsEnabled = true;
    }

    /**
     * Uses the device locale's language when it is one of en, fr, de, ru or ja, compared ignoring
     * case; any other, for example "es", becomes "en".
     */
    public PlayerData(Context context){
        sequence = new ArrayList<>();
        variables = new HashMap<>();
        this.context = context;

        language = context.getResources().getConfiguration().locale.getLanguage();
        if(!language.equalsIgnoreCase("en") && !language.equalsIgnoreCase("fr") && !language.equalsIgnoreCase("de") && !language.equalsIgnoreCase("ru") && !language.equalsIgnoreCase("ja")){
            language = "en";
        }
        this.soundEnabled = true;
        this.fastForward = false;
        this.resetEnabled = false;
        this.musicEnabled = true;
        this.inboxNotificationsEnabled = true;
    }

    /**
     * Any missing, unreadable or incompatible file leads to a fresh default instance, which is
     * saved straight away so the file exists on the next load.
     */
    static PlayerData loadPlayerData(Context context) {
        PlayerData data;
        try (FileInputStream fis = context.openFileInput(SAVEFILE);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            PlayerData object = (PlayerData) ois.readObject();
            // The context is transient, so it has to be restored here before any setter triggers
            // save().
            object.context = context;
            data = object;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            data = new PlayerData(context);
            data.context = context;
            data.save();
        } catch (ClassNotFoundException | IOException e) {
            e.printStackTrace();
            data = new PlayerData(context);
            data.context = context;
            data.save();
        }

        return data;
    }

    /**
     * Save the game.
     */
    public synchronized void save() {

        // Recreated here because a deserialized instance has a null executor.
        if (executor == null)
            executor = Executors.newSingleThreadExecutor();
        // Only queues the write, so the file may not be updated yet when save() returns; the last
        // queued call writes the newest state.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Serializes a copy so the lists and map being written are new containers. The
                    // copy is shallow: notifications, nodes and variable values are shared with
                    // this instance. It is made under this instance's lock, so the synchronized
                    // changes wait for it.
                    PlayerData copy;
                    synchronized (PlayerData.this) {
                        copy = new PlayerData(PlayerData.this);
                    }
                    // MODE_PRIVATE replaces any existing save file rather than appending to it.
                    FileOutputStream fos = context.openFileOutput(SAVEFILE, Context.MODE_PRIVATE);
                    ObjectOutputStream oos = new ObjectOutputStream(fos);
                    oos.writeObject(copy);
                    oos.flush();
                    oos.close();
                    fos.close();

                } catch (Exception e) {
                    // Failures are only logged; the caller is never told the save did not happen.
                    e.printStackTrace();
                    Log.d("Lifeline-PlayerData", e.toString());
                }
            }
        });
    }

    /**
     * Starts from the defaults of the no-argument constructor and then copies every stored field;
     * the copy gets no context, so it cannot save itself.
     */
    public PlayerData(PlayerData aPlayerData) {
        this();
        sequence = new ArrayList<>(aPlayerData.getSequence());
        simpleSequence = new ArrayList<>(aPlayerData.getSimpleSequence());
        variables = new HashMap<>(aPlayerData.getVariables());
        soundEnabled = aPlayerData.soundEnabled;
        fastForward = aPlayerData.fastForward;
        resetEnabled = aPlayerData.resetEnabled;
        musicEnabled = aPlayerData.musicEnabled;
        language = aPlayerData.getLanguage();
        inboxNotificationsEnabled = aPlayerData.inboxNotificationsEnabled;
        fastForwardEnabled = aPlayerData.fastForwardEnabled;
        superFast = aPlayerData.superFast;
        playerName = aPlayerData.playerName;
    }

    /**
     * Neither this nor removeFromSequence saves; removeFromSequence throws
     * IndexOutOfBoundsException for an index outside the list.
     */
    public synchronized void addToSequence(LifeLineNotification notification) {
        sequence.add(notification);
    }

    public synchronized void removeFromSequence(int index) { sequence.remove(index); }

    /**
     * Returns the live list, not a copy, and without taking the lock.
     */
    public ArrayList<LifeLineNotification> getSequence() {
        return sequence;
    }

    /**
     * Keeps the caller's list by reference and queues a save.
     */
    public synchronized void setSequence(ArrayList<LifeLineNotification> sequence) {
        this.sequence = sequence;
        save();
    }

    public HashMap<String, Object> getVariables() {
        return variables;
    }

    /**
     * Gets a variable value. If the variable is an array, you need to append an index to the string such as array[1].
     * @param variable a string representing the variable to use.
     * @return the variable asked for.
     */
    public Object getVariable(String variable){
        // For "items[2]" the name is "items" and the index is 2. If "items" holds an ArrayList,
        // element 2 is returned, and an index past its end throws IndexOutOfBoundsException. An
        // empty or non-digit index, as in "items[]" or "items[x]", falls through to a plain lookup
        // of the whole string.
        if(variable.contains("[") && variable.contains("]")){
            String subVariable = variable.substring(0,variable.indexOf("["));
            String index = variable.substring(variable.indexOf("[")+1,variable.indexOf("]"));
            if(!index.isEmpty() && TextUtils.isDigitsOnly(index)){
                // Digits-only text that is too large for an int makes parseInt throw
                // NumberFormatException.
                int numberIndex = Integer.parseInt(index);
                if(variables.get(subVariable) instanceof ArrayList<?>){
                    return ((ArrayList<?>)variables.get(subVariable)).get(numberIndex);
                }
            }
        }
        return variables.get(variable);
    }

    /**
     * Replaces the map by reference and does not save.
     */
    public synchronized void setVariables(HashMap<String, Object> variables) {
        this.variables = variables;
    }

    public String getLanguage() {
        return this.language;
    }

    /**
     * Neither validated against the supported languages nor saved here.
     */
    public synchronized void setLanguage(String locale) {
        this.language = locale;
    }

    public boolean isFastForward() { return this.fastForward; }

    public synchronized void setFastForward(boolean fastForward) {
        this.fastForward = fastForward;
        save();
    }

    public boolean isSoundEnabled() {
        return this.soundEnabled;
    }

    public synchronized void setSoundEnabled(boolean sound) {
        this.soundEnabled = sound;
        save();
    }


    public boolean isResetEnabled() {
        return resetEnabled;
    }

    /**
     * Unlike most other settings, this change is not saved here.
     */
    public synchronized void setResetEnabled(boolean resetEnabled) {
        this.resetEnabled = resetEnabled;
    }

    public boolean isMusicEnabled() {
        return musicEnabled;
    }

    public synchronized void setMusicEnabled(boolean music) {
        this.musicEnabled = music;
        save();
    }

    public boolean isInboxNotificationsEnabled() {
        return inboxNotificationsEnabled;
    }

    public synchronized void setInboxNotificationsEnabled(boolean inboxNotificationsEnabled) {
        this.inboxNotificationsEnabled = inboxNotificationsEnabled;
        save();
    }

    public ArrayList<SimpleSequenceNode> getSimpleSequence() {
        return simpleSequence;
    }

    /**
     * Neither this nor addToSimpleSequence saves, and the list is transient in any case.
     */
    public synchronized void setSimpleSequence(ArrayList<SimpleSequenceNode> simpleSequence) {
        this.simpleSequence = simpleSequence;
    }

    public synchronized void addToSimpleSequence(SimpleSequenceNode waypoint){
        simpleSequence.add(waypoint);
    }

    public boolean isSuperFast() { return superFast;}

    public synchronized void setSuperFast(boolean superFast) {
        this.superFast = superFast;
        save();
    }

    public boolean isFastForwardEnabled() {
        return fastForwardEnabled;
    }

    public synchronized void setFastForwardEnabled(boolean fastForwardEnabled) {
        this.fastForwardEnabled = fastForwardEnabled;
        save();
    }

    /**
     * Values are stored as Strings, so the indexed form of getVariable never applies to them; no
     * save is queued.
     */
    public synchronized void setVariable(String variableName, String value) {
        if(this.variables.containsKey(variableName)) {
            this.variables.remove(variableName);
        }
        this.variables.put(variableName, value);
    }

    /**
     * Throws IndexOutOfBoundsException when the sequence is empty.
     */
    public LifeLineNotification getSequenceLastItem() {
        return getSequence().get(getSequence().size() - 1);
    }

    /**
     * Queues a save like the other settings setters.
     */
    public void setPlayerName(String name) {
        this.playerName = name;
        save();
    }

    public String getPlayerName() {
        return playerName;
    }
}

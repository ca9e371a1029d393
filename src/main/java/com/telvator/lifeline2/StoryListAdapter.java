/*
 * Turns a list of story notifications into chat-style list rows. getItemViewType sorts each
 * notification into one of six row kinds, or -1 for plain text, using its alertBody, its type and
 * its decision. getView then inflates or reuses the matching holder-backed layout and fills it
 * from StoryData: localized words, font size, and the choices for the notification's category. It
 * also wires taps that call back into StoryActivity, StoryData or StoryDataPhone. A row shown for
 * the first time fades in and plays a sound, unless super-fast mode was on when the adapter was
 * built; a delayed post then marks that position as visible.
 */
package com.telvator.lifeline2;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordazo.lifelineengine.Action;
import com.tordazo.lifelineengine.LifeLineNotification;
import com.tordazo.lifelineengine.MGMushParser;
import com.tordazo.lifelineengine.StoryData;

import java.util.List;

public class StoryListAdapter extends BaseAdapter {
    Typeface tf;
    List<LifeLineNotification> notificationList;
    Context context;
    /**
     * Read once in the constructor, so a later change to the super-fast setting does not reach an
     * adapter that already exists.
     */
    boolean superFast;
    /**
     * Warm yellow, RGB 255/224/91. It colours choice buttons, made-choice buttons, the
     * system-message button and the name prompt. Plain text rows take a per-speaker colour from
     * MGMushParser instead.
     */
    int mTextColor;
    private AudioEngine mAudioEngine;
    private LayoutInflater mInflater;

    public StoryListAdapter(Context context, List<LifeLineNotification> notifications) {
        super();
        this.context = context;
        this.notificationList = notifications;

        this.mInflater = LayoutInflater.from(context);

        this.mAudioEngine = AudioEngine.sharedInstance(this.context);

        // Loaded once per adapter and reused for every row and for the name dialog.
        tf = Typeface.createFromAsset(context.getAssets(), "fonts/AGaramondPro-Regular.otf");

        superFast = StoryData.getInstance(context).isSuperFast();

        mTextColor = Color.rgb(255, 224, 91);

    }

    @Override
    public boolean isEnabled(int position) {
        // Every row reports as disabled, so the list itself never treats a row as clickable or
        // selectable. Taps reach only the buttons and views that are given their own listeners in
        // getView.
        return false;
    }

    @Override
    public int getCount() {
        return notificationList.size();
    }

    @Override
    public Object getItem(int position) {
        return notificationList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so IDs shift whenever items are inserted or removed
        // ahead of a row.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Stays -1 when the position is out of range or null, and for any body that matches no
        // marker. -1 equals AdapterView.ITEM_VIEW_TYPE_IGNORE, so the list keeps no recycle pool
        // for plain text rows, and getView draws them in its default branch.
        int type = -1;

        if (position < this.notificationList.size() && notificationList.get(position) != null) {
            // The tests run in order and the first match wins. "SPINNER" must be the whole body,
            // ignoring case, while the last three markers only need to appear somewhere in it. For
            // example, a body containing both "gameover" and "showseal" becomes a system message,
            // not a seal.
            if (notificationList.get(position).alertBody.equalsIgnoreCase("SPINNER")) {
                type = TYPE_SPINNER;
            } else if (notificationList.get(position).alertBody.equalsIgnoreCase("CHOICE") || notificationList.get(position).getType().equalsIgnoreCase("choice")) {
                // A recorded decision means the player has already chosen, so the row shows the
                // chosen answer instead of live buttons.
                if (notificationList.get(position).decision != null) {
                    type = TYPE_CHOICE_MADE;
                } else {
                    type = TYPE_BUTTONS;
                }
            } else if (notificationList.get(position).alertBody.contains("gameover")) {
                type = TYPE_SYSTEM_MESSAGE;
            } else if (notificationList.get(position).alertBody.contains("textinput")) {
                type = TYPE_TEXT_INPUT;
            } else if (notificationList.get(position).alertBody.contains("showseal")) {
                type = TYPE_SEAL;
            }
        }

        return type;
    }

    @Override
    public int getViewTypeCount() {

        // The types are numbered 0 to 5, so the count is 6. Any new type must keep this range
        // contiguous or update this value.
        return TYPE_SEAL + 1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        TextHolder text;
        InputHolder textInput;
        SpinnerHolder spinner;
        ChoiceHolder choice;
        MadeChoiceHolder madeChoice;
        SystemMessageHolder systemMessage;
        SealHolder gameOver;

        // Spinner rows return early and never use this. Made-choice and text-input rows leave it
        // at -1 when the fade-in plays.
        int soundToPlay = -1;
        if (position < notificationList.size() && notificationList.get(position) != null) {
            final LifeLineNotification notification = notificationList.get(position);

            final String category = notificationList.get(position).category;

            // Choice rows read actions 0 and 1 from this list, so a choice category needs at least
            // two actions.
            final List<Action> actions = StoryData.getInstance(context).getChoices(category);

            int type = getItemViewType(position);

            switch (type) {
                case TYPE_SPINNER:
                    if (convertView == null) {
                        spinner = new SpinnerHolder();
                        convertView = mInflater.inflate(R.layout.spinner, parent, false);
                        spinner.spinner = (ImageView) convertView.findViewById(R.id.spinner_anim);

                        convertView.setTag(spinner);
                    } else {
                        spinner = (SpinnerHolder) convertView.getTag();
                    }

                    // The spinner layout's image must hold an AnimationDrawable, or this cast
                    // fails. The animation is restarted on every bind, and the early return skips
                    // the fade-in and the sound.
                    final AnimationDrawable pulse = (AnimationDrawable) spinner.spinner.getDrawable();
                    pulse.start();

                    return convertView;

                case TYPE_BUTTONS:
                    if (convertView == null) {
                        choice = new ChoiceHolder();
                        convertView = mInflater.inflate(R.layout.choice, parent, false);
                        choice.choice1 = (Button) convertView.findViewById(R.id.buttonchoice1);
                        choice.choice2 = (Button) convertView.findViewById(R.id.buttonchoice2);
                        choice.choiceLayout = (LinearLayout) convertView.findViewById(R.id.choice_layout);
                        convertView.setTag(choice);
                    } else {
                        choice = (ChoiceHolder) convertView.getTag();
                    }
                    // A final copy so the anonymous listeners below can reach the holder's buttons
                    // and layout.
                    final ChoiceHolder finalChoice = choice;

                    String fullChoice = actions.get(0).title;
                    String choiceOne = fullChoice;
                    if (fullChoice.contains("^")) {
                        String[] splitStrings = fullChoice.split("\\^");
                        choiceOne = splitStrings[0];
                    }
                    fullChoice = actions.get(1).title;
                    String choiceTwo = fullChoice;
                    if (fullChoice.contains("^")) {
                        String[] splitStrings = fullChoice.split("\\^");
                        choiceTwo = splitStrings[0];
                    }

                    // Reset to opaque because a recycled row may have faded to 0 after an earlier
                    // tap.
                    choice.choiceLayout.setAlpha(1.0f);

                    choice.choice1.setText(Html.fromHtml(choiceOne));
                    // The font size is kept as a localized word and parsed on each bind. A
                    // non-numeric value throws NumberFormatException here and at every other parse
                    // of "font_size".
                    choice.choice1.setTextSize(Float.parseFloat(StoryData.getInstance(context).lookUpWord("font_size")));
                    choice.choice1.setTypeface(tf);
                    choice.choice1.setTextColor(mTextColor);


                    // Switches to bold for every language except Russian; this call overrides the
                    // plain typeface set just above.
                    if (!StoryData.getInstance(context).getPlayerLanguage().equalsIgnoreCase("ru")) {
                        choice.choice1.setTypeface(tf, Typeface.BOLD);
                    }

                    choice.choice1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            mAudioEngine.playSound(R.raw.button_tap, context);
                            StoryActivity.getInstance().setLastShowMessageTime(1.5);
                            // Both listeners are cleared at once so that a second tap during the
                            // fade cannot trigger another waypoint. Rebinding the row attaches
                            // fresh listeners.
                            finalChoice.choice1.setOnClickListener(null);
                            finalChoice.choice2.setOnClickListener(null);

                            // The waypoint for the chosen action fires only once the 800 ms fade
                            // finishes. It is handed to StoryData.runWithExecutor instead of
                            // running inside the animator callback.
                            finalChoice.choiceLayout.animate().alpha(0.0f).setDuration(800).setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    StoryData.runWithExecutor(new Runnable() {
                                        @Override
                                        public void run() {
                                            StoryData.getInstance(context).triggerWayPoint(actions.get(0).identifier);

                                        }
                                    });
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }
                            }).start();
                        }
                    });

                    choice.choice2.setText(Html.fromHtml(choiceTwo));
                    choice.choice2.setTextSize(Float.parseFloat(StoryData.getInstance(context).lookUpWord("font_size")));
                    choice.choice2.setTypeface(tf);
                    choice.choice2.setTextColor(mTextColor);

                    if (!StoryData.getInstance(context).getPlayerLanguage().equalsIgnoreCase("ru")) {
                        choice.choice2.setTypeface(tf, Typeface.BOLD);
                    }
                    choice.choice2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mAudioEngine.playSound(R.raw.button_tap, context);
                            StoryActivity.getInstance().setLastShowMessageTime(1.5);
                            finalChoice.choice1.setOnClickListener(null);
                            finalChoice.choice2.setOnClickListener(null);

                            finalChoice.choiceLayout.animate().alpha(0.0f).setDuration(800).setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {

                                    StoryData.runWithExecutor(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The second button always triggers the second
                                            // action's identifier, mirroring the first button.
                                            StoryData.getInstance(context).triggerWayPoint(actions.get(1).identifier);

                                        }
                                    });
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }
                            }).start();
                        }
                    });

                    // Choice rows use the same incoming sound as seal rows; plain text and system
                    // rows use the "a" variant.
                    soundToPlay = R.raw.message_incoming_c;

                    break;

                case TYPE_CHOICE_MADE:
                    if (convertView == null) {
                        madeChoice = new MadeChoiceHolder();
                        convertView = mInflater.inflate(R.layout.choice_made, parent, false);
                        madeChoice.choice1 = (Button) convertView.findViewById(R.id.buttonMadechoice1);
                        madeChoice.rewindOverlay = (ImageView) convertView.findViewById(R.id.icon_rewind_in_game);
                        convertView.setTag(madeChoice);
                    } else {
                        madeChoice = (MadeChoiceHolder) convertView.getTag();
                    }

                    String fullString = actions.get(0).title;
                    String selectedChoice = fullString;
                    if (fullString.contains("^")) {
                        String[] splitStrings = fullString.split("\\^");
                        selectedChoice = splitStrings[1];
                    }
                    fullString = actions.get(1).title;
                    String otherChoice = fullString;
                    if (fullString.contains("^")) {
                        String[] splitStrings = fullString.split("\\^");
                        otherChoice = splitStrings[1];
                    }

                    if (notification.decision != null) {
                        // Rewind enabled: the overlay is shown and the button stays enabled so it
                        // can be tapped. Otherwise the button is disabled and the overlay is
                        // removed from the layout.
                        if (StoryData.getInstance(context).getRewindEnabled()) {
                            madeChoice.rewindOverlay.setVisibility(View.VISIBLE);
                            madeChoice.choice1.setEnabled(true);
                        } else {
                            madeChoice.choice1.setEnabled(false);
                            madeChoice.rewindOverlay.setVisibility(View.GONE);
                        }
                        madeChoice.choice1.setSelected(true);

                        // Shows the text of whichever action matches the decision. Any decision
                        // other than action 0's identifier shows action 1's text.
                        if (notification.decision.equals(actions.get(0).identifier)) {
                            madeChoice.choice1.setText(Html.fromHtml(selectedChoice));
                        } else {
                            madeChoice.choice1.setText(Html.fromHtml(otherChoice));
                        }
                        madeChoice.choice1.setTypeface(tf);
                        madeChoice.choice1.setTextSize(Float.parseFloat(StoryData.getInstance(context).lookUpWord("font_size")));
                        madeChoice.choice1.setTextColor(mTextColor);
                    }

                    // The rewind flag is checked again at tap time, so a setting changed after
                    // binding is respected. The row's position tells StoryActivity which point to
                    // rewind to.
                    madeChoice.choice1.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            if (StoryData.getInstance(context).getRewindEnabled()) {

                                mAudioEngine.playSound(R.raw.button_tap, context);

                                StoryActivity.getInstance().showRewindConfirmation(position);

                            }
                        }
                    });

                    break;
                case TYPE_TEXT_INPUT:
                    if (convertView == null) {
                        textInput = new InputHolder();
                        convertView = mInflater.inflate(R.layout.name_entry, parent, false);
                        textInput.nameRow = (RelativeLayout) convertView.findViewById(R.id.name_view);
                        textInput.myNameIs = (TextView) convertView.findViewById(R.id.my_name_is);
                        convertView.setTag(textInput);
                    } else {
                        textInput = (InputHolder) convertView.getTag();
                    }

                    textInput.myNameIs.setTextColor(mTextColor);
                    textInput.myNameIs.setTypeface(tf);
                    textInput.myNameIs.setText(StoryData.getInstance(context).lookUpWord("story_my_name_is") + ": ");
                    textInput.myNameIs.setTextSize(Float.parseFloat(StoryData.getInstance(context).lookUpWord("font_size")));

                    // A new listener is made on every bind, so a recycled row opens the dialog for
                    // the notification it currently shows.
                    textInput.nameRow.setOnClickListener(new TextEntryOnClickListener(notification));
                    break;
                case TYPE_SYSTEM_MESSAGE:
                    if (convertView == null) {
                        systemMessage = new SystemMessageHolder();
                        convertView = mInflater.inflate(R.layout.single_button, parent, false);
                        systemMessage.button = (Button) convertView.findViewById(R.id.buttonSystemMessage);
                        convertView.setTag(systemMessage);
                    } else {
                        systemMessage = (SystemMessageHolder) convertView.getTag();
                    }

                    systemMessage.button.setTypeface(tf);
                    systemMessage.button.setTextColor(mTextColor);
                    systemMessage.button.setText(Html.fromHtml(StoryData.getInstance(context).lookUpWord("display_system_message")));
                    systemMessage.button.setTextSize(Float.parseFloat(StoryData.getInstance(context).lookUpWord("font_size")));
                    systemMessage.button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            mAudioEngine.playSound(R.raw.button_tap, context);
                            // The game-over screen is reached only by tapping this button, not
                            // automatically when the row appears.
                            StoryActivity.getInstance().showGameOver();
                        }
                    });

                    soundToPlay = R.raw.message_incoming_a;
                    break;

                case TYPE_SEAL:
                    // When a recycled view is passed in, this fresh holder is replaced by the
                    // holder stored in the view's tag.
                    gameOver = new SealHolder();

                    if (convertView == null) {
                        convertView = mInflater.inflate(R.layout.list_seal_game_over, parent, false);
                        gameOver.seal = (ImageView) convertView.findViewById(R.id.list_seal);
                        gameOver.sealText = (TextView) convertView.findViewById(R.id.seal_text_view);
                        convertView.setTag(gameOver);
                    } else {
                        gameOver = (SealHolder) convertView.getTag();
                    }

                    String message = notificationList.get(position).alertBody;
                    // Strips the marker and renders the rest as HTML. For example, "showseal<i>The
                    // End</i>" becomes "<i>The End</i>".
                    message = message.replace("showseal", "");
                    // The seal image is recomputed from story variables on every bind, so it
                    // reflects their values at display time.
                    gameOver.seal.setImageResource(getSealImageResource());

                    gameOver.sealText.setTypeface(tf);
                    gameOver.sealText.setText(Html.fromHtml(message));
                    gameOver.sealText.setTextSize(Float.parseFloat(StoryData.getInstance(context).lookUpWord("font_size")));

                    soundToPlay = R.raw.message_incoming_c;

                    break;

                default:

                    if (convertView == null) {
                        text = new TextHolder();
                        convertView = mInflater.inflate(R.layout.text, parent, false);
                        text.title = (TextView) convertView.findViewById(R.id.title);
                        convertView.setTag(text);
                    } else {
                        text = (TextHolder) convertView.getTag();
                    }

                    String string = notificationList.get(position).alertBody;
                    // Removes the localized "story_respond" word wherever it occurs in the body
                    // before display.
                    string = string.replace(StoryData.getInstance(context).lookUpWord("story_respond"), "");

                    text.title.setTextColor(MGMushParser.getCharacterColorFromLine(string));
                    // Lines from any speaker whose name is not "arika" (ignoring case) are wrapped
                    // in bold, so only that character's lines render at regular weight.
                    if (!MGMushParser.returnCharacterName(string).equalsIgnoreCase("arika")) {
                        string = "<b>" + string + "</b>";
                    }
                    text.title.setText(Html.fromHtml(string));
                    text.title.setTypeface(tf);
                    text.title.setTextSize(Float.parseFloat(StoryData.getInstance(context).lookUpWord("font_size")));
                    text.title.setGravity(Gravity.CENTER);

                    soundToPlay = R.raw.message_incoming_a;
                    break;
            }

            // Fades in only a position StoryActivity has not yet marked visible, and only outside
            // super-fast mode. The mark is set 250 ms later, so a rebind of the same position
            // within that window fades and plays the sound again.
            if (!superFast && !StoryActivity.getInstance().isPositionVisible(position)) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        StoryActivity.getInstance().setPositionVisible(position);
                    }
                }, 250);
                // Starts transparent and animates to opaque over 500 ms; the sound plays as the
                // fade starts.
                convertView.setAlpha(0f);

                convertView.animate().alpha(1.0f).setDuration(500).start();

                mAudioEngine.playSound(soundToPlay, context);
            }
        } else {
            // Fallback for an out-of-range or null item: an empty text row is created only when no
            // view was passed in, otherwise the given view is returned unchanged.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.text, parent, false);
                TextView titleView = (TextView) convertView.findViewById(R.id.title);
                titleView.setText("");
            }
        }
        return convertView;
    }

    /**
     * Picks the seal by precedence: turned green beats died, and either beats darkness. Darkness
     * above 66 gives black and below 34 gives light, so 34 through 66 inclusive is neutral; for
     * example 70 gives black and 20 gives light. All three variables must be Strings, and
     * "$darkness" must parse as an int.
     */
    public Integer getSealImageResource() {
        String turnedGreen = (String) StoryData.getInstance(context).getVariable("$turnedgreen");
        String died = (String) StoryData.getInstance(context).getVariable("$died");
        int darkness = Integer.parseInt((String) StoryData.getInstance(context).getVariable("$darkness"));

        if (turnedGreen.equalsIgnoreCase("1")) {
            return R.drawable.seal_green;
        } else if (died.equalsIgnoreCase("1")) {
            return R.drawable.seal_death;
        } else if (darkness > 66) {
            return R.drawable.seal_black;
        } else if (darkness < 34) {
            return R.drawable.seal_light;
        } else {
            return R.drawable.seal_neutral;
        }
    }

    /**
     * View-type indices. They must stay 0 to 5 with no gaps to match getViewTypeCount.
     */
    public static final int TYPE_SPINNER = 0;
    public static final int TYPE_BUTTONS = 1;
    public static final int TYPE_SYSTEM_MESSAGE = 2;
    public static final int TYPE_TEXT_INPUT = 3;
    public static final int TYPE_CHOICE_MADE = 4;
    public static final int TYPE_SEAL = 5;

    /**
     * Each holder is stored as its row's tag so later binds skip findViewById. A recycled view
     * always carries the holder for its own type because the list recycles by view type.
     */
    static class TextHolder {
        public TextView title;
    }

    static class ChoiceHolder {
        public Button choice1;
        public Button choice2;
        public LinearLayout choiceLayout;
    }

    /**
     * Declares its own choice1, which hides the inherited one; getView reads and writes this field
     * through a MadeChoiceHolder reference.
     */
    static class MadeChoiceHolder extends ChoiceHolder {
        public Button choice1;
        public ImageView rewindOverlay;
    }

    static class InputHolder {
        public TextView myNameIs;
        public RelativeLayout nameRow;
    }

    static class SpinnerHolder {
        public ImageView spinner;
    }

    static class SystemMessageHolder {
        public Button button;
    }

    static class SealHolder {
        public ImageView seal;
        public TextView sealText;
    }

    /**
     * Tapping a text-input row opens a name dialog, and OK stores the typed text against the
     * notification this listener was built with.
     */
    public class TextEntryOnClickListener implements View.OnClickListener {

        private LifeLineNotification notification;

        public TextEntryOnClickListener(LifeLineNotification notification) {

            super();
            this.notification = notification;
        }


        @Override
        public void onClick(View v) {
            // A new dialog is built on every tap. Touches outside it are ignored, so it closes
            // through OK, Cancel or the back key.
            final Dialog alertDialog = new Dialog(context);

            alertDialog.setCanceledOnTouchOutside(false);

            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            View alertDialogView = mInflater.inflate(R.layout.name_entry_dialog, null);

            alertDialog.setContentView(alertDialogView);

            final EditText userInput = (EditText) alertDialog
                    .findViewById(R.id.editTextDialogUserInput);

            TextView textView = (TextView) alertDialogView.findViewById(R.id.popup_label);

            textView.setTypeface(tf, Typeface.BOLD);
            textView.setTextSize(Float.parseFloat(StoryData.getInstance(context).lookUpWord("font_size")));
            textView.setText(StoryData.getInstance(context).lookUpWord("dialog_enter_name"));

            // The not-focusable flag is set before the fullscreen settings and cleared again
            // before show, so the dialog is focusable when it appears and the EditText can take
            // input.
            alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // Below API 16 fullscreen is a window flag; from API 16 on it is a system UI
            // visibility flag on the decor view.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                alertDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            }

            alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            alertDialog.show();

            // Tints the input's background black after the dialog is shown; SRC_ATOP keeps the
            // drawable's shape.
            userInput.getBackground().setColorFilter(context.getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);

            Button cancel = (Button) alertDialog.findViewById(R.id.name_dialog_cancel_button);
            cancel.setSelected(true);
            Button ok = (Button) alertDialog.findViewById(R.id.name_dialog_ok_button);
            ok.setText(StoryData.getInstance(context).lookUpWord("dialog_ok"));
            ok.setTypeface(tf, Typeface.BOLD);
            ok.setTextSize(Float.parseFloat(StoryData.getInstance(context).lookUpWord("font_size")));

            cancel.setText(StoryData.getInstance(context).lookUpWord("dialog_cancel"));
            cancel.setTypeface(tf, Typeface.BOLD);
            cancel.setTextSize(Float.parseFloat(StoryData.getInstance(context).lookUpWord("font_size")));

            // OK stores the text and then dismisses. Cancel only dismisses, and the row's listener
            // stays attached so the player can try again.
            ok.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {


                    // The entered text is passed as typed, including an empty string.
                    // notification.alertBody identifies which input it answers.
                    StoryDataPhone.getInstance(context).setTextInput(userInput.getText().toString(), notification.alertBody);
                    alertDialog.dismiss();
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
        }
    }
}

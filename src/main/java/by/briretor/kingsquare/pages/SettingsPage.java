/*
 * Builds the settings screen: on inflation it reads each value from the Settings singleton, shows
 * it in a row, and wires taps either to toggle a check box or to open a dialog by id.
 * onCreateDialog builds those dialogs, and each choice is written back to Settings, after which
 * the matching label is redrawn through the get...String helpers, which map stored indexes to
 * entries of string arrays. onPrepareDialog refills the name prompts with stored names, and onShow
 * re-reads the meaning providers so the search row appears only when there are at least two. The
 * dialog listeners read the settings and label fields that onInflated assigns, so inflation has to
 * happen before any dialog is used.
 */
package by.briretor.kingsquare.pages;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import by.briretor.kingsquare.Main;
import by.briretor.kingsquare.R;
import by.briretor.kingsquare.font.FontManager;
import by.briretor.kingsquare.meaning.MeaningProvider;
import by.briretor.kingsquare.meaning.MeaningSearcher;
import by.briretor.kingsquare.settings.Settings;
import by.briretor.kingsquare.util.ViewUtil;
import by.briretor.kingsquare.view.PageContainer;

import java.util.List;

public class SettingsPage extends Page {

    /**
     * Label views are kept as fields so that dialog listeners can rewrite their text after a new
     * value is chosen.
     */
    private TextView dictionaryText;
    private TextView fieldSizeView;
    private TextView timeoutText;
    private TextView aiLevelText;
    private TextView meaningSearch;
    private TextView name1;
    private TextView name2;

    /**
     * Set in onInflated and shared by every listener on this page, which all write through it.
     */
    private Settings settings;
    /**
     * Replaced on each call to initSearchProviders; the meaning search dialog reads it both when
     * it is built and on every click.
     */
    private List<MeaningProvider> providers;

    public SettingsPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Leaves the settings screen with the page container's back animation to the menu page.
     */
    @Override
    public void onBackPressed() {
        animateBackTo(MenuPage.class);
    }

    /**
     * Runs once the layout exists: it wires each check box row through prepareViews, then sets up
     * each clickable label with the shared typeface, its current value and the dialog or page it
     * opens.
     */
    @Override
    public void onInflated() {
        settings = Settings.getInstance(context);
        TextView header = (TextView) findViewById(R.id.header);
        header.setTypeface(FontManager.getTypeface(context));

        // The inverse row is hidden completely where inverse is not supported, so its check box is
        // never wired.
        if (ViewUtil.isInverseSupported()) {
            prepareViews(settings.isInverseEnabled(), R.id.settings_inverse_check,
                    R.id.settings_inverse_row, R.id.settings_inverse_text,
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // The flag is stored first and the colours are then inverted on the
                            // activity at once, so the screen changes without leaving the page.
                            settings.setInverseEnabled(isChecked);
                            getActivity().inverseColors();
                        }
                    });
        } else {
            findViewById(R.id.settings_inverse_row).setVisibility(View.GONE);
        }
        prepareViews(settings.isNotificationEnabled(), R.id.settings_notification_check,
                R.id.settings_notification, R.id.settings_notification_text,
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        settings.setNotificationEnabled(isChecked);
                    }
                });
        prepareViews(settings.isVibrationEnabled(), R.id.settings_vibration_check,
                R.id.settings_vibration, R.id.settings_vibration_text,
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        settings.setVibrationEnabled(isChecked);
                    }
                });
        prepareViews(settings.isAnimationEnabled(), R.id.settings_animation_check,
                R.id.settings_animation_row, R.id.settings_animation_text,
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        settings.setAnimationEnabled(isChecked);
                    }
                });
        prepareViews(settings.isSoundEnabled(), R.id.settings_sound_check,
                R.id.settings_sound_row, R.id.settings_sound_text,
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        settings.setSoundEnabled(isChecked);
                    }
                });
        // Besides saving the flag, this listener takes or releases the activity's wake lock
        // straight away; if there is no activity, only the stored flag changes.
        prepareViews(settings.isKeepScreenOn(), R.id.settings_screen_lights_check,
                R.id.settings_screen_lights, R.id.settings_screen_lights_text,
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        settings.setKeepScreenOn(isChecked);
                        Main main = getActivity();
                        if (main != null) {
                            if (isChecked) {
                                main.takeWakelock();
                            } else {
                                main.releaseWakelock();
                            }
                        }
                    }
                });

        dictionaryText = (TextView) findViewById(R.id.settings_dictionary);
        dictionaryText.setTypeface(FontManager.getTypeface(context));
        // The label shows the stored language through the same index mapping that the dictionary
        // dialog uses when it saves a choice.
        Settings.Language language = settings.getLanguage();
        dictionaryText.setText(getDictionaryString(language));
        dictionaryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(DICTIONARY_SELECT_DIALOG);
            }
        });

        TextView userDictionary = (TextView) findViewById(R.id.settings_user_dictionary);
        userDictionary.setTypeface(FontManager.getTypeface(context));
        userDictionary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateTo(UserDictionaryPage.class, PageContainer.Direction.RIGHT);
            }
        });

        TextView blacklist = (TextView) findViewById(R.id.settings_black_list);
        blacklist.setTypeface(FontManager.getTypeface(context));
        blacklist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateTo(BlacklistPage.class, PageContainer.Direction.RIGHT);
            }
        });

        aiLevelText = (TextView) findViewById(R.id.settings_ai_level);
        aiLevelText.setTypeface(FontManager.getTypeface(context));
        // The enum's ordinal is used as an index into the AI level string array, so the array
        // order has to follow the AILevel declaration order.
        int level = settings.getAILevel().ordinal();
        aiLevelText.setText(getAiLevel(level));
        aiLevelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(AI_SELECT_DIALOG);
            }
        });

        timeoutText = (TextView) findViewById(R.id.settings_timeout);
        timeoutText.setTypeface(FontManager.getTypeface(context));
        // The stored value is an index into the timeouts array, not a duration; getTimeoutString
        // falls back to the first entry if the index is out of range.
        int index = settings.getTimeoutIndex();
        timeoutText.setText(getTimeoutString(index));
        timeoutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(TIMEOUT_SELECT_DIALOG);
            }
        });

        meaningSearch = (TextView) findViewById(R.id.settings_search_meaning);
        meaningSearch.setTypeface(FontManager.getTypeface(context));
        meaningSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(MEANING_SEARCH_DIALOG);
            }
        });

        name1 = (TextView) findViewById(R.id.settings_first_player);
        // The stored name is placed into a format string, so the row reads as a label around the
        // name and not as the bare name.
        name1.setText(context.getString(R.string.settings_player_1_name, settings.getPlayer1Name()));
        name1.setTypeface(FontManager.getTypeface(context));
        name1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(PROMPT_USER_1_NAME_DIALOG);
            }
        });

        name2 = (TextView) findViewById(R.id.settings_second_player);
        name2.setText(context.getString(R.string.settings_player_2_name, settings.getPlayer2Name()));
        name2.setTypeface(FontManager.getTypeface(context));
        name2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(PROMPT_USER_2_NAME_DIALOG);
            }
        });
        // Run here as well as in onShow, so the meaning search row is hidden or shown correctly
        // from the first showing.
        initSearchProviders();
    }

    /**
     * Each time a name prompt is prepared, its edit box is reset to the stored name. Text left
     * over from an earlier cancelled edit is replaced. Other dialog ids are left as the superclass
     * prepares them.
     */
    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case PROMPT_USER_1_NAME_DIALOG: {
                EditText editText = (EditText) dialog.findViewById(R.id.edit_text);
                editText.setText(Settings.getInstance(context).getPlayer1Name());
                break;
            }
            case PROMPT_USER_2_NAME_DIALOG: {
                EditText editText = (EditText) dialog.findViewById(R.id.edit_text);
                editText.setText(Settings.getInstance(context).getPlayer2Name());
                break;
            }
        }
    }

    /**
     * Providers are re-read on every showing because their number can change while the page is off
     * screen, and the row's visibility depends on that number.
     */
    @Override
    public void onShow() {
        super.onShow();
        initSearchProviders();
    }

    /**
     * Hides the parent row of the search label when there are fewer than two providers, e.g. one
     * provider gives GONE and two give VISIBLE. The null check covers a call made before
     * onInflated has looked up the label.
     */
    private void initSearchProviders() {
        providers = MeaningSearcher.getInstance().getMeaningProviders(context);
        int visibility = providers.size() < 2 ? View.GONE : View.VISIBLE;
        if (meaningSearch != null) {
            ((View) meaningSearch.getParent()).setVisibility(visibility);
        }
    }

    /**
     * Maps a stored timeout index to its display text inside the settings_timeout format. For
     * example, an index of -1, or one past the end, shows entry 0, while the stored index itself
     * is left unchanged.
     */
    private String getTimeoutString(int timeout) {
        final String[] timeouts = context.getResources().getStringArray(R.array.settings_timeouts);
        String value;
        if (timeout >= 0 && timeout < timeouts.length) {
            value = timeouts[timeout];
        } else {
            value = timeouts[0];
        }
        return context.getString(R.string.settings_timeout, value);
    }

    /**
     * Turns an AILevel ordinal into display text. An out-of-range level shows the entry at
     * NORMAL's ordinal, which matches the level the AI dialog stores for an out-of-range pick.
     */
    private String getAiLevel(int level) {
        final String[] aiLevels = context.getResources().getStringArray(R.array.settings_ai_levels);
        String value;
        if (level < 0 || level >= aiLevels.length) {
            value = aiLevels[Settings.AILevel.NORMAL.ordinal()];
        } else {
            value = aiLevels[level];
        }
        return context.getString(R.string.settings_ai_level, value);
    }

    /**
     * Field sizes from 4 upward map to array entries 0 upward, so size 6 reads entry 2. Any size
     * outside the array returns null, and the caller then sets null text.
     */
    private String getFieldSizeString(int fieldSize) {
        final int index = fieldSize - 4;
        final String[] fieldSizes = context.getResources().getStringArray(R.array.settings_field_sizes);
        if (index < 0 || index >= fieldSizes.length) {
            return null;
        }
        return fieldSizes[index];
    }

    /**
     * RUSSIAN maps to entry 0, and ENGLISH and any other language map to entry 1; a null language
     * gives null. This must stay in step with the which-to-language mapping in the dictionary
     * dialog.
     */
    private String getDictionaryString(Settings.Language language) {
        if (language == null) {
            return null;
        }
        final String[] dics = context.getResources().getStringArray(R.array.settings_dictionary_list);
        String text;
        switch (language) {
            case RUSSIAN:
                text = dics[0];
                break;
            case ENGLISH:
                text = dics[1];
                break;
            default:
                text = dics[1];
        }
        return text;
    }

    /**
     * Builds one dialog per id. Each list choice is saved to Settings before its label is redrawn,
     * so the label always shows the stored value. Unknown ids go to the superclass.
     */
    @Override
    public Dialog onCreateDialog(final int id) {
        Dialog result;
        switch (id) {
        case DICTIONARY_SELECT_DIALOG:
            result = new AlertDialog.Builder(context)
                .setTitle(R.string.settings_select_dic_title)
                .setItems(R.array.settings_dictionary_list, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final Settings.Language language;
                        // Positions past 1 fall back to ENGLISH, the same default that
                        // getDictionaryString uses for display.
                        switch (which) {
                            case 0: language = Settings.Language.RUSSIAN; break;
                            case 1: language = Settings.Language.ENGLISH; break;
                            default: language = Settings.Language.ENGLISH; 
                        }
                        settings.setLanguage(language);
                        dictionaryText.setText(getDictionaryString(language));
                    }
                })
                .create();
            break;
        case AI_SELECT_DIALOG:
            result = new AlertDialog.Builder(context)
                .setTitle(R.string.settings_select_ai_title)
                .setItems(R.array.settings_ai_levels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Settings.AILevel[] levels = Settings.AILevel.values();
                        Settings.AILevel level;
                        // The list position is taken as an AILevel ordinal, so any position
                        // without a matching constant stores NORMAL instead of failing.
                        if (which >= 0 && which < levels.length) {
                            level = levels[which];
                        } else {
                            level = Settings.AILevel.NORMAL;
                        }
                        settings.setAILevel(level);
                        aiLevelText.setText(getAiLevel(level.ordinal()));
                    }
                })
                .create();
            break;
        case SIZE_SELECT_DIALOG:
            result = new AlertDialog.Builder(context)
            .setTitle(R.string.settings_select_size_title)
            .setItems(R.array.settings_field_sizes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Position 0 stands for FIELD_SIZE_MINIMUM and each later position adds one; a
                    // position that would go past FIELD_SIZE_MAXIMUM is ignored and nothing is
                    // saved.
                    int size = which + Settings.FIELD_SIZE_MINIMUM;
                    if (size <= Settings.FIELD_SIZE_MAXIMUM) {
                        settings.setFieldSize(size);
                        fieldSizeView.setText(getFieldSizeString(size));
                    }
                }
            })
            .create();
            break;
        case TIMEOUT_SELECT_DIALOG:
            result = new AlertDialog.Builder(context)
                .setTitle(R.string.settings_timeout_title)
                .setItems(R.array.settings_timeouts, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The list position is saved as the timeout index without a bounds check;
                        // getTimeoutString shows entry 0 if it is out of range.
                        settings.setTimeoutIndex(which);
                        timeoutText.setText(getTimeoutString(which));
                    }
                })
                .create();
            break;
        case MEANING_SEARCH_DIALOG:
            // Descriptions and checked states are copied from providers as the list stands when
            // this case runs, so the two arrays match provider positions one for one.
            final String[] items = new String[providers.size()];
            final boolean[] isEnabled = new boolean[providers.size()];
            for (int i = 0; i < providers.size(); i++) {
                MeaningProvider provider = providers.get(i);
                items[i] = provider.getDescription();
                isEnabled[i] = provider.isEnabled(context);
            }
            result = new AlertDialog.Builder(context)
                    .setMultiChoiceItems(items, isEnabled, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            // The providers field can be replaced by onShow after the dialog is
                            // built, so the position is checked against the current list before
                            // any provider is enabled or disabled.
                            if (providers != null && which >= 0 && which < providers.size()) {
                                MeaningProvider provider = providers.get(which);
                                // Each tick is written straight through to its provider, so the Ok
                                // button only has to close the dialog.
                                provider.setEnabled(context, isChecked);
                            }
                        }
                    })
                    .setTitle(R.string.settings_search_meaning_title)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissDialog(MEANING_SEARCH_DIALOG);
                        }
                    })
                    .create();
            break;
        // The braces keep this case's local views separate from the second player's case, which
        // uses the same layout.
        case PROMPT_USER_1_NAME_DIALOG: {
            final ViewGroup player1View = (ViewGroup) ViewGroup.inflate(context, 
                    R.layout.edit_text, null);
            final EditText player1Edit = (EditText) player1View.findViewById(R.id.edit_text);
            result = new AlertDialog.Builder(context)
                    .setView(player1View)
                    .setTitle(R.string.settings_edit_name_title)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String name = player1Edit.getText().toString();
                            // An empty entry leaves both the label and the stored name unchanged;
                            // a name of spaces is not empty and is saved.
                            if (!TextUtils.isEmpty(name)) {
                                name1.setText(context.getString(R.string.settings_player_1_name, name));
                                settings.setPlayer1Name(name);
                            }
                            dismissDialog(PROMPT_USER_1_NAME_DIALOG);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissDialog(PROMPT_USER_1_NAME_DIALOG);
                        }
                    }).create();
            break;
        }
        // Same flow as the first player prompt, but it reads and writes the second player's name
        // and label.
        case PROMPT_USER_2_NAME_DIALOG: {
            final ViewGroup player2View = (ViewGroup) ViewGroup.inflate(context, 
                    R.layout.edit_text, null);
            final EditText player2Edit = (EditText) player2View.findViewById(R.id.edit_text);
            result = new AlertDialog.Builder(context)
                    .setView(player2View)
                    .setTitle(R.string.settings_edit_name_title)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String name = player2Edit.getText().toString();
                            // Blank input is ignored here too, so the stored second name never
                            // becomes empty through this dialog.
                            if (!TextUtils.isEmpty(name)) {
                                name2.setText(context.getString(R.string.settings_player_2_name, name));
                                settings.setPlayer2Name(name);
                            }
                            dismissDialog(PROMPT_USER_2_NAME_DIALOG);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissDialog(PROMPT_USER_2_NAME_DIALOG);
                        }
                    }).create();
            break;
        }
        default: result = super.onCreateDialog(id);
        }
        return result;
    }

    /**
     * Wires one boolean setting, given by the ids of its check box, row and label. If the check
     * box is not in the layout, nothing is wired; a missing row or label is just skipped.
     */
    private void prepareViews(boolean enabled, int checkId, int rowId, int textId, 
            final CompoundButton.OnCheckedChangeListener listener) {
        final CheckBox check = (CheckBox) findViewById(checkId);
        if (check == null) {
            return;
        }
        // The initial state is set before the listener is attached, so showing the stored value
        // does not trigger a write-back or side effects such as inverting colours.
        check.setChecked(enabled);
        check.setOnCheckedChangeListener(listener);
        // tapping the row or its label toggles the check box
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling through setChecked makes the check box's own listener run, so row and
                // label taps save the value the same way a direct tap on the box does.
                check.setChecked(!check.isChecked());
            }
        };
        final View row = findViewById(rowId);
        if (row != null) {
            row.setOnClickListener(clickListener);
        }
        final TextView text = (TextView) findViewById(textId);
        if (text != null) {
            text.setTypeface(FontManager.getTypeface(context));
            text.setOnClickListener(clickListener);
        }
    }
}

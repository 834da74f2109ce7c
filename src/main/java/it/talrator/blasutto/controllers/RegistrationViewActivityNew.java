/*
 * Builds a user registration form in code, styled and labelled from a JSON style read through
 * IPConstants, checks it when the register button is tapped, and posts it to a registration
 * service from a background task. onCreate parses the style and inflates the layout.
 * onCreateContentView then appends every row to inner in display order. A TextWatcher masks the
 * date of birth as DD/MM/YYYY, and dialogs write the chosen sex and role into TextViews that are
 * later mapped to request parameters. The register listener validates the fields in a fixed order,
 * builds the parameters and runs RegistrationRequest; its callbacks show the error or success
 * dialog on the main thread, and on success the activity returns the email and password as its
 * result and finishes.
 */
package it.talrator.blasutto.controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.makeitapp.miacore.core.ColorParser;
import com.makeitapp.miacore.core.FontManager;
import com.makeitapp.miacore.core.HttpBackgroundThread;
import com.makeitapp.miacore.core.IPConstants;
import com.makeitapp.miacore.core.MakeItAppActivity;
import com.makeitapp.miacore.core.Md5Encoder;
import com.makeitapp.miacore.core.NavigationFactory;
import com.makeitapp.miacore.core.ResponseObject;
import com.makeitapp.miacore.logger.Channel;
import com.makeitapp.miacore.logger.Logger;
import com.makeitapp.miacore.utils.EmailUtils;
import com.makeitapp.miacore.utils.LocaleUtils;
import com.makeitapp.miacore.utils.Utils;

import it.talrator.blasutto.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * All view fields are assigned in onCreateContentView, and the listeners and request callbacks
 * read them, so none of them may be used before onCreate has run.
 */
public class RegistrationViewActivityNew extends MakeItAppActivity {


    /**
     * Root returned by setContentView; it is used to find inner and register_container, and it
     * supplies the window token for hiding the keyboard.
     */
    private View        view;
    /**
     * Starts as an empty object, so top-level optString lookups still return "" if parsing in
     * onCreate fails. The form code reads the nested reg_form_options and reg_form_errors objects
     * without null checks, so those must be present in the style.
     */
    private JSONObject  tcpos_ui_style = new JSONObject();

    private LinearLayout    roleContainer;
    private TextView        roleLabel;
    private TextView        roleSelection;
    /**
     * Index preselected in the role dialog and updated on every pick, so reopening the dialog
     * highlights the last choice. Because it starts at 0, the first item is highlighted even
     * before anything has been chosen.
     */
    private int             selectedIndex = 0;

    private LinearLayout    sexContainer;
    private TextView        sexLabel;
    private TextView        sexSelection;
    private EditText        cityEditText;

    // Views.
    private LinearLayout    inner;
    private EditText        nameEditText;
    private EditText        surnameEditText;
    private EditText        dateOfBirthEditText;
    private EditText        telephoneEditText;
    private EditText        emailEditText;
    private EditText        passwordEditText;
    private EditText        confirmPasswordEditText;
    private EditText        taxEditText;

    private CheckBox        termsCheckBox;
    private TextView        termsLabel;
    private LinearLayout    termsContainer;

    private CheckBox        communicationsCheckBox;
    private TextView        communicationsLabel;
    private LinearLayout    communicationsContainer;

    private CheckBox        promotionsCheckBox;
    private TextView        promotionsLabel;
    private LinearLayout    promotionsContainer;

    private TextView        register;

    /**
     * Last task started by the register button, kept so that a still-running one can be cancelled
     * before a new submission starts.
     */
    private RegistrationRequest registrationRequest;

    // Nav bar items.
    private TextView navBarTitle;

    // Date of birth pattern.
    private Pattern pattern;
    /**
     * Reassigned on every isDateValid call and read only there.
     */
    private Matcher matcher;


    // Date of birth.
    private TextWatcher dateOfBirthTextWatcher = new TextWatcher() {

        // Last text this watcher wrote into the field. Comparing against it lets the re-entrant
        // onTextChanged, caused by the watcher's own setText, pass through without formatting
        // again.
        private String current = "";
        // Template whose tail fills the positions not yet typed. With the three digits "150", the
        // tail "MYYYY" gives "150MYYYY", which is shown as "15/0M/YYYY".
        private String ddmmyyyy = "DDMMYYYY";
        // Reused only to find the number of days in the entered month and year; it is never read
        // as a date itself.
        private Calendar cal = Calendar.getInstance();

        // Runs after every edit. It keeps only the digits, then either pads them with the template
        // or, once 8 digits exist, clamps them to a real date. It then rewrites the field as
        // DD/MM/YYYY and puts the cursor back after the last typed digit.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!s.toString().equals(current)) {
                String clean = s.toString().replaceAll("[^\\d]", "");
                String cleanC = current.replaceAll("[^\\d]", "");

                int cl = clean.length();
                // Cursor position is the digit count plus one for each slash already passed: 1
                // digit gives 1, 2 digits give 3, 4 digits give 6, and 6 or more give the digit
                // count plus 2.
                int sel = cl;
                for (int i = 2; i <= cl && i < 6; i += 2) {
                    sel++;
                }
                // Unchanged digits mean a separator was deleted: keep the cursor in place.
                if (clean.equals(cleanC)) sel--;

                // With fewer than 8 digits nothing is checked yet; the template only makes the
                // string 8 characters long for the slicing below.
                if (clean.length() < 8){
                    clean = clean + ddmmyyyy.substring(clean.length());
                }else{
                    //This part makes sure that when we finish entering numbers
                    //the date is correct, fixing it otherwise
                    int day  = Integer.parseInt(clean.substring(0,2));
                    int mon  = Integer.parseInt(clean.substring(2,4));
                    int year = Integer.parseInt(clean.substring(4,8));

                    // A month above 12 is lowered to 12 before the month's length is looked up.
                    if(mon > 12) mon = 12;
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    cal.set(Calendar.MONTH, mon-1);
                    // The year is kept within 1900..2100, so the %02d format below always prints
                    // it with four digits.
                    year = (year<1900)?1900:(year>2100)?2100:year;
                    cal.set(Calendar.YEAR, year);
                    // ^ first set year for the line below to work correctly
                    //with leap years - otherwise, date e.g. 29/02/2012
                    //would be automatically corrected to 28/02/2012

                    day = (day > cal.getActualMaximum(Calendar.DATE))? cal.getActualMaximum(Calendar.DATE):day;
                    // Example "31022013": month 2 and year 2013 give a February of 28 days, so day
                    // becomes 28 and clean becomes "28022013". isDateValid later accepts only
                    // years 19xx and 20xx.
                    clean = String.format("%02d%02d%02d",day, mon, year);
                }

                // Both branches leave clean at least 8 characters long, so these three slices
                // cannot go out of range.
                clean = String.format("%s/%s/%s", clean.substring(0, 2),
                        clean.substring(2, 4),
                        clean.substring(4, 8));

                // sel can reach -1 when a separator is deleted and no digits are left; it is
                // floored at 0.
                sel = sel < 0 ? 0 : sel;
                // current must be set before setText. The re-entrant callback then sees equal text
                // and skips formatting instead of running the whole block a second time.
                current = clean;
                dateOfBirthEditText.setText(current);
                // The cursor is clamped to the text length, for example when a ninth digit pushed
                // sel past the 10-character text.
                dateOfBirthEditText.setSelection(sel < current.length() ? sel : current.length());
            }

            // When every digit has been removed, only the mask would remain, so the field is
            // emptied and the hint shows instead. The listener is detached around setText so that
            // this clearing does not pass through the watcher. current keeps the mask text, so the
            // next typed digit differs from it and is formatted normally.
            if(dateOfBirthEditText.getEditableText().toString().equalsIgnoreCase("DD/MM/YYYY")){
                Logger.onChannel(Channel.DEBUG, "# resetting date field.");
                dateOfBirthEditText.removeTextChangedListener(dateOfBirthTextWatcher);
                dateOfBirthEditText.setText("");
                dateOfBirthEditText.addTextChangedListener(dateOfBirthTextWatcher);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    };

    /**
     * The style must be parsed before the interface is built, because every builder reads colours,
     * fonts and text keys from it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reading Style.
        try{
            // The IPConstants value holds JSON text. A parse failure is only printed, and the
            // empty default object is kept.
            tcpos_ui_style = new JSONObject(IPConstants.getKeySafely("tcpos_ui_style"));
        }catch(Exception e){
            e.printStackTrace();
        }

        // The layout is inflated into the base activity's container, and the returned root is kept
        // for lookups.
        view = setContentView(R.layout.registration_view_activity_new, R.id.container);

        // Getting references to views.
        inner = view.findViewById(R.id.inner);

        // Getting references to nav bar elements.
        navBarTitle = getNavBarTextView();

        // Creating Interface.
        onCreateContentView();
    }

    /**
     * Appends each form row to inner in display order, each followed by a separator. The date
     * pattern is compiled first because isDateValid depends on it. Most visible texts come from
     * string resources whose names are stored in reg_form_options.
     */
    @Override
    public void onCreateContentView(){

        // Initializing objects.
        pattern = Pattern.compile("(0?[1-9]|[12][0-9]|3[01])/(0?[1-9]|1[012])/((19|20)\\d\\d)");

        // Setting nav bar title.
        navBarTitle.setText((getResources().getString(R.string.registration)).toUpperCase());

        // STEP I.
        nameEditText = buildFormEditText(getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_name")),
                EditorInfo.IME_ACTION_NEXT, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        inner.addView(nameEditText);
        inner.addView(buildSeparator(true));

        // STEP I.b.
        surnameEditText = buildFormEditText(getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_surname")),
                EditorInfo.IME_ACTION_DONE, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        inner.addView(surnameEditText);
        inner.addView(buildSeparator(true));

        // STEP II.
        sexContainer = buildHorizontalContainer();
        sexLabel = buildGenericLeftTextView(getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_sex")));
        sexLabel.setTextColor(0xFFAFAFAF);
        sexLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        sexSelection = buildSelectionTextView(getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_sex_select")));
        sexContainer.addView(sexLabel);
        sexContainer.addView(sexSelection);
        // The whole row is clickable and opens the sex dialog, which writes the chosen label into
        // sexSelection.
        sexContainer.setOnClickListener(sexChoiceClickListener);
        inner.addView(sexContainer);
        inner.addView(buildSeparator(true));

        // STEP III
        dateOfBirthEditText = buildFormEditText(getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_bd")), EditorInfo.IME_ACTION_NEXT, InputType.TYPE_CLASS_PHONE);
        // The phone input type gives a numeric keypad, and the watcher turns whatever is typed
        // into the DD/MM/YYYY mask.
        dateOfBirthEditText.addTextChangedListener(dateOfBirthTextWatcher);
        inner.addView(dateOfBirthEditText);
        inner.addView(buildSeparator(true));

        // STEP IV
        telephoneEditText = buildFormEditText(getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_tel")), EditorInfo.IME_ACTION_NEXT, InputType.TYPE_CLASS_PHONE);
        inner.addView(telephoneEditText);
        inner.addView(buildSeparator(true));

        // STEP C
        cityEditText = buildFormEditText("Citt\u00e0", EditorInfo.IME_ACTION_NEXT, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        inner.addView(cityEditText);
        inner.addView(buildSeparator(true));

        // STEP D
        roleContainer = buildHorizontalContainer();
        roleLabel = buildGenericLeftTextView("Tipo utente");
        roleLabel.setTextColor(0xFFAFAFAF);
        roleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Starts with the same placeholder text as the sex row. The register listener compares the
        // role row against that placeholder to decide whether a role has been chosen.
        roleSelection = buildSelectionTextView(getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_sex_select")));
        roleContainer.addView(roleLabel);
        roleContainer.addView(roleSelection);
        roleContainer.setOnClickListener(roleChoiceClickListener);
        inner.addView(roleContainer);
        inner.addView(buildSeparator(true));

        // STEP F
        taxEditText = buildFormEditText("Partita IVA", EditorInfo.IME_ACTION_NEXT, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        // The tax number is sent as typed and is not checked on submit, so it may go out empty.
        inner.addView(taxEditText);
        inner.addView(buildSeparator(true));


        // STEP V
        emailEditText = buildFormEditText(getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_email")), EditorInfo.IME_ACTION_NEXT, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        inner.addView(emailEditText);
        inner.addView(buildSeparator(true));

        // STEP VI
        passwordEditText = buildFormEditText(getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_pwd1")), EditorInfo.IME_ACTION_NEXT, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        inner.addView(passwordEditText);
        inner.addView(buildSeparator(true));

        // STEP VII
        confirmPasswordEditText = buildFormEditText(getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_pwd2")), EditorInfo.IME_ACTION_DONE, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        inner.addView(confirmPasswordEditText);
        // The only separator built without margin. It spans the full width and is twice as thick,
        // dividing the text fields from the checkbox rows.
        inner.addView(buildSeparator(false));

        // STEP VIII
        termsContainer = buildHorizontalContainer();
        termsLabel = buildGenericLeftTextView(getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_terms")));
        // Only the label opens the terms screen; the checkbox beside it toggles acceptance on its
        // own.
        termsLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.onChannel(Channel.DEBUG, "# CLICKED TERMS AND CONDITIONS BUTTON");
                Intent intent = NavigationFactory.getInstance().getIntentByInstance(RegistrationViewActivityNew.this, IPConstants.getKeySafely("tcpos_instance_terms_and_conditions"));
                // The terms screen is started with isChild set to true in its extras.
                Utils.copyBundleValue("isChild", true, intent);
                NavigationFactory.getInstance().startActivityAfterPermissionRequests(RegistrationViewActivityNew.this, intent);
            }
        });
        // Terms starts unchecked and must be checked before submission; the communications and
        // promotions boxes start checked.
        termsCheckBox = buildSelectionCheckBox(false);
        termsContainer.addView(termsLabel);
        termsContainer.addView(termsCheckBox);
        inner.addView(termsContainer);
        inner.addView(buildSeparator(true));

        // STEP IX
        communicationsContainer = buildHorizontalContainer();
        communicationsLabel = buildGenericLeftTextView(getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_communications")));
        communicationsCheckBox = buildSelectionCheckBox(true);
        communicationsContainer.addView(communicationsLabel);
        communicationsContainer.addView(communicationsCheckBox);
        inner.addView(communicationsContainer);
        inner.addView(buildSeparator(true));

        // A value of "0" hides this row. The submit code then sends 0 for newsletter, whatever the
        // hidden checkbox holds.
        if(tcpos_ui_style.optJSONObject("reg_form_options").optString("has_communications_checkbox").equalsIgnoreCase("0")){
            communicationsContainer.setVisibility(View.GONE);
        }

        // STEP X
        promotionsContainer = buildHorizontalContainer();
        promotionsLabel = buildGenericLeftTextView(getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_promotions")));
        promotionsCheckBox = buildSelectionCheckBox(true);
        promotionsContainer.addView(promotionsLabel);
        promotionsContainer.addView(promotionsCheckBox);
        inner.addView(promotionsContainer);

        // Same rule as communications: a hidden row makes the profiling parameter 0.
        if(tcpos_ui_style.optJSONObject("reg_form_options").optString("has_promotions_checkbox").equalsIgnoreCase("0")){
            promotionsContainer.setVisibility(View.GONE);
        }

        // STEP LAST
        register = new TextView(this);
        // The register button is styled from top-level style keys rather than from
        // reg_form_options, and is placed in register_container outside the scrolling rows in
        // inner.
        LinearLayout.LayoutParams registerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        registerParams.gravity = Gravity.CENTER;
        register.setLayoutParams(registerParams);
        register.setGravity(Gravity.CENTER);
        register.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        register.setMaxLines(1);
        register.setSingleLine(true);
        register.setText((getResources().getString(R.string.lg_btn_register)).toUpperCase());
        register.setTextColor(ColorParser.parseColor(tcpos_ui_style.optString("buttons_text_color")));
        // The background drawable is built from the normal, pressed and border colours, each
        // parsed with a default of 0 when the key is missing.
        register.setBackgroundDrawable(Utils.getCustomDrawable(this, ColorParser.parseColor(tcpos_ui_style.optString("buttons_color_normal"), 0), ColorParser.parseColor(tcpos_ui_style.optString("buttons_color_pressed"), 0), ColorParser.parseColor(tcpos_ui_style.optString("buttons_border_color"), 0), 0, 0, 0));
        register.setTypeface(FontManager.getInstance(this).getFont(tcpos_ui_style.optString("buttons_text_font")));
        register.setPadding(getResources().getDimensionPixelOffset(R.dimen.default_margin), getResources().getDimensionPixelOffset(R.dimen.default_margin) + getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny), getResources().getDimensionPixelOffset(R.dimen.default_margin), getResources().getDimensionPixelOffset(R.dimen.default_margin) + getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny));
        register.setOnClickListener(registerClickListener);

        ((LinearLayout)view.findViewById(R.id.register_container)).addView(register);

        // Hiding progress dialog.
        hideProgressDialog();
    }

    /**
     * Creates a full-width, single-line, borderless field. imeOptions chooses the keyboard action
     * key (NEXT or DONE), and inputType chooses the keyboard and masking; for example,
     * TYPE_TEXT_VARIATION_PASSWORD hides the characters.
     */
    private EditText buildFormEditText(String hint, int imeOptions, int inputType){

        EditText edittext = new EditText(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        edittext.setLayoutParams(params);
        edittext.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // The transparent background removes the field's own underline, so the separators alone
        // mark the row boundaries.
        edittext.setBackgroundColor(0x00000000);
        edittext.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        edittext.setMaxLines(1);
        edittext.setSingleLine(true);
        edittext.setImeOptions(imeOptions);
        edittext.setInputType(inputType);
        edittext.setHint(hint);
        edittext.setTextColor(ColorParser.parseColor(tcpos_ui_style.optString("edit_texts_color")));
        edittext.setHintTextColor(ColorParser.parseColor(tcpos_ui_style.optString("edit_texts_hint_color")));
        // Horizontal padding is default_margin; vertical padding is default_margin plus
        // default_margin_tiny, the same padding the selection views and checkboxes use, so rows
        // line up.
        edittext.setPadding(getResources().getDimensionPixelOffset(R.dimen.default_margin), getResources().getDimensionPixelOffset(R.dimen.default_margin) + getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny), getResources().getDimensionPixelOffset(R.dimen.default_margin), getResources().getDimensionPixelOffset(R.dimen.default_margin) + getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny));
        edittext.setTypeface(FontManager.getInstance(this).getFont(tcpos_ui_style.optString("edit_texts_font")));

        return edittext;
    }

    /**
     * Row holding a label and a value or checkbox. Its horizontal padding matches the form fields,
     * and its children supply the vertical padding.
     */
    private LinearLayout buildHorizontalContainer(){

        // Instantiating.
        LinearLayout container = new LinearLayout(this);

        // Setting params.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(params);

        // Setting orientation.
        container.setOrientation(LinearLayout.HORIZONTAL);

        // Setting padding.
        container.setPadding(getResources().getDimensionPixelOffset(R.dimen.default_margin),
                0,
                getResources().getDimensionPixelOffset(R.dimen.default_margin),
                0);

        // returning.
        return container;
    }

    /**
     * Width 0 with weight 1 makes the label take the width left over by its siblings. It wraps to
     * up to five lines so long texts such as the terms fit beside a checkbox.
     */
    private TextView buildGenericLeftTextView(String _content){
        TextView textview = new TextView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        textview.setLayoutParams(params);
        textview.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textview.setMaxLines(5);
        textview.setSingleLine(false);
        textview.setText(_content);
        textview.setTextColor(0xFF000000);
        textview.setTypeface(FontManager.getInstance(this).getFont(tcpos_ui_style.optString("labels_text_font")));
        // Right padding keeps the label text off the checkbox or value next to it.
        textview.setPadding(0, getResources().getDimensionPixelOffset(R.dimen.default_margin) + getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny), getResources().getDimensionPixelOffset(R.dimen.default_margin), getResources().getDimensionPixelOffset(R.dimen.default_margin) + getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny));
        return textview;
    }

    /**
     * The checkbox wraps its content, so the weighted label beside it receives the rest of the
     * row.
     */
    private CheckBox buildSelectionCheckBox(boolean selected){
        // Instantiating.
        CheckBox checkbox = new CheckBox(this);

        // Setting params.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        checkbox.setLayoutParams(params);

        // Setting checked state.
        checkbox.setChecked(selected);

        // Fixing margins
        checkbox.setPadding(0,
                getResources().getDimensionPixelOffset(R.dimen.default_margin) + getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny),
                0,
                getResources().getDimensionPixelOffset(R.dimen.default_margin) + getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny));

        // returning.
        return checkbox;
    }

    /**
     * Right-aligned single-line value. It is also weighted 1, so in the sex and role rows the
     * label and the value each take half the row.
     */
    private TextView buildSelectionTextView(String _content){

        // Instantiating.
        TextView textview = new TextView(this);

        // Setting layout params.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        textview.setLayoutParams(params);

        // Setting text gravity.
        textview.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

        // Setting ui properties.
        textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textview.setMaxLines(1);
        textview.setSingleLine(true);
        textview.setText(_content);
        textview.setTextColor(0xFF000000);
        textview.setTypeface(FontManager.getInstance(this).getFont(tcpos_ui_style.optString("labels_text_font")));

        // Fixing margins.
        textview.setPadding(0,
                getResources().getDimensionPixelOffset(R.dimen.default_margin) + getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny),
                0,
                getResources().getDimensionPixelOffset(R.dimen.default_margin) + getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny));


        // returning.
        return textview;
    }

    /**
     * Divider height comes from screen density. applyMargin true gives about 1dp, inset by
     * default_margin on each side; false gives about 2dp at full width. At density 2.0 that is 2
     * px or 4 px, and the int cast drops any fraction.
     */
    private View buildSeparator(boolean applyMargin){

        // instantiating.
        View separator = new View(this);

        // building params.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) ((applyMargin) ? getResources().getDisplayMetrics().density : (getResources().getDisplayMetrics().density * 2)));

        // Both side margins follow applyMargin, so only the thick divider touches the screen
        // edges.
        params.leftMargin = (applyMargin) ? getResources().getDimensionPixelOffset(R.dimen.default_margin) : 0;
        params.rightMargin = (applyMargin) ? getResources().getDimensionPixelOffset(R.dimen.default_margin) : 0;

        // applying params.
        separator.setLayoutParams(params);

        // setting separator color.
        separator.setBackgroundColor(0xFFEFEFEF);

        // returning.
        return separator;
    }

    /**
     * Role picker. A pick writes the item text into roleSelection, and that text is sent as the
     * role parameter exactly as shown. Cancel leaves both the text and selectedIndex unchanged.
     */
    private void showRoleChoice(){

        final CharSequence[] items = {
                "Cliente",
                "Ristoratore",
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Tipo utente").setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                roleSelection.setText(items[i].toString());
                selectedIndex = i;
                dialog.dismiss();
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        }).show();
    }

    private void showSexChoice(){

        // Stays 0 when the label shows the placeholder or any text other than the two choices, so
        // the first item is highlighted.
        int selection = 0;
        final String maleChoice = getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_sex_m"));
        final String femaleChoice = getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_sex_f"));
        final CharSequence[] items = {
                maleChoice,
                femaleChoice,
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The preselection is recovered by comparing the current label with the localized male and
        // female strings, since no index is stored.
        if(sexSelection.getText().toString().equalsIgnoreCase(maleChoice)){
            selection = 0;
        }else if(sexSelection.getText().toString().equalsIgnoreCase(femaleChoice)){
            selection = 1;
        }

        builder.setTitle(getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_sex"))).setSingleChoiceItems(items, selection, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                // Only the text is stored. The register listener maps it back to M or F by
                // comparing against the same resource strings.
                sexSelection.setText(items[i].toString());
                dialog.dismiss();
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Show an alert dialog with custom text.
     *
     * @param   title               the title of the dialog.
     * @param   message             the message to show.
     *
     */
    private void showAlertWithText(String title, String message){
        // Instantating Dialog builder.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Setting the title.
        if (title != null) builder.setTitle(title);

        // Setting message.
        if (message != null) builder.setMessage(message);

        // Adding ok button.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // Used for every validation warning and server error; the OK button only closes the
        // dialog.
        builder.show();
    }

    /**
     * First checks the shape with the pattern, then the calendar limits the pattern cannot
     * express: no 31st in months 4, 6, 9 and 11, and no day past 29 in February. February allows
     * the 29th only when the year is divisible by 4. Examples: "31/04/2000" is false, "29/02/2012"
     * is true, "29/02/2013" is false, and "1/1/1899" fails the pattern.
     */
    private boolean isDateValid(String date)
    {
        matcher = pattern.matcher(date);

        if(matcher.matches())
        {
            // reset and then find run the pattern again from the start, and the groups are read
            // from that match.
            matcher.reset();

            if(matcher.find())
            {
                String day = matcher.group(1);
                String month = matcher.group(2);
                int year = Integer.parseInt(matcher.group(3));

                // Single-digit and two-digit month forms are both listed because the pattern
                // allows the leading zero to be left out.
                if (day.equals("31") &&
                        (month.equals("4") || month .equals("6") || month.equals("9") ||
                                month.equals("11") || month.equals("04") || month .equals("06") ||
                                month.equals("09")))
                {
                    return false; // only 1,3,5,7,8,10,12 has 31 days
                }

                else if (month.equals("2") || month.equals("02"))
                {
                    //leap year
                    if (year % 4 == 0)
                    {
                        return !(day.equals("30") || day.equals("31"));
                    }
                    else
                    {
                        return !(day.equals("29") || day.equals("30") || day.equals("31"));
                    }
                }

                else
                {
                    return true;
                }
            }

            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * Uses the root view's window token, so the keyboard closes before the progress dialog covers
     * the form.
     */
    private void hideSoftKeyboard(){

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // getSystemService is cast straight to InputMethodManager; the flag value 0 asks for no
        // special hiding behaviour.
        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);

    }

    // Clicks.
    private View.OnClickListener roleChoiceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showRoleChoice();
        }
    };

    // Clicks.
    private View.OnClickListener sexChoiceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showSexChoice();
        }
    };

    /**
     * Style values are resource names, not display text. Each one is resolved to a string resource
     * id in this package and returned in the current locale. The name must exist: getIdentifier
     * returns 0 otherwise, and getString then throws Resources.NotFoundException.
     */
    private String getStringFromJSONStyle(String _key){
       return getResources().getString(getResources().getIdentifier(_key, "string", getPackageName()));
    }

    /**
     * Converts dd/MM/yyyy to yyyy-MM-dd for the bdate parameter; for example, "05/03/1990" becomes
     * "1990-03-05". If parsing fails, the stack trace is printed and "" is returned.
     */
    private String formatDate(String input){

        String formattedDate = "";

        SimpleDateFormat inFormat = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd");

        try{

            formattedDate =outFormat.format(inFormat.parse(input));

        }catch(ParseException e){
            e.printStackTrace();
        }

        return formattedDate;

    }

    // Clicks
    private View.OnClickListener registerClickListener = new View.OnClickListener() {
        // Runs the checks in a fixed order, and the first one that fails shows a single warning
        // and stops, so each tap reports one problem. Only when every check passes are the
        // parameters built and the request started.
        @Override
        public void onClick(View v) {

            // STEP I.
            if(nameEditText.getEditableText().length() == 0) {
                showAlertWithText(getResources().getString(R.string.warning), getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_missing_name")));
            }

            // STEP I.b.
            else if(surnameEditText.getEditableText().length() == 0) {
                showAlertWithText(getResources().getString(R.string.warning), getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_missing_surname")));
            }

            // STEP II.
            else if(sexSelection.getText().toString().equalsIgnoreCase(getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_sex_select")))){
                // Sex counts as missing while the row still shows the form_key_sex_select
                // placeholder text.
                showAlertWithText(getResources().getString(R.string.warning), getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_missing_sex_select")));
            }
            // STEP III.
            else if (dateOfBirthEditText.getEditableText().length() == 0) {
                showAlertWithText(getResources().getString(R.string.warning), getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_missing_date_of_birth")));
            }
            else if(!isDateValid(dateOfBirthEditText.getEditableText().toString())){
                // Reached only for a non-empty date. The watcher's mask such as "15/0M/YYYY" fails
                // the pattern and shows this warning.
                showAlertWithText(getResources().getString(R.string.warning), getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_not_valid_date_of_birth")));
            }

            // STEP IV.
            else if (telephoneEditText.getEditableText().length() == 0) {
                showAlertWithText(getResources().getString(R.string.warning), getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_missing_telephone")));
            }

            // STEP V.
            else if (cityEditText.getEditableText().length() == 0) {
                showAlertWithText(getResources().getString(R.string.warning), "Inserisci la citt\u00e0");
            }

            // STEP D
            else if(roleSelection.getText().toString().equalsIgnoreCase(getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_sex_select")))){
                // The role row starts with the sex placeholder, so matching it means no role has
                // been picked from the dialog yet.
                showAlertWithText(getResources().getString(R.string.warning), "Selezionare un tipo");
            }

            // STEP VI.
            else if (emailEditText.getEditableText().length() == 0) {
                showAlertWithText(getResources().getString(R.string.warning), getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_missing_email")));
            }
            else if(!EmailUtils.isValidAddress(emailEditText.getEditableText().toString())){
                // Emptiness is checked first so that an empty address gets the missing-email
                // message rather than the invalid one.
                showAlertWithText(getResources().getString(R.string.warning), getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_not_valid_email")));
            }

            // STEP VII.
            else if (passwordEditText.getEditableText().length() == 0) {
                showAlertWithText(getResources().getString(R.string.warning), getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_missing_password1")));
            }

            // STEP VIII.
            else if (confirmPasswordEditText.getEditableText().length() == 0) {
                showAlertWithText(getResources().getString(R.string.warning), getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_missing_password2")));
            }

            // STEP IX.
            else if(!passwordEditText.getEditableText().toString().equals(confirmPasswordEditText.getEditableText().toString())){
                // The two passwords must be exactly equal, including case; length and content are
                // not checked otherwise.
                showAlertWithText(getResources().getString(R.string.warning), getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_error_passwords")));
            }

            // STEP LAST (TERMS AND CONDITIONS)
            else if(!termsCheckBox.isChecked()){
                // The warning reuses the terms label text as its message.
                showAlertWithText(getResources().getString(R.string.warning), getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_terms")));
            }

            else {

                // hiding the keyboard.
                hideSoftKeyboard();

                // Show progress dialog
                showProgressDialogWithArgs(getResources().getString(R.string.data_sending_text), getResources().getString(R.string.login_progress_text));

                // All fields has been filled.
                Logger.onChannel(Channel.DEBUG, "# ALL FIELDS ARE VALID. PROCEEDING WITH REGISTRATION.");

                // A request still running from an earlier tap is cancelled with interruption
                // before a new one replaces it.
                if (registrationRequest != null && registrationRequest.getStatus() == AsyncTask.Status.RUNNING) {
                    registrationRequest.cancel(true);
                }

                // Building Parameters.
                ArrayList<NameValuePair> registrationParams = new ArrayList<>();

                // Text fields are sent exactly as typed, without trimming.
                registrationParams.add(new BasicNameValuePair("name", nameEditText.getEditableText().toString()));
                registrationParams.add(new BasicNameValuePair("surname", surnameEditText.getEditableText().toString()));
                registrationParams.add(new BasicNameValuePair("city", cityEditText.getEditableText().toString()));

                String sex = sexSelection.getText().toString();
                // "U" is kept when the label matches neither localized choice. Validation already
                // rejects the placeholder, so a normal submission sends M or F.
                String finalSex = "U";

                if (sex.equalsIgnoreCase(getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_sex_m")))) {
                    finalSex = "M";
                } else if (sex.equalsIgnoreCase(getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_options").optString("form_key_sex_f")))) {
                    finalSex = "F";
                }

                // The same sex code is sent under two parameter names.
                registrationParams.add(new BasicNameValuePair("sex_option", finalSex));
                registrationParams.add(new BasicNameValuePair("sex", finalSex));

                String role = roleSelection.getText().toString();
                // The role is sent as its displayed text, not as selectedIndex.
                registrationParams.add(new BasicNameValuePair("role", role));
                registrationParams.add(new BasicNameValuePair("tax_number", taxEditText.getEditableText().toString()));

                registrationParams.add(new BasicNameValuePair("usr", emailEditText.getEditableText().toString()));
                // The date has already passed isDateValid, so formatDate receives a dd/MM/yyyy
                // string here.
                registrationParams.add(new BasicNameValuePair("bdate", formatDate(dateOfBirthEditText.getEditableText().toString())));
                registrationParams.add(new BasicNameValuePair("mobile", telephoneEditText.getEditableText().toString()));
                // Both password fields are sent encoded by Md5Encoder, never as the typed text.
                registrationParams.add(new BasicNameValuePair("pwd", Md5Encoder.encode(passwordEditText.getEditableText().toString())));
                registrationParams.add(new BasicNameValuePair("pwd_confirm", Md5Encoder.encode(confirmPasswordEditText.getEditableText().toString())));
                registrationParams.add(new BasicNameValuePair("appid", getResources().getString(R.string.user_id)));
                registrationParams.add(new BasicNameValuePair("client", "mobile"));
                // Always 1 at this point, because an unchecked terms box fails validation above.
                registrationParams.add(new BasicNameValuePair("terms_condition", "" + ((termsCheckBox.isChecked()) ? 1 : 0)));
                // 1 only when the row is visible and the box is checked. A hidden row gives 0 even
                // though its checkbox starts checked.
                registrationParams.add(new BasicNameValuePair("newsletter", "" + ((communicationsContainer.getVisibility() == View.VISIBLE && communicationsCheckBox.isChecked()) ? 1 : 0)));
                registrationParams.add(new BasicNameValuePair("profiling", "" + ((promotionsContainer.getVisibility() == View.VISIBLE && promotionsCheckBox.isChecked()) ? 1 : 0)));
                registrationParams.add(new BasicNameValuePair("request_type", "system_register"));
                // Sends the language code of the locale that LocaleUtils reports for this
                // activity.
                registrationParams.add(new BasicNameValuePair("ccode", LocaleUtils.getInstance().getLocale(RegistrationViewActivityNew.this).getLanguage()));

                // Calling registration.
                registrationRequest = new RegistrationRequest(RegistrationViewActivityNew.this, registrationParams);
                // The thread-pool executor lets the task run without queuing behind other
                // AsyncTasks on the default serial executor.
                registrationRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        }
    };

    /**
     * Background half of registration. doInBackground performs the HTTP POST, and the response
     * arrives through the OnDownloadListener callbacks, which show the outcome; onPostExecute does
     * nothing. As a non-static inner class, it calls the activity's methods and reads the form
     * fields directly.
     */
    class RegistrationRequest extends AsyncTask<Void, Void, Void> implements HttpBackgroundThread.OnDownloadListener {

        private RegistrationViewActivityNew          activity            = null;
        private ArrayList<NameValuePair>    params              = null;
        private HttpBackgroundThread        httpBackgroundThread= null;

        private String url;

        /**
         * Keeps the activity and parameters until doInBackground builds the HTTP call with them.
         */
        public RegistrationRequest(RegistrationViewActivityNew _activity, ArrayList<NameValuePair> _params) {
            activity    = _activity;
            params      = _params;
        }

        // Functions.
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Building url and params.
            url = "https://api.registration-service.example/auth/doregister.php?";

            // A null list is replaced with an empty one, so both the logging loop and the POST
            // work on a list.
            if (params == null) {
                params = new ArrayList<>();
            }

            // Parameter names starting with pwd are masked in the log, which covers both pwd and
            // pwd_confirm.
            for (NameValuePair nvp : params) {
                // Password hashes are not written to the log.
                Logger.onChannel(Channel.DEBUG, "# PARAM : " + nvp.getName() + "=" + (nvp.getName().startsWith("pwd") ? "***" : nvp.getValue()));
            }

            Logger.onChannel(Channel.DEBUG, "# FINAL URL TO CALL IS : " + url);

            // Show progress dialog
            showProgressDialogWithArgs(getResources().getString(R.string.data_sending_text), getResources().getString(R.string.login_progress_text));
        }


        @Override
        protected Void doInBackground(Void... voids) {

            // Building arguments.
            httpBackgroundThread = new HttpBackgroundThread(activity, url, this);
            // The request is configured as a POST of params that expects a JSON reply. Its own
            // dialog is disabled because the activity already shows a progress dialog.
            httpBackgroundThread.setTag("POST");
            httpBackgroundThread.setReq_mode("POST");
            httpBackgroundThread.setResp_type(HttpBackgroundThread.RESP_TYPE_JSON);
            httpBackgroundThread.setShowDialog(false);
            httpBackgroundThread.setPostParams(params);
            // run() is called directly, so the request executes on this AsyncTask worker thread
            // rather than on a new thread.
            httpBackgroundThread.run();

            return null;
        }

        /**
         * Left empty because success and failure are both handled in the listener callbacks below.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);


        }

        /**
         * Only logs, since this request asks for a JSON response.
         */
        @Override
        public void onImageDownloadComplete(ResponseObject _response, int _width, int _height, Class<?> _receiver, String _tag, String _value) {
            Logger.onChannel(Channel.DEBUG, "# CALLBACK ! onImageDownloadComplete");
        }

        /**
         * Reads the body and treats a missing code, or the code "200", as success. Any other code
         * selects the 504, 506 or generic message, and a body that cannot be parsed shows
         * registration_failed. Each dialog is posted to the main looper, so it is built on the UI
         * thread whichever thread delivers this callback.
         */
        @Override
        public void onJSONDownloadListener(ResponseObject _jsonWIS, Class<?> _receiver, String _tag, String _value) {
            Logger.onChannel(Channel.DEBUG, "# CALLBACK ! onJSONDownloadListener");
            // Without a stream no dialog is shown; only the progress dialog is hidden at the end.
            if (_jsonWIS.getInputStream() != null) {

                // Creating the object.
                String jsonString = null;
                try {
                    // If reading fails, jsonString stays null and is logged as null.
                    jsonString = Utils.inputStreamToString(_jsonWIS.getInputStream());
                }catch(Exception e){
                    e.printStackTrace();
                }

                // Registration responded !
                Logger.onChannel(Channel.DEBUG, "# USER REGISTRATION RESPONSE : " + jsonString);

                try{
                    // The code key is optional: its absence counts as success, just like "200".
                    JSONObject jsonObject = new JSONObject(jsonString);

                    // Checking if there is an error.
                    if(jsonObject.has("code") && !jsonObject.optString("code").equalsIgnoreCase("200")){

                        // The code is compared as text, case-insensitively. 504 and 506 get their
                        // own messages, and any other value gets the generic one.
                        final String errorCode = jsonObject.optString("code");

                        final String message;
                        // Building localized error message.
                        if(errorCode.equalsIgnoreCase("504") ){
                            message = getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_error_504"));
                        }else if(errorCode.equalsIgnoreCase("506") ){
                            message = getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_error_506"));
                        }else{
                            message = getStringFromJSONStyle(tcpos_ui_style.optJSONObject("reg_form_errors").optString("registration_error_generic"));
                        }

                        // Creating alert ?
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {

                                showAlertWithText(getResources().getString(R.string.error), message);
                            }
                        });

                    }
                    // All looks fine.
                    else{

                        // Creating alert ?
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {

                                AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationViewActivityNew.this);

                                builder.setMessage(getResources().getString(R.string.registration_ok));

                                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    // Clicks.
                                    public void onClick(DialogInterface dialog, int id) {

                                        // Closes the success dialog before the result is set, so
                                        // the activity finishes with no dialog left open.
                                        dialog.cancel();

                                        // Preparing intent for activity result.
                                        Intent returnIntent = new Intent();

                                        // Setting parameters.
                                        Utils.copyBundleValue("usr", emailEditText.getEditableText().toString(), returnIntent);
                                        // The result carries the email and the password exactly as
                                        // typed, not the encoded value sent to the server.
                                        Utils.copyBundleValue("pwd", passwordEditText.getEditableText().toString(), returnIntent);

                                        // Setting result and finishing.
                                        setResult(RESULT_OK, returnIntent);
                                        // Finishing happens only after the user acknowledges the
                                        // success dialog; until then the form stays visible.
                                        finish();
                                    }
                                });

                                builder.show();
                            }
                        });

                    }
                }catch(Exception parseException){
                    // Covers JSON parsing and anything thrown while building the messages; every
                    // such case shows the same registration_failed alert.
                    parseException.printStackTrace();

                    // Creating alert ?
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            showAlertWithText(getResources().getString(R.string.error), getResources().getString(R.string.registration_failed));
                            
                        }
                    });

                }

            }

            // Hiding progress dialog.
            hideProgressDialog();
        }

        /**
         * Failure path: hides the progress dialog and posts the generic registration_failed alert.
         * No retry is made, and the form keeps its contents for another attempt.
         */
        @Override
        public void onError(ResponseObject _jsonWIS, Class<?> _receiver, String _tag) {

            // Hiding progress dialog.
            hideProgressDialog();

            // generating alert dialog.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showAlertWithText(getResources().getString(R.string.error), getResources().getString(R.string.registration_failed));
                }
            });

        }

    };
}

/*
 * Builds a dialog entirely in code that collects an email address, a message and a consent tick,
 * and sends them through the central processor that SspManager provides. onCreate dims the window,
 * then initStyles prepares the drawables, the domain list and the app id, and then initLayout
 * builds the title bar and content and calls resetForm. That order matters because the builders
 * read the drawables and resetForm reads views the builders assign. The address is split into a
 * typed local part and a domain that the DomainListDialog picker writes into a field it unlocks
 * only for its last option. Submit is enabled only while the consent box is selected; it validates
 * the fields, shows a loading overlay and lets the send callback hide it, toast the outcome and
 * dismiss on success.
 */
package com.taltarel.global.ssp.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltarel.global.ssp.common.SspManager;
import com.taltarel.global.ssp.common.network.CentralProcessor;
import com.taltarel.global.ssp.common.network.CentralProcessorCallback;
import com.taltarel.global.ssp.common.util.DensityUtil;
import com.taltarel.global.ssp.common.util.StringUtils;
import com.onestorecorp.sdk.ads.R;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Keeps every view it builds in fields so that submit, resetForm and the picker callback can reach
 * them later; none of them exist until onCreate has run.
 */
public class EmailDialog extends Dialog {
    /**
     * Used to construct every view, to start the detail link activity and to show toasts,
     * including from the send callback.
     */
    private Context context;
    /**
     * Passed on to DomainListDialog so the picker opens with the same theme as this dialog.
     */
    private int themeId;
    /**
     * Sent as the id in sendEmail; initStyles replaces a null or empty value with SspManager's
     * user id.
     */
    private String appId;
    private CheckableView agreeCheckBox;
    /**
     * At most one picker is kept; showDomainPicker dismisses a showing one before it creates the
     * next.
     */
    private Dialog domainPickerDialog;
    private TextView submitButton;
    private GradientDrawable messageBoxBackground;
    private StateListDrawable submitButtonBackground;
    private ColorStateList submitButtonTextColors;
    private GradientDrawable domainFieldBackground;
    private EditText messageInput;
    /**
     * When true, line breaks are removed from the guide text, and the flag is also handed to the
     * picker.
     */
    private boolean stripNewlines;
    private TextView agreementText;
    /**
     * Filled in initStyles with four entries; the entry at index size() - 1 is the one the picker
     * callback treats as typing a custom domain.
     */
    private ArrayList<String> domainOptions;
    /**
     * Index of the current picker choice, passed to each new picker; it starts at 0, matching the
     * domainOption1 text that domainInput is given when built.
     */
    private int selectedDomainIndex = 0;
    private boolean fullScreen;
    private EditText domainInput;
    private GradientDrawable domainSelectorBackground;
    private EditText localPartInput;
    private LinearLayout rootLayout;
    private TextView noticeText;
    private LinearLayout emailRow;
    /**
     * Overlay holding a progress bar, stacked above the scroll view in the same FrameLayout;
     * showLoading and hideLoading toggle it around a send.
     */
    private LinearLayout loadingLayout;
    private GradientDrawable boxBackground;
    private LinearLayout agreeRow;
    private TextView messageHintText;
    private LinearLayout formLayout;
    private GradientDrawable noticeBoxBackground;
    private GradientDrawable strokeBackground;

    /**
     * Only stores the arguments; no view is built until onCreate, so showLoading or hideLoading
     * called earlier hits a null loadingLayout, and that exception is caught and printed.
     */
    public EmailDialog(Context context, int theme, boolean stripNewlines, boolean fullScreen, String appId) {
        super(context, theme);
        this.context = context;
        themeId = theme;
        this.stripNewlines = stripNewlines;
        this.fullScreen = fullScreen;
        this.appId = appId;
    }

    /**
     * GONE here, while resetForm uses INVISIBLE; inside the FrameLayout both leave the form layout
     * unchanged, because the overlay sits on top rather than beside it.
     */
    private void hideLoading() {
        try {
            this.loadingLayout.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A disabled EditText still takes taps while it is clickable, so the field's enabled, clickable
     * and long-clickable states move together. While it is locked, taps reach domainBox.
     */
    private void setDomainInputEditable(boolean editable) {
        domainInput.setEnabled(editable);
        domainInput.setClickable(editable);
        domainInput.setLongClickable(editable);
    }

    private boolean isValidEmail(String email) {
        return Pattern.compile("^[_a-zA-Z0-9-\\.]+@[\\.a-zA-Z0-9-]+\\.[a-zA-Z]+$").matcher(email).matches();
    }

    /**
     * The title bar is added before the content, so it stays above it in the vertical root.
     * setContentView comes before resetForm, and resetForm depends on the fields buildContentView
     * assigns, so it must follow both builders.
     */
    private void initLayout() {
        rootLayout = new LinearLayout(context);
        rootLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.addView(buildTitleBar());
        rootLayout.addView(buildContentView());
        setContentView(rootLayout);
        resetForm();
    }

    private void initStyles() {

        // FLAG_FULLSCREEN hides the status bar while this dialog's window is in front.
        if (fullScreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Giving a GradientDrawable the same start and end colour yields a solid fill; every
        // background below uses this pattern.
        noticeBoxBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFFF1F3F5, 0xFFF1F3F5});
        noticeBoxBackground.setShape(GradientDrawable.RECTANGLE);
        noticeBoxBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        noticeBoxBackground.setStroke(DensityUtil.dpToPx(context, 1), 0xFFDEE2E6);
        boxBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.WHITE, Color.WHITE});
        boxBackground.setShape(GradientDrawable.RECTANGLE);
        boxBackground.setCornerRadius(DensityUtil.dpToPx(context, 0));
        boxBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        // The stroke width of 1 here and in the other field backgrounds is raw pixels, whereas the
        // notice box above converts 1dp through DensityUtil.
        boxBackground.setStroke(1, 0xFF363F4B);
        strokeBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.WHITE, Color.WHITE});
        strokeBackground.setShape(GradientDrawable.RECTANGLE);
        strokeBackground.setCornerRadius(DensityUtil.dpToPx(context, 0));
        strokeBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        strokeBackground.setStroke(1, 0xFFDEE2E6);
        domainFieldBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.WHITE, Color.WHITE});
        domainFieldBackground.setShape(GradientDrawable.RECTANGLE);
        domainFieldBackground.setCornerRadius(DensityUtil.dpToPx(context, 0));
        domainFieldBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        domainFieldBackground.setStroke(1, 0xFFDEE2E6);
        domainSelectorBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.WHITE, Color.WHITE});
        domainSelectorBackground.setShape(GradientDrawable.RECTANGLE);
        domainSelectorBackground.setCornerRadius(DensityUtil.dpToPx(context, 0));
        domainSelectorBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        domainSelectorBackground.setStroke(1, 0xFFDEE2E6);
        messageBoxBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.WHITE, Color.WHITE});
        messageBoxBackground.setShape(GradientDrawable.RECTANGLE);
        messageBoxBackground.setCornerRadius(DensityUtil.dpToPx(context, 0));
        messageBoxBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        messageBoxBackground.setStroke(1, 0xFFDEE2E6);
        // Resets the selection and rebuilds the option list each time initStyles runs, so a second
        // onCreate does not append duplicate entries.
        selectedDomainIndex = 0;
        domainOptions = new ArrayList<>();
        domainOptions.add(EmailDialogText.domainOption1);
        domainOptions.add(EmailDialogText.domainOption2);
        domainOptions.add(EmailDialogText.domainOption3);
        // This entry must stay last, because the picker callback decides on direct input by
        // comparing the position with size() - 1.
        domainOptions.add(EmailDialogText.directInputText);
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF1DB7FF, 0xFF1DB7FF});
        bg.setShape(GradientDrawable.RECTANGLE);
        // The 18dp radius is half of the submit button's 36dp height, which rounds its ends fully
        // into a pill.
        bg.setCornerRadius(DensityUtil.dpToPx(context, 18));
        bg.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        GradientDrawable bgPressed = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF1DB7FF, 0xFF1DB7FF});
        bgPressed.setShape(GradientDrawable.RECTANGLE);
        // An alpha of 204 out of 255 draws the pressed fill at about 80 percent opacity; the
        // disabled fill below uses 127, about 50 percent.
        bgPressed.setAlpha(204);
        bgPressed.setCornerRadius(DensityUtil.dpToPx(context, 18));
        bgPressed.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        GradientDrawable bgDisabled = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF272558, 0xFF272558});
        bgDisabled.setAlpha(127);
        bgDisabled.setShape(GradientDrawable.RECTANGLE);
        bgDisabled.setCornerRadius(DensityUtil.dpToPx(context, 18));
        bgDisabled.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        // A StateListDrawable uses the first entry whose states match, so pressed is checked
        // first, then not-enabled, and the wildcard added last serves as the fallback; added
        // earlier, the wildcard would always win.
        this.submitButtonBackground = new StateListDrawable();
        this.submitButtonBackground.addState(new int[]{android.R.attr.state_pressed}, bgPressed);
        this.submitButtonBackground.addState(new int[]{-android.R.attr.state_enabled}, bgDisabled);
        this.submitButtonBackground.addState(StateSet.WILD_CARD, bg);
        // Also first-match: white when pressed, #80ffffff (white at about half alpha) when
        // disabled, and white for any other state through the empty state array.
        submitButtonTextColors = new ColorStateList(new int[][]{{android.R.attr.state_pressed},
                {-android.R.attr.state_enabled},
                new int[0]},
                new int[]{Color.parseColor("#ffffff"), Color.parseColor("#80ffffff"), Color.parseColor("#ffffff")});
        // Falls back to the SDK's user id only when no app id was passed in; if SspManager throws,
        // the exception is dropped and appId keeps the value from the constructor.
        try {
            if (appId == null || appId.length() == 0) {
                appId = SspManager.getInstance().getUserId();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Returns a FrameLayout holding the scrolling form with the loading overlay above it, and
     * assigns the view fields that submit, resetForm and the picker callback use.
     */
    private FrameLayout buildContentView() {
        FrameLayout root = new FrameLayout(context);
        root.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        ScrollView scroll = new ScrollView(context);
        scroll.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Stretches the content to at least the viewport's height, so the white background fills
        // the screen even when the form is shorter.
        scroll.setFillViewport(true);
        LinearLayout content = new LinearLayout(context);
        content.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        content.setFocusable(true);
        content.setFocusableInTouchMode(true);
        content.setPadding(DensityUtil.dpToPx(context, 8), DensityUtil.dpToPx(context, 8), DensityUtil.dpToPx(context, 8), 0);
        TextView title = new TextView(context);
        title.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        title.setGravity(Gravity.LEFT);
        title.setIncludeFontPadding(false);
        StringUtils.applyTextStyle(title, EmailDialogText.headerText, 13, Color.parseColor("#181818"), null, 0, 1, TextUtils.TruncateAt.END, true);
        content.addView(title);
        // A FrameLayout stacks its children, so noticeLink, pinned to the bottom right, is drawn
        // over the last line of the three-line notice rather than below it.
        FrameLayout noticeWrap = new FrameLayout(context);
        LayoutParams wrapParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        wrapParams.topMargin = DensityUtil.dpToPx(context, 12);
        wrapParams.bottomMargin = DensityUtil.dpToPx(context, 8);
        noticeWrap.setLayoutParams(wrapParams);
        noticeWrap.setBackgroundDrawable(noticeBoxBackground);
        noticeWrap.setPadding(DensityUtil.dpToPx(context, 10), DensityUtil.dpToPx(context, 10), DensityUtil.dpToPx(context, 10), DensityUtil.dpToPx(context, 10));
        TextView noticeBox = new TextView(context);
        FrameLayout.LayoutParams noticeBoxParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        noticeBox.setLayoutParams(noticeBoxParams);
        noticeBox.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        StringUtils.applyTextStyle(noticeBox, EmailDialogText.noticeLine1 + "\n" + EmailDialogText.noticeLine2 + "\n" + EmailDialogText.noticeLine3, 11, Color.parseColor("#919191"), null, 0, 0, TextUtils.TruncateAt.END, false);
        noticeWrap.addView(noticeBox);
        TextView noticeLink = new TextView(context);
        FrameLayout.LayoutParams noticeLinkParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        noticeLinkParams.gravity = Gravity.BOTTOM;
        noticeLink.setLayoutParams(noticeLinkParams);
        noticeLink.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
        StringUtils.applyTextStyle(noticeLink, "...<u>" + EmailDialogText.moreText + "</u>", 11, Color.parseColor("#919191"), null, 0, 0, TextUtils.TruncateAt.END, false);
        noticeWrap.addView(noticeLink);
        noticeLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // If no installed app handles ACTION_VIEW for this URI, startActivity throws
                    // ActivityNotFoundException, which the catch prints.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(EmailDialogText.detailUrl));
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        content.addView(noticeWrap);
        formLayout = new LinearLayout(context);
        LayoutParams formLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        formLayout.setLayoutParams(formLayoutParams);
        formLayout.setOrientation(LinearLayout.VERTICAL);
        noticeText = new TextView(context);
        LayoutParams noticeTextParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        noticeTextParams.bottomMargin = DensityUtil.dpToPx(context, 5);
        noticeText.setLayoutParams(noticeTextParams);
        noticeText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        noticeText.setLineSpacing(DensityUtil.dpToPx(context, 6), 1.0f);
        noticeText.setIncludeFontPadding(false);
        String noticeContent = EmailDialogText.emailGuideText;
        // replaceAll joins the guide's lines into one run of text and leaves the TextView to wrap
        // it.
        if (stripNewlines) {
            noticeContent = noticeContent.replaceAll("\n", "");
        }
        StringUtils.applyTextStyle(noticeText, noticeContent, 13, Color.parseColor("#181818"), null, 0, 0, TextUtils.TruncateAt.END, true);
        formLayout.addView(noticeText);
        emailRow = new LinearLayout(context);
        // The row is 40dp tall: the local part has width 0 and weight 1, so it takes what the
        // fixed 22dp "@" and the 140dp domain box leave. On a 360dp-wide window, minus 8dp content
        // padding on each side, that is 344 - 22 - 140 = 182dp.
        LayoutParams emailRowParams = new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(context, 40));
        emailRowParams.bottomMargin = DensityUtil.dpToPx(context, 8);
        emailRow.setLayoutParams(emailRowParams);
        emailRow.setOrientation(LinearLayout.HORIZONTAL);
        localPartInput = new EditText(context);
        LayoutParams localParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
        localPartInput.setLayoutParams(localParams);
        localPartInput.setGravity(Gravity.CENTER_VERTICAL);
        StringUtils.applyTextStyle(localPartInput, "", 13, Color.parseColor("#919191"), null, 0, 1, TextUtils.TruncateAt.END, false);
        localPartInput.setHint(EmailDialogText.emailHintPrefix + EmailDialogText.emailHintSuffix);
        localPartInput.setHintTextColor(Color.parseColor("#919191"));
        localPartInput.setBackgroundDrawable(domainFieldBackground);
        localPartInput.setPadding(DensityUtil.dpToPx(context, 10), 0, 0, 0);
        emailRow.addView(localPartInput);
        TextView atText = new TextView(context);
        LayoutParams atParams = new LayoutParams(DensityUtil.dpToPx(context, 22), LayoutParams.MATCH_PARENT);
        atText.setLayoutParams(atParams);
        atText.setGravity(Gravity.CENTER);
        StringUtils.applyTextStyle(atText, "@", 13, Color.parseColor("#181818"), null, 0, 0, TextUtils.TruncateAt.END, false);
        emailRow.addView(atText);
        LinearLayout domainBox = new LinearLayout(context);
        LayoutParams domainParams = new LayoutParams(DensityUtil.dpToPx(context, 140), DensityUtil.dpToPx(context, 40));
        domainBox.setLayoutParams(domainParams);
        domainBox.setOrientation(LinearLayout.HORIZONTAL);
        domainBox.setGravity(Gravity.CENTER);
        domainBox.setBackgroundDrawable(domainSelectorBackground);
        // The box only receives this tap while domainInput is locked; once direct input unlocks
        // it, the EditText takes taps over its own area.
        domainBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EmailDialog.this.showDomainPicker();
            }
        });
        domainInput = new EditText(context);
        // 99dp for the field, plus 11dp for the icon and its 15dp margins on each side, adds up to
        // the box's 140dp width.
        LayoutParams domainInputParams = new LayoutParams(DensityUtil.dpToPx(context, 99), DensityUtil.dpToPx(context, 39));
        domainInput.setLayoutParams(domainInputParams);
        domainInput.setGravity(Gravity.CENTER_VERTICAL);
        StringUtils.applyTextStyle(domainInput, EmailDialogText.domainOption1, 13, Color.parseColor("#919191"), null, 0, 1, TextUtils.TruncateAt.END, false);
        domainInput.setHint(EmailDialogText.directInputText);
        // A fully transparent background lets domainSelectorBackground on the surrounding box show
        // through as the field's border.
        domainInput.setBackgroundColor(Color.parseColor("#00000000"));
        domainInput.setHintTextColor(Color.parseColor("#919191"));
        domainInput.setPadding(DensityUtil.dpToPx(context, 10), 0, 0, 0);
        domainBox.addView(domainInput);
        // Disabled and not clickable so a tap reaches domainBox and opens the picker. The picker
        // makes it enabled and clickable again only for direct input.
        setDomainInputEditable(false);
        ImageView selectorIcon = new ImageView(context);
        LayoutParams selectorParams = new LayoutParams(DensityUtil.dpToPx(context, 11), DensityUtil.dpToPx(context, 6));
        selectorParams.gravity = Gravity.CENTER;
        selectorParams.leftMargin = DensityUtil.dpToPx(context, 15);
        selectorParams.rightMargin = DensityUtil.dpToPx(context, 15);
        selectorIcon.setLayoutParams(selectorParams);
        selectorIcon.setImageResource(R.mipmap.igaw_ssp_dropdown_btn);
        // MULTIPLY keeps the icon's shape and tints it with the given colour.
        selectorIcon.setColorFilter(Color.parseColor("#1db7ff"), PorterDuff.Mode.MULTIPLY);
        domainBox.addView(selectorIcon);
        emailRow.addView(domainBox);
        formLayout.addView(emailRow);
        messageInput = new EditText(context);
        // This 104dp height is only temporary, because resetForm replaces these layout params with
        // a 190dp height once initLayout has run.
        LayoutParams messageParams = new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(context, 104));
        messageInput.setLayoutParams(messageParams);
        messageInput.setGravity(Gravity.LEFT);
        StringUtils.applyTextStyle(messageInput, "", 13, Color.parseColor("#919191"), null, 0, 0, TextUtils.TruncateAt.END, false);
        messageInput.setHint(EmailDialogText.messageHint);
        messageInput.setHintTextColor(Color.parseColor("#919191"));
        messageInput.setBackgroundDrawable(messageBoxBackground);
        messageInput.setPadding(DensityUtil.dpToPx(context, 10), DensityUtil.dpToPx(context, 13), 0, 0);
        formLayout.addView(messageInput);
        messageHintText = new TextView(context);
        LayoutParams hintTextParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        hintTextParams.topMargin = DensityUtil.dpToPx(context, 10);
        hintTextParams.bottomMargin = DensityUtil.dpToPx(context, 20);
        messageHintText.setIncludeFontPadding(false);
        messageHintText.setLayoutParams(hintTextParams);
        messageHintText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        StringUtils.applyTextStyle(messageHintText, EmailDialogText.messageNote, 11, Color.parseColor("#919191"), null, 0, 0, TextUtils.TruncateAt.END, false);
        formLayout.addView(messageHintText);
        agreementText = new TextView(context);
        LayoutParams agreementParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        agreementParams.bottomMargin = DensityUtil.dpToPx(context, 12);
        agreementText.setIncludeFontPadding(false);
        agreementText.setLayoutParams(agreementParams);
        agreementText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        agreementText.setLineSpacing(DensityUtil.dpToPx(context, 6), 1.0f);
        StringUtils.applyTextStyle(agreementText, EmailDialogText.agreementNotice, 13, Color.parseColor("#8c8c8c"), null, 0, 0, TextUtils.TruncateAt.END, false);
        formLayout.addView(agreementText);
        this.agreeRow = new LinearLayout(context);
        LayoutParams agreeRowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        agreeRowParams.bottomMargin = DensityUtil.dpToPx(context, 30);
        this.agreeRow.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        this.agreeRow.setLayoutParams(agreeRowParams);
        this.agreeRow.setOrientation(LinearLayout.HORIZONTAL);
        this.agreeCheckBox = new CheckableView(context);
        LayoutParams agreeBoxParams = new LayoutParams(DensityUtil.dpToPx(context, 30), DensityUtil.dpToPx(context, 30));
        this.agreeCheckBox.setLayoutParams(agreeBoxParams);
        this.agreeCheckBox.setSelected(false);
        // Each tap flips the box's selected state and mirrors it onto submitButton's enabled
        // state, so the button can be used only while consent is given.
        this.agreeCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (agreeCheckBox != null && submitButton != null) {
                    agreeCheckBox.setSelected(!agreeCheckBox.isSelected());
                    if (agreeCheckBox.isSelected()) {
                        submitButton.setEnabled(true);
                    } else {
                        submitButton.setEnabled(false);
                    }
                }
            }
        });
        TextView agreeTextView = new TextView(context);
        LayoutParams agreeTextParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
        agreeTextParams.leftMargin = DensityUtil.dpToPx(context, 12);
        agreeTextView.setLayoutParams(agreeTextParams);
        agreeTextView.setGravity(Gravity.CENTER_VERTICAL);
        StringUtils.applyTextStyle(agreeTextView, EmailDialogText.agreeLabel, 13, Color.parseColor("#000000"), null, 0, 0, TextUtils.TruncateAt.END, false);
        this.agreeRow.addView(this.agreeCheckBox);
        this.agreeRow.addView(agreeTextView);
        formLayout.addView(this.agreeRow);
        submitButton = new TextView(context);
        LayoutParams submitButtonParams = new LayoutParams(DensityUtil.dpToPx(context, 150),
                DensityUtil.dpToPx(context, 36));
        submitButtonParams.gravity = Gravity.CENTER_HORIZONTAL;
        submitButtonParams.bottomMargin = DensityUtil.dpToPx(context, 20);
        submitButton.setLayoutParams(submitButtonParams);
        submitButton.setGravity(Gravity.CENTER);
        submitButton.setBackgroundDrawable(submitButtonBackground);
        StringUtils.applyTextStyle(submitButton, EmailDialogText.submitText, 14, Color.WHITE, null, 0, 0, TextUtils.TruncateAt.END, false);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        // Starts disabled to match the unselected box, which selects bgDisabled and the half-alpha
        // text colour.
        submitButton.setEnabled(false);
        // Called after applyTextStyle so that this state list replaces the plain white that call
        // set on the button.
        submitButton.setTextColor(submitButtonTextColors);
        formLayout.addView(submitButton);
        content.addView(formLayout);
        scroll.addView(content);
        root.addView(scroll);
        // Drawn over the scroll view because it is added to the FrameLayout after it; it stays
        // visible from here until resetForm sets it INVISIBLE.
        this.loadingLayout = new LinearLayout(context);
        FrameLayout.LayoutParams loadingParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.loadingLayout.setLayoutParams(loadingParams);
        this.loadingLayout.setOrientation(LinearLayout.HORIZONTAL);
        this.loadingLayout.setGravity(Gravity.CENTER);
        ProgressBar progressView = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        progressView.setLayoutParams(new ViewGroup.LayoutParams(DensityUtil.dpToPx(context, 50), DensityUtil.dpToPx(context, 50)));
        this.loadingLayout.addView(progressView);
        root.addView(this.loadingLayout);
        return root;
    }

    /**
     * Builds a 48dp bar with a centred title and a 24dp close icon; any tap on either the icon or
     * the larger transparent area over it dismisses the dialog.
     */
    private RelativeLayout buildTitleBar() {
        RelativeLayout titleBar = new RelativeLayout(context);
        titleBar.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(context, 48)));
        titleBar.setBackgroundColor(0xFF2F3A3E);
        TextView titleText = new TextView(context);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
        titleText.setLayoutParams(titleParams);
        StringUtils.applyTextStyle(titleText, EmailDialogText.dialogTitle, 20, Color.WHITE, null, 0, 1, TextUtils.TruncateAt.END, false);
        titleText.setGravity(Gravity.CENTER);
        titleBar.addView(titleText);
        ImageView closeButton = new ImageView(context);
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(DensityUtil.dpToPx(context, 24),
                DensityUtil.dpToPx(context, 24));
        closeButton.setImageResource(R.mipmap.igaw_ssp_cs_close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EmailDialog.this.dismiss();
            }
        });
        closeParams.rightMargin = DensityUtil.dpToPx(context, 8);
        closeParams.addRule(RelativeLayout.CENTER_VERTICAL);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeButton.setLayoutParams(closeParams);
        closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
        titleBar.addView(closeButton);
        // Added after the icon, it lies above it: 42dp by 48dp at the right edge, while the icon
        // spans 8dp to 32dp from that edge, so the whole icon and its surroundings sit inside the
        // tap target.
        LinearLayout hitArea = new LinearLayout(context);
        RelativeLayout.LayoutParams hitAreaParams = new RelativeLayout.LayoutParams(DensityUtil.dpToPx(context, 42),
                DensityUtil.dpToPx(context, 48));
        hitAreaParams.addRule(RelativeLayout.CENTER_VERTICAL);
        hitAreaParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        hitArea.setLayoutParams(hitAreaParams);
        hitArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EmailDialog.this.dismiss();
            }
        });
        titleBar.addView(hitArea);
        return titleBar;
    }

    /**
     * Checks run in order and stop at the first failure: both address parts non-empty, then the
     * trimmed parts joined with "@" passing isValidEmail, then a non-empty message. Only then does
     * the loading overlay show and the send start; any exception outside the inner try ends the
     * method without a toast.
     */
    private void submit() {
        try {
            // Lengths are tested before trimming, so a local part of only spaces passes here,
            // trims to an empty string, fails the pattern and gets the invalid-address toast
            // rather than the empty-address one.
            if (!(localPartInput == null || localPartInput.getText() == null || localPartInput.getText().toString().length() <= 0) && !(domainInput == null || domainInput.getText() == null || domainInput.getText().toString().length() <= 0)) {
                String localPart = localPartInput.getText().toString().trim();
                String domain = domainInput.getText().toString().trim();
                if (isValidEmail(localPart + "@" + domain)) {
                    String mailTo = localPart + "@" + domain;
                    // Also tested without trimming, so a message of only spaces is sent as it is.
                    if (messageInput == null || messageInput.getText() == null || messageInput.getText().toString().length() <= 0) {
                        new MessageToast(context).show(EmailDialogText.emptyMessageError, Toast.LENGTH_LONG);
                        return;
                    }
                    String mailContent = messageInput.getText().toString();
                    try {
                        showLoading();
                        // The application context is passed to the send call, while the callback
                        // keeps using this dialog's context for its toasts.
                        SspManager.getInstance().getCentralProcessor().sendEmail(context.getApplicationContext(), this.appId, mailTo, mailContent, new CentralProcessorCallback() {
                            @Override
                            public void onResult(CentralProcessor.CentralResponse response, String body, String errorMessage, boolean success) {
                                try {
                                    hideLoading();
                                    if (body != null && body.length() > 0) {
                                        try {
                                            if (body.contains("Success")) {
                                                new MessageToast(context).show(EmailDialogText.sentMessage + "\n" + EmailDialogText.sentDetail, Toast.LENGTH_LONG);
                                                dismiss();
                                                return;
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                    new MessageToast(context).show(EmailDialogText.sendFailedMessage, Toast.LENGTH_LONG);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e) {
                        hideLoading();
                    }
                } else {
                    new MessageToast(context).show(EmailDialogText.invalidEmailError, Toast.LENGTH_LONG);
                }
            } else {
                new MessageToast(context).show(EmailDialogText.emptyEmailError, Toast.LENGTH_LONG);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Makes the form parts visible, hides the overlay and gives the message box a 190dp height
     * with empty, enabled text. The address fields, the domain selection and the consent box are
     * left as they are.
     */
    private void resetForm() {
        this.noticeText.setVisibility(View.VISIBLE);
        this.emailRow.setVisibility(View.VISIBLE);
        this.formLayout.setVisibility(View.VISIBLE);
        this.submitButton.setVisibility(View.VISIBLE);
        this.loadingLayout.setVisibility(View.INVISIBLE);
        // These new params carry only the width and height, replacing the 104dp params set when
        // the box was built.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(context, 190));
        this.messageInput.setLayoutParams(params);
        this.messageInput.setEnabled(true);
        this.messageInput.setText("");
    }

    /**
     * Creates a fresh DomainListDialog on each call, opened at the current selectedDomainIndex.
     * With the four built-in options, picking position 3 clears domainInput and unlocks it for
     * typing, and positions 0 to 2 write that option's text into the field.
     */
    private void showDomainPicker() {
        try {
            if (this.domainPickerDialog != null && this.domainPickerDialog.isShowing()) {
                this.domainPickerDialog.dismiss();
            }
            if (this.domainOptions != null && this.domainOptions.size() > 0) {
                this.domainPickerDialog = new DomainListDialog(context, themeId, this.domainOptions, this.selectedDomainIndex, stripNewlines, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Stored before the branch, so the next picker opens at this position,
                        // including the direct-input one.
                        selectedDomainIndex = position;
                        if (domainInput != null) {
                            // the last option lets the user type a domain
                            if (selectedDomainIndex == domainOptions.size() - 1) {
                                domainInput.setText("");
                                domainInput.setHint(EmailDialogText.directInputText);
                                setDomainInputEditable(true);
                            } else {
                                // Any other choice writes that option's text and locks the field
                                // again, so taps reach domainBox once more.
                                domainInput.setText(domainOptions.get(position));
                                setDomainInputEditable(false);
                            }
                        }
                        // Closes the picker after either branch, so one tap both selects and
                        // returns to the form.
                        domainPickerDialog.dismiss();
                    }
                });
                this.domainPickerDialog.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Public so callers outside the dialog can raise the overlay too; before onCreate the null
     * overlay's exception is caught and printed.
     */
    public void showLoading() {
        try {
            this.loadingLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Window attributes are set before initStyles, which may add the fullscreen flag, and
     * initStyles must run before initLayout because the builders attach the drawables it creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // A fresh LayoutParams replaces the window's attribute set rather than adding to it, and
        // FLAG_DIM_BEHIND with 0.6 darkens what lies behind on a scale where 0 is no dim and 1 is
        // fully dark.
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.6f;
        getWindow().setAttributes(lp);
        initStyles();
        initLayout();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}

/*
 * Dialog with an icon, title, message and up to three text buttons, tinted by one of three color
 * themes. Each setter stores its value in a field and also pushes it to the view when that view
 * already exists; before onCreate the views are null, so only the field changes. onCreate inflates
 * the layout, looks up the views, then replays the stored values through the same setters, so
 * setup done before show() is applied once the content exists. Values given to the bulk listener
 * and visibility setters are read only in onCreate.
 */
package com.lorlebex.antiviruslite.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlebex.antiviruslite.R;

/**
 * create dialog with given color & text/message & left/right button
 */
public class UniversalDialog extends Dialog {

    /**
     * Defaults used when the caller never sets a value; the constructor overwrites the icon,
     * title, message and color.
     */
    private int iconResId = R.drawable.icon_dialog_info;
    private String titleText = "";
    private int colorResId = R.color.colorSafeBlueLight;
    private String messageText = "";
    private String leftButtonText = "";
    private String rightButtonText = "";
    private View.OnClickListener leftClickListener = null;
    private View.OnClickListener thirdClickListener = null;
    private View.OnClickListener rightClickListener = null;

    /**
     * View references filled in onCreate; they stay null until then, and that null is what the
     * setters test for.
     */
    private LinearLayout topLayout = null;
    private LinearLayout buttonContainer = null;
    private ImageView iconView = null;
    private TextView titleView = null;
    private TextView messageView = null;
    private TextView leftButton = null;
    private TextView thirdButton = null;
    private TextView rightButton = null;
    private View line1 = null;
    private View line2 = null;
    private int leftVisibility = View.VISIBLE;
    /**
     * The third button starts hidden, unlike the left and right buttons, unless
     * setButtonVisibilities changes this before creation.
     */
    private int thirdVisibility = View.INVISIBLE;
    private int rightVisibility = View.VISIBLE;


    public UniversalDialog(Context context, int resIconId, String title, String text, int colorId) {
        super(context);

        iconResId = resIconId;
        titleText = title;
        messageText = text;
        colorResId = colorId;

        // A transparent window background means only the layout's own backgrounds are drawn, with
        // no default dialog frame behind them.
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }


    /**
     * The color is stored first, so a call before onCreate still takes effect when onCreate
     * replays it; the view updates in the try then fail on null views, and the exception is only
     * printed. Only the three colors compared below restyle the header, buttons and lines; any
     * other id changes just the button container background.
     */
    public void setColorTheme(int colorId) {
        colorResId = colorId;

        try{
            buttonContainer.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.box_bot_cornor_white));

            // Ids are compared as resource integers; for example, R.color.colorDangerRedDark picks
            // the red header drawable and red right-button text, while the left and third buttons
            // keep the cancel color in every theme.
            if (colorId == R.color.colorSafeBlueLight) {
                topLayout.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.box_top_cornor_blue));
                leftButton.setTextColor(getContext().getResources().getColor(R.color.colorDialogCancel));
                thirdButton.setTextColor(getContext().getResources().getColor(R.color.colorDialogCancel));
                rightButton.setTextColor(getContext().getResources().getColor(R.color.colorDialogButtonTextBlue));

                line1.setBackgroundColor(getContext().getResources().getColor(R.color.colorDialogSeparateLineBlue));
                line2.setBackgroundColor(getContext().getResources().getColor(R.color.colorDialogSeparateLineBlue));
            } else if (colorId == R.color.colorDangerRedDark) {
                topLayout.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.box_top_cornor_red));
                leftButton.setTextColor(getContext().getResources().getColor(R.color.colorDialogCancel));
                thirdButton.setTextColor(getContext().getResources().getColor(R.color.colorDialogCancel));
                rightButton.setTextColor(getContext().getResources().getColor(R.color.colorDialogButtonTextRed));

                line1.setBackgroundColor(getContext().getResources().getColor(R.color.colorDialogSeparateLineRed));
                line2.setBackgroundColor(getContext().getResources().getColor(R.color.colorDialogSeparateLineRed));
            } else if (colorId == R.color.colorRiskYellowLight) {
                topLayout.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.box_top_cornor_yellow));
                leftButton.setTextColor(getContext().getResources().getColor(R.color.colorDialogCancel));
                thirdButton.setTextColor(getContext().getResources().getColor(R.color.colorDialogCancel));
                rightButton.setTextColor(getContext().getResources().getColor(R.color.colorDialogButtonTextYellow));

                line1.setBackgroundColor(getContext().getResources().getColor(R.color.colorDialogSeparateLineYellow));
                line2.setBackgroundColor(getContext().getResources().getColor(R.color.colorDialogSeparateLineYellow));
            }

        }catch(Exception e){
            e.printStackTrace();
        }

    }

    public void setIconResource(int resId) {
        iconResId = resId;
        if (iconView != null) {
            iconView.setImageResource(resId);
        }
    }

    public void setDialogTitle(String title) {
        titleText = title;
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setMessage(String message) {
        messageText = message;
        if (messageView != null) {
            messageView.setText(message);
        }
    }


    public void setRightButtonText(String text) {
        rightButtonText = text;
        if (rightButton != null) {
            rightButton.setText(text);
        }
    }

    public void setLeftButtonText(String text) {
        leftButtonText = text;
        if (leftButton != null) {
            leftButton.setText(text);
        }
    }


    /**
     * Only stores the three listeners and does not touch the buttons, so it has an effect only if
     * called before the dialog is created; after that, use the single-button setters.
     */
    public void setButtonListeners(View.OnClickListener ll, View.OnClickListener tl, View.OnClickListener rl) {
        leftClickListener = ll;
        thirdClickListener = tl;
        rightClickListener = rl;
    }

    public void setLeftButtonListener(View.OnClickListener ll) {
        leftClickListener = ll;
        if (leftButton != null) {
            leftButton.setOnClickListener(leftClickListener);
        }
    }
    public void setRightButtonListener(View.OnClickListener rl) {
        rightClickListener = rl;
        if (rightButton != null) {
            rightButton.setOnClickListener(rightClickListener);
        }
    }

    public void setThirdButtonListener(View.OnClickListener tl) {
        thirdClickListener = tl;
        if(thirdButton != null){
            thirdButton.setOnClickListener(thirdClickListener);
        }
    }

    /**
     * Visibilities of the third, left and right buttons, applied when the dialog is created.
     */
    public void setButtonVisibilities(int t, int l, int r){
        // Stored only; these values are read once in onCreate, so calls after creation change
        // nothing on screen.
        thirdVisibility = t;
        leftVisibility = l;
        rightVisibility = r;
    }


    /**
     * set left button visibility and hide the first separator line
     */
    public void setLeftButtonVisibility(int visibility){

        // Acts only after onCreate has found both views; line1 is set INVISIBLE whatever
        // visibility is passed, VISIBLE included, and nothing in this class shows it again.
        if(leftButton != null && line1 != null){
            leftButton.setVisibility(visibility);
            line1.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * set third button visibility and hide the second separator line
     */
    public void setThirdButtonVisibility(int visibility){
        // Same pattern for line2; because onCreate calls this with the stored value, line2 is
        // hidden after creation whenever both views were found.
        if(thirdButton != null && line2 != null){
            thirdButton.setVisibility(visibility);
            line2.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * set right button visibility
     */
    public void setRightButtonVisibility(int visibility){

        if(rightButton != null){
            rightButton.setVisibility(visibility);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or the framework throws; this
        // removes the title area, so the layout's own title view is the only heading.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_custom_universal);

        Window window = getWindow();
        // With no window, no views are looked up and every stored value stays unapplied.
        if (window != null) {

            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Full width, height fitted to the content, centered vertically on screen.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER_VERTICAL);

            topLayout = (LinearLayout) findViewById(R.id.ll_back);
            buttonContainer = (LinearLayout) findViewById(R.id.container_buttons);

            titleView = (TextView) findViewById(R.id.tv_dialog_title);
            iconView = (ImageView) findViewById(R.id.iv_dialog_icon);
            messageView = (TextView) findViewById(R.id.tv_main_text);

            leftButton = (TextView) findViewById(R.id.tv_left);
            thirdButton = (TextView) findViewById(R.id.tv_third);
            rightButton = (TextView) findViewById(R.id.tv_right);

            line1 = findViewById(R.id.line1);
            line2 = findViewById(R.id.line2);


            // Stored state is replayed now that the views exist: the theme first, then texts,
            // listeners and visibilities; each setter's null check now passes, so values set
            // before show() reach the views.
            setColorTheme(colorResId);
            setDialogTitle(titleText);
            setIconResource(iconResId);
            setMessage(messageText);

            setLeftButtonText(leftButtonText);
            setRightButtonText(rightButtonText);

            setLeftButtonListener(leftClickListener);
            setThirdButtonListener(thirdClickListener);
            setRightButtonListener(rightClickListener);

            // Visibility calls come last, and the left and third calls also hide their separator
            // lines, so with the defaults line2 is hidden along with the third button.
            setLeftButtonVisibility(leftVisibility);
            setThirdButtonVisibility(thirdVisibility);
            setRightButtonVisibility(rightVisibility);
        }
    }

}

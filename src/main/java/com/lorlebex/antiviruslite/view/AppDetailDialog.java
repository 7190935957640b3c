/*
 * Builds a title-less dialog describing one app's risk from the AppInfo passed to the constructor.
 * onCreate fills the name, icon, version, size, a risk icon and description chosen by risk level,
 * and a bulleted list of summary items. Button listeners and texts can be set before or after the
 * dialog is created. Each setter stores its value in a field and updates the button only when that
 * button already exists. onCreate then looks up the buttons and re-applies the stored values.
 */
package com.lorlebex.antiviruslite.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlebex.antiviruslite.R;
import com.lorlebex.antiviruslite.data.AppInfo;
import com.lorlebex.antiviruslite.util.PackageUtils;

/**
 * Dialog showing the risk details of an app.
 */
public class AppDetailDialog extends Dialog {
    private Context context;
    private AppInfo appInfo;
    
    /**
     * Listeners and texts are kept in fields so that values set before onCreate can be applied
     * once the button views exist.
     */
    private View.OnClickListener leftListener = null;
    private View.OnClickListener thirdListener = null;
    private View.OnClickListener rightListener = null;
    
    private TextView leftButton = null;
    private TextView thirdButton = null;
    private TextView rightButton = null;
    
    private String leftText = "";
    private String rightText = "";
    private String thirdText = "";
    
    TextView appName, versionText, sizeText;
    LinearLayout behaviorLayout;
    ImageView appIcon, riskIcon, appIconTag;
    private TextView behaviorTitle, behaviorDetail;
    long size;
    private TextView descText;
    
    public AppDetailDialog(Context context, final AppInfo info) {
        super(context);
        this.context = context;
        this.appInfo = info;
    }
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must run before setContentView, because Android rejects window feature requests
        // after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_custom_app_detail);

        appName = (TextView) findViewById(R.id.tv_app_name);
        appName.setText(this.appInfo.getAppName());
        
        riskIcon = (ImageView) findViewById(R.id.iv_risk_type_icon);
        appIconTag = (ImageView) findViewById(R.id.iv_app_icon_tag);
        descText = (TextView) findViewById(R.id.tv_desc);
        // A risk level of 8 or more gets the virus icons and text, and anything lower gets
        // grayware, so level 7 shows grayware.
        if (this.appInfo.getRiskLevel() >= 8) {
            riskIcon.setImageResource(R.drawable.icon_virus_detail_dialog);
            appIconTag.setImageResource(R.drawable.icon_virus_app_manager);
            descText.setText(context.getResources().getString(R.string.app_manager_virus_description)); 
        } else {
            riskIcon.setImageResource(R.drawable.icon_grayware_detail_dialog);
            appIconTag.setImageResource(R.drawable.mark_grayware_on_app_icon_dialog);
            descText.setText(context.getResources().getString(R.string.app_manager_grayware_description));
        }
        
        // This overrides the grayware choice above for levels below 6. Level 3, for example, is
        // first set to grayware and then gets the safe icon with its tag and description hidden.
        // In the end, levels 6 and 7 are grayware and 8 and up are virus.
        if (this.appInfo.getRiskLevel() < 6) {
            riskIcon.setImageResource(R.drawable.icon_safe_dialogapp_manager);
            appIconTag.setVisibility(View.GONE);
            descText.setVisibility(View.GONE);
        }
        
        appIcon = (ImageView) findViewById(R.id.iv_app_icon);
        appIcon.setImageDrawable(PackageUtils.getAppIcon(appInfo.getPackageName()));
        
        size = appInfo.getApkSize();
        behaviorTitle = (TextView) findViewById(R.id.tv_risk_behavior_title);
        behaviorDetail = (TextView) findViewById(R.id.tv_risk_behavior_detail);
        behaviorLayout = (LinearLayout) findViewById(R.id.ll_risk_behavior);
        StringBuilder builder = new StringBuilder();
        // Each item becomes a bullet line ending in a newline, so {"a", "b"} gives "• a\n• b\n". A
        // null or empty array hides the whole behavior section.
        if (appInfo.getSummaryItems() != null && appInfo.getSummaryItems().length > 0) {
            for (int i = 0; i <= appInfo.getSummaryItems().length-1; i++) {
                builder.append("\u2022 " + appInfo.getSummaryItems()[i] + "\n");
            }
            behaviorDetail.setText(builder.toString());
        } else {
            behaviorLayout.setVisibility(View.GONE);
        }
        
        versionText = (TextView) findViewById(R.id.tv_app_info_version);
        versionText.setText(context.getResources().getString(R.string.version) + " " + this.appInfo.getVersionName());
        sizeText = (TextView) findViewById(R.id.tv_app_info_size);
        sizeText.setText(context.getResources().getString(R.string.size) + " " + PackageUtils.formatSize(this.appInfo.getApkSize()));
        
        leftButton = (TextView) findViewById(R.id.tv_left);
        thirdButton = (TextView) findViewById(R.id.tv_third);
        rightButton = (TextView) findViewById(R.id.tv_right);
        // Buttons were null until the lookups just above, so this re-applies any listeners and
        // texts stored beforehand.
        setLeftListener(leftListener);
        setThirdListener(thirdListener);
        setRightListener(rightListener);
        setRightText(rightText);
        setLeftText(leftText);
    }
    
    /**
     * Only stores the listeners and does not touch the views, so it takes effect only if called
     * before onCreate runs.
     */
    public void setButtonListeners(View.OnClickListener leftListener, View.OnClickListener thirdListener,
                View.OnClickListener rightListener) {
        this.leftListener = leftListener;
        this.thirdListener = thirdListener;
        this.rightListener = rightListener;
    }
   
    /**
     * Before onCreate the button is null, so the listener is only stored and onCreate applies it
     * later.
     */
    public void setLeftListener(View.OnClickListener listener) {
        this.leftListener = listener;
        if (leftButton != null) {
            leftButton.setOnClickListener(leftListener);
        }
    }
    
    public void setRightListener(View.OnClickListener listener) {
        this.rightListener = listener;
        if (rightButton != null) {
            rightButton.setOnClickListener(rightListener);
        }
    }
    
    public void setThirdListener(View.OnClickListener listener) {
        this.thirdListener = listener;
        if (thirdButton != null) {
            thirdButton.setOnClickListener(thirdListener);
        }
    }
    
    /**
     * Same pattern as the listener setters: store now, and apply now only if the view already
     * exists.
     */
    public void setRightText(String text) {
        this.rightText = text;
        if (rightButton != null) {
            rightButton.setText(text);
        }
    }
    
    public void setLeftText(String text) {
        this.leftText = text;
        if (leftButton != null) {
            leftButton.setText(text);
        }
    }
    
}

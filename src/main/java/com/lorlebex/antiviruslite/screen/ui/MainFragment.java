/*
 * Shows the home status. It derives a state of never scanned, threats found or no threat from the
 * saved scan time and the database risk counts, then recolors the screen, labels and status bar to
 * match. loadScanState sets status and dangerCount and updateView reads them, so on each resume
 * the two run in that order. In the never-scanned or threat state the main icon pulses in a
 * self-rescheduling animation chain. Tapping the icon opens ActivityScan with extra_is_scan true,
 * while the threat row opens it with false.
 */
package com.lorlebex.antiviruslite.screen.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlebex.antiviruslite.AntivirusApp;
import com.lorlebex.antiviruslite.R;
import com.lorlebex.antiviruslite.screen.base.BaseFragment;
import com.lorlebex.antiviruslite.util.AppDataStore;
import com.lorlebex.antiviruslite.util.AppUtils;
import com.lorlebex.antiviruslite.util.WindowHelper;

public class MainFragment extends BaseFragment {

    private LinearLayout container;
    private ImageView mainIcon;
    private TextView label;
    private TextView scanLabel;
    private TextView scanInfo;

    private int status = 0;
    // 0: not scanned
    // 1: scanned, threats found
    // 2: scanned, no threat

    private int dangerCount = 0;
    /**
     * Counts finished pulses across the whole fragment; its parity picks the pause before the next
     * pulse, and it is never reset.
     */
    private int animationCount = 0;

    @Override
    public String getScreenName() {
        // The empty name becomes the fragment tag when ActivityBase.showScreen adds this screen.
        return "";
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        // initViews already calls updateView with the status held before loading (0 on a new
        // fragment); onResume then loads the state and draws again.
        initViews(view);
        loadScanState();
        return view;
    }


    private void initViews(View view) {

        this.container = (LinearLayout) view.findViewById(R.id.main_view);
        this.mainIcon = (ImageView) view.findViewById(R.id.main_iv);
        this.label = (TextView) view.findViewById(R.id.label_tv);
        this.scanLabel = (TextView) view.findViewById(R.id.scan_label);
        this.scanInfo = (TextView) view.findViewById(R.id.scan_info);

        updateView();


        mainIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startScanScreen(true);
            }
        });

    }


    private void startScanScreen(boolean isScan) {
        Intent intent = new Intent(getContext(), ActivityScan.class);
        // The status lets the scan screen know the current state; extra_is_scan tells whether to
        // start scanning.
        intent.putExtra("extra_status", status);
        intent.putExtra("extra_is_scan", isScan);
        startActivity(intent);
    }


    @Override
    public void onResume() {
        super.onResume();
        loadScanState();
        updateView();
    }


    private void loadScanState() {

        // A stored time of 0, also the default when none is saved, means no scan has happened.
        long cacheScanTime = AppDataStore.getLongPref("pref_key_scan_time", 0L);

        if (cacheScanTime == 0) {
            status = 0;
        } else {
            // grayware counts apps at risk 7 and at risk 8 or more, and adding risk 6 gives
            // dangerCount. For example, one app at 7, two at 9 and one at 6 give 4, so status is
            // 1. In the never-scanned case dangerCount keeps its old value.
            int grayware = AntivirusApp.getDbManager().getAppInfosWithRiskScore(7).size() + AntivirusApp.getDbManager().getAppInfosAtLeastRisk(8).size();
            dangerCount = grayware + AntivirusApp.getDbManager().getAppInfosWithRiskScore(6).size();

            if (dangerCount > 0) {
                status = 1;
            } else {
                status = 2;
            }
        }
    }


    private void updateView() {
        // safe mode
        if (status == 2) {
            // Stops any running pulse; a restart already posted checks status and does not start
            // it again.
            mainIcon.clearAnimation();

            WindowHelper.setStatusBarTint(getActivity(), R.color.main_not_danger);
            container.setBackgroundResource(R.drawable.safe_scan_bg);
            mainIcon.setImageResource(R.drawable.safe_main_bg);

            String safeString = getString(R.string.is_protected);
            scanLabel.setText(safeString);
            scanLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

            label.setText(getString(R.string.safe));
            label.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.safe_label), null, null, null);

            long cacheScanTime = AppDataStore.getLongPref("pref_key_scan_time", 0L);
            String scanInfoStr = String.format(getString(R.string.scan_info), AppUtils.formatTimeAgo(cacheScanTime));
            scanInfo.setText(scanInfoStr);

        }
        // danger case
        else {
            WindowHelper.setStatusBarTint(getActivity(), R.color.main_danger);

            // Both status 0 and status 1 reach this branch and start the pulse chain.
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.main_scale_small_anim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Each finished pulse schedules the next: an odd count waits 2000 ms and an
                    // even one 200 ms. The first end gives count 1 and a 2000 ms pause, the second
                    // gives 2 and 200 ms, so pulses come in close pairs.
                    animationCount++;
                    final Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.main_scale_small_anim);
                    // The same listener is reused so each new pulse reschedules itself.
                    anim.setAnimationListener(this);
                    int delayTime = 2000;
                    if (animationCount % 2 == 0) {
                        delayTime = 200;
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A screen that has turned safe meanwhile ends the pulse chain here.
                            if (status != 2) {
                                mainIcon.startAnimation(anim);
                            }
                        }
                    }, delayTime);

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mainIcon.startAnimation(anim);

            container.setBackgroundResource(R.drawable.danger_scan_bg);
            mainIcon.setImageResource(R.drawable.danger_main_bg);

            if (status == 0) {
                scanLabel.setText(getString(R.string.never_scan));
                scanLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

                label.setText(getString(R.string.suspicious));
                label.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.danger_label), null, null, null);

                // scan_info gets the literal text Never instead of a time ago.
                String scanInfoStr = String.format(getString(R.string.scan_info), "Never");
                scanInfo.setText(scanInfoStr);

            } else {
                String threatString = String.format(getString(R.string.main_danger), dangerCount);
                scanLabel.setText(threatString);
                scanLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.main_right_arrow), null);

                label.setText(getString(R.string.in_danger));
                label.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.danger_icon), null, null, null);

                // This listener is set only when threats were found.
                container.findViewById(R.id.danger_ll).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startScanScreen(false);
                    }
                });

                long cacheScanTime = AppDataStore.getLongPref("pref_key_scan_time", 0L);
                String scanInfoStr = String.format(getString(R.string.scan_info), AppUtils.formatTimeAgo(cacheScanTime));
                scanInfo.setText(scanInfoStr);
            }
        }
        ((ActivityMain) getActivity()).setToolbarColor(status == 2);

    }


    @Override
    public void onPause() {
        super.onPause();
    }
}

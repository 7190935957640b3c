/*
 * Runs the scan screen. Creation starts an app-info task and registers for EventBus events. The
 * view then either shows known threats at once or runs a rotating background, a label that cycles
 * through app names, and a three-phase progress bar. The progress bar stops at 40% until a
 * CloudScanState event sets cloudScanDone. It then finishes and showResult shows either a safe
 * summary or uninstall cards, with an ad when nothing is found. isActive is set in onCreate and
 * cleared in onDestroy, and it stops every Timer. threatCount and the three threat lists are
 * reloaded by the cloud event and lowered as cards are dismissed.
 */
package com.lorlebex.antiviruslite.screen.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.graphics.drawable.ArgbEvaluator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.lorlebex.antiviruslite.AntivirusApp;
import com.lorlebex.antiviruslite.R;
import com.lorlebex.antiviruslite.appinfo.AppInfoKey;
import com.lorlebex.antiviruslite.appinfo.GenAppInfoTask;
import com.lorlebex.antiviruslite.cloud.CloudScanState;
import com.lorlebex.antiviruslite.screen.base.BaseFragment;
import com.lorlebex.antiviruslite.screen.ui.card.BaseCard;
import com.lorlebex.antiviruslite.screen.ui.card.CardActionListener;
import com.lorlebex.antiviruslite.screen.ui.card.CardDismissListener;
import com.lorlebex.antiviruslite.screen.ui.card.NativeAdCard;
import com.lorlebex.antiviruslite.screen.ui.card.UninstallCard;
import com.lorlebex.antiviruslite.task.TaskExecutor;
import com.lorlebex.antiviruslite.util.AnalyticsEvents;
import com.lorlebex.antiviruslite.util.AppDataStore;
import com.lorlebex.antiviruslite.util.PackageUtils;
import com.lorlebex.antiviruslite.util.WindowHelper;
import com.lorlebex.antiviruslite.data.AppInfo;
import com.lorlebex.antiviruslite.view.AppDetailDialog;
import com.lorlebex.antiviruslite.view.CustomRoundDeterminateProgressBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScanFragment extends BaseFragment {

    /**
     * Request code sent with the uninstall intent in showUninstallDialog. The uninstaller's result
     * comes back to this fragment under this value, 1.
     */
    public static int uninstallRequestCode = 1;

    private View rootView;
    private CustomRoundDeterminateProgressBar progressBar;
    private FrameLayout scanContainer;
    private LinearLayout safeBigLayout;
    private LinearLayout safeSmallLayout;
    private RelativeLayout safeResultLayout;
    private RelativeLayout dangerResultLayout;
    private LinearLayout virusCardLayout, adLayout;
    private TextView virusNumText;
    /**
     * Host activity, captured in onCreate. It supplies the intent extras, resources, status-bar
     * tinting and the back/done slide transitions.
     */
    Activity activity;
    private ImageView scanningBg;
    /**
     * Threat lists loaded in initViews and again when the cloud scan finishes. Their sizes add up
     * to threatCount, and their entries become the uninstall cards.
     */
    private List<AppInfo> virusInfos, malwareInfos;
    /**
     * Set only by the CloudScanState handler. The timer started after the first progress phase
     * waits for it before running the bar to maxProgress.
     */
    private boolean cloudScanDone = false;

    /**
     * Sum of the three threat list sizes. It is shown in virusNumText and lowered by one per
     * dismissed card, never below zero.
     */
    private int threatCount = 0;
    /**
     * Checked on every tick of every Timer here. It is true from onCreate and onResume and false
     * after onDestroy, after which each timer cancels itself on its next tick.
     */
    private boolean isActive = false;
    private TextView scanInfoText;
    /**
     * Target of the first 3 s progress phase. Out of maxProgress 995 that is about 40%.
     */
    private int initialProgress = 400;
    private int tickInterval = 500;    //ms
    private int maxProgress = 995;
    /**
     * Countdown shared by both progress timers. It starts at 0 and only drops by 500 per tick, so
     * it is negative from the first tick and the wait hinges on cloudScanDone.
     */
    private int remainingTicks = 0;
    /**
     * Read from the extra_status intent extra, default 2. 2 selects the blue start colours and any
     * other value the orange ones. 1, with threats and no scan request, shows the threat result at
     * once.
     */
    private int scanStatus = 2;

    /**
     * Read from the extra_is_scan extra, default true. When true, initViews always runs the
     * progress animation, whatever the status.
     */
    private boolean isScan = true;

    private List<AppInfo> riskInfos = new ArrayList<>();

    /**
     * Loaded once when the fragment instance is constructed, before onCreate. Its size drives the
     * name label and the count in the safe summary.
     */
    final List<AppInfo> installedApps = AppDataStore.loadUserAppInfos();

    /**
     * Every card placed on the page, so that onStop can call onDetached on each.
     */
    private List<BaseCard> cards = new ArrayList<>();
    /**
     * Kept in a field so the load callback can unregister and bind the same ad.
     */
    private NativeAd nativeAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();
        // Registered before the task starts, so that events posted while it runs can reach the
        // @Subscribe handlers. onDestroy unregisters.
        EventBus.getDefault().register(this);
        isActive = true;

        // Starts the app-info task once through TaskExecutor.runOnce, keyed by an AppInfoKey named
        // GenAppInfoEvent.
        AppInfoKey appInfoKey = new AppInfoKey("GenAppInfoEvent");
        GenAppInfoTask genTask = new GenAppInfoTask(appInfoKey);
        TaskExecutor.getInstance().runOnce(genTask);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_scan, container, false);
        // initViews decides whether the progress animation runs, so it must follow inflation and
        // precede the label animation.
        initViews(rootView);

        // A non-empty list starts the label. startScanningTextAnimation only schedules for two or
        // more apps, so a single app shows no name.
        if (installedApps != null && installedApps.size() > 0) {
            startScanningTextAnimation();
        }

        return rootView;
    }

    private void initViews(View rootView) {
        // Both extras come from the host activity's intent, so the same fragment serves a fresh
        // scan and a view of earlier results.
        scanStatus = activity.getIntent().getIntExtra("extra_status", 2);
        isScan = activity.getIntent().getBooleanExtra("extra_is_scan", true);
        // The start colours follow the incoming status: orange for any status other than 2, blue
        // for 2. showResult later animates away from this colour.
        if (scanStatus != 2) {
            rootView.setBackgroundResource(R.color.dusty_orange);
        } else {
            rootView.setBackgroundResource(R.color.warm_blue);
        }
        if (scanStatus != 2) {
            WindowHelper.setStatusBarTint(activity, R.color.scan_danger);
        } else {
            WindowHelper.setStatusBarTint(activity, R.color.scan_not_danger);
        }

        adLayout = (LinearLayout) rootView.findViewById(R.id.ad_ll);
        scanContainer = (FrameLayout) rootView.findViewById(R.id.scan_fl);
        safeBigLayout = (LinearLayout) rootView.findViewById(R.id.safe_big_ll);
        safeSmallLayout = (LinearLayout) rootView.findViewById(R.id.safe_small_ll);
        safeResultLayout = (RelativeLayout) rootView.findViewById(R.id.safe_result_Rl);
        dangerResultLayout = (RelativeLayout) rootView.findViewById(R.id.danger_result_rl);
        virusNumText = (TextView) rootView.findViewById(R.id.virus_num_tv);
        // All result layouts start hidden. showResult, showSafeResult or showDangerResult reveals
        // the one that applies.
        dangerResultLayout.setVisibility(View.GONE);
        virusCardLayout = (LinearLayout) rootView.findViewById(R.id.virus_card_ll);
        safeBigLayout.setVisibility(View.GONE);
        safeSmallLayout.setVisibility(View.GONE);
        safeResultLayout.setVisibility(View.GONE);

        progressBar = (CustomRoundDeterminateProgressBar) rootView.findViewById(R.id.scan_progressbar);

        // The bar's maximum equals the target of the final animation, so that animation fills the
        // ring completely.
        progressBar.setMaxProgress(maxProgress);
        scanInfoText = (TextView) rootView.findViewById(R.id.scan_info_tv);
        scanningBg = (ImageView) rootView.findViewById(R.id.scanning_bg);


        //Setup buttons
        TextView btnBack = (TextView) rootView.findViewById(R.id.back_tv);


        // Back and Done behave the same: they finish the activity with the reverse slide
        // transition.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
                activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });

        TextView btnDone = (TextView) rootView.findViewById(R.id.done);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
                activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });


        //Add cards
        List<AppInfo> infos = AntivirusApp.getDbManager().getAppInfosWithRiskScore(7);  //Fetch malware from session first
        // Queried by risk score 7, score 6 and at-least-8. The CloudScanState handler repeats the
        // same three queries once results are final.
        malwareInfos = infos;

        riskInfos = AntivirusApp.getDbManager().getAppInfosWithRiskScore(6);


        infos = AntivirusApp.getDbManager().getAppInfosAtLeastRisk(8);
        virusInfos = infos;

        //rise the threat number
        threatCount = virusInfos.size() + malwareInfos.size() + riskInfos.size();

        // Picks the first screen. Status 1 with threats and isScan false shows the cards at once.
        // No threats, or a scan request, starts rotation and progress; e.g. status 1, 3 threats,
        // isScan true takes the second branch. Any other case, such as status 3 with threats and
        // isScan false, runs neither branch and leaves the views as set up above.
        if (scanStatus == 1 && threatCount > 0 && !isScan) {
            showDangerResult();
        } else if (threatCount == 0 || isScan) {
            // A linear interpolator keeps the background spinning at constant speed instead of
            // easing at each turn.
            Animation rotate = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_center);
            rotate.setInterpolator(new LinearInterpolator());
            scanningBg.setAnimation(rotate);
            startProgressAnimation();
        }

    }

    @Override
    public void onResume() {
        isActive = true;
        // Refreshes the host reference only when onCreate already set one.
        if (activity != null) {
            activity = getActivity();
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Cleared before unregistering, so every running timer stops on its next tick.
        isActive = false;
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Delivered on the main thread. When the AppInfoKey reports done, it sends the cloud-scan
     * analytics event with true.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AppInfoKey appInfoKey) {
        Log.e("AV", appInfoKey.getName() + " " + appInfoKey.isDone());
        if (appInfoKey.isDone()) {
            AnalyticsEvents.sendCloudScanEvent(true);
        }
    }

    /**
     * Main-thread handler for the cloud scan result. When done it sets cloudScanDone, which
     * releases the waiting progress timer. It reloads the three lists and threatCount, so
     * showResult sees the final numbers. It also loads a native ad when nothing was found and
     * saves the interest list built from the cached app infos.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CloudScanState cloudScanState) {
        Log.i("AV", "~~~~~~~~~~~~receive CloudScanEvent event:" + cloudScanState);
        if (cloudScanState.isDone()) {
            cloudScanDone = true;
            List<AppInfo> infos = AntivirusApp.getDbManager().getAppInfosWithRiskScore(7);  //Fetch malware from session first
            malwareInfos = infos;

            riskInfos = AntivirusApp.getDbManager().getAppInfosWithRiskScore(6);


            infos = AntivirusApp.getDbManager().getAppInfosAtLeastRisk(8);
            virusInfos = infos;
            //rise the threat number
            threatCount = virusInfos.size() + malwareInfos.size() + riskInfos.size();

            // The ad loads only on a clean result. It appears in adLayout when onAdLoaded fires.
            if (threatCount == 0) {
                loadNativeAd();

            }


            PackageUtils.saveInterestList(AppDataStore.loadCachedAppInfos());



        }

    }


    /**
     * Drives the bar in three phases. First it animates 0 to 400 over 3 s. Then a 500 ms timer
     * waits for cloudScanDone. A second timer then starts a 2 s run to 995, and when that ends the
     * finish time is stored and showResult(true) runs. Timer ticks run off the main thread, so
     * every view change is posted through a Handler.
     */
    public void startProgressAnimation() {
        // First phase, from 0 to initialProgress. It fills time while the cloud scan is still
        // running.
        ObjectAnimator anim = ObjectAnimator.ofInt(progressBar, "progress", 0, initialProgress);
        anim.setDuration(3000);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.start();


        // The listener is added right after start(), before any frame runs, so its end callback
        // still fires when the 3 s run ends.
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {

                // Wait for the cloud scan to finish, then run the progress up to the maximum
                final Handler handler = new Handler();
                // This Handler binds to the thread running the callback: the main thread, where
                // the animator was started from onCreateView. Its posts therefore reach the views.
                // The Timer ticks every tickInterval ms, starting immediately.
                new Timer().scheduleAtFixedRate(new TimerTask() {
                    // Self-reference so the anonymous task can cancel itself from inside run.
                    final TimerTask task = this;

                    @Override
                    public void run() {
                        if (isActive) {
                            remainingTicks = remainingTicks - tickInterval;
                            // Example: remainingTicks goes from 0 to -500 on the first tick. The
                            // task posts on the first tick where cloudScanDone is true; until then
                            // it keeps ticking and remainingTicks keeps falling by 500.
                            if (remainingTicks < 0 && cloudScanDone) {
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                int progress = progressBar.getProgress();
                                                // The next phase starts only from the first phase's
                                                // 400. If the progress is above 500, this runnable
                                                // does nothing and no result follows.
                                                if (progress <= 500) {

                                                    final Handler mHandler = new Handler();
                                                    // A second 500 ms timer. remainingTicks is already
                                                    // negative, so its first tick, at zero delay, posts
                                                    // the final animation and cancels.
                                                    new Timer().scheduleAtFixedRate(new TimerTask() {
                                                        final TimerTask task = this;

                                                        @Override
                                                        public void run() {
                                                            if (isActive) {
                                                                remainingTicks = remainingTicks - 500;
                                                                if (remainingTicks < 0) {
                                                                    mHandler.post(
                                                                            new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    // Final phase: from the current progress to 995 over
                                                                                    // 2 s.
                                                                                    ObjectAnimator anim = ObjectAnimator.ofInt(progressBar, "progress", progressBar.getProgress(), maxProgress);
                                                                                    anim.setDuration(2000);
                                                                                    anim.setInterpolator(new AccelerateDecelerateInterpolator());
                                                                                    anim.start();

                                                                                    anim.addListener(new Animator.AnimatorListener() {
                                                                                        @Override
                                                                                        public void onAnimationStart(Animator animation) {
                                                                                        }

                                                                                        @Override
                                                                                        public void onAnimationEnd(Animator animation) {

                                                                                            // Stores when this scan finished, as a long
                                                                                            // preference, before switching to the result.
                                                                                            AppDataStore.putLongPref("pref_key_scan_time", System.currentTimeMillis());

                                                                                            // Stops the rotating background and resets the label
                                                                                            // before showResult(true) swaps in the result views.
                                                                                            scanningBg.clearAnimation();
                                                                                            scanInfoText.setText(activity.getString(R.string.scan));
                                                                                            showResult(true);

                                                                                        }

                                                                                        @Override
                                                                                        public void onAnimationCancel(Animator animation) {
                                                                                        }

                                                                                        @Override
                                                                                        public void onAnimationRepeat(Animator animation) {
                                                                                        }
                                                                                    });

                                                                                }
                                                                            });
                                                                    task.cancel();
                                                                }
                                                            } else {
                                                                task.cancel();
                                                            }
                                                        }
                                                    }, 0, 500);
                                                }
                                            }
                                        }
                                );

                                // Cancelled right after posting, so the second phase is started
                                // once.
                                task.cancel();
                            }
                        } else {
                            // isActive is cleared in onDestroy, so the wait ends on its first
                            // tick after the fragment is destroyed.
                            task.cancel();
                        }
                    }
                }, 0, tickInterval);

            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

    }

    /**
     * Shows a new installed app name every 500 ms. A Timer posts each name to the main thread. The
     * timer thread checks index before posting, and the runnable checks it again because several
     * posts can queue before index advances. Past the last name the timer keeps ticking without
     * posting until isActive becomes false.
     */
    public void startScanningTextAnimation() {
        final Handler handler = new Handler();
        final Timer timer = new Timer();

        if (installedApps != null && installedApps.size() > 1) {
            timer.scheduleAtFixedRate(new TimerTask() {
                final TimerTask task = this;
                int index = 0;

                @Override
                public void run() {
                    if (isActive) {
                        if (index < installedApps.size()) {
                            try {
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                if (index < installedApps.size()) {
                                                    scanInfoText.setText(activity.getResources().getString(R.string.scanning) + " " + installedApps.get(index).getAppName());
                                                    index++;
                                                }
                                            }
                                        }
                                );
                            } catch (Exception ex) {
                                // If posting throws, this name is skipped by advancing index here.
                                Log.e("AV", "Animation error");
                                index++;
                            }
                        }
                    } else {
                        task.cancel();
                    }
                }

            }, 0, 500);
        }
    }

    /**
     * Switches from the scanning views to the result. danger means threatCount is above zero, and
     * in that case the count and cards are filled first. The colour animation and view swap run
     * only while the fragment is added. A detached fragment still gets the cards but no visible
     * change.
     */
    public void showResult(
            final boolean animate) {      //set background
        final boolean danger;
        if (threatCount > 0) {
            danger = true;
        } else {
            danger = false;
        }

        if (danger) {
            virusNumText.setText("" + threatCount);
            addAllCards();
        }

        if (isAdded()) {
            int startColor;

            if (danger) {
                startColor = getResources().getColor(R.color.warm_blue);
            } else {
                startColor = getResources().getColor(R.color.dusty_orange);
            }

            int endColor;

            if (danger) {
                endColor = getResources().getColor(R.color.dusty_orange);
            } else {
                endColor = getResources().getColor(R.color.warm_blue);
            }
            // The background already has the result colour when the result matches the initial status
            if (danger == (scanStatus != 2))
                startColor = endColor;
            // Example: status 2 (blue) with 3 threats gives danger true, start warm_blue and end
            // dusty_orange. The check above is false, so the 250 ms animation fades blue to
            // orange. Status 1 with threats starts and ends on orange.
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(),
                    startColor,
                    endColor);
            colorAnimation.setDuration(250);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    rootView.setBackgroundColor((int) animator.getAnimatedValue());
                }
            });
            colorAnimation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Once the colour settles, it hides the scanning part and shows either the big
                    // safe block or the danger block.
                    scanContainer.setVisibility(View.GONE);
                    scanInfoText.setVisibility(View.GONE);
                    safeBigLayout.setVisibility(danger ? View.GONE : View.VISIBLE);
                    dangerResultLayout.setVisibility(danger ? View.VISIBLE : View.GONE);
                    // Animated path. For danger only the status bar is tinted; the slide animation
                    // is never started, so its listener never fires. For a safe result the big
                    // block slides in and its end calls showSafeResult.
                    if (animate) {
                        Animation animBigPart = AnimationUtils.loadAnimation(activity, R.anim.slide_in_bottom);
                        animBigPart.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                if (!danger)
                                    showSafeResult();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        if (danger) {
                            WindowHelper.setStatusBarTint(activity, R.color.scan_danger);
                        } else {
                            WindowHelper.setStatusBarTint(activity, R.color.scan_not_danger);

                            safeBigLayout.startAnimation(animBigPart);
                        }
                    } else {
                        // The non-animated path serves the card dismiss listener. That listener
                        // calls showResult(false) only when threatCount reaches 0, so this goes
                        // straight to the safe summary.
                        WindowHelper.setStatusBarTint(activity, R.color.scan_not_danger);
                        showSafeResult();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

            colorAnimation.start();
        }
    }

    /**
     * Formats the installed-app count into the safe_app string and makes the result block open
     * AppManagerActivity. It then swaps the big safe block for the small one and slides the small
     * block and the result block up from the bottom.
     */
    private void showSafeResult() {
        TextView appNum = (TextView) rootView.findViewById(R.id.app_num);
        appNum.setText(String.format(getString(R.string.safe_app), installedApps.size()));
        safeResultLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), AppManagerActivity.class));

            }
        });

        safeBigLayout.setVisibility(View.GONE);
        safeSmallLayout.setVisibility(View.VISIBLE);
        Animation staticAnimation = AnimationUtils.loadAnimation(activity, R.anim.slide_in_center_bottom);
        safeSmallLayout.startAnimation(staticAnimation);


        safeResultLayout.setVisibility(View.VISIBLE);
        Animation animSlideIn = AnimationUtils.loadAnimation(activity, R.anim.slide_in_bottom);
        safeSmallLayout.startAnimation(animSlideIn);
        safeResultLayout.startAnimation(animSlideIn);

    }


    /**
     * Adds cards in a fixed order: virus list, then risk list, then malware list. Empty lists are
     * skipped.
     */
    private void addAllCards() {
        if (virusInfos.size() > 0)
            addCards(virusInfos);
        if (riskInfos.size() > 0)
            addCards(riskInfos);
        if (malwareInfos.size() > 0)
            addCards(malwareInfos);
    }

    /**
     * Builds one uninstall card per untrusted app in the list and adds each to the threat area.
     */
    private void addCards(final List<AppInfo> infos) {

        for (final AppInfo appInfo : infos) {
            Log.e("AV", "infos = " + infos.size());
            if (appInfo.isTrusted()) continue;
            final UninstallCard uninstallCard = new UninstallCard(activity, this);
            // Each card uses the virus item layout. Its action opens the uninstall dialog for this
            // app, and its dismiss callback lowers the shown count.
            uninstallCard.bind(R.layout.virus_item_layout, new CardActionListener() {
                @Override
                public void onAction() {
                    showUninstallDialog(appInfo);
                }
            }, new CardDismissListener() {
                @Override
                public void onDismissed() {
                    Log.d("AV", "onDismissCard");
                    // Example: with threatCount 2, dismissing two cards shows 1, then 0. The
                    // second dismissal calls showResult(false) to switch to the safe view.
                    if (threatCount > 0) {
                        threatCount--;
                        virusNumText.setText("" + threatCount);
                    }


                    if (threatCount == 0) {
                        showResult(false);
                    }
                }
            }, appInfo);
            addVirusCard(uninstallCard);
        }
    }


    /**
     * Shows the app's details with Cancel and Uninstall labels. The first listener only closes the
     * dialog, and the second slot gets no listener. The third closes the dialog and starts the
     * system uninstaller for this package.
     */
    private void showUninstallDialog(final AppInfo appInfo) {
        final AppDetailDialog appDetailDialog = new AppDetailDialog(getActivity(), appInfo);
        appDetailDialog.setButtonListeners(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appDetailDialog.dismiss();

            }
        }, null, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appDetailDialog.dismiss();

                // The package: URI names the app to remove. EXTRA_RETURN_RESULT asks the
                // uninstaller to return its outcome to this fragment under uninstallRequestCode.
                Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
                intent.setData(Uri.parse("package:" + appInfo.getPackageName()));
                intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                startActivityForResult(intent, uninstallRequestCode);

            }
        });
        appDetailDialog.setRightText(getString(R.string.uninstall));
        appDetailDialog.setLeftText(getString(R.string.cancel));
        appDetailDialog.setCancelable(true);
        if (appDetailDialog != null)
            appDetailDialog.show();
    }


    /**
     * Records the card for onStop and appends it full width to the threat list. It gets 16 px side
     * and bottom margins; setMargins takes pixels.
     */
    private void addVirusCard(final BaseCard card) {
        cards.add(card);

        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

        lp.setMargins(16, 0, 16, 16);
        virusCardLayout.addView(card.getView(), lp);
    }

    /**
     * Same as addVirusCard, but it targets adLayout and uses a 34 px top margin to set the ad
     * apart.
     */
    private void addAdCard(final BaseCard card) {
        cards.add(card);

        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

        lp.setMargins(16, 34, 16, 16);
        adLayout.addView(card.getView(), lp);
    }

    /**
     * Shows the threat result immediately, with no animation. initViews uses it only for status 1,
     * where the background is already orange; this call tints the status bar to match.
     */
    private void showDangerResult() {
        virusNumText.setText("" + threatCount);
        addAllCards();
        scanContainer.setVisibility(View.GONE);
        scanInfoText.setVisibility(View.GONE);
        safeBigLayout.setVisibility(View.GONE);
        dangerResultLayout.setVisibility(View.VISIBLE);
        safeBigLayout.setVisibility(View.GONE);
        safeSmallLayout.setVisibility(View.GONE);
        safeResultLayout.setVisibility(View.GONE);
        WindowHelper.setStatusBarTint(activity, R.color.scan_danger);

    }

    /**
     * Starts an asynchronous ad load and binds the card to the big native ad layout right away.
     * The card joins the page only in onAdLoaded. On error only a log line is written, so no ad
     * card appears.
     */
    private void loadNativeAd() {
        final NativeAdCard nativeAdCard = new NativeAdCard(activity, true, "YOUR_PLACEMENT_ID");

        nativeAd = new NativeAd(activity, "YOUR_PLACEMENT_ID");
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                Log.d("AV", "nativeAd onError");
            }

            @Override
            public void onAdLoaded(Ad ad) {
                Log.d("AV", "nativeAd onAdLoaded");
                // Clears any earlier view registration before bindAd attaches the loaded ad to the
                // card.
                nativeAd.unregisterView();
                nativeAdCard.bindAd(nativeAd);
                addAdCard(nativeAdCard);
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        nativeAd.loadAd();
        nativeAdCard.bind(R.layout.big_native_ad, null, null, nativeAd);

    }

    /**
     * Calls onDetached on every card added so far, before the base class stops.
     */
    @Override
    public void onStop() {
        if (cards != null) {
            for (final BaseCard card : cards) {
                card.onDetached();
            }
        }
        super.onStop();
    }

    @Override
    public String getScreenName() {
        return "Scanning";
    }
}

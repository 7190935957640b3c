/*
 * Base for scan-result cards. bind stores the layout id and listeners, and the subclass builds the
 * view; the card then forwards action and dismiss events to those listeners. Resolving a card with
 * bindViews or showIgnored fades out its content and plays an icon-and-text animation, then calls
 * dismiss, which slides the view off to the left and reports onDismissed. Every step works on the
 * shared view field, so bind must run before any animation or lookup.
 */
package com.lorlebex.antiviruslite.screen.ui.card;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlebex.antiviruslite.R;

public abstract class BaseCard implements CardActionListener, CardDismissListener {
    protected int layoutId;
    protected CardActionListener listener;
    protected CardDismissListener dismissListener;
    protected LayoutInflater inflater;
    /**
     * Root view made by createView; slideOut, bindViews and showIgnored all look up children in
     * it.
     */
    protected View view;
    protected Context context;

    public View getView() {
        return view;
    }

    // Views
    private RelativeLayout backgroundLayout, contentLayout;
    private ImageView blurView, solveIcon;
    private TextView solveText;

    public BaseCard(Context ctx) {
        context = ctx;
    }

    public void bind(int layerId, CardActionListener clickListener, CardDismissListener dismiss,
                     Object data) {
        inflater = LayoutInflater.from(context);
        this.layoutId = layerId;
        this.listener = clickListener;
        this.dismissListener = dismiss;
        // createView runs last so it can use the inflater and layoutId set above.
        view = createView(data);
    }

    public void dismiss() {
        // The slide is only started here, and onDismissed fires at once rather than after the 1000
        // ms animation ends.
        slideOut();
        onDismissed();
    }

    @Override
    public void onAction() {
        // Unlike onDismissed, this has no null check, so a card must be bound with a non-null
        // action listener before a tap reaches here.
        listener.onAction();
    }

    @Override
    public void onDismissed() {
        if (dismissListener != null) dismissListener.onDismissed();
    }


    public void slideOut() {
        // Moves horizontally from 0 to -1 times the view's own width, so the card ends one full
        // width to the left; the vertical offset stays 0.
        TranslateAnimation trans = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0f, Animation
                .RELATIVE_TO_SELF, 0f);

        trans.setInterpolator(new AnticipateOvershootInterpolator());
        trans.setDuration(1000);
        // Without fill-after the view snaps back when the animation ends; the end callback covers
        // this by hiding the view.
        trans.setFillAfter(false);
        view.startAnimation(trans);

        trans.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // GONE rather than INVISIBLE, so the card also gives up its space in the parent
                // layout.
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * These ids are looked up in the inflated view, so layoutId must name a layout that contains
     * all five of them.
     */
    public void bindViews(boolean animate) {
        backgroundLayout = (RelativeLayout)view.findViewById(R.id.rl_risk4_background);
        contentLayout = (RelativeLayout)view.findViewById(R.id.ll_risk4_content);
        blurView = (ImageView)view.findViewById(R.id.iv_blur);
        solveIcon = (ImageView)view.findViewById(R.id.iv_solve_icon);
        solveText = (TextView)view.findViewById(R.id.tv_solve_text);
        playSolveAnimation(animate);
    }

    private void playSolveAnimation(boolean animate) {
        // Phase one: icon and text fade in over 300 ms while rotating into place, the icon from
        // -90 degrees and the text from 90.
        ObjectAnimator iconAlpha = ObjectAnimator.ofFloat(solveIcon, View.ALPHA, 0, 1).setDuration
                (300);
        ObjectAnimator textAlpha = ObjectAnimator.ofFloat(solveText, View.ALPHA, 0, 1).setDuration
                (300);
        ObjectAnimator iconRot = ObjectAnimator.ofFloat(solveIcon, View.ROTATION, -90, 0)
                .setDuration(350);
        iconRot.setInterpolator(new DecelerateInterpolator());
        ObjectAnimator textRot = ObjectAnimator.ofFloat(solveText, View.ROTATION, 90, 0)
                .setDuration(350);
        textRot.setInterpolator(new DecelerateInterpolator());
        // Scales from 1 to 1, so nothing changes on screen; it acts as a 500 ms hold between
        // appearing and fading out.
        ObjectAnimator iconScaleX = ObjectAnimator.ofFloat(solveIcon, View.SCALE_X, 1, 1).setDuration
                (500);
        ObjectAnimator iconAlpha2 = ObjectAnimator.ofFloat(solveIcon, View.ALPHA, 1, 0).setDuration
                (300);
        ObjectAnimator textAlpha2 = ObjectAnimator.ofFloat(solveText, View.ALPHA, 1, 0).setDuration
                (300);
        final AnimatorSet animSet = new AnimatorSet();
        // Fade-in and rotation start together, the hold starts after textRot's 350 ms, and both
        // fade-outs start after the hold. With the start delay the set runs 100 + 350 + 500 + 300
        // = 1250 ms.
        animSet.play(iconAlpha).with(textAlpha);
        animSet.play(iconAlpha).with(iconRot);
        animSet.play(iconRot).with(textRot);
        animSet.play(textRot).before(iconScaleX);
        animSet.play(iconScaleX).before(iconAlpha2);
        animSet.play(iconAlpha2).with(textAlpha2);
        animSet.setStartDelay(100);

        animSet.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                // Alpha is set to zero before the views are made visible, so they don't show fully
                // opaque before the fade-in begins.
                solveIcon.setAlpha(0f);
                solveText.setAlpha(0f);
                solveIcon.setVisibility(View.VISIBLE);
                solveText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                solveIcon.setVisibility(View.GONE);
                solveText.setVisibility(View.GONE);
                // Ends the solve sequence by sliding the card away and notifying the dismiss
                // listener.
                dismiss();
            }


            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });


        ObjectAnimator blurAlpha = ObjectAnimator.ofFloat(blurView, View.ALPHA, 1, 0).setDuration(200);
        ObjectAnimator blurScaleX = ObjectAnimator.ofFloat(blurView, View.SCALE_X, 3, 0).setDuration(200);
        ObjectAnimator blurScaleY = ObjectAnimator.ofFloat(blurView, View.SCALE_Y, 3, 0).setDuration(200);
        AnimatorSet animSet2 = new AnimatorSet();
        animSet2.play(blurAlpha).with(blurScaleX);
        animSet2.play(blurScaleX).with(blurScaleY);
        animSet2.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                blurView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                blurView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // Fades and shrinks the content first, then plays the solve animation
        ObjectAnimator contentAlpha = ObjectAnimator.ofFloat(contentLayout, View.ALPHA, 1, 0)
                .setDuration(100);
        contentAlpha.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // This view animation runs alongside the 100 ms alpha fade and shrinks the content
                // to nothing around its centre; fill-after keeps it shrunk.
                ScaleAnimation scale = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                scale.setDuration(100);
                scale.setFillAfter(true);
                contentLayout.startAnimation(scale);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The content is hidden and the background shown only after the fade, and only
                // then does the icon-and-text set start, so the two phases never overlap.
                contentLayout.setVisibility(View.GONE);
                backgroundLayout.setVisibility(View.VISIBLE);
                animSet.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        contentAlpha.start();

    }

    /**
     * Same lookups and animation as bindViews, but the solve text is first replaced with the
     * ignored string.
     */
    public void showIgnored(boolean animate) {
        backgroundLayout = (RelativeLayout)view.findViewById(R.id.rl_risk4_background);
        contentLayout = (RelativeLayout)view.findViewById(R.id.ll_risk4_content);
        blurView = (ImageView)view.findViewById(R.id.iv_blur);
        solveIcon = (ImageView)view.findViewById(R.id.iv_solve_icon);
        solveText = (TextView)view.findViewById(R.id.tv_solve_text);
        solveText.setText(context.getResources().getString(R.string.ignored));
        playSolveAnimation(animate);
    }


    protected abstract View createView(Object data);

    public void onAttached() {

    }

    public void onDetached() {

    }
}

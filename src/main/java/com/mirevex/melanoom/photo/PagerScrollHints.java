/*
 * Overlays left and right arrow hints on a ViewPager and moves it one page per press. It listens
 * for the pager's page changes, enables each arrow only where a neighbouring page exists, and
 * hides both arrows while the user drags. setViewPager must be called after the pager has its
 * adapter and before any touch, because selection and touch handling read the pager and its page
 * count. An optional Listener is told about each arrow-driven move.
 */
package com.mirevex.melanoom.photo;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mirevex.melanoom.R;

public class PagerScrollHints extends RelativeLayout implements ViewPager.OnPageChangeListener {
    private View leftScrollHint;
    private View rightScrollHint;
    private ViewPager pager;
    private Animation fadeIn;
    private Animation fadeOut;
    /**
     * Set on the first arrow-driven move and never cleared in this class.
     */
    private boolean positionChanged = false;
    private Listener listener;

    public static interface Listener {
        void onPositionChanged(ViewPager pager);
    }

    /**
     * Measured in dp and converted with the display density, so a density of 2.0 gives 50 px of
     * padding.
     */
    public static final int TOUCH_PADDING = 25;

    public PagerScrollHints(Context context) {
        super(context);
        init();
    }

    public PagerScrollHints(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }

    public PagerScrollHints(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        init();
    }

    private void init() {
        leftScrollHint = createScrollHint(true);
        rightScrollHint = createScrollHint(false);

        fadeIn = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        fadeOut = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
    }

    private View createScrollHint(boolean left) {
        final ImageView image = new ImageView(getContext());
        image.setImageResource(left ? R.drawable.scroll_hint_left : R.drawable.scroll_hint_right);

        // Forwards the enabled state to the arrow image, so its drawable can show whether that
        // direction is available.
        FrameLayout frame = new FrameLayout(getContext()) {
            @Override
            public void setEnabled(boolean enabled) {
                super.setEnabled(enabled);
                image.setEnabled(enabled);
            }
        };

        frame.addView(image);
        frame.setOnTouchListener(arrowTouchListener);
        frame.setVisibility(View.INVISIBLE);

        int padding = (int)(TOUCH_PADDING * getResources().getDisplayMetrics().density);
        // Padding goes only on the top, the bottom and the inner side, so each arrow stays against
        // its screen edge while its touch area grows toward the centre.
        frame.setPadding(left ? 0 : padding, padding, left ? padding : 0, padding);

        LayoutParams frameParams = new LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        );

        frameParams.addRule(RelativeLayout.CENTER_VERTICAL);
        frameParams.addRule(left ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);

        addView(frame, frameParams);

        return frame;
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        // Brings the arrows in line with whatever page the pager already shows.
        onPageSelected(pager.getCurrentItem());
    }

    public boolean isPositionChanged() {
        return positionChanged;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void refresh() {
        onPageSelected(pager.getCurrentItem());
    }

    private void showHints() {
        // Checking only the left hint is enough because both hints are shown and hidden together;
        // the check also stops repeated calls from restarting the fade.
        if (leftScrollHint.getVisibility() != View.VISIBLE) {
            leftScrollHint.setVisibility(View.VISIBLE);
            rightScrollHint.setVisibility(View.VISIBLE);
            leftScrollHint.startAnimation(fadeIn);
            // An animation runs on one view at a time: the right hint gets its own.
            rightScrollHint.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
        }
    }

    private void hideHints() {
        leftScrollHint.setVisibility(View.INVISIBLE);
        rightScrollHint.setVisibility(View.INVISIBLE);
        leftScrollHint.startAnimation(fadeOut);
        rightScrollHint.startAnimation(fadeOut);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        showHints();
        leftScrollHint.setEnabled(position > 0);
        // With 3 pages, position 0 disables the left arrow and enables the right one, and position
        // 2 does the reverse; with a single page both arrows are disabled.
        rightScrollHint.setEnabled(position < pager.getAdapter().getCount() - 1);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        switch (state) {
            case ViewPager.SCROLL_STATE_DRAGGING:
                hideHints();
                break;

            // Any other state, such as idle or settling, shows the hints again.
            default:
                showHints();
                break;
        }
    }

    private void notifyPositionChanged() {
        positionChanged = true;

        if (listener != null) {
            listener.onPositionChanged(pager);
        }
    }

    private OnTouchListener arrowTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Acting only on ACTION_DOWN means one press moves exactly one page, and the end
            // checks keep the pager in range even when a disabled arrow is pressed.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                int current = pager.getCurrentItem();

                if (view == leftScrollHint && current > 0) {
                    pager.setCurrentItem(current - 1);
                    notifyPositionChanged();
                } else if (view == rightScrollHint && current < pager.getAdapter().getCount() - 1) {
                    pager.setCurrentItem(current + 1);
                    notifyPositionChanged();
                }
            }

            // Every touch is consumed, so presses on the arrows never reach the views underneath.
            return true;
        }
    };
}

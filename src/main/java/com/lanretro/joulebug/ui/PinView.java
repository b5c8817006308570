/*
 * Draws a pin's progress ring and plays its progress, stroke and reward animations.
 * onFinishInflate binds the child views, and every other method depends on that binding.
 * displayPin styles the ring and posts message 1 after one second. The handler then runs
 * animateProgress, which animates the ring from 0 to the clamped check-in count and posts message
 * 3 for the stroke spring. When a reward is pending it also posts message 2 for the spin and the
 * star burst tinted with the pin's color. setRingProgress and setRecordProgress set progress
 * directly without animation.
 */
package com.lanretro.joulebug.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.lanretro.joulebug.R;
import com.lanretro.joulebug.data.GameRecord;
import com.lanretro.joulebug.data.Pin;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;

import app.ui.SpringAnimator;

import app.dialog.Interpolators;

import app.main.AppState;

import androidx.core.content.ContextCompat;

/**
 * PinView
 * Custom view for showing a pin with progress and the corresponding events.
 */
public class PinView extends RelativeLayout {

    public DensityImageView pinIcon;
    public DensityImageView sponsorImage;
    private CircularProgressBar progressRing;
    private CircularProgressBar shaderView;
    private RelativeLayout particleContainer;

    /**
     * Resting stroke width for the ring. applyPinStyle overwrites it with the ring's real width,
     * and the spring starts and settles at this value.
     */
    private float baseStrokeWidth = 4.0F;
    /**
     * Counts spring updates since the last startStrokeSpring, which resets it to 0.
     */
    private int springTicks = 0;
    private boolean hasPendingReward;

    private final int defaultColor = ContextCompat.getColor(getContext(), R.color.ringColor);

    /**
     * The no-argument Handler uses the looper of the thread that builds the view. Code 1 animates
     * progress, code 2 plays the reward burst, and code 3 starts the stroke spring.
     */
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    animateProgress((Pin) msg.obj);
                    break;
                case 2:
                    playParticles();
                    Pin rewardPin = (Pin) msg.obj;
                    new StarBurst.StarBurstBuilder((Activity) getContext(), particleContainer).setTintColor(getPinColor(rewardPin)).build().emitOnUiThread();
                    break;
                case 3:
                    startStrokeSpring();
                    break;
            }
        }
    };

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void animateProgress(Pin pin) {
        if (AppState.profile == null || AppState.profile.pins == null || pin == null || pin.id == null) {
            return;
        }

        // A pin missing from the profile gives a null record, which getCheckinCount turns into 0.
        GameRecord record = AppState.profile.pins.get(pin.id);
        shaderView.setProgress(0);
        progressRing.setProgress(0);

        float checkinCount = getCheckinCount(record, pin);
        // The ring's radius becomes the target stroke width, so the splash swells until it fills
        // the circle.
        float height = (float) shaderView.getRadius();

        // Giving the shader the same maximum as the ring lets both progress values share one
        // scale.
        shaderView.setMax(pin.totalCount);
        shaderView.setColor(progressRing.getColor());
        ObjectAnimator pinSplash = ObjectAnimator.ofFloat(shaderView, "strokeWidth", height);
        pinSplash.setDuration(250);
        pinSplash.setInterpolator(Interpolators.getLinear());

        ObjectAnimator pinShrink = ObjectAnimator.ofFloat(shaderView, "strokeWidth", 0);
        pinShrink.setDuration(250);
        pinShrink.setInterpolator(Interpolators.getLinear());

        ObjectAnimator shaderViewAnimator = ObjectAnimator.ofFloat(shaderView, "progress", checkinCount);
        shaderViewAnimator.setDuration(500);
        shaderViewAnimator.setInterpolator(Interpolators.getLinear());

        ObjectAnimator colorSplash = ObjectAnimator.ofFloat(progressRing, "width", height);
        colorSplash.setDuration(500);
        colorSplash.setInterpolator(Interpolators.getLinear());

        ObjectAnimator ringAnimator = ObjectAnimator.ofFloat(progressRing, "progress", checkinCount);
        ringAnimator.setDuration(1000);
        ringAnimator.setInterpolator(Interpolators.getEaseInOut());

        // Timeline: the ring's progress runs from 0 to 1000 ms, and the shader progress and the
        // ring width run from 0 to 500 ms. The shader stroke grows from 0 to 250 ms, then shrinks
        // back to 0 from 250 to 500 ms.
        AnimatorSet splashAnim = new AnimatorSet();
        splashAnim.play(ringAnimator).with(pinSplash);
        splashAnim.play(ringAnimator).with(shaderViewAnimator);
        splashAnim.play(ringAnimator).with(colorSplash);
        splashAnim.play(pinShrink).after(pinSplash);

        splashAnim.start();

        Message pinShieldSpring = Message.obtain();
        pinShieldSpring.obj = pin;
        pinShieldSpring.what = 3;
        // The 500 ms delay starts the stroke spring as the shader shrink finishes.
        messageHandler.sendMessageDelayed(pinShieldSpring, 500);

        if (hasPendingReward) {
            Message message = Message.obtain();
            message.obj = pin;
            message.what = 2;
            // Sent without delay, so the reward burst plays alongside the progress animation.
            messageHandler.sendMessage(message);
        }
    }

    private int getPinColor(Pin record) {
        // A null pin or a null or empty color falls back to the ring color resource.
        if (record == null || record.pinThemeColor == null || record.pinThemeColor.isEmpty()) {
            return defaultColor;
        }

        int color = defaultColor;

        try {
            // Prefix a missing "#" so the value parses as an HTML color code like "#ff0000"
            if (!record.pinThemeColor.contains("#")) {
                // The prefixed value is written back onto the Pin, so later calls find the "#"
                // already there.
                record.pinThemeColor = "#" + record.pinThemeColor;
            }

            color = Color.parseColor(record.pinThemeColor);
        } catch (IllegalArgumentException e1) {
            AppState.recordException(e1);
        }

        return color;
    }

    /**
     * Clamps check-ins to the pin's total: 7 check-ins with a total of 5 gives 5, while a null
     * record or a negative count gives 0.
     */
    private int getCheckinCount(GameRecord record, Pin pin) {
        if (record != null && record.num_checkins >= 0) {
            return record.num_checkins > pin.totalCount ? pin.totalCount : record.num_checkins;
        }

        return 0;
    }

    /**
     * The spring starts at the base width with velocity 100 and heads for 11 times that width, for
     * example 4 to 44. After three updates its target is reset to the base width, so the stroke
     * swells and then settles back.
     */
    private void startStrokeSpring() {
        springTicks = 0;

        SpringSystem springSystem = SpringSystem.create();
        Spring spring = springSystem.createSpring();
        spring.setSpringConfig(SpringConfig.fromBouncinessAndSpeed(15, 3));
        spring.setVelocity(100);
        spring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                float value = (float) spring.getCurrentValue();
                progressRing.setStrokeWidth(value);
                // From the fourth update on, every update sets the same end value again.
                if (springTicks >= 3) {
                    spring.setEndValue(baseStrokeWidth);
                }

                springTicks++;
            }
        });
        spring.setCurrentValue(baseStrokeWidth);
        spring.setEndValue(baseStrokeWidth * 11.0);
    }

    private void playParticles() {
        // Springs the whole pin view through a 360-degree rotation using tension 10 and friction
        // 4.
        new SpringAnimator(this, 1, 0)
                .setReversed(false)
                .setRotationConfig(SpringConfig.fromOrigamiTensionAndFriction(10, 4), 360f)
                .start();
    }

    private void applyPinStyle(Pin pin) {
        if (pin == null || pin.id == null) {
            return;
        }

        int color = getPinColor(pin);
        progressRing.setMax(pin.totalCount);
        progressRing.setColor(color);
        // The ring's current stroke width becomes the resting width that later springs return to.
        baseStrokeWidth = progressRing.getStrokeWidth();
    }

    public void displayPin(Pin pin, boolean hasPendingReward) {
        if (pin == null || pin.id == null) {
            return;
        }

        applyPinStyle(pin);
        // The flag is read when message 1 fires one second later, so a second call before then
        // replaces it.
        this.hasPendingReward = hasPendingReward;

        Message message = Message.obtain();
        message.obj = pin;
        message.what = 1;
        messageHandler.sendMessageDelayed(message, 1000);
    }

    public void setRecordProgress(Pin pin, GameRecord record, boolean displayCompletion) {
        if (pin == null || pin.id == null) {
            return;
        }

        applyPinStyle(pin);

        if (record == null) {
            progressRing.setProgress(0);
        } else {
            float checkinCount = getCheckinCount(record, pin);
            // A completed record shown with displayCompletion gets max 1 and progress 1, so the
            // ring is full whatever the count. The next applyPinStyle call restores totalCount as
            // the maximum.
            if (displayCompletion && record.completed) {
                progressRing.setMax(1);
                progressRing.setProgress(1);
            } else {
                progressRing.setProgress(checkinCount);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        pinIcon = findViewById(R.id.pin_icon);
        sponsorImage = findViewById(R.id.pin_sponsor_image);
        progressRing = findViewById(R.id.progress_ring);
        shaderView = findViewById(R.id.shader_view);
        particleContainer = findViewById(R.id.particle_container);
        super.onFinishInflate();
    }

    /**
     * pin.id is read here before setRecordProgress makes its null checks, so pin must not be null
     * when the profile has pins.
     */
    public void setRingProgress(Pin pin) {
        GameRecord record = null;
        // A missing or empty pin map leaves the record null, which draws a progress of 0.
        if (AppState.profile != null && AppState.profile.pins != null && !AppState.profile.pins.isEmpty()) {
            record = AppState.profile.pins.get(pin.id);
        }
        setRecordProgress(pin, record, false);
    }
}

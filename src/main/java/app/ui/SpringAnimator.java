/*
 * Animates a view's scale, rotation, alpha and translation with physics springs, each property
 * enabled separately and driven by its own spring running from 0 to 1. Listeners map spring values
 * onto the view, optionally reversed, and ignore updates while disabled. start snaps every enabled
 * property to its starting value, makes the view visible and posts the spring run repetitions
 * times on a Handler, delayMillis apart. When the alpha spring comes to rest, the view takes the
 * visibility chosen with setEndVisibility.
 */
package app.ui;

import android.os.Handler;
import android.view.View;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.SpringUtil;

public class SpringAnimator {
    private final View target;
    /**
     * The Handler is bound to the Looper of the thread that constructs the animator, so the posted
     * runs execute there.
     */
    private final Handler handler = new Handler();
    private final SpringSystem springSystem = SpringSystem.create();
    private boolean reversed;
    private int repetitions = 1;
    private int delayMillis = 1000;
    private final EnableableSpringListener scaleListener = new EnableableSpringListener() {
        @Override
        public void onSpringUpdate(Spring spring) {
            if (!isEnabled()) {
                return;
            }
            float scale = mapProgress(spring.getCurrentValue());
            target.setScaleX(scale);
            target.setScaleY(scale);
        }
    };
    private float rotationDegrees = 720;
    private final EnableableSpringListener rotationListener = new EnableableSpringListener() {
        @Override
        public void onSpringUpdate(Spring spring) {
            if (!isEnabled()) {
                return;
            }
            float progresss = mapProgress(spring.getCurrentValue());
            target.setRotation(progresss * rotationDegrees);
        }
    };
    private final EnableableSpringListener alphaListener = new EnableableSpringListener() {
        @Override
        public void onSpringAtRest(Spring spring) {
            super.onSpringAtRest(spring);
            // endVisibility starts at -1, which matches none of these constants, so by default
            // visibility is left unchanged at rest.
            if (endVisibility == View.GONE) {
                target.setVisibility(View.GONE);
            } else if (endVisibility == View.INVISIBLE) {
                target.setVisibility(View.INVISIBLE);
            } else if (endVisibility == View.VISIBLE) {
                target.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onSpringUpdate(Spring spring) {
            if (!isEnabled()) {
                return;
            }
            // Forces visibility while alpha animates, so a view left GONE or INVISIBLE by an
            // earlier run still shows the fade.
            if (target.getVisibility() != View.VISIBLE) {
                target.setVisibility(View.VISIBLE);
            }
            target.setAlpha(mapProgress(spring.getCurrentValue()));
        }
    };
    private final EnableableSpringListener translationXListener = new EnableableSpringListener() {
        @Override
        public void onSpringUpdate(Spring spring) {
            if (!isEnabled()) {
                return;
            }
            target.setTranslationX(
                    mapProgress(spring.getCurrentValue()) * translationX
            );
        }
    };
    private final EnableableSpringListener translationYListener = new EnableableSpringListener() {
        @Override
        public void onSpringUpdate(Spring spring) {
            if (!isEnabled()) {
                return;
            }
            target.setTranslationY(
                    mapProgress(spring.getCurrentValue()) * translationY
            );
        }
    };
    private float translationX;
    private float translationY;
    /**
     * These springs are declared after the listeners because field initializers run top to bottom;
     * declaring them earlier would pass null listeners to addListener.
     */
    private final Spring scaleSpring = springSystem.createSpring().addListener(scaleListener);
    private final Spring rotationSpring = springSystem.createSpring().addListener(rotationListener);
    private final Spring alphaSpring = springSystem.createSpring().addListener(alphaListener);
    private final Spring translationXSpring = springSystem.createSpring().addListener(translationXListener);
    private final Spring translationYSpring = springSystem.createSpring().addListener(translationYListener);
    private int endVisibility = -1;

    public SpringAnimator(final View target, final int repetitions, final int delayMillis) {
        this.target = target;
        this.repetitions = repetitions;
        this.delayMillis = delayMillis;
    }

    /**
     * Each spring is put back to 0 and then heads to 1, so every repetition animates the
     * full range.
     */
    private void startSprings() {
        if (scaleListener.isEnabled()) {
            scaleSpring.setCurrentValue(0).setEndValue(1);
        }
        if (rotationListener.isEnabled()) {
            rotationSpring.setCurrentValue(0).setEndValue(1);
        }
        if (alphaListener.isEnabled()) {
            alphaSpring.setCurrentValue(0).setEndValue(1);
        }
        if (translationXListener.isEnabled()) {
            translationXSpring.setCurrentValue(0).setEndValue(1);
        }
        if (translationYListener.isEnabled()) {
            translationYSpring.setCurrentValue(0).setEndValue(1);
        }
    }

    /**
     * The range mapping is an identity from 0..1 to 0..1, so only reversal and clamping change the
     * value. With reversed set, an overshoot to 1.1 gives -0.1, which is clamped to 0. Without it,
     * 1.1 passes through, so scale can bounce past full size.
     */
    private float mapProgress(final double progress) {
        float value = (float) SpringUtil.mapValueFromRangeToRange(progress, 0, 1, 0, 1);
        return Math.max(reversed ? 1 - value : value, 0);
    }

    public SpringAnimator setAlphaConfig(SpringConfig config) {
        if (config == null) {
            config = SpringConfig.defaultConfig;
        }
        // Enabling the listener is what makes startSprings move this spring and lets its updates
        // reach the view; a null config falls back to the library default.
        alphaListener.setEnabled(true);
        alphaSpring.setSpringConfig(config);
        return this;
    }

    public SpringAnimator setRotationConfig(SpringConfig config, final float rotationDegrees) {
        if (config == null) {
            config = SpringConfig.defaultConfig;
        }
        // The spring's 0..1 progress is multiplied by this angle, so for example 720 gives two
        // full turns.
        this.rotationDegrees = rotationDegrees;
        rotationListener.setEnabled(true);
        rotationSpring.setSpringConfig(config);
        return this;
    }

    public SpringAnimator setScaleConfig(SpringConfig config) {
        if (config == null) {
            config = SpringConfig.defaultConfig;
        }
        scaleListener.setEnabled(true);
        scaleSpring.setSpringConfig(config);
        return this;
    }

    public void start() {
        // Calling the listeners directly applies each enabled property's mapped current spring
        // value, so the view shows its starting state during the delay before the first run.
        // Disabled listeners return at once.
        scaleListener.onSpringUpdate(scaleSpring);
        rotationListener.onSpringUpdate(rotationSpring);
        alphaListener.onSpringUpdate(alphaSpring);
        translationXListener.onSpringUpdate(translationXSpring);
        translationYListener.onSpringUpdate(translationYSpring);
        if (target.getVisibility() == View.GONE || target.getVisibility() == View.INVISIBLE) {
            target.setVisibility(View.VISIBLE);
        }
        // Runs are scheduled at 0, delayMillis, 2*delayMillis and so on. For example, 3
        // repetitions with 1000 ms post at 0, 1000 and 2000 ms, and 0 repetitions posts nothing.
        for (int i = 0; i < repetitions; i++) {
            handler.postDelayed(this::startSprings, delayMillis * i);
        }
    }

    public SpringAnimator setReversed(final boolean reversed) {
        this.reversed = reversed;
        return this;
    }

    public SpringAnimator setEndVisibility(final int visibility) {
        this.endVisibility = visibility;
        return this;
    }

    /**
     * Inner rather than static, so subclasses can read target, endVisibility and the translation
     * fields. Listeners start disabled, and the unused callbacks do nothing.
     */
    private abstract class EnableableSpringListener implements SpringListener {
        private boolean enabled;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public void onSpringEndStateChange(Spring spring) {

        }

        @Override
        public void onSpringAtRest(Spring spring) {

        }

        @Override
        public void onSpringActivate(Spring spring) {

        }
    }
}

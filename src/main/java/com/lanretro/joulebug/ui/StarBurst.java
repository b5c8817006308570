/*
 * Builds a Leonids ParticleSystem that bursts a tinted star icon out of a container view, and
 * fires it on the UI thread. StarBurstBuilder holds the particle settings, most of them fixed
 * defaults. build() turns the icon resource into a wrapped, tinted drawable and creates the
 * particle system. Each emitOnUiThread call first turns off clipping on the container's ancestors
 * so particles can draw outside it, then emits one shot of maxParticles particles.
 */
package com.lanretro.joulebug.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.ViewPager;

import com.lanretro.joulebug.R;
import com.plattysoft.leonids.ParticleSystem;

import app.main.AppUtils;

public class StarBurst {
    private ParticleSystem particleSystem;
    @SuppressWarnings("FieldCanBeLocal")
    private int maxParticles;

    @SuppressWarnings("FieldCanBeLocal")
    private Activity activity;
    @SuppressWarnings("FieldCanBeLocal")
    private ViewGroup container;

    /**
     * Walks from the container's parent toward the root. Each ViewGroup on the way has child and
     * padding clipping turned off, and on Lollipop and later outline clipping as well. The
     * container is raised to elevation 1000 so it draws above its siblings.
     */
    private void prepareAndEmit() {
        ViewGroup ancestor = (ViewGroup) container.getParent();
        while (ancestor != null) {
            ancestor.setClipChildren(false);
            ancestor.setClipToPadding(false);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ancestor.setClipToOutline(false);
                container.setElevation(1000f);
            }
            if(ancestor instanceof CardView) {
                ((CardView) ancestor)
                        .setCardElevation(AppUtils.dpToPx(1.01f));
            }
            // A ViewPager ancestor gets child clipping turned back on, so particles stay inside
            // the pager's bounds while other ancestors still let them spill out.
            if(ancestor instanceof ViewPager) {
                ancestor.setClipChildren(true);
            }
            // The walk ends at the first parent that is not a ViewGroup, which happens at the top
            // of the hierarchy.
            ViewParent nextAncestor = ancestor.getParent();
            if (nextAncestor != null && nextAncestor instanceof ViewGroup) {
                ancestor = (ViewGroup)nextAncestor;
            } else {
                ancestor = null;
            }
        }
        // oneShot emits all maxParticles particles at once from the container.
        particleSystem.oneShot(container, maxParticles);
    }

    /**
     * runOnUiThread runs the work at once when called on the UI thread and posts it otherwise,
     * because the view changes must happen on that thread.
     */
    public void emitOnUiThread() {
        activity.runOnUiThread(this::prepareAndEmit);
    }

    /**
     * The icon goes through AppUtils.wrapDrawable, tintDrawable and setupDrawable, in that order.
     * It is then handed to the particle system together with the builder's count, lifetime,
     * acceleration, fade, scale and rotation settings.
     */
    private StarBurst(StarBurstBuilder builder) {
        Drawable iconDrawable = AppUtils.wrapDrawable(
                builder.activity.getResources().getDrawable(builder.drawableRes)
                );
        iconDrawable = AppUtils.tintDrawable(iconDrawable, builder.tintColor);
        iconDrawable = AppUtils.setupDrawable(builder.activity, iconDrawable);

        particleSystem = new ParticleSystem(builder.container, builder.maxParticles, iconDrawable,
                builder.timeToLive)
                .setAcceleration(builder.accelerationRate, builder.emissionAngle)
                .setFadeOut(builder.fadeOutDuration)
                .setScaleRange(builder.minScale, builder.maxScale)
                .setRotationSpeedRange(builder.minRotation, builder.maxRotation);
        maxParticles = builder.maxParticles;
        activity = builder.activity;
        container = builder.container;
    }

    public static final class StarBurstBuilder {
        private int maxParticles;
        private long timeToLive;
        private float minScale;
        private float maxScale;
        private long fadeOutDuration;
        private float accelerationRate;
        private int emissionAngle;
        private float minRotation;
        private float maxRotation;
        private int tintColor;
        private int drawableRes;
        private Activity activity;
        private ViewGroup container;

        /**
         * Defaults are 150 particles living 1500 ms each, a scale of 0.18 to 0.65, a 250 ms
         * fade-out, an acceleration of 0.0007 at angle 90 and a rotation speed fixed at 1. Only
         * tint, fade-out and lifetime have setters, and tintColor stays 0 unless setTintColor is
         * called.
         */
        public StarBurstBuilder(Activity activity, ViewGroup container) {
            maxParticles = 150;
            timeToLive = 1500;
            minScale = 0.18f;
            maxScale = 0.65f;
            fadeOutDuration = 250;
            accelerationRate = 0.0007f;
            emissionAngle = 90;
            minRotation = 1;
            maxRotation = 1;
            drawableRes = R.drawable.ic_jb_star_white_24dp;
            this.activity = activity;
            this.container = container;
        }

        public StarBurst build() {
            return new StarBurst(this);
        }

        public StarBurstBuilder setTintColor(int tintColor) {
            this.tintColor = tintColor;
            return this;
        }

        public StarBurstBuilder setFadeOutDuration(long fadeOutDuration) {
            this.fadeOutDuration = fadeOutDuration;
            return this;
        }

        public StarBurstBuilder setTimeToLive(long timeToLive) {
            this.timeToLive = timeToLive;
            return this;
        }
    }
}

// Stand-in for Leonids (com.plattysoft.leonids:LeonidsLib), which the registry does not serve.
// A one-shot burst as Leonids draws it: every particle starts at the emitter's centre, moves only
// by the acceleration (px/ms², no 1/2 factor, as in Leonids), spins at its rotation speed
// (degrees/s), has a random scale in range and fades out over the last milliseconds of its life.
// Particles are drawn in the parent's overlay, so the parent's layout is not changed.
package com.plattysoft.leonids;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import java.util.Random;

public class ParticleSystem {
    private final ViewGroup parentView;
    private final int maxParticles;
    private final Drawable drawable;
    private final long timeToLive;
    private final Random random = new Random();
    private float acceleration;
    private int accelerationAngle;
    private long fadeOutMillis;
    private float minScale = 1f;
    private float maxScale = 1f;
    private float minRotationSpeed;
    private float maxRotationSpeed;

    public ParticleSystem(ViewGroup parentView, int maxParticles, Drawable drawable, long timeToLive) {
        this.parentView = parentView;
        this.maxParticles = maxParticles;
        this.drawable = drawable;
        this.timeToLive = timeToLive;
    }

    public ParticleSystem setAcceleration(float acceleration, int angle) {
        this.acceleration = acceleration;
        this.accelerationAngle = angle;
        return this;
    }

    public ParticleSystem setFadeOut(long millisecondsBeforeEnd) {
        this.fadeOutMillis = millisecondsBeforeEnd;
        return this;
    }

    public ParticleSystem setScaleRange(float minScale, float maxScale) {
        this.minScale = minScale;
        this.maxScale = maxScale;
        return this;
    }

    public ParticleSystem setRotationSpeedRange(float minRotationSpeed, float maxRotationSpeed) {
        this.minRotationSpeed = minRotationSpeed;
        this.maxRotationSpeed = maxRotationSpeed;
        return this;
    }

    public void oneShot(View emitter, int numParticles) {
        int[] parentLocation = new int[2];
        int[] emitterLocation = new int[2];
        parentView.getLocationInWindow(parentLocation);
        emitter.getLocationInWindow(emitterLocation);
        int count = Math.min(numParticles, maxParticles);
        float[] scales = new float[count];
        float[] rotationSpeeds = new float[count];
        for (int i = 0; i < count; i++) {
            scales[i] = minScale + random.nextFloat() * (maxScale - minScale);
            rotationSpeeds[i] = minRotationSpeed + random.nextFloat() * (maxRotationSpeed - minRotationSpeed);
        }
        double angle = Math.toRadians(accelerationAngle);
        ParticleField field = new ParticleField(
                emitterLocation[0] - parentLocation[0] + emitter.getWidth() / 2f,
                emitterLocation[1] - parentLocation[1] + emitter.getHeight() / 2f,
                (float) (acceleration * Math.cos(angle)), (float) (acceleration * Math.sin(angle)),
                scales, rotationSpeeds);
        field.setBounds(0, 0, parentView.getWidth(), parentView.getHeight());
        parentView.getOverlay().add(field);

        ValueAnimator animator = ValueAnimator.ofFloat(0f, timeToLive).setDuration(timeToLive);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            field.time = (float) a.getAnimatedValue();
            field.invalidateSelf();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                parentView.getOverlay().remove(field);
            }
        });
        animator.start();
    }

    private final class ParticleField extends Drawable {
        private final float startX;
        private final float startY;
        private final float accelerationX;
        private final float accelerationY;
        private final float[] scales;
        private final float[] rotationSpeeds;
        float time;

        ParticleField(float startX, float startY, float accelerationX, float accelerationY,
                      float[] scales, float[] rotationSpeeds) {
            this.startX = startX;
            this.startY = startY;
            this.accelerationX = accelerationX;
            this.accelerationY = accelerationY;
            this.scales = scales;
            this.rotationSpeeds = rotationSpeeds;
        }

        @Override
        public void draw(Canvas canvas) {
            int halfWidth = Math.max(1, drawable.getIntrinsicWidth()) / 2;
            int halfHeight = Math.max(1, drawable.getIntrinsicHeight()) / 2;
            float remaining = timeToLive - time;
            int alpha = fadeOutMillis > 0 && remaining < fadeOutMillis
                    ? (int) (255 * Math.max(0f, remaining) / fadeOutMillis) : 255;
            drawable.setBounds(-halfWidth, -halfHeight, halfWidth, halfHeight);
            drawable.setAlpha(alpha);
            float x = startX + accelerationX * time * time;
            float y = startY + accelerationY * time * time;
            for (int i = 0; i < scales.length; i++) {
                int saved = canvas.save();
                canvas.translate(x, y);
                canvas.rotate(rotationSpeeds[i] * time / 1000f);
                canvas.scale(scales[i], scales[i]);
                drawable.draw(canvas);
                canvas.restoreToCount(saved);
            }
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}

// Stand-in for Leonids (com.plattysoft.leonids:LeonidsLib), a particle effect library that the
// registry does not serve: the members the app calls, drawing nothing.
package com.plattysoft.leonids;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

public class ParticleSystem {

    public ParticleSystem(ViewGroup parentView, int maxParticles, Drawable drawable, long timeToLive) {
    }

    public ParticleSystem setAcceleration(float acceleration, int angle) {
        return this;
    }

    public ParticleSystem setFadeOut(long millisecondsBeforeEnd) {
        return this;
    }

    public ParticleSystem setScaleRange(float minScale, float maxScale) {
        return this;
    }

    public ParticleSystem setRotationSpeedRange(float minRotationSpeed, float maxRotationSpeed) {
        return this;
    }

    /**
     * Draws nothing, unlike Leonids, which emits the particles.
     */
    public void oneShot(View emitter, int numParticles) {
    }
}

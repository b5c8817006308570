package com.lanretro.joulebug.utils.cropimage;

import android.app.Activity;

import java.util.ArrayList;

/**
 * An activity that tells its listeners when it pauses, resumes and is destroyed, so work it
 * started (like a progress dialog) can follow its lifecycle.
 */
public class LifecycleHost extends Activity
{
    private final ArrayList<LifecycleListener> listeners = new ArrayList<>();

    public void addListener(LifecycleListener listener)
    {
        // Duplicates are ignored, so each listener hears each event once.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(LifecycleListener listener)
    {
        listeners.remove(listener);
    }

    // Each dispatch walks a copy, because a listener may remove itself while being called.

    @Override
    protected void onPause()
    {
        // Listeners are told only after the activity's own handling has run.
        super.onPause();
        for (LifecycleListener listener : new ArrayList<>(listeners)) listener.onPause(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        for (LifecycleListener listener : new ArrayList<>(listeners)) listener.onResume(this);
    }

    @Override
    protected void onDestroy()
    {
        // Listeners hear of destruction after super.onDestroy and stay registered.
        super.onDestroy();
        for (LifecycleListener listener : new ArrayList<>(listeners)) listener.onDestroy(this);
    }
}

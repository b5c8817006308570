package com.lanretro.joulebug.utils.cropimage;

/**
 * Lifecycle events of a LifecycleHost; each does nothing unless overridden.
 */
public abstract class LifecycleListener
{
    /**
     * The bodies are empty, so a listener overrides only the events it needs.
     */
    public void onPause(LifecycleHost host)
    {
    }

    public void onResume(LifecycleHost host)
    {
    }

    public void onDestroy(LifecycleHost host)
    {
    }
}

package dialog;

/**
 * Receives a named event, e.g. "pin_finished" once a pin refresh has been applied.
 */
public interface EventCallback {
    /**
     * Only the name is delivered; no data comes with the event.
     */
    void onEvent(String eventName);
}

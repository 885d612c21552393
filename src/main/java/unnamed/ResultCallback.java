/*
 * Generic in T, so one callback shape serves dialogs and tasks with different result types.
 */
package unnamed;

/**
 * Receives the result of a dialog or task: the dialog (or result object) itself, read by the
 * caller for the button pressed and the values entered.
 */
public interface ResultCallback<T> {
    void onResult(T result);
}

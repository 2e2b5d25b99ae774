/*
 * Takes no arguments, so any state the confirmation needs comes from the implementer.
 */
package io.almezo.common.util;

/**
 * Called when the user confirms a MyAlertDialog.
 */
public interface DialogHandler {
    void onConfirm();
}

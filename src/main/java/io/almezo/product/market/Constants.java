/*
 * Keeps process-wide static state: a shared Canvas behind a getter and setter, and a play position
 * that starts at -1.
 */
package io.almezo.product.market;

import android.graphics.Canvas;

public class Constants {
    private static Canvas canvas;
    public static int playPosition = -1;

    public static Canvas getCanvas() {
        return canvas;
    }

    public static void setCanvas(Canvas canvas) {
        Constants.canvas = canvas;
    }
}

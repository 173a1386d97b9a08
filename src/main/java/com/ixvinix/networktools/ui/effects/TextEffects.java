/*
 * Holds one global on/off flag and one glow style: apply gives a text view a cyan shadow of radius
 * 8 with no offset.
 */
package com.ixvinix.networktools.ui.effects;

import android.graphics.Color;
import android.widget.TextView;

/**
 * Visual effects for text views; the signal meter gives its strength text a glow while enabled.
 */
public class TextEffects {
    public static boolean enabled = true;

    public static void apply(TextView view) {
        view.setShadowLayer(8f, 0f, 0f, Color.CYAN);
    }
}

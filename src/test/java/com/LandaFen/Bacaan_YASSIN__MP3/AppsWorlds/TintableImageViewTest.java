/*
 * Inflates the Audio283239 list row under AppTheme and checks its TintableImageView's colour
 * filter. The icon must carry an SRC_IN filter of row_icon while the row is idle, and of accent
 * once the row itself is pressed, so the pressed state has to reach the icon's tint.
 */
package com.LandaFen.Bacaan_YASSIN__MP3.AppsWorlds;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TintableImageViewTest {
    @Test
    public void rowIconIsTintedByItsPressedState() {
        Context context = RuntimeEnvironment.getApplication();
        context.setTheme(R.style.AppTheme);
        View row = LayoutInflater.from(context).inflate(R.layout.audio_list_row_audio283239, null);
        TintableImageView icon = row.findViewById(R.id.row_icon);

        // PorterDuffColorFilter equality compares both colour and mode, so the check fails on a
        // wrong colour or a different blend mode.
        assertEquals(new PorterDuffColorFilter(context.getResources().getColor(R.color.row_icon),
                PorterDuff.Mode.SRC_IN), icon.getColorFilter());
        row.setPressed(true);
        assertEquals(new PorterDuffColorFilter(context.getResources().getColor(R.color.accent),
                PorterDuff.Mode.SRC_IN), icon.getColorFilter());
    }
}

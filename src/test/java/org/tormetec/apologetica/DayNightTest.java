/*
 * Robolectric test that the reader's background starts in the configured day colour and turns to
 * the night colour after the day/night switch action.
 */
package org.tormetec.apologetica;

import static org.junit.Assert.assertEquals;
import static org.tormetec.apologetica.AppDriver.context;
import static org.tormetec.apologetica.AppDriver.reader;
import static org.tormetec.apologetica.AppDriver.start;

import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.tormetec.apologetica.activity.ReaderActivity;
import org.tormetec.apologetica.model.OptionsMain;
import org.tormetec.apologetica.model.QuickAction;
import org.tormetec.apologetica.util.OptionsManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DayNightTest {

    @Test
    public void thePageStartsInTheDayColourAndTheSwitchTurnsItToNight() {
        // The colours are taken from the stored settings before start, so the test compares
        // against whatever the defaults are rather than fixed values.
        OptionsMain settings = OptionsManager.INSTANCE.loadSettings(context());
        ReaderActivity activity = start(1).get();
        // The reader's background is expected to be a plain ColorDrawable.
        assertEquals(settings.fc_back_color_day, ((ColorDrawable) reader(activity).getBackground()).getColor());
        activity.performAction(QuickAction.MODE_SWITCH_DAYNIGHT);
        assertEquals(settings.fc_back_color_night, ((ColorDrawable) reader(activity).getBackground()).getColor());
    }
}

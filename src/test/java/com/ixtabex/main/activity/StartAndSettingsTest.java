/*
 * Follows the app from the splash screen to the main screen and the screens its buttons open, then
 * the first-launch unit choice and the settings screen, all backed by PrefManager. The splash
 * opens ConsumerConnectActivity after about a second. The main screen opens FirstSettingActivity
 * until a unit has been chosen once. SettingActivity shows the stored unit and slider flag and
 * writes them only on Save.
 */
package com.ixtabex.main.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.ixtabex.consumer.activity.ConsumerConnectActivity;
import com.ixtabex.consumer.activity.ConsumerHistoryActivity;
import com.ixtabex.consumer.activity.ConsumerSplashActivity;
import com.ixtabex.consumer.activity.InfoListActivity;
import com.ixtabex.main.R;
import com.ixtabex.main.utils.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartAndSettingsTest {

    /**
     * Each call takes the returned intent off the shadow's queue, so successive calls see
     * successive starts.
     */
    private static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String className(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void launcherOpensMainScreenWhoseButtonsOpenTheirScreens() {
        Activity splash = Robolectric.buildActivity(ConsumerSplashActivity.class).setup().get();
        // Nothing starts at setup; idling the main looper for one second runs the delayed start of
        // the main screen.
        assertNull(nextStarted(splash));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent main = nextStarted(splash);
        assertEquals(ConsumerConnectActivity.class.getName(), className(main));
        assertTrue(splash.isFinishing());

        Activity connect = Robolectric.buildActivity(ConsumerConnectActivity.class, main).setup().get();
        // On a first launch the main screen opens FirstSettingActivity straight away, before any
        // button is tapped.
        assertEquals(FirstSettingActivity.class.getName(), className(nextStarted(connect)));
        connect.findViewById(R.id.btSettings).performClick();
        assertEquals(SettingActivity.class.getName(), className(nextStarted(connect)));
        connect.findViewById(R.id.btHistory).performClick();
        assertEquals(ConsumerHistoryActivity.class.getName(), className(nextStarted(connect)));
        connect.findViewById(R.id.btnInfo).performClick();
        assertEquals(InfoListActivity.class.getName(), className(nextStarted(connect)));
    }

    @Test
    public void firstLaunchAsksForTheUnitOnce() {
        Activity first = Robolectric.buildActivity(FirstSettingActivity.class).setup().get();
        // Choosing per mille closes the screen and stores both the cleared first-launch flag and
        // the unit.
        first.findViewById(R.id.radioPerThousand).performClick();
        assertTrue(first.isFinishing());
        PrefManager prefs = new PrefManager(RuntimeEnvironment.getApplication());
        assertFalse(prefs.isFirstTimeLaunch());
        assertFalse(prefs.isPercentage());

        Activity connect = Robolectric.buildActivity(ConsumerConnectActivity.class).setup().get();
        // With the first-launch flag cleared, the main screen no longer opens the first-setting
        // screen.
        assertNull(nextStarted(connect));
    }

    @Test
    public void settingsShowSwitchAndSaveTheUnitAndSlider() {
        PrefManager prefs = new PrefManager(RuntimeEnvironment.getApplication());
        // Per mille is stored first so the screen opens with that radio checked; the slider box is
        // checked without being set here.
        prefs.changePercentage(false);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        RadioButton percent = settings.findViewById(R.id.radioPercent);
        RadioButton perMille = settings.findViewById(R.id.radioPerThousand);
        CheckBox slider = settings.findViewById(R.id.checkbox);
        assertTrue(perMille.isChecked());
        assertTrue(slider.isChecked());

        // Finish closes without storing what was changed.
        settings.findViewById(R.id.lPercent).performClick();
        assertTrue(percent.isChecked());
        assertFalse(perMille.isChecked());
        settings.findViewById(R.id.btnFinish).performClick();
        assertTrue(settings.isFinishing());
        // The stored unit is still per mille, showing that Finish discarded the change.
        assertFalse(prefs.isPercentage());

        // The per mille row switches back; Save stores both and closes.
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        perMille = settings.findViewById(R.id.radioPerThousand);
        settings.findViewById(R.id.radioPercent).performClick();
        ((View) perMille.getParent()).performClick();
        assertTrue(perMille.isChecked());
        settings.findViewById(R.id.lPercent).performClick();
        ((CheckBox) settings.findViewById(R.id.checkbox)).setChecked(false);
        // Save writes the percent unit and the unchecked slider, then closes the screen.
        settings.findViewById(R.id.btnSave).performClick();
        assertTrue(settings.isFinishing());
        assertTrue(prefs.isPercentage());
        assertFalse(prefs.showSlider());
    }
}

/*
 * Tests the activity named by the manifest's launcher intent, which shows a dialog with privacy
 * text and accept and decline buttons. Accepting stores TOSAccepted in the "fakeGPSJOYSTICK"
 * preferences and starts MainActivity; declining or cancelling finishes without storing anything.
 * launch is shared with StartApp, so both start the app the way a phone's launcher would.
 */
package com.valmerio.fakeGPS;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TOSActivityTest {

    /** Starts the activity that the launcher intent of the manifest names, as a phone does. */
    @SuppressWarnings("unchecked")
    static Activity launch() throws ClassNotFoundException {
        // Resolved from the manifest, so changing the launcher activity there changes what these
        // tests start.
        Intent intent = Fixtures.app().getPackageManager().getLaunchIntentForPackage(Fixtures.app().getPackageName());
        // Unchecked cast, because Class.forName returns Class<?>.
        Class<? extends Activity> start = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(start, intent).setup().get();
    }

    private static SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return Fixtures.app().getSharedPreferences("fakeGPSJOYSTICK", 0);
    }

    @Test
    public void acceptStoresTheChoiceAndOpensTheMainScreen() throws Exception {
        Activity tos = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.ppText)).getText().toString().startsWith("Privacy"));

        dialog.findViewById(R.id.acceptButton).performClick();
        assertTrue(prefs().getBoolean("TOSAccepted", false));
        assertEquals(MainActivity.class.getName(), shadowOf(tos).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tos.isFinishing());

        Activity again = launch();
        // Once the choice is stored, a second launch shows no new dialog (the count of shown
        // dialogs stays 1) and opens MainActivity directly.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void declineAndCancelFinishWithoutStoring() throws Exception {
        Activity tos = launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.declineButton).performClick();
        assertTrue(tos.isFinishing());
        assertFalse(prefs().contains("TOSAccepted"));
        // Declining starts no activity.
        assertNull(shadowOf(tos).getNextStartedActivity());

        Activity second = launch();
        ShadowDialog.getLatestDialog().cancel();
        // Dialog.cancel hands the cancel listener to a posted message, so the looper has to idle
        // before the activity is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.isFinishing());
        assertFalse(prefs().contains("TOSAccepted"));
    }
}

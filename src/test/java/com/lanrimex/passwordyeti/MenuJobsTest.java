/*
 * Robolectric tests of the options menu: the settings dialog, the about dialog and exit. The
 * settings tests read the app's shared preferences directly to check what is written and when.
 * They also start fresh activities to check that saved values are loaded again.
 */
package com.lanrimex.passwordyeti;

import static com.lanrimex.passwordyeti.App.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

    private static SharedPreferences preferences() {
        return context().getSharedPreferences(MainActivity.PREFS_NAME, 0);
    }

    /**
     * The local device ID shows as eight asterisks until it is filled in asynchronously, so this
     * helper waits for it to change before the dialog is used.
     */
    private static AlertDialog openSettings(MainActivity activity) {
        menu(activity, R.id.main_menu_settings);
        View view = dialog().getWindow().getDecorView();
        waitFor(() -> !text(view, R.id.textViewLocalDeviceNameValue).equals("********"));
        return dialog();
    }

    @Test
    public void settingsShowTheLocalDeviceIDAndSaveOnlyOnOk() {
        MainActivity activity = start();
        AlertDialog dialog = openSettings(activity);
        String localDeviceID = text(dialog.getWindow().getDecorView(), R.id.textViewLocalDeviceNameValue);
        // Opening settings has already stored a non-empty local device ID in the preferences.
        assertFalse(preferences().getString("LocalDeviceID", "").isEmpty());
        type(dialog, R.id.editTextRemoteDeviceName, "PC-2");
        dialog.findViewById(R.id.radioMasterpasswordAskAlways).performClick();
        button(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("PC-2", preferences().getString("RemoteDeviceID", null));
        assertEquals(Settings.AskMasterpasswordType_Always, preferences().getInt("AskMasterpasswordType", 0));

        dialog = openSettings(activity);
        type(dialog, R.id.editTextRemoteDeviceName, "PC-3");
        dialog.findViewById(R.id.radioMasterpasswordAskInterval).performClick();
        // Cancel discards both the new remote name and the interval choice, in the preferences and
        // in the activity's Settings object.
        button(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("PC-2", preferences().getString("RemoteDeviceID", null));
        assertEquals(Settings.AskMasterpasswordType_Always, preferences().getInt("AskMasterpasswordType", 0));
        assertEquals(Settings.AskMasterpasswordType_Always, activity.GetSettings().GetAskMasterpasswordType());

        // A new activity reads back the same local device ID and the saved remote name.
        dialog = openSettings(start());
        assertEquals(localDeviceID, text(dialog.getWindow().getDecorView(), R.id.textViewLocalDeviceNameValue));
        assertEquals("PC-2", text(dialog.getWindow().getDecorView(), R.id.editTextRemoteDeviceName));
    }

    @Test
    public void saveAndRestoreStoresTheMasterPasswordEncodedAndNeverAsks() {
        store(item("Mitchell", URL, LOGIN));
        MainActivity activity = start();
        AlertDialog dialog = openSettings(activity);
        dialog.findViewById(R.id.radioMasterpasswordSaveRestore).performClick();
        button(dialog, AlertDialog.BUTTON_POSITIVE);
        // Choosing save and restore with no password entered stores an empty string, not a missing
        // key.
        assertEquals("", preferences().getString("Masterpassword", null));

        dialog = openSettings(activity);
        type(dialog, R.id.editTextMasterpassword, MASTER);
        button(dialog, AlertDialog.BUTTON_POSITIVE);
        String saved = preferences().getString("Masterpassword", "");
        assertFalse(saved.isEmpty());
        // The saved value is non-empty and does not contain the plain master password.
        assertFalse(saved.contains(MASTER));

        MainActivity restarted = start();
        // The dialog count is taken before the unlock and must not grow, because the restored
        // master password is used without asking.
        int dialogs = ShadowDialog.getShownDialogs().size();
        tapRow(restarted, 0);
        detail(restarted, 0).findViewById(R.id.imageViewButtonPasswordUnlock).performClick();
        waitFor(() -> text(detail(restarted, 0), R.id.textPassword).equals(DEMO_PASSWORD));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aboutShowsVersionAndComment() {
        MainActivity activity = start();
        menu(activity, R.id.main_menu_about);
        View view = dialog().getWindow().getDecorView();
        assertEquals("1.0 (Build 1)", text(view, R.id.textViewVersion));
        assertEquals(activity.getString(R.string.dialog_about_comment), text(view, R.id.textViewComment));
    }

    @Test
    @SuppressWarnings("removal")
    public void exitFinishesAndExits() {
        MainActivity activity = start();
        // This security manager allows every permission check but turns System.exit into a
        // SecurityException carrying the exit status. That lets the exit path be observed without
        // ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            menu(activity, R.id.main_menu_exit);
            fail("System.exit was not called");
        } catch (SecurityException e) {
            // The menu must exit with status 0. The manager is removed in finally, so later tests
            // run without it.
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // The activity is also finishing.
        assertTrue(activity.isFinishing());
    }
}

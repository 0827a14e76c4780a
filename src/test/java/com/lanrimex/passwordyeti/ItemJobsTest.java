/*
 * Robolectric tests of the item list screen, run through the App helpers: listing stored items,
 * expanding a row, adding, editing and deleting items, and unlocking passwords that are either
 * computed from the master password or decoded from a stored classic password. Each test seeds the
 * database with store before start. It then checks both what the screen shows and what stored
 * reads back, so a change in the dialogs or the list adapter shows up in both.
 */
package com.lanrimex.passwordyeti;

import static com.lanrimex.passwordyeti.App.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.view.Menu;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import com.lanrimex.passwordyeti.database.Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ItemJobsTest {

    @Test
    public void startListsStoredItemsByName() {
        store(item("zeta", "z.example", "zed"), item("Alpha", "a.example", "al"));
        // The database version is set back to 1 after the items are stored, and the test expects
        // the activity to still list both items when it opens that database.
        SQLiteDatabase database = SQLiteDatabase.openDatabase(context().getDatabasePath("passwordyeti.db").getPath(), null, 0);
        database.setVersion(1);
        database.close();
        MainActivity activity = start();
        ExpandableListView list = list(activity);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        // Alpha comes first although it was stored second, so the list is ordered by name rather
        // than by insertion.
        assertEquals("Alpha", text(row(activity, 0), R.id.itemName));
        assertEquals("zeta", text(row(activity, 1), R.id.itemName));
    }

    @Test
    public void expandingARowShowsItsDetailsAndCollapsesTheOther() {
        store(item("One", "one.example", "user1"), item("Two", "two.example", "user2"));
        MainActivity activity = start();
        tapRow(activity, 0);
        assertEquals("one.example", text(detail(activity, 0), R.id.textURL));
        assertEquals("user1", text(detail(activity, 0), R.id.textLogin));
        // Until unlocked, the password shows as eight asterisks.
        assertEquals("********", text(detail(activity, 0), R.id.textPassword));
        tapRow(activity, 1);
        // Expanding group 1 collapses group 0.
        assertFalse(list(activity).isGroupExpanded(0));
        assertTrue(list(activity).isGroupExpanded(1));
        assertEquals("two.example", text(detail(activity, 1), R.id.textURL));
    }

    @Test
    public void addingAnItemSavesAndListsIt() {
        MainActivity activity = start();
        menu(activity, R.id.main_menu_add_item);
        AlertDialog dialog = dialog();
        type(dialog, R.id.editURL, "shop.example");
        type(dialog, R.id.editLogin, "buyer");
        button(dialog, AlertDialog.BUTTON_POSITIVE);
        // Without a name, the OK button shows the empty-field warning, keeps the dialog open and
        // stores nothing.
        assertEquals(activity.getString(R.string.dialog_item_warn_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertTrue(stored().isEmpty());

        type(dialog, R.id.editName, "Shop");
        ((Spinner) dialog.findViewById(R.id.spinnerMasterpasswordType)).setSelection(2);
        // An empty count likewise keeps the dialog open and stores nothing.
        type(dialog, R.id.editTextMasterpasswordCount, "");
        button(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(dialog.isShowing());
        assertTrue(stored().isEmpty());

        type(dialog, R.id.editTextMasterpasswordCount, "3");
        // The activity is recreated while the dialog is open. The restored dialog must keep every
        // entered field, since the later save is checked for all of them.
        activity = recreate();
        dialog = dialog();
        button(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        Item item = stored().get(0);
        assertEquals("Shop", item.GetName());
        assertEquals("shop.example", item.GetURL());
        assertEquals("buyer", item.GetLogin());
        assertEquals(Item.PasswordType_Master, item.GetPasswordType());
        assertEquals(Item.MasterPasswordType_Medium, item.GetMasterPasswordType());
        assertEquals(3, item.GetMasterPasswordCount());
        assertEquals("Shop", text(row(activity, 0), R.id.itemName));
    }

    @Test
    public void editingTheExpandedItemUpdatesIt() {
        store(item("Mail", "mail.example", "me"));
        MainActivity activity = start();
        // Edit stays disabled until a row is expanded, and the edit dialog then opens prefilled
        // with the expanded item.
        assertFalse(editEnabled(activity));
        tapRow(activity, 0);
        assertTrue(editEnabled(activity));
        menu(activity, R.id.main_menu_edit_item);
        AlertDialog dialog = dialog();
        assertEquals("Mail", text(dialog.getWindow().getDecorView(), R.id.editName));
        assertEquals("mail.example", text(dialog.getWindow().getDecorView(), R.id.editURL));
        assertEquals("me", text(dialog.getWindow().getDecorView(), R.id.editLogin));
        type(dialog, R.id.editName, "Webmail");
        button(dialog, AlertDialog.BUTTON_POSITIVE);
        List<Item> items = stored();
        // Editing updates the existing row instead of adding a new one, so exactly one item
        // remains.
        assertEquals(1, items.size());
        assertEquals("Webmail", items.get(0).GetName());
        assertEquals("Webmail", text(row(activity, 0), R.id.itemName));
    }

    /**
     * Runs create and prepare on a fresh menu, as the system does before showing it, so the
     * enabled state reflects the activity's current expansion.
     */
    private static boolean editEnabled(MainActivity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.main_menu_edit_item).isEnabled();
    }

    @Test
    public void deletingAnItemAsksWithItsName() {
        store(item("Bank", "bank.example", "owner"), item("Club", "club.example", "member"));
        MainActivity activity = start();
        // Flat position 1 is Club, since no group is expanded and the list is ordered by name.
        row(activity, 1).findViewById(R.id.imageViewDeleteItem).performClick();
        idle();
        AlertDialog dialog = dialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Club"));
        // Cancel keeps both items.
        button(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, stored().size());

        row(activity, 1).findViewById(R.id.imageViewDeleteItem).performClick();
        idle();
        button(dialog(), AlertDialog.BUTTON_POSITIVE);
        List<Item> items = stored();
        assertEquals(1, items.size());
        assertEquals("Bank", items.get(0).GetName());
        // The deleted group disappears from the list as well as from the database.
        assertEquals(1, list(activity).getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void unlockShowsTheComputedPasswordAndMasksItAgain() {
        store(item("Mitchell", URL, LOGIN));
        MainActivity first = start();
        tapRow(first, 0);
        detail(first, 0).findViewById(R.id.imageViewButtonPasswordUnlock).performClick();
        idle();
        // With no text entered, OK shows a warning and keeps the master password dialog open.
        button(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(first.getString(R.string.dialog_masterpassword_warn_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
        // After the recreate, the restored dialog accepts the master password and closes. The
        // unlock icon is then tapped again and the master password is asked for again before the
        // password appears.
        MainActivity activity = recreate();
        enterMasterpassword(MASTER);
        assertFalse(dialog().isShowing());
        detail(activity, 0).findViewById(R.id.imageViewButtonPasswordUnlock).performClick();
        idle();
        enterMasterpassword(MASTER);
        // The password is computed in the background, so the test polls until the detail row shows
        // it; a toast marks it as the demo value.
        waitFor(() -> text(detail(activity, 0), R.id.textPassword).equals(DEMO_PASSWORD));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.password_is_demo)));

        // A further tap on the unlock icon masks the password again.
        detail(activity, 0).findViewById(R.id.imageViewButtonPasswordUnlock).performClick();
        idle();
        assertEquals("********", text(detail(activity, 0), R.id.textPassword));
    }

    @Test
    public void classicPasswordsAreStoredEncryptedAndDecodedWithTheMasterPassword() {
        Item stored = item("Old", "old.example", "olduser");
        stored.SetPasswordType(Item.PasswordType_Classic);
        // The classic password is stored encrypted under the master password "right".
        stored.SetClassicPasswordFromText("right", "secret");
        store(stored);
        MainActivity activity = start();
        tapRow(activity, 0);
        detail(activity, 0).findViewById(R.id.imageViewButtonPasswordUnlock).performClick();
        idle();
        // A wrong master password shows the decode failure toast and leaves the password masked.
        enterMasterpassword("wrong");
        assertEquals(activity.getString(R.string.password_decode_classic_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("********", text(detail(activity, 0), R.id.textPassword));
        AlertDialog first = dialog();
        detail(activity, 0).findViewById(R.id.imageViewButtonPasswordUnlock).performClick();
        idle();
        // The failed master password is not kept, so the next unlock opens a new dialog.
        assertTrue(dialog() != first);
        enterMasterpassword("right");
        assertEquals("ssssss", text(detail(activity, 0), R.id.textPassword));

        menu(activity, R.id.main_menu_edit_item);
        // The edit dialog shows the same decoded text in its classic password field.
        assertEquals("ssssss", text(dialog().getWindow().getDecorView(), R.id.editTextClassicPassword));
        button(dialog(), AlertDialog.BUTTON_NEGATIVE);

        menu(activity, R.id.main_menu_add_item);
        AlertDialog dialog = dialog();
        type(dialog, R.id.editName, "New");
        type(dialog, R.id.editURL, "new.example");
        type(dialog, R.id.editLogin, "newuser");
        dialog.findViewById(R.id.radioUseClassicPassword).performClick();
        type(dialog, R.id.editTextClassicPassword, "hidden");
        button(dialog, AlertDialog.BUTTON_POSITIVE);
        Item added = stored().get(0);
        assertEquals("New", added.GetName());
        assertEquals(Item.PasswordType_Classic, added.GetPasswordType());
        // The new item's classic password is encrypted with the master password entered earlier,
        // "right", so decoding it with "wrong" yields an empty string.
        assertEquals("", added.GetClassicPasswordAsText("wrong"));
        assertEquals("hidden", added.GetClassicPasswordAsText("right"));
    }
}

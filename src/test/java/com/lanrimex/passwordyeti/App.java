/*
 * Test helpers that drive MainActivity under Robolectric the way a user would: they seed or read
 * the item database, start or recreate the activity, click menus, dialog buttons and list rows,
 * and poll for background work. The last started activity controller is kept in a static field, so
 * recreate acts on whatever start produced most recently. Most actions idle the paused main looper
 * afterwards, so that posted work and dialogs appear before the test continues.
 */
package com.lanrimex.passwordyeti;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lanrimex.passwordyeti.database.Item;
import com.lanrimex.passwordyeti.database.ItemsDataSource;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.function.BooleanSupplier;

/** Drives MainActivity the way a user does, for the tests. */
final class App {
    static final String LOGIN = "Robert Lee Mitchell";
    static final String URL = "masterpasswordapp.com";
    static final String MASTER = "banana colored duckling";
    /** The Long password of LOGIN, URL and MASTER, counter 1, as the demo shows it. */
    static final String DEMO_PASSWORD = "JJJJJJJJJJJJJJ";

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static Item item(String name, String url, String login) {
        Item item = new Item();
        item.SetName(name);
        item.SetURL(url);
        item.SetLogin(login);
        return item;
    }

    /** Stores the items in the app's database before the activity starts. */
    static void store(Item... items) {
        ItemsDataSource datasource = new ItemsDataSource(context());
        datasource.open();
        for (Item item : items) {
            // The id returned by createItem is written back, so the caller's Item matches its
            // database row.
            item.SetId(datasource.createItem(item));
        }
        datasource.close();
    }

    static List<Item> stored() {
        ItemsDataSource datasource = new ItemsDataSource(context());
        datasource.open();
        List<Item> items = datasource.getAllItems();
        datasource.close();
        return items;
    }

    /**
     * Set by start and used by recreate, so recreate needs an earlier start.
     */
    private static ActivityController<MainActivity> controller;

    static MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /** The last started activity is destroyed and made again, as on a rotation. */
    static MainActivity recreate() {
        controller.recreate();
        idle();
        return controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work (password computation, sending) finish. */
    static void waitFor(BooleanSupplier done) {
        // Polls for up to 60 seconds, idling the main looper each round so results posted from
        // background threads can run, and sleeping 20 ms between checks; passing the deadline
        // fails the test with "timed out".
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void menu(MainActivity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    static AlertDialog dialog() {
        // Returns the most recently shown dialog, so callers must read it right after the action
        // that opens the dialog they mean.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void button(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    static ExpandableListView list(MainActivity activity) {
        return (ExpandableListView) activity.findViewById(android.R.id.list);
    }

    /** The view on screen at the given flat position of the list. */
    static View row(MainActivity activity, int flatPosition) {
        ExpandableListView list = list(activity);
        // getChildAt counts only views on screen, so the flat position is shifted by the first
        // visible one; a row scrolled out of view yields null.
        return list.getChildAt(flatPosition - list.getFirstVisiblePosition());
    }

    static void tapRow(MainActivity activity, int group) {
        ExpandableListView list = list(activity);
        // A group's flat position moves with any expanded group above it, so it is recomputed from
        // the packed position rather than assumed to equal the group index.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        list.performItemClick(row(activity, flat), flat, group);
        idle();
    }

    /** The detail row of the expanded group. */
    static View detail(MainActivity activity, int group) {
        ExpandableListView list = list(activity);
        // Uses child 0 of the group, which exists on screen only once the group is expanded.
        return row(activity, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0)));
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static void enterMasterpassword(String masterpassword) {
        // Expects the master password dialog to be the latest one shown.
        AlertDialog dialog = dialog();
        type(dialog, R.id.editTextMasterpassword, masterpassword);
        button(dialog, AlertDialog.BUTTON_POSITIVE);
    }
}

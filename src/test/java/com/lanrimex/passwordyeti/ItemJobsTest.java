package com.lanrimex.passwordyeti;

import static com.lanrimex.passwordyeti.App.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemJobsTest {

    @Test
    public void startListsStoredItemsByName() {
        store(item("zeta", "z.example", "zed"), item("Alpha", "a.example", "al"));
        MainActivity activity = start();
        ExpandableListView list = list(activity);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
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
        assertEquals("********", text(detail(activity, 0), R.id.textPassword));
        tapRow(activity, 1);
        assertFalse(list(activity).isGroupExpanded(0));
        assertTrue(list(activity).isGroupExpanded(1));
        assertEquals("two.example", text(detail(activity, 1), R.id.textURL));
    }
}

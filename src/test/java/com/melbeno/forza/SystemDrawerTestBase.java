package com.melbeno.forza;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;



/** Steps on ForzaMain's drawer pages: tap a drawer row, pick an action bar menu item, type into a field. */
public abstract class SystemDrawerTestBase extends ForzaTestBase {

    /** The drawer row of the item with this id (row 0 is the header), scrolled into view. */
    protected static View drawerRow(ForzaMain main, int id) {
        RecyclerView drawer = main.findViewById(R.id.RecyclerView);
        drawer.scrollToPosition(id + 1);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder row = drawer.findViewHolderForAdapterPosition(id + 1);
        assertNotNull("drawer row " + id, row);
        return row.itemView;
    }

    protected static void tapDrawerItem(ForzaMain main, int id) {
        drawerRow(main, id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of ForzaMain's action bar menu (also one inside a sub-menu), as a tap on it does. */
    protected static void pickMenuItem(ForzaMain main, int itemId) {
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = main.findViewById(R.id.tool_bar);
        assertNotNull("menu item " + main.getResources().getResourceEntryName(itemId), toolbar.getMenu().findItem(itemId));
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the text key by key, so the field's input type decides what it takes. */
    protected static void type(Activity screen, int fieldId, String text) {
        EditText field = screen.findViewById(fieldId);
        field.requestFocus();
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) {
            field.dispatchKeyEvent(key);
        }
    }
}

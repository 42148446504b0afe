package com.melbeno.forza.adapter;

import android.content.Context;
import android.database.Cursor;

/**
 * Saved login accounts on LoginMenu, one row per user_accounts row (Username, Server, UsedLast),
 * bound by view tag; taps are handled by LoginMenu's list.
 */
public class AccountsCursorAdapter extends BindingCursorAdapter {

    public AccountsCursorAdapter(Context context, Cursor cursor, int flags, int layoutId) {
        super(context, cursor, flags, layoutId);
    }
}

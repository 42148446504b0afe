/*
 * Serves service-call rows to other components through a ContentResolver under the authority
 * com.melbeno.forza.contentprovider. The path svc_call addresses the whole set and
 * svc_call/<number> a single row. Each operation matches the URI, narrows the selection to that
 * _id for single-row URIs, and hands the work to a new ServiceCallTable built on the provider's
 * context. It then notifies observers of the URI, so cursors returned by query are told to reload
 * after inserts, updates and deletes.
 */
package com.melbeno.forza.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

public class ForzaContentProvider extends ContentProvider {

	private static final int SERVICE_CALLS = 1;
	private static final int SINGLE_SERVICE_CALL = 2;

	/**
	 * The two paths map to codes 1 and 2. The # pattern matches only a numeric segment, so
	 * svc_call/abc falls to NO_MATCH and every method here throws IllegalArgumentException for it.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	static {
		sUriMatcher
				.addURI(
						"com.melbeno.forza.contentprovider",
						"svc_call",
						SERVICE_CALLS);
		sUriMatcher.addURI(
				"com.melbeno.forza.contentprovider",
				"svc_call/#",
				SINGLE_SERVICE_CALL);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		Cursor c = null;

		int uriType = sUriMatcher.match(uri);

		switch (uriType) {
		case SERVICE_CALLS:
			// no filtering
			if (TextUtils.isEmpty(sortOrder)) {
				sortOrder = ServiceCallTable.ORDER_BASE;
			}
			break;
		case SINGLE_SERVICE_CALL:
			// get by _ID
			selection = "_id = " + uri.getLastPathSegment()
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");
			break;
		default:
			throw new IllegalArgumentException("Query Unknown URI " + uri);

		}

		ServiceCallTable table = new ServiceCallTable(getContext());
		c = table.getServiceCalls(projection, selection, selectionArgs, null, null, sortOrder);
		
		// Registering the request URI lets the notifyChange calls in insert, update and delete
		// mark this cursor stale.
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {

		case SERVICE_CALLS:
			return "vnd.android.cursor.dir/vnd.com.mwa.forza.contentprovider.svc_call";
			
		case SINGLE_SERVICE_CALL:
			return "vnd.android.cursor.item/vnd.com.mwa.forza.contentprovider.svc_call";

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
				
		ServiceCallTable table = new ServiceCallTable(getContext());
		Uri newUri;
		switch (sUriMatcher.match(uri)) {
		case SERVICE_CALLS:
		case SINGLE_SERVICE_CALL:
			// Both URI forms insert the same way and any id in the URI is ignored. The returned
			// row's URI is built from the new id, and a non-positive id becomes an
			// IllegalArgumentException.
			long id = table.doInsert(values);
			if (id > 0) {
				newUri = ContentUris.withAppendedId(ServiceCallTable.CONTENT_URI, id);
				getContext().getContentResolver().notifyChange(newUri, null);
				return newUri;
			} else {
	            throw new IllegalArgumentException("Unknown URI " + uri);
	        }

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		
		ServiceCallTable table = new ServiceCallTable(getContext());
		
		int rowsDeleted = 0;
		String id;
		
		switch (sUriMatcher.match(uri)) {
			case SERVICE_CALLS:
				rowsDeleted = table.doDelete(selection, selectionArgs);	
				break;
			case SINGLE_SERVICE_CALL:
				// Uses the same _id prefix as query, with the caller's clause, if any, kept in
				// parentheses after AND.
				id = "_id = " + uri.getLastPathSegment();
				if (!TextUtils.isEmpty(selection)) {
					rowsDeleted =
							table.doDelete(
							id + " AND (" + selection + ")",
							selectionArgs);
				}
				else
				{
					rowsDeleted =
							table.doDelete(
							id, 
							selectionArgs);
				}
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Observers are notified even when no rows matched.
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsDeleted;

	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		
		ServiceCallTable table = new ServiceCallTable(getContext());
		int rowsUpdated = 0;
		String id;
		
		switch (sUriMatcher.match(uri)) {
		case SERVICE_CALLS:
			rowsUpdated = table.doUpdate(values, selection, selectionArgs);
			break;
		case SINGLE_SERVICE_CALL:
			id = "_id = " + uri.getLastPathSegment();
			if (!TextUtils.isEmpty(selection)) {
				rowsUpdated =
						table.doUpdate(
						values,
						id	+ (!TextUtils.isEmpty(selection) ?
								" AND (" + selection + ")" :
								""),
								selectionArgs);
			}
			else
			{
				rowsUpdated =
						table.doUpdate(
						values,
						id,
								selectionArgs);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// As in delete, the change is announced for the request URI whatever the row count.
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsUpdated;
		
	}

}

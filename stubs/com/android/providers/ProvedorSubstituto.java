package com.android.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;

import java.util.List;

/**
 * Stand-in for the phone's call log and contacts providers, which the host owns and Robolectric
 * lacks. The start and the tests register it for the authorities call_log and
 * com.android.contacts. Rows live in an in-memory SQLite database, under the framework's column
 * names: calls (CallLog.Calls), contacts (ContactsContract.Contacts) and phones (Phone). The
 * table is the URI's last path segment; a trailing number selects that row's _id.
 */
public class ProvedorSubstituto extends ContentProvider {

	private SQLiteDatabase banco;

	@Override
	public boolean onCreate() {
		banco = SQLiteDatabase.create(null);
		banco.execSQL("CREATE TABLE calls (" + Calls._ID + " INTEGER PRIMARY KEY, " + Calls.NUMBER + " TEXT, "
				+ Calls.CACHED_NAME + " TEXT, " + Calls.DATE + " INTEGER, " + Calls.DURATION + " INTEGER, "
				+ Calls.TYPE + " INTEGER)");
		banco.execSQL("CREATE TABLE contacts (" + Contacts._ID + " INTEGER PRIMARY KEY, " + Contacts.DISPLAY_NAME
				+ " TEXT, " + Contacts.HAS_PHONE_NUMBER + " INTEGER)");
		banco.execSQL("CREATE TABLE phones (" + Phone._ID + " INTEGER PRIMARY KEY, " + Phone.CONTACT_ID
				+ " INTEGER, " + Phone.NUMBER + " TEXT, " + Phone.TYPE + " INTEGER)");
		return true;
	}

	private String tabela(Uri uri) {
		List<String> partes = uri.getPathSegments();
		String ultima = partes.get(partes.size() - 1);
		return TextUtils.isDigitsOnly(ultima) ? partes.get(partes.size() - 2) : ultima;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String ultima = uri.getLastPathSegment();
		if (TextUtils.isDigitsOnly(ultima)) {
			selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { ultima });
		}
		return banco.query(tabela(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, banco.insert(tabela(uri), null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return banco.update(tabela(uri), values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return banco.delete(tabela(uri), selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}

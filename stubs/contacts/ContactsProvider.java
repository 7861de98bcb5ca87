/*
 * Keeps inserted rows in memory per table and answers only one-row queries, returning null for a
 * whole table or a filter, where the phone's contacts provider returns matching rows.
 */
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the phone's contacts provider (authority "contacts", the legacy Contacts API that
 * ListaPrefTel reads), which Robolectric does not have. A test registers it with
 * Robolectric.setupContentProvider. It keeps the rows inserted into content://contacts/people and
 * content://contacts/phones, each table numbering its rows from 1, and answers a query for one row,
 * content://contacts/<table>/<id>, with the columns that were inserted (a person's primary_phone, a
 * phone's number) and _id. Any other query gets no cursor.
 */
public class ContactsProvider extends ContentProvider {

	private final Map<String, List<ContentValues>> tables = new HashMap<String, List<ContentValues>>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		List<ContentValues> rows = tables.computeIfAbsent(uri.getLastPathSegment(), table -> new ArrayList<ContentValues>());
		rows.add(new ContentValues(values));
		return ContentUris.withAppendedId(uri, rows.size());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> path = uri.getPathSegments();
		List<ContentValues> rows = tables.get(path.get(0));
		if (path.size() != 2 || rows == null)
			return null;
		int id = Integer.parseInt(path.get(1));
		if (id < 1 || id > rows.size())
			return null;
		ContentValues row = rows.get(id - 1);
		List<String> columns = new ArrayList<String>(row.keySet());
		columns.add("_id");
		List<Object> values = new ArrayList<Object>();
		for (String column : row.keySet())
			values.add(row.get(column));
		values.add(id);
		MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
		cursor.addRow(values);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Deletes and updates change nothing and report 0 rows in this stub, whereas the phone's
	 * contacts provider applies them.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}

/*
 * Stand-in for the phone's contacts provider (ContactsContract.AUTHORITY), which Robolectric does
 * not have. It keeps the contacts that callers insert (display_name and number; it assigns the
 * _id) and answers the app's three queries: the phone lookup by number, the list of contacts
 * sorted by name, and one contact by its URI.
 */
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ContactsProvider extends ContentProvider {
    private static final int CONTACTS = 1;
    private static final int CONTACT = 2;
    private static final int LOOKUP = 3;

    private final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private final List<ContentValues> mContacts = new ArrayList<ContentValues>();

    @Override
    public boolean onCreate() {
        String authority = Contacts.CONTENT_URI.getAuthority();
        mMatcher.addURI(authority, "contacts", CONTACTS);
        mMatcher.addURI(authority, "contacts/#", CONTACT);
        mMatcher.addURI(authority, "phone_lookup/*", LOOKUP);
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        // Ids run 1, 2, 3 in insert order, and the uri argument is ignored here, unlike the real
        // provider.
        long id = mContacts.size() + 1;
        row.put(Contacts._ID, id);
        mContacts.add(row);
        return ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = mMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        List<ContentValues> rows = new ArrayList<ContentValues>();
        for (ContentValues row : mContacts) {
            // This stub ignores selection, selectionArgs and sortOrder, while the real contacts
            // provider applies them.
            if (match == CONTACTS
                    || (match == CONTACT && row.getAsLong(Contacts._ID) == ContentUris.parseId(uri))
                    || (match == LOOKUP && PhoneNumberUtils.compare(
                            row.getAsString(PhoneLookup.NUMBER), uri.getLastPathSegment()))) {
                rows.add(row);
            }
        }
        if (match == CONTACTS) {
            final Collator collator = Collator.getInstance();
            rows.sort(Comparator.comparing(
                    (ContentValues row) -> row.getAsString(Contacts.DISPLAY_NAME), collator));
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : rows) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is removed and 0 is returned, unlike the real provider, which deletes the
        // matching rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

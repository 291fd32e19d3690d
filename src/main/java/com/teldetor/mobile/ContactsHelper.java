/*
 * Manages the SQLite file contacts.db at schema version 2 with one table, contact, and keeps a
 * single open database in mDb that each operation reopens in read or write mode as needed.
 * Upgrades rename the old table, create the current one, copy rows when a migration exists for the
 * old version, and drop the renamed table.
 */
package com.teldetor.mobile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ContactsHelper extends SQLiteOpenHelper
{
    private static final String sTable = "contact";

    private static final String sCreateDb =
            "CREATE TABLE %s (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, phonenumber TEXT, email TEXT, login TEXT, calls INTEGER);";
    private static final String sAlterDb = "ALTER TABLE %s RENAME TO %s_old;";
    private static final String sDropOldDb = "DROP TABLE %s_old;";
    /**
     * Copies version 1 rows, giving each an empty login.
     */
    private static final String sUpgradeFrom1ToLast =
            "INSERT INTO %s (_id, name, phonenumber, email, login, calls) SELECT _id, name, phonenumber, email, '', calls FROM %s_old ORDER BY _id;";

    private SQLiteDatabase mDb;

    ContactsHelper( final Context context)
    {
        super(context, "contacts.db", null, 2);
    }

    /**
     * Reuses mDb when its mode already fits; otherwise closes it and opens one in the requested
     * mode.
     */
    private void openDatabase(boolean readOnly)
    {
        if (mDb != null) {
            if (mDb.isReadOnly()) {
                if (!readOnly) {
                    closeDatabase();
                    mDb = getWritableDatabase();
                }
            } else {
                if (readOnly) {
                    closeDatabase();
                    mDb = getReadableDatabase();
                }
            }
        } else {
            if (readOnly) {
                mDb = getReadableDatabase();
            } else {
                mDb = getWritableDatabase();
            }
        }
    }

    public void closeDatabase()
    {
        if (mDb != null) {
            mDb.close();
            mDb = null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(String.format(sCreateDb, sTable));
    }

    /**
     * Only an old version of 1 has a copy step; from any other older version the rows are dropped
     * with the renamed table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        if (oldVersion < newVersion) {
            db.execSQL(String.format(sAlterDb, sTable, sTable));
            db.execSQL(String.format(sCreateDb, sTable));
            switch (oldVersion) {
            case 1:
                db.execSQL(String.format(sUpgradeFrom1ToLast, sTable, sTable));
                break;
            default:
                break;
            }
            db.execSQL(String.format(sDropOldDb, sTable));
        }
    }

    public boolean addContact(final Contact contact)
    {
        contact.setId(-1);
        return setContact(contact);
    }

    /**
     * Stores only name, phone, email and login, with calls written as 0 on insert and update
     * alike. Id -1 inserts (insert returns the new row id or -1); any other id updates (update
     * returns the number of rows changed); in both cases a value above zero counts as success.
     */
    public boolean setContact(final Contact contact)
    {
        ContentValues values = new ContentValues();
        values.put("name", contact.getName());
        values.put("phonenumber", contact.getPhoneNumber());
        values.put("email", contact.getEmail());
        values.put("login", contact.getLogin());
        values.put("calls", 0);
        openDatabase(false);
        int id = contact.getId();
        if (id == -1) {
            id = (int)mDb.insert(sTable, null, values);
        } else {
            id = mDb.update(sTable, values, "_id = ?", new String[]{Integer.toString(id)});
        }
        if (id > 0) {
            Log.d("Inserting contact " + contact + " with id " + String.valueOf(id));
            return true;
        }
        Log.e("Error when inserting contact " + contact);
        return false;
    }

    /**
     * Returns true only when exactly one row was removed.
     */
    public boolean deleteContact(final int id)
    {
        int deleted;

        openDatabase(false);
        deleted = mDb.delete(sTable, "_id=?", new String[] {Integer.toString(id)});
        return (deleted == 1);
    }

    /**
     * Returns all columns in table order, sorted by name; Contact.fromCursor relies on that order,
     * and the caller owns the cursor.
     */
    public Cursor getContactCursor()
    {
        openDatabase(true);
        return mDb.query(sTable, null, null, null, null, null, "name");
    }
}

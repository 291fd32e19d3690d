/*
 * Keeps Contact entries in an ArrayList that can itself be parcelled, and builds or reshapes that
 * list: from an array, from a database cursor, or into Folders grouped by each contact's folder
 * name. updateContact merges edited data into the entry with the same login, and uncheckAll clears
 * the list selection state stored on each Contact.
 */
package com.teldetor.mobile;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class Contacts extends ArrayList<Contact> implements Parcelable, Serializable
{
    private static final long serialVersionUID = 2L;

    public static final Parcelable.Creator<Contacts> CREATOR =
            new Parcelable.Creator<Contacts>() {
                public Contacts createFromParcel(Parcel in) {
                    return new Contacts(in);
                }

                public Contacts[] newArray(int size) {
                    return new Contacts[size];
                }
            };

    public Contacts()
    {
        super();
    }

    /**
     * Refills this list from a parcel written by writeToParcel; the Contact class loader lets each
     * element be recreated through Contact.CREATOR.
     */
    public Contacts(Parcel in)
    {
        in.readList(this, Contact.class.getClassLoader());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeList(this);
    }

    /**
     * Finds the first entry whose login equals the given one ignoring case and copies every field
     * except login, folder and id into it; if none matches, the list is left unchanged and nothing
     * is added. Each stored login must be non-null.
     */
    void updateContact(Contact contact)
    {
        for (Iterator<Contact> iterator = iterator(); iterator.hasNext();) {
            Contact existing = iterator.next();
            if (existing.getLogin().equalsIgnoreCase(contact.getLogin())) {
                existing.setName(contact.getName());
                existing.setEmail(contact.getEmail());
                existing.setPhoneNumber(contact.getPhoneNumber());
                existing.setFunction(contact.getFunction());
                existing.setDescription(contact.getDescription());
                existing.setStatus(contact.getStatus());
                existing.setTwilio(contact.getTwilio());
                break;
            }
        }
    }

    static Contacts fromArray(Contact array[])
    {
        Contacts contacts = new Contacts();

        if (array != null) {
            Collections.addAll(contacts, array);
        }
        return contacts;
    }

    /**
     * Reads every row from the cursor's current position to the end and then closes the cursor, so
     * the caller must not use it afterwards.
     */
    static Contacts fromCursor(Cursor cursor)
    {
        Contacts contacts = new Contacts();

        while (cursor.moveToNext()) {
            contacts.add(Contact.fromCursor(cursor));
        }
        cursor.close();
        return contacts;
    }

    /**
     * Groups contacts by folder name ignoring case, with a linear search over the folders built so
     * far; the first contact's spelling names the folder, so "Sales" then "sales" both go into
     * "Sales".
     */
    Folders toFolders()
    {
        Folders folders = new Folders();

        for (Contact contact: this) {
            Folder folder = null;
            for (Iterator<Folder> iterator = folders.iterator(); iterator.hasNext();) {
                Folder existing = iterator.next();
                if (existing.getName().equalsIgnoreCase(contact.getFolder())) {
                    folder = existing;
                    break;
                }
            }
            if (folder == null) {
                folder = new Folder(contact.getFolder());
                folders.add(folder);
            }
            folder.addContact(contact);
        }
        folders.sort();
        return folders;
    }
    
    void uncheckAll()
    {
        for (Iterator<Contact> iterator = iterator(); iterator.hasNext();) {
            Contact contact = iterator.next();
            if (contact.isChecked())
                contact.setChecked(false);
        }
    }
}

/*
 * Named group of contacts with an expanded/collapsed flag, as used by the folder list. Folders
 * order by name, and sortContacts sorts the contained list with the contacts' own natural
 * ordering.
 */
package com.teldetor.mobile;

import java.util.Collections;

public class Folder implements Comparable<Folder> {
    private String      mName;
    private Contacts    mContacts;
    private boolean     mExpanded;


    public Folder(String name) {
        mName = name;
        mContacts = new Contacts();
        mExpanded = false;
    }

    public Folder(String name, Contacts contacts) {
        mName = name;
        // Keeps the given Contacts reference, so later changes to that list are seen through this
        // folder.
        mContacts = contacts;
        mExpanded = false;
    }


    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public Contacts getContacts() {
        return mContacts;
    }

    public void setContacts(Contacts contacts) {
        mContacts = contacts;
    }

    public void addContact(Contact contact) {
        mContacts.add(contact);
    }

    public boolean isEmpty() {
        return mContacts.size() == 0;
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void setExpanded(boolean state) {
        mExpanded = state;
    }

    @Override
    public int compareTo(Folder other) {
        // A folder with a null name throws IllegalArgumentException. A non-null name compared with
        // a folder whose name is null ends in String.compareTo(null), which throws
        // NullPointerException.
        if (mName != null)
            return mName.compareTo(other.mName);
        else
            throw new IllegalArgumentException();
    }

    public void sortContacts() {
        Collections.sort(mContacts);
    }
}

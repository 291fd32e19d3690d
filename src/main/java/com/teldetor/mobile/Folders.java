package com.teldetor.mobile;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The folders of the contact picker. Checked-contact queries return the contacts themselves, not
 * copies, so unchecking the result unchecks them everywhere.
 */
public class Folders extends ArrayList<Folder> {

    /**
     * Sorts the folders by name, then each folder's contacts.
     */
    public void sort() {
        Collections.sort(this);
        for (Folder folder : this) {
            folder.sortContacts();
        }
    }

    public boolean hasCheckedContacts() {
        for (Folder folder : this) {
            for (Contact contact : folder.getContacts()) {
                if (contact.isChecked()) {
                    return true;
                }
            }
        }
        return false;
    }

    public Contacts getCheckedContacts() {
        Contacts contacts = new Contacts();
        for (Folder folder : this) {
            for (Contact contact : folder.getContacts()) {
                if (contact.isChecked()) {
                    contacts.add(contact);
                }
            }
        }
        return contacts;
    }
}

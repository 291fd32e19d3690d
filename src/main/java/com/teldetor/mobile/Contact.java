/*
 * Holds one directory entry (login, name, folder, email, phone, function, free-text description,
 * presence status, a twilio flag and a local database id) and lets it move between Android
 * components as a Parcel or through Java serialization. Both field-based constructors run
 * parseDescription before trimFields, so the email server is taken from the description and then
 * trimmed with the other strings. getColor maps status codes to display colours, match does
 * case-folded substring filtering, and fromCursor builds an entry from a row of the local contacts
 * table.
 */
package com.teldetor.mobile;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Locale;

public class Contact implements Comparable<Contact>, Parcelable, Serializable
{
    /**
     * Presence codes kept in mStatus; getColor maps 0, 1 and 2 to green, red and yellow and
     * anything else to white.
     */
    static final int STATUS_LOGGEDIN = 0;
    static final int STATUS_LOGGEDOUT = 1;
    static final int STATUS_AWAY = 2;

    public static final Parcelable.Creator<Contact> CREATOR =
        new Parcelable.Creator<Contact>()
        {
            public Contact createFromParcel(Parcel in)
            {
                return new Contact(in);
            }

            public Contact[] newArray(int size)
            {
                return new Contact[size];
            }
        };

    private String mLogin;
    private String mName;
    private String mFolder;
    private String mEmail;
    private String mPhoneNumber;
    private String mFunction;
    private String mDescription;
    /**
     * Comes only from a line "email_server=..." in mDescription; it is never parcelled, and the
     * parcel constructor derives it again.
     */
    private String mEmailServer;
    private int mStatus = STATUS_LOGGEDOUT;
    private boolean mTwilio = true;
    /**
     * -1 means not yet stored; ContactsHelper.setContact inserts such a contact and updates one
     * with any other id.
     */
    private int mId;
    // Checked state (for ListView).
    private boolean mChecked;

    public Contact()
    {
        mId = -1;
        mChecked = false;
    }

    public Contact(String login, String name, String folder, String email,
                    String phone, String function, String description,
                    int status, boolean twilio)
    {
        mLogin = login;
        mName = name;
        mFolder = folder;
        mEmail = email;
        mPhoneNumber = phone;
        mFunction = function;
        mDescription = description;
        mStatus = status;
        mTwilio = twilio;
        mId = -1;
        mChecked = false;
        parseDescription();
        trimFields();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later value. mChecked is not in the parcel, so the copy starts unchecked.
     */
    public Contact(Parcel in)
    {
        mLogin = in.readString();
        mName = in.readString();
        mFolder = in.readString();
        mEmail = in.readString();
        mPhoneNumber = in.readString();
        mFunction = in.readString();
        mDescription = in.readString();
        mStatus = in.readInt();
        // The twilio flag travels as one byte, 1 for true and 0 for false.
        mTwilio = (in.readByte() == 1);
        mId = in.readInt();
        parseDescription();
        trimFields();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(mLogin);
        out.writeString(mName);
        out.writeString(mFolder);
        out.writeString(mEmail);
        out.writeString(mPhoneNumber);
        out.writeString(mFunction);
        out.writeString(mDescription);
        out.writeInt(mStatus);
        out.writeByte((byte)(mTwilio ? 1 : 0));
        out.writeInt(mId);
    }

    @Override
    public String toString()
    {
        return mName;
    }

    /**
     * Scans the description line by line for key=value pairs, lower-casing both with French locale
     * rules; only the email_server key is kept, and a later matching line overrides an earlier
     * one. Only the text between the first and second "=" is used: " Email_Server = IMAP1 =x"
     * yields key "email_server" and value "imap1".
     */
    private void parseDescription()
    {
        if (mDescription == null) {
            return;
        }
        String[] lines = mDescription.split("\n");
        if (lines.length == 0) {
            return;
        }
        for (String line: lines) {
            String[] values = line.split("=");
            if (values.length > 1) {
                String key = values[0].trim().toLowerCase(Locale.FRENCH);
                String value = values[1].trim().toLowerCase(Locale.FRENCH);
                if (key.equals("email_server"))
                    mEmailServer = value;
            }
        }
    }

    // getters and setters

    public String getLogin()
    {
        return mLogin;
    }

    public void setLogin(String login)
    {
        mLogin = login;
    }

    public String getName()
    {
        return mName;
    }

    public void setName(String name)
    {
        mName = name;
    }

    String getFolder()
    {
        return mFolder;
    }

    public void setFolder(String folder)
    {
        mFolder = folder;
    }

    public String getEmail()
    {
        return mEmail;
    }

    public void setEmail(String email)
    {
        mEmail = email;
    }

    String getPhoneNumber()
    {
        return mPhoneNumber;
    }

    void setPhoneNumber(String phone)
    {
        mPhoneNumber = phone;
    }

    String getFunction()
    {
        return mFunction;
    }

    void setFunction(String function)
    {
        mFunction = function;
    }

    public String getDescription()
    {
        return mDescription;
    }

    /**
     * Runs parseDescription again so mEmailServer follows the new text; no trimming is applied
     * here.
     */
    public void setDescription(String description)
    {
        mDescription = description;
        parseDescription();
    }

    int getStatus()
    {
        return mStatus;
    }

    void setStatus(int status)
    {
        mStatus = status;
    }

    public boolean getTwilio()
    {
        return mTwilio;
    }

    public void setTwilio(boolean twilio)
    {
        mTwilio = twilio;
    }

    public int getId()
    {
        return mId;
    }

    public void setId(int id)
    {
        mId = id;
    }

    String getEmailServer()
    {
        return mEmailServer;
    }

    boolean isChecked()
    {
        return mChecked;
    }

    void setChecked(boolean checked)
    {
        mChecked = checked;
    }

    public int getColor()
    {
        int color;

        switch (mStatus) {
        case Contact.STATUS_LOGGEDIN:
            color = Color.GREEN;
            break;
        case Contact.STATUS_LOGGEDOUT:
            color = Color.RED;
            break;
        case Contact.STATUS_AWAY:
            color = Color.YELLOW;
            break;
        default:
            color = Color.WHITE;
            break;
        }
        return color;
    }

    /**
     * The filter must already be upper case for the text fields to match, since only the contact
     * side is upper-cased (French locale); the phone number is compared as is. Name, login, email,
     * function and phone must all be non-null.
     */
    boolean match(String filter)
    {
        return mName.toUpperCase(Locale.FRANCE).contains(filter) ||
            mLogin.toUpperCase(Locale.FRANCE).contains(filter) ||
            mEmail.toUpperCase(Locale.FRANCE).contains(filter) ||
            mFunction.toUpperCase(Locale.FRANCE).contains(filter) ||
            mPhoneNumber.contains(filter);
    }

    /**
     * Orders by name with String.compareTo, so ordering is case-sensitive; a null name on this
     * side throws IllegalArgumentException.
     */
    public int compareTo(Contact contact)
    {
        if (mName == null) {
            throw new IllegalArgumentException();
        }
        return mName.compareTo(contact.mName);
    }

    /**
     * Expects columns in the order _id, name, phonenumber, email, login, as returned by
     * ContactsHelper.getContactCursor. Folder, function and description come back empty, status is
     * logged-in and twilio true, since the table stores none of them. The id is set after
     * construction because the constructor resets it to -1.
     */
    static Contact fromCursor(Cursor cursor)
    {
        int id = cursor.getInt(0);
        String name = cursor.getString(1);
        String phone = cursor.getString(2);
        String email = cursor.getString(3);
        String login = cursor.getString(4);
        Contact contact = new Contact(login, name, "", email, phone, "", "", STATUS_LOGGEDIN, true);
        contact.setId(id);
        return contact;
    }

    /**
     * Null fields stay null; only non-null ones lose leading and trailing whitespace.
     */
    private void trimFields()
    {
        if (mLogin != null)
            mLogin = mLogin.trim();
        if (mName != null)
            mName = mName.trim();
        if (mFolder != null)
            mFolder = mFolder.trim();
        if (mEmail != null)
            mEmail = mEmail.trim();
        if (mPhoneNumber != null)
            mPhoneNumber = mPhoneNumber.trim();
        if (mFunction != null)
            mFunction = mFunction.trim();
        if (mDescription != null)
            mDescription = mDescription.trim();
        if (mEmailServer != null)
            mEmailServer = mEmailServer.trim();
    }
}

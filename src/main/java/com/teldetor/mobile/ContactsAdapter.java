/*
 * Turns each Contact of a Contacts list into a contacts_item row, reusing recycled row views
 * through a Holder stored as the view's tag. The name is always shown, while the phone, email and
 * login rows are hidden when null or empty. The adapter keeps its own reference to the list it
 * hands to ArrayAdapter, so getView and getContact read that same list.
 */
package com.teldetor.mobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

class ContactsAdapter extends ArrayAdapter<Contact>
{
    private Contacts mContacts;
    private LayoutInflater mLayoutInflater;

    /**
     * getView is overridden, so the resource id 0 given to the base class is never inflated for
     * list rows.
     */
    ContactsAdapter(Context context, Contacts contacts)
    {
        super(context, 0, contacts);
        mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContacts = contacts;
    }
    
    public View getView(int position, View view, ViewGroup parent)
    {
        Holder holder;

        // A null view means nothing to recycle: inflate the row and cache its four TextViews;
        // otherwise reuse the cached ones.
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.contacts_item, parent, false);
            holder = new Holder();
            holder.name = view.findViewById(R.id.contact_item_name);
            holder.phonenumber = view.findViewById(R.id.contact_item_phonenumber);
            holder.email = view.findViewById(R.id.contact_item_email);
            holder.login = view.findViewById(R.id.contact_item_login);
            view.setTag(holder);
        } else {
            holder = (Holder)view.getTag();
        }
        Contact contact = mContacts.get(position);
        holder.name.setText(contact.getName());
        if (contact.getPhoneNumber() != null && contact.getPhoneNumber().length() > 0) {
            holder.phonenumber.setText(contact.getPhoneNumber());
            holder.phonenumber.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE lets the row shrink; each branch sets visibility because
            // a recycled view may still carry the previous contact's state.
            holder.phonenumber.setVisibility(View.GONE);
        }
        if (contact.getEmail() != null && contact.getEmail().length() > 0) {
            holder.email.setText(contact.getEmail());
            holder.email.setVisibility(View.VISIBLE);
        } else {
            holder.email.setVisibility(View.GONE);
        }
        if (contact.getLogin() != null && contact.getLogin().length() > 0) {
            holder.login.setText(contact.getLogin());
            holder.login.setVisibility(View.VISIBLE);
        } else {
            holder.login.setVisibility(View.GONE);
        }
        return view;
    }

    Contact getContact(int position)
    {
        return mContacts.get(position);
    }

    /**
     * Caches the row's TextViews so recycled rows skip findViewById.
     */
    private static class Holder
    {
        TextView name;
        TextView phonenumber;
        TextView email;
        TextView login;
    }
}

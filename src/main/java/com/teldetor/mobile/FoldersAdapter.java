/*
 * Feeds an expandable list where each group is a Folder and each child is a Contact. Two folder
 * lists are kept: mFolders, which is displayed and may be filtered, and mOriginalFolders, the full
 * set. Filtering builds new Folder objects holding the same Contact objects, so toggling a
 * contact's checked state in the filtered view also changes it in the full set. Expanded state is
 * copied to the full set by folder name. Checked-contact queries read the full set, so contacts
 * hidden by the filter still count.
 */
package com.teldetor.mobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

public class FoldersAdapter extends BaseExpandableListAdapter implements Filterable {
    private Folders             mFolders;
    /**
     * Set to the same list as mFolders at construction and in updateFolders. Only the filter
     * changes mFolders to a separate list.
     */
    private Folders             mOriginalFolders;
    private LayoutInflater      mInflater;
    private String              mKeywords;
    private String              mPreviousKeywords;
    private FoldersFilter       mFilter;
    /**
     * Only stored and returned here; the adapter itself never reads it.
     */
    private boolean             mListenExpanded;


    /**
     * View holder cached in each child row's tag, so recycled rows skip findViewById.
     */
    private static class Holder {
        public CheckBox     contact;
        public ImageView    twilio;
        public ImageView    email;
        public ImageView    visio;
    }


    FoldersAdapter(Context context, Folders folders) {
        super();
        mFolders = folders;
        mOriginalFolders = folders;
        mInflater = LayoutInflater.from(context);
        mFilter = new FoldersFilter();
        mListenExpanded = true;
    }




    //////////////////////////////////////////////// PUBLIC METHODS ////////////////////////////////////////////////////////////////
    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        return mFolders.get(groupPosition).getContacts().get(childPosition);
    }

    /**
     * Ids are plain positions. They match hasStableIds only as long as the item order does not
     * change between refreshes.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        Holder holder;
        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.visio_contacts_item, parent, false);
            holder = new Holder();
            holder.contact = convertView.findViewById(R.id.contact);
            holder.twilio = convertView.findViewById(R.id.twilio);
            holder.email = convertView.findViewById(R.id.email);
            holder.visio = convertView.findViewById(R.id.visio);
            convertView.setTag(holder);
        }
        else
            holder = (Holder)convertView.getTag();


        Contact contact = (Contact)getChild(groupPosition, childPosition);
        String text = contact.getName();
        // A contact with no name is shown by its login instead.
        if(text.isEmpty())
            text = contact.getLogin();
        holder.contact.setText(text);
        holder.contact.setChecked(contact.isChecked());

        // Twilio needs the contact flag plus a valid login email or phone number. Visio needs a
        // valid login email and a status other than STATUS_LOGGEDOUT.
        boolean isTwilioEnabled = contact.getTwilio() && (Utils.isEmailValid(contact.getLogin()) || Utils.isPhoneNumberValid(contact.getPhoneNumber()));
        boolean isEmailEnabled = Utils.isEmailValid(contact.getEmail());
        boolean isVisioEnabled = Utils.isEmailValid(contact.getLogin()) && contact.getStatus() != Contact.STATUS_LOGGEDOUT;
        holder.twilio.setEnabled(isTwilioEnabled);
        holder.email.setEnabled(isEmailEnabled);
        holder.visio.setEnabled(isVisioEnabled);


        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        return mFolders.get(groupPosition).getContacts().size();
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return mFolders.get(groupPosition);
    }

    @Override
    public int getGroupCount()
    {
        return mFolders.size();
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        if(convertView == null)
            convertView = mInflater.inflate(R.layout.visio_folders_item, parent, false);
        // The folder row layout's root is used directly as a TextView.
        TextView textView = (TextView)convertView;
        textView.setText(((Folder)getGroup(groupPosition)).getName());

        return convertView;
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

    public void setClicked(int groupPosition, int childPosition) {
        Contact contact = (Contact)getChild(groupPosition, childPosition);
        // Each call flips the checked state, so a second click on the same row unchecks it.
        boolean checked = !contact.isChecked();
        contact.setChecked(checked);
        //
        //  Make sure the group is expanded if one contact is checked
        //
        if(checked)
            setGroupExpanded(groupPosition, true);
        // Redraws the rows after both the checkbox change and any group expansion.
        notifyDataSetChanged();
    }

    public boolean hasCheckedContacts() { return mOriginalFolders.hasCheckedContacts(); }
    public Contacts getCheckedContacts() {
        return mOriginalFolders.getCheckedContacts();
    }

    public void setGroupExpanded(int groupPosition, boolean expanded) {
        Folder folder = mFolders.get(groupPosition);
        folder.setExpanded(expanded);
        //
        //  Apply the same state to the matching unfiltered folder
        //
        for(Folder originalFolder : mOriginalFolders) {
            // Folders are matched by exact name. The first original folder with that name gets the
            // state, so folders with duplicate names would share one target.
            if(originalFolder.getName().equals(folder.getName())) {
                originalFolder.setExpanded(expanded);
                break;
            }
        }
    }

    public boolean isGroupExpanded(int groupPosition) {
        return mFolders.get(groupPosition).isExpanded();
    }

    public void updateContact(Contact contact) {
        for(Folder folder : mFolders)
            folder.getContacts().updateContact(contact);
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    public boolean hasKeywords() { return mKeywords != null && mKeywords.length() > 0; }

    public void setListenExpanded(boolean enable) { mListenExpanded = enable; }

    public boolean getListenExpanded() { return mListenExpanded; }

    /**
     * Expanded state moves from current folders to new ones with the same name, ignoring case, so
     * a refresh does not collapse what the user opened. Folders with no counterpart keep the state
     * they arrived with.
     */
    public void updateFolders(Folders folders) {
        for(Folder folder : mFolders) {
            for (Folder newFolder : folders) {
                if (folder.getName().equalsIgnoreCase(newFolder.getName())) {
                    newFolder.setExpanded(folder.isExpanded());
                    break;
                }
            }
        }

        // Both references point to the new list, which also drops any filtered view until the
        // filter runs again.
        mFolders = folders;
        mOriginalFolders = folders;
    }




    //////////////////////////////////////////////// PRIVATE CLASSES ///////////////////////////////////////////////////////////////
    private class FoldersFilter extends Filter {
        /**
         * Filter runs this on a worker thread and delivers the result to publishResults on the UI
         * thread.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            mKeywords = constraint.toString();
            //
            //  Keep filtering the currently displayed folders while the keywords only grow;
            //  otherwise start again from the unfiltered folders
            //
            Folders folders = mFolders;
            // Example: after "an", typing "ann" starts with "an", so only the already filtered
            // folders are searched. Going back to "a" does not start with "ann", so the search
            // restarts from the full set. On the very first run the previous keywords are null,
            // and mFolders is used.
            if(mPreviousKeywords != null && !mKeywords.startsWith(mPreviousKeywords))
                folders = mOriginalFolders;
            mPreviousKeywords = mKeywords;

            FilterResults results = new FilterResults();
            if(constraint.length() == 0) {
                // An empty constraint returns the chosen source list without copying, which after
                // a deletion is the full set.
                results.values = folders;
                results.count = folders.size();
            }
            else {
                Folders filteredFolders = new Folders();
                // Keywords are upper-cased with a fixed French locale before being passed to
                // Contact.match.
                String keywords = mKeywords.toUpperCase(Locale.FRANCE);
                for(Folder folder : folders) {
                    // Copies name and expanded state but holds only matching contacts. Folders
                    // with no match are left out entirely.
                    Folder filteredFolder = new Folder(folder.getName());
                    filteredFolder.setExpanded(folder.isExpanded());
                    for(Contact contact : folder.getContacts()) {
                        if(contact.match(keywords))
                            filteredFolder.addContact(contact);
                    }
                    if(!filteredFolder.isEmpty())
                        filteredFolders.add(filteredFolder);
                }

                results.values = filteredFolders;
                results.count = filteredFolders.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            mFolders = (Folders)results.values;
            notifyDataSetChanged();
        }
    }
}

/*
 * Lists contacts grouped into folders, VisioClient's folders plus a device-contacts folder, lets
 * the user check contacts, and returns the checked ones with an action string ("call" or
 * "send_email") to the caller through setResult. GetContactTask runs doListFolders in the
 * background and hands the result to doUpdateFolders on the UI thread, which builds the
 * FoldersAdapter. Adding a contact goes through EditContactActivity, after which SetContactTask
 * saves it and reloads the list. The search box filters the adapter, and VISIO_UPDATE_CONTACT
 * messages update single contacts while the screen is open. Group expansion is stored in the
 * adapter and reapplied by expandAll after each data change.
 */
package com.teldetor.mobile;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.ImageButton;

import java.lang.ref.WeakReference;

public class CallContactsActivity extends ExpandableListActivity implements View.OnClickListener, ExpandableListView.OnChildClickListener, TextWatcher, Handler.Callback
{
    /**
     * Request code for EditContactActivity, matched in onActivityResult.
     */
    public static final int REQUEST_EDIT_CONTACT = 0;

    private Button mCallButton;
    private Button mSendEmailButton;
    private EditText mSearch;
    private ExpandableListView mListView;
    private FoldersAdapter mAdapter;
    /**
     * Read from the "canCall" extra after fillData starts; this is fine because the load result
     * reaches updateButtons on the UI thread only after onCreate returns.
     */
    private boolean mCanCall = true;
    /**
     * Created on the UI thread, so messages are delivered there to handleMessage.
     */
    private final Handler mHandler = new Handler(this);


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_call_contacts);

        mListView = findViewById(android.R.id.list);
        mListView.setOnChildClickListener(this);

        mCallButton = findViewById(R.id.call);
        if (mCallButton != null)
        {
            mCallButton.setEnabled(false);
            mCallButton.setOnClickListener(this);
        }
        mSendEmailButton = findViewById(R.id.send_email);
        if (mSendEmailButton != null)
        {
            mSendEmailButton.setEnabled(false);
            mSendEmailButton.setOnClickListener(this);
        }
        mSearch = findViewById(R.id.search);
        mSearch.addTextChangedListener(this);
        // Stays hidden until doUpdateFolders shows a non-empty folder list.
        mSearch.setVisibility(View.GONE);

        ImageButton addButton = findViewById(R.id.add_contact);
        if (addButton != null)
            addButton.setOnClickListener(this);

        fillData();

        mCanCall = getIntent().getBooleanExtra("canCall", true);
        // This handler receives contact updates (VISIO_UPDATE_CONTACT) while the screen is open.
        VisioClient.sInstance.setHandler(mHandler);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a confirmed edit that carries extras is saved; a cancelled edit leaves the list as
        // it is.
        if ((requestCode == REQUEST_EDIT_CONTACT) && (resultCode == RESULT_OK))
        {
            Bundle bundle = data.getExtras();
            if (bundle == null)
                return;
            Contact contact = bundle.getParcelable("contact");
            new SetContactTask(this).execute(contact);
        }
    }

    private void fillData()
    {
        new GetContactTask(this).execute();
    }

    /**
     * Call needs at least one checked contact and mCanCall; email needs at least one checked
     * contact and Log.useEmail.
     */
    private void updateButtons()
    {
        boolean haveContacts = mAdapter.hasCheckedContacts();
        mCallButton.setEnabled(haveContacts && mCanCall);
        mSendEmailButton.setEnabled(haveContacts && Log.useEmail);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
    {
        if (mAdapter == null)
            return false;
        // The adapter records the click, and the buttons are then recomputed from its checked set.
        mAdapter.setClicked(groupPosition, childPosition);
        updateButtons();
        return true;
    }

    @Override
    public void onClick(View v)
    {
        String action;
        int viewID = v.getId();

        if (viewID == R.id.add_contact)
        {
            Intent intent = new Intent(this, EditContactActivity.class);
            startActivityForResult(intent, REQUEST_EDIT_CONTACT);
            return;
        }

        // Any other view yields an empty action string, which is still returned with the checked
        // contacts.
        if (viewID == R.id.call)
            action = "call";
        else if (viewID == R.id.send_email)
            action = "send_email";
        else
            action = "";

        if (mAdapter == null)
            return;

        Contacts contacts = mAdapter.getCheckedContacts();

        Bundle extras = new Bundle();
        extras.putParcelable("contacts", contacts);
        extras.putString("action", action);

        Intent intent = new Intent();
        intent.putExtras(extras);
        contacts.uncheckAll();
        setResult(RESULT_OK, intent);

        finish();
    }

    /**
     * Runs on the background thread; when VisioClient has no contact list, only the device folder
     * can appear, and that folder is added only if it holds at least one contact.
     */
    Folders doListFolders()
    {
        Contacts contacts = VisioClient.sInstance.getContacts();
        Folders folders;

        if (contacts != null)
            folders = contacts.toFolders();
        else
            folders = new Folders();

        Folder localContacts = new Folder(getString(R.string.local_contacts));

        Cursor cursor = new ContactsHelper(this).getContactCursor();
        while (cursor.moveToNext())
        {
            localContacts.addContact(Contact.fromCursor(cursor));
        }

        // Closed only after all rows have been read into the folder.
        cursor.close();
        if (!localContacts.isEmpty())
            folders.add(localContacts);

        return folders;
    }

    /**
     * Runs on the UI thread; a null or empty result returns early, so the search box stays hidden
     * and the buttons are not touched.
     */
    void doUpdateFolders(Folders folders)
    {
        if ((folders == null) || (folders.size() <= 0))
            return;

        if (mAdapter != null)
            mAdapter.updateFolders(folders);

        mAdapter = new FoldersAdapter(this, folders);
        // Reapplies expansion whenever the data changes, for example after a filter pass or a
        // contact update.
        mAdapter.registerDataSetObserver(new DataSetObserver()
        {
            @Override
            public void onChanged()
            {
                expandAll();
            }
        });
        mListView.setAdapter(mAdapter);
        mSearch.setVisibility(View.VISIBLE);
        expandAll();
        updateButtons();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        if (mAdapter == null)
            return;
        // Each text change filters with the whole current text.
        Filter filter = mAdapter.getFilter();
        if (filter == null)
            return;

        String keywords = s.toString();
        filter.filter(keywords);
    }

    @Override
    public void afterTextChanged(Editable s)
    {
    }

    /**
     * Groups take their stored expansion, but all groups expand while keywords are set so matches
     * are visible. Listening is switched off during the loop, so the onGroupExpand and
     * onGroupCollapse calls it causes do not overwrite the stored state; otherwise a forced
     * expansion during a search would be remembered as the user's choice.
     */
    private void expandAll()
    {
        if (mAdapter == null)
            return;
        mAdapter.setListenExpanded(false);
        boolean hasKeywords = mAdapter.hasKeywords();
        int count = mAdapter.getGroupCount();
        for (int i = 0; i < count; i++)
        {
            if (hasKeywords || mAdapter.isGroupExpanded(i))
                mListView.expandGroup(i);
            else
                mListView.collapseGroup(i);
        }
        mAdapter.setListenExpanded(true);
    }

    /**
     * Records a collapse only when it comes from the user, not from expandAll.
     */
    @Override
    public void onGroupCollapse(int groupPosition)
    {
        if (mAdapter == null)
            return;
        if (mAdapter.getListenExpanded())
            mAdapter.setGroupExpanded(groupPosition, false);
    }

    @Override
    public void onGroupExpand(int groupPosition)
    {
        if (mAdapter == null)
            return;
        if (mAdapter.getListenExpanded())
            mAdapter.setGroupExpanded(groupPosition, true);
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // Messages that arrive after finish has begun are reported as unhandled.
        if (isFinishing())
            return false;

        boolean dispatched = true;

        switch (msg.what)
        {
            // Contact update
            case Messages.VISIO_UPDATE_CONTACT:
            {
                Bundle data = msg.getData();
                Contact contact = data.getParcelable("contact");
                // No list yet (still loading, or nothing to list): the next load reads the update.
                if (mAdapter != null)
                    mAdapter.updateContact(contact);
                break;
            }
            default:
            {
                dispatched = false;
                // Unknown messages are logged and reported as unhandled.
                Log.w("Message " + msg + "not processed in CallContactsActivity");
            }
        }

        return dispatched;
    }

    private static class GetContactTask extends AsyncTask<Void, Void, Folders>
    {
        /**
         * A weak reference, so a pending task does not keep a closed activity alive; both
         * callbacks do nothing once it is gone.
         */
        final WeakReference<CallContactsActivity> mActivity;

        GetContactTask(CallContactsActivity activity)
        {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        protected Folders doInBackground(Void... voids)
        {
            CallContactsActivity activity = mActivity.get();
            return activity == null ? null : activity.doListFolders();
        }

        @Override
        protected void onPostExecute(Folders folders)
        {
            CallContactsActivity activity = mActivity.get();
            if (activity != null)
                activity.doUpdateFolders(folders);
        }
    }

    private static class SetContactTask extends AsyncTask<Contact, Integer, Boolean>
    {
        final WeakReference<CallContactsActivity> mActivity;

        SetContactTask(CallContactsActivity activity)
        {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(Contact... params)
        {
            Contact contact = params[0];
            CallContactsActivity activity = mActivity.get();
            if (activity == null)
                return false;
            // Only a true result from ContactsHelper triggers a reload.
            return new ContactsHelper(activity).addContact(contact);
        }

        @Override
        protected void onPostExecute(Boolean saved)
        {
            CallContactsActivity activity = mActivity.get();
            // Starts a fresh GetContactTask so the added contact appears in the list.
            if (saved && activity != null)
                activity.fillData();
        }
    }
}

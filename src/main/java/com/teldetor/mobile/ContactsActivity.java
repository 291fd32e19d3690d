/*
 * Shows the contacts stored in the local database through ContactsAdapter and lets the user add,
 * edit and delete them. Every database access runs in an AsyncTask that holds the activity through
 * a WeakReference, and each successful write calls fillData to reload the whole list. mPosition
 * carries the row chosen by a click, the context menu or the add button on to the later edit or
 * delete step. Edits go to EditContactActivity as a "contact" parcelable extra and come back the
 * same way to onActivityResult.
 */
package com.teldetor.mobile;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public class ContactsActivity extends ListActivity implements View.OnClickListener, ConfirmDialog.Listener
{
    static public final int REQUEST_EDIT_CONTACT = 0;

    static public final int DIALOG_CONFIRM = 4;

    private ContactsHelper mHelper;
    private ContactsAdapter mAdapter;
    /**
     * List row the next edit or delete acts on; -1 means a new contact.
     */
    private int mPosition = -1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        registerForContextMenu(getListView());
        mHelper = new ContactsHelper(this);
        ((Button)findViewById(R.id.add_contact)).setOnClickListener(this);
        fillData();
    }

    /**
     * Releases the database that ContactsHelper keeps open between calls.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        mHelper.closeDatabase();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch(id) {
        case DIALOG_CONFIRM:
            dialog = new ConfirmDialog(this, getString(R.string.confirm_delete_contact));
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Managed dialogs are created once and reused, so the listener is attached here, each time the
     * dialog is shown, rather than in onCreateDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        switch(id) {
        case DIALOG_CONFIRM:
        {
            ((ConfirmDialog)dialog).setListener(this);
            break;
        }
        default:
            super.onPrepareDialog(id, dialog);
            break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.contacts_context, menu);
        } catch (ClassCastException e) {
            Log.w("Unable to inflate contacts menu: " + e);
        }
    }

    /**
     * The row position is stored before dispatch because displayContact and the confirm dialog
     * read mPosition later; menu info of another type clears it and leaves the item unhandled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        try {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
            mPosition = menuInfo.position;
        } catch (ClassCastException e) {
            mPosition = -1;
            return false;
        }
        int itemId = item.getItemId();
        if (itemId == R.id.edit) {
            return displayContact();
        } else if (itemId == R.id.delete) {
            return displayConfirm();
        } else {
            return super.onContextItemSelected(item);
        }
    }

    ContactsHelper getHelper()
    {
        return mHelper;
    }

    private void fillData()
    {
        new GetContactsTask(this).execute();
    }

    /**
     * Ignores other request codes, cancelled edits and results without extras; otherwise saves the
     * returned contact in the background, which inserts it when its id is -1.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode != REQUEST_EDIT_CONTACT) {
            return;
        }
        if (resultCode != RESULT_OK) {
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        Contact contact = extras.getParcelable("contact");
        new SetContactTask(this).execute(contact);
    }

    /**
     * With mPosition below zero a blank Contact with id -1 is sent, so the edit result becomes an
     * insert.
     */
    private boolean displayContact()
    {
        Contact contact;

        if (mPosition < 0) { // Add new contact.
            contact = new Contact();
        } else {
            contact = mAdapter.getContact(mPosition);
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable("contact", contact);
        Intent intent = new Intent(this, EditContactActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_EDIT_CONTACT);
        return true;
    }

    private boolean displayConfirm()
    {
        showDialog(DIALOG_CONFIRM);
        return true;
    }

    /**
     * A tap only remembers the row and hints to long-press, since edit and delete live in the
     * context menu.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        mPosition = position;
        Toast.makeText(this, R.string.long_press, Toast.LENGTH_SHORT).show();
    }

    /**
     * The add button resets mPosition so displayContact opens an empty contact.
     */
    @Override
    public void onClick(View v)
    {
        mPosition = -1;
        displayContact();
    }

    void updateContacts(Contacts contacts)
    {
        setListAdapter(mAdapter = new ContactsAdapter(this, contacts));
    }

    /**
     * Loads all rows on a worker thread; if the activity has been collected it returns null and
     * skips the update.
     */
    private static class GetContactsTask extends AsyncTask<Void, Void, Contacts>
    {
        final WeakReference<ContactsActivity> mActivity;

        GetContactsTask(final ContactsActivity activity)
        {
            mActivity = new WeakReference<>(activity);
        }

        protected Contacts doInBackground(Void... voids)
        {
            final ContactsActivity activity = mActivity.get();
            return activity == null ? null : Contacts.fromCursor(activity.getHelper().getContactCursor());
        }

        protected void onPostExecute(final Contacts contacts)
        {
            final ContactsActivity activity = mActivity.get();
            if (activity != null) {
                activity.updateContacts(contacts);
            }
        }
    }

    /**
     * Saves one contact off the UI thread and reloads the list only when ContactsHelper reports
     * success.
     */
    private static class SetContactTask extends AsyncTask<Contact, Integer, Boolean>
    {
        final WeakReference<ContactsActivity> mActivity;

        SetContactTask(final ContactsActivity activity)
        {
            mActivity = new WeakReference<>(activity);
        }

        protected Boolean doInBackground(final Contact... contacts)
        {
            final ContactsActivity activity = mActivity.get();
            return activity != null && activity.getHelper().setContact(contacts[0]);
        }

        protected void onPostExecute(final Boolean result)
        {
            final ContactsActivity activity = mActivity.get();
            if (result && activity != null) {
                activity.fillData();
            }
        }
    }

    /**
     * Deletes by database id; success means exactly one row was removed, which triggers a reload.
     */
    private static class DeleteContactTask extends AsyncTask<Integer, Integer, Boolean>
    {
        final WeakReference<ContactsActivity> mActivity;

        DeleteContactTask(final ContactsActivity activity)
        {
            mActivity = new WeakReference<>(activity);
        }

        protected Boolean doInBackground(final Integer... ids)
        {
            final ContactsActivity activity = mActivity.get();
            return activity != null && activity.getHelper().deleteContact(ids[0]);
        }

        protected void onPostExecute(final Boolean result)
        {
            final ContactsActivity activity = mActivity.get();
            if (result && activity != null) {
                activity.fillData();
            }
        }
    }

    /**
     * The id is read from the adapter on the UI thread before the task starts, so the task needs
     * only the id, not the position.
     */
    public void onDialogConfirmClick(boolean yes)
    {
        if (yes && mPosition > -1) {
            new DeleteContactTask(this).execute(mAdapter.getContact(mPosition).getId());
        }
    }

    public void onDialogConfirmCancel()
    {
    }
}

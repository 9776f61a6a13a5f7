/*
 * Lists the phone's address-book contacts, separating those with a note (labeled registered) from
 * those without and, among registered ones, those already in the cloud contact list.
 * loadInBackground uploads phone contacts through ContactSyncer, stores a pinyin sort key in each
 * contact's avatar field, and merges with the server, falling back to locally stored friends. It
 * then sorts with ContactComparator and hands both lists to task.run, after which onProgress
 * refills the two lists the adapter shares. Tapping a registered row opens a profile, the row
 * button invites or starts a chat, and any BooleanEvent redraws the list.
 */
package com.zebra.android.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.data.session.AppEvent;
import app.data.session.ContactSyncer;
import app.data.session.EventPoster;
import app.data.session.EventSubscriber;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.ApiResult;
import app.settings.SettingsApi;
import app.task.TaskRunner;
import app.util.PinyinUtil;
import app.util.ToastUtil;

import com.zebra.android.bo.Contact;
import com.zebra.android.bo.ContactUser;
import com.zebra.android.bo.User;
import com.zebra.android.data.user.UserContactDao;
import com.zebra.android.ui.base.RefreshListActivityBase;
import com.zebra.android.view.TopTitleView;
import com.zebra.paoyou.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ContactFriendActivity extends RefreshListActivityBase implements AdapterView.OnItemClickListener, TopTitleView.OnTopTitleViewClickListener, EventSubscriber {

    private SettingsApi session;

    private ContactAdapter adapter = null;

    /**
     * Drives the rows and the empty state; shared by reference with the adapter and changed only
     * in place.
     */
    private final List<Contact> phoneContacts = new ArrayList<Contact>();
    /**
     * Never shown as rows; used only to choose between the add button and the added label, and by
     * the sort.
     */
    private final List<ContactUser> cloudContacts = new ArrayList<ContactUser>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = Navigator.getSession(this);
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        EventPoster.getInstance().register(this);
        
        if (savedInstanceState != null) { // restoring from saved state
            List<Contact> restoredContacts = savedInstanceState.getParcelableArrayList("state_listdata");
            if (restoredContacts != null && !restoredContacts.isEmpty()) {
                phoneContacts.addAll(restoredContacts);
            }
            List<ContactUser> restoredCloudContacts = savedInstanceState.getParcelableArrayList("state_listdata1");
            if (restoredCloudContacts != null && !restoredCloudContacts.isEmpty()) {
                cloudContacts.addAll(restoredCloudContacts);
            }
        }

        initViews(savedInstanceState);
        
        // Unlike the blacklist screen, any saved state skips the load, even one without the
        // contact keys, so such a recreation shows an empty list until it is refreshed.
        if (savedInstanceState == null) {
            loadPage(1, false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!phoneContacts.isEmpty()) {
            outState.putParcelableArrayList("state_listdata", (ArrayList<Contact>) phoneContacts);
        }
        if (!cloudContacts.isEmpty()) {
            outState.putParcelableArrayList("state_listdata1", (ArrayList<ContactUser>) cloudContacts);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventPoster.getInstance().unregister(this);
    }

    @Override
    protected void initViews(Bundle state) {
        super.initViews(state);

        TopTitleView titleBar = (TopTitleView) findViewById(R.id.title_bar);
        titleBar.setTopTitleViewClickListener(this);
        titleBar.setTitleVisibility(View.VISIBLE, R.string.phonecontactlist);
        titleBar.setRightButtonDrawable(R.drawable.btn_search_green);
    }

    @Override
    protected void onListViewReady(ListView listView) {
        adapter = new ContactAdapter(this, session, phoneContacts, cloudContacts);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
    }

    @Override
    protected boolean useLoadMore() {
        return false;
    }

    @Override
    protected boolean isEmpty() {
        return phoneContacts.isEmpty();
    }

    @Override
    protected boolean shouldAutoLoad() {
        // Returns false; the first load here is the explicit loadPage(1, false) in onCreate.
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Contact contact = (Contact) parent.getItemAtPosition(position);
        // Only rows with a note (the registered ones) open a profile; tapping an unregistered row
        // does nothing.
        if (contact.getNote() != null) {
            Navigator.openUserProfile(this, session, contact.getNote(), contact.getAddress());
        }
    }

    @Override
    public void onTopTitleClick(TopTitleView titleView, View view, int index) {
        if (index == TopTitleView.ACTION_LEFT) { // back
            finish();

        } else if (index == TopTitleView.ACTION_RIGHT) { // right button
            Intent intent = new Intent(this, ContactSearchActivity.class);
            // Both lists go to the search screen as extras; the casts hold because both fields are
            // ArrayLists.
            intent.putExtra("constant_data", (ArrayList<Contact>) phoneContacts);
            intent.putExtra("cloudconstant_data", (ArrayList<ContactUser>) cloudContacts);
            startActivity(intent);
        }
    }

    @Override
    public void onEventMainThread(AppEvent event) {
        // Only a BooleanEvent redraws the list, and only once the adapter exists; errors from the
        // redraw are only logged.
        if (event instanceof AppEvent.BooleanEvent && adapter != null) {
            try {
                adapter.notifyDataSetChanged();
            } catch (Throwable e2) {
                e2.printStackTrace();
            }
        }
    }

    @Override
    protected void onProgress(int page, Object param, Object... args) {
        List<Contact> phoneList = (List<Contact>) args[0];
        List<ContactUser> cloudList = (List<ContactUser>) args[1];
        // Both lists are refilled in place, and a null list from the task leaves that list empty.
        phoneContacts.clear();
        if (phoneList != null) {
            phoneContacts.addAll(phoneList);
        }

        cloudContacts.clear();
        if (cloudList != null) {
            cloudContacts.addAll(cloudList);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected ApiResult loadInBackground(TaskRunner task, int page, boolean isRefresh, Object param) {
        User user = Session.getUser(session);
        // When the upload gives no list, nothing reaches task.run and null is returned, so the
        // shown lists stay as they were.
        List<Contact> phoneList = ContactSyncer.uploadPhoneContacts(this, session, user, false);
        ApiResult result = null;

        if (phoneList != null) {
            // sort key derived from the contact name
            for (Contact contact : phoneList) {
                // The avatar field holds the pinyin form of the name, which ContactComparator
                // compares after registration and cloud membership.
                contact.setAvatar(PinyinUtil.toPinyin(contact.getName()));
            }
            result = ContactSyncer.mergeContacts(this, session, null);
            List<ContactUser> cloudList;
            if (result != null && result.isSuccess()) {
                cloudList = (List<ContactUser>) result.getData();
            } else {
                // A failed or null merge falls back to friends stored locally for this user, so
                // the add and added choice still has data.
                cloudList = UserContactDao.listFriends(this, user.getUserId());
            }

            // Sorting happens before the lists reach the UI, so the adapter's section headers can
            // assume registered rows come first.
            Collections.sort(phoneList, new ContactComparator(cloudList));
            task.run(phoneList, cloudList);
        }

        return result;
    }

    @Override
    protected void onResult(ApiResult result) {

    }

    /**
     * Orders contacts: registered (note set) before unregistered; among registered ones, those not
     * found in cloudContacts before those found; then by pinyin key, name and tag. Example: A has
     * a note missing from the cloud list, B has a note in it, and C has no note, so the order is
     * A, B, C.
     */
    static class ContactComparator implements Comparator {

        private final List<ContactUser> cloudContacts;

        public ContactComparator(List<ContactUser> cloudContacts) {
            this.cloudContacts = cloudContacts;
        }

        @Override
        public int compare(Object one, Object other) {
            return compareContacts((Contact) one, (Contact) other);
        }

        /**
         * Trace: if one has a note and other has none, the first check fails and -1 is returned;
         * if one has none and other has one, the code reaches result = 1; equal registration state
         * goes on to the key comparison.
         */
        public int compareContacts(Contact one, Contact other) {
            int result = -1;
            if (one.getNote() == null || other.getNote() != null) {
                if (one.getNote() != null || other.getNote() == null) {
                    if (one.getNote() != null && other.getNote() != null) {
                        ContactUser contactUser = findContactUser(cloudContacts, one.getNote());
                        ContactUser contactUser2 = findContactUser(cloudContacts, other.getNote());
                        // Cloud membership decides only when it differs; two registered contacts
                        // that are both in or both out fall through to the key order.
                        if (contactUser != null && contactUser2 == null) {
                            return 1;
                        }
                        if (contactUser == null && contactUser2 != null) {
                            return -1;
                        }
                    }
                    result = one.getAvatar().compareTo(other.getAvatar());
                    if (result == 0) {
                        result = one.getName().compareTo(other.getName());
                        if (result == 0) {
                            result = one.getTag().compareTo(other.getTag());
                        }
                    }
                    return result;
                }
                result = 1;
            }
            return result;
        }
    }

    /**
     * A linear scan that matches the given note against getUserName, returning null for a null or
     * empty list or when nothing matches. The comparator calls it twice per comparison, so sorting
     * cost grows with both list sizes.
     */
    private static ContactUser findContactUser(List<ContactUser> users, String userName) {
        ContactUser contactUser = null;
        if (users != null && !users.isEmpty()) {
            Iterator<ContactUser> iterator = users.iterator();
            while (iterator.hasNext()) {
                contactUser = iterator.next();
                if (contactUser.getUserName().equals(userName)) {
                    return contactUser;
                }
            }
            contactUser = null;
        }
        return contactUser;
    }

    static class ContactAdapter extends BaseAdapter {

        /**
         * Shared by the invite label and the add button. Without a note it opens an invite SMS to
         * the contact's number; with a note it starts a chat using the note and address.
         */
        private final View.OnClickListener actionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Contact contact = (Contact) v.getTag();
                if (contact.getNote() == null) {
                    ToastUtil.sendInviteSms(activity, contact.getNumber(), activity.getString(R.string.invite_user_text));
                } else {
                    Navigator.startChat(activity, contact.getNote(), contact.getAddress());
                }
            }
        };
        private final Activity activity;
        private final SettingsApi session;
        private final List<Contact> contacts;
        /**
         * The four-argument constructor, the one this activity uses, sets this to true.
         */
        private final boolean showSectionTitles;
        private final List<ContactUser> cloudContacts;

        public ContactAdapter(Activity activity, SettingsApi session, List<Contact> items, List<ContactUser> users) {
            this(activity, session, items, users, true);
        }

        public ContactAdapter(Activity activity, SettingsApi session, List<Contact> items, List<ContactUser> cloudContacts, boolean showSectionTitles) {
            this.activity = activity;
            this.session = session;
            contacts = items;
            this.cloudContacts = cloudContacts;
            this.showSectionTitles = showSectionTitles;
        }

        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public Object getItem(int position) {
            return contacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // There is no holder here, so each bind looks up the child views again.
            if (convertView == null) {
                convertView = View.inflate(activity, R.layout.contact_photo_item, null);
            }
            bindItemView(convertView, position);
            return convertView;
        }

        private void bindItemView(View convertView, int position) {
            Contact contact = contacts.get(position);
            LinearLayout titleLayout = (LinearLayout) convertView.findViewById(R.id.ll_title);
            titleLayout.setPadding(0, 10, 0, 10);
            TextView nameView = (TextView) convertView.findViewById(R.id.name);
            TextView usernameView = (TextView) convertView.findViewById(R.id.username);

            // Every optional view is reset to GONE first, because a recycled row may carry the
            // previous contact's state.
            usernameView.setVisibility(View.GONE);
            TextView numberView = (TextView) convertView.findViewById(R.id.number);
            numberView.setText(contact.getTag());

            TextView inviteView = (TextView) convertView.findViewById(R.id.tv_invite);
            TextView addedView = (TextView) convertView.findViewById(R.id.tv_added);
            Button addButton = (Button) convertView.findViewById(R.id.bt_add);
            addButton.setVisibility(View.GONE);
            inviteView.setVisibility(View.GONE);
            addedView.setVisibility(View.GONE);

            // Unregistered: the invite label, plus the name, or the no_name text when the name is
            // empty.
            if (contact.getNote() == null) {
                inviteView.setVisibility(View.VISIBLE);
                nameView.setText(TextUtils.isEmpty(contact.getName()) ? activity.getString(R.string.no_name) : contact.getName());

            } else {

                // Registered: the name or empty text, the address in parentheses when present, and
                // add or added depending on cloud membership.
                String contactName = "";
                if (!TextUtils.isEmpty(contact.getName())) {
                    contactName = contact.getName();
                }
                if (!TextUtils.isEmpty(contact.getAddress())) {
                    usernameView.setText("("+contact.getAddress()+")");
                    usernameView.setVisibility(View.VISIBLE);
                }
                nameView.setText(contactName);
                if (findContactUser(cloudContacts, contact.getNote()) == null) {
                    addButton.setVisibility(View.VISIBLE);
                } else {
                    addedView.setVisibility(View.VISIBLE);
                }
            }

            addButton.setTag(contact);
            inviteView.setTag(contact);

            inviteView.setOnClickListener(actionClickListener);
            addButton.setOnClickListener(actionClickListener);
            convertView.setTag(contact);

            // Headers rely on the sort order. Position 0 always shows a header naming its group;
            // after that, a header appears only on an unregistered row whose previous row is
            // registered. Example: rows registered, registered, unregistered, unregistered show
            // headers at positions 0 and 2.
            if (showSectionTitles) {
                TextView titleView = (TextView) convertView.findViewById(R.id.title);
                if (position == 0) {
                    if (contact.getNote() != null) {
                        titleView.setText(R.string.title_registered);
                    } else {
                        titleView.setText(R.string.title_unregistered);
                    }
                    titleLayout.setVisibility(View.VISIBLE);
                } else {
                    Contact previous = contacts.get(position - 1);
                    // A registered row, or any row after an unregistered one, is still inside its
                    // group, so it gets no header.
                    if (contact.getNote() != null || previous.getNote() == null) {
                        titleLayout.setVisibility(View.GONE);
                    } else {
                        titleView.setText(R.string.title_unregistered);
                        titleLayout.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                titleLayout.setVisibility(View.GONE);
            }
        }
    }
}

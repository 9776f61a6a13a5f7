/*
 * Shows a row of three tappable tiles (search, contact, helper) whose visibility callers switch on
 * and off, and routes their taps. When Session.isLoggedIn(session) is false, a tap on any tile
 * starts registration. When it is true, only the search tile does something: it opens
 * SearchActivity.
 */
package com.zebra.android.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zebra.android.ui.SearchActivity;
import com.zebra.android.user.RegisterActivity;
import com.zebra.paoyou.R;

import app.data.session.Session;
import app.settings.SettingsApi;

public class SearchEntryView extends LinearLayout implements View.OnClickListener {

    private final Context context;
    private final SettingsApi session;
    private RelativeLayout searchLayout;
    private RelativeLayout contactLayout;
    private RelativeLayout helperLayout;

    public SearchEntryView(Context context, SettingsApi session) {
        super(context);
        this.context = context;
        this.session = session;
        // Inflating into this view makes the findViewById calls below search the new children, and
        // all three tiles share this view as their click listener.
        View.inflate(getContext(), R.layout.layout_search, this);
        searchLayout = (RelativeLayout) findViewById(R.id.rl_search);
        searchLayout.setOnClickListener(this);
        contactLayout = (RelativeLayout) findViewById(R.id.rl_contact);
        contactLayout.setOnClickListener(this);
        helperLayout = (RelativeLayout) findViewById(R.id.rl_helper);
        helperLayout.setOnClickListener(this);
    }

    public void setSearchVisible(boolean visible){
        if (visible){
            searchLayout.setVisibility(View.VISIBLE);
        } else {
            // GONE removes the tile from the layout, so the remaining tiles take up its space.
            searchLayout.setVisibility(View.GONE);
        }
    }

    public void setContactAndHelperVisible(boolean visible){
        if (visible){
            contactLayout.setVisibility(View.VISIBLE);
            helperLayout.setVisibility(View.VISIBLE);
        } else {
            contactLayout.setVisibility(View.GONE);
            helperLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        if (!Session.isLoggedIn(session)) {
            RegisterActivity.startRegister(getContext());
        } else {
            // Once logged in, taps on the contact or helper tile fall through with no action.
            if (view.getId()== R.id.rl_search){
                Intent intent = new Intent(context, SearchActivity.class);
                context.startActivity(intent);
            }
        }
    }
}

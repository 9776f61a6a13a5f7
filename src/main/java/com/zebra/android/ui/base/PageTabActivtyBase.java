/*
 * Two-tab screen that shows one fragment per tab inside R.id.content, keyed by the tab tag.
 * currentTab is saved and restored across recreation, and clicks on the tab views switch between
 * the two tags. updateTabs styles the tab views, swaps the fragments and then calls onTabChanged.
 * showFragment reads the field as the old tab, so each caller runs updateTabs before assigning the
 * new value. Fragments are created through createFragment the first time their tag is not found.
 */
package com.zebra.android.ui.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.zebra.paoyou.R;

public abstract class PageTabActivtyBase extends ActivityBase implements View.OnClickListener {

	private TextView firstTab;
	private TextView secondTab;
	
	protected static final String FIRST_TAG = "TAB_FIRST";
	protected static final String SECOND_TAG = "TAB_SECOND";
	
	private static final String STATE_STATEPAGETAB = "state_statePAGETAB";
	
	/**
	 * Starts on the first tab unless a saved state says otherwise.
	 */
	private String currentTab = FIRST_TAG;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layoutId = getLayoutResId();
        if (layoutId > 0) {
            setContentView(layoutId);
        } else {
            setContentView(R.layout.activity_page_list);
        }
        if (savedInstanceState != null) {
        	this.onRestoreState(savedInstanceState);
        	currentTab = savedInstanceState.getString(STATE_STATEPAGETAB);
        }
        initTabs();
    }
    
    protected int getLayoutResId() {
        return 0;
    }
    
    protected void onRestoreState(Bundle savedInstanceState) {
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putString(STATE_STATEPAGETAB, currentTab);
    }

    private void initTabs() {
        findViewById(R.id.bt_left).setOnClickListener(this);
        firstTab = (TextView) findViewById(R.id.tv_first);
        firstTab.setOnClickListener(this);
        secondTab = (TextView) findViewById(R.id.tv_second);
        secondTab.setOnClickListener(this);
        onTabsReady(firstTab, secondTab);
        // Here the argument equals the field, so showFragment hides and shows the same fragment in
        // one transaction, or adds it if none exists yet.
        updateTabs(currentTab);
    }
    
    protected void onTabsReady(TextView firstTab, TextView secondTab) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.bt_left: 
        	finish();
        	break;
        case R.id.tv_first:
            switchTab(FIRST_TAG);
            break;
        case R.id.tv_second:
            switchTab(SECOND_TAG);
            break;
        }
    }

    private void switchTab(String newTab) {
        // The reference comparison works because onClick only passes the two constants.
        if (currentTab != newTab) {
            updateTabs(newTab);
            currentTab = newTab;
        }
    }
    
    protected String getCurrentTab() {
    	return currentTab;
    }
    
    protected void setCurrentTab(String currentTab) {
    	// As in switchTab, updateTabs runs before the field changes, so the old tab's fragment is
    	// hidden.
    	if (firstTab != null) {
    		updateTabs(currentTab);
    	}
    	// Before initTabs has run, only the field is set, and initTabs later shows that tab.
    	this.currentTab = currentTab;
    }
    
    private void updateTabs(String currentTab) {
        // A tag matching neither constant leaves the tab styling unchanged but is still passed on
        // to showFragment and onTabChanged.
        if (FIRST_TAG.equals(currentTab)) {
            firstTab.setSelected(true);
            firstTab.setTextColor(getResources().getColor(R.color.white));
            secondTab.setSelected(false);
            secondTab.setTextColor(getResources().getColor(R.color.text_color_black));
        } else if (SECOND_TAG.equals(currentTab)) {
            secondTab.setSelected(true);
            secondTab.setTextColor(getResources().getColor(R.color.white));
            firstTab.setSelected(false);
            firstTab.setTextColor(getResources().getColor(R.color.text_color_black));
        }
        showFragment(currentTab);
        onTabChanged(currentTab);
    }
    
    protected void showFragment(String currentTab) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Still the previous tab, because callers assign the field only after this runs.
		Fragment lastFragment = fragmentManager.findFragmentByTag(this.currentTab);
		if (lastFragment != null && lastFragment.isAdded()) {
			transaction.hide(lastFragment);
			// onStop and onStart are called directly so the fragment's own stop and start logic
			// runs on hide and show.
			lastFragment.onStop();
		}
		Fragment shownFragment = fragmentManager.findFragmentByTag(currentTab);
		if (shownFragment != null) {
			if (shownFragment.isAdded()) {
				transaction.show(shownFragment);
				try {
					shownFragment.onStart();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			} else {
				// A fragment found by tag but not currently added is attached again instead of
				// being recreated.
				transaction.attach(shownFragment);
			}
		} else {
			shownFragment = createFragment(currentTab);
			transaction.add(R.id.content, shownFragment, currentTab);
		}
		// Allowing state loss avoids an exception after the state is saved, but the change may not
		// survive a restore.
		transaction.commitAllowingStateLoss();
    }
    
    /**
     * Called only when no fragment with this tag exists in the manager.
     */
    protected abstract CommonFragment createFragment(String tag);
    
    protected void onTabChanged(String tab) {
    	
    }
}

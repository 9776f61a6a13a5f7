package com.zebra.android.ui.base;

import android.support.v4.app.Fragment;

/**
 * Base of the app's fragments, on the support library's Fragment.
 */
public abstract class BaseFragment extends Fragment {
}

/*
 * Concrete fragment type that adds nothing to BaseFragment; the list fragment bases extend it.
 */
package com.zebra.android.ui.base;

public class CommonFragment extends BaseFragment {}

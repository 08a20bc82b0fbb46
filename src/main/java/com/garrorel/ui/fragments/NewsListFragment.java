/*
 * Empty support-library fragment with no views or behavior of its own.
 */
package com.garrorel.ui.fragments;

import android.support.v4.app.Fragment;

public class NewsListFragment extends Fragment {
}

package com.ts.track;

import androidx.fragment.app.Fragment;

/**
 * Common base of the sections shown in MainActivity's flContent.
 */
public class BaseFragment extends Fragment {
}

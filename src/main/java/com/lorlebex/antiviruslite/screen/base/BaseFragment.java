package com.lorlebex.antiviruslite.screen.base;

import android.support.v4.app.Fragment;

/**
 * A screen shown by ActivityBase.showScreen, tagged with its name.
 */
public abstract class BaseFragment extends Fragment {

    public abstract String getScreenName();
}

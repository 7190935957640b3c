/*
 * Builds the fragment for a screen by looking up a ScreenType by its ordinal and instantiating
 * that type's fragment class reflectively; ActivityBase.showScreen passes the ordinals in.
 */
package com.lorlebex.antiviruslite.screen.base;

import android.app.Activity;

import com.lorlebex.antiviruslite.AntivirusApp;
import com.lorlebex.antiviruslite.R;
import com.lorlebex.antiviruslite.screen.ui.MainFragment;
import com.lorlebex.antiviruslite.screen.ui.ScanFragment;

/**
 * <h1>Screen Manager</h1>
 * Creates the fragments for the screen types.
 */


public class ScreenManager {

    private static Activity activity;
    private static ScreenManager instance = null;


    /**
     * Only the first call creates the instance and stores its activity; later calls return that
     * instance and ignore their argument.
     */
    public static ScreenManager getInstance(Activity activity) {
        if (instance == null) {
            instance = new ScreenManager();
            ScreenManager.activity = activity;
        }
        return instance;
    }


    /**
     * key must be a ScreenType ordinal, e.g. 1 gives ScanScreen; a key outside 0..1 throws
     * ArrayIndexOutOfBoundsException, and a failed instantiation returns null.
     */
    public static BaseFragment createFragment(int key) {
        BaseFragment fragment = null;
        ScreenType type = ScreenType.values()[key];
        Class clazz;
        try {
            clazz = type.fragmentClass;
            // newInstance needs an accessible no-argument constructor on the fragment class.
            fragment = (BaseFragment) clazz.newInstance();

        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return fragment;
    }


    public enum ScreenType {
        /**
         * Constant order matters because createFragment indexes values() by ordinal. The tags are
         * read from AntivirusApp's string resources when the enum first loads, so the app instance
         * must exist by then.
         */
        MainScreen(AntivirusApp.getInstance().getString(R.string.scanning), MainFragment.class),
        ScanScreen(AntivirusApp.getInstance().getString(R.string.scan), ScanFragment.class);
        private Class<? extends BaseFragment> fragmentClass = null;
        public String fragmentTag = null;

        ScreenType(String fragmentTag, Class<? extends BaseFragment> cls) {
            this.fragmentTag = fragmentTag;
            this.fragmentClass = cls;
        }
    }
}

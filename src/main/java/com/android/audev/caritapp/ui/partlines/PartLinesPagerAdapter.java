package com.android.audev.caritapp.ui.partlines;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.android.audev.caritapp.ui.partlines.counted.CountedPartLinesFragment;
import com.android.audev.caritapp.ui.partlines.notcounted.NotCountedPartLinesFragment;
import com.audev.carit_android_app.R;

import java.util.HashMap;

/**
 * The adapter for the paged list used in the batch part lines activity.
 */
public class PartLinesPagerAdapter extends FragmentPagerAdapter {

    private ViewPager viewPager;
    private Activity activity;
    private int numberOfCount;
    /**
     * Fragments are cached per position, so each page is created once and then reused.
     */
    private HashMap<Integer, Fragment> fragments;

    /**
     * Instantiates a new part lines pager adapter.
     *
     * @param fragmentManager the fragment manager
     * @param viewPager       the view pager
     * @param activity        the activity
     */
    public PartLinesPagerAdapter(FragmentManager fragmentManager, ViewPager viewPager, Activity activity) {
        super(fragmentManager);

        this.viewPager = viewPager;
        this.activity = activity;
        fragments = new HashMap<>();
    }

    @Override
    public int getCount() {
        // Matches the two positions, 0 and 1, handled by the title and fragment methods.
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position == 0) {
            return activity.getString(R.string.tab_title_not_counted);
        } else if (position == 1) {
            return activity.getString(R.string.tab_title_already_counted);
        }

        // Positions other than 0 and 1 fall back to super.
        return super.getPageTitle(position);
    }

    @Override
    public Fragment getItem(int i) {
        Fragment fragment;

        if (fragments.containsKey(i)) {
            fragment = fragments.get(i);
        } else {
            // Any position other than 0 gets the counted fragment.
            if (i == 0) {
                // numberOfCount is read only here, on first creation, so it must be set before a
                // page is first requested.
                fragment = NotCountedPartLinesFragment.newInstance(numberOfCount, this);
            } else {
                fragment = CountedPartLinesFragment.newInstance(numberOfCount, this);
            }

            fragments.put(i, fragment);
        }

        return fragment;
    }

    /**
     * Select the selected tab / page by item at the position
     *
     * @param position the position
     */
    public void selectPage(int position) {
        viewPager.setCurrentItem(position);
    }

    /**
     * Sets the number of count.
     *
     * @param numberOfCount the new number of count
     */
    public void setNumberOfCount(int numberOfCount) {
        this.numberOfCount = numberOfCount;
    }
}

/*
 * Keeps two parallel lists that addFragment fills together, so index i of the titles matches index
 * i of the fragments; FragmentPagerAdapter reads both through getCount, getItem and getPageTitle.
 */
package com.dorvitra.root.supercut;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

//adapter serving the home tabs' fragments and their titles

public class SectionsPageAdapter extends FragmentPagerAdapter
{
    private final List<Fragment> frag_list = new ArrayList<>();
    private final List<String> frag_titl_list = new ArrayList<>();

    public SectionsPageAdapter(FragmentManager fm)
    {
        super(fm);
    }

    /**
     * Add pages before attaching the adapter, since nothing here calls notifyDataSetChanged.
     */
    public void addFragment(Fragment fragment, String title)
    {
        frag_list.add(fragment);
        frag_titl_list.add(title);
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        // A position past the added pages throws IndexOutOfBoundsException.
        return frag_titl_list.get(position);
    }

    @Override
    public Fragment getItem(int position)
    {
        return frag_list.get(position);
    }

    @Override
    public int getCount()
    {
        return frag_list.size();
    }
}

/*
 * Hosts the two main screens, a New tab backed by HomeFragment and a History tab backed by
 * HistoryFragment, in a pager linked to a tab strip. The back button needs two presses to close
 * it.
 */
package com.dorvitra.root.supercut;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;

public class HomeActivity extends AppCompatActivity
{
    private NonSwipableViewPager viewPager;
    /**
     * Counts back presses and is never reset, so after the first press any later press finishes
     * the activity.
     */
    private int bck_prsd = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        viewPager = findViewById(R.id.mycontainer);
        setupViewPager(viewPager);

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Paging is disabled on the pager after the tab strip has been linked to it.
        viewPager.setPagingEnabled(false);
    }

    private void setupViewPager(NonSwipableViewPager vp)
    {
        SectionsPageAdapter sectionsPageAdapter = new SectionsPageAdapter(getSupportFragmentManager());
        // The order of the addFragment calls sets the tab order: New is page 0 and History is page
        // 1.
        sectionsPageAdapter.addFragment(new HomeFragment(), "New");
        sectionsPageAdapter.addFragment(new HistoryFragment(), "History");
        vp.setAdapter(sectionsPageAdapter);

    }

    //----------------------------------------------------------------onbackpressed-----------------

    @Override
    public void onBackPressed()
    {
        // First press: 0 fails the test and becomes 1. Second press: 1 passes and finish runs. The
        // superclass handler is never called.
        if (bck_prsd >=1)
        {
            finish();
        }
        else
        {
            bck_prsd ++;
        }
    }
}

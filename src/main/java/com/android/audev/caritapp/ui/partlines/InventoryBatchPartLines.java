/*
 * Hosts the batch part-lines screen. It reads the count number from the launching intent and hands
 * it to a two-page pager adapter whose tabs are linked to a TabLayout. Its options menu toggles a
 * stored soft-keyboard setting or opens the sort dialog. Leaving with back re-applies the stored
 * locale.
 */
package com.android.audev.caritapp.ui.partlines;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import app.session.AppSettings;

import com.android.audev.caritapp.ui.HideKeyboardUtils;
import com.audev.carit_android_app.R;

public class InventoryBatchPartLines extends AppCompatActivity {

    private PartLinesPagerAdapter pagerAdapter;

    @Override
    public void onBackPressed() {
        // Save the locale settings
        AppSettings appSettings = AppSettings.getInstance(this);
        // Writes the currently stored locale back through setLocale before the default back
        // handling closes the activity.
        appSettings.setLocale(appSettings.getLocale(), this);

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory_batch_part_lines);

        // Get the number of count
        Intent intent = getIntent();
        // A missing extra only shows a toast. Setup still continues, and getIntExtra then falls
        // back to 0 as the count number.
        if (!intent.hasExtra("NumberOfCount")) {
            Toast.makeText(getApplicationContext(), R.string.failed_initializing_part_lines, Toast.LENGTH_SHORT).show();
        }
        int numberOfCount = intent.getIntExtra("NumberOfCount", 0);

        // Set the toolbar title and values
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_inventory_batch_part_lines);
        setSupportActionBar(toolbar);

        // Get the viewpager to set up the fragments
        ViewPager viewPager = (ViewPager) findViewById(R.id.container);
        pagerAdapter = new PartLinesPagerAdapter(getSupportFragmentManager(), viewPager, this);
        // The count number is set before the adapter is attached because getItem passes it to each
        // page fragment when first building it, and then caches that fragment.
        pagerAdapter.setNumberOfCount(numberOfCount);
        viewPager.setAdapter(pagerAdapter);

        // Set the tabLayout to view the items on the viewpager
        TabLayout tabLayout = (TabLayout) findViewById(R.id.inventory_batch_part_lines_tab_layout);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_inventory_batch_part_lines, menu);


        AppSettings appSettings = AppSettings.getInstance(this);
        // Also set checked if soft keyboard is disabled
        if(appSettings.isSoftKeyboardDisabled()){
            // Item 0 of the inflated menu is treated as the soft-keyboard toggle. It is only ever
            // set to checked here, so when the keyboard is enabled the item stays as inflated.
            menu.getItem(0).setChecked(appSettings.isSoftKeyboardDisabled());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if(id == R.id.disable_softkeyboard){
            AppSettings appSettings = AppSettings.getInstance(null);
            // Flips the item's check state and persists the new value. Switching to disabled also
            // hides any keyboard already on screen.
            if(item.isChecked()){
                item.setChecked(false);
                appSettings.setDisableSoftKeyboard(false);
            }else{
                item.setChecked(true);
                HideKeyboardUtils.hideKeyboard(this);
                appSettings.setDisableSoftKeyboard(true);
            }
            return true;
        }else if(id == R.id.menu_inventory_batch_part_lines_menu_item_sort){
            // The sort dialog saves its own choice. This branch does not return true, so the item
            // still goes on to the superclass handler.
            PartLinesSortDialog sortDialog = new PartLinesSortDialog(this);
            sortDialog.show();
        }
        return super.onOptionsItemSelected(item);
    }
}

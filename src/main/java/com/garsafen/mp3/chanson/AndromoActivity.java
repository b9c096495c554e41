/*
 * Gives every screen the same start-up order. onCreate first initializes NetworkChecker with the
 * activity, then lets the subclass set its content layout, and then sets the title from
 * getActivityTitle. Screens fill the options menu themselves and pass it on through createMenu.
 */
package com.garsafen.mp3.chanson;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the screen's content layout and title, and builds the options
 * menu that the screen has filled.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    public abstract String[] getActivityClasses();

    protected abstract boolean isAdEnabled();

    protected abstract String getActivityTitle();

    protected abstract void applyColorTheme(int background, int theme);

    protected abstract void setContentLayout();

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Runs before the subclass's layout and title steps, so those steps already see
        // NetworkChecker set up for this activity.
        NetworkChecker.init(this);
        setContentLayout();
        setTitle(getActivityTitle());
    }

    /**
     * Called by a screen's onCreateOptionsMenu once it has inflated its items into the menu.
     */
    protected boolean createMenu(MenuInflater menuInflater, Menu menu) {
        // Hands the menu to AppCompatActivity's default handling and ignores the inflater, so the
        // items must already be inflated when this is called.
        return super.onCreateOptionsMenu(menu);
    }
}

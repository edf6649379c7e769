/*
 * Lets a PreferenceActivity use the AppCompat action bar, toolbar, menus and themed views by
 * forwarding its content, menu, title, configuration and lifecycle calls to one AppCompatDelegate.
 * getDelegate creates the delegate on first use and keeps it, so every forwarded call reaches the
 * same instance.
 */
package com.oblafen.sigismart;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class AppCompatPreferenceActivity extends PreferenceActivity {
    /**
     * Null until getDelegate first runs, and read only through getDelegate.
     */
    private AppCompatDelegate mDelegate;

    @Override
    protected void onCreate(Bundle bundle) {
        // installViewFactory and the delegate's onCreate have to run before super.onCreate, so
        // views inflated from then on get the AppCompat versions.
        getDelegate().installViewFactory();
        getDelegate().onCreate(bundle);
        super.onCreate(bundle);
    }

    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        getDelegate().onPostCreate(bundle);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    public void setSupportActionBar(@Nullable Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    /**
     * Content goes through the delegate, which places it inside its own decor holding the support
     * action bar instead of the frame the framework would use.
     */
    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        getDelegate().setContentView(view, layoutParams);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams layoutParams) {
        getDelegate().addContentView(view, layoutParams);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Copying each title change to the delegate keeps the support action bar's title in step
        // with the activity's.
        getDelegate().setTitle(title);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        getDelegate().onConfigurationChanged(configuration);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void invalidateOptionsMenu() {
        // The menu is rebuilt through the delegate, which owns the support action bar's menu.
        getDelegate().invalidateOptionsMenu();
    }

    private AppCompatDelegate getDelegate() {
        if (this.mDelegate == null) {
            // Passing null registers no extra callback; whichever forwarded method is called first
            // creates the delegate.
            this.mDelegate = AppCompatDelegate.create(this, null);
        }
        return this.mDelegate;
    }
}

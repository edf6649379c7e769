package com.oblafen.sigismart;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.annotation.aa;
import android.support.annotation.ae;
import android.support.v7.app.a_2;
import android.support.v7.app.g;
import android.support.v7.widget.Toolbar;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A PreferenceActivity that forwards lifecycle, content-view, menu and action-bar calls to one
 * delegate. This gives it a support action bar.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {
    private g mDelegate;

    @Override
    protected void onCreate(Bundle bundle) {
        // The delegate gets the saved state before super.onCreate runs. Keep that order when
        // changing this.
        getDelegate().i();
        getDelegate().a(bundle);
        super.onCreate(bundle);
    }

    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        getDelegate().b(bundle);
    }

    public a_2 getSupportActionBar() {
        return getDelegate().a();
    }

    public void setSupportActionBar(@ae Toolbar toolbar) {
        getDelegate().a(toolbar);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().b();
    }

    /**
     * The content-view overrides bypass PreferenceActivity's own versions, so all views go through
     * the delegate.
     */
    @Override
    public void setContentView(@aa int i) {
        getDelegate().b(i);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().a(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        getDelegate().a(view, layoutParams);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams layoutParams) {
        getDelegate().b(view, layoutParams);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().e();
    }

    @Override
    protected void onTitleChanged(CharSequence charSequence, int i) {
        super.onTitleChanged(charSequence, i);
        getDelegate().a(charSequence);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        getDelegate().a(configuration);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().d();
    }

    @Override
    protected void onDestroy() {
        // super runs first here, and the delegate is torn down after it.
        super.onDestroy();
        getDelegate().g();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().f();
    }

    /**
     * Created on first use and reused afterwards, so every forwarded call reaches the same
     * instance.
     */
    private g getDelegate() {
        if (this.mDelegate == null) {
            this.mDelegate = g.a(this, null);
        }
        return this.mDelegate;
    }
}

/*
 * Shows the about screen: centered HTML text with the version, app name and company name filled
 * in, tappable links, and a button that opens the terms screen. Both the up arrow and leaving the
 * screen finish the activity.
 */
package com.oblafen.sigismart;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AboutSigiSmartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar is set up before the layout; setDisplayHomeAsUpEnabled shows the up arrow
        // that onOptionsItemSelected handles.
        setupActionBar();
        setContentView(R.layout.activity_about);

        TextView txtAboutSigiSmart = (TextView) findViewById(R.id.txtAbout);
        Button btnLegalInformation = (Button) findViewById(R.id.btnLegalInformation);
        String sigiSmartAboutText = getString(R.string.about_sigismart_details);
        // Each replace swaps every occurrence of its placeholder, and a placeholder missing from
        // the text leaves the text unchanged.
        sigiSmartAboutText = sigiSmartAboutText.replace("[VersionNumber]", BuildConfig.VERSION_NAME);
        sigiSmartAboutText = sigiSmartAboutText.replace("[ApplicationName]", getString(R.string.app_name));
        sigiSmartAboutText = sigiSmartAboutText.replace("[CompanyName]", getString(R.string.company_name));

        txtAboutSigiSmart.setText(Html.fromHtml(sigiSmartAboutText));
        txtAboutSigiSmart.setGravity(Gravity.CENTER);
        // LinkMovementMethod makes the links produced by Html.fromHtml respond to taps.
        txtAboutSigiSmart.setMovementMethod(LinkMovementMethod.getInstance());

        btnLegalInformation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(AboutSigiSmartActivity.this, SigiSmartTermsAndConditions.class));
            }
        });
    }

    private void setupActionBar()
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Only the up arrow is handled here; every other item goes to the superclass.
        if (id != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();
            // Finishing in onStop closes the screen whenever it stops being visible, so returning
            // to the app does not land on it again; exceptions from either call are swallowed.
            finish();
        } catch (Exception e) {
            e.toString();
        }
    }
}

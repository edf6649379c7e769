package com.oblafen.sigismart;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the terms and conditions page in a web view, with Up navigation. The web view and progress
 * dialog work the same way as on the help screen.
 */
public class SigiSmartTermsAndConditions extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);     /* Call to the base class onCreate method */

        setupActionBar();

        setContentView(R.layout.activity_silencer_terms_and_conditions);

        WebView wvTermsAndConditionsFile = (WebView)findViewById(R.id.wvSilencerTandCs); /* Web view in which the terms and conditions are shown */
        wvTermsAndConditionsFile.getSettings().setJavaScriptEnabled(true);/* Enable JavaScript on the SigiSmart Terms and Conditions webpage */

        wvTermsAndConditionsFile.loadUrl(getString(R.string.sigi_smart_terms_and_conditions));    /* Load the terms and conditions from this string resource URL */

        // The shared progress dialog is shown on each page start and dismissed on each page
        // finish.
        wvTermsAndConditionsFile.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                /* Open the progress dialog at this stage and display */
                CommonUtility.getCommonUtilityInstance().DisplayProgressDialog(SigiSmartTermsAndConditions.this);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                 /* Close and dispose of the progress dialog at this stage */
                CommonUtility.getCommonUtilityInstance().DismissProgressDialog();
            }
        });
    }

    /**
     * The Up button is only set when the theme provides an action bar.
     */
    private void setupActionBar() {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up finishes this screen rather than starting its parent again.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}

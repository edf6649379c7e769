package com.oblafen.sigismart;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Help screen: a web page of instructions above two preference items, "contact us" and the quick
 * tour.
 */
public class SigiSmartHelpActivity extends AppCompatPreferenceActivity {
    public static MainActivity context;      /* Publicly scoped static field holding an instance of the MainActivity */
    public static final String PREF_SIGI_SMART_QUICK_TOUR_IND = "SigiSmartQuickTourInd";   /* Constants to store data against in the Android SharedPreferences file in the app itself */
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);     /* Call to the base class onCreate method */
        setupActionBar();

        setContentView(R.layout.activity_silencer_help); /* The help instructions are shown in a web view loaded from a URL */
        addPreferencesFromResource(R.xml.helpsettings);     /* Loads the contact us and quick tour SigiSmart preference items */

        WebView wvHelpFile = (WebView) findViewById(R.id.wvSilencerHelp); /* Web view in which the help file is shown */
        wvHelpFile.getSettings().setJavaScriptEnabled(true);/* Enable JavaScript on the help webpage */
        wvHelpFile.loadUrl(getString(R.string.sigi_smart_help_file_path));    /* Load the help file from this string resource URL */

        // The progress dialog belongs to the shared CommonUtility instance. It is shown on every
        // page start and dismissed on every page finish.
        wvHelpFile.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                /* Open the progress dialog at this stage and display */
                CommonUtility.getCommonUtilityInstance().DisplayProgressDialog(SigiSmartHelpActivity.this);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                                    /* Close and dispose of the progress dialog at this stage */
                CommonUtility.getCommonUtilityInstance().DismissProgressDialog();
            }
        });

         /* Code to handle clicking on the preferences activity items */
        Preference preference = findPreference(getString(R.string.contact_us));
        // ACTION_SENDTO with a bare "mailto:" URI limits the handlers to email apps. EXTRA_EMAIL
        // must be a String array, even for a single recipient.
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:"));

                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.contact_us_email)}); // String to add to the TO
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.contact_us_default_subject)); // Subject to be added to string

                        /* Check to make sure the Intent constructed is being handled by the installed application */
                if (CommonUtility.getCommonUtilityInstance().isIntentAvailableOnDevice(emailIntent)) /* If email app is available, then go ahead with the launch of the email app */
                {
                    startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                }
                else
                {
                    // No negative text is passed, so OK is the only button. The dialog is not
                    // cancelable, so OK is the only way to close it.
                    showDialog(getResources().getString(R.string.email_app_not_available_dialog_title),
                            getResources().getString(R.string.email_app_not_available_dialog_message),
                            getResources().getString(R.string.positive_button_ok), null);
                }

                // Returning true marks the click as handled.
                return true;
            }
        });

                /* Code to handle the 'Quick SigiSmart Tour' clicking on the preferences activity items */
        Preference preference1 = findPreference(getString(R.string.quick_sigi_smart_tour));
        preference1.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                /* This action when clicked will display the Quick Tour SigiSmart screen */
                /* First save a flag indicating that we would want to view the Quick Tour SigiSmart screen */
                DataManager.GetDataManagerInstance().SetCommonSharedPreferrencesData(null, PREF_SIGI_SMART_QUICK_TOUR_IND, true);
                Intent quickSigiSmartTourIntent = new Intent(SigiSmartHelpActivity.this, SigiSmartWelcomeActivity.class);
                startActivity(quickSigiSmartTourIntent);
                return true;
            }
        });

    }

    /**
     * getSupportActionBar returns null when the theme has no action bar, so the Up button is only
     * set when one exists.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up closes this screen and returns to the activity below it, instead of starting a new
        // one.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /* This method displays the Android AlertDialog so that one can inform the user in the form of a message */
    public void showDialog(String dialogTitle, String dialogMessage, String positiveButtonMessage, String negativeButtonMessage)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SigiSmartHelpActivity.this);
        alertDialogBuilder.setTitle(dialogTitle);
        alertDialogBuilder.setMessage(dialogMessage);
        alertDialogBuilder.setCancelable(false);
        if (positiveButtonMessage != null)
        {
            alertDialogBuilder.setPositiveButton(positiveButtonMessage, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // close the dialog box
                    dialog.dismiss();
                }
            });
        }
        if (negativeButtonMessage != null)
        {
            alertDialogBuilder.setNegativeButton(negativeButtonMessage,new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // close the dialog box
                    dialog.dismiss();
                }
            });
        }
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

}

package com.oblafen.sigismart;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Decides on start whether to show the quick tour or go straight to MainActivity. On every path
 * this activity ends by finishing itself.
 */
public class SigiSmartWelcomeActivity extends AppCompatActivity {
    /* This class provides a welcome tour so that notes can be shown and the user */
    /* can gain a deeper understanding into what the SigiSmart Application is all about */
    public static final String PREF_SIGI_SMART_QUICK_TOUR_IND = "SigiSmartQuickTourInd";   /* Constants to store data against in the Android SharedPreferences file in the app itself */
    public static final String PREF_SIGI_SMART_FIRST_LAUNCH_IND = "SigiSmartFirstLaunchInd";    /* Set while the application has not yet been launched for the first time */


    public static final String PREF_SIGI_SMART_QUICK_TOUR_VERSION_CODE = "SigiSmartQuickTourVersionCode";   /* Constants to store data against in the Android SharedPreferences file in the app itself */

    private boolean sigiSmartFirstLaunchInd = false;
    private boolean sigiSmartQuickTourInd = false;
    private boolean skipSigiSmartTourInd = false;
    private int sigiSmartQuickTourVersionCode = 0;
    private int sigiSmartBuildGradleVersionCode = 0;
    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener()
    {
        @Override
        public void onPageSelected(int position)
        {
        /* The layout that will be displayed initially will be set to position = 0. */
        /* position = (layouts.length - 1) is the last position in the ViewPager object. */
            showDots(position);
            if (position == layouts.length - 1) /* We are at the end of this screen enumeration */
            {
                btnNext.setText(getString(R.string.start));
                btnSkip.setVisibility(View.GONE);
            }
            else
            {
                btnNext.setText(getString(R.string.next));
                btnSkip.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {

        }

        @Override
        public void onPageScrollStateChanged(int state)
        {

        }
    };

    private ViewPager viewPager;
    private LinearLayout dotsLayout;
    private TextView[] dots;
    private int[] layouts;
    private Button btnSkip, btnNext;
    private SigiSmartWelcomeSlidesPagerAdapter sigiSmartWelcomeSlidesPagerAdapter;
    private static ProgressDialog progressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        /* Initialise the variable that will be used to note whether the application has already been launched */
        sigiSmartFirstLaunchInd = getPreferences(Context.MODE_PRIVATE).getBoolean(PREF_SIGI_SMART_FIRST_LAUNCH_IND,true);
        /* Read the installed version code so that upgraded users can be shown the new feature slides */

        final PackageManager pm = getPackageManager();
        try
        {
            // If the lookup fails, the installed code stays 0. The upgrade rule below then cannot
            // hold, because the stored code is never below 0.
            final PackageInfo packageInfo = pm.getPackageInfo(this.getPackageName(), 0);
            sigiSmartBuildGradleVersionCode = packageInfo.versionCode;
        }
        catch (Exception e)
        {
             e.toString();
        }

        /* Version code for which the quick tour was last shown */
        sigiSmartQuickTourVersionCode = getPreferences(Context.MODE_PRIVATE).getInt(PREF_SIGI_SMART_QUICK_TOUR_VERSION_CODE,0);

        /* Retrieve from the Shared Preferences file, the saved flag in the main activity context of the SigiSmart app */
        if (SigiSmartContextManager.getSigiSmartContextManagerInstance().getMainActivityContext() != null)
        {
            // This flag is read from MainActivity's preferences file, not this one. With no main
            // activity context it stays false.
            sigiSmartQuickTourInd = SigiSmartContextManager.getSigiSmartContextManagerInstance().getMainActivityContext().getPreferences(Context.MODE_PRIVATE).getBoolean(PREF_SIGI_SMART_QUICK_TOUR_IND,false);
        }

        /* Show the tour on first launch, when it was asked for, or when the app was upgraded to a version */
        /* whose new features have not been shown yet; otherwise go straight to the app. */
        if (sigiSmartFirstLaunchInd || sigiSmartQuickTourInd
                || (sigiSmartQuickTourVersionCode < sigiSmartBuildGradleVersionCode
                && sigiSmartQuickTourVersionCode < 12))
        {
            /* Draw behind the status bar */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
            setContentView(R.layout.activity_sigi_smart_welcome);
            viewPager = (ViewPager) findViewById(R.id.view_pager);
            dotsLayout = (LinearLayout) findViewById(R.id.layoutDots);
            btnSkip = (Button) findViewById(R.id.btn_skip);
            btnNext = (Button) findViewById(R.id.btn_next);

            // The short upgrade tour is used only when the upgrade is the sole reason. First
            // launch or an explicit request gets all nine slides.
            if (sigiSmartQuickTourVersionCode < sigiSmartBuildGradleVersionCode
                    && sigiSmartQuickTourVersionCode < 12
                    && !sigiSmartQuickTourInd
                    && !sigiSmartFirstLaunchInd)
            {
                /* Upgraded user: show only the slides that describe the new features */
                layouts = new int[]{
                        R.layout.sigi_smart_slide_1,
                        R.layout.sigi_smart_slide_7,
                        R.layout.sigi_smart_slide_8,
                        R.layout.sigi_smart_slide_9};

            }
            else
            {
                /* First app open for this device or the quick tour has been asked for by the user */
                /* Show all slides of the Quick Tour */
                layouts = new int[]{
                        R.layout.sigi_smart_slide_1,
                        R.layout.sigi_smart_slide_2,
                        R.layout.sigi_smart_slide_3,
                        R.layout.sigi_smart_slide_4,
                        R.layout.sigi_smart_slide_5,
                        R.layout.sigi_smart_slide_6,
                        R.layout.sigi_smart_slide_7,
                        R.layout.sigi_smart_slide_8,
                        R.layout.sigi_smart_slide_9};
            }

            // Must run after layouts is assigned, because the dots are sized from layouts.length.
            showDots(0);
            setStatusBarColor();

            sigiSmartWelcomeSlidesPagerAdapter = new SigiSmartWelcomeSlidesPagerAdapter();
            viewPager.setAdapter(sigiSmartWelcomeSlidesPagerAdapter);
            viewPager.addOnPageChangeListener(viewPagerPageChangeListener);

            btnSkip.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Marks the skip so onStop leaves the slide bitmaps alone.
                    skipSigiSmartTourInd = true;
                    launchSigiSmartApp();
                }
            });

            btnNext.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // checking for last page
                    // if last page home screen will be launched
                    int currentPagerItem = getCurrentPagerItem(1);   /* With every enumeration of the next key, we move forward by one position into the array */
                    if (currentPagerItem < layouts.length)          /* If there is a layout in the layouts array, then show that view pager item */
                    {
                        viewPager.setCurrentItem(currentPagerItem); /* This statement will set the current item being viewed */
                    }
                    else                /* The current item being viewed is the last item in the layouts array so launch the application */
                    {
                        launchSigiSmartApp();
                    }
                }
            });
        }
        else
        {
            // No content view is set on this path.
            launchSigiSmartApp();   /* This method will stop the processing of this activity */
        }
    }

    private int getCurrentPagerItem(int incrementValue)
    {
        return viewPager.getCurrentItem() + incrementValue; /* Returns the current view pager item plus the given increment */
    }

    /**
     * Clears the one-shot flags, then follows one of two paths. From app startup it saves the
     * installed version code, starts MainActivity and shows a progress dialog. When the tour was
     * asked for from the help screen it only finishes, returning to that screen.
     */
    private void launchSigiSmartApp()   /* Launch the SigiSmart app from this point forward */
    {
        /* Modify the preferences so that in future launches this activity will not be shown again */
        if (sigiSmartFirstLaunchInd)
        {
            SetCommonSharedPreferrencesData(null,
                    SigiSmartWelcomeActivity.PREF_SIGI_SMART_FIRST_LAUNCH_IND,
                    false);
        }

        if (sigiSmartQuickTourInd)
        {
            DataManager.GetDataManagerInstance().SetCommonSharedPreferrencesData(
                    null,
                    SigiSmartWelcomeActivity.PREF_SIGI_SMART_QUICK_TOUR_IND,
                    false);
        }

        // The version code is saved only on the startup path, so a tour asked for by the user does
        // not change the upgrade rule.
        if (!sigiSmartQuickTourInd)
        {
            /* We need to ensure that the latest version code is set at this point since this point came from the app startup cycle. */
            SetCommonSharedPreferrencesData(
                    null,
                    SigiSmartWelcomeActivity.PREF_SIGI_SMART_QUICK_TOUR_VERSION_CODE,
                    sigiSmartBuildGradleVersionCode
            );
            startActivity(new Intent(SigiSmartWelcomeActivity.this, MainActivity.class));
            /* And start the main activity here */
            try
            {
                // The dialog is static so onStop can still dismiss it after finish().
                if (progressDialog == null)
                {
                    progressDialog = new ProgressDialog(this, R.style.ProgressDialogTheme);
                }
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(true);
                progressDialog.show();
             }
            catch(Exception e)
            {
                e.toString();
            }
        }

        finish();   /* This statement will stop the processing of this activity */
    }

    /* Displays the different objects of dots in the SigiSmart view pager */
    /*
   This method shows a horizontal row of dots, one for each slide presented to the user,
   highlighting the slide that is currently being viewed
   */
    private void showDots(int currentPagerItem)
    {
        // The dots are rebuilt from scratch on every page change.
        dots = new TextView[layouts.length];

        int[] activeDots = getResources().getIntArray(R.array.array_dot_active);
        int[] inactiveDots = getResources().getIntArray(R.array.array_dot_inactive);

        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++)
        {
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            // Both colour arrays are indexed by the current page. Each must hold at least as many
            // entries as there are slides, up to 9, or this throws.
            dots[i].setTextColor(inactiveDots[currentPagerItem]);
            dotsLayout.addView(dots[i]);
        }

        // Guards an empty layouts array before indexing the current dot.
        if (dots.length > 0)
        {                              /* Colour the dot representing the current position in the view pager */
            dots[currentPagerItem].setTextColor(activeDots[currentPagerItem]);
        }
    }

    /**
     * Transparent status bar on API 21 and up, matching the fullscreen layout flags set in
     * onCreate.
     */
    private void setStatusBarColor()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = getWindow();
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }
    /**
     * Each page's object is its inflated RelativeLayout, which is why isViewFromObject compares by
     * identity.
     */
    public class SigiSmartWelcomeSlidesPagerAdapter extends PagerAdapter
    {
        private LayoutInflater layoutInflater;

        @Override
        public int getCount()
        {
            return layouts.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj)
        {
            return view == obj;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            RelativeLayout relativeLayout = null;

            try
            {
                layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with attachToRoot false, then added to the container explicitly below,
                // as a PagerAdapter page must be.
                relativeLayout = (RelativeLayout) layoutInflater.inflate(layouts[position], container, false);  /* Initialise the RelativeLayout UI element */
            }
            catch(Exception e)
            {
                e.toString();
                // If inflation fails, null is returned and nothing is added.
                return relativeLayout;
            }

            try
            {   /* On 480 x 800 or smaller screens, the TextView sizes are reduced accordingly */
                WindowManager mw = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display disp = mw.getDefaultDisplay();
                int currentWidth = disp.getWidth();
                int currentHeight = disp.getHeight();

                TextView tvSplash = null;
                TextView tvMessage = null;
                LinearLayout sigiSmartQuickTourLayout = null;
                // Every slide layout is expected to have a LinearLayout at child 0 holding an
                // ImageView at 0, the title at 1 and the message at 2. destroyItem and onStop rely
                // on the same structure. On the upgrade tour, the first slide gets the
                // new-features title and text.
                if ((sigiSmartQuickTourVersionCode < sigiSmartBuildGradleVersionCode
                        && sigiSmartQuickTourVersionCode < 12
                )
                        /* First slide shown to an upgraded user describes the new features */
                        && position == 0
                        && !sigiSmartQuickTourInd
                    && !sigiSmartFirstLaunchInd)
                {
                    sigiSmartQuickTourLayout = (LinearLayout) relativeLayout.getChildAt(0);
                    tvSplash = (TextView) sigiSmartQuickTourLayout.getChildAt(1);
                    tvSplash.setText(getString(R.string.sigi_smart_slide_1_new_features_title));
                    tvMessage = (TextView) sigiSmartQuickTourLayout.getChildAt(2);
                    tvMessage.setText(getString(R.string.sigi_smart_slide_1_new_features_desc));
                }
                // Both dimensions must fit, so 480 x 854 keeps the default sizes. The sizes follow
                // the current orientation, so landscape 800 x 480 fails the width test.
                if (currentHeight <= 800 && currentWidth <= 480) /* Small screen sizes */
                {
                    /* Reuse the TextViews already found above, otherwise look them up */
                    if (sigiSmartQuickTourLayout == null)
                    {
                        sigiSmartQuickTourLayout = (LinearLayout) relativeLayout.getChildAt(0);
                        /* Downsize the font settings on this quick Tour SigiSmart screen */
                        tvSplash = (TextView) sigiSmartQuickTourLayout.getChildAt(1);
                        tvMessage = (TextView) sigiSmartQuickTourLayout.getChildAt(2);
                    }
                    // A slide hit by both rules keeps the new-features text and also gets the
                    // smaller sizes.
                    tvSplash.setTextSize(20);
                    tvMessage.setTextSize(12);
                }
            }
            catch (Exception e)
            {
                e.toString();
            }

            try
            {
                container.addView(relativeLayout);  /* Add the RelativeLayout UI element to the ViewPager UI element in this activity */
             }
            catch (Exception e)
            {
                e.toString();
            }

            return relativeLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object obj)
        {
            try
            {
                RelativeLayout relativeLayout = (RelativeLayout) obj;
                LinearLayout sigiSmartQuickTourLayout = (LinearLayout) relativeLayout.getChildAt(0);

                /* Release the slide image so its bitmap can be freed */
                ImageView tmpSigismartMessyHandImageView = (ImageView)sigiSmartQuickTourLayout.getChildAt(0);
                // The image is cleared before the page leaves the pager so its bitmap can be
                // freed.
                tmpSigismartMessyHandImageView.setImageBitmap(null);
                container.removeView((RelativeLayout) obj);
            }
            catch (Exception e)
            {
                e.toString();
            }
        }
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();
            /* Release the slide bitmaps and the references held by this activity. The bitmaps come
               from the resources' drawable cache and a later tour shows them again, so they are
               released, not recycled. */
            if (viewPager != null && !skipSigiSmartTourInd) {
                for (int i = 0; i < viewPager.getChildCount(); i++) {
                    RelativeLayout rlChild = (RelativeLayout) viewPager.getChildAt(i);
                    LinearLayout rllChild = (LinearLayout) rlChild.getChildAt(0);
                    ImageView ivChild = (ImageView) rllChild.getChildAt(0);
                    Drawable vgdChildDrawable = ivChild.getDrawable();
                    if (vgdChildDrawable instanceof BitmapDrawable) {
                        // release the view's bitmap
                        BitmapDrawable vgdChildBitmapDrawable = (BitmapDrawable) vgdChildDrawable;
                        if (vgdChildBitmapDrawable == null) {
                            continue;
                        }
                        Bitmap vgdChildMap = vgdChildBitmapDrawable.getBitmap();
                        if (vgdChildMap == null || vgdChildMap.isRecycled()) {
                            continue;
                        }

                        ivChild.setImageBitmap(null);

                    }
                }
            }
            if (skipSigiSmartTourInd) {
                skipSigiSmartTourInd = false;
            }
            viewPager = null;
            sigiSmartWelcomeSlidesPagerAdapter = null;
            dotsLayout = null;
            dots = null;
            layouts = null;
            btnSkip = null;
            btnNext = null;
            // Any stop ends this activity, so leaving the app during the tour does not return to
            // it.
            finish();
            // Dismissed here, once MainActivity has covered this screen.
            if (progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
        catch(Exception e)
        {
            e.toString();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
        }
        catch(Exception e)
        {
          e.toString();
        }
    }

    /* This method saves the data being passed to it for either a String, Boolean or Integer to the Android private SharedPreferences file */
    /* for the SigiSmart app. */
    public void SetCommonSharedPreferrencesData(Context context, String key, Object value)
    {
        SharedPreferences settings = null;
        if (context != null)
        {
            settings = context.getSharedPreferences(key, Context.MODE_PRIVATE); /* The key is also used as the name of the SharedPreferences file */
        }
        else
        {
            settings = getPreferences(Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = settings.edit();
        if (value.getClass() == String.class)
        {
            String tempValue = (String)value;
            editor.putString(key, tempValue);
        }
        else if (value.getClass() == Boolean.class)
        {
            final Boolean tempValue = (Boolean) value;
            editor.putBoolean(key, tempValue);
        }
        else if (value.getClass() == Integer.class)
        {
            final Integer tempValue = (Integer) value;
            editor.putInt(key, tempValue);
        }
        editor.apply();
    }

}

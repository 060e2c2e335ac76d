package com.meldetec.doaqunutoffline;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_layout);

        toolbar = findViewById(R.id.toolbar);
        // The toolbar is optional; without it, getSupportActionBar below returns whatever action
        // bar the theme supplies, or null.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            // The title string is a format that takes the app name as its argument.
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        // Set the app version display
        TextView tv = findViewById(R.id.app_version);
        if (tv != null) {
            // The formatted version text is parsed as HTML, so markup in the string resource is
            // rendered rather than shown literally.
            tv.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppUtils.getAppVersion(this))));
        }

        // Set the developer display
        tv = findViewById(R.id.app_developer);
        if (tv != null) {
            // The developer name arrives wrapped in bold tags, which only render because the
            // result goes through Html.fromHtml.
            tv.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Sample Developer</b>")));
            tv.setVisibility(View.VISIBLE);
        }

        // Set the build version
        tv = findViewById(R.id.build_version);
        if (tv != null) {
            tv.setText(getString(R.string.about_dialog_build_version, "5.0.5/404"));
        }

        // Set the copyright display
        tv = findViewById(R.id.copyright);
        if (tv != null) {
            tv.setText(getString(R.string.about_dialog_copyright, "2017"));
        }

        View v = findViewById(R.id.analytics_notice);
        if (v != null) {
            v.setVisibility(View.GONE);
        }

        v = findViewById(R.id.about_separator);
        if (v != null) {
            v.setVisibility(View.VISIBLE);
        }

        // Hide the "About Andromo" attribution
        v = findViewById(R.id.about_andromo);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
        v = findViewById(R.id.andromo_logo);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
        v = findViewById(R.id.andromo_banner);
        if (v != null) {
            v.setVisibility(View.GONE);
        }

        // Hide the app's custom about text
        tv = findViewById(R.id.custom_text);
        if (tv != null) {
            tv.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Make top-left back button go to previous activity
        if (item.getItemId() == android.R.id.home) {
            // The call still falls through to super, so the returned value comes from the
            // superclass rather than marking the item as handled here.
            finish();   // Go back
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * onStart and onStop only delegate to the superclass.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}

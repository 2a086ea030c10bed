/*
 * Runs a full-screen walkthrough of twenty slides on the AppIntro2 base, and all slides share one
 * background color. onCreate adds the slides in a fixed order. Then, on first creation only,
 * onPostCreate moves the pager to the index given in the intent extra. Skip and done both run the
 * base handling and then close the activity.
 */
package com.tortavio.pdfcreator.ui.tutorial;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.tortavio.pdfcreator.R;
import com.tortavio.pdfcreator.appintro.AppIntro2;
import com.tortavio.pdfcreator.appintro.AppIntroFragment;

public class TutorialActivity extends AppIntro2 {

    /**
     * Intent extra holding the pager index of the slide to show first, for example 2 opens the
     * third slide added in onCreate.
     */
    public static final String KEY_ITEM_NUMBER = "itemNumber";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the system and action bars before any slide is added, so the intro fills the
        // screen.
        hideBars();
        Resources resources = getResources();
        // Read once and passed to every slide, so all pages share the tutorial background.
        int bgColor = resources.getColor(R.color.tutorial_bg);
        // The call order here is the page order, and KEY_ITEM_NUMBER counts from this first slide,
        // so inserting or moving a slide changes which page a given number opens.
        addSlide(AppIntroFragment.newInstance(resources.getString(R.string.tutorial_01_title), resources.getString(R.string.tutorial_01_text), R.drawable.tutorial_01, bgColor));
        addSlide(AppIntroFragment.newInstance(resources.getString(R.string.tutorial_02_title), resources.getString(R.string.tutorial_02_text), R.drawable.tutorial_02, bgColor));
        addSlide(AppIntroFragment.newInstance(resources.getString(R.string.tutorial_03_title), resources.getString(R.string.tutorial_03_text), R.drawable.tutorial_03, bgColor));
        addSlide(AppIntroFragment.newInstance(resources.getString(R.string.tutorial_03_1_title), resources.getString(R.string.tutorial_03_1_text), R.drawable.tutorial_03_1, bgColor));
        addSlide(AppIntroFragment.newInstance(resources.getString(R.string.tutorial_03_2_title), resources.getString(R.string.tutorial_03_2_text), R.drawable.tutorial_03_2, bgColor));
        addSlide(AppIntroFragment.newInstance(resources.getString(R.string.tutorial_03_3_title), resources.getString(R.string.tutorial_03_3_text), R.drawable.tutorial_03_3, bgColor));
        addSlide(AppIntroFragment.newInstance(resources.getString(R.string.tutorial_03_3_1_title), resources.getString(R.string.tutorial_03_3_1_text), R.drawable.tutorial_03_3_1, bgColor));
        addSlide(AppIntroFragment.newInstance(resources.getString(R.string.tutorial_03_3_2_title), resources.getString(R.string.tutorial_03_3_2_text), R.drawable.tutorial_03_3_2, bgColor));
        addSlide(AppIntroFragment.newInstance(resources.getString(R.string.tutorial_03_5_title), resources.getString(R.string.tutorial_03_5_text), R.drawable.tutorial_03_5, bgColor));
        addSlide(AppIntroFragment.newInstance(resources.getString(R.string.tutorial_03_4_title), resources.getString(R.string.tutorial_03_4_text), R.drawable.tutorial_03_4, bgColor));
        addSlide(AppIntroFragment.newInstance(resources.getString(R.string.tutorial_03_6_title), resources.getString(R.string.tutorial_03_6_text), R.drawable.tutorial_03_6, bgColor));
        addSlide(AppIntroFragment.newInstance(resources.getString(R.string.tutorial_04_title), resources.getString(R.string.tutorial_04_text), R.drawable.tutorial_04, bgColor));
        addSlide(AppIntroFragment.newInstance(resources.getString(R.string.tutorial_05_title), resources.getString(R.string.tutorial_05_text), R.drawable.tutorial_05, bgColor));
        addSlide(AppIntroFragment.newInstance(resources.getString(R.string.tutorial_06_title), resources.getString(R.string.tutorial_06_text), R.drawable.tutorial_06, bgColor));
        addSlide(AppIntroFragment.newInstance(resources.getString(R.string.tutorial_06_1_title), resources.getString(R.string.tutorial_06_1_text), R.drawable.tutorial_06_1, bgColor));
        addSlide(AppIntroFragment.newInstance(resources.getString(R.string.tutorial_06_2_title), resources.getString(R.string.tutorial_06_2_text), R.drawable.tutorial_06_1, bgColor));
        addSlide(AppIntroFragment.newInstance(resources.getString(R.string.tutorial_07_title), resources.getString(R.string.tutorial_07_text), R.drawable.tutorial_07, bgColor));
        addSlide(AppIntroFragment.newInstance(resources.getString(R.string.tutorial_08_title), resources.getString(R.string.tutorial_08_text), R.drawable.tutorial_08, bgColor));
        addSlide(AppIntroFragment.newInstance(resources.getString(R.string.tutorial_09_title), resources.getString(R.string.tutorial_09_text), R.drawable.tutorial_09, bgColor));
        addSlide(AppIntroFragment.newInstance(resources.getString(R.string.tutorial_10_title), resources.getString(R.string.tutorial_10_text), R.drawable.tutorial_10, bgColor));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Only on first creation, so a recreated activity does not jump back to the requested
        // slide.
        if (savedInstanceState == null) {
            // With no intent, no extras or no such key, the tutorial starts at the first slide.
            int itemNumber = 0;
            if (getIntent() != null) {
                Bundle extras = getIntent().getExtras();

                if (extras != null && extras.containsKey(KEY_ITEM_NUMBER)) {
                    itemNumber = extras.getInt(KEY_ITEM_NUMBER);
                }
            }
            // onPostCreate runs after onCreate, so every slide has been added before the index is
            // applied.
            getPager().setCurrentItem(itemNumber);
        }
    }

    private void hideBars() {
        // Hides the status bar through the window's system UI flags; the support action bar, if
        // there is one, is hidden next.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        // Closes the tutorial after the base skip handling.
        finish();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        // Done closes the tutorial the same way skip does.
        finish();
    }
}

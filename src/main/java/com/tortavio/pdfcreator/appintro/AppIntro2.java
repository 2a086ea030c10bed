package com.tortavio.pdfcreator.appintro;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.tortavio.pdfcreator.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Slide show in the manner of AppIntro 4's AppIntro2: a pager of slides with Skip and Next, and Done
 * on the last slide. Subclasses add slides in onCreate and react to onSkipPressed/onDonePressed.
 */
public abstract class AppIntro2 extends AppCompatActivity {
    /**
     * Slides in the order added. The adapter reads this list directly, so it must be told after
     * every change.
     */
    private final List<Fragment> fragments = new ArrayList<>();
    private ViewPager pager;
    private FragmentPagerAdapter pagerAdapter;
    private View skipButton;
    private View nextButton;
    private View doneButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide view_pager, skip, next and done, or the lookups below return
        // null.
        setContentView(R.layout.intro_layout2);
        pager = findViewById(R.id.view_pager);
        skipButton = findViewById(R.id.skip);
        nextButton = findViewById(R.id.next);
        doneButton = findViewById(R.id.done);
        // Only the shown slide is resumed; the others stay started.
        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        };
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Not called for the first page shown, so addSlide also updates the buttons.
                updateButtons();
            }
        });
        skipButton.setOnClickListener(view -> onSkipPressed(currentFragment()));
        // Next is hidden on the last slide, so this only moves forward within the slides.
        nextButton.setOnClickListener(view -> pager.setCurrentItem(pager.getCurrentItem() + 1));
        doneButton.setOnClickListener(view -> onDonePressed(currentFragment()));
    }

    /**
     * Call only after super.onCreate, since the adapter is created there.
     */
    public void addSlide(@NonNull Fragment fragment) {
        fragments.add(fragment);
        pagerAdapter.notifyDataSetChanged();
        // With one slide, page 0 is the last, so only Done shows.
        updateButtons();
    }

    public ViewPager getPager() {
        return pager;
    }

    public void onSkipPressed(Fragment currentFragment) {
    }

    public void onDonePressed(Fragment currentFragment) {
    }

    private Fragment currentFragment() {
        // Null when no slide has been added yet.
        return fragments.isEmpty() ? null : fragments.get(pager.getCurrentItem());
    }

    private void updateButtons() {
        // With no slides, size - 1 is -1, so this is false and Skip and Next show.
        boolean last = pager.getCurrentItem() == fragments.size() - 1;
        skipButton.setVisibility(last ? View.GONE : View.VISIBLE);
        nextButton.setVisibility(last ? View.GONE : View.VISIBLE);
        doneButton.setVisibility(last ? View.VISIBLE : View.GONE);
    }
}

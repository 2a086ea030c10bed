package com.tortavio.pdfcreator.ui.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.tortavio.pdfcreator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 20 slides from the slide "itemNumber" names; Skip and Done close the tutorial. */
@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {
    private static TutorialActivity start(int itemNumber) {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), TutorialActivity.class)
                .putExtra(TutorialActivity.KEY_ITEM_NUMBER, itemNumber);
        return Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
    }

    @Test
    public void startsAtTheNamedSlideAndSkipCloses() {
        TutorialActivity activity = start(2);
        assertEquals(20, activity.getPager().getAdapter().getCount());
        assertEquals(2, activity.getPager().getCurrentItem());
        TextView title = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":2")
                .getView().findViewById(R.id.title);
        assertEquals(activity.getString(R.string.tutorial_03_title), title.getText().toString());
        activity.findViewById(R.id.skip).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lastSlideOffersDone() {
        TutorialActivity activity = start(19);
        assertEquals(View.GONE, activity.findViewById(R.id.skip).getVisibility());
        activity.findViewById(R.id.done).performClick();
        assertTrue(activity.isFinishing());
    }
}

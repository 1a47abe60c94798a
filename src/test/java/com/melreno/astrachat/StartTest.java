package com.melreno.astrachat;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tellevel.astrachat.views.setup.WelcomeViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void newInstallOpensTheWelcomeScreenWithItsFourCommands() {
        Activity screen = AppDriver.start();

        assertEquals(WelcomeViewActivity.class, screen.getClass());
        List<String> texts = AppDriver.texts(screen);
        for (int label : new int[] {R.string.label_welcome_setup, R.string.label_welcome_privacy_policy,
                R.string.label_welcome_terms, R.string.label_welcome_exit}) {
            assertTrue(texts.toString(), texts.contains(screen.getString(label)));
        }
        eachImageHasSomethingToShow(screen.getWindow().getDecorView()); // the toolbar's icon and presence
    }

    private static void eachImageHasSomethingToShow(View view) {
        if (view instanceof ImageView && view.getVisibility() == View.VISIBLE) {
            assertTrue(view.toString(), ((ImageView) view).getDrawable() != null || view.getBackground() != null);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            eachImageHasSomethingToShow(((ViewGroup) view).getChildAt(i));
        }
    }
}

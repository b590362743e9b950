/*
 * Checks the settings screen and the simple screens it opens. The auto-start, start-type and
 * auto-play switches write AppPreferences and update their views, and each row starts its screen.
 * The user guide text is decoded from its asset, and landscape resources lay out the login screen.
 * None of these tests start MyService.
 */
package com.obvenia.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvenia.news.main.play.view.AboutActivity;
import com.obvenia.news.main.play.view.CollectNewsListActivity;
import com.obvenia.news.main.play.view.LoginActivity;
import com.obvenia.news.main.play.view.UserGuideActivity;
import com.obvenia.news.main.play.view.UserSettingsActivity;
import com.obvenia.news.prefs.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends AppTestBase {

    /**
     * Resolves the component of the next started intent to its class; a name that cannot be loaded
     * fails the test with that name.
     */
    private static Class<?> nextScreen() {
        String name = nextStartedActivity().getComponent().getClassName();
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(name);
        }
    }

    @Test
    public void switchesAndTheStartTypeAreStoredAndTheRowsOpenTheirScreens() throws Exception {
        UserSettingsActivity settings = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
        View typeRow = settings.findViewById(R.id.testLayout);
        // Auto start begins on, so the first click turns it off and hides the start-type row, and
        // the second click shows the row again.
        assertTrue(settings.findViewById(R.id.autoStartImg).isSelected());
        settings.findViewById(R.id.autoStartLayout).performClick();
        assertFalse(AppPreferences.isAutoStart());
        assertEquals(View.GONE, typeRow.getVisibility());
        settings.findViewById(R.id.autoStartLayout).performClick();
        assertEquals(View.VISIBLE, typeRow.getVisibility());

        settings.findViewById(R.id.startTypeLayout).performClick();
        // Picks the second entry of the list dialog; its index is stored and the matching
        // auto_start_type label is shown.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(1, AppPreferences.getAutoStartType());
        String[] types = settings.getResources().getStringArray(R.array.auto_start_type);
        assertEquals(types[1], ((TextView) settings.findViewById(R.id.startTypeText)).getText().toString());

        settings.findViewById(R.id.autoPlayLayout).performClick();
        assertFalse(AppPreferences.isAutoPlay());
        assertFalse(settings.findViewById(R.id.autoPlayImg).isSelected());

        // Rows and screens pair by index, so the two arrays must stay in the same order; each
        // click starts one activity, which nextScreen then consumes.
        int[] rows = {R.id.collectLayout, R.id.userGuideLayout, R.id.versionLayout, R.id.operationText};
        Class<?>[] screens = {CollectNewsListActivity.class, UserGuideActivity.class, AboutActivity.class, LoginActivity.class};
        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            assertEquals(screens[i], nextScreen());
        }
    }

    @Test
    public void theGuideIsReadFromItsGbkAsset() {
        UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class).setup().get();
        String text = ((TextView) guide.findViewById(R.id.guideText)).getText().toString();
        // The expected opening holds a non-ASCII dash, so it matches only if the asset bytes are
        // decoded with the right charset; on failure the actual text is shown.
        assertTrue(text, text.startsWith("News — user guide\n"));
        assertEquals(guide.getString(R.string.user_guide), ((TextView) guide.findViewById(R.id.titleText)).getText().toString());
    }

    @Test
    @Config(qualifiers = "land")
    public void aWideLowDensityScreenGetsTheWideLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View form = login.findViewById(R.id.loginLayout);
        // The LinearLayout two levels above the login form must be horizontal, as the landscape
        // layout sets it, and the register switch must still be visible.
        LinearLayout row = (LinearLayout) ((View) form.getParent()).getParent();
        assertEquals(LinearLayout.HORIZONTAL, row.getOrientation());
        assertEquals(View.VISIBLE, login.findViewById(R.id.switchToRegisterText).getVisibility());
    }
}

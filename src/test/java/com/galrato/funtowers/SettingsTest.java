/*
 * Opens Settings from the FunTowers menu and checks the preferences it holds and what they change
 * in a running game. Game settings are written to the default shared preferences by setting, while
 * high scores stay in the file that scores reads. Settings is built by hand from the intent
 * FunTowers started for a result. Its result code is handed back through receiveResult, because
 * Robolectric does not deliver it on its own. highScoreRules tests the preferences class directly,
 * without any activity.
 */
package com.galrato.funtowers;

import static com.galrato.funtowers.FunTowersTest.assertFullDeck;
import static com.galrato.funtowers.FunTowersTest.click;
import static com.galrato.funtowers.FunTowersTest.play;
import static com.galrato.funtowers.FunTowersTest.scores;
import static com.galrato.funtowers.FunTowersTest.shown;
import static com.galrato.funtowers.FunTowersTest.text;
import static com.galrato.funtowers.FunTowersTest.vibrated;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** The settings screen and the settings' effect on the game. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Stores values as strings to match ListPreference entry values such as "0" and "1"; the
	 * boolean vibrator setting is written separately.
	 */
	static void setting(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(key, value).commit();
	}

	/**
	 * Checks that the menu started Settings for a result, then builds that activity from the same
	 * intent; it is separate from a, so its result reaches a only when passed back.
	 */
	static Settings openSettings(FunTowers a) {
		shadowOf(a).clickMenuItem(R.id.menu_stettings);
		IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Settings.class.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(Settings.class, started.intent).setup().get();
	}

	@Test
	public void settingsScreenHoldsFourPreferences() {
		Settings s = openSettings(play());
		ListPreference design = (ListPreference) s.findPreference("card_design");
		assertArrayEquals(new CharSequence[] {"Classic", "Modern"}, design.getEntries());
		assertArrayEquals(new CharSequence[] {"0", "1"}, design.getEntryValues());
		ListPreference shuffle = (ListPreference) s.findPreference("shuffle_style");
		assertArrayEquals(new CharSequence[] {"1", "0"}, shuffle.getEntryValues());
		assertTrue(((CheckBoxPreference) s.findPreference("vibrator")).isChecked());
		assertEquals("Reset high scores", s.findPreference("highscore_reset").getTitle().toString());
	}

	@Test
	public void resetClearsHighScores() {
		scores().edit().putInt("hiscore0", 9000).putString("hiscore_name0", "Zed").commit();
		FunTowers a = play();
		Settings s = openSettings(a);
		ListView list = s.getListView();
		// Item 3 is the reset entry; clicking it clears the scores and shows the toast checked
		// next.
		shadowOf(list).performItemClick(3);
		assertEquals("High scores reset", ShadowToast.getTextOfLatestToast());
		s.finish();
		// Feeds Settings' result code back to FunTowers as the answer to the intent it started.
		shadowOf(a).receiveResult(shadowOf(a).peekNextStartedActivity(), shadowOf(s).getResultCode(), null);

		// Reset stores 0 rather than removing the key, so the -1 default is not returned.
		assertEquals(0, scores().getInt("hiscore0", -1));
		a.new_game(true);
		assertEquals("<empty>", text(shown(IntroductionDialog.class), R.id.hiscore_name0));
		assertEquals("0", text(shown(IntroductionDialog.class), R.id.hiscore0));
	}

	/**
	 * The prefix plus drawable_id names each face's resource. Face-down table cards must show
	 * cards[52]'s drawable, and every other card must show its own face.
	 */
	static void assertFaces(FunTowers a, String prefix) {
		Context c = RuntimeEnvironment.getApplication();
		for (int i = 0; i < 52; i++) {
			int res = c.getResources().getIdentifier(prefix + a.cards[i].drawable_id, "drawable", c.getPackageName());
			assertEquals(res, shadowOf(a.cards[i].drawable).getCreatedFromResId());
			if (i < 28 && !a.cards[i].visible) assertSame(a.cards[52].button.getDrawable(), a.cards[i].button.getDrawable());
			else assertSame(a.cards[i].drawable, a.cards[i].button.getDrawable());
		}
	}

	@Test
	public void cardDesignReloadsFaces() {
		ActivityController<FunTowers> controller = Robolectric.buildActivity(FunTowers.class);
		FunTowers a = play(controller);
		setting("card_design", "0");
		// Pause and resume make the game re-read the design: "0" loads the "c" faces and "1" the
		// "b" faces.
		controller.pause().resume();
		assertFaces(a, "c");
		setting("card_design", "1");
		controller.pause().resume();
		assertFaces(a, "b");
	}

	@Test
	public void oldShuffleDealsAPermutation() {
		// Shuffle style "0" must still deal all 52 cards, four of each value.
		setting("shuffle_style", "0");
		FunTowers a = play();
		assertEquals(0, (int) a.myprefs.getShuffleStyle());
		assertFullDeck(a);
	}

	@Test
	public void vibratorOffKeepsWrongClicksSilent() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("vibrator", false).commit();
		FunTowers a = play();
		// A wrong click would vibrate 100 ms, but with the vibrator off it records 0.
		click(a, R.id.c1);
		assertEquals(0, vibrated(a));
	}

	@Test
	public void highScoreRules() {
		Context c = RuntimeEnvironment.getApplication();
		preferences p = new preferences();
		p.load(c);
		// checkHiscore gives the rank a score would take, or -1; 0 does not rank even on an empty
		// table.
		assertEquals(-1, p.checkHiscore(0));
		String[] names = {"A", "B", "C", "D", "E"};
		for (int i = 0; i < 5; i++) assertTrue(p.putHiscore(500 - 100 * i, names[i]));
		// 100 only ties the last entry, so it gets -1, while 301 beats 300 and takes rank 2.
		assertEquals(-1, p.checkHiscore(100));
		assertEquals(2, p.checkHiscore(301));
		// Inserting 350 at rank 2 shifts C to rank 3 and drops 100, so rank 4 holds 200.
		assertTrue(p.putHiscore(350, "F"));
		assertEquals("F", p.getHiscoreName(2));
		assertEquals("C", p.getHiscoreName(3));
		assertEquals(200, p.getHiscore(4));

		// After clearing, a fresh load sees "<empty>" names and dates and scores of 0.
		p.clearHiscore(c);
		p = new preferences();
		p.load(c);
		assertEquals("<empty>", p.getHiscoreName(4));
		assertEquals("<empty>", p.getHiscoreDate(0));
		assertEquals(0, p.getHiscore(0));
	}
}

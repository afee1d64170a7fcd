/*
 * Drives the FunTowers activity under Robolectric the way a player would, by clicking real views
 * and menu items and advancing the main looper's simulated clock with idle so that the game's
 * timed callbacks run. The static helpers at the top are also used by SettingsTest: play starts
 * the activity and presses New Game, shown finds the newest showing dialog of a class, and text
 * reads a TextView. Tests reach into FunTowers fields such as cards, score_cnt and game_time to
 * rig card values before clicking. They then check labels, dialogs and stored preferences.
 */
package com.galrato.funtowers;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Plays the game from FunTowers as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class FunTowersTest {

	/**
	 * High scores, names, dates, "username" and "skipinstr" are read from this named preferences
	 * file rather than the default one, so tests seed and check it directly.
	 */
	static SharedPreferences scores() {
		return RuntimeEnvironment.getApplication()
				.getSharedPreferences("FunTowersPrefs", Context.MODE_PRIVATE);
	}

	/**
	 * Runs the main-looper tasks that fall due within the span of simulated time; the game clock
	 * moves only through this, never through real waiting.
	 */
	static void idle(long millis) {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Walks from the newest shown dialog to the oldest so the latest match wins, skipping
	 * dismissed ones; returns null when none is showing, so callers that dereference the result
	 * fail there.
	 */
	static <T extends Dialog> T shown(Class<T> type) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--)
			if (type.isInstance(dialogs.get(i)) && dialogs.get(i).isShowing()) return type.cast(dialogs.get(i));
		return null;
	}

	/**
	 * Any holder that is not a Dialog is cast to FunTowers, and the view must be a TextView;
	 * otherwise a ClassCastException is thrown.
	 */
	static String text(Object holder, int id) {
		View v = holder instanceof Dialog ? ((Dialog) holder).findViewById(id) : ((FunTowers) holder).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	/**
	 * The shadow vibrator reports the milliseconds of the last vibration; 0 means nothing
	 * vibrated.
	 */
	static long vibrated(FunTowers a) {
		return shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
	}

	/** Starts the activity and deals a game through the introduction's New Game button. */
	static FunTowers play(ActivityController<FunTowers> controller) {
		// setup takes the activity through create, start and resume, which must leave the
		// introduction showing or shown returns null below.
		controller.setup();
		shown(IntroductionDialog.class).findViewById(R.id.newGame).performClick();
		// The short idle lets work posted by the deal run before the caller inspects the board.
		idle(10);
		return controller.get();
	}

	static FunTowers play() {
		return play(Robolectric.buildActivity(FunTowers.class));
	}

	/** The 52 faces are still four of each value 1..13. */
	static void assertFullDeck(FunTowers a) {
		// Index 0 is unused so a card value can index directly; any count other than 4 for 1..13
		// means a card was lost or duplicated.
		int[] count = new int[14];
		for (int i = 0; i < 52; i++) count[a.cards[i].value]++;
		for (int v = 1; v <= 13; v++) assertEquals(4, count[v]);
	}

	static void click(FunTowers a, int id) {
		// Idling 200 ms after each click lets any work the click posts finish before the caller
		// asserts.
		a.findViewById(id).performClick();
		idle(200);
	}

	@Test
	public void launchShowsHighScoresAndInstructionsOnce() {
		// Only rank 0 is seeded, so rank 1 must fall back to "<empty>".
		scores().edit().putInt("hiscore0", 5000).putString("hiscore_name0", "Ann")
				.putString("hiscore_date0", "1/2/26").commit();
		FunTowers a = Robolectric.buildActivity(FunTowers.class).setup().get();
		IntroductionDialog intro = shown(IntroductionDialog.class);
		assertEquals("Ann", text(intro, R.id.hiscore_name0));
		assertEquals("1/2/26", text(intro, R.id.hiscore_date0));
		assertEquals("5000", text(intro, R.id.hiscore0));
		assertEquals("<empty>", text(intro, R.id.hiscore_name1));
		// On a launch without "skipinstr", the instructions alert opens after the introduction and
		// so is the latest dialog.
		assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertTrue(a.findViewById(R.id.c1).isShown());

		// Cancelling the introduction, rather than pressing New Game, finishes the activity.
		intro.cancel();
		idle(10);
		assertTrue(a.isFinishing());

		scores().edit().putBoolean("skipinstr", true).commit();
		// Clears the shown-dialog list so getLatestDialog reflects only the second launch.
		ShadowDialog.reset();
		Robolectric.buildActivity(FunTowers.class).setup();
		assertTrue(ShadowDialog.getLatestDialog() instanceof IntroductionDialog);
	}

	@Test
	public void newGameDealsBoard() {
		FunTowers a = Robolectric.buildActivity(FunTowers.class).setup().get();
		// Dismisses the first-launch instructions alert so the introduction can be used.
		ShadowDialog.getLatestDialog().dismiss();
		IntroductionDialog intro = shown(IntroductionDialog.class);
		// Instructions opens an alert without closing the introduction, which is used again below.
		intro.findViewById(R.id.instructButton).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);

		intro.findViewById(R.id.newGame).performClick();
		assertFalse(intro.isShowing());
		// 52 cards minus 28 on the table minus the one turned onto the stack leaves 23 in the
		// deck.
		assertEquals("23", text(a, R.id.remain));
		assertEquals("Score 0", text(a, R.id.score));
		assertEquals("Level 1", text(a, R.id.level));
		int faceUp = 0;
		// Every face-down table card shows the same drawable object as cards[52].
		for (int i = 0; i < 28; i++) {
			if (a.cards[i].visible) faceUp++;
			else assertSame(a.cards[52].button.getDrawable(), a.cards[i].button.getDrawable());
		}
		assertEquals(10, faceUp);
		assertFullDeck(a);
		idle(1000);
		// One simulated second takes the countdown from 120 to 119.
		assertEquals(119, a.game_time);
	}

	@Test
	public void tableCardsMoveToStackAndUncover() {
		FunTowers a = play();
		// With a stack top of 5, the card under c7 (index 6) is one higher and can move; button
		// ids are one-based, so R.id.c7 is cards[6].
		a.cards[51].value = 5;
		a.cards[6].value = 6;
		a.cards[7].value = 9;
		click(a, R.id.c7);
		assertEquals("Score 600", text(a, R.id.score));
		assertEquals(6, a.cards[51].value);
		assertEquals(View.INVISIBLE, a.cards[6].button.getVisibility());
		// cards[3] stays face down while cards[7] still covers it.
		assertFalse(a.cards[3].visible);

		// 9 is not next to 6, so the click is refused with a 100 ms vibration and no points.
		click(a, R.id.c8);
		assertEquals(100, vibrated(a));
		assertEquals("Score 600", text(a, R.id.score));

		// 13 on a stack top of 1 counts as adjacent across the wrap, and the move scores another
		// 600.
		a.cards[7].value = 13;
		a.cards[51].value = 1;
		click(a, R.id.c8);
		assertEquals("Score 1200", text(a, R.id.score));
		assertTrue(a.cards[3].visible);
		assertSame(a.cards[3].drawable, a.cards[3].button.getDrawable());
	}

	@Test
	public void deckDrawsUntilNoMovesAreLeft() {
		FunTowers a = play();
		int drawn = a.cards[50].value;
		click(a, R.id.deck);
		assertEquals("22", text(a, R.id.remain));
		// A draw copies the deck top at cards[50] into the stack top at cards[51].
		assertEquals(drawn, a.cards[51].value);

		// The last card drawn is cards[28]; 3 is not next to 10, so once the deck is empty no
		// table card can move.
		for (int i = 0; i < 28; i++) a.cards[i].value = 10;
		a.cards[28].value = 3;
		for (int left = 21; left >= 0; left--) {
			click(a, R.id.deck);
			assertEquals(String.valueOf(left), text(a, R.id.remain));
		}
		assertEquals(View.INVISIBLE, a.findViewById(R.id.deck).getVisibility());
		GameOverDialog over = shown(GameOverDialog.class);
		assertEquals("No more moves!", text(over, R.id.TextView01));
	}

	@Test
	public void clearingThreePeaksClearsTheLevel() {
		FunTowers a = play();
		idle(10000);
		a.cards[51].value = 5;
		// Indexes 0, 9 and 18 are the three peaks, made face up as 6, 7 and 8 to chain from the
		// stack top of 5.
		int[] peaks = {0, 9, 18};
		for (int i = 0; i < 3; i++) {
			a.cards[peaks[i]].setVisible(true, null);
			a.cards[peaks[i]].value = 6 + i;
		}
		click(a, R.id.c1);
		// The expected scores imply 600 per move plus a peak bonus of 5000, then 10000: 600 + 5000
		// = 5600, then 5600 + 600 + 10000 = 16200.
		assertEquals(5600, a.score_cnt);
		click(a, R.id.c10);
		assertEquals(16200, a.score_cnt);
		int left = a.game_time;
		// No idle here, so game_time is read before the clock can tick. The last peak adds 600 +
		// 15000, a 16000 clear bonus and 500 per second left, e.g. 54500 for 109 seconds.
		a.findViewById(R.id.c19).performClick();
		assertEquals(16200 + 600 + 15000 + 16000 + left * 500, a.score_cnt);
		idle(200);

		AlertDialog cleared = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Level cleared!", shadowOf(cleared).getTitle().toString());
		int score = a.score_cnt;
		// Confirming starts level 2 with 110 seconds instead of 120, keeps the score and redeals
		// 23 cards to the deck.
		cleared.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		assertEquals("Level 2", text(a, R.id.level));
		assertEquals(110, a.game_time);
		assertEquals(score, a.score_cnt);
		assertEquals("23", text(a, R.id.remain));
	}

	@Test
	public void clockTicksAndRunsOut() {
		FunTowers a = play();
		idle(60000);
		assertEquals(60, a.game_time);
		// Progress is the share of the 120 seconds left: 60 of 120 gives 50.
		assertEquals(50, ((ProgressBar) a.findViewById(R.id.progress)).getProgress());
		idle(60000);
		assertEquals("Time up!", text(shown(GameOverDialog.class), R.id.TextView01));
	}

	@Test
	public void gameOverSavesAHighScore() {
		// The stored "username" pre-fills the name box of the game-over dialog.
		scores().edit().putString("username", "Ann").commit();
		ActivityController<FunTowers> controller = Robolectric.buildActivity(FunTowers.class);
		FunTowers a = play(controller);
		a.score_cnt = 12345;
		idle(120000);
		GameOverDialog over = shown(GameOverDialog.class);
		assertEquals("Your score: 12345", text(over, R.id.TextView03));
		EditText name = over.findViewById(R.id.EditText01);
		assertEquals("Ann", name.getText().toString());
		name.setText("Bob");
		over.findViewById(R.id.Button01).performClick();
		// Saving reopens the introduction, where 12345 now holds rank 0.
		assertEquals("Bob", text(shown(IntroductionDialog.class), R.id.hiscore_name0));
		assertEquals("12345", text(shown(IntroductionDialog.class), R.id.hiscore0));
		controller.pause().stop().destroy();

		// Clears the shown-dialog list so lookups see only the second game's dialogs.
		ShadowDialog.reset();
		a = play();
		assertEquals("Bob", scores().getString("hiscore_name0", null));
		// The second game scores 0, which does not rank, so the dialog hides the name box and
		// offers a new game.
		idle(120000);
		over = shown(GameOverDialog.class);
		assertEquals(View.INVISIBLE, over.findViewById(R.id.EditText01).getVisibility());
		assertEquals("New game", text(over, R.id.Button01));
		over.findViewById(R.id.Button01).performClick();
		// "username" still holds the name typed in the first game.
		assertEquals("Bob", scores().getString("username", null));
		assertTrue(shown(IntroductionDialog.class).isShowing());
	}

	@Test
	public void pauseStopsClockAndClicks() {
		ActivityController<FunTowers> controller = Robolectric.buildActivity(FunTowers.class);
		FunTowers a = play(controller);
		click(a, R.id.playpause);
		assertEquals("Paused", text(a, R.id.paused));
		assertTrue(a.findViewById(R.id.playpause).isSelected());
		idle(5000);
		assertEquals(120, a.game_time);
		// Makes c7 a legal move, so a score of 0 shows that the click was ignored while paused.
		a.cards[51].value = a.cards[6].value + 1;
		click(a, R.id.c7);
		assertEquals(0, a.score_cnt);
		click(a, R.id.playpause);
		assertEquals("", text(a, R.id.paused));
		idle(1000);
		assertEquals(119, a.game_time);

		// The menu item pauses the clock as the button does, and its second click resumes it
		// before the lifecycle pause.
		shadowOf(a).clickMenuItem(R.id.menu_pause);
		idle(3000);
		assertEquals(119, a.game_time);
		shadowOf(a).clickMenuItem(R.id.menu_pause);
		controller.pause();
		// A lifecycle pause also shows "Paused", and resume restarts the clock: 119 becomes 118
		// after one second.
		assertEquals("Paused", text(a, R.id.paused));
		controller.resume();
		idle(1000);
		assertEquals(118, a.game_time);
	}

	@Test
	public void menuStartsNewGame() {
		FunTowers a = play();
		click(a, R.id.deck);
		a.score_cnt = 5000;
		a.level = 3;
		// The menu resets score, level, deck and clock even after a draw and rigged values.
		shadowOf(a).clickMenuItem(R.id.menu_start);
		assertEquals("Score 0", text(a, R.id.score));
		assertEquals("Level 1", text(a, R.id.level));
		assertEquals("23", text(a, R.id.remain));
		assertEquals(120, a.game_time);
	}

	@Test
	public void adShowsThenSlidesAway() throws InterruptedException {
		FunTowers a = play();
		View ad = a.findViewById(R.id.adView);
		assertEquals(View.VISIBLE, ad.getVisibility());
		// The loop alternates real sleeps with looper idles, so hiding work driven by either
		// wall-clock time or posted tasks can progress. It gives up after 25 real seconds, leaving
		// the final assert to fail.
		long end = System.currentTimeMillis() + 25000;
		while (ad.getVisibility() != View.GONE && System.currentTimeMillis() < end) {
			Thread.sleep(200);
			idle(300);
		}
		assertEquals(View.GONE, ad.getVisibility());
	}
}

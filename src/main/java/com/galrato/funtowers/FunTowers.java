/*
 * An Android activity that runs a timed card game: 28 table cards in three towers, a draw stack,
 * and a face-up discard in cards[51] that every move is matched against. One shared listener
 * passes taps to card_click, which either accepts a table card whose value differs from the
 * discard's by 1 or 12 or draws from the stack, and then starts an animation. mAnimListener
 * finishes the move by swapping the card's face into the discard slot, then checks for a dead end.
 * A Handler posts a countdown tick each second, while game_status and current_card decide which
 * taps are handled. start() measures the laid-out views, deals, wires the listeners and starts the
 * timer, and it also loads a banner that a background thread hides after 20 seconds by posting to
 * AdHandler.
 */
package com.galrato.funtowers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.Random;

public class FunTowers extends Activity implements NewGameCallback, GameOverCallback, DialogInterface.OnCancelListener {
	
	/**
	 * Seconds allowed per level. start() reads time_vals[level%10], so levels past the tenth
	 * repeat the cycle: level 12 gets index 2, which is 100 seconds, since mRunnable ticks once
	 * per POLL_INTERVAL of 1000 ms.
	 */
	private static final int time_vals[] = {120, 110, 100, 90, 85, 80, 75, 75, 75, 70};
	private static final int STATUS_UNDEFINED = 0;
	private static final int STATUS_RUNNING = 1;
	private static final int STATUS_PAUSED = 2;
	private static final int STATUS_IDLE = 3;
	private static final int POLL_INTERVAL=1000;
	private static final int PREFS_ACTIVITY = 1;
	/**
	 * Reasons passed to game_over. Each one selects the title string shown in the game-over
	 * dialog.
	 */
	private static final int OVER_TIME=1;
	private static final int OVER_CARD=2;

	private static final int AD_SHOW = 0;
	private static final int AD_HIDE = 1;
	
	private static final int INTRODUCTION_DIALOG = 20;
	private static final int GAME_OVER_DIALOG = 21;
	static final int DESIGN_CLASSIC= 0;
	static final int DESIGN_MODERN = 1;
	private static final int RESULT_RESET_HIGHSCORE = 123;
	
	static final int SHUFFLE_OLD = 0;
	static final int SHUFFLE_NEW = 1;

	/**
	 * Filled in onCreate from the default display. AdHandler reads widthPixels to pick the slide
	 * direction.
	 */
	public static DisplayMetrics metrics = new DisplayMetrics();

	public ProgressBar mProgress;
	public Vibrator vibe;
	private boolean vibe_on = true;
	
	/**
	 * Index of the top card of the draw stack. start() sets it to 51 and drawing lowers it toward
	 * 28; the label shows stack_pos - 28 as cards remaining, which is 23 at the start of a level.
	 */
	public int stack_pos = 0;
	/**
	 * -1 marks that no game has run in this instance. onResume resumes only when the score is not
	 * negative, and start() raises a negative score to 0. Otherwise start() keeps the score, so it
	 * carries over from level to level until reset().
	 */
	public int score_cnt = -1;
	public int level = 0;
	public int game_time = 0;
	public int total_time=120;
	/**
	 * Tower peaks cleared this level; reaching three ends the level.
	 */
	public int num_cleared=0;
	/**
	 * Gates input: the click listener ignores card taps while PAUSED or IDLE, pause() acts only
	 * from RUNNING, and resume() either restarts the timer from PAUSED or starts over from
	 * UNDEFINED.
	 */
	public int game_status=STATUS_UNDEFINED;
	public int card_design = DESIGN_MODERN;
	/**
	 * Set to 1 while a banner hide is scheduled, and reset to 0 by adAnimListener when the
	 * slide-out ends. startTriggerThread reads it to avoid scheduling a second hide.
	 */
	public int ad_trigger = 0;
	
	private GameOverDialog	mGameOverDialog;
	private IntroductionDialog mIntroductionDialog;
	/**
	 * String resource for the game-over title, set by game_over. It stays 0 until then, and
	 * onPrepareDialog fills the dialog only when it is positive.
	 */
	private int mtitle;

	/**
	 * Screen offsets of the discard card cards[51] and of the content layout, measured in start().
	 * setup_animation subtracts them to get the animation's end point.
	 */
	public int stack_left = 0;
	public int stack_top = 0;
	public int layout_top_top=0;
	public int layout_top_left=0;

	/**
	 * Offset of the deck button within the table, used as the start point when a drawn card is
	 * animated.
	 */
	public int deck_left = 0;
	public int deck_top = 0;

	/**
	 * Overlay image that carries a moving card, so the real button can stay hidden during the
	 * move.
	 */
	private ImageView anim_card;
	
	/**
	 * Slots 0..27 are table cards and 28..51 the draw stack, with 51 the face-up card that table
	 * cards are matched against; slot 52 is the deck button. In the parent and neighbour fields,
	 * 52 means no link.
	 */
	Cards cards[] = new Cards[53];
	/**
	 * Non-null while a move animation runs. card_click rejects every click until mAnimListener
	 * clears it, so moves do not overlap.
	 */
	public Cards current_card = null;

	public preferences myprefs = new preferences();
	
	private Thread adThread;
	
	private AdView adView;
	
	/**
	 * Bound to the thread that creates the activity, so the background thread from
	 * startTriggerThread posts AD_HIDE here instead of touching the view itself.
	 */
	private Handler AdHandler = new Handler() {
		
	    @Override
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
	            case AD_SHOW:
	        		adView.setVisibility(View.VISIBLE);

	            // Slides the visible banner 50 pixels down on displays at least 1280 pixels wide,
	            // or 50 pixels up otherwise, over 240 ms. adAnimListener then removes it from the
	            // layout.
	            case AD_HIDE:
	            	if (adView.getVisibility() == View.VISIBLE) {
	            		TranslateAnimation trans1;
	            		
	            		if (metrics.widthPixels >= 1280) {
	            			trans1 = new TranslateAnimation( 0, 0, 0, 50 );
	            		} else {
	            			trans1 = new TranslateAnimation( 0, 0, 0, -50 );
	            		}
	            		trans1.setStartOffset(0);
	            		trans1.setDuration(240);
	            		trans1.setZAdjustment(Animation.ZORDER_TOP);
	            		trans1.setStartTime(Animation.START_ON_FIRST_FRAME);
	            		trans1.setAnimationListener( new adAnimListener() );
	            		trans1.setInterpolator( new LinearInterpolator() );
	            		adView.startAnimation( trans1 );
	            	}
	            	
	            default:
	                break;
	        }
	    }
	};

	/**
	 * Schedules the banner to hide 20 seconds after start(). A thread that finds ad_trigger
	 * already 1 exits at once, so repeated starts within that window leave only the first hide
	 * pending. The hide is dropped if ad_trigger was cleared during the wait.
	 */
	private void startTriggerThread() {
	    adThread = new Thread() {
	        @Override
	        public void run() {
	        	if ( ad_trigger != 1 ) {
	        		ad_trigger = 1;
	        		try {
	        			Thread.sleep( 20000 );
	        		} catch (InterruptedException e) {}

	        		if ( ad_trigger == 1 )
	        			AdHandler.sendEmptyMessage(AD_HIDE);
	        	}
	        }
	    };
	
	    adThread.start();
	}
	
	
	/**
	 * Moves a card image from (fromx, fromy) to the discard position. The real button is hidden at
	 * once while anim_card shows the card's drawable on top; the model change happens later, in
	 * mAnimListener.onAnimationEnd. Because the animation is attached with setAnimation, it starts
	 * when the view is next drawn.
	 */
	public void setup_animation(Cards mCard, int fromx, int fromy, int duration) {

		// The end point is taken relative to the content layout, because stack_left and stack_top
		// include its offset.
		int distx=stack_left-layout_top_left;
		int disty=stack_top-layout_top_top;
		
		anim_card.bringToFront();
		anim_card.setImageDrawable(mCard.drawable);
		anim_card.setVisibility(View.VISIBLE);

		mCard.button.setVisibility(View.INVISIBLE);
		TranslateAnimation trans1 = new TranslateAnimation( fromx, distx, fromy, disty );
		
		trans1.setDuration(duration);
		trans1.setZAdjustment(Animation.ZORDER_TOP);
		trans1.setAnimationListener( new mAnimListener() );
		trans1.setInterpolator( new AccelerateInterpolator() );
		
		anim_card.setAnimation(trans1);

	}

	/**
	 * Handles a tap on a table card (id below 28) or on the deck (id 52). A table card matches
	 * when its value differs from the discard's by 1 or by 12, so values 1 and 13 match each
	 * other. A match scores 600, disables the button and starts the move animation; the rest works
	 * out bonuses and which face-down cards to turn up. Any other tap vibrates.
	 */
	public void card_click(Cards mCard) {
		if ( current_card != null ) {
			vibrate();
			return;
		}
		
		if ( mCard.id < 28 ) {
			// clicked on a card in the card-table
			if ( mCard.visible == true ) {
				if ( (Math.abs( mCard.value - cards[51].value) == 1)  ||
						(Math.abs( mCard.value - cards[51].value) == 12) ) {
					// card match
					mCard.button.setClickable(false);
					
					current_card = mCard;
					setup_animation(mCard, mCard.button.getLeft(), mCard.button.getTop(), 90);
					update_score(600);
	
					// A card with no parents is a tower peak. Clearing peaks adds
					// num_cleared*5000, that is 5000, then 10000, then 15000. The third also adds
					// 16000 plus 500 per remaining second, so 40 seconds left gives 20000 more.
					if ( mCard.parent1 == 52 && mCard.parent2 == 52 ) {
						num_cleared++;
						update_score(num_cleared*5000);
						if ( num_cleared >= 3 ) {
							update_score(16000);
							update_score(game_time*500);
							
							// The countdown stops before the dialog appears, and the stop() after
							// show() disables the cards while it is up. OK advances the level and
							// calls start(), which reshuffles; cancelling the dialog closes the
							// activity.
							mHandler.removeCallbacks(mRunnable);

							new AlertDialog.Builder(FunTowers.this)
							.setTitle(R.string.levelcleared)
							.setMessage(R.string.advance)
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									finish();
								}
							})
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									stop();
									dialog.dismiss();
									level++;
									start();
								}
							} ).show();
	
							stop();
						}
					} else if ( mCard.parent1 != 52 ) {
						if ( mCard.neighbour1 != 52 ) {
							if ( cards[mCard.neighbour1].button.getVisibility() == View.INVISIBLE &&
									(cards[mCard.neighbour1].parent1 == mCard.parent1 || cards[mCard.neighbour1].parent2 == mCard.parent1)) {
								cards[mCard.parent1].setVisible(true, null);
							}
						}
						if ( mCard.neighbour2 != 52 ) {
							if ( cards[mCard.neighbour2].button.getVisibility() == View.INVISIBLE &&
									(cards[mCard.neighbour2].parent1 == mCard.parent1 || cards[mCard.neighbour2].parent2 == mCard.parent1)) {
								cards[mCard.parent1].setVisible(true, null);
							}
						}
					}
					if ( mCard.parent2 != 52 ) {
						if ( mCard.neighbour1 != 52 ) {
							if ( cards[mCard.neighbour1].button.getVisibility() == View.INVISIBLE &&
									(cards[mCard.neighbour1].parent1 == mCard.parent2 || cards[mCard.neighbour1].parent2 == mCard.parent2)) {
								cards[mCard.parent2].setVisible(true, null);
							}
						}
						if ( mCard.neighbour2 != 52 ) {
							if ( cards[mCard.neighbour2].button.getVisibility() == View.INVISIBLE &&
									(cards[mCard.neighbour2].parent1 == mCard.parent2 || cards[mCard.neighbour2].parent2 == mCard.parent2)) {
								cards[mCard.parent2].setVisible(true, null);
							}
						}
					}
				} else {
					// no card match
					vibrate();
				}
			} else {
				// clicked on a non visible card
				vibrate();
			}
		} else {
			// clicked a card in the deck 
			if ( mCard.id < 52 ) {
				// popping a card from the deck
				if ( mCard.id > 28 ) {
					mCard.setVisible(false, null);
					stack_pos--;
					if ( stack_pos == 28 ) {
						cards[52].setVisible(false, null);
					}
					
					((TextView) findViewById(R.id.remain)).setText(String.valueOf(stack_pos - 28));
				} else {
					// deck empty
					vibrate();
				}
			} else {
				// clicked on the deck
				if ( mCard.button.getVisibility() != View.INVISIBLE ) {
					// Draws from the stack: the old top stops taking clicks, stack_pos drops, and
					// the new top cards[stack_pos] jumps from the deck to the discard with a 0 ms
					// animation. From 51, the first draw animates cards[50] and shows 22
					// remaining.
					if ( stack_pos >= 28 ) {
						cards[stack_pos].button.setClickable(false);
						stack_pos--;
						current_card = mCard;
						setup_animation(cards[stack_pos], deck_left, deck_top, 0);
						((TextView) findViewById(R.id.remain)).setText(String.valueOf(stack_pos - 28));
					} else {
						vibrate();
					}
				}
			}
		}
	}
	
	/**
	 * Exchanges the face (drawable, value and drawable_id) of two slots, while each slot keeps its
	 * button, id and tower links; this is how a played card becomes the new cards[51]. The order
	 * matters: cards[to]'s button is repainted last because the third statement still reads its
	 * old image.
	 */
	private void card_swap(int from, int to) {
		cards[to].drawable = cards[from].button.getDrawable();
		cards[from].button.setImageDrawable(cards[to].button.getDrawable());
		cards[from].drawable = cards[to].button.getDrawable();
		cards[to].button.setImageDrawable(cards[to].drawable);
		
		int tmp_value = cards[from].value;
		cards[from].value = cards[to].value;
		cards[to].value = tmp_value;

		tmp_value = cards[from].drawable_id;
		cards[from].drawable_id = cards[to].drawable_id;
		cards[to].drawable_id = tmp_value;

	}

	private void card_shuffle() {
		Random rand1 = new Random();
		int n;
		int m;
		
		// The new style runs seven Fisher-Yates passes, each swapping slot i with a random slot in
		// 0..i for i from 51 down to 1. The old style makes 10000 swaps of two random slots. Both
		// cover slots 0..51 only, so the deck button in slot 52 is left alone and table and stack
		// are dealt from one deck.
		if ( myprefs.getShuffleStyle() == SHUFFLE_NEW ) {
			for ( int j= 0; j < 7; j++ ) {
				for ( int i= 51; i > 0;  i--) {
					n = rand1.nextInt(i+1);
					card_swap(i, n);
				}
			}
		} else {
			for ( int i=0; i < 10000;  i++) {
				n = rand1.nextInt(52);
				m = rand1.nextInt(52);
				card_swap(n, m);
			}
		}
		
	}
	
	/**
	 * Turns face down each table card whose init_visible is false, passing the deck button as
	 * set_card_design does for the same case.
	 */
	private void card_obscure() {
		for (int i = 0; i < 28; i++) {
			if ( cards[i].init_visible == false ) {
				cards[i].setVisible(false, cards[52].button);
			}
		}
	}
	
	public void vibrate() {
		if ( vibe_on == true && vibe != null ) {
			vibe.vibrate(100);
		}
	}
	
	/**
	 * Adds to the running score and redraws the label; update_score(0) just refreshes it.
	 */
	public void update_score( int score_add ) {
		score_cnt += score_add;
		TextView title = (TextView) findViewById(R.id.score);
		title.setText(getString(R.string.score) + " " + String.valueOf(score_cnt));    	
	}

	/**
	 * level is zero-based, so level 0 is shown as 1.
	 */
	public void update_level( int level_add ) {
		level += level_add;
		TextView title = (TextView) findViewById(R.id.level);
		title.setText(getString(R.string.level) + " " + String.valueOf(level + 1));    	
	}

	/**
	 * Stores the name as the default user name, adds the current score to the high-score list
	 * under it, and writes the preferences.
	 */
	public void save_highscore(String mName) {
		myprefs.setUsername(mName);
		myprefs.putHiscore(score_cnt, mName);
		myprefs.save(FunTowers.this);
	}

	/**
	 * Starts a fresh run: level and score return to zero and any in-flight move is forgotten.
	 */
	public void reset() {
		level = 0;
		score_cnt = 0;
		current_card = null;
	}
	
	public void new_game(boolean repeat) {
		// Dropped first so that each show creates the dialog anew and onPrepareDialog fills it.
		removeDialog(INTRODUCTION_DIALOG);
		showDialog(INTRODUCTION_DIALOG);
		// With repeat false the instructions are shown as well; onCreate passes the value returned
		// by loading preferences.
		if ( repeat == false )
				IntroductionDialog.instructionDialog(this, true);
	}
	
	private Handler mHandler = new Handler();
	/**
	 * Countdown tick, one per POLL_INTERVAL. The percentage is taken before the decrement, so with
	 * total_time 120 the first tick shows 100 and leaves 119 seconds. When the count reaches 0 the
	 * game ends on time instead of rescheduling.
	 */
	private Runnable mRunnable = new Runnable() {
		public void run() {
			int timevalue = game_time * 100 / total_time;
			
			game_time--;
			if ( game_time <= 0 ) {
				game_over( OVER_TIME, score_cnt );
			} else {
				mProgress.setProgress( timevalue );
				// Removing first keeps at most one tick queued.
				mHandler.removeCallbacks(mRunnable);
				mHandler.postDelayed(mRunnable, POLL_INTERVAL);
			}
		}
	};

	/**
	 * Stops the timer, picks the title from the reason and disables play. The dialog is removed
	 * and shown again so that onPrepareDialog writes the new title and score.
	 */
	private void game_over(int reason, int score) {
		mHandler.removeCallbacks(mRunnable);
		switch ( reason ) {
		case OVER_TIME:
			mtitle = R.string.timeup;
			break;
		case OVER_CARD:
			mtitle = R.string.nomoves;
			break;
		}
		stop();

		removeDialog(GAME_OVER_DIALOG);
		showDialog(GAME_OVER_DIALOG);
	}
	
	/**
	 * Deals a level: sets the stack and timer from level, measures view positions, wires click
	 * handlers, restores every card, shuffles and obscures, and refreshes the labels. It then
	 * starts the timer, the banner and the banner's hide timer.
	 */
	public void start() {
		int i;
		
		stack_pos = 51;
		num_cleared = 0;
		total_time = time_vals[level%10];
		game_time = total_time;

		// Positions come from getTop and getLeft, which only hold real values after layout, so
		// this must run once the views are laid out.
		layout_top_top = findViewById(R.id.contentLayout ).getTop();	
		layout_top_left = findViewById(R.id.contentLayout ).getLeft();	
		stack_top = cards[51].button.getTop() + findViewById(R.id.tableCenter ).getTop() + layout_top_top;
		stack_left = cards[51].button.getLeft() + findViewById(R.id.tableCenter ).getLeft() + layout_top_left;

		deck_top = findViewById(R.id.deck ).getTop() + findViewById(R.id.tableCenter ).getTop();
		deck_left = findViewById(R.id.deck ).getLeft() + findViewById(R.id.tableCenter ).getLeft();
		
		// Only table cards and the deck get the listener, and the tag lets the listener recover
		// the Cards object. setOnClickListener also makes a button clickable again, which undoes
		// stop() and the per-move setClickable(false).
		for ( i=0; i <= 27; i++ ) {
			cards[i].button.setOnClickListener(listener);
			cards[i].button.setTag(cards[i]);
		}

		cards[52].button.setOnClickListener(listener);
		cards[52].button.setTag(cards[52]);

		findViewById(R.id.playpause).setOnClickListener(listener);

		// Shows all 53 buttons, then resets each card's visible flag to its starting value before
		// card_obscure turns the hidden ones face down.
		for ( i=0; i <= 52; i++ ) {
			cards[i].button.setVisibility(View.VISIBLE);
			cards[i].setVisible(true,null);

			cards[i].visible = cards[i].init_visible;
			cards[i].button.bringToFront();
		}
		card_shuffle();
		card_obscure();
		// Raises the initial -1 to 0 but keeps any score from earlier levels.
		if ( score_cnt < 0 ) score_cnt = 0;
		update_score(0);
		update_level(0);

		((TextView) findViewById(R.id.remain)).setText(String.valueOf(stack_pos-28));
		findViewById(R.id.remain).setVisibility(View.VISIBLE);

		mProgress = (ProgressBar) findViewById(R.id.progress);
		findViewById(R.id.playpause).setSelected(false);
		((TextView) findViewById(R.id.paused)).setText("");
		game_status = STATUS_RUNNING;

		mHandler.postDelayed(mRunnable, POLL_INTERVAL);
		
		adView = (AdView)findViewById(R.id.adView);
		adView.loadAd(new AdRequest());
		adView.setVisibility(View.VISIBLE);

		startTriggerThread();

	}
	
	/**
	 * Ends play without clearing the board. The timer stops, every card stops taking clicks, and
	 * IDLE makes the listener ignore taps; game_time is kept.
	 */
	public void stop() {
		mHandler.removeCallbacks(mRunnable);

		for ( int i=0; i <= 52; i++ ) {
			cards[i].button.setClickable(false);
		}
		findViewById(R.id.playpause).setSelected(false);
		((TextView)findViewById(R.id.paused)).setText("");

		game_status = STATUS_IDLE;
	}
	
	/**
	 * Only a running game pauses. game_time is left as is, so resume() continues from the same
	 * second.
	 */
	private void pause() {
		if ( game_status == STATUS_RUNNING ) {
			mHandler.removeCallbacks( mRunnable );
			game_status=STATUS_PAUSED;
			findViewById(R.id.playpause).setSelected(true);
			((TextView)findViewById(R.id.paused)).setText(R.string.paused);
			findViewById(R.id.paused).bringToFront();
		}
	}

	/**
	 * Reloads the face images of cards[0..51] from resources named prefix plus drawable_id, where
	 * prefix is c for the classic design and b otherwise. Button ids c1..c52 are the same views
	 * that setup_ui gives cards[0..51].
	 */
	void set_card_design(int id) {
		String prefix = "b";
		
		if ( id == DESIGN_CLASSIC ) {
			prefix = "c";
		}
		
		for (int i = 1; i <= 52; i++) {
			ImageButton btn = (ImageButton) findViewById(getResources().getIdentifier(
					"c" + i, "id", getPackageName()));

			Drawable mDrawable = getResources()
					.getDrawable(
							getResources().getIdentifier(
									prefix
											+ cards[i - 1].drawable_id,
									"drawable", getPackageName()));

			btn.setImageDrawable(mDrawable);
			cards[i - 1].drawable = mDrawable;

			// The new image would show the face of a face-down table card, so those cards are
			// turned down again.
			if (cards[i - 1].visible == false && cards[i-1].id < 28) {
				cards[i-1].setVisible(false, cards[52].button);
			}
			
			btn.refreshDrawableState();
		}
		
	}
	
	/**
	 * Builds the 53 Cards with their buttons; the table wiring here decides which cards card_click
	 * turns up. Cards 0, 9 and 18 have no links and are the three tower peaks. Cards 28..51 have
	 * no links either and form the stack.
	 */
	private void setup_ui() {
		//
		// initialize ui components of pre-drawn cards
		//
		cards[0] = new Cards(false, 0, 1, 52, 52, 52, 52, (ImageButton) findViewById(R.id.c1));
		cards[1] = new Cards(false, 1, 1, 0, 52, 52, 2, (ImageButton) findViewById(R.id.c2));
		cards[2] = new Cards(false, 2, 1, 0, 52, 1, 52, (ImageButton) findViewById(R.id.c3));
		cards[3] = new Cards(false, 3, 1, 1, 52, 52, 4, (ImageButton) findViewById(R.id.c4));
		cards[4] = new Cards(false, 4, 13, 1, 2, 3, 5, (ImageButton) findViewById(R.id.c5));
		cards[5] = new Cards(false, 5, 13, 2, 52, 4, 52, (ImageButton) findViewById(R.id.c6));
		cards[6] = new Cards(true, 6, 13, 3, 52, 52, 7, (ImageButton)findViewById(R.id.c7));
		cards[7] = new Cards(true, 7, 13, 3, 4, 6, 8, (ImageButton) findViewById(R.id.c8));
		cards[8] = new Cards(true, 8, 12, 4, 5, 7, 15, (ImageButton) findViewById(R.id.c9));
		cards[9] = new Cards(false, 9, 12, 52, 52, 52, 52, (ImageButton) findViewById(R.id.c10));
		cards[10] = new Cards(false, 10, 12, 9, 52, 52, 11, (ImageButton) findViewById(R.id.c11));
		cards[11] = new Cards(false, 11, 12, 9, 52, 10, 52, (ImageButton) findViewById(R.id.c12));
		cards[12] = new Cards(false, 12, 11, 10, 52, 52, 13, (ImageButton) findViewById(R.id.c13));
		cards[13] = new Cards(false, 13, 11, 10, 11, 12, 14, (ImageButton) findViewById(R.id.c14));
		cards[14] = new Cards(false, 14, 11, 11, 52, 13, 52, (ImageButton) findViewById(R.id.c15));
		cards[15] = new Cards(true, 15, 11, 5, 12, 8, 16, (ImageButton) findViewById(R.id.c16));
		cards[16] = new Cards(true, 16, 10, 12, 13, 15, 17, (ImageButton) findViewById(R.id.c17));
		cards[17] = new Cards(true, 17, 10, 13, 14, 16, 24, (ImageButton) findViewById(R.id.c18));
		cards[18] = new Cards(false, 18, 10, 52, 52, 52, 52, (ImageButton) findViewById(R.id.c19));
		cards[19] = new Cards(false, 19, 10, 18, 52, 52, 20, (ImageButton) findViewById(R.id.c20));
		cards[20] = new Cards(false, 20, 9, 18, 52, 19, 52, (ImageButton) findViewById(R.id.c21));
		cards[21] = new Cards(false, 21, 9, 19, 52, 52, 22, (ImageButton) findViewById(R.id.c22));
		cards[22] = new Cards(false, 22, 9, 19, 20, 21, 23, (ImageButton) findViewById(R.id.c23));
		cards[23] = new Cards(false, 23, 9, 20, 52, 22, 52, (ImageButton) findViewById(R.id.c24));
		cards[24] = new Cards(true, 24, 8, 14, 21, 17, 25, (ImageButton) findViewById(R.id.c25));
		cards[25] = new Cards(true, 25, 8, 21, 22, 24, 26, (ImageButton) findViewById(R.id.c26));
		cards[26] = new Cards(true, 26, 8, 22, 23, 25, 27, (ImageButton) findViewById(R.id.c27));
		cards[27] = new Cards(true, 27, 8, 23, 52, 26, 52, (ImageButton) findViewById(R.id.c28));
		cards[28] = new Cards(false, 28, 7, 52, 52, 52, 52, (ImageButton) findViewById(R.id.c29));
		cards[29] = new Cards(false, 29, 7, 52, 52, 52, 52, (ImageButton) findViewById(R.id.c30));
		cards[30] = new Cards(false, 30, 7, 52, 52, 52, 52, (ImageButton) findViewById(R.id.c31));
		cards[31] = new Cards(false, 31, 7, 52, 52, 52, 52, (ImageButton) findViewById(R.id.c32));
		cards[32] = new Cards(false, 32, 6, 52, 52, 52, 52, (ImageButton) findViewById(R.id.c33));
		cards[33] = new Cards(false, 33, 6, 52, 52, 52, 52, (ImageButton) findViewById(R.id.c34));
		cards[34] = new Cards(false, 34, 6, 52, 52, 52, 52, (ImageButton) findViewById(R.id.c35));
		cards[35] = new Cards(false, 35, 6, 52, 52, 52, 52, (ImageButton) findViewById(R.id.c36));
		cards[36] = new Cards(false, 36, 5, 52, 52, 52, 52, (ImageButton) findViewById(R.id.c37));
		cards[37] = new Cards(false, 37, 5, 52, 52, 52, 52, (ImageButton) findViewById(R.id.c38));
		cards[38] = new Cards(false, 38, 5, 52, 52, 52, 52, (ImageButton) findViewById(R.id.c39));
		cards[39] = new Cards(false, 39, 5, 52, 52, 52, 52, (ImageButton) findViewById(R.id.c40));
		cards[40] = new Cards(false, 40, 4, 52, 52, 52, 52, (ImageButton) findViewById(R.id.c41));
		cards[41] = new Cards(false, 41, 4, 52, 52, 52, 52, (ImageButton) findViewById(R.id.c42));
		cards[42] = new Cards(false, 42, 4, 52, 52, 52, 52, (ImageButton) findViewById(R.id.c43));
		cards[43] = new Cards(false, 43, 4, 52, 52, 52, 52, (ImageButton) findViewById(R.id.c44));
		cards[44] = new Cards(false, 44, 3, 52, 52, 52, 52, (ImageButton) findViewById(R.id.c45));
		cards[45] = new Cards(false, 45, 3, 52, 52, 52, 52, (ImageButton) findViewById(R.id.c46));
		cards[46] = new Cards(false, 46, 3, 52, 52, 52, 52, (ImageButton) findViewById(R.id.c47));
		cards[47] = new Cards(false, 47, 3, 52, 52, 52, 52, (ImageButton) findViewById(R.id.c48));
		cards[48] = new Cards(false, 48, 2, 52, 52, 52, 52, (ImageButton) findViewById(R.id.c49));
		cards[49] = new Cards(false, 49, 2, 52, 52, 52, 52, (ImageButton) findViewById(R.id.c50));
		cards[50] = new Cards(false, 50, 2, 52, 52, 52, 52, (ImageButton) findViewById(R.id.c51));
		cards[51] = new Cards(false, 51, 2, 52, 52, 52, 52, (ImageButton) findViewById(R.id.c52));
		cards[52] = new Cards(false, 52, 0, 0, 0, 0, 0, (ImageButton) findViewById(R.id.deck));
		anim_card = (ImageView) findViewById(R.id.anim_card);
	}
	
	/**
	 * From PAUSED the tick is rescheduled. From UNDEFINED, when no game has started, the run is
	 * reset and the intro is shown without instructions. Other states do nothing.
	 */
	private void resume() {
		if ( game_status == STATUS_PAUSED ) {
			game_status=STATUS_RUNNING;
			findViewById(R.id.playpause).setSelected(false);
			((TextView)findViewById(R.id.paused)).setText("");
			mHandler.postDelayed(mRunnable, POLL_INTERVAL);
		} else if ( game_status == STATUS_UNDEFINED ) {
			reset();
			new_game(true);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent data) {
	    // The settings screen reports a high-score reset with RESULT_RESET_HIGHSCORE; other
	    // results are ignored.
	    if (requestCode == PREFS_ACTIVITY) {
	        if (resultCode == RESULT_RESET_HIGHSCORE) {
	           	myprefs.clearHiscore(FunTowers.this);
	        }
	    }
		
	}

	/**
	 * Shared handler: the play/pause button toggles the pause, and any other view is a card that
	 * is passed on unless the game is paused or idle.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			if ( v.getId() == R.id.playpause ) {
				if ( game_status == STATUS_PAUSED) {
					resume();
				} else {
					pause();
				}
			} else {
				// no clicking while pause is active
				if ( (game_status != STATUS_PAUSED) && ( game_status != STATUS_IDLE) ) {
					Cards mCard = (Cards) v.getTag();
					card_click(mCard);
				}
			}
		}
	};

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection    
	    switch (item.getItemId()) {
	    case R.id.menu_pause:
	    	if ( game_status == STATUS_PAUSED) {
	    		resume();
			} else {
				pause();
			}
	        return true;
	    // Full restart from level 0 with score 0.
	    case R.id.menu_start:
	    	stop();
	    	reset();
	        start();
	        return true;
	    case R.id.menu_stettings:
	    	Intent i = new Intent(this, Settings.class);
	    	startActivityForResult(i,PREFS_ACTIVITY);
	    	return true;
	    	
	    default:
	        return false;
	    }
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Fills five rows of score, name and date from the preferences each time the intro dialog
		// is shown.
		if (id == INTRODUCTION_DIALOG) {
			((TextView) dialog.findViewById(R.id.hiscore0)).setText(String.valueOf(myprefs.getHiscore(0)));
			((TextView) dialog.findViewById(R.id.hiscore1)).setText(String.valueOf(myprefs.getHiscore(1)));
			((TextView) dialog.findViewById(R.id.hiscore2)).setText(String.valueOf(myprefs.getHiscore(2)));
			((TextView) dialog.findViewById(R.id.hiscore3)).setText(String.valueOf(myprefs.getHiscore(3)));
			((TextView) dialog.findViewById(R.id.hiscore4)).setText(String.valueOf(myprefs.getHiscore(4)));
			
			((TextView) dialog.findViewById(R.id.hiscore_name0)).setText(myprefs.getHiscoreName(0));
			((TextView) dialog.findViewById(R.id.hiscore_name1)).setText(myprefs.getHiscoreName(1));
			((TextView) dialog.findViewById(R.id.hiscore_name2)).setText(myprefs.getHiscoreName(2));
			((TextView) dialog.findViewById(R.id.hiscore_name3)).setText(myprefs.getHiscoreName(3));
			((TextView) dialog.findViewById(R.id.hiscore_name4)).setText(myprefs.getHiscoreName(4));

			((TextView) dialog.findViewById(R.id.hiscore_date0)).setText(myprefs.getHiscoreDate(0));
			((TextView) dialog.findViewById(R.id.hiscore_date1)).setText(myprefs.getHiscoreDate(1));
			((TextView) dialog.findViewById(R.id.hiscore_date2)).setText(myprefs.getHiscoreDate(2));
			((TextView) dialog.findViewById(R.id.hiscore_date3)).setText(myprefs.getHiscoreDate(3));
			((TextView) dialog.findViewById(R.id.hiscore_date4)).setText(myprefs.getHiscoreDate(4));
		} else if (id == GAME_OVER_DIALOG) {
			// Skipped while no game has ended yet.
			if (mtitle > 0) {
				((TextView) dialog.findViewById(R.id.TextView01)).setText(mtitle);
				((TextView) dialog.findViewById(R.id.TextView03)).setText(getString(R.string.yourscore) + " "
						+ String.valueOf(score_cnt));
				// A negative checkHiscore means the score did not make the list: the name field is
				// hidden and the button starts a new game instead of saving; the field keeps the
				// last name either way, since the button saves what it holds as the user name.
				((EditText) dialog.findViewById(R.id.EditText01)).setText(myprefs.getUsername());
				if (myprefs.checkHiscore(score_cnt) < 0) {
					dialog.findViewById(R.id.EditText01).setVisibility(View.INVISIBLE);
					((TextView) dialog.findViewById(R.id.TextView02)).setText("");
					((TextView) dialog.findViewById(R.id.Button01)).setText(R.string.new_game);
				} else {
					dialog.findViewById(R.id.EditText01).setVisibility(View.VISIBLE);
					((TextView) dialog.findViewById(R.id.TextView02)).setText(R.string.entername);
					((TextView) dialog.findViewById(R.id.Button01)).setText(R.string.save);
				}
			}				
		}
	}
	
	/**
	 * Both dialogs receive this activity as context and callback, and both use onCancel as their
	 * cancel listener.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		if (id == INTRODUCTION_DIALOG) {
			mIntroductionDialog = new IntroductionDialog(this, this);

			mIntroductionDialog.setOnCancelListener(this);
			dialog = mIntroductionDialog;
		} else if (id == GAME_OVER_DIALOG) {
			mGameOverDialog = new GameOverDialog(this, this);
			
			mGameOverDialog.setOnCancelListener(this);
			dialog = mGameOverDialog;
		}
		

		return dialog;
	}

	/**
	 * Cancelling either game dialog closes the activity.
	 */
	public void onCancel(DialogInterface dialog) {
		if ( (dialog == mIntroductionDialog || dialog == mGameOverDialog) ) {
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On re-creation from saved state, both managed dialogs are dropped by id.
		if ( score_cnt == -1 && game_status == STATUS_UNDEFINED && savedInstanceState != null ) {
			removeDialog(GAME_OVER_DIALOG);
			removeDialog(INTRODUCTION_DIALOG);
		}
		
		// The title must be removed before setContentView; the fullscreen flag is also set here.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.main);

		// Read once, for AdHandler's width test.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		//
		// initialize vibrator
		//
		vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		//
		// set window to fullscreen
		//
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB )
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);

		//
		// load preferences
		//
		boolean skipinstr = myprefs.load(FunTowers.this);

		setup_ui();


		// A fresh launch shows the intro now. A restored one sets the score to 0 so that onResume
		// calls resume(); with status still UNDEFINED, resume() resets and shows the intro itself.
		if ( savedInstanceState == null ) { 
			new_game( skipinstr );
		} else {
			score_cnt = 0;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Settings are reread on every resume, so changes made in the settings screen apply on
		// return.
		myprefs.loadDefaultPrefs(FunTowers.this);

		int new_card_design = myprefs.getCardDesign();
		vibe_on = myprefs.getVibrator();

		// With the same design, resume() runs only once the score has left -1. A changed design is
		// applied and resume() runs regardless, which on a fresh launch shows the intro again
		// through the UNDEFINED branch.
		if ( new_card_design == card_design ) {
			if ( score_cnt >= 0 )
				resume();
		} else {
			card_design = new_card_design;
			set_card_design(new_card_design);
			resume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen pauses the countdown.
		pause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Preferences are written whenever the activity stops.
		myprefs.save(FunTowers.this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		removeDialog(GAME_OVER_DIALOG);
		removeDialog(INTRODUCTION_DIALOG);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}
	

	/**
	 * When the slide-out ends, the banner is removed from the layout and ad_trigger is cleared, so
	 * a later start() can schedule another hide.
	 */
	private class adAnimListener implements Animation.AnimationListener {
		public void onAnimationEnd(Animation a) {
		       adView.setVisibility(View.GONE);
		       ad_trigger = 0;
		}
		public void onAnimationStart(Animation a) {
		}
		public void onAnimationRepeat(Animation a) {
		}
	}
	
	/**
	 * Finishes a move: the played card's face is swapped into cards[51] and its slot hidden, and
	 * current_card is cleared so clicks are accepted again. Once the stack is spent, the table is
	 * checked for any remaining match.
	 */
	private class mAnimListener implements Animation.AnimationListener {
		public void onAnimationEnd(Animation a) {
			if ( current_card != null ) {
				// A deck draw: cards[stack_pos] is the drawn card, and after the swap it holds the
				// old discard, which is hidden. When the stack reaches 28, stack slots 29..50 and
				// the deck are hidden.
				if ( current_card.id >= 28 ) {
					card_swap(cards[stack_pos].id, cards[51].id);
					
					cards[stack_pos].setVisible(false, null);
					cards[52].setVisible(true, null);

					cards[52].button.bringToFront();

					if ( stack_pos == 28 ) {
						for ( int i=29; i < 51; i++ ) {
							cards[i].setVisible(false, null);
						}
						cards[52].setVisible(false, null);
					}
				} else {
					card_swap(current_card.id, cards[51].id);
					current_card.setVisible(false, null);
				}
				current_card = null;
				
				// Counts the face-up table cards still in play and those matching the new discard
				// by the same 1-or-12 rule. If cards remain with no match, the game ends. An empty
				// table is left to the level-cleared path in card_click.
				if ( stack_pos <= 28 ) {
					// check any possible moves available now?
					int match = 0;
					int i;
					int cards_left=0;
					
					for ( i=0; i < 28 ; i++ ) {
						if ( cards[i].visible == true && cards[i].button.getVisibility() != View.INVISIBLE ) {
							if ( (Math.abs( cards[i].value - cards[51].value) == 1)  ||
									(Math.abs( cards[i].value - cards[51].value) == 12) ) {
								match++;
							}
							cards_left++;
						}
					}
					if ( match == 0 && cards_left != 0 ) {
						game_over( OVER_CARD , score_cnt);
					}
				}
				// The overlay is hidden last, once the discard button already shows the played
				// card.
				anim_card.setVisibility(View.INVISIBLE);
			}
		}
		public void onAnimationStart(Animation a) {
		}
		public void onAnimationRepeat(Animation a) {
		}
	}
}

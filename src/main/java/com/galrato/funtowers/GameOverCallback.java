/*
 * Operations the game-over dialog calls, in order: save_highscore, reset, then new_game(true).
 */
package com.galrato.funtowers;

public interface GameOverCallback {

	void reset();
	void new_game(boolean start);
	void stop();
	void save_highscore(String new_name);

}

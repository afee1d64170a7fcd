/*
 * Callback contract with two no-argument methods, start and stop, for implementers.
 */
package com.galrato.funtowers;

public interface NewGameCallback {

	void start();
	void stop();

}

package com.galrato.funtowers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * Opening dialog with the high score table; New Game asks the callback to start a game and
 * Instructions shows the rules.
 */
public class IntroductionDialog extends Dialog implements View.OnClickListener {

	private final NewGameCallback mCallback;

	public IntroductionDialog (Context context, NewGameCallback callback)
	{
		super(context);
		mCallback = callback;
		// Set here so that the owner's onPrepareDialog finds the views before the first show.
		setContentView(R.layout.introduction);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setTitle(R.string.highscore);

		findViewById(R.id.newGame).setOnClickListener(this);
		findViewById(R.id.instructButton).setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		// Any other clicked view opens the rules on top and leaves this dialog open behind them.
		// Only newGame and instructButton have this listener.
		if (v.getId() == R.id.newGame)
		{
			mCallback.start();
			dismiss();
		} else
		{
			instructionDialog(getContext(), false);
		}
	}

	/**
	 * Shows the rules; welcome is true on the first launch, which greets the player in the title.
	 */
	public static void instructionDialog(Context context, boolean welcome)
	{
		// The OK button has no listener, so it only closes the rules.
		new AlertDialog.Builder(context)
		.setTitle(welcome ? R.string.welcome : R.string.instructButton)
		.setMessage(R.string.instructions)
		.setPositiveButton(R.string.ok, null).show();
	}
}

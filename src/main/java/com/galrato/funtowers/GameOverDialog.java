package com.galrato.funtowers;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class GameOverDialog extends Dialog implements View.OnClickListener {
	
	private View mButton;
	private View mQuit;
	private final GameOverCallback mCallback;

	public GameOverDialog (Context context, GameOverCallback callback) 
	{
		super(context);
		mCallback = callback;
		// Set here so that the owner's onPrepareDialog finds the views before the first show.
		setContentView(R.layout.gameover);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.gameover);
		
		mButton = findViewById(R.id.Button01);
		mButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		// mQuit is never assigned here, so only mButton can match while it stays null.
		if (v == mButton)
		{
			// get the Name
			EditText mEditText = (EditText) findViewById(R.id.EditText01);
            String mName = mEditText.getText().toString();

            // save the high score and start a new game
            mCallback.save_highscore(mName);
			mCallback.reset();
 	        mCallback.new_game(true);
			dismiss();
		} else if (v == mQuit)
		{
			cancel();
		}
		
	}
}

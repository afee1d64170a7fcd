package com.galrato.funtowers;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;

/**
 * One card on the board, bound to its ImageButton; parent and neighbour fields hold indices of
 * other cards, with 52 meaning none.
 */
public class Cards
{

	protected final int id;
	protected int value;
	protected Integer drawable_id;
	protected int parent1; // 0..27, or 52 for none
	protected int parent2; // 0..27, or 52 for none
	protected int neighbour1; // neighbour in the same row, or 52 for none
	protected int neighbour2; // the other neighbour in that row, or 52 for none
	protected boolean visible; // face up or not
	protected boolean init_visible; // init value
	protected Drawable drawable;
	protected ImageButton button;

	// constructor
	Cards(boolean visible, int id, int value, int parent1, int parent2,
			int neighbour1, int neighbour2, ImageButton button) {
		this.init_visible = visible;
		this.visible = visible;
		this.id = id;
		// Drawable index is one-based while id is zero-based, so id 0 maps to 1.
		this.drawable_id = id + 1;
		this.value = value;
		this.parent1 = parent1;
		this.parent2 = parent2;
		this.neighbour1 = neighbour1;
		this.neighbour2 = neighbour2;
		this.button = button;
		// Keeps the face image from construction time so setVisible(true) can restore it after the
		// button shows another drawable.
		this.drawable = button.getDrawable();
	}

	/*
	 * Change the visual presentation of the Card. If visible==true the
	 * original image is shown, False the opposite image from the opposite deck.
	 */
	public void setVisible(boolean visible, ImageButton from_button) {
		if (visible == true) {
			button.setImageDrawable(drawable);
		} else {
			// A null from_button hides the button and makes it unclickable instead of showing a
			// back image; setVisible(true) later restores the image but not visibility or
			// clickability.
			if (from_button != null) {
				button.setImageDrawable(from_button.getDrawable());
			} else {
				button.setClickable(false);
				button.setVisibility(View.INVISIBLE);
			}
		}
		this.visible = visible;
	}

}

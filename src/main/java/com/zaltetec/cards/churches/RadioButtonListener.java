package com.zaltetec.cards.churches;

/**
 * Callback reporting the list position of the radio button the user clicked.
 */
public interface RadioButtonListener{
	void onClick(int position);
}

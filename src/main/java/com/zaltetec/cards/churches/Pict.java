package com.zaltetec.cards.churches;

/**
 * Holds a picture's url, id and description as plain public strings.
 */
public class Pict {
	public String url;
	public String id;
	public String desc;
}

package com.zaltetec.cards.churches;

import java.io.Serializable;

/**
 * Serializable holder for a promo code id and its expiry date string.
 */
public class PromoCode implements Serializable {
	public String id;
	public String date_expired;

}

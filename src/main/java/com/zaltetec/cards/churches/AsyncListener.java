/*
 * Callback that receives a finished request's response text, which callers check for null.
 */
package com.zaltetec.cards.churches;

public interface AsyncListener {
    void getAnswer(String result);
}

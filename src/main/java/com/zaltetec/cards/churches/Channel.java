/*
 * Channel record, serializable so whole lists can be cached to a file.
 */
package com.zaltetec.cards.churches;

import java.io.Serializable;

public class Channel implements Serializable {
    public String id, title, desc, imageLink, sub_name;
    public int sub_type;
}

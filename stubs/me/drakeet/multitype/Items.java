// Stand-in for me.drakeet.multitype (its maker's library, not used here): the item list.
package me.drakeet.multitype;

import java.util.ArrayList;
import java.util.Collection;

public class Items extends ArrayList<Object> {
    public Items() {
    }

    public Items(Collection<?> items) {
        super(items);
    }
}

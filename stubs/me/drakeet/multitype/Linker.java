// Stand-in for me.drakeet.multitype (its maker's library, not used here): picks one of the binders
// registered for a class.
package me.drakeet.multitype;

public interface Linker<T> {
    int index(int position, T t);
}

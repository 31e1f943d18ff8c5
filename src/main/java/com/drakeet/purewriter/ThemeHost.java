package com.drakeet.purewriter;

/**
 * An activity whose window ThemeDelegate styles.
 */
public interface ThemeHost {
}

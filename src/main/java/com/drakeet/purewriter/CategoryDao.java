package com.drakeet.purewriter;

/** The Category table; no caller reads or writes it yet. */
public interface CategoryDao {
}

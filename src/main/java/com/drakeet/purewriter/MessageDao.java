package com.drakeet.purewriter;

/** An older name of the UserMessage table's DAO; MessageStore serves it. */
public interface MessageDao {
}

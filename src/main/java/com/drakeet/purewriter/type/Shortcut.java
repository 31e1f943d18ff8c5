/*
 * Text snippet to insert, with a title, the content, a cursor selection range, a rank, an id and a
 * deletable flag. Every constructor chains into the five-argument one. The shorter forms use rank
 * 0 and place a collapsed cursor at the end of the content, so Shortcut("ab") gives content "ab"
 * with the cursor at 2..2.
 */
package com.drakeet.purewriter.type;

import android.support.annotation.Keep;

@Keep
public class Shortcut {

    public String title;

    public String content;

    public int cursorIndexStart;

    public int cursorIndexEnd;

    public int rank;
    public int id;
    public boolean deletable = true;

    public Shortcut(String title, String content, int cursorIndexStart, int cursorIndexEnd, int rank) {
        this.title = title;
        this.content = content;
        this.cursorIndexStart = cursorIndexStart;
        this.cursorIndexEnd = cursorIndexEnd;
        this.rank = rank;
    }

    public Shortcut() {
        this("");
    }

    public Shortcut(String text, String content) {
        // content must be non-null here, because its length sets both cursor ends.
        this(text, content, content.length(), content.length(), 0);
    }

    public Shortcut(String title) {
        this(title, title, title.length(), title.length(), 0);
    }

    /**
     * Both cursor ends are set to the given index, so no text is selected.
     */
    public Shortcut(String title, int cursorIndex) {
        this(title, title, cursorIndex, cursorIndex, 0);
    }

    public Shortcut(String title, String content, boolean deletable) {
        this(title, content);
        // Applied after the chained constructor, which leaves the default true.
        this.deletable = deletable;
    }

    @Override
    public String toString() {
        // Prints only the title and content; cursor, rank and id are left out.
        return "Shortcut {" + "\n"
               + "    title = " + title + ", \n"
               + "    content = " + content + "\n"
               + "}";
    }
}

/*
 * Builds a schema version 1 database file by hand with one article and swaps it in for the app's
 * room.db. It then reopens Room so every migration runs up to version 8. Checks: the article keeps
 * its text, gets "Default" and 0 for the folder and rank columns absent in version 1, and the
 * UserMessage table accepts a message.
 */
package com.drakeet.purewriter;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MigrationsTest {

  /** A database file as version 1 left it runs through every migration to version 8. */
  @Test public void version1FileMigratesTo8() {
    File file = TestSupport.app().getDatabasePath("room.db");
    File version1 = new File(file.getParentFile(), "version1.db");
    file.getParentFile().mkdirs();
    SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(version1, null);
    // These tables mirror version 1, and Article has no folder or rank column, so the migrations
    // must fill in those values.
    old.execSQL("CREATE TABLE `Article` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `content` TEXT NOT NULL, `extension` TEXT NOT NULL, `updateTime` INTEGER NOT NULL, `createTime` INTEGER NOT NULL, PRIMARY KEY(`id`))");
    old.execSQL("CREATE TABLE `License` (`id` TEXT NOT NULL, `deviceId` TEXT NOT NULL, PRIMARY KEY(`id`))");
    old.execSQL("CREATE TABLE `Shortcut` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `content` TEXT NOT NULL, `cursorIndexStart` INTEGER NOT NULL, `cursorIndexEnd` INTEGER NOT NULL, `rank` INTEGER NOT NULL, `deletable` INTEGER NOT NULL)");
    old.execSQL("CREATE TABLE `History` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `createTime` INTEGER NOT NULL, `article_id` TEXT, `article_title` TEXT, `article_content` TEXT, `article_extension` TEXT, `article_updateTime` INTEGER, `article_createTime` INTEGER)");
    old.execSQL("CREATE INDEX `index_History_article_id` ON `History` (`article_id`)");
    old.execSQL("CREATE TABLE `Setting` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`key`))");
    old.execSQL("INSERT INTO Article VALUES ('a', 'Old', 'kept text', 'PlainText', 1, 1)");
    // The stored version 1 is what makes Room start migrating from the first step.
    old.setVersion(1);
    old.close();
    // Writers of earlier tests may have opened this test's database already: the file takes its
    // place as a restore's does.
    Room.getInstance().close();
    assertTrue(version1.renameTo(file));
    // Reopening on the swapped file runs the migrations from 1 to 8.
    Room.init(TestSupport.app());

    Article article = Room.getInstance().getArticleDao().findById("a");
    assertEquals("kept text", article.getContent());
    assertEquals("Default", article.getFolderId());
    assertEquals(0, article.getRank());
    assertEquals(8, Room.getInstance().getOpenHelper().getReadableDatabase().getVersion());
    Message message = new Message("m", "u", "Text", new com.drakeet.purewriter.messaging.type.Text("hi"), 1, 1, null);
    Room.getInstance().getMessageStore().addMessages(message);
    // The message's type is stored as the string "Text".
    try (Cursor cursor = Room.getInstance().query("SELECT type FROM UserMessage", null)) {
      cursor.moveToFirst();
      assertEquals("Text", cursor.getString(0));
    }
  }
}

/*
 * Creates and versions received_message.db, which holds one table of received messages. Any
 * version change, up or down, drops the table and creates it again, so stored rows are lost.
 */
package com.zaltero.libvoip.messages;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MessageDbHelper extends SQLiteOpenHelper {

  public MessageDbHelper(Context context) {
    super(context, "received_message.db", null, 1);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // _id INTEGER PRIMARY KEY is SQLite's rowid, so it is assigned automatically and is the id
    // that insertOrThrow returns.
    db.execSQL("CREATE TABLE received_message (" +
            "_id INTEGER PRIMARY KEY," +
            "title TEXT," +
            "content TEXT," +
            "author TEXT," +
            "type TEXT," +
            "is_read TEXT," +
            "time " + "timestamp not null default current_timestamp )");
  }

  @Override
  public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Without this override, SQLiteOpenHelper's default onDowngrade throws when the stored version
    // is higher.
    onUpgrade(db, oldVersion, newVersion);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    db.execSQL("DROP TABLE IF EXISTS received_message");
    onCreate(db);
  }
}

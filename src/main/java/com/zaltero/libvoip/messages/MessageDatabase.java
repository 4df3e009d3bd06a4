/*
 * Stores received messages as rows of the received_message table, with MessageDbHelper opening the
 * SQLite file. Call open before insert, because insert uses the database field that open fills.
 * close releases the file through the helper.
 */
package com.zaltero.libvoip.messages;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class MessageDatabase {
  private MessageDbHelper helper;
  private SQLiteDatabase database;

  public MessageDatabase(Context context) {
    this.helper = new MessageDbHelper(context);
  }

  public void open() {
    this.database = helper.getWritableDatabase();
  }

  public boolean insert(Message message) {
    ContentValues values = new ContentValues();

    values.put("time", message.getTime());
    values.put("author", message.getAuthor());
    values.put("title", message.getTitle());
    values.put("content", message.getContent());
    values.put("type", message.getType());
    // is_read is stored as the text "false" to match the TEXT column, not as the integer 0.
    values.put( "is_read", String.valueOf(false));
    // A failed insert throws SQLException rather than returning -1.
    final long insertId = database.insertOrThrow("received_message", null, values);

    Log.i("ISRAndroidSDK", "MSG | DB : " + "insertId = " + insertId);
    return insertId != -1;
  }

  public void close() {
    helper.close();
  }

}

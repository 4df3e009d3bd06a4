/*
 * Holds one received message as five strings, a read flag and an index, and can print them all.
 * The values are fixed at construction. Only the five strings have getters, and MessageDatabase
 * reads them when it builds a table row.
 */
package com.zaltero.libvoip.messages;

public class Message {

  private String   title;
  private String   content;
  private String   author;
  private String   time;
  private String   type;
  private boolean  isRead;
  private long index;

  public Message(String title, String content, String author, String time, String type) {
    this.title        = title;
    this.content      = content;
    this.author       = author;
    this.time         = time;
    this.type         = type;
    // A new message starts unread. This flag has no getter, so MessageDatabase writes its own
    // "false" for is_read instead of reading this field.
    this.isRead       = false;
  }

  /**
   * Writes each field on its own line between dashed rules to System.out, not to the Android log.
   */
  public void printMessage() {
    System.out.println("------------------------------------------------------");
    System.out.println(String.format("MSG : Title : %s", this.title ));
    System.out.println(String.format("MSG : Content : %s", this.content ));
    System.out.println(String.format("MSG : Author : %s", this.author ));
    System.out.println(String.format("MSG : Time : %s", this.time ));
    System.out.println(String.format("MSG : Type : %s", this.type ));
    System.out.println(String.format("MSG : IsRead : %s", this.isRead ));
    System.out.println(String.format("MSG : Index : %d", this.index ));
    System.out.println("------------------------------------------------------");
  }

  /** ****************************************
   * Getters
   */
  public String getTitle() { return title; }
  public String getContent() { return content; }
  public String getAuthor() { return author; }
  public String getTime() { return time; }
  public String getType() { return type; }
}

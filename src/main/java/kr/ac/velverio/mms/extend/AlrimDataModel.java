/*
 * Holds one alert row as plain strings. The constructor sets every field once, and after that the
 * fields are only read. AlrimFragment fills them from the server's item tags and uses "" for any
 * tag that was absent.
 */
package kr.ac.velverio.mms.extend;

/**
 * One alert of a list, as the server's item elements give it.
 */
public class AlrimDataModel {
    private String id, seq, que, name, senderId, count, date, datetime, title, message, filename, phone, important, etc;

    /**
     * All parameters are Strings, so swapping two still compiles but fills the wrong fields.
     * Callers must keep this exact order, as AlrimFragment does.
     */
    public AlrimDataModel(String id, String seq, String que, String name, String senderId, String count, String date,
                          String datetime, String title, String message, String filename, String phone,
                          String important, String etc) {
        this.id = id;
        this.seq = seq;
        this.que = que;
        this.name = name;
        this.senderId = senderId;
        this.count = count;
        this.date = date;
        this.datetime = datetime;
        this.title = title;
        this.message = message;
        this.filename = filename;
        this.phone = phone;
        this.important = important;
        this.etc = etc;
    }

    public String getId() { return id; }
    public String getSeq() { return seq; }
    public String getQue() { return que; }
    public String getName() { return name; }
    public String getSenderId() { return senderId; }
    public String getCount() { return count; }
    public String getDate() { return date; }
    public String getDatetime() { return datetime; }
    public String getTitle() { return title; }
    public String getMessage() { return message; }
    public String getFilename() { return filename; }
    public String getPhone() { return phone; }
    public String getImportant() { return important; }
}

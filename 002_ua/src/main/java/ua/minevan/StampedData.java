/*
 * Groups a title, subject, payload and tag with a creation time in epoch milliseconds; the payload
 * array is kept as given, not copied.
 */
package ua.minevan;

class StampedData {
  String title = "";
  String subject = "";
  byte[] payload = null;
  String tag = "";
  long createdAt = -1;

  public StampedData(String title, String subject, byte[] payload, String tag) {
    this.title = title;
    this.subject = subject;
    this.payload = payload;
    this.tag = tag;
    this.createdAt = System.currentTimeMillis();
  }
}

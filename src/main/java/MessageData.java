/**
 * Plain field holder for one chat bubble: its text and the time it shows from.
 */
class MessageData {
  public String text;
  public long time;

  public MessageData(String text, long time) {
    this.text = text;
    this.time = time;
  }
}

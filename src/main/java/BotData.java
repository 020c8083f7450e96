/**
 * Holds one bot's name, position, movement target, animation and timing state as public fields,
 * with no behavior.
 */
class BotData {
  public String name;
  public int x, y;
  public int targetX, targetY;
  public int direction;
  public boolean isMoving;
  public int vertState;
  public int animTick;
  public long nextMoveTime;
  public long nextChatTime;
  public int moveSpeed;
  public boolean isFollower;
  public long followerEndTime;
}

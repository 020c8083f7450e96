/**
 * Plain field holder for one other player seen in a place, with no behaviour of its own.
 */
class PlayerData {
  public double currentX, currentY;
  public int targetX, targetY;
  public int direction;
  public boolean isMoving;
  public int vertState;
  public int animTick;
  public boolean isFriend;
  public int skin;
  public long lastUpdate;
}

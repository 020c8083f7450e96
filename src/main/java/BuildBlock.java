/**
 * Plain field holder for one block placed in the editor, with no behaviour of its own.
 */
class BuildBlock {
  public int x, y, w, h;

  public BuildBlock(int x, int y, int w, int h) {
    this.x = x;
    this.y = y;
    this.w = w;
    this.h = h;
  }
}

/* Stand-in for OpenCV's Rect under the name the app uses. */
package cvtypes;

public class Rect {
    public int x, y, width, height;

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}

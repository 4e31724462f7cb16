/* Stand-in for OpenCV's Range under the name the app uses: start inclusive, end exclusive. */
package cvtypes;

public class Range {
    public int start, end;

    public Range(int start, int end) {
        this.start = start;
        this.end = end;
    }
}

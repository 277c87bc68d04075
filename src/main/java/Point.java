/**
 * A world position in fixed point with 8 fraction bits.
 */
final class Point {
    int x;
    int y;

    Point(int x, int y) {
        this.x = x;
        this.y = y;
    }
}

package cz.melranor.pn5.win.coordinates;

/**
 * Offset pair with public mutable fields; of() only delegates to the constructor.
 */
public class Coordinates {

    // distance along X axis
    public int dx;

    // distance along Y axis
    public int dy;

    public static Coordinates of(int dx, int dy) {
        return new Coordinates(dx, dy);
    }

    public Coordinates(int dx, int dy) {
        this.dx = dx;
        this.dy = dy;
    }
}

/**
 * A tutorial walk: the hero is led from one waypoint to the next, and the guide ends after the
 * last one.
 */
final class Guide {
    private final int[] waypoints;
    private int step;

    Guide(int[] waypoints) {
        this.waypoints = waypoints;
    }

    /**
     * Sends the hero on to the next waypoint, or ends the guide when none is left.
     */
    void next() {
        if (++step >= waypoints.length) {
            Game.guide = null;
            return;
        }
        Point p = Game.waypoint(waypoints[step]);
        Game.player.targetX = p.x;
        Game.player.targetY = p.y;
        Game.player.setState(9);
    }
}

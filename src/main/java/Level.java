/**
 * Counts what is left to do on a level; at zero the whole gameplay screen becomes one button.
 */
final class Level {
    int remaining;

    int getRemaining() {
        return remaining;
    }
}

/**
 * Whether the music may play while an untimed dialog waits for the player.
 */
final class MusicState {
    boolean enabled;
}

/**
 * The actors that touch focus can pick from on the gameplay screen, and the one it picked.
 */
final class Gameplay {
    Actor focusTarget;
    Actor[] focusTargets;
}

/**
 * An entry of the list menus that TouchController lays out for the menu screens.
 */
final class MenuItem {
}

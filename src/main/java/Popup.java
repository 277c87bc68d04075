/**
 * A message box of up to two pages; '5' turns to the second page, then closes the box.
 */
final class Popup {
    String text;
    String next;
    boolean hasForward;

    Popup(String text, String next) {
        this.text = text;
        this.next = next;
        hasForward = next != null;
    }

    boolean isShowing() {
        return text != null;
    }

    void advance() {
        text = next;
        next = null;
        hasForward = false;
    }
}

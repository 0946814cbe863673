/*
 * The three gesture kinds: tap, long tap and swipe.
 */
package userx;

public enum GestureType {
    TAP,
    LONG_TAP,
    SWIPE
}

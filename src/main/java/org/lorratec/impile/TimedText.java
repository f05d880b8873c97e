/*
 * Immutable pair of a text and a long time value, both fixed at construction.
 */
package org.lorratec.impile;

final class TimedText {
    private final CharSequence message;
    private final long time;
    TimedText(CharSequence message, long time) {
        this.message = message;
        this.time = time;
    }
    final CharSequence getText() { return message; }
    final long getTime() { return time; }
}

/*
 * A single mutable field that the helper fills; it stays null until then.
 */
package org.lorratec.impile;

/**
 * Out-parameter of FileHelper's copy, move, restore and recycle: the path of the file they made.
 */
final class PathResult {
    String path;

    PathResult() {
    }
}

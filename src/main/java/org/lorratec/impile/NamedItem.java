/*
 * Base for items that hold an int value and a name; both are set together by setValues and
 * compared together by matches.
 */
package org.lorratec.impile;

abstract class NamedItem {
    private String name;
    private int value;

    public final int getValue() {
        return value;
    }

    public final void setValues(int newValue, String newName) {
        value = newValue;
        name = newName;
    }

    public final String getName() {
        return name;
    }

    public final boolean matches(int v, String n) {
        // Names are compared with GlUtils.equalsNullable rather than equals, so a null name can be
        // passed.
        return v == value && GlUtils.equalsNullable(n, name);
    }
}

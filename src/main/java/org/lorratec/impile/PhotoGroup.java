/*
 * Field-only holder of photo descriptor, preview descriptor and title arrays, with no logic.
 */
package org.lorratec.impile;

final class PhotoGroup {
    PhotoDescriptor[] photos;
    PhotoDescriptor[] previews;
    String[] titles;
}

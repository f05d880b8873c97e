/*
 * Checked exception with no message or fields, declared by GlThread's render loop.
 */
package org.lorratec.impile;

@SuppressWarnings("serial")
public final class GlException extends Exception {}

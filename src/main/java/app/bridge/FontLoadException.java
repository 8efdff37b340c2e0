/*
 * Abstract checked exception with no members; only subclasses can be thrown.
 */
package app.bridge;

public abstract class FontLoadException extends Exception {}

/*
 * A final class with no fields, methods or constructors, so it holds nothing.
 */
package defpackage;

public final class EmptyHolder {
}

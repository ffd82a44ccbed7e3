/*
 * Declares an ad listener interface that has no methods of its own.
 */
package me.elrania.baseadlibrary.ad.callback;

public interface AdListener {
}

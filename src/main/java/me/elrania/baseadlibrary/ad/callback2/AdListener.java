package me.elrania.baseadlibrary.ad.callback2;

/**
 * Marker interface with no members; implementers need no methods.
 */
public interface AdListener {
}

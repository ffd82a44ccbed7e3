/*
 * Empty base type that AdCache extends; declares no members.
 */
package me.elrania.baseadlibrary.ad.cache;

public abstract class AdCacheBase {

}

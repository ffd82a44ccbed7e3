/*
 * Contract for types that supply a single string key on request.
 */
package me.vd.lib.base

interface KeyProvider {

    fun getKey(): String
}

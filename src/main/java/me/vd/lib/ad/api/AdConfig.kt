package me.vd.lib.ad.api

/**
 * The display rules of one ad position, as made by IAdActionControl's create methods.
 */
interface AdConfig

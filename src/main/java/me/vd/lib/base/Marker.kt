package me.vd.lib.base

/**
 * 标记接口
 */
interface Marker

/*
 * Declares an empty class with no members and a no-argument constructor.
 */
package me.vd.lib.audio.player.stub

class AudioPlayerStub()

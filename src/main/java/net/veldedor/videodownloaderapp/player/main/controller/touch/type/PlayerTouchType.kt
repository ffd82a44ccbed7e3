/*
 * Lists which player control a touch gesture is adjusting, or none.
 */
package net.veldedor.videodownloaderapp.player.main.controller.touch.type

enum class PlayerTouchType {
    /** 无 */
    NONE,
    /** 拉动进度条 */
    TOUCH_PROGRESS,
    /** 调节亮度 */
    TOUCH_LIGHT,
    /** 调节音量 */
    TOUCH_VOLUME
}

/*
 * Counts how many activities are started and remembers the current and previous activity names.
 * The start count is never allowed to drop below zero.
 */
package net.veldedor.videodownloaderapp.model

class ActivityStackModel {
    var startActivityCount: Int = 0
    var curActivityName: String = ""
    var preActivityName: String = ""

    fun reduceStartCount() {
        startActivityCount--
        if(startActivityCount < 0) {
            startActivityCount = 0
        }
    }

    fun plusStartCount() {
        startActivityCount ++
    }

    fun updateActivityName(activityName:String) {
        preActivityName = curActivityName
        curActivityName = activityName
    }
}

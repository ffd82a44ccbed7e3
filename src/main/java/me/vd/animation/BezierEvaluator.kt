package me.vd.animation

import android.animation.TypeEvaluator
import android.graphics.PointF

/**
 * Animator 扩展Evaluator
 *
 * @property control 控制点
 */
class BezierEvaluator(private val control: PointF) : TypeEvaluator<PointF> {

    /* @param time  0~1的float值
         * @param startValue 起始点
         * @param endValue   结束点
         */
    override fun evaluate(time: Float, startValue: PointF, endValue: PointF): PointF {
        // A new point is built on every call rather than reused.
        val pointF: PointF = PointF()
        //二次贝塞尔曲线公示 B(t) = ( 1 - t ) ^ 2 * p0 + 2 * t * ( 1 - t ) * p1 + t ^ 2 * p2 ,其中t∈[0,1],p1为控制点
        pointF.x =
            (1 - time) * (1 - time) * startValue.x + 2 * time * (1 - time) * control.x + time * time * endValue.x
        // At time 0.5 the three weights are 0.25, 0.5 and 0.25.
        pointF.y =
            (1 - time) * (1 - time) * startValue.y + 2 * time * (1 - time) * control.y + time * time * endValue.y
        return pointF
    }


}

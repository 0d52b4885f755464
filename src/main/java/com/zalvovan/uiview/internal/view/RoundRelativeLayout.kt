/*
 * Clips a RelativeLayout's children to a rounded rectangle inset by the layout's padding. The
 * rounded path is rebuilt when the radius, size or padding changes, and dispatchDraw applies it
 * only while isRound is true. The starting radius can come from the RoundRelativeLayout
 * styleable's radius attribute.
 */
package com.zalvovan.uiview.internal.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.RelativeLayout

import com.zalvovan.webview.R

internal class RoundRelativeLayout : RelativeLayout {

    private val path: Path = Path()
    private val rect: RectF = RectF()

    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
    ) : super(context, attrs, defStyleAttr) {
        initialize(attrs, defStyleAttr)
    }

    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        initialize(attrs, defStyleAttr)
    }

    private fun initialize(attrs: AttributeSet?, defStyle: Int) {
        // Attributes are read only when an AttributeSet is given; otherwise the radius stays 0.
        attrs.takeIf { it != null }?.let {
            val a = context.obtainStyledAttributes(it, R.styleable.RoundRelativeLayout, defStyle, 0)

            // A missing attribute gives 0, which means square corners.
            radius = a.getDimension(R.styleable.RoundRelativeLayout_radius, 0F)

            a.recycle()
        }
    }

    var radius: Float = 0F
        set(value) {
            field = value

            // The path is rebuilt before invalidating so the next draw uses the new corners.
            updatePath()

            invalidate()
        }

    var isRound: Boolean = true
        set(value) {
            field = value

            // The path does not depend on this flag, so only a redraw is needed.
            invalidate()
        }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // The path depends on width and height, so it is rebuilt on every size change.
        updatePath()
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        super.setPadding(left, top, right, bottom)

        updatePath()
    }

    override fun dispatchDraw(canvas: Canvas) {
        // The save and restore keep the clip limited to the children's drawing.
        val save = canvas.save()

        if (isRound) {
            canvas.clipPath(path)
        }

        super.dispatchDraw(canvas)

        canvas.restoreToCount(save)
    }

    private fun updatePath() {
        path.reset()

        // For example, a 200x100 view with padding 10 on every side gives the rect 10,10,190,90,
        // so children drawn inside the padding are clipped away.
        rect.set(
            paddingLeft.toFloat(),
            paddingTop.toFloat(),
            width.toFloat() - paddingRight,
            height.toFloat() - paddingBottom
        )

        path.addRoundRect(rect, radius, radius, Path.Direction.CW)
        path.close()
    }
}

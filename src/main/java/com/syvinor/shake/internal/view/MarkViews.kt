/*
 * Touch views for marking up a screenshot. InkView records freehand strokes drawn in colour.
 * BlurImageView records strokes that reveal a pixelated copy of the image beneath them.
 * PaletteView offers colour swatches. Both stroke views share track(), where ACTION_DOWN starts a
 * new CanvasElement and every event appends its point to the last one. They also share
 * strokePaint(), and each onDraw rebuilds every Path from the stored points. Strokes can be read
 * out as copies and handed back, so marks can be restored onto a new view.
 */
package com.syvinor.shake.internal.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Round caps and joins give smooth ends, and they turn a one-point stroke into a dot.
 */
private fun strokePaint(color: Int, width: Float) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    this.color = color
    strokeWidth = width
    style = Paint.Style.STROKE
    strokeCap = Paint.Cap.ROUND
    strokeJoin = Paint.Join.ROUND
}

/** Adds the touch's points to a stroke that the first touch starts. */
private fun track(event: MotionEvent, strokes: MutableList<CanvasElement>, start: () -> CanvasElement) {
    // Only ACTION_DOWN starts a stroke. Later events, including UP, add their x, y to the newest
    // stroke. Without any stroke yet, the point is dropped.
    if (event.actionMasked == MotionEvent.ACTION_DOWN) strokes.add(start())
    strokes.lastOrNull()?.add(event.x, event.y)
}

/** Draws strokes over the screenshot with the finger while drawing is enabled. */
class InkView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * Copy-on-write lets setDrawings replace the list from another thread while onDraw iterates
     * it.
     */
    private val drawings = CopyOnWriteArrayList<CanvasElement>()
    private var color = Color.RED
    private var minStrokeWidth = 1f
    private var maxStrokeWidth = 1f
    private var drawingEnabled = true

    fun getColor() = color
    fun setColor(color: Int) {
        this.color = color
    }

    fun setMinStrokeWidth(width: Float) {
        minStrokeWidth = width
    }

    fun setMaxStrokeWidth(width: Float) {
        maxStrokeWidth = width
    }

    /** When disabled, touches go through to the view below. */
    fun setDrawingEnabled(enabled: Boolean) {
        drawingEnabled = enabled
    }

    /**
     * A shallow copy: changing the list does not touch the view, but the CanvasElements are the
     * same objects.
     */
    fun getDrawings() = ArrayList(drawings)

    /** May be called from any thread. */
    fun setDrawings(drawings: ArrayList<CanvasElement>) {
        this.drawings.clear()
        this.drawings.addAll(drawings)
        // postInvalidate, because this may run off the main thread.
        postInvalidate()
    }

    fun clear() {
        drawings.clear()
        invalidate()
    }

    fun refresh() = invalidate()

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false lets the touch reach the view below.
        if (!drawingEnabled) return false
        // a harder press draws a wider stroke, from the smallest to the largest width
        val width = (minStrokeWidth + (maxStrokeWidth - minStrokeWidth) * event.pressure.coerceIn(0f, 1f)) * resources.displayMetrics.density
        track(event, drawings) { CanvasElement(color, width) }
        invalidate()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        // A new Paint is built for each stroke on every draw.
        for (drawing in drawings) canvas.drawPath(drawing.toPath(), strokePaint(drawing.color, drawing.strokeWidth))
    }
}

/** Shows the screenshot and pixelates it wherever the finger passes. */
class BlurImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {

    private val blurs = ArrayList<CanvasElement>()
    private var pixelated: Bitmap? = null

    fun setImage(bitmap: Bitmap, blurs: ArrayList<CanvasElement>) {
        setImageBitmap(bitmap)
        // Scales down by 24 on each side without filtering, to at least 1 px. For example,
        // 1080×2400 becomes 45×100, which shows as blocks when stretched back.
        pixelated = Bitmap.createScaledBitmap(bitmap, maxOf(bitmap.width / 24, 1), maxOf(bitmap.height / 24, 1), false)
        this.blurs.clear()
        this.blurs.addAll(blurs)
        invalidate()
    }

    fun setIsLoadingImage(loading: Boolean) {
        alpha = if (loading) 0.4f else 1f
    }

    fun getBlurs() = ArrayList(blurs)

    fun clear() {
        blurs.clear()
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Strokes are a fixed 24 dp wide, and every touch is consumed because there is no enabled
        // switch.
        track(event, blurs) { CanvasElement(Color.BLACK, 24 * resources.displayMetrics.density) }
        invalidate()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        // super draws the screenshot first. Without a pixelated copy nothing else is drawn.
        super.onDraw(canvas)
        val image = pixelated ?: return
        val area = Path()
        // getFillPath writes the outline each stroke would cover into area, which then limits
        // where the pixelated copy shows.
        for (blur in blurs) strokePaint(blur.color, blur.strokeWidth).getFillPath(blur.toPath(), area)
        canvas.save()
        canvas.clipPath(area)
        // The copy is stretched over the whole view. Blocks line up with the screenshot where the
        // image fills the view.
        canvas.drawBitmap(image, null, Rect(0, 0, width, height), null)
        // restore drops the clip so later drawing is not limited by it.
        canvas.restore()
    }
}

/** A row of colours to draw with; picking one hides the palette. */
class PaletteView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    interface PaletteListener {
        fun onColorSelected(index: Int, color: Int)
        fun onPaletteVisibilityChanged(visible: Boolean)
    }

    private var listener: PaletteListener? = null

    fun setPaletteListener(listener: PaletteListener) {
        this.listener = listener
    }

    fun setPaletteColors(colors: IntArray) {
        removeAllViews()
        // Each swatch is 40 dp, with a ring a tenth of that and margins a fifth. At density 2.5
        // that is 100 px, 10 px and 20 px.
        val size = (40 * resources.displayMetrics.density).toInt()
        colors.forEachIndexed { index, color ->
            addView(View(context).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(color)
                    setStroke(size / 10, ContextCompat.getColor(context, android.R.color.white))
                }
                // Marks the swatch, reports the colour, then hides, which reports visibility
                // false.
                setOnClickListener {
                    setSelectedIndex(index)
                    listener?.onColorSelected(index, color)
                    hide()
                }
            }, LayoutParams(size, size).apply { setMargins(size / 5, size / 5, size / 5, size / 5) })
        }
    }

    /** The selected colour is shown larger. */
    fun setSelectedIndex(index: Int) {
        // scaleY copies scaleX, so the selected swatch grows evenly to 1.25 and the others return
        // to 1.
        for (i in 0 until childCount) getChildAt(i).apply { scaleX = if (i == index) 1.25f else 1f; scaleY = scaleX }
    }

    /** Shows the palette again. */
    fun reset() {
        visibility = VISIBLE
        listener?.onPaletteVisibilityChanged(true)
    }

    fun hide() {
        visibility = GONE
        listener?.onPaletteVisibilityChanged(false)
    }
}

object DrawableTinter {
    /**
     * context!! throws when the context is null.
     */
    @JvmStatic
    fun getColor(context: Context?, colorRes: Int) = ContextCompat.getColor(context!!, colorRes)
}

/*
 * Acts as its own text editor for a four-slot code. A tap focuses the view and raises the soft
 * keyboard. The input connection delivers typed characters as key events, onKeyDown writes them
 * into the chars array, and onDraw renders that array as underlined slots. inputType is read both
 * when the connection is created and when each key is checked.
 */
package com.dalvivik.gaanapehchana.widget.otpview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.text.InputType
import android.util.AttributeSet
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import com.dalvivik.gaanapehchana.R

/**
 * A four-character code field: one underlined slot per character, filled left to right from the
 * keyboard; Delete empties the last filled slot.
 */
class CodeInput @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        View(context, attrs) {

    /**
     * The backing slots; code returns them as a new list.
     */
    private val chars = arrayOfNulls<Char>(LENGTH)

    /** Keyboard type offered; with TYPE_CLASS_NUMBER only digits are accepted. */
    var inputType: Int = InputType.TYPE_CLASS_NUMBER

    /** The slots in order; an empty slot is null. */
    val code: List<Char?>
        get() = chars.toList()

    private val density = resources.displayMetrics.density
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24f, resources.displayMetrics)
    }
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.colorPrimary)
        strokeWidth = 2 * density
    }

    init {
        // Being focusable in touch mode lets requestFocus succeed on a tap, so the keyboard can
        // attach to this view.
        isFocusable = true
        isFocusableInTouchMode = true
    }

    fun clear() {
        chars.fill(null)
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Asks for 48 dp per slot in width and 56 dp in height. At density 2 that is 384 by 112
        // px, which resolveSize then fits to the parent's limits.
        setMeasuredDimension(
                resolveSize((LENGTH * 48 * density).toInt(), widthMeasureSpec),
                resolveSize((56 * density).toInt(), heightMeasureSpec)
        )
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            requestFocus()
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(this, 0)
            performClick()
        }
        // Every touch is consumed so that ACTION_UP arrives after ACTION_DOWN.
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    override fun onCheckIsTextEditor(): Boolean = true

    // A non-editor connection turns typed text into key events, handled in onKeyDown.
    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        outAttrs.inputType = inputType
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE
        return BaseInputConnection(this, false)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            // Empties the rightmost filled slot. When every slot is empty, nothing changes but the
            // key is still consumed.
            val last = chars.indexOfLast { it != null }
            if (last >= 0) chars[last] = null
            invalidate()
            return true
        }
        val unicode = event.unicodeChar
        // Keys with no character, such as arrows, have unicodeChar 0 and fall through to the
        // parent.
        if (unicode != 0 && accepts(unicode.toChar())) {
            val free = chars.indexOfFirst { it == null }
            // Fills the leftmost empty slot. Once all four slots are full, further accepted
            // characters are consumed and dropped.
            if (free >= 0) chars[free] = unicode.toChar()
            invalidate()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun accepts(c: Char): Boolean =
            if ((inputType and InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER) c.isDigit() else c.isLetterOrDigit()

    override fun onDraw(canvas: Canvas) {
        // Each slot is a quarter of the width, with 8 dp trimmed from each side of its underline.
        // At width 400 and density 2, slot 1's line runs from 116 to 184.
        val slot = width.toFloat() / LENGTH
        val gap = 8 * density
        val baseline = height - 4 * density
        for (i in 0 until LENGTH) {
            val left = i * slot + gap
            val right = (i + 1) * slot - gap
            canvas.drawLine(left, baseline, right, baseline, linePaint)
            chars[i]?.let { canvas.drawText(it.toString(), (left + right) / 2, baseline - 8 * density, textPaint) }
        }
    }

    private companion object {
        const val LENGTH = 4
    }
}

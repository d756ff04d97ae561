/*
 * A toolbar frame with a centred title, an up button and left and right text buttons, set up from
 * the SimpleToolbar styled attributes. Each button click passes the toolbar to a nullable
 * listener, which is read at click time, so it can be assigned or replaced at any point after
 * construction. On every layout pass the title gets equal left and right margins. Each margin is
 * the widest inset taken by any visible button, plus a standard margin, so the title stays centred
 * even when only one side has a button.
 */
package com.fenrolio.android.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import com.fenrolio.android.R
import com.fenrolio.android.databinding.ViewSimpleToolbarBinding
import com.fenrolio.android.ui.utils.TextViewTextStringProperty
import com.raizlabs.coreutils.view.ViewUtils

class SimpleToolbar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = R.style.Widget_SimpleToolbar_Default,
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    var titleText: String by TextViewTextStringProperty { titleView }

    private val viewBinding: ViewSimpleToolbarBinding
    /**
     * This is the standard margin in pixels, added to the button inset that onLayout computes.
     */
    private val titleMargin: Int

    private val titleView: TextView
        get() = viewBinding.viewSimpleToolbarTitle

    private val upButton: View
        get() = viewBinding.viewSimpleToolbarUp

    private val leftButton: TextView
        get() = viewBinding.viewSimpleToolbarLeftButton

    private val rightButton: TextView
        get() = viewBinding.viewSimpleToolbarRightButton

    var upButtonClickListener: ((SimpleToolbar) -> Unit)? = null
    var leftButtonClickListener: ((SimpleToolbar) -> Unit)? = null
    var rightButtonClickListener: ((SimpleToolbar) -> Unit)? = null

    init {
        viewBinding = ViewSimpleToolbarBinding.inflate(LayoutInflater.from(context), this)
        titleMargin = resources.getDimensionPixelOffset(R.dimen.Margin_Standard)

        with(context) {
            val array = context.obtainStyledAttributes(
                attrs, R.styleable.SimpleToolbar, defStyleAttr, defStyleRes
            )

            // Only attributes that have a value are visited, so the views keep their layout
            // defaults for anything not given in XML or the style.
            for (i in 0 until array.indexCount) {
                val attr = array.getIndex(i)
                when (attr) {
                    R.styleable.SimpleToolbar_stb_showUpButton -> {
                        showUpButton(array.getBoolean(attr, false))
                    }
                    R.styleable.SimpleToolbar_stb_leftButtonTextRes -> {
                        // A missing string still shows the button, with empty text.
                        val text = array.getString(attr) ?: ""
                        showLeftButton(text)
                    }
                    R.styleable.SimpleToolbar_stb_rightButtonTextRes -> {
                        val text = array.getString(attr) ?: ""
                        showRightButton(text)
                    }
                    R.styleable.SimpleToolbar_stb_text -> {
                        titleText = array.getString(attr) ?: ""
                    }
                }
            }

            // This runs after the loop regardless, so a toolbar with no stb_text gets its title
            // reset to "".
            titleText = array.getString(R.styleable.SimpleToolbar_stb_text) ?: ""
            array.recycle()
        }

        // The listener properties are invoked through wrappers rather than being set on the views,
        // so they can be swapped without re-registering.
        upButton.setOnClickListener {
            upButtonClickListener?.invoke(this)
        }

        leftButton.setOnClickListener {
            leftButtonClickListener?.invoke(this)
        }

        rightButton.setOnClickListener {
            rightButtonClickListener?.invoke(this)
        }
    }

    fun showUpButton(show: Boolean) {
        ViewUtils.setVisibleOrGone(upButton, show)
    }

    fun showLeftButton(buttonText: String) {
        leftButton.setText(buttonText)
        leftButton.isVisible = true
    }

    fun hideLeftButton() {
        // Hiding keeps the button text, and a later show call replaces it.
        leftButton.isGone = true
    }

    fun showRightButton(buttonText: String) {
        rightButton.setText(buttonText)
        rightButton.isVisible = true
    }

    fun hideRightButton() {
        rightButton.isGone = true
    }

    /**
     * This runs after super has laid out the children, so their left and right positions are
     * already final here.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        var titleLeftMargin = 0

        // Adjust titleText margins by child width and center it in the bar
        if (upButton.isVisible) {
            titleLeftMargin = maxOf(titleLeftMargin, upButton.right)
        }
        if (leftButton.isVisible) {
            titleLeftMargin = maxOf(titleLeftMargin, leftButton.right)
        }
        if (rightButton.isVisible) {
            // right - left is the toolbar width, so this is the right button's distance from the
            // right edge. For example, a width of 1080 and rightButton.left 900 give 180; with a
            // left button ending at 150, both margins become 180 + titleMargin.
            titleLeftMargin = maxOf(titleLeftMargin, right - left - rightButton.left)
        }

        titleLeftMargin += titleMargin

        val params = titleView.layoutParams as LayoutParams
        // Assigning layoutParams requests another layout, so they are reassigned only when a
        // margin changes; otherwise every layout pass would trigger the next one.
        if (params.leftMargin != titleLeftMargin || params.rightMargin != titleLeftMargin) {
            params.leftMargin = titleLeftMargin
            params.rightMargin = titleLeftMargin
            titleView.layoutParams = params
        }
    }
}

/*
 * A horizontal settings row that inflates its own title, subtext and icon children and takes their
 * starting values from the SettingsCell styled attributes. Title and subtext text pass through
 * property delegates onto the bound TextViews. The subtext and the icon are shown or hidden
 * according to the value last set through setSubtext(String?) or setIconResource. An icon tint is
 * applied only when the attribute is actually present.
 */
package com.fenrolio.android.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.widget.ImageViewCompat
import com.fenrolio.android.R
import com.fenrolio.android.databinding.ViewSettingsCellBinding
import com.fenrolio.android.ui.utils.TextViewTextStringProperty
import com.raizlabs.coreutils.view.ViewUtils

class SettingsCell @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = R.style.Widget_SettingsCell_Default
) : LinearLayout(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * The view getters below read this binding, so it must be inflated in init before any text or
     * icon is set.
     */
    private val viewBinding: ViewSettingsCellBinding

    var titleText: String by TextViewTextStringProperty { titleView }

    private var internalSubText: String by TextViewTextStringProperty { subtextView }

    /**
     * Public read-only view of the subtext, so that writes go through setSubtext and the
     * visibility stays in step with the text.
     */
    val subtext get() = internalSubText

    private val titleView: TextView
        get() = viewBinding.settingsCellTitle

    private val subtextView: TextView
        get() = viewBinding.settingsCellSubtext

    private val iconView: ImageView
        get() = viewBinding.settingsCellIcon

    init {
        orientation = HORIZONTAL

        // Passing this as the parent attaches the inflated children directly to this LinearLayout.
        viewBinding = ViewSettingsCellBinding.inflate(LayoutInflater.from(context), this)

        with(viewBinding) {
            setGravity(Gravity.CENTER_VERTICAL)

            val array = context.obtainStyledAttributes(attrs, R.styleable.SettingsCell, defStyleAttr, defStyleRes)

            titleText = array.getString(R.styleable.SettingsCell_scc_titleText) ?: ""
            setSubtext(array.getString(R.styleable.SettingsCell_scc_subtext) ?: "")
            // getResourceId returns 0 when the attribute is absent, and setIconResource turns 0
            // into a hidden icon.
            setIconResource(array.getResourceId(R.styleable.SettingsCell_scc_icon, 0))

            // Without this check the icon keeps its own drawable colours, so the WHITE fallback is
            // never reached.
            if (array.hasValue(R.styleable.SettingsCell_scc_iconTint)) {
                setIconTint(array.getColor(R.styleable.SettingsCell_scc_iconTint, Color.WHITE))
            }

            array.recycle()
        }
    }

    fun setTitleText(titleResId: Int) {
        titleView.setText(titleResId)
    }

    /**
     * Null and "" both hide the subtext; for example, setSubtext(null) stores "" and sets the view
     * to gone.
     */
    fun setSubtext(value: String?) {
        internalSubText = value ?: ""
        ViewUtils.setVisibleOrGone(subtextView, !value.isNullOrEmpty())
    }

    /**
     * This overload changes only the text and leaves the visibility alone, so a subtext that is
     * currently gone stays gone.
     */
    fun setSubtext(@StringRes subTextResId: Int) {
        subtextView.setText(subTextResId)
    }

    fun setIconResource(@DrawableRes iconResId: Int) {
        iconView.setImageResource(iconResId)
        ViewUtils.setVisibleOrGone(iconView, iconResId != 0)
    }

    fun setIconTint(@ColorInt color: Int) {
        ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(color))
    }
}

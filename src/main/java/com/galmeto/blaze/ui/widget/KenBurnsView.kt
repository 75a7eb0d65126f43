/*
 * An AppCompatImageView with an inflation constructor; it adds no behaviour of its own.
 */
package com.galmeto.blaze.ui.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class KenBurnsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs)

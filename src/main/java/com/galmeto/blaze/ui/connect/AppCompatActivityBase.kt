/*
 * An open AppCompatActivity subclass that adds no behaviour of its own.
 */
package com.galmeto.blaze.ui.connect

import androidx.appcompat.app.AppCompatActivity

open class AppCompatActivityBase : AppCompatActivity()

/*
 * An empty ViewModel with no state or methods of its own.
 */
package com.galmeto.blaze.ui.adloading

import androidx.lifecycle.ViewModel

class AdLoadingViewModel : ViewModel()

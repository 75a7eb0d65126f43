/*
 * Inflates the reward ad layout, whose root must be a LinearLayout, and finds its show-ad button
 * once.
 */
package databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import com.galmeto.blaze.R

/** The view binding of res/layout/reward_ad.xml. */
class RewardAdBinding private constructor(val root: LinearLayout) {
    val btnShowRewardAd: Button = root.findViewById(R.id.btn_show_reward_ad)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            RewardAdBinding(inflater.inflate(R.layout.reward_ad, null, false) as LinearLayout)
    }
}

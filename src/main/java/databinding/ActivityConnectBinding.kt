/*
 * Inflates the connect layout and looks up each of its views once, holding them as non-null fields
 * for the screen to use.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.galmeto.blaze.R
import com.galmeto.blaze.ui.widget.KenBurnsView
import com.galmeto.blaze.ui.widget.RippleView

/** The view binding of res/layout/activity_connect.xml. */
class ActivityConnectBinding private constructor(val root: LinearLayout) {
    /**
     * Every lookup runs when the binding is built; a missing id or a view of another type makes it
     * throw at that point.
     */
    val btnShareApp: Button = root.findViewById(R.id.btn_share_app)
    val imgConnectWorldMap: KenBurnsView = root.findViewById(R.id.img_connect_world_map)
    val imgLocationPin: ImageView = root.findViewById(R.id.img_location_pin)
    val viewSelectedServerBg: LinearLayout = root.findViewById(R.id.view_selected_server_bg)
    val imgSelectedServerWorld: ImageView = root.findViewById(R.id.img_selected_server_world)
    val txtSelectedServer: TextView = root.findViewById(R.id.txt_selected_server)
    val txtSelectedServerConnectionState: TextView = root.findViewById(R.id.txt_selected_server_connection_state)
    val rippleCircle: RippleView = root.findViewById(R.id.ripple_circle)
    val btnConnectCircle: Button = root.findViewById(R.id.btn_connect_circle)
    val imgConnectedSmallIcon: ImageView = root.findViewById(R.id.img_connected_small_icon)
    val txtConnectionState: TextView = root.findViewById(R.id.txt_connection_state)
    /**
     * Shows the remaining session time, which reads 29:.. just after connecting and 00:00 after
     * disconnecting.
     */
    val textConnectionTime: TextView = root.findViewById(R.id.text_connection_time)
    val layoutConnectionSpeedRate: LinearLayout = root.findViewById(R.id.layout_connection_speed_rate)
    /**
     * The rates show bytes per second, for example 2048 after a 2048-byte rise within one second.
     */
    val txtUploadRate: TextView = root.findViewById(R.id.txt_upload_rate)
    val txtDownloadRate: TextView = root.findViewById(R.id.txt_download_rate)
    val btnIncreaseConnectingTime: Button = root.findViewById(R.id.btn_increase_connecting_time)

    companion object {
        // A null parent with attachToRoot false returns the layout root itself, which must be a
        // LinearLayout for the cast to succeed.
        fun inflate(inflater: LayoutInflater) =
            ActivityConnectBinding(inflater.inflate(R.layout.activity_connect, null, false) as LinearLayout)
    }
}

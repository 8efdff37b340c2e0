package insets

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import app.bridge.HostBridge
import app.bridge.PageStackManager

/**
 * The root view's window-insets listener (kind 6). It keeps the safe insets (system bars and
 * display cutout) and the content insets (the same with the keyboard) in HostBridge, pads the
 * toolbars again and lets every native view send its metrics. The insets are consumed here.
 */
class ApplyInsetsAnimation(val kind: Int) : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val safe = WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
        HostBridge.safeInsets = insets.getInsets(safe)
        HostBridge.contentInsets = insets.getInsets(safe or WindowInsetsCompat.Type.ime())
        PageStackManager.refreshContentPadding()
        return WindowInsetsCompat.CONSUMED
    }
}

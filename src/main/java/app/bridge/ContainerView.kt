/*
 * The root view of a page group: its input view fills it, and the panes of other hosts are laid
 * out in it behind the input view.
 */
package app.bridge

import android.content.Context
import android.widget.FrameLayout

class ContainerView(context: Context, val host: AccessibilityHost) : FrameLayout(context)

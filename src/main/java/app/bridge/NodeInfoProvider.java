/*
 * Serves Android accessibility queries in one of two modes set by the constructor. Mode 0 builds
 * virtual nodes for a host view from records fetched over the native event channel, and mode 1
 * forwards to a delegate object. In mode 0 the node list is fetched once and cached on the
 * AccessibilityHost. The host view is the root node, with every cached node as a child, and each
 * child's info is rebuilt from its record on every query. Accessibility focus is tracked locally
 * in the host's focusedId, while click and scroll are sent back as a named native request whose
 * reply decides success.
 */
package app.bridge;

import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import androidx.core.view.accessibility.AccessibilityNodeProviderCompat;

import dev.mygo.MyGoNative;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import messaging.MessageDispatcher;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class NodeInfoProvider extends AccessibilityNodeProvider {
    /**
     * Selects the behaviour of every override: 0 for an AccessibilityHost owner, 1 for the
     * delegate. Methods cast owner according to this value, so the two must always be set
     * together, as both constructors do.
     */
    public final int mode;
    public final Object owner;

    /**
     * Delegate mode: node, focus and action queries are answered by the delegate, and text search
     * returns null.
     */
    public NodeInfoProvider(AccessibilityNodeProviderCompat delegate) {
        super();
        this.mode = 1;
        this.owner = delegate;
    }

    @Override // android.view.accessibility.AccessibilityNodeProvider
    public void addExtraDataToAccessibilityNodeInfo(int virtualViewId, AccessibilityNodeInfo info, String extraDataKey, Bundle arguments) {
        switch (this.mode) {
            case 1:
                // The delegate adds no extra data.
                break;
            default:
                super.addExtraDataToAccessibilityNodeInfo(virtualViewId, info, extraDataKey, arguments);
                break;
        }
    }

    /**
     * In mode 0, virtual id -1 yields the host view's own info with the cached nodes as children,
     * and any other id yields that node's info, or null if no cached node has that id. In mode 1
     * the delegate's holder supplies the info.
     */
    @Override // android.view.accessibility.AccessibilityNodeProvider
    public final AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId) {
        switch (this.mode) {
            case 0: {
                AccessibilityHost accessibilityHost = (AccessibilityHost) this.owner;
                View view = accessibilityHost.getInputView();
                List<VirtualNode> list = accessibilityHost.nodes;
                // The list is fetched only while the cache is null; a fetched list, even an empty
                // one, is kept until something resets host.nodes.
                if (list == null) {
                    long hostId = accessibilityHost.hostId;
                    // The request carries only the host id after the opcode; the reply bytes are
                    // parsed as a run of fixed-layout node records.
                    BinaryMessageWriter request = new BinaryMessageWriter();
                    request.writeOpcode(61L);
                    request.writeLong(hostId);
                    byte[] reply = MyGoNative.event(request.toBytes(), Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper()));
                    BinaryMessageWriter replyReader = reply != null ? new BinaryMessageWriter(reply) : null;
                    if (replyReader != null) {
                        BinaryMessageWriter reader = new BinaryMessageWriter(replyReader.bytes());
                        ArrayList<VirtualNode> fetched = new ArrayList<>();
                        list = fetched;
                        // The list ends at the first node with id 0; nodes without type, label and value are skipped.
                        while (true) {
                            // Each record is read in full, trailing long included, before the id
                            // is tested, so the terminating record must have the same layout as
                            // the others. The second and last longs are read only to advance the
                            // reader.
                            long id = reader.readLong();
                            reader.readLong();
                            long type = reader.readLong();
                            String label = reader.readString();
                            String value = reader.readString();
                            String tooltip = reader.readString();
                            double left = reader.readDouble();
                            double top = reader.readDouble();
                            double width = reader.readDouble();
                            double height = reader.readDouble();
                            long actions = reader.readLong();
                            long flags = reader.readLong();
                            VirtualNode node = new VirtualNode(id, type, label, value, tooltip, left, top, width, height, actions, flags);
                            reader.readLong();
                            if (id == 0) {
                                break;
                            }
                            if (type != 0 || label.length() != 0 || value.length() != 0) {
                                fetched.add(node);
                            }
                        }
                        accessibilityHost.nodes = fetched;
                    } else {
                        // A null reply is not cached, so the next query asks again.
                        list = CollectionsKt.emptyList();
                    }
                }
                if (virtualViewId != HOST_VIEW_ID) {
                    Iterator<VirtualNode> it = list.iterator();
                    VirtualNode match = null;
                    while (it.hasNext()) {
                        VirtualNode next = it.next();
                        // Ids are compared after narrowing to int, matching the int virtual ids
                        // registered as children for the root below.
                        if (((int) next.id) == virtualViewId) {
                            match = next;
                            break;
                        }
                    }
                    if (match == null) {
                        return null;
                    }
                    String tooltip = match.tooltip;
                    String label = match.label;
                    long actions = match.actions;
                    long flags = match.flags;
                    String value = match.value;
                    long type = match.type;
                    AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain(view, virtualViewId);
                    info.setParent(view);
                    info.setPackageName(accessibilityHost.context.getPackageName());
                    // Types 2, 31, 40 and 18 report as buttons, and 4 to 10 map to the listed
                    // widget classes; any other type is a plain View.
                    info.setClassName((type == 2 || type == 31 || type == 40 || type == 18) ? "android.widget.Button" : type == 4 ? "android.widget.CheckBox" : type == 5 ? "android.widget.RadioButton" : type == 6 ? "android.widget.Switch" : type == 7 ? "android.widget.SeekBar" : type == 8 ? "android.widget.ProgressBar" : type == 9 ? "android.widget.EditText" : type == 10 ? "android.widget.ImageView" : "android.view.View");
                    // For editable nodes the value is the text and the label becomes the hint,
                    // which is shown only while the value is empty; flag bit 128 marks a password
                    // field.
                    if (type == 9) {
                        info.setEditable(true);
                        info.setText(value.length() == 0 ? null : value);
                        info.setHintText(label);
                        info.setShowingHintText(value.length() == 0);
                        info.setPassword((128 & flags) != 0);
                    } else {
                        // Other nodes show the label as text, with an empty label cleared to null,
                        // and a non-empty value becomes the state description.
                        if (label.length() == 0) {
                            label = null;
                        }
                        info.setText(label);
                        if (value.length() > 0) {
                            // Below API 30 the state description is stored under the compat extras
                            // key instead.
                            if (Build.VERSION.SDK_INT >= 30) {
                                info.setStateDescription(value);
                            } else {
                                info.getExtras().putCharSequence("androidx.view.accessibility.AccessibilityNodeInfoCompat.STATE_DESCRIPTION_KEY", value);
                            }
                        }
                    }
                    // A tooltip is set only when non-empty, and goes through the extras key below
                    // API 28.
                    if (tooltip.length() > 0) {
                        if (Build.VERSION.SDK_INT >= 28) {
                            info.setTooltipText(tooltip);
                        } else {
                            info.getExtras().putCharSequence("androidx.view.accessibility.AccessibilityNodeInfoCompat.TOOLTIP_TEXT_KEY", tooltip);
                        }
                    }
                    double density = AccessibilityHost.density();
                    double left = match.left;
                    double top = match.top;
                    // Node geometry is scaled by the host density, truncated to int, then shifted
                    // by the view's screen position. For example, left 10, top 20, width 100 and
                    // height 40 at density 2.0 give (20, 40, 220, 120), and a view at screen (0,
                    // 100) moves this to (20, 140, 220, 220).
                    Rect rect = new Rect((int) (left * density), (int) (top * density), (int) ((left + match.width) * density), (int) ((top + match.height) * density));
                    int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    rect.offset(location[0], location[1]);
                    info.setBoundsInScreen(rect);
                    // Flag bit 2 disables the node, bit 4 checks it, and bit 16 (below) selects
                    // it.
                    info.setEnabled((2 & flags) == 0);
                    info.setChecked((4 & flags) != 0);
                    // Node types that can be checked.
                    long[] checkableTypes = {4L, 5L, 6L, 31L};
                    // The linear search leaves checkableIndex at the match index or at -1, so only types 4, 5,
                    // 6 and 31 are checkable.
                    int checkableIndex = 0;
                    while (true) {
                        if (checkableIndex >= 4) {
                            checkableIndex = -1;
                            break;
                        }
                        if (type == checkableTypes[checkableIndex]) {
                            break;
                        }
                        checkableIndex++;
                    }
                    info.setCheckable(checkableIndex >= 0);
                    info.setSelected((16 & flags) != 0);
                    // Type 43 marks a heading.
                    boolean heading = type == 43;
                    if (Build.VERSION.SDK_INT >= 28) {
                        info.setHeading(heading);
                    } else {
                        Bundle extras = info.getExtras();
                        if (extras != null) {
                            // Before API 28 the heading state is bit value 2 of the compat boolean
                            // mask. The & -3 clears that bit and the OR sets it again only for
                            // headings, so other bits survive: an existing mask of 5 becomes 7 for
                            // a heading and stays 5 otherwise.
                            extras.putInt("androidx.view.accessibility.AccessibilityNodeInfoCompat.BOOLEAN_PROPERTY_KEY", (heading ? 2 : 0) | (extras.getInt("androidx.view.accessibility.AccessibilityNodeInfoCompat.BOOLEAN_PROPERTY_KEY", 0) & (-3)));
                        }
                    }
                    // Every node is reported visible and focusable, and offers either the clear or
                    // the set accessibility focus action, depending on whether it holds the host's
                    // focus.
                    info.setVisibleToUser(true);
                    info.setFocusable(true);
                    info.setAccessibilityFocused(accessibilityHost.focusedId == virtualViewId);
                    info.addAction(accessibilityHost.focusedId == virtualViewId ? AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS : AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS);
                    // Action bit 1 makes the node clickable, and bits 4 and 8 add scroll forward
                    // and scroll backward.
                    if ((actions & 1) != 0) {
                        info.setClickable(true);
                        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
                    }
                    if ((actions & 4) != 0) {
                        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
                    }
                    if ((actions & 8) != 0) {
                        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
                    }
                    return info;
                }
                // The root info is initialised from the host view itself, then each cached node is
                // attached as a virtual child.
                AccessibilityNodeInfo rootInfo = AccessibilityNodeInfo.obtain(view);
                view.onInitializeAccessibilityNodeInfo(rootInfo);
                for (VirtualNode child : list) {
                    rootInfo.addChild(view, (int) child.id);
                }
                return rootInfo;
            }
            default:
                // Delegate mode returns the info inside the holder, or null when the holder is
                // null.
                AccessibilityNodeProviderCompat delegate = (AccessibilityNodeProviderCompat) this.owner;
                AccessibilityNodeInfoCompat nodeInfo = delegate.createAccessibilityNodeInfo(virtualViewId);
                return nodeInfo != null ? nodeInfo.unwrap() : null;
        }
    }

    /**
     * Delegate mode reports no text matches by returning null; mode 0 uses the platform default.
     */
    @Override // android.view.accessibility.AccessibilityNodeProvider
    public List findAccessibilityNodeInfosByText(String text, int virtualViewId) {
        switch (this.mode) {
            case 1:
                return null;
            default:
                return super.findAccessibilityNodeInfosByText(text, virtualViewId);
        }
    }

    /**
     * Only delegate mode answers focus lookups, unwrapping the holder as
     * createAccessibilityNodeInfo does.
     */
    @Override // android.view.accessibility.AccessibilityNodeProvider
    public AccessibilityNodeInfo findFocus(int focus) {
        switch (this.mode) {
            case 1:
                AccessibilityNodeProviderCompat delegate = (AccessibilityNodeProviderCompat) this.owner;
                AccessibilityNodeInfoCompat focusedNodeInfo = delegate.findFocus(focus);
                return focusedNodeInfo != null ? focusedNodeInfo.unwrap() : null;
            default:
                return super.findFocus(focus);
        }
    }

    /**
     * In mode 0 the standard action ids for click (16), accessibility focus (64), clear focus
     * (128), scroll forward (4096) and scroll backward (8192) are handled, and any other id fails.
     * Mode 1 passes the call to the delegate.
     */
    @Override // android.view.accessibility.AccessibilityNodeProvider
    public final boolean performAction(int virtualViewId, int action, Bundle arguments) {
        switch (this.mode) {
            case 0: {
                AccessibilityHost accessibilityHost = (AccessibilityHost) this.owner;
                String actionName;
                if (action == AccessibilityNodeInfo.ACTION_CLICK) {
                    actionName = "press";
                } else if (action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS) {
                    // Focus moves only when a different node is targeted. The previous holder, if
                    // any, gets event type 65536 (focus cleared) and the new one gets 32768
                    // (focused); the action succeeds either way.
                    int previousId = accessibilityHost.focusedId;
                    if (previousId != virtualViewId) {
                        accessibilityHost.focusedId = virtualViewId;
                        if (previousId != -1) {
                            accessibilityHost.sendAccessibilityEvent(previousId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
                        }
                        accessibilityHost.sendAccessibilityEvent(virtualViewId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
                    }
                    return true;
                } else if (action == AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS) {
                    // Clearing succeeds even when the node did not hold focus, but the event is
                    // sent only if it did.
                    if (accessibilityHost.focusedId == virtualViewId) {
                        accessibilityHost.focusedId = -1;
                        accessibilityHost.sendAccessibilityEvent(virtualViewId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
                    }
                    return true;
                } else if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) {
                    actionName = "increment";
                } else if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
                    actionName = "decrement";
                } else {
                    return false;
                }
                // Click and scroll are sent natively by name with the host and node ids. Success
                // is the reply's first boolean, and a null reply counts as failure.
                long hostId = accessibilityHost.hostId;
                BinaryMessageWriter request = MessageDispatcher.newRequest(62L, hostId);
                request.writeLong(virtualViewId);
                request.writeString(actionName);
                byte[] reply = MyGoNative.event(request.toBytes(), Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper()));
                BinaryMessageWriter replyReader = reply != null ? new BinaryMessageWriter(reply) : null;
                return replyReader != null ? replyReader.readBoolean() : false;
            }
            default:
                return ((AccessibilityNodeProviderCompat) this.owner).performAction(virtualViewId, action, arguments);
        }
    }

    /**
     * Host mode: the host supplies the view, context, cached nodes and focus state that mode 0
     * uses.
     */
    public NodeInfoProvider(AccessibilityHost accessibilityHost) {
        super();
        this.mode = 0;
        this.owner = accessibilityHost;
    }
}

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
    public NodeInfoProvider(AccessibilityNodeProviderCompat emojiAccessDelegate) {
        super();
        this.mode = 1;
        this.owner = emojiAccessDelegate;
    }

    @Override // android.view.accessibility.AccessibilityNodeProvider
    public void addExtraDataToAccessibilityNodeInfo(int i, AccessibilityNodeInfo accessibilityNodeInfo, String str, Bundle bundle) {
        switch (this.mode) {
            case 1:
                // The delegate adds no extra data.
                break;
            default:
                super.addExtraDataToAccessibilityNodeInfo(i, accessibilityNodeInfo, str, bundle);
                break;
        }
    }

    /**
     * In mode 0, virtual id -1 yields the host view's own info with the cached nodes as children,
     * and any other id yields that node's info, or null if no cached node has that id. In mode 1
     * the delegate's holder supplies the info.
     */
    @Override // android.view.accessibility.AccessibilityNodeProvider
    public final AccessibilityNodeInfo createAccessibilityNodeInfo(int i) {
        switch (this.mode) {
            case 0: {
                AccessibilityHost accessibilityHost = (AccessibilityHost) this.owner;
                View view = accessibilityHost.getInputView();
                List<VirtualNode> list = accessibilityHost.nodes;
                // The list is fetched only while the cache is null; a fetched list, even an empty
                // one, is kept until something resets host.nodes.
                if (list == null) {
                    long j = accessibilityHost.hostId;
                    // The request carries only the host id after the opcode; the reply bytes are
                    // parsed as a run of fixed-layout node records.
                    BinaryMessageWriter binaryMessageWriter = new BinaryMessageWriter();
                    binaryMessageWriter.writeOpcode(61L);
                    binaryMessageWriter.writeLong(j);
                    byte[] bArrEvent = MyGoNative.event(binaryMessageWriter.toBytes(), Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper()));
                    BinaryMessageWriter binaryMessageWriter2 = bArrEvent != null ? new BinaryMessageWriter(bArrEvent) : null;
                    if (binaryMessageWriter2 != null) {
                        BinaryMessageWriter binaryMessageWriter3 = new BinaryMessageWriter(binaryMessageWriter2.bytes());
                        ArrayList<VirtualNode> arrayList2 = new ArrayList<>();
                        list = arrayList2;
                        // The list ends at the first node with id 0; nodes without type, label and value are skipped.
                        while (true) {
                            // Each record is read in full, trailing long included, before the id
                            // is tested, so the terminating record must have the same layout as
                            // the others. The second and last longs are read only to advance the
                            // reader.
                            long j2 = binaryMessageWriter3.readLong();
                            binaryMessageWriter3.readLong();
                            long j3 = binaryMessageWriter3.readLong();
                            String strReadString = binaryMessageWriter3.readString();
                            String strReadString2 = binaryMessageWriter3.readString();
                            String strReadString3 = binaryMessageWriter3.readString();
                            double dReadDouble = binaryMessageWriter3.readDouble();
                            double dReadDouble2 = binaryMessageWriter3.readDouble();
                            double dReadDouble3 = binaryMessageWriter3.readDouble();
                            double dReadDouble4 = binaryMessageWriter3.readDouble();
                            long j4 = binaryMessageWriter3.readLong();
                            long j5 = binaryMessageWriter3.readLong();
                            VirtualNode virtualNode = new VirtualNode(j2, j3, strReadString, strReadString2, strReadString3, dReadDouble, dReadDouble2, dReadDouble3, dReadDouble4, j4, j5);
                            binaryMessageWriter3.readLong();
                            if (j2 == 0) {
                                break;
                            }
                            if (j3 != 0 || strReadString.length() != 0 || strReadString2.length() != 0) {
                                arrayList2.add(virtualNode);
                            }
                        }
                        accessibilityHost.nodes = arrayList2;
                    } else {
                        // A null reply is not cached, so the next query asks again.
                        list = CollectionsKt.emptyList();
                    }
                }
                if (i != -1) {
                    Iterator<VirtualNode> it = list.iterator();
                    VirtualNode virtualNode2 = null;
                    while (it.hasNext()) {
                        VirtualNode next = it.next();
                        // Ids are compared after narrowing to int, matching the int virtual ids
                        // registered as children for the root below.
                        if (((int) next.id) == i) {
                            virtualNode2 = next;
                            break;
                        }
                    }
                    if (virtualNode2 == null) {
                        return null;
                    }
                    String str = virtualNode2.tooltip;
                    String str2 = virtualNode2.label;
                    long j6 = virtualNode2.actions;
                    long j7 = virtualNode2.flags;
                    String str3 = virtualNode2.value;
                    long j8 = virtualNode2.type;
                    AccessibilityNodeInfo accessibilityNodeInfoObtain = AccessibilityNodeInfo.obtain(view, i);
                    accessibilityNodeInfoObtain.setParent(view);
                    accessibilityNodeInfoObtain.setPackageName(accessibilityHost.context.getPackageName());
                    // Types 2, 31, 40 and 18 report as buttons, and 4 to 10 map to the listed
                    // widget classes; any other type is a plain View.
                    accessibilityNodeInfoObtain.setClassName((j8 == 2 || j8 == 31 || j8 == 40 || j8 == 18) ? "android.widget.Button" : j8 == 4 ? "android.widget.CheckBox" : j8 == 5 ? "android.widget.RadioButton" : j8 == 6 ? "android.widget.Switch" : j8 == 7 ? "android.widget.SeekBar" : j8 == 8 ? "android.widget.ProgressBar" : j8 == 9 ? "android.widget.EditText" : j8 == 10 ? "android.widget.ImageView" : "android.view.View");
                    // For editable nodes the value is the text and the label becomes the hint,
                    // which is shown only while the value is empty; flag bit 128 marks a password
                    // field.
                    if (j8 == 9) {
                        accessibilityNodeInfoObtain.setEditable(true);
                        accessibilityNodeInfoObtain.setText(str3.length() == 0 ? null : str3);
                        accessibilityNodeInfoObtain.setHintText(str2);
                        accessibilityNodeInfoObtain.setShowingHintText(str3.length() == 0);
                        accessibilityNodeInfoObtain.setPassword((128 & j7) != 0);
                    } else {
                        // Other nodes show the label as text, with an empty label cleared to null,
                        // and a non-empty value becomes the state description.
                        if (str2.length() == 0) {
                            str2 = null;
                        }
                        accessibilityNodeInfoObtain.setText(str2);
                        if (str3.length() > 0) {
                            // Below API 30 the state description is stored under the compat extras
                            // key instead.
                            if (Build.VERSION.SDK_INT >= 30) {
                                accessibilityNodeInfoObtain.setStateDescription(str3);
                            } else {
                                accessibilityNodeInfoObtain.getExtras().putCharSequence("androidx.view.accessibility.AccessibilityNodeInfoCompat.STATE_DESCRIPTION_KEY", str3);
                            }
                        }
                    }
                    // A tooltip is set only when non-empty, and goes through the extras key below
                    // API 28.
                    if (str.length() > 0) {
                        if (Build.VERSION.SDK_INT >= 28) {
                            accessibilityNodeInfoObtain.setTooltipText(str);
                        } else {
                            accessibilityNodeInfoObtain.getExtras().putCharSequence("androidx.view.accessibility.AccessibilityNodeInfoCompat.TOOLTIP_TEXT_KEY", str);
                        }
                    }
                    double dDensity = AccessibilityHost.density();
                    double d = virtualNode2.left;
                    double d2 = virtualNode2.top;
                    // Node geometry is scaled by the host density, truncated to int, then shifted
                    // by the view's screen position. For example, left 10, top 20, width 100 and
                    // height 40 at density 2.0 give (20, 40, 220, 120), and a view at screen (0,
                    // 100) moves this to (20, 140, 220, 220).
                    Rect rect = new Rect((int) (d * dDensity), (int) (d2 * dDensity), (int) ((d + virtualNode2.width) * dDensity), (int) ((d2 + virtualNode2.height) * dDensity));
                    int[] iArr2 = new int[2];
                    view.getLocationOnScreen(iArr2);
                    rect.offset(iArr2[0], iArr2[1]);
                    accessibilityNodeInfoObtain.setBoundsInScreen(rect);
                    // Flag bit 2 disables the node, bit 4 checks it, and bit 16 (below) selects
                    // it.
                    accessibilityNodeInfoObtain.setEnabled((2 & j7) == 0);
                    accessibilityNodeInfoObtain.setChecked((4 & j7) != 0);
                    // Node types that can be checked.
                    long[] checkableTypes = {4L, 5L, 6L, 31L};
                    // The linear search leaves i4 at the match index or at -1, so only types 4, 5,
                    // 6 and 31 are checkable.
                    int i4 = 0;
                    while (true) {
                        if (i4 >= 4) {
                            i4 = -1;
                            break;
                        }
                        if (j8 == checkableTypes[i4]) {
                            break;
                        }
                        i4++;
                    }
                    accessibilityNodeInfoObtain.setCheckable(i4 >= 0);
                    accessibilityNodeInfoObtain.setSelected((16 & j7) != 0);
                    // Type 43 marks a heading.
                    boolean z = j8 == 43;
                    if (Build.VERSION.SDK_INT >= 28) {
                        accessibilityNodeInfoObtain.setHeading(z);
                    } else {
                        Bundle extras = accessibilityNodeInfoObtain.getExtras();
                        if (extras != null) {
                            // Before API 28 the heading state is bit value 2 of the compat boolean
                            // mask. The & -3 clears that bit and the OR sets it again only for
                            // headings, so other bits survive: an existing mask of 5 becomes 7 for
                            // a heading and stays 5 otherwise.
                            extras.putInt("androidx.view.accessibility.AccessibilityNodeInfoCompat.BOOLEAN_PROPERTY_KEY", (z ? 2 : 0) | (extras.getInt("androidx.view.accessibility.AccessibilityNodeInfoCompat.BOOLEAN_PROPERTY_KEY", 0) & (-3)));
                        }
                    }
                    // Every node is reported visible and focusable, and offers either the clear or
                    // the set accessibility focus action, depending on whether it holds the host's
                    // focus.
                    accessibilityNodeInfoObtain.setVisibleToUser(true);
                    accessibilityNodeInfoObtain.setFocusable(true);
                    accessibilityNodeInfoObtain.setAccessibilityFocused(accessibilityHost.focusedId == i);
                    accessibilityNodeInfoObtain.addAction(accessibilityHost.focusedId == i ? AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS : AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS);
                    // Action bit 1 makes the node clickable, and bits 4 and 8 add scroll forward
                    // and scroll backward.
                    if ((j6 & 1) != 0) {
                        accessibilityNodeInfoObtain.setClickable(true);
                        accessibilityNodeInfoObtain.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
                    }
                    if ((j6 & 4) != 0) {
                        accessibilityNodeInfoObtain.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
                    }
                    if ((j6 & 8) != 0) {
                        accessibilityNodeInfoObtain.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
                    }
                    return accessibilityNodeInfoObtain;
                }
                // The root info is initialised from the host view itself, then each cached node is
                // attached as a virtual child.
                AccessibilityNodeInfo accessibilityNodeInfoObtain2 = AccessibilityNodeInfo.obtain(view);
                view.onInitializeAccessibilityNodeInfo(accessibilityNodeInfoObtain2);
                for (VirtualNode virtualNode3 : list) {
                    accessibilityNodeInfoObtain2.addChild(view, (int) virtualNode3.id);
                }
                return accessibilityNodeInfoObtain2;
            }
            default:
                // Delegate mode returns the info inside the holder, or null when the holder is
                // null.
                AccessibilityNodeProviderCompat emojiAccessDelegate = (AccessibilityNodeProviderCompat) this.owner;
                AccessibilityNodeInfoCompat nodeInfo = emojiAccessDelegate.createAccessibilityNodeInfo(i);
                return nodeInfo != null ? nodeInfo.unwrap() : null;
        }
    }

    /**
     * Delegate mode reports no text matches by returning null; mode 0 uses the platform default.
     */
    @Override // android.view.accessibility.AccessibilityNodeProvider
    public List findAccessibilityNodeInfosByText(String str, int i) {
        switch (this.mode) {
            case 1:
                return null;
            default:
                return super.findAccessibilityNodeInfosByText(str, i);
        }
    }

    /**
     * Only delegate mode answers focus lookups, unwrapping the holder as
     * createAccessibilityNodeInfo does.
     */
    @Override // android.view.accessibility.AccessibilityNodeProvider
    public AccessibilityNodeInfo findFocus(int i) {
        switch (this.mode) {
            case 1:
                AccessibilityNodeProviderCompat emojiAccessDelegate = (AccessibilityNodeProviderCompat) this.owner;
                AccessibilityNodeInfoCompat focusedNodeInfo = emojiAccessDelegate.findFocus(i);
                return focusedNodeInfo != null ? focusedNodeInfo.unwrap() : null;
            default:
                return super.findFocus(i);
        }
    }

    /**
     * In mode 0 the standard action ids for click (16), accessibility focus (64), clear focus
     * (128), scroll forward (4096) and scroll backward (8192) are handled, and any other id fails.
     * Mode 1 passes the call to the delegate.
     */
    @Override // android.view.accessibility.AccessibilityNodeProvider
    public final boolean performAction(int i, int i2, Bundle bundle) {
        switch (this.mode) {
            case 0: {
                AccessibilityHost accessibilityHost = (AccessibilityHost) this.owner;
                String str;
                if (i2 == 16) {
                    str = "press";
                } else if (i2 == 64) {
                    // Focus moves only when a different node is targeted. The previous holder, if
                    // any, gets event type 65536 (focus cleared) and the new one gets 32768
                    // (focused); the action succeeds either way.
                    int i3 = accessibilityHost.focusedId;
                    if (i3 != i) {
                        accessibilityHost.focusedId = i;
                        if (i3 != -1) {
                            accessibilityHost.sendAccessibilityEvent(i3, 65536);
                        }
                        accessibilityHost.sendAccessibilityEvent(i, 32768);
                    }
                    return true;
                } else if (i2 == 128) {
                    // Clearing succeeds even when the node did not hold focus, but the event is
                    // sent only if it did.
                    if (accessibilityHost.focusedId == i) {
                        accessibilityHost.focusedId = -1;
                        accessibilityHost.sendAccessibilityEvent(i, 65536);
                    }
                    return true;
                } else if (i2 == 4096) {
                    str = "increment";
                } else if (i2 == 8192) {
                    str = "decrement";
                } else {
                    return false;
                }
                // Click and scroll are sent natively by name with the host and node ids. Success
                // is the reply's first boolean, and a null reply counts as failure.
                long j = accessibilityHost.hostId;
                BinaryMessageWriter binaryMessageWriterMessageDispatcher = MessageDispatcher.newRequest(62L, j);
                binaryMessageWriterMessageDispatcher.writeLong(i);
                binaryMessageWriterMessageDispatcher.writeString(str);
                byte[] bArrEvent = MyGoNative.event(binaryMessageWriterMessageDispatcher.toBytes(), Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper()));
                BinaryMessageWriter binaryMessageWriter = bArrEvent != null ? new BinaryMessageWriter(bArrEvent) : null;
                return binaryMessageWriter != null ? binaryMessageWriter.readBoolean() : false;
            }
            default:
                return ((AccessibilityNodeProviderCompat) this.owner).performAction(i, i2, bundle);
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

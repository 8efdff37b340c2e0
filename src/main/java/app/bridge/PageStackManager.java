/*
 * Keeps static maps that tie each page's session id to the PageStack, sheet, page state and menu
 * that hold it, and moves page views between the root view, plain stacks, tab groups and
 * bottom-sheet dialogs. openStack and createPage wrap a tracker's content in a vertical
 * LinearLayout with an optional toolbar and register it in stacks. popPage, popPagesFrom,
 * dismissTarget and removeSheet take pages away again, drop their ids from the maps and dispatch a
 * remove message for each page. showBottomSheet builds a themed dialog, maps the requested snap
 * fractions onto at most three sheet states and records that mapping on the ValueSeries. After
 * changes, refreshContentPadding re-applies toolbar padding and HostBridge.updateBackCallback is
 * called; the maps are plain HashMaps with no locking and the view calls follow Android's single
 * UI thread rule, so callers must stay on that thread.
 */
package app.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cc.daudau.blinknote.R;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.shape.AbsoluteCornerSize;
import com.google.android.material.shape.EdgeTreatment;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.RoundedCornerTreatment;
import com.google.android.material.shape.ShapeAppearanceModel;

import handlers.ClickAdapter;
import handlers.ListenerAdapter;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IndexedValue;
import messaging.MessageDispatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

/// Page stacks, tabs and bottom sheets: creates pages, pushes them onto stacks,
/// shows and dismisses them.
///
/// Page structure:
///   - page  → LinearLayout(optional toolbar + content)
///   - stack → PageStack (FrameLayout holding the pages)
///   - tabs  → StackTabs (tab bar + PageStack children)
public abstract class PageStackManager {

    /// Page id → PageStack holding that page.
    public static final HashMap<Long, PageStack> stacks = new HashMap<>();
    public static final HashMap<Long, StackTabs> stackTabs = new HashMap<>();
    /// Currently open sheets.
    public static final ArrayList<ValueSeries> openSheets = new ArrayList<>();
    /// Page id → open sheet.
    public static final HashMap<Long, ValueSeries> sheetsById = new HashMap<>();
    /// Sheet stack → open sheet.
    public static final HashMap<PageStack, ValueSeries> sheetsByStack = new HashMap<>();
    /// Page id → page state.
    public static final HashMap<Long, TabGroup> pageStates = new HashMap<>();
    /// Page id → toolbar menu.
    public static final HashMap<Long, Snapshot> pageMenus = new HashMap<>();
    // ── Layout → re-apply padding ──
    
    public static void postLayoutUpdate() {
        // post runs the refresh after the work already queued on the root's handler, so padding is
        // applied again once views added in the current pass have been laid out; showContainer
        // uses both the direct and the posted refresh.
        HostBridge.getRoot().post(() -> refreshContentPadding());
        HostBridge.getRoot().post(new DeferredAction(3));
    }
    
    /**
     * Checks run in priority order: a page state with titleCount above one gives mode 1 even
     * on a root page, so a root page (index 0) whose state has a count of 2 still gets an arrow;
     * otherwise pageIndex above zero gives mode 2, and a root page with no such state gets no
     * icon.
     */
    public static void updateNavigationIcon(MinHeightToolbar toolbar, PopupLayoutTracker target, int pageIndex) {
        // Back arrow when the page state count is above one, or on pushed pages
        Long key = target.sessionId;
        TabGroup state = pageStates.get(key);
        if (state != null) {
            if (state.titleCount > 1) {
                setNavigationAction(toolbar, new CountingTask(target, 1));
                return;
            }
        }
        if (pageIndex > 0) {
            setNavigationAction(toolbar, new CountingTask(target, 2));
        } else {
            setNavigationAction(toolbar, null);
        }
    }

    
    /**
     * A null action clears both the icon and the click listener, so a page that becomes a root
     * keeps no stale back handler; otherwise the icon and content description come from the
     * toolbar library's own resources, and clicks go through ClickAdapter with tag 3.
     */
    public static void setNavigationAction(MaterialToolbar toolbar, kotlin.jvm.functions.Function0 action) {
        if (action == null) {
            toolbar.setNavigationIcon(null);
            toolbar.setNavigationOnClickListener(null);
        } else {
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
            toolbar.setNavigationContentDescription(R.string.abc_action_bar_up_description);
            toolbar.setNavigationOnClickListener(new ClickAdapter(3, action));
        }
    }
    
    /**
     * Pulls the sheet out of all three sheet maps and out of stacks, sends a remove message for
     * every page it held and, only when emitClose is true, one popup close message for the sheet's
     * own id.
     */
    public static void removeSheet(ValueSeries target, boolean emitClose) {
        // The removed flag makes this one-shot: any later call for the same ValueSeries returns
        // here, so the messages below are never sent twice.
        if (target.removed) return;
        target.removed = true;
        long sheetId = target.page.sessionId;
        PageStack stack = target.stack;

        // Clearing dialog makes a later applySheetBackground on this sheet return without touching
        // the dialog.
        target.dialog = null;
        openSheets.remove(target);
        sheetsById.remove(sheetId);
        sheetsByStack.remove(stack);

        // Collect all page ids before cleanup
        java.util.ArrayList<Long> pageIds = new java.util.ArrayList<>();
        // Ids are copied into their own list first, so the remove messages go out only after every
        // page of the sheet is gone from stacks.
        for (SheetHolder page : stack.getPages()) pageIds.add(page.sheetContent.sessionId);
        for (SheetHolder holder : stack.getPages()) {
            long key = holder.sheetContent.sessionId;
            stacks.remove(key);
        }

        // Close all pages that belonged to this sheet
        for (long pageId : pageIds) {
            BinaryMessageWriter writer = new BinaryMessageWriter();
            writer.writeOpcode(22); // remove
            writer.writeLong(pageId);
            MessageDispatcher.dispatch(Looper.myLooper(), writer.toBytes());
        }

        // Send close event when requested
        if (emitClose) {
            // dismissTarget passes false, so a close started from there sends only the per-page
            // remove messages.
            BinaryMessageWriter writer = new BinaryMessageWriter();
            writer.writeOpcode(63); // popup close
            writer.writeLong(sheetId);
            MessageDispatcher.dispatch(Looper.myLooper(), writer.toBytes());
        }

        // Update back callback
        HostBridge.updateBackCallback();
    }
    
    /**
     * Detaches the container from any parent other than the root first, because Android rejects
     * adding a view that still has a parent; a container already under the root is brought to the
     * front instead of being added a second time.
     */
    public static void showContainer(android.view.ViewGroup target) {
        android.view.ViewParent currentParent = target.getParent();
        android.view.ViewGroup parent = currentParent instanceof android.view.ViewGroup ? (android.view.ViewGroup) currentParent : null;
        if (parent != null && parent != HostBridge.getRoot()) {
            parent.removeView(target);
        }

        if (target.getParent() == null) {
            // The container covers the whole root.
            HostBridge.getRoot().addView(target, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        } else {
            target.bringToFront();
        }

        refreshContentPadding();
        postLayoutUpdate();
    }
    
    /**
     * A page that is shown in a sheet is closed with its sheet; otherwise it is looked up in
     * stacks. Ids found in neither place, or pages missing from their stack's list (index stays
     * -1), are ignored.
     */
    public static void dismissTarget(PopupLayoutTracker target) {
        long key = target.sessionId;
        // Open sheet for this page
        ValueSeries sheet = sheetsById.get(key);
        if (sheet != null) {
            sheet.dismissing = true;
            // dialog must be read before removeSheet sets it to null, or the dialog could no longer
            // be dismissed.
            SheetDialog dialog = sheet.dialog;
            removeSheet(sheet, false);
            if (dialog != null) dialog.dismiss();
            return;
        }
        // Check stack
        PageStack stack = stacks.get(key);
        if (stack != null) {
            int index = -1;
            for (int i = 0; i < stack.getPages().size(); i++) {
                if (stack.getPages().get(i).sheetContent == target) { index = i; break; }
            }
            // Only a root page of a plain stack removes the whole stack from the root; a root page
            // inside a tab group stays, and pages above the root are popped without animation.
            if (index == 0) {
                // Root page — remove stack (only for plain stacks, not tab containers)
                if (stack.getTabs() == null) {
                    HostBridge.getRoot().removeView(stack);
                    for (SheetHolder page : stack.getPages()) {
                        stacks.remove(page.sheetContent.sessionId);
                        BinaryMessageWriter writer = new BinaryMessageWriter();
                        writer.writeOpcode(22); // remove
                        writer.writeLong(page.sheetContent.sessionId);
                        MessageDispatcher.dispatch(Looper.myLooper(), writer.toBytes());
                    }
                    postLayoutUpdate();
                    HostBridge.updateBackCallback();
                }
            } else if (index > 0) {
                popPagesFrom(stack, index, false);
            }
        }
    }
    
    /**
     * Every stack in stacks has its toolbars padded with the left, top and right of safeInsets,
     * with the bottom always zero; one stack can be reached through several page ids, which only
     * repeats the same setPadding call.
     */
    public static void refreshContentPadding() {
        androidx.core.graphics.Insets safe = HostBridge.safeInsets;

        for (PageStack stack : CollectionsKt.toList(stacks.values())) {
            // Stacks shown inside a sheet take the Insets.NONE padding value instead of
            // HostBridge.safeInsets.
            androidx.core.graphics.Insets pad = sheetsByStack.containsKey(stack) ? androidx.core.graphics.Insets.NONE : safe;
            for (SheetHolder page : stack.getPages()) {
                if (page.toolbar != null) page.toolbar.setPadding(pad.left, pad.top, pad.right, 0);
            }
        }
        // Every tracker in HostBridge.viewsById is refreshed after the padding pass.
        for (PopupLayoutTracker tracker : HostBridge.viewsById.values()) {
            tracker.refresh();
        }
    }

    /**
     * Always wraps the context in the Material3 DayNight theme; on SDK 31 and up it may add one
     * more theme overlay, taken from the Material attribute dynamicColorThemeOverlay. On SDK 33
     * and up the device check is skipped, so for example SDK 34 goes straight to the attribute
     * lookup.
     */
    public static ContextWrapper wrapForTheme(Context context) {
        Integer knownCode = 0;
        androidx.appcompat.view.ContextThemeWrapper themed = new androidx.appcompat.view.ContextThemeWrapper(context, R.style.Theme_Material3_DayNight_NoActionBar);
        int[] attrs = {R.attr.dynamicColorThemeOverlay};
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 31) {
            deviceCheck:
            {
                // On SDK 31 and 32 the overlay is applied only when a manufacturer or brand table
                // entry exists and DynamicColors.isDynamicColorAvailable() returns true;
                // otherwise the plain themed context is returned.
                if (sdk < 33) {
                    if (sdk >= 32) {
                        String codeName = Build.VERSION.CODENAME;
                        // On an SDK 32 preview build, a codename of BAKLAVA, or one whose upper
                        // case sorts at or after TIRAMISU, skips the device table.
                        if (!"REL".equals(codeName)) {
                            // Preview builds at or after Tiramisu skip the device check
                            Integer current = codeName.toUpperCase(Locale.ROOT).equals("BAKLAVA") ? knownCode : null;
                            Integer ga = "Tiramisu".toUpperCase(Locale.ROOT).equals("BAKLAVA") ? knownCode : null;
                            if (current != null && ga != null) {
                                if (current >= ga) break deviceCheck;
                            } else if (current == null && ga == null) {
                                if (codeName.toUpperCase(Locale.ROOT).compareTo("Tiramisu".toUpperCase(Locale.ROOT)) >= 0) break deviceCheck;
                            } else if (current != null) {
                                break deviceCheck;
                            }
                        }
                    }
                    // Supported manufacturer, else supported brand
                    // The manufacturer is tried first and the brand only as a fallback; both are
                    // lowercased with Locale.ROOT so the key does not change with the user's
                    // locale.
                    if (!com.google.android.material.color.DynamicColors.isDynamicColorAvailable()) return themed;
                }
            }
            // The TypedArray is recycled before returning; a resource id of 0 means the attribute
            // did not resolve, and then no overlay is added.
            TypedArray a = themed.obtainStyledAttributes(attrs);
            int resId = a.getResourceId(0, 0);
            a.recycle();
            if (resId != 0) return new ContextThemeWrapper(themed, resId);
        }
        return themed;
    }

    /**
     * Builds and shows a bottom-sheet dialog for the sheet, with content and snap points taken
     * from the ValueSeries. The snap points are turned into behaviour states, and the mapping both
     * ways is stored on the ValueSeries for the callbacks registered at the end.
     */
    public static void showBottomSheet(ValueSeries target, Activity activity) {
        ContextWrapper ctx = wrapForTheme(activity);
        final SheetDialog dialog = new SheetDialog(ctx, target);

        boolean large = target.large;
        final View content = target.stack;
        double[] snaps = target.values;
        target.dialog = dialog;

        // An inverted sheet can be closed neither by back nor by an outside touch, and the same
        // flag is handed to the behaviour.
        boolean dialogDismissable = !target.undismissable;
        dialog.setCancelable(dialogDismissable);
        dialog.setCanceledOnTouchOutside(dialogDismissable);
        dialog.setDismissWithAnimation(true);

        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) androidx.core.view.WindowCompat.setDecorFitsSystemWindows(dialogWindow, false);

        // Use root height as base, falling back to the display height
        int rootH = HostBridge.getRoot().getHeight();
        // The root reports height 0 before its first layout, so the display height is used
        // instead; safeInsets.top is then subtracted. For example, a root of 2000 with top of 80
        // gives 1920, and the result is clamped to at least 1.
        if (rootH <= 0) rootH = activity.getResources().getDisplayMetrics().heightPixels;
        int screenH = rootH - HostBridge.safeInsets.top;
        if (screenH < 1) screenH = 1;

        // Snap points with their original index, sorted; at most 3 kept
        List points = CollectionsKt.sortedWith(ArraysKt.withIndex(snaps), new SnapComparator(0));
        // With more than three snap points only the first, the middle (size / 2) and the last
        // entry are kept: 5 entries keep positions 0, 2 and 4, and 4 entries keep 0, 2 and 3.
        if (points.size() > 3) {
            IndexedValue[] picked = new IndexedValue[3];
            if (points.isEmpty()) {
                throw new NoSuchElementException("List is empty.");
            }
            picked[0] = (IndexedValue) points.get(0);
            picked[1] = (IndexedValue) points.get(points.size() / 2);
            picked[2] = (IndexedValue) CollectionsKt.last(points);
            points = ArraysKt.asList(picked);
        }

        BottomSheetBehavior behavior = dialog.getBehavior();

        behavior.setHideable(dialogDismissable);

        // Build state→snap index mapping and snap index→state array
        final HashMap stateToIndex = new HashMap<>();
        // idxToState has one slot per original snap value, even when more than three were passed.
        final int[] idxToState = new int[snaps.length];

        int sheetHeight;
        switch (points.size()) {
            case 1: {
                // In each entry value is a fraction of screenH and index is stored as the id for a
                // state. A single point sets the height directly, for example 0.5 of 1920 gives
                // 960, and every snap index maps to STATE_EXPANDED.
                int h = (int) (screenH * ((Number) ((IndexedValue) points.get(0)).getValue()).doubleValue());
                sheetHeight = h < 1 ? 1 : h;
                behavior.setFitToContents(true);
                behavior.setSkipCollapsed(true);
                stateToIndex.put(BottomSheetBehavior.STATE_EXPANDED, ((IndexedValue) points.get(0)).getIndex());
                Arrays.fill(idxToState, BottomSheetBehavior.STATE_EXPANDED);
                break;
            }
            case 2: {
                double base = screenH;
                // Two points: the height comes from the second entry and behavior.peekHeight gets the first.
                // With fractions 0.3 and 0.8 and screenH 1000, that is 800 and 300.
                int h = (int) (((Number) ((IndexedValue) points.get(1)).getValue()).doubleValue() * base);
                if (h < 1) h = 1;
                sheetHeight = h;
                behavior.setFitToContents(true);
                behavior.setSkipCollapsed(false);
                int collapsed = (int) (base * ((Number) ((IndexedValue) points.get(0)).getValue()).doubleValue());
                if (collapsed < 1) collapsed = 1;
                behavior.setPeekHeight(collapsed);
                stateToIndex.put(BottomSheetBehavior.STATE_COLLAPSED, ((IndexedValue) points.get(0)).getIndex());
                stateToIndex.put(BottomSheetBehavior.STATE_EXPANDED, ((IndexedValue) points.get(1)).getIndex());
                // Each original snap value goes to the nearer of the two kept fractions, and a tie
                // goes to STATE_COLLAPSED. With 0.3 and 0.8 kept, 0.5 is 0.2 from 0.3 and 0.3 from
                // 0.8, so it maps to STATE_COLLAPSED.
                for (int i = 0; i < snaps.length; i++)
                    idxToState[i] = Math.abs(snaps[i] - ((Number) ((IndexedValue) points.get(0)).getValue()).doubleValue())
                            <= Math.abs(snaps[i] - ((Number) ((IndexedValue) points.get(1)).getValue()).doubleValue()) ? BottomSheetBehavior.STATE_COLLAPSED : BottomSheetBehavior.STATE_EXPANDED;
                break;
            }
            default: {
                behavior.setFitToContents(false);
                behavior.setSkipCollapsed(false);

                double base = screenH;
                // Three points: the expanded offset is the third fraction's complement of screenH.
                // With 0.25, 0.5 and 0.9 and a screenH of 1000, that is 100; the half-expanded
                // ratio is 0.5 and the peek height 250.
                int expandedOffset = (int) ((1.0 - ((Number) ((IndexedValue) points.get(2)).getValue()).doubleValue()) * base);
                if (expandedOffset < 0) expandedOffset = 0;
                behavior.setExpandedOffset(expandedOffset);
                float halfRatio = (float) ((Number) ((IndexedValue) points.get(1)).getValue()).doubleValue();
                // The ratio is kept inside 0.01 to 0.99, so for example 1.0 is passed as 0.99.
                if (halfRatio < 0.01f) halfRatio = 0.01f;
                if (halfRatio > 0.99f) halfRatio = 0.99f;
                behavior.setHalfExpandedRatio(halfRatio);
                int peekHeight = (int) (base * ((Number) ((IndexedValue) points.get(0)).getValue()).doubleValue());
                if (peekHeight < 1) peekHeight = 1;
                behavior.setPeekHeight(peekHeight);
                stateToIndex.put(BottomSheetBehavior.STATE_COLLAPSED, ((IndexedValue) points.get(0)).getIndex());
                stateToIndex.put(BottomSheetBehavior.STATE_HALF_EXPANDED, ((IndexedValue) points.get(1)).getIndex());
                stateToIndex.put(BottomSheetBehavior.STATE_EXPANDED, ((IndexedValue) points.get(2)).getIndex());
                // Nearest of three, where earlier entries win ties because the checks use a strict
                // less-than. With 0.25, 0.5 and 0.9 kept, 0.6 is 0.35, 0.1 and 0.3 away, so it
                // maps to STATE_HALF_EXPANDED.
                for (int i = 0; i < snaps.length; i++) {
                    int tA = BottomSheetBehavior.STATE_COLLAPSED, tB = BottomSheetBehavior.STATE_HALF_EXPANDED, tC = BottomSheetBehavior.STATE_EXPANDED;
                    double snap = snaps[i];
                    double dA = Math.abs(snap - ((Number) ((IndexedValue) points.get(0)).getValue()).doubleValue());
                    double dB = Math.abs(snap - ((Number) ((IndexedValue) points.get(1)).getValue()).doubleValue());
                    double dC = Math.abs(snap - ((Number) ((IndexedValue) points.get(2)).getValue()).doubleValue());
                    int nearest = tA; double nearestDist = dA;
                    if (dB < nearestDist) { nearest = tB; nearestDist = dB; }
                    if (dC < nearestDist) { nearest = tC; }
                    idxToState[i] = nearest;
                }
                // With three points the sheet height is not fixed in pixels.
                sheetHeight = ViewGroup.LayoutParams.MATCH_PARENT;
                break;
            }
        }
        // These two maps are written before show, so the callbacks registered below always see
        // them.
        target.stateToIndex = stateToIndex;
        target.indexToState = idxToState;

        android.view.ViewParent contentParent = content.getParent();
        android.view.ViewGroup oldParent = contentParent instanceof android.view.ViewGroup ? (android.view.ViewGroup) contentParent : null;
        // Content is detached from any earlier parent, such as a previous sheet, because a view
        // can have only one parent.
        if (oldParent != null) oldParent.removeView(content);

        // Container LinearLayout: handle + content
        LinearLayout container = new LinearLayout(ctx);
        container.setOrientation(LinearLayout.VERTICAL);

        // Drag handle
        if (!large) {
            // The drag handle is added only when large is false; when it is true, the outline
            // clipping below is used on SDK 33 and up.
            com.google.android.material.bottomsheet.BottomSheetDragHandleView handle = new com.google.android.material.bottomsheet.BottomSheetDragHandleView(ctx);
            LinearLayout.LayoutParams handleLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            handleLp.gravity = Gravity.CENTER_HORIZONTAL;
            container.addView(handle, handleLp);
        }

        // Zero height with weight 1 lets the content fill whatever space the handle leaves.
        LinearLayout.LayoutParams contentLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        container.addView(content, contentLp);

        dialog.setContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, sheetHeight));

        // design_bottom_sheet is the library's sheet frame; its height is forced to sheetHeight so the
        // sheet matches the computed size.
        FrameLayout bottomSheet = (FrameLayout) dialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            // Sheet height follows the computed height
            android.view.ViewGroup.LayoutParams lp = bottomSheet.getLayoutParams();
            lp.height = sheetHeight;
            bottomSheet.setLayoutParams(lp);

            // Clip content to the background outline
            if (large && Build.VERSION.SDK_INT >= 33) {
                bottomSheet.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
                bottomSheet.setClipToOutline(true);
            }
        }

        // This runs after setContentView and after dialog is set, because it looks up the sheet
        // frame through target.dialog.
        applySheetBackground(target);
        // Window insets listener on the decor view
        android.view.Window win = dialog.getWindow();
        if (win != null) {
            android.view.View decorView = win.getDecorView();
            if (decorView != null) {
                androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(decorView,
                    new ListenerAdapter(target));
            }
        }

        // Bottom sheet state callback
        SheetStateCallback stateCallback = new SheetStateCallback(0, target);
        // addBottomSheetCallback skips a callback that is already registered, so repeated
        // registration never adds the same callback twice.
        behavior.addBottomSheetCallback(stateCallback);

        // Register the dialog callback
        DialogCallback backCallback = new DialogCallback(target, dialog);
        dialog.getOnBackPressedDispatcher().addCallback(dialog, backCallback);

        dialog.setOnShowListener(new BottomSheetShowListener(behavior, target, container));

        dialog.setOnDismissListener(new DismissListener(target));

        // show is the last step, so the show listener runs with states, background and listeners
        // already in place.
        dialog.show();
    }

    /**
     * Wraps the tracker's content in a vertical layout with an optional toolbar on top; a null
     * title means no toolbar, and withBack matters only when a toolbar exists. Nothing is
     * registered in stacks here, so the caller adds holder.container to a stack and records the id.
     */
    public static SheetHolder createPage(PopupLayoutTracker target, String title, boolean withBack) {
        // Remove content from old parent (e.g. sheet container, stack)
        android.view.ViewParent currentParent = target.getAnchorView().getParent();
        android.view.ViewGroup oldParent = currentParent instanceof android.view.ViewGroup ? (android.view.ViewGroup) currentParent : null;
        if (oldParent != null) oldParent.removeView(target.getAnchorView());

        LinearLayout container = new LinearLayout(target.context);
        container.setOrientation(LinearLayout.VERTICAL);

        MinHeightToolbar bar = title == null ? null : createToolbar(target, title);
        if (bar != null) {
            if (withBack) setNavigationAction(bar, new CountingTask(target, 0));
            container.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        container.addView(target.getAnchorView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        // The content view keeps one LayoutChangeHandler however often a page is created for it.
        target.getAnchorView().removeOnLayoutChangeListener(target.layoutListener);
        target.getAnchorView().addOnLayoutChangeListener(target.layoutListener);

        return new SheetHolder(target, bar, container);
    }

    /**
     * Only pages above the root are popped, along with every page over them. A root page, an
     * unknown id or a page missing from its stack's list (index -1) leaves the stack untouched.
     */
    public static void popPage(PopupLayoutTracker target, boolean animate) {
        Long key = target.sessionId;
        PageStack stack = stacks.get(key);
        if (stack == null) return;
        int pageIndex = -1;
        for (int i = 0; i < stack.getPages().size(); i++) {
            if (stack.getPages().get(i).sheetContent == target) { pageIndex = i; break; }
        }
        if (pageIndex > 0) popPagesFrom(stack, pageIndex, animate);
    }

    /**
     * Stores the menu and rebuilds the toolbar items of the page's holder. Nothing is rebuilt when
     * the page is not in a stack, is not found there or has no toolbar, but the menu stays in
     * pageMenus either way.
     */
    public static void setPageMenu(final PopupLayoutTracker target, Snapshot menu) {
        final Long pageKey = target.sessionId;
        pageMenus.put(pageKey, menu);
        PageStack stack = stacks.get(pageKey);
        if (stack == null) return;
        ArrayList<SheetHolder> pages = stack.getPages();
        if (pages == null) return;
        SheetHolder holder = null;
        for (SheetHolder page : pages) {
            if (page.sheetContent == target) { holder = page; break; }
        }
        if (holder == null) return;
        MinHeightToolbar bar = holder.toolbar;
        if (bar == null) return;
        bar.getMenu().clear();
        Iterator iterator = menu.titles.iterator();
        int i = 0;
        while (iterator.hasNext()) {
            String title = (String) iterator.next();
            // A title's position is used as both the item id and its order; icons must have an
            // entry at every title position, because icons.get(i) is read for each one.
            MenuItem item = bar.getMenu().add(android.view.Menu.NONE, i, i, title);
            // Icons arrive as base64 image bytes; empty means no icon
            byte[] iconBytes = Base64.decode((String) menu.icons.get(i), Base64.DEFAULT);
            // Bytes that BitmapFactory cannot decode give null, and the item is then left without an icon.
            if (iconBytes.length != 0) {
                Bitmap bmp = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
                if (bmp != null) {
                    item.setIcon(new BitmapDrawable(target.context.getResources(), bmp));
                }
            }
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            i++;
        }
        // One listener built from the whole menu handles every item, so the click handler receives
        // the position-based ids set above.
        bar.setOnMenuItemClickListener(new ListenerAdapter(menu));
    }

    /**
     * An id already in stacks only brings its container forward; an unknown id gets a new stack
     * with this page, without a toolbar, as its root.
     */
    public static void openStack(PopupLayoutTracker target) {
        long key = target.sessionId;
        PageStack stack = stacks.get(key);
        if (stack != null) {
            StackTabs tabGroup = stack.getTabs();
            if (tabGroup != null) {
                // A stack inside a tab group is shown by selecting its tab index and bringing the
                // whole tab group forward, never the bare stack.
                tabGroup.selectTab(tabGroup.getStacks().indexOf(stack));
                showContainer(tabGroup);
            } else {
                showContainer(stack);
            }
        } else {
            PageStack newStack = new PageStack(target.context);
            SheetHolder page = createPage(target, null, false);
            newStack.getPages().add(page);
            newStack.addView(page.container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            stacks.put(key, newStack);
            showContainer(newStack);
        }
    }

    /**
     * Does nothing while the sheet has no dialog or the dialog has no sheet frame.
     */
    public static void applySheetBackground(ValueSeries target) {
        SheetDialog dialog = target.dialog;
        if (dialog == null) return;
        FrameLayout bottomSheet = (FrameLayout) dialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet == null) return;

        // Reuse the sheet's shape drawable if it already has one
        Drawable bg = bottomSheet.getBackground();
        // An existing MaterialShapeDrawable background is edited in place so its theme styling is
        // kept; a new one is installed only when the frame had none.
        MaterialShapeDrawable existing = bg instanceof MaterialShapeDrawable ? (MaterialShapeDrawable) bg : null;
        MaterialShapeDrawable shapeDrawable = existing;
        if (shapeDrawable == null) {
            shapeDrawable = new MaterialShapeDrawable();
        }

        // Apply corner radius if set
        double cornerRadius = target.cornerRadius;
        if (cornerRadius > 0) {
            // cornerRadius is scaled by display density, so 16 at density 2.75 gives 44 px; only
            // topLeftSize and topRightSize get that radius and the other two sizes stay zero. A cornerRadius of 0
            // or less leaves the shape as it was.
            float radiusPx = (float) (cornerRadius * HostBridge.getDisplayDensity());
            RoundedCornerTreatment bottomRightCorner = new RoundedCornerTreatment();
            RoundedCornerTreatment bottomLeftCorner = new RoundedCornerTreatment();
            AbsoluteCornerSize bottomRightSize = new AbsoluteCornerSize(0.0F);
            AbsoluteCornerSize bottomLeftSize = new AbsoluteCornerSize(0.0F);
            EdgeTreatment topEdge = new EdgeTreatment();
            EdgeTreatment rightEdge = new EdgeTreatment();
            EdgeTreatment bottomEdge = new EdgeTreatment();
            EdgeTreatment leftEdge = new EdgeTreatment();
            RoundedCornerTreatment topLeftCorner = new RoundedCornerTreatment();
            AbsoluteCornerSize topLeftSize = new AbsoluteCornerSize(radiusPx);
            RoundedCornerTreatment topRightCorner = new RoundedCornerTreatment();
            AbsoluteCornerSize topRightSize = new AbsoluteCornerSize(radiusPx);
            ShapeAppearanceModel.Builder shapeModel = ShapeAppearanceModel.builder();
            shapeModel.setTopLeftCorner(topLeftCorner);
            shapeModel.setTopRightCorner(topRightCorner);
            shapeModel.setBottomRightCorner(bottomRightCorner);
            shapeModel.setBottomLeftCorner(bottomLeftCorner);
            shapeModel.setTopLeftCornerSize(topLeftSize);
            shapeModel.setTopRightCornerSize(topRightSize);
            shapeModel.setBottomRightCornerSize(bottomRightSize);
            shapeModel.setBottomLeftCornerSize(bottomLeftSize);
            shapeModel.setTopEdge(topEdge);
            shapeModel.setRightEdge(rightEdge);
            shapeModel.setBottomEdge(bottomEdge);
            shapeModel.setLeftEdge(leftEdge);
            shapeDrawable.setShapeAppearanceModel(shapeModel.build());
        }

        // Apply explicit background color if set; 0 = keep theme default
        int color = target.page.backgroundColor;
        if (color != 0) shapeDrawable.setFillColor(ColorStateList.valueOf(color));

        // Only a drawable created here needs installing; an edited existing one is already the
        // frame's background.
        if (existing == null) {
            bottomSheet.setBackground(shapeDrawable);
        }
    }

    /**
     * Colors only the tab bar of a tab group; pages in plain stacks are colored when their toolbar
     * is built, and a color of 0 leaves the bar unchanged.
     */
    public static void applyBarColor(PopupLayoutTracker target) {
        if (target.backgroundColor == 0) return;
        Long key = target.sessionId;
        PageStack stack = stacks.get(key);
        if (stack == null) return;
        StackTabs tabGroup = stack.getTabs();
        if (tabGroup == null) return;
        View tabBar = tabGroup.getBar();
        if (tabBar != null) tabBar.setBackgroundColor(target.backgroundColor);
    }

    public static MinHeightToolbar createToolbar(PopupLayoutTracker target, String title) {
        MinHeightToolbar bar = new MinHeightToolbar(wrapForTheme(target.context), null);
        bar.setTitle(title);
        int color = target.backgroundColor;
        // A tracker color of 0 falls back to the theme's colorBackground, so a toolbar always gets
        // an opaque color.
        if (color == 0) color = HostBridge.resolveThemeColor(android.R.attr.colorBackground);
        bar.setBackgroundColor(color);
        return bar;
    }

    /**
     * Removes the page at index and every page above it, shows the page below, updates the tab bar
     * and sends a remove message for each removed page. Only the topmost removed page can animate.
     */
    public static void popPagesFrom(PageStack stack, int index, boolean animate) {
        List<SheetHolder> tail = stack.getPages().subList(index, stack.getPages().size());
        // The tail is copied before the clear because subList is a view: clearing it removes those
        // entries from the backing list.
        List removedPages = CollectionsKt.toList(tail);
        stack.getPages().subList(index, stack.getPages().size()).clear();

        // Reveal exposed page
        SheetHolder exposed = (SheetHolder) CollectionsKt.lastOrNull(stack.getPages());
        // The exposed page can be null; when it is not, it is made visible at zero offset before
        // any slide starts.
        if (exposed != null) {
            exposed.container.setVisibility(View.VISIBLE);
            exposed.container.setTranslationX(0);
        }

        // Restore exposed page bar color
        if (exposed != null) applyBarColor(exposed.sheetContent);

        // Update tab bar visibility after page exposed
        StackTabs tabGroup = stack.getTabs();
        if (tabGroup != null) updateTabBarVisibility(tabGroup);

        for (int i = 0; i < removedPages.size(); i++) {
            SheetHolder page = (SheetHolder) removedPages.get(i);
            View pageView = page.container;
            long key = page.sheetContent.sessionId;

            // Each removed id leaves stacks at once, even when its view is still animating out.
            stacks.remove(key);

            // Animate the last removed page
            boolean isLastRemoved = i == removedPages.size() - 1;
            // Animation needs a measured stack (width above 0). For a width of 1080, the exposed
            // page starts at -270 and slides to 0 while the removed page slides 1080 to the right,
            // both over 220 ms.
            if (animate && isLastRemoved && stack.getWidth() > 0) {
                if (exposed != null) exposed.container.setTranslationX(-stack.getWidth() * 0.25f);
                if (exposed != null) {
                    ViewPropertyAnimator anim = exposed.container.animate();
                    if (anim != null) {
                        anim = anim.translationX(0);
                        if (anim != null) {
                            anim = anim.setDuration(220);
                            if (anim != null) anim.start();
                        }
                    }
                }
                pageView.animate()
                    .translationX(stack.getWidth())
                    .setDuration(220)
                    .withEndAction(new HostTask(stack, page, 4))
                    .start();
            } else {
                // Without animation, and for every removed page other than the last, the view
                // leaves the stack immediately.
                stack.removeView(pageView);
            }

            // The remove message is sent for every popped page without waiting for its animation
            // to finish.
            BinaryMessageWriter writer = new BinaryMessageWriter();
            writer.writeOpcode(22); // remove
            writer.writeLong(key);
            MessageDispatcher.dispatch(Looper.myLooper(), writer.toBytes());
        }

        HostBridge.updateBackCallback();
    }

    /// Hide the tab bar when a page of the selected tab hides it or has a set flag
    /// in its page state; show it otherwise.
    public static void updateTabBarVisibility(StackTabs tabGroup) {
        // The selected stack can be null, and then the bar is shown.
        PageStack current = CollectionsKt.getOrNull(tabGroup.getStacks(), tabGroup.getSelected());
        int vis = View.VISIBLE;
        ArrayList<SheetHolder> pages = current == null ? null : current.getPages();
        if (pages != null && !pages.isEmpty()) {
            for (SheetHolder page : pages) {
                // A page with hidesTabBar set hides the bar at once; otherwise a page hides it
                // only when its page state has at least one true entry in hiddenTabs.
                if (!page.hidesTabBar) {
                    Long key = page.sheetContent.sessionId;
                    TabGroup state = pageStates.get(key);
                    if (state == null) continue;
                    boolean[] hidden = state.hiddenTabs;
                    if (hidden == null) continue;
                    boolean any = false;
                    for (boolean h : hidden) {
                        if (h) { any = true; break; }
                    }
                    if (!any) continue;
                }
                vis = View.GONE;
                break;
            }
        }
        // Padding is refreshed only when the visibility actually changes, sparing a full refresh
        // on each pop that keeps the same bar state.
        if (tabGroup.getBar().getVisibility() != vis) {
            tabGroup.getBar().setVisibility(vis);
            refreshContentPadding();
        }
    }
}

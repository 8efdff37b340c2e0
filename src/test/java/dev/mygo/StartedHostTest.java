package dev.mygo;

import android.app.Application;
import androidx.core.content.FileProvider;
import app.bridge.HostBridge;
import app.bridge.PageStackManager;
import app.bridge.RequestRegistry;
import app.bridge.WebViewHost;
import java.util.Map;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The program as each test finds it: the process-wide state of a new process (its one-time start
 * done) and an empty stand-in, then MyGoActivity created, started and resumed as Android does,
 * which builds the app, its context and the root. What the start sent is dropped.
 */
public abstract class StartedHostTest {
    protected ActivityController<MyGoActivity> controller;
    protected MyGoActivity activity;
    protected Application app;

    @Before
    public void startHost() {
        resetProcess();
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(MyGoActivity.class).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
        NativeStandIn.messages.clear();
    }

    /** The activity goes, so that no window is there. */
    protected void noWindow() {
        controller.pause().stop().destroy();
        NativeStandIn.messages.clear();
    }

    /** A new activity, as Android starts one after the last went; what its start sent is dropped. */
    protected static MyGoActivity newActivity() {
        MyGoActivity started = Robolectric.buildActivity(MyGoActivity.class).setup().get();
        NativeStandIn.messages.clear();
        return started;
    }

    /** The state of a new process whose one-time start is done: no app, views, pages or requests. */
    public static void resetProcess() {
        NativeStandIn.reset();
        HostBridge.app = null;
        HostBridge.INSTANCE.setInitialized(true);
        HostBridge.viewsById.clear();
        PageStackManager.stacks.clear();
        PageStackManager.stackTabs.clear();
        PageStackManager.openSheets.clear();
        PageStackManager.sheetsById.clear();
        PageStackManager.sheetsByStack.clear();
        PageStackManager.pageStates.clear();
        PageStackManager.pageMenus.clear();
        RequestRegistry.pendingRequests.clear();
        WebViewHost.fileCallback = null;
        WebViewHost.permissionRequest = null;
        // FileProvider keeps the roots of the first test's data folder; each test has its own.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }
}

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.Injected;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.app.util.MIDletThread;
import org.microemu.app.util.MIDletTimer;
import org.microemu.app.util.MIDletTimerTask;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.ui.AlertUI;
import org.microemu.device.ui.CanvasUI;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.ui.FormUI;
import org.microemu.device.ui.ListUI;
import org.microemu.device.ui.TextBoxUI;
import org.microemu.device.ui.UIFactory;
import org.microemu.util.MemoryRecordStoreManager;
import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * JUnit 4 runner that runs MIDlet tests headlessly inside MicroEmulator, the way
 * {@code org.microemu.app.Headless} runs a MIDlet ({@code --rms memory --resizableDevice 128 128},
 * properties from src/main/jad/*.jad), with these differences, which make a test deterministic:
 * <ul>
 * <li>Every test method gets its own MicroEmulator {@link MIDletClassLoader} over the class-path
 * directories (target/classes, target/test-classes): the game and the test class are loaded and
 * instrumented by it (resource calls, System.out, threads), so each test starts with fresh game
 * statics. It also gets a fresh in-memory RecordStore and a fresh clock. Use {@code @Before};
 * {@code @BeforeClass} runs on a copy of the class outside the emulator.</li>
 * <li>{@code System.currentTimeMillis()} in those classes reads a virtual clock that starts at
 * {@link #EPOCH} and only moves by {@link #advance(long)}.</li>
 * <li>No event thread: events the MIDlet posts (setCurrent, callSerially, ...) run on the test
 * thread in {@link #pumpEvents()}; repaint requests are dropped (the test paints itself). A thread
 * the MIDlet starts from the test thread starts at the next pumpEvents(), which then waits until it
 * calls {@code serviceRepaints()}: it stays parked there until the test ends, when the MIDlet is
 * destroyed (destroyApp) and the thread released and joined.</li>
 * </ul>
 * Test classes loaded this way must not use lambdas or method references: the emulator's
 * instrumentation (ASM 3) cannot read invokedynamic.
 */
public class MidletRunner extends BlockJUnit4ClassRunner {
    /** Virtual time at the start of every test (2010-01-01 UTC). */
    public static final long EPOCH = 1262304000000L;

    /**
     * Created on the first test and kept for the JVM; each test only swaps in its own record
     * store.
     */
    private static Emulator emulator;
    /**
     * Volatile because MIDlet threads read it through startThread, park and the Dispatcher
     * constructor; null outside a test.
     */
    private static volatile Session session;
    /**
     * Volatile because MIDlet threads read it through the redirected System.currentTimeMillis().
     */
    private static volatile long now = EPOCH;

    /**
     * True for the runner built over the reloaded test class, whose methodBlock runs the test the
     * plain JUnit way.
     */
    private final boolean inner;

    public MidletRunner(Class<?> testClass) throws InitializationError {
        this(testClass, false);
    }

    private MidletRunner(Class<?> testClass, boolean inner) throws InitializationError {
        super(testClass);
        this.inner = inner;
    }

    @Override
    protected Statement methodBlock(final FrameworkMethod method) {
        // Already inside an open session: befores, the test and afters run on the freshly loaded
        // class.
        if (inner) {
            return super.methodBlock(method);
        }
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                // The session must be open before the class loads, so its statics, resources and
                // displays bind to this session.
                Session s = open();
                try {
                    // A new Class with fresh statics; the method handed in belongs to the outer
                    // copy, so it is looked up again by name (JUnit test methods take no
                    // parameters).
                    Class<?> fresh = s.loader.loadClass(getTestClass().getName());
                    FrameworkMethod m = new FrameworkMethod(fresh.getMethod(method.getName()));
                    // This constructor validates the fresh class and throws InitializationError if
                    // it is not a valid test class.
                    new MidletRunner(fresh, true).methodBlock(m).evaluate();
                } finally {
                    // Runs even when the test fails, so MIDlets are destroyed and parked threads
                    // released before the next test opens a session.
                    s.close();
                }
            }
        };
    }

    // ---------------------------------------------------------------- API for tests and harness

    /** The virtual time that the test's and the MIDlet's System.currentTimeMillis() return. */
    public static long currentTimeMillis() {
        return now;
    }

    /** Moves the virtual clock forward. */
    public static void advance(long ms) {
        // Nothing rejects a negative ms, which moves the clock backwards.
        now += ms;
    }

    /**
     * Creates and starts a MIDlet as the emulator does (a new MIDletContext on this thread, the
     * constructor, MIDletAccess.startApp), then pumps events (see {@link #pumpEvents()}).
     */
    public static <T extends MIDlet> T startMidlet(Class<T> type) {
        Session s = current();
        // Makes this thread the owner: its Thread.start calls are deferred to pumpEvents, and
        // park() lets it through.
        s.owner = Thread.currentThread();
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        T midlet;
        try {
            midlet = type.getDeclaredConstructor().newInstance();
            // Recorded before startApp, so close() destroys the MIDlet even when startApp throws.
            s.midlets.add(midlet);
            MIDletBridge.getMIDletAccess(midlet).startApp();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("cannot start " + type.getName(), e);
        }
        // Runs what startApp posted (setCurrent and so on) before the test sees the MIDlet.
        pumpEvents();
        return midlet;
    }

    /**
     * Runs, on this thread, the display events posted so far (setCurrent's show/hide notify,
     * callSerially...). Threads that the test thread started (Thread.start in MIDlet code is
     * redirected to {@link #startThread(Thread)}) start only now, after the events posted before
     * them, and this waits until each of them is parked in serviceRepaints or has ended.
     */
    public static void pumpEvents() {
        Session s = current();
        while (true) {
            EventDispatcher.Event event;
            List<Thread> start = null;
            // Same lock that Dispatcher.put and startThread take, so no event or thread is lost
            // between the check and the drain.
            synchronized (s) {
                event = nextEvent(s);
                // Threads start only once every queued event has run, including events posted
                // after the thread.
                if (event == null && !s.pending.isEmpty()) {
                    start = new ArrayList<Thread>(s.pending);
                    s.pending.clear();
                }
            }
            if (event != null) {
                // Runs outside the lock so MIDlet threads calling put or park are not held up by
                // it.
                event.run();
            } else if (start != null) {
                for (Thread t : start) {
                    t.start();
                }
                // Events that the new threads post meanwhile are run by awaitParked; the loop then
                // drains again.
                awaitParked(s);
            } else {
                // Returns only when no event is queued and no thread is waiting to start.
                return;
            }
        }
    }

    /** Replaces Thread.start() in MIDlet code: the test thread's threads wait for pumpEvents(). */
    public static void startThread(Thread thread) {
        Session s = session;
        // Threads started outside a session, or by any thread but the test thread (MIDlet threads
        // included), start at once.
        if (s == null || Thread.currentThread() != s.owner) {
            thread.start();
            return;
        }
        synchronized (s) {
            // Starts only at the next pumpEvents(); if the test never pumps, it never starts.
            s.pending.add(thread);
        }
    }

    /** Runs events until every live MIDlet thread is parked in serviceRepaints (10 s at most). */
    private static void awaitParked(Session s) {
        // Real time, not the virtual clock: 10,000,000,000 ns is 10 s.
        long deadline = System.nanoTime() + 10000000000L;
        while (true) {
            List<Thread> running = new ArrayList<Thread>();
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // Only MIDletThreads count, and not those alive when the session opened.
                if (t instanceof MIDletThread && t.isAlive() && !s.before.contains(t)) {
                    // parked is filled by other threads inside park(), so it is read under the
                    // session lock.
                    synchronized (s) {
                        if (!s.parked.contains(t)) {
                            running.add(t);
                        }
                    }
                }
            }
            if (running.isEmpty()) {
                return;
            }
            // Checked only after a scan still finds running threads, so a test that parks in time
            // never fails here.
            if (System.nanoTime() > deadline) {
                throw new IllegalStateException("MIDlet threads " + running
                        + " never called serviceRepaints(), so they would run concurrently with the test");
            }
            // Events the threads post are run here rather than left queued until they park.
            EventDispatcher.Event event;
            synchronized (s) {
                event = nextEvent(s);
            }
            if (event != null) {
                event.run();
                continue;
            }
            try {
                // Polls every 1 ms.
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Caller holds the session lock. Dispatchers are tried in creation order; within one, the
     * oldest event comes first.
     */
    private static EventDispatcher.Event nextEvent(Session s) {
        for (Dispatcher d : s.dispatchers) {
            if (!d.queue.isEmpty()) {
                return d.queue.remove(0);
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- per-test session

    private static Session current() {
        Session s = session;
        if (s == null) {
            throw new IllegalStateException("not inside a test run by MidletRunner");
        }
        return s;
    }

    private static Session open() throws IOException {
        Emulator e = emulator();
        Session s = new Session();
        // A fresh in-memory RecordStore per test, set on the shared emulator.
        MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
        e.setRecordStoreManager(rms);
        rms.init(e);
        now = EPOCH;
        // Threads from earlier tests that never ended are recorded so awaitParked ignores them.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof MIDletThread) {
                s.before.add(t);
            }
        }
        s.loader = new Loader(MidletRunner.class.getClassLoader());
        // Static: resources the MIDlet loads resolve through this test's loader.
        MIDletResourceLoader.classLoader = s.loader;
        // Published last, once the loader is in place.
        session = s;
        return s;
    }

    private static final class Session {
        Loader loader;
        /**
         * The test thread, set by startMidlet; null until then.
         */
        Thread owner;
        boolean closed;
        final List<MIDlet> midlets = new ArrayList<MIDlet>();
        /**
         * Threads deferred by startThread. This list, midlets, dispatchers and parked are guarded
         * by the session's lock.
         */
        final List<Thread> pending = new ArrayList<Thread>();
        final List<Dispatcher> dispatchers = new ArrayList<Dispatcher>();
        final Set<Thread> parked = new HashSet<Thread>();
        /**
         * Filled only by open() on the test thread.
         */
        final Set<Thread> before = new HashSet<Thread>();

        /** Parks MIDlet threads in serviceRepaints until the test ends; the test thread passes. */
        void park() {
            Thread me = Thread.currentThread();
            // The test thread's serviceRepaints returns at once without painting.
            if (me == owner) {
                return;
            }
            synchronized (this) {
                // Added before waiting, under the lock, so awaitParked sees the thread as parked.
                parked.add(me);
                // Loops to absorb spurious wakeups; the thread leaves only once close() sets
                // closed.
                while (!closed) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // Interruption ends the wait early; the thread stays in parked.
                        return;
                    }
                }
            }
        }

        /** Destroys the MIDlets as the emulator does, releases the parked threads and joins them. */
        void close() throws Exception {
            try {
                for (MIDlet m : midlets) {
                    MIDletContext context = MIDletBridge.getMIDletContext(m);
                    // MIDlets with no context or no access are skipped.
                    if (context != null && context.getMIDletAccess() != null) {
                        context.getMIDletAccess().destroyApp(true);
                    }
                }
            } finally {
                // Threads are released even when a destroyApp throws.
                List<Thread> threads;
                synchronized (this) {
                    closed = true;
                    notifyAll();
                    // Copied under the lock and joined outside it, so released threads can take
                    // the lock to leave park().
                    threads = new ArrayList<Thread>(parked);
                }
                for (Thread t : threads) {
                    // At most 5 s per thread. One still running after that is left running, and
                    // threads that never parked are not joined.
                    t.join(5000);
                }
                MIDletBridge.setThreadMIDletContext(null);
                MIDletBridge.setCurrentMIDlet(null);
                // From here on, startThread starts threads directly and current() throws.
                session = null;
            }
        }
    }

    /** MicroEmulator's event dispatcher without its thread: events wait for pumpEvents(). */
    static final class Dispatcher extends EventDispatcher {
        final List<EventDispatcher.Event> queue = new ArrayList<EventDispatcher.Event>();
        /**
         * Bound to the session open when its display was created; null outside a test.
         */
        private final Session owner = session;

        /**
         * No dispatch loop: the queue is drained only by pumpEvents and awaitParked.
         */
        @Override
        public void run() {
        }

        @Override
        public void put(EventDispatcher.Event event) {
            // Outside a session every event is dropped, not only paint events.
            if (owner == null || event instanceof EventDispatcher.PaintEvent) {
                return; // the test paints frames itself
            }
            synchronized (owner) {
                queue.add(event);
            }
        }

        @Override
        public void serviceRepaints() {
            if (owner != null) {
                owner.park();
            }
        }
    }

    // ---------------------------------------------------------------- emulator (once per JVM)

    private static synchronized Emulator emulator() throws IOException {
        if (emulator == null) {
            // An explicit java.awt.headless setting is kept.
            if (System.getProperty("java.awt.headless") == null) {
                System.setProperty("java.awt.headless", "true");
            }
            emulator = new Emulator(new Context());
            List<String> args = new ArrayList<String>(
                    Arrays.asList("--rms", "memory", "--resizableDevice", "128", "128"));
            // Device.class makes every display get a Dispatcher.
            emulator.initParams(args, new DeviceEntry("Default device", null,
                    DeviceImpl.DEFAULT_LOCATION, true, false), Device.class);
            emulator.readJad();
        }
        return emulator;
    }

    /** Common without the launcher: notifyDestroyed only ends the MIDlet's context. */
    static final class Emulator extends Common {
        Emulator(EmulatorContext context) {
            super(context);
        }

        @Override
        public void notifyDestroyed(MIDletContext context) {
        }

        void readJad() throws IOException {
            String path = null;
            // Relative to the working directory; a missing directory yields null and no JAD is
            // read. Of several JADs, the first in listFiles order is used, and that order is
            // unspecified.
            File[] jads = new File("src/main/jad").listFiles();
            for (int i = 0; jads != null && i < jads.length && path == null; i++) {
                if (jads[i].getName().endsWith(".jad")) {
                    path = jads[i].getPath();
                }
            }
            if (path != null) {
                InputStream in = new FileInputStream(path);
                try {
                    jad.read(in);
                } finally {
                    in.close();
                }
            }
        }
    }

    /** What org.microemu.app.Headless uses: no UI, J2SE images and fonts. */
    static final class Context implements EmulatorContext {
        private final DisplayComponent displayComponent = new NoUiDisplayComponent();
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() {
            return displayComponent;
        }

        public InputMethod getDeviceInputMethod() {
            return inputMethod;
        }

        public DeviceDisplay getDeviceDisplay() {
            return deviceDisplay;
        }

        public FontManager getDeviceFontManager() {
            return fontManager;
        }

        public InputStream getResourceAsStream(String name) {
            // Requires a current MIDlet; resources resolve against its class.
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
            return false;
        }
    }

    /** J2SEDevice whose displays get a {@link Dispatcher} instead of an event thread. */
    public static class Device extends J2SEDevice {
        private UIFactory ui;

        @Override
        public UIFactory getUIFactory() {
            // Built once per device; only the event dispatcher differs, the rest goes to the J2SE
            // factory.
            if (ui == null) {
                final UIFactory base = super.getUIFactory();
                ui = new UIFactory() {
                    public EventDispatcher createEventDispatcher(Display display) {
                        // Registered so pumpEvents drains it. A display created outside a session
                        // gets an unregistered dispatcher that drops every event.
                        Dispatcher d = new Dispatcher();
                        if (d.owner != null) {
                            synchronized (d.owner) {
                                d.owner.dispatchers.add(d);
                            }
                        }
                        return d;
                    }

                    public AlertUI createAlertUI(Alert alert) {
                        return base.createAlertUI(alert);
                    }

                    public CanvasUI createCanvasUI(Canvas canvas) {
                        return base.createCanvasUI(canvas);
                    }

                    public CommandUI createCommandUI(Command command) {
                        return base.createCommandUI(command);
                    }

                    public FormUI createFormUI(Form form) {
                        return base.createFormUI(form);
                    }

                    public ListUI createListUI(javax.microedition.lcdui.List list) {
                        return base.createListUI(list);
                    }

                    public TextBoxUI createTextBoxUI(TextBox textBox) {
                        return base.createTextBoxUI(textBox);
                    }
                };
            }
            return ui;
        }
    }

    // ---------------------------------------------------------------- class loading

    /**
     * The emulator's MIDlet class loader over the class-path directories. Everything else (JUnit,
     * MicroEmulator, this runner) comes from the parent. Class files get System.currentTimeMillis
     * redirected to the virtual clock before the emulator instruments them.
     */
    static final class Loader extends MIDletClassLoader {
        Loader(ClassLoader parent) throws IOException {
            super(parent);
            // Only directory roots come back from getResources(""); non-file URLs are skipped, so
            // jars stay with the parent.
            for (URL url : Collections.list(parent.getResources(""))) {
                if ("file".equals(url.getProtocol())) {
                    addURL(url);
                }
            }
            // as Common.createMIDletClassLoader does
            disableClassPreporcessing(Injected.class);
            disableClassPreporcessing(MIDletThread.class);
            disableClassPreporcessing(MIDletTimer.class);
            disableClassPreporcessing(MIDletTimerTask.class);
        }

        @Override
        public boolean classLoadByParent(String className) {
            // The runner and its nested classes (any name starting with MidletRunner) must come
            // from the parent: rewritten calls to MidletRunner must reach the one class that holds
            // session and now. Classes absent from the directories also go to the parent.
            return super.classLoadByParent(className) || className.startsWith("MidletRunner")
                    || findResource(getClassResourceName(className)) == null;
        }

        @Override
        public InputStream getResourceAsStream(String name) {
            InputStream in = super.getResourceAsStream(name);
            // Only class files are rewritten; other resources pass unchanged.
            if (in == null || !name.endsWith(".class")) {
                return in;
            }
            try {
                ClassReader reader = new ClassReader(in);
                // Flags 0 recompute no frames or max stack. Both rewrites keep the operand stack
                // the same: currentTimeMillis stays ()J, and start's receiver becomes
                // startThread's argument.
                ClassWriter writer = new ClassWriter(0);
                reader.accept(new ClassAdapter(writer) {
                    @Override
                    public MethodVisitor visitMethod(int access, String name, String desc,
                            String signature, String[] exceptions) {
                        return new MethodAdapter(super.visitMethod(access, name, desc, signature, exceptions)) {
                            @Override
                            public void visitMethodInsn(int opcode, String owner, String name, String desc) {
                                // Only static calls owned by java/lang/System, redirected to
                                // MidletRunner.currentTimeMillis with the same name and
                                // descriptor.
                                if (opcode == Opcodes.INVOKESTATIC && owner.equals("java/lang/System")
                                        && name.equals("currentTimeMillis")) {
                                    owner = "MidletRunner";
                                } else if (opcode == Opcodes.INVOKEVIRTUAL && owner.equals("java/lang/Thread")
                                        && name.equals("start") && desc.equals("()V")) {
                                    opcode = Opcodes.INVOKESTATIC;
                                    owner = "MidletRunner";
                                    name = "startThread";
                                    desc = "(Ljava/lang/Thread;)V";
                                }
                                super.visitMethodInsn(opcode, owner, name, desc);
                            }
                        };
                    }
                }, 0);
                return new ByteArrayInputStream(writer.toByteArray());
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + name, e);
            } catch (RuntimeException e) {
                // Any ASM failure is reported as an unreadable class file.
                throw new IllegalStateException(name + ": MicroEmulator's ASM 3 cannot read it"
                        + " (a lambda, method reference or other invokedynamic?)", e);
            } finally {
                try {
                    // The original stream is closed in every case, including on failure.
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}

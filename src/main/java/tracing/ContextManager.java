/*
 * Picks one process-wide context manager at class load and hands out scopes over the current
 * thread's trace context. It first tries a shim implementation loaded by class name and falls back
 * to DefaultContextManager when that class is absent.
 */
package tracing;

import ctx.ThreadLocalContextStorage;
import ctx.TraceContext;

import scope.ContextScope;

import util.Checksums;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ContextManager {
    public static final DefaultContextManager manager;
    public static final Logger LOGGER = Logger.getLogger(ContextManager.class.getName());

    static {
        DefaultContextManager loadedManager;
        ClassLoader classLoader = DefaultContextManager.class.getClassLoader();
        try {
            // Passing true to Class.forName initializes the class; only ClassNotFoundException is
            // caught, so any other exception thrown here escapes the static block.
            loadedManager = (DefaultContextManager) Checksums.createInstance(Class.forName("io.opentelemetry.opencensusshim.OpenTelemetryContextManager", true, classLoader), DefaultContextManager.class);
        } catch (ClassNotFoundException e) {
            LOGGER.log(Level.FINE, "Couldn't load full implementation for OpenTelemetry context manager, now loading original implementation.",
                    e);
            loadedManager = new DefaultContextManager();
        }
        manager = loadedManager;
    }

    public static ContextScope currentScope() {
        manager.getClass();
        Logger logger = TraceContext.LOGGER;
        TraceContext current = (TraceContext) ThreadLocalContextStorage.CURRENT.get();
        // With no context stored for this thread, the scope wraps TraceContext.DEFAULT.
        if (current == null) {
            current = TraceContext.DEFAULT;
        }
        return new ContextScope(current);
    }
}

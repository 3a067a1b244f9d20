/*
 * Holds a shared Recorder built with argument 1 when the class is initialized.
 */
package tracing;

import ctx.TraceContext;

import recording.Recorder;

import java.util.logging.Logger;

public abstract class ContextDefaults {
    public static final Recorder defaultRecorder;

    static {
        // reading the logger initializes TraceContext first
        Logger logger = TraceContext.LOGGER;
        defaultRecorder = new Recorder(1);
    }
}

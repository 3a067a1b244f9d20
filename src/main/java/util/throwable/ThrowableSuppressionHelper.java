package util.throwable;

import checks.ParameterChecks;

import platform.ThrowableSupport;

public class ThrowableSuppressionHelper extends ThrowableSupport
{
    @Override
    public final void addSuppressed(final Throwable cause, final Throwable exception)
    {
        ParameterChecks.requireParameter(cause, "cause");
        ParameterChecks.requireParameter(exception, "exception");

        // A null API level is treated as new enough to call Throwable.addSuppressed directly.
        final Integer currentApiLevel = ApiLevel.sdkInt;

        if(currentApiLevel != null && currentApiLevel < 19)
        {
            // Below API level 19 the base implementation is used instead.
            super.addSuppressed(cause, exception);

            return;
        }

        // We only get here if we can actually add the suppressed exception.
        cause.addSuppressed(exception);
    }
}

package app.insets;

import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.Window;

import androidx.lifecycle.r_2;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import loader.ResultLoader;

import signin.SignInCallbacks;

/**
 * One holder type serves three roles chosen by the constructor: 0 wraps a window's decor view, 1 a
 * URI, 2 sign-in callbacks; target is cast according to type.
 */
public final class WrappedCallback implements r_2
{
    /**
     * Captures the view's current padding as the base before installing the listener; calling it
     * after padding already includes insets would double them.
     */
    public void applyPaddingListener()
    {
        final View v = (View) this.target;

        if(this.insetsDisabled)
        {
            return;
        }

        final int[] paddings = {v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom()};
        v.setOnApplyWindowInsetsListener(new PaddingInsetsListener(this, paddings));
    }

    public final Object target;
    public boolean insetsDisabled;

    public WrappedCallback(final Window w)
    {
        this.type = 0;
        this.target = (w != null) ? w.getDecorView() : null;
        // Inset padding is applied only on API 35 and later and only when a decor view exists.
        this.insetsDisabled = (Build.VERSION.SDK_INT < 35 || this.target == null);
    }

    public WrappedCallback(final Uri uri, final boolean write, final boolean isFile)
    {
        this.type = 1;
        this.target = uri;
        this.insetsDisabled = write;
    }

    public WrappedCallback(final ResultLoader delegate, final SignInCallbacks service)
    {
        this.type = 2;
        this.target = service;
        this.insetsDisabled = false;
    }

    public final void newTimedTask(final String domain, final long apDelay)
    {
                new com.google.android.gms.internal.auth.r_2(this, domain, (Long)apDelay, 0);
    }

    public final com.google.android.gms.internal.auth.r_2 newBooleanTask(String domain, boolean apModified)
    {
        return new com.google.android.gms.internal.auth.r_2(this, domain, (Boolean)apModified, 1);
    }

    @Override
public final String toString()
{
    switch(type)
    {
    case 2:
        return ((SignInCallbacks)this.target).toString();
    default:
        return super.toString();
    }
}

@Override
    public final void d(final Object unusedResult)
    {
        // Marks the holder as done before finishing the activity.
        this.insetsDisabled = true;

        SignInCallbacks callbacks = ((SignInCallbacks)this.target);
        Void r = (Void)unusedResult;
        {
            SignInHubActivity signInHubActivity = (SignInHubActivity)callbacks.activity;
            // Passes the activity's stored result code and data back to its caller, then closes
            // it.
            signInHubActivity.setResult(signInHubActivity.v, signInHubActivity.w);
            signInHubActivity.finish();
        }
    }

    public final int type;
}

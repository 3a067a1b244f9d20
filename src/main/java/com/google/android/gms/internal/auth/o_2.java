package com.google.android.gms.internal.auth;

/** Base of the span statistics settings. */
public abstract class o_2 {
}

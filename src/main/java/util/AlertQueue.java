package util;

import java.util.ArrayList;
import java.util.List;

/** The alerts of the current run; each receiver and transfer screen starts with an empty one. */
public final class AlertQueue {
    public static List alerts = new ArrayList();
}

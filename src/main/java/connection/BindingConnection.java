/*
 * Abstract ServiceConnection base that adds no members of its own.
 */
package connection;

import android.content.ServiceConnection;

public abstract class BindingConnection implements ServiceConnection {
}

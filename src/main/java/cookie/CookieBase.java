/*
 * Empty base type that makes cookies cloneable and serializable.
 */
package cookie;

import java.io.Serializable;

public abstract class CookieBase implements Cloneable, Serializable {
}

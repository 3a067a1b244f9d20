/*
 * Pairs a tag that must not be null with a value that may be null.
 */
package app.tasks;

import checks.NullChecks;

public final class TagValue {
   public final String tag;
   public final String value;

   public TagValue(String tag, String value) {
      NullChecks.checkParameter(tag, "tag");
      this.tag = tag;
      this.value = value;
   }
}

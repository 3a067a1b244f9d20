/*
 * Holds one parsed suffix-list section: its type plus read-only views of its rules and exceptions.
 */
package publicsuffix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PublicSuffixRule {
    public final List exceptions;
    public final List rules;
    public final PublicSuffixType type;

    public PublicSuffixRule(PublicSuffixType type, ArrayList rules, ArrayList exceptions) {
        this.type = type;
        // These are views over the caller's lists rather than copies; a null exception list
        // becomes empty.
        this.rules = Collections.unmodifiableList(rules);
        this.exceptions = Collections.unmodifiableList(exceptions == null ? Collections.EMPTY_LIST : exceptions);
    }
}

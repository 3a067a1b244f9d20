/*
 * Tags which section of the suffix list a rule set came from.
 */
package publicsuffix;

public enum PublicSuffixType {
    UNKNOWN,
    ICANN,
    PRIVATE
}

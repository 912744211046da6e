/*
 * A text field type named after its analyzer constant in lower case, so WHITESPACE becomes
 * "whitespace".
 */
package com.alibaba.lindorm.client.schema;

@Deprecated
public class SearchTextType extends SearchFieldType {
    public SearchTextType(Analyzer analyzer) {
        super(analyzer.name().toLowerCase());
    }

    public enum Analyzer {
        STANDARD,

        ENGLISH,

        IK,

        WHITESPACE,

        COMMA;

        public static SearchTextType.Analyzer getAnalyzer(String analyzer) {
            if (analyzer == null) {
                return null;
            }

            for (Analyzer anlyz : values()) {
                // Only the input is upper-cased, so "English" matches ENGLISH; no match returns
                // null instead of throwing.
                if (anlyz.name().equals(analyzer.toUpperCase())) {
                    return anlyz;
                }
            }

            return null;
        }
    }
}

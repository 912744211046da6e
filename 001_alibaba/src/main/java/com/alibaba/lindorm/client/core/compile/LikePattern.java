/*
 * Compiles a SQL LIKE pattern into a singly linked chain of nodes and runs that chain as a state
 * machine over a Java String or a UTF-8 byte slice; byte matching can also handle inverted bytes
 * or a grouped varbinary encoding. build walks the pattern once, turning literals, '_' and '%'
 * into nodes. For the segment after the latest '%' it precomputes fallback links in the manner of
 * Knuth–Morris–Pratt, so a mismatch resumes at an earlier node instead of rescanning text. A
 * matcher starts at the root and calls match on the current node again and again; each call stores
 * the next node and text position in a shared MatchContext and returns UNCERTAIN to continue, or a
 * final MATCHED or NOT_MATCHED. Underscore nodes record in that context the first place where the
 * text broke the assumption a fallback link was built on, and branch and termination nodes use it
 * on mismatch.
 */
package com.alibaba.lindorm.client.core.compile;

import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.DataTypeUtils;
import com.alibaba.lindorm.client.core.utils.ImmutableBytesPtr;
import com.alibaba.lindorm.client.exception.LindormException;

// a state machine to support comprehensive LIKE semantics in filtering operations.
// The matching is performed via a linked list of nodes, which can be a character that must match, 
// a wildcard ('%' or '_') or a branch.
public class LikePattern {
    
    // context for matching
    private static class MatchContext {
        /**
         * Node to run on the next loop step of a matcher; each match call sets it before returning
         * UNCERTAIN.
         */
        private Node current;
        /**
         * Position handed to that node: a char index for strings, or a byte index relative to the
         * slice offset for bytes.
         */
        private int textPosition = 0;
        /**
         * First '_' node since the last reset whose text character differed from the character its
         * successor's fallback link assumed; null when none is pending.
         */
        private UnderscoreNode firstUnmatchedExpectedInUnderscore;
        /**
         * Text position at which that '_' node was tried; resetContext restores it to -1 whenever
         * the recorded node is cleared.
         */
        private int backtrackPosition = -1;
        // encoded varbinary stores a length byte after each 8-byte group, which needs to be skipped
        private boolean matchingEncodedVarbinary;
    }

    // result of matching
    private enum MatchStatus {
        NOT_MATCHED,
        MATCHED,
        /**
         * Not final: the matcher loop goes on with context.current at context.textPosition.
         */
        UNCERTAIN,
    }
    
    /**
     * One pattern element. next is the node to run after a successful match; unmatchedNext, when
     * set, is the node to retry at the same text position after a mismatch.
     */
    private static abstract class Node {
        
        // used for backtracking when encountering some `dependent` nodes
        protected Node unmatchedNext;
        // next node to be matched on success
        protected Node next = accept;
        
        Node() {
        }
        
        /**
         * Each implementation either returns a final status, or stores the next node and position
         * in the context and returns UNCERTAIN.
         */
        public abstract MatchStatus match(String text, int textPosition, MatchContext context);

        public abstract MatchStatus match(ImmutableBytesPtr text, int textPosition, MatchContext context);
        
        /**
         * Called only while compiling, from findLastUnmatchedNext, with this as the last appended
         * node. BranchNode and UnderscoreNode override it; they are the node kinds that follow a
         * '%' when fallbacks are computed.
         */
        public boolean match(Node other) {
            throw new UnsupportedOperationException();
        }
    }

    // starting node
    private static class DepartureNode extends Node {
        @Override
        public MatchStatus match(String text, int textPosition, MatchContext context) {
            // Consumes nothing and just hands control to the first pattern node.
            context.current = next;
            context.textPosition = textPosition;
            return MatchStatus.UNCERTAIN;
        }

        @Override
        public MatchStatus match(ImmutableBytesPtr text, int textPosition, MatchContext context) {
            context.current = next;
            context.textPosition = textPosition;
            return MatchStatus.UNCERTAIN;
        }

        @Override
        public String toString() {
            return "START";
        }
    }

    // ending node
    private static class TerminationNode extends Node {
        
        TerminationNode() {
            this(null);
        }
        
        TerminationNode(Node unmatchedNext) {
            this.next = null;
            this.unmatchedNext = unmatchedNext;
        }
        
        @Override
        public MatchStatus match(String text, int textPosition, MatchContext context) {
            // reach the end of text
            if (textPosition >= text.length()) {
                return MatchStatus.MATCHED;
            }
            
            // With no fallback, as in the shared accept node, leftover text after the whole
            // pattern means failure.
            if (unmatchedNext == null) {
                return MatchStatus.NOT_MATCHED;
            }
            
            // Otherwise a later occurrence of the final segment may still end at the text's end,
            // so resume at this node's fallback at the same position, as if a character had
            // mismatched here.
            int backtrackPosition = textPosition;
            Node unmatchedNext = this;
            // there is a backtracking point in a _ node
            if (context.firstUnmatchedExpectedInUnderscore != null) {
                // A recorded '_' mismatch makes the fallback chain past that node unreliable, so
                // restart from that '_' node's own fallback at the position where it was tried.
                backtrackPosition = context.backtrackPosition;
                unmatchedNext = context.firstUnmatchedExpectedInUnderscore;
                
                // reset
                resetContext(context);
            }
            context.current = unmatchedNext.unmatchedNext;
            context.textPosition = backtrackPosition;
            
            return MatchStatus.UNCERTAIN;
        }

        @Override
        public MatchStatus match(ImmutableBytesPtr text, int textPosition, MatchContext context) {
            // reach the end of text
            if (textPosition >= text.getLength()) {
                return MatchStatus.MATCHED;
            }
            
            if (unmatchedNext == null) {
                return MatchStatus.NOT_MATCHED;
            }
            
            // Same fallback logic as the String overload, with byte offsets for positions.
            int backtrackPosition = textPosition;
            Node unmatchedNext = this;
            // there is a backtracking point in a _ node
            if (context.firstUnmatchedExpectedInUnderscore != null) {
                backtrackPosition = context.backtrackPosition;
                unmatchedNext = context.firstUnmatchedExpectedInUnderscore;
                
                // reset
                resetContext(context);
            }
            context.current = unmatchedNext.unmatchedNext;
            context.textPosition = backtrackPosition;
            
            return MatchStatus.UNCERTAIN;
        }

        @Override
        public String toString() {
            // Counts next links from the fallback node forward to this one, so the fallback prints
            // as a negative relative offset; e.g. END|(-2) means the fallback is two nodes back.
            int distance = 0;
            if (unmatchedNext != null) {
                Node current = unmatchedNext;
                while (current != this) {
                    distance++;
                    current = current.next;
                }
            }
            
            return unmatchedNext == null ? "END" : "END|(" + -distance + ")";
        }
    }
    
    // % node
    private static class PercentSignNode extends Node {
        /**
         * When true, text bytes are expected bitwise inverted, so UTF-8 lead bytes are decoded
         * against an all-ones mask; String matching ignores it.
         */
        private boolean invert;
        
        public PercentSignNode(boolean invert) {
            this.invert = invert;
        }

        @Override
        public MatchStatus match(String text, int textPosition, MatchContext context) {
            // A trailing '%' accepts any remaining text at once. With no text left it falls
            // through to accept, which also reports MATCHED at the end of text.
            if (next == accept && textPosition < text.length()) {
                return MatchStatus.MATCHED;
            }
            
            // reset
            resetContext(context);
            
            // A '%' in mid-pattern consumes nothing; the nodes of the following segment scan
            // forward through their fallback links. The '_' mark is cleared first because
            // backtracking never returns to a position before a '%'.
            context.current = next;
            context.textPosition = textPosition;
            
            return MatchStatus.UNCERTAIN;
        }

        @Override
        public MatchStatus match(ImmutableBytesPtr text, int textPosition, MatchContext context) {
            // For bytes, a trailing '%' still requires the rest to be a walkable run of UTF-8
            // characters. Each step jumps over one character, sized by its lead byte, and a
            // continuation byte found at a lead position fails the match.
            if (next == accept && textPosition < text.getLength()) {
                // UTF-8
                do {
                    int bytes = getNumBytesInUTF8(text.get(), text.getOffset() + textPosition, invert);
                    if (bytes > 0) {
                        // skip the group length byte when matching encoded varbinary
                        textPosition += getSkippedBytes(bytes, textPosition, context);
                    } else {
                        return MatchStatus.NOT_MATCHED;
                    }
                } while (textPosition < text.getLength());
                
                return MatchStatus.MATCHED;
            }
            
            // reset
            resetContext(context);
            
            context.current = next;
            context.textPosition = textPosition;
            
            return MatchStatus.UNCERTAIN;
        }

        @Override
        public String toString() {
            return "%";
        }
    }
    
    // character node
    private static class CharacterNode extends Node {
        /**
         * Compared with one UTF-16 char in String matching and with its UTF-8 bytes in byte
         * matching; invert only affects the byte comparison.
         */
        protected char c;
        // UTF-8 encoding of the character, built lazily
        protected byte[] bytes;
        protected boolean invert;
        
        private CharacterNode(char c) {
            this.c = c;
        }
        
        private CharacterNode(char c, boolean invert) {
            this.c = c;
            this.invert = invert;
        }

        @Override
        public MatchStatus match(String text, int textPosition, MatchContext context) {
            // build creates plain CharacterNodes only before the first '%', so any mismatch here
            // fails the whole match with no retry.
            if (textPosition >= text.length()) {
                return MatchStatus.NOT_MATCHED;
            }
            
            if (c != text.charAt(textPosition)) {
                return MatchStatus.NOT_MATCHED;
            }
            
            context.current = next;
            context.textPosition = textPosition + 1;
            
            return MatchStatus.UNCERTAIN;
        }

        @Override
        public MatchStatus match(ImmutableBytesPtr text, int textPosition, MatchContext context) {
            if (textPosition >= text.getLength()) {
                return MatchStatus.NOT_MATCHED;
            }
            
            // lazy initialization
            if (bytes == null) {
                // Encoded once per node and cached. A multi-byte character leads to a longer byte
                // comparison below.
                bytes = Bytes.toBytes(String.valueOf(c));
                if (invert) {
                    // flip each byte
                    DataTypeUtils.invert(bytes, 0, bytes, 0, bytes.length);
                }
            }
            
            // Too few bytes are left for the whole character, so fail rather than compare past the
            // slice.
            if (textPosition + bytes.length > text.getLength()) {
                return MatchStatus.NOT_MATCHED;
            }
            
            // In encoded varbinary a character can be split around a group length byte, so the
            // split-aware comparison is needed there.
            boolean match = context.matchingEncodedVarbinary ? matchEncodedVarbinary(bytes, text, textPosition) : Bytes.compareTo(bytes, 0, bytes.length, text.get(), text.getOffset() + textPosition, bytes.length) == 0;
            
            // not match
            if (!match) {
                return MatchStatus.NOT_MATCHED;
            }
            
            context.current = next;
            // Advance by the character's byte length, plus one when that length reaches the end of
            // the current 8-byte group.
            context.textPosition = textPosition + getSkippedBytes(bytes.length, textPosition, context);
            
            return MatchStatus.UNCERTAIN;
        }
        
        @Override
        public String toString() {
            if (c == '%') {
                return "\\%";
            } else if (c == '_') {
                return "\\_";
            } else {
                return String.valueOf(c);
            }
        }
    }

    // node created for backtracking
    private static class BranchNode extends CharacterNode {
        
        /**
         * A null unmatchedNext marks the first node after a '%'. On mismatch such a node retries
         * itself one character further on, which is how '%' scans forward.
         */
        private BranchNode(char c, Node unmatchedNext) {
            super(c);
            this.unmatchedNext = unmatchedNext;
        }
        
        private BranchNode(char c, Node unmatchedNext, boolean invert) {
            super(c, invert);
            this.unmatchedNext = unmatchedNext;
        }
        
        @Override
        public MatchStatus match(String text, int textPosition, MatchContext context) {
            // EOF
            if (textPosition >= text.length()) {
                return MatchStatus.NOT_MATCHED;
            }
            
            // On a match it behaves like CharacterNode. It is only reached after a '%', where a
            // mismatch is not final.
            boolean matched = c == text.charAt(textPosition);
            if (matched) {
                context.current = next;
                context.textPosition = textPosition + 1;
                return MatchStatus.UNCERTAIN;
            }
            
            // character didn't match
            int backtrackPosition = textPosition;
            // By default the fallback is this node's own link, tried at the current position.
            Node unmatchedNext = this;
            // there is a backtracking point (which is a _ node)
            if (context.firstUnmatchedExpectedInUnderscore != null) {
                backtrackPosition = context.backtrackPosition;
                unmatchedNext = context.firstUnmatchedExpectedInUnderscore;
                
                // reset
                resetContext(context);
            }
            // move to unmatchedNext node
            if (unmatchedNext.unmatchedNext == null) {
                // no node to fall back to, retry this node
                context.current = unmatchedNext;
                // at the next character
                context.textPosition = backtrackPosition + 1;
            } else {
                // With a fallback, keep the text position and test the same character against an
                // earlier node. E.g. with '%abab' on 'abac', the last 'b' sees 'c' and falls back
                // to the first 'b', which falls back to the first 'a'; that 'a' then scans on to
                // the end and fails.
                context.current = unmatchedNext.unmatchedNext;
                context.textPosition = backtrackPosition;
            }
            
            return MatchStatus.UNCERTAIN;
        }

        @Override
        public MatchStatus match(ImmutableBytesPtr text, int textPosition, MatchContext context) {
            // EOF
            if (textPosition >= text.getLength()) {
                return MatchStatus.NOT_MATCHED;
            }
            
            // lazy initialization
            if (bytes == null) {
                bytes = Bytes.toBytes(String.valueOf(c));
                if (invert) {
                    // flip each byte
                    DataTypeUtils.invert(bytes, 0, bytes, 0, bytes.length);
                }
            }
            
            if (textPosition + bytes.length > text.getLength()) {
                return MatchStatus.NOT_MATCHED;
            }
            
            boolean match = context.matchingEncodedVarbinary ? matchEncodedVarbinary(bytes, text, textPosition) : Bytes.compareTo(bytes, 0, bytes.length, text.get(), text.getOffset() + textPosition, bytes.length) == 0;
             
            if (match) {
                context.current = next;
                context.textPosition = textPosition + getSkippedBytes(bytes.length, textPosition, context);
                return MatchStatus.UNCERTAIN;
            }
            
            // character didn't match
            int backtrackPosition = textPosition;
            Node unmatchedNext = this;
            // there is a backtracking point (which is a _ node)
            if (context.firstUnmatchedExpectedInUnderscore != null) {
                backtrackPosition = context.backtrackPosition;
                unmatchedNext = context.firstUnmatchedExpectedInUnderscore;
                
                // reset
                resetContext(context);
            }
            // move to unmatchedNext node
            if (unmatchedNext.unmatchedNext == null) {
                // When this node is retried further on, the step is one UTF-8 character read from
                // the lead byte; an invalid lead byte fails the match.
                int bytes = getNumBytesInUTF8(text.get(), text.getOffset() + textPosition, invert);
                if (bytes <= 0) {
                    return MatchStatus.NOT_MATCHED;
                }
                
                // no node to fall back to, retry this node
                context.current = unmatchedNext;
                // at the next character
                context.textPosition = backtrackPosition + getSkippedBytes(bytes, textPosition, context);
            } else {
                context.current = unmatchedNext.unmatchedNext;
                context.textPosition = backtrackPosition;
            }
            
            return MatchStatus.UNCERTAIN;
        }
        
        @Override
        public boolean match(Node other) {
            // Compile-time test of whether this literal equals the character at the candidate
            // fallback node. A '_' candidate with no expected character matches anything.
            if (other instanceof UnderscoreNode) {
                UnderscoreNode o = (UnderscoreNode) other;
                return o.expected == null ? true : c == o.expected.charValue();
            } else {
                CharacterNode o = (CharacterNode) other;
                return c == o.c;
            }
        }

        @Override
        public String toString() {
            // Printed as char|null for the first node after a '%', or char|(-n) for a fallback n
            // nodes back.
            int distance = 0;
            if (unmatchedNext != null) {
                Node current = unmatchedNext;
                while (current != this) {
                    distance++;
                    current = current.next;
                }
            }
            
            return super.toString() + "|" + (unmatchedNext == null ? "null" : "(" + -distance + ")");
        }
    }

    // _ node
    private static class UnderscoreNode extends Node {
        /**
         * Character that the following node's fallback link assumed this '_' matched. match(Node)
         * sets it during compiling; it is null when nothing was assumed.
         */
        private Character expected;
        // UTF-8 encoding of the expected character, built lazily
        private byte[] expectedBytes;
        private boolean invert;
        
        public UnderscoreNode(boolean invert) {
            this.invert = invert;
        }

        @Override
        public MatchStatus match(String text, int textPosition, MatchContext context) {
            if (textPosition >= text.length()) {
                return MatchStatus.NOT_MATCHED;
            }
            
            // A '_' always consumes one character. When that character differs from expected, the
            // following fallback links are unreliable, so the first such spot is kept for a later
            // mismatch to restart from.
            if (expected != null 
                    && (expected.charValue() != text.charAt(textPosition))
                    && (context.firstUnmatchedExpectedInUnderscore == null)) {
                
                // mark the backtracking point
                context.backtrackPosition = textPosition;
                context.firstUnmatchedExpectedInUnderscore = this;
            }
            
            context.current = next;
            context.textPosition = textPosition + 1;
            
            return MatchStatus.UNCERTAIN;
        }

        @Override
        public MatchStatus match(ImmutableBytesPtr text, int textPosition, MatchContext context) {
            if (textPosition >= text.getLength()) {
                return MatchStatus.NOT_MATCHED;
            }
            
            if (expected != null) {
                // lazy initialization
                if (expectedBytes == null) {
                    expectedBytes = Bytes.toBytes(String.valueOf(expected));
                    if (invert) {
                        // flip each byte
                        DataTypeUtils.invert(expectedBytes, 0, expectedBytes, 0, expectedBytes.length);
                    }
                }
                
                // A partial character at the end of the slice counts as a mismatch against
                // expected, not as a failure.
                boolean match = textPosition + expectedBytes.length <= text.getLength();
                if (match) {
                    match = context.matchingEncodedVarbinary ? matchEncodedVarbinary(expectedBytes, text, textPosition) : Bytes.compareTo(expectedBytes, 0, expectedBytes.length, text.get(), text.getOffset() + textPosition, expectedBytes.length) == 0;
                }
                
                if (!match && context.firstUnmatchedExpectedInUnderscore == null) {
                    // mark the backtracking point
                    context.backtrackPosition = textPosition;
                    context.firstUnmatchedExpectedInUnderscore = this;
                }
            }
            
            // UTF-8
            int bytes = getNumBytesInUTF8(text.get(), text.getOffset() + textPosition, invert);
            // The unit consumed is one UTF-8 character decoded from the lead byte, whatever
            // expected holds; an invalid lead byte ends matching.
            if (bytes <= 0) {
                return MatchStatus.NOT_MATCHED;
            }
            
            context.current = next;
            context.textPosition = textPosition + getSkippedBytes(bytes, textPosition, context);
            
            return MatchStatus.UNCERTAIN;
        }
        
        @Override
        public boolean match(Node other) {
            // Never rejects a candidate, since '_' matches anything. It records the candidate's
            // character, or the candidate's own expected (possibly null), as the assumption
            // checked at match time.
            if (other instanceof UnderscoreNode) {
                UnderscoreNode o = (UnderscoreNode) other;
                this.expected = o.expected;
            } else {
                CharacterNode o = (CharacterNode) other;
                this.expected = o.c;
            }
            
            return true;
        }

        @Override
        public String toString() { 
            if (expected == null && unmatchedNext == null) {
                return "_";
            } else {
                String s = (expected == null ? "_" : "_(" + expected + ")");
                
                int distance = 0;
                if (unmatchedNext != null) {
                    Node current = unmatchedNext;
                    while (current != this) {
                        distance++;
                        current = current.next;
                    }
                }
                
                return s + "|" + (unmatchedNext == null ? "null" : "(" + -distance + ")");
            }
        }
    }
    
    /**
     * Shared default next for every node of every pattern. It has no fallback, so reaching it
     * succeeds only at the end of text.
     */
    private static Node accept = new TerminationNode();
    // represent the starting point of the pattern
    private Node root;

    // entry point for matching the string against the pre-compiled pattern
    public static abstract class LikeMatcher {
        protected LikePattern pattern;
        
        LikeMatcher (LikePattern pattern) {
            this.pattern = pattern;
        }

        /**
         * Runs the compiled chain from the root. Each call builds a fresh context, so matches can
         * be called more than once.
         */
        public abstract boolean matches();
    }
    
    // matcher for matching the string against the pre-compiled pattern
    public static class StringLikeMatcher extends LikeMatcher {
        private String text;
        
        public StringLikeMatcher (LikePattern pattern, String text) {
            super(pattern);
            this.text = text;
        }
        
        @Override
        public boolean matches() {
            if (pattern.root == null) {
                return false;
            }
            
            // Each step passes in the position the previous node stored; the loop stops at the
            // first MATCHED or NOT_MATCHED.
            MatchContext context = new MatchContext();
            Node current = pattern.root;
            
            MatchStatus status;
            do {
                status = current.match(text, context.textPosition, context);
                current = context.current;
            } while (status.equals(MatchStatus.UNCERTAIN));
            
            return status.equals(MatchStatus.MATCHED);
        }
    }
    
    // matcher for matching the bytes against the pre-compiled pattern
    public static class BytesLikeMatcher extends LikeMatcher {
        private byte[] text;
        private int offset;
        private int length;
        
        public BytesLikeMatcher(LikePattern pattern, byte[] text, int offset, int length) {
            super(pattern);
            this.text = text;
            this.offset = offset;
            this.length = length;
        }
        
        @Override
        public boolean matches() {
            if (pattern.root == null) {
                return false;
            }
            
            // Positions kept in the context are relative to offset, and the pointer bounds reads
            // to length bytes.
            ImmutableBytesPtr ptr = new ImmutableBytesPtr(text, offset, length);
            MatchContext context = new MatchContext();
            Node current = pattern.root;
            
            MatchStatus status;
            do {
                status = current.match(ptr, context.textPosition, context);
                current = context.current;
            } while (status.equals(MatchStatus.UNCERTAIN));
            
            return status.equals(MatchStatus.MATCHED);
        }
        
        /**
         * Same loop over a slice in a grouped encoding: 8 data bytes then one length byte per
         * group, with the final group padded. Nodes step over interior length bytes through
         * getSkippedBytes and matchEncodedVarbinary.
         */
        public boolean matchesEncodedVarbinary() {
            if (pattern.root == null) {
                return false;
            }
            
            // Drops the final group's padding and length byte, so end-of-text checks see only data
            // bytes.
            int textLength = getTextLengthForEncodedVarbinary(text, offset, length);
            MatchContext context = new MatchContext();
            context.matchingEncodedVarbinary = true;
            ImmutableBytesPtr ptr = new ImmutableBytesPtr(text, offset, textLength);
            Node current = pattern.root;
            
            MatchStatus status;
            do {
                status = current.match(ptr, context.textPosition, context);
                current = context.current;
            } while (status.equals(MatchStatus.UNCERTAIN));
            
            return status.equals(MatchStatus.MATCHED);
        }
        
        // when using encoded varbinary type, take the last byte into consideration
        private int getTextLengthForEncodedVarbinary(byte[] text, int offset, int length) {
            // an empty slice has no trailing length byte to read
            if (length == 0) {
                return 0;
            }
            
            // E.g. length 18 (two groups) with a final byte of 3 gives 18 - 1 - 8 + 3 = 12: the
            // first group's 9 bytes plus 3 kept bytes of the last. An inverted final byte 0xFC is
            // XORed with 0xFF back to 3 first.
            byte last = text[offset + length - 1];
            byte mark;
            // high bit set: the byte is stored inverted
            if ((last & (byte)0x80) == (byte)0x80) {
                mark = (byte)0xff;
            } else {
                mark = 0;
            }
            
            // exclude the last byte and the padding ones
            return (int) (length - 1 - 8 + (last ^ mark));
        }
    }
    
    private LikePattern(String pattern, Character escapeCharacter) throws LindormException {
        this.build(pattern, escapeCharacter, false);
    }

    /**
     * Compiles at once, so a malformed pattern surfaces as a LindormException from construction.
     */
    private LikePattern(String pattern, Character escapeCharacter, boolean invert) throws LindormException {
        this.build(pattern, escapeCharacter, invert);
    }
    
    /**
     * Single pass over the pattern that appends one node per element after current. Before the
     * first '%', literals become plain CharacterNodes with no fallback. After it they become
     * BranchNodes whose fallbacks are derived from the previous node's fallback, so only the
     * segment after the latest '%' is ever retried.
     */
    private void build(String pattern, Character escapeCharacter, boolean invert) throws LindormException {
        // starting point
        this.root = new DepartureNode();
        
        Node current = this.root;
        Node newNode = null;
        // Most recent '%' node; fallback searches stop at it.
        Node lastPercentSignNode = null;
        // Fallback of the previously appended node, which is the starting candidate for the next
        // node's fallback.
        Node unmatchedNext = null;
        Node firstNodeToEscapedPercentSign = null;
        
        int i = 0;
        int len = pattern.length();
        while (i < len) {
            char c = pattern.charAt(i);
            // handle the escaped character
            if (escapeCharacter != null && escapeCharacter.equals(c)) {
                // Steps past the escape character; isWildcard throws when the escape was the
                // pattern's last character.
                i++;
                
                // the escape character is dropped and the following character is handled as usual
                if (!isWildcard(pattern, i)) {
                    continue;
                }
                
                // An escaped wildcard leaves newNode null, so it goes to the literal cases below.
                // E.g. with escape '!', '!%' yields a literal '%' node.
                c = pattern.charAt(i);
            } else if (c == '%') {
                // Consecutive '%' collapse into one node, e.g. 'a%%b' compiles like 'a%b'.
                if (lastPercentSignNode != null && current == lastPercentSignNode) {
                    i++;
                    continue;
                }
                
                // record the latest % node
                newNode = new PercentSignNode(invert);
                lastPercentSignNode = newNode;
                // A new segment starts here, and the next node's fallback search begins at this
                // '%'.
                unmatchedNext = newNode;
            } else if (c == '_') {
                newNode = new UnderscoreNode(invert);
            }
            
            // A '%' is linked directly and needs no fallback.
            if (newNode != null && newNode == lastPercentSignNode) {
                // the current is always % sign node
            } else if (lastPercentSignNode != null) {
                if (current == lastPercentSignNode) {
                    // % + charcter
                    if (newNode == null) {
                        // First literal after '%' gets no fallback, so it scans forward on
                        // mismatch. A '_' in this position also keeps a null fallback.
                        newNode = new BranchNode(c, null, invert);
                    }
                } else {
                    // Later elements take the fallback computed from the previous node. A '_'
                    // stores it on the node already created.
                    unmatchedNext = this.findLastUnmatchedNext(unmatchedNext, lastPercentSignNode, current);
                    
                    if (newNode == null) {
                        newNode = new BranchNode(c, unmatchedNext, invert);
                    } else {
                        newNode.unmatchedNext = unmatchedNext;
                    }
                }
            } else if (newNode == null) {
                // No '%' yet, so a literal must match at its exact position. A '_' here keeps no
                // fallback either.
                newNode = new CharacterNode(c, invert);
            }
            
            // newNode is reset so the checks in the next iteration see only what that iteration
            // creates.
            current.next = newNode;
            current = newNode;
            newNode = null;
            i++;
        }
        
        // when the pattern contains % but does not end with it
        if (lastPercentSignNode != null && current != lastPercentSignNode) {
            // The final segment ends in a termination with a fallback, so leftover text lets the
            // segment match again further on. Patterns ending in '%' or without any '%' keep the
            // default accept.
            unmatchedNext = this.findLastUnmatchedNext(unmatchedNext, lastPercentSignNode, current);
            current.next = new TerminationNode(unmatchedNext);
        }
    }
    
    /**
     * Computes the fallback for the node after current, KMP style. It follows the previous
     * fallback chain until a candidate matches current, then returns the node after that
     * candidate; reaching the '%' returns the segment's first node. E.g. in '%abab' the second 'a'
     * falls back to the first 'a', and the last 'b' to the first 'b'.
     */
    private Node findLastUnmatchedNext(Node unmatchedNext, Node lastPercentSignNode, Node current) {
        while ((unmatchedNext != lastPercentSignNode) && !current.match(unmatchedNext)) {
            unmatchedNext = (unmatchedNext.unmatchedNext != null ? unmatchedNext.unmatchedNext : lastPercentSignNode);
        }
        
        // The candidate matched current (or the '%' was reached), so the node to try next is the
        // one after it.
        unmatchedNext = unmatchedNext.next;
        
        return unmatchedNext;
    }
    
    /**
     * Throws when index is past the end, which only happens when the escape character ends the
     * pattern.
     */
    private boolean isWildcard(String pattern, int index) throws LindormException {
        if (index >= pattern.length()) {
            throw new LindormException("pattern must not end with escape character");
        }
        
        char c = pattern.charAt(index);
        return c == '%' || c == '_';
    }

    public static LikePattern compile(String pattern) throws LindormException {
        return compile(pattern, null, false);
    }
    
    public static LikePattern compile(String pattern, boolean invert) throws LindormException {
        return compile(pattern, null, invert);
    }
    
    public static LikePattern compile(String pattern, Character escapeCharacter) throws LindormException {
        return compile(pattern, escapeCharacter, false);
    }

    /**
     * A null pattern yields null rather than an exception, so callers must check before calling
     * matcher.
     */
    public static LikePattern compile(String pattern, Character escapeCharacter, boolean invert) throws LindormException {
        if (pattern == null) {
            return null;
        }
        
        return new LikePattern(pattern, escapeCharacter, invert);
    }
    
    public LikeMatcher matcher(String text) {
        return new StringLikeMatcher(this, text);
    }

    /**
     * Matches the whole array.
     */
    public LikeMatcher matcher(byte[] text) {
        return new BytesLikeMatcher(this, text, 0, text.length);
    }
    
    public LikeMatcher matcher(byte[] text, int offset, int length) {
        return new BytesLikeMatcher(this, text, offset, length);
    }
    
    public static boolean isWildcard(char c) {
        return c == '_' || c == '%';
    }
    
    // check the escaped pattern
    public static void check(String pattern, Character escapeCharacter) throws LindormException {
        // Only rejects a pattern whose last character is the escape character; build reports the
        // same case while compiling.
        if (escapeCharacter == null || pattern.length() == 0) {
            return;
        }
        // not allow to end with escape character
        if (pattern.charAt(pattern.length()-1) == escapeCharacter) {
            throw new LindormException("pattern must not end with escape character");
        }
    }
    
    // return the byte count of the UTF-8 character starting at the given index
    // return negative value if not in UTF-8
    private static int getNumBytesInUTF8(byte[] text, int textInitPosition, boolean invert) {
        // Indexes the full array, so callers pass offset plus position.
        if (textInitPosition < 0 || textInitPosition > text.length) {
            return -1;
        }
        
        // With inversion the mask flips every bit back before testing, and the shifts below feed
        // in ones so that inverted bits read as zeros after the XOR.
        byte mask = !invert ? (byte)0x00 : (byte)0xff;
        byte value = text[textInitPosition];
        // ASCII first bit is 0
        if ((((value) ^ mask) & (byte) 0x80) == (byte) 0x00)
            return 1;

        // a leading byte must start with 11
        value = (byte) ((value << 1) | (mask & 1));
        // A first bit pair of 10 marks a continuation byte, which cannot start a character.
        if ((((value) ^ mask) & (byte) 0x80) == (byte) 0x00)
            return -1;

        // len counts the leading 1 already consumed. E.g. 0xE4 (1110 0100) loops twice more and
        // returns 3, and 0xC3 returns 2.
        int len = 1;
        // count the leading 1 bits
        while (((value ^ mask) & (byte) 0x80) == (byte) 0x80) {
            value = (byte) ((value << 1) | (mask & 1));
            len++;
        }

        return len;
    }
    
    private static boolean matchEncodedVarbinary(byte[] expected, ImmutableBytesPtr text, int textPosition) {
        // E.g. at position 6 the group has 2 data bytes left. A 3-byte character then compares 2
        // bytes at 6 and 7, and its last byte at 9, past the length byte at 8.
        int groupLength = getRemainingLengthInGroup(textPosition);
        
        // the minimal is the part not beyond a group
        int length = Math.min(expected.length, groupLength);
        boolean match = Bytes.compareTo(expected, 0, length, text.get(), text.getOffset() + textPosition, length) == 0;
        if (!match) {
            return false;
        }
        // the rest continues after the group length byte
        if (expected.length - length != 0) {
            // Skips the rest of the group and its length byte.
            textPosition += length + 1;
            length = expected.length - length;
            
            // EOF
            if (textPosition + length > text.getLength()) {
                return false;
            }
            
            match = Bytes.compareTo(expected, expected.length - length, length, text.get(), text.getOffset() + textPosition, length) == 0;
        }
        
        return match;
    }
    
    // get the remaining length in a group to see if it's beyond
    private static int getRemainingLengthInGroup(int textPosition) {
        // group is 9 bytes long except the last group
        // (textPosition - textPosition / 9) to exclude the group length bytes 
        return 8 - (textPosition - textPosition / 9) % 8;
    }
    
    // the group includes 8 char length in a group and one byte length in the group to describe how many trailing '\x00' bytes we exclude
    // so, when do match, we should include them
    private static int getSkippedBytes(int matchedLength, int textPosition, MatchContext context) {
        // getRemainingLengthInGroup removes one length byte per 9 positions to find the data
        // offset within the group. At position 12: 12 - 1 = 11, and 11 % 8 = 3, so 5 data bytes
        // remain.
        if (context.matchingEncodedVarbinary) {
            int remainingLength = getRemainingLengthInGroup(textPosition);
            // Reaching or crossing the group end also skips its length byte. A 3-byte character at
            // position 5 fills 5 to 7, and the next starts at 9, which is 5 + 3 + 1.
            if (matchedLength >= remainingLength) {
                matchedLength += 1;
            }
        }
        
        return matchedLength;
    }
    
    private static void resetContext(MatchContext context) {
        // Clears the pending '_' mark; called once the mark has been used and when passing a '%'.
        context.backtrackPosition = -1;
        context.firstUnmatchedExpectedInUnderscore = null;
    }
    
    @Override
    public String toString() {
        if (root == null) {
            return "null";
        }
        
        StringBuilder sb = new StringBuilder();
        Node current = this.root;
        
        // Follows next links only, so fallbacks appear as each node's relative offset. E.g. '%ab'
        // prints 'START -> % -> a|null -> b|(-1) -> END|(-2)'.
        while (current != null) {
            sb.append(current.toString());
            
            if (!(current instanceof TerminationNode)) {
                sb.append(" -> ");
            }
            
            current = current.next;
        }
        
        return sb.toString();
    }
}

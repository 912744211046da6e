/*
 * Turns one DDL string into a Statement by first splitting the whole text into a token list that
 * ends in an END token, then walking that list by recursive descent with a single cursor. The
 * private constructor tokenizes, and parseSql then calls statement, which dispatches on CREATE or
 * DROP and requires that only an optional semicolon remains. The peek, accept and expect helpers
 * test the token at the cursor and advance only on a match. Each syntax failure is an SQLException
 * with state 42000, mostly built by error from the token at the cursor.
 */
package com.alibaba.lindorm.lql.parser;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.alibaba.lindorm.lql.ast.ColumnDefinition;
import com.alibaba.lindorm.lql.ast.ColumnWithSortOrder;
import com.alibaba.lindorm.lql.ast.CreateSchema;
import com.alibaba.lindorm.lql.ast.CreateTable;
import com.alibaba.lindorm.lql.ast.DropSchema;
import com.alibaba.lindorm.lql.ast.DropTable;
import com.alibaba.lindorm.lql.ast.HashPartitionKey;
import com.alibaba.lindorm.lql.ast.Identifier;
import com.alibaba.lindorm.lql.ast.PartitionTableInfo;
import com.alibaba.lindorm.lql.ast.Property;
import com.alibaba.lindorm.lql.ast.QualifiedName;
import com.alibaba.lindorm.lql.ast.Statement;
import com.alibaba.lindorm.lql.ast.TableElement;

/**
 * Parses the search DDL, keywords in any case, names bare or quoted with "..." or `...`:
 * <pre>
 * CREATE SCHEMA [IF NOT EXISTS] name
 * DROP SCHEMA [IF EXISTS] name
 * DROP TABLE [IF EXISTS] name
 * CREATE TABLE [IF NOT EXISTS] name (col TYPE[(n[, m])], ..., PRIMARY KEY (col [ASC|DESC], ...))
 *     [PARTITION BY HASH (col[(salt_factor=n)], ...)[, RANGE_TIME (col)]]
 *     [PARTITIONS n]
 *     [WITH (name = value, ..., 'name' = value, ...)]
 * </pre>
 * The two partition specs may come in either order. A WITH entry with a bare name is a property;
 * one with a quoted name is a new-format property. Values are string literals, numbers or words.
 * Anything else fails with an SQLException whose state is 42000.
 */
public class LqlSqlParser {
    /**
     * SQLSTATE class 42 means syntax error or access rule violation.
     */
    private static final String SYNTAX_ERROR_STATE = "42000";

    /**
     * QUOTED is a name in double or back quotes, STRING a single-quoted literal, and END the
     * sentinel that ends every token list.
     */
    private enum Kind {
        WORD, QUOTED, STRING, NUMBER, SYMBOL, END
    }

    private static final class Token {
        final Kind kind;
        final String text;
        /**
         * Zero-based offset of the token's first character in sql, the opening quote for quoted
         * tokens; error reports it plus one.
         */
        final int position;

        Token(Kind kind, String text, int position) {
            this.kind = kind;
            this.text = text;
            this.position = position;
        }
    }

    private final String sql;
    private final List<Token> tokens = new ArrayList<>();
    /**
     * Index of the current token; it only moves forward and never passes END, because no method
     * advances over an END token.
     */
    private int next;

    /**
     * This instance has no tokens; parsing goes through parseSql, which builds its own instance
     * per string.
     */
    public LqlSqlParser() {
        this.sql = "";
    }

    /**
     * Tokenizing up front means an unterminated quote fails before any grammar rule runs.
     */
    private LqlSqlParser(String sql) throws SQLException {
        this.sql = sql;
        tokenize();
    }

    public static Statement parseSql(String sql) throws SQLException {
        // Checked here because tokenize would otherwise fail on sql.length() with a
        // NullPointerException.
        if (sql == null) {
            throw new SQLException("sql is null", SYNTAX_ERROR_STATE);
        }
        // A fresh parser per call, so no cursor or token state is shared between calls.
        return new LqlSqlParser(sql).statement();
    }

    private Statement statement() throws SQLException {
        Statement statement;
        if (acceptWord("CREATE")) {
            if (acceptWord("SCHEMA")) {
                // Read before qualifiedName() because the flag precedes the name in the text;
                // passing ifNotExists() as the second argument would consume the name first.
                boolean notExists = ifNotExists();
                statement = new CreateSchema(qualifiedName(), notExists);
            } else if (acceptWord("TABLE")) {
                statement = createTable();
            } else {
                throw error("SCHEMA or TABLE");
            }
        } else if (acceptWord("DROP")) {
            if (acceptWord("SCHEMA")) {
                boolean exists = ifExists();
                statement = new DropSchema(qualifiedName(), exists);
            } else if (acceptWord("TABLE")) {
                boolean exists = ifExists();
                statement = new DropTable(qualifiedName(), exists);
            } else {
                throw error("SCHEMA or TABLE");
            }
        } else {
            // Any other first token gets this message naming the supported statements instead of a
            // position-based one.
            throw new SQLException("it is not supported: " + sql
                    + " (only CREATE/DROP SCHEMA and CREATE/DROP TABLE)", SYNTAX_ERROR_STATE);
        }
        // One trailing semicolon is optional; anything after it, e.g. a second statement as in
        // "DROP TABLE a; DROP TABLE b", fails as expected end of statement.
        acceptSymbol(";");
        if (peek().kind != Kind.END) {
            throw error("end of statement");
        }
        return statement;
    }

    private CreateTable createTable() throws SQLException {
        boolean notExists = ifNotExists();
        QualifiedName name = qualifiedName();
        List<TableElement> elements = new ArrayList<>();
        // Stays null when no PRIMARY KEY clause appears and is passed on as null.
        List<ColumnWithSortOrder> pkConstraints = null;
        expectSymbol("(");
        do {
            // Only a bare PRIMARY starts the key clause; a column named PRIMARY must be quoted,
            // since a QUOTED token never matches isWord.
            if (isWord(peek(), "PRIMARY")) {
                next++;
                expectWord("KEY");
                if (pkConstraints != null) {
                    throw error("one PRIMARY KEY clause");
                }
                pkConstraints = new ArrayList<>();
                expectSymbol("(");
                do {
                    Identifier column = identifier();
                    // ASC is the default and may be written out; DESC is the only other order.
                    ColumnWithSortOrder.SortOrder order = ColumnWithSortOrder.SortOrder.ASC;
                    if (acceptWord("DESC")) {
                        order = ColumnWithSortOrder.SortOrder.DESC;
                    } else {
                        acceptWord("ASC");
                    }
                    pkConstraints.add(new ColumnWithSortOrder(column, order));
                } while (acceptSymbol(","));
                expectSymbol(")");
            } else {
                Identifier column = identifier();
                // The type is any single word and is not checked; for VARCHAR(255) or DECIMAL(10,
                // 2) only the word is kept, and the numbers are parsed and dropped.
                Token type = peek();
                if (type.kind != Kind.WORD) {
                    throw error("a column type");
                }
                next++;
                if (acceptSymbol("(")) {
                    expect(Kind.NUMBER, "a number");
                    if (acceptSymbol(",")) {
                        expect(Kind.NUMBER, "a number");
                    }
                    expectSymbol(")");
                }
                elements.add(new ColumnDefinition(column, type.text));
            }
        } while (acceptSymbol(","));
        expectSymbol(")");

        // The loop runs until neither PARTITION nor PARTITIONS follows, so the clauses may come in
        // any order or be split over several PARTITION BY; a repeat of one kind is rejected.
        List<HashPartitionKey> hashKeys = new ArrayList<>();
        Identifier timeKey = null;
        Integer numPartitions = null;
        while (true) {
            if (acceptWord("PARTITION")) {
                expectWord("BY");
                do {
                    if (acceptWord("HASH")) {
                        // A HASH spec always adds at least one key, so an empty list means none
                        // has been seen yet.
                        if (!hashKeys.isEmpty()) {
                            throw error("one HASH partition spec");
                        }
                        expectSymbol("(");
                        do {
                            Identifier key = identifier();
                            List<Property> options = new ArrayList<>();
                            // Options are name = value pairs such as salt_factor=8, read by
                            // value(), so a value may be a string, number, word or negative
                            // number.
                            if (acceptSymbol("(")) {
                                do {
                                    Identifier option = identifier();
                                    expectSymbol("=");
                                    options.add(new Property(option, value()));
                                } while (acceptSymbol(","));
                                expectSymbol(")");
                            }
                            hashKeys.add(new HashPartitionKey(key, options));
                        } while (acceptSymbol(","));
                        expectSymbol(")");
                    } else if (acceptWord("RANGE_TIME")) {
                        if (timeKey != null) {
                            throw error("one RANGE_TIME partition spec");
                        }
                        expectSymbol("(");
                        timeKey = identifier();
                        expectSymbol(")");
                    } else {
                        throw error("HASH or RANGE_TIME");
                    }
                } while (acceptSymbol(","));
            } else if (acceptWord("PARTITIONS")) {
                if (numPartitions != null) {
                    throw error("one PARTITIONS clause");
                }
                Token number = expect(Kind.NUMBER, "a partition count");
                try {
                    // A count too big for int, or one with a dot such as 4.5, fails parseInt and
                    // becomes 0, so the single check below rejects it along with an explicit 0.
                    numPartitions = Integer.parseInt(number.text);
                } catch (NumberFormatException e) {
                    numPartitions = 0;
                }
                if (numPartitions <= 0) {
                    throw new SQLException("PARTITIONS must be a positive integer: " + number.text, SYNTAX_ERROR_STATE);
                }
            } else {
                break;
            }
        }

        // A single-quoted key, as in 'k' = 2, goes to newFormatProperties; a bare or double- or
        // back-quoted key goes to properties.
        List<Property> properties = new ArrayList<>();
        List<Property> newFormatProperties = new ArrayList<>();
        if (acceptWord("WITH")) {
            expectSymbol("(");
            do {
                Token key = peek();
                if (key.kind == Kind.STRING) {
                    next++;
                    expectSymbol("=");
                    newFormatProperties.add(new Property(new Identifier(key.text), value()));
                } else {
                    Identifier option = identifier();
                    expectSymbol("=");
                    properties.add(new Property(option, value()));
                }
            } while (acceptSymbol(","));
            expectSymbol(")");
        }
        // Missing partition clauses become empty Optionals and an empty hash key list.
        PartitionTableInfo partitionTableInfo = new PartitionTableInfo(hashKeys, Optional.ofNullable(timeKey),
                Optional.ofNullable(numPartitions));
        return new CreateTable(name, elements, pkConstraints, notExists, partitionTableInfo, properties,
                newFormatProperties);
    }

    private boolean ifNotExists() throws SQLException {
        if (acceptWord("IF")) {
            expectWord("NOT");
            expectWord("EXISTS");
            return true;
        }
        return false;
    }

    private boolean ifExists() throws SQLException {
        if (acceptWord("IF")) {
            expectWord("EXISTS");
            return true;
        }
        return false;
    }

    /**
     * Reads name(.name)*: a.b.c gives three parts, while a dot inside quotes, as in "a.b", stays
     * within one part.
     */
    private QualifiedName qualifiedName() throws SQLException {
        List<String> parts = new ArrayList<>();
        do {
            parts.add(identifier().getValue());
        } while (acceptSymbol("."));
        return new QualifiedName(parts);
    }

    private Identifier identifier() throws SQLException {
        Token token = peek();
        if (token.kind != Kind.WORD && token.kind != Kind.QUOTED) {
            throw error("a name");
        }
        next++;
        // A quoted name arrives without its quotes and with doubled quotes collapsed; a bare word
        // keeps its case.
        return new Identifier(token.text);
    }

    private String value() throws SQLException {
        Token token = peek();
        // A minus must be followed by a NUMBER, giving e.g. "-5"; "-3d" fails because 3d is
        // tokenized as a word.
        if (acceptSymbol("-")) {
            return "-" + expect(Kind.NUMBER, "a number").text;
        }
        if (token.kind != Kind.STRING && token.kind != Kind.NUMBER && token.kind != Kind.WORD) {
            throw error("a value");
        }
        next++;
        return token.text;
    }

    private Token peek() {
        // Never indexes past the list, since END is last and the cursor never moves past it.
        return tokens.get(next);
    }

    private static boolean isWord(Token token, String word) {
        // Keywords match in any case, so "create table" parses like CREATE TABLE; quoted tokens
        // never match a keyword.
        return token.kind == Kind.WORD && token.text.equalsIgnoreCase(word);
    }

    private boolean acceptWord(String word) {
        if (isWord(peek(), word)) {
            next++;
            return true;
        }
        return false;
    }

    private void expectWord(String word) throws SQLException {
        if (!acceptWord(word)) {
            throw error(word);
        }
    }

    private boolean acceptSymbol(String symbol) {
        Token token = peek();
        if (token.kind == Kind.SYMBOL && token.text.equals(symbol)) {
            next++;
            return true;
        }
        return false;
    }

    private void expectSymbol(String symbol) throws SQLException {
        if (!acceptSymbol(symbol)) {
            throw error("'" + symbol + "'");
        }
    }

    private Token expect(Kind kind, String what) throws SQLException {
        Token token = peek();
        if (token.kind != kind) {
            throw error(what);
        }
        next++;
        return token;
    }

    /**
     * Returns rather than throws, so callers write throw error(...); a token at offset 0 is
     * reported at position 1.
     */
    private SQLException error(String expected) {
        Token token = peek();
        String found = token.kind == Kind.END ? "end of statement" : "'" + token.text + "'";
        return new SQLException("Syntax error at position " + (token.position + 1) + ": expected " + expected
                + " but found " + found + " in: " + sql, SYNTAX_ERROR_STATE);
    }

    /**
     * Scans sql once left to right, appending each token and then the END sentinel at offset n.
     */
    private void tokenize() throws SQLException {
        int i = 0;
        int n = sql.length();
        while (i < n) {
            char c = sql.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
                while (i < n && sql.charAt(i) != '\n') {
                    i++;
                }
            } else if (Character.isLetter(c) || c == '_') {
                int start = i;
                while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '_')) {
                    i++;
                }
                tokens.add(new Token(Kind.WORD, sql.substring(start, i), start));
            } else if (Character.isDigit(c)) {
                int start = i;
                // Digits and dots form a NUMBER, e.g. 1.5; letters, digits or underscores right
                // after turn the whole run into a WORD, so a length such as 7d or 30d reaches
                // value() as a word.
                while (i < n && (Character.isDigit(sql.charAt(i)) || sql.charAt(i) == '.')) {
                    i++;
                }
                // a number with a unit, such as 7d, is a word
                Kind kind = Kind.NUMBER;
                while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '_')) {
                    kind = Kind.WORD;
                    i++;
                }
                tokens.add(new Token(kind, sql.substring(start, i), start));
            } else if (c == '\'' || c == '"' || c == '`') {
                int start = i;
                StringBuilder text = new StringBuilder();
                i++;
                while (true) {
                    if (i >= n) {
                        // The position is that of the opening quote, not the end of the text.
                        throw new SQLException("Syntax error at position " + (start + 1) + ": unterminated "
                                + (c == '\'' ? "string" : "name") + " in: " + sql, SYNTAX_ERROR_STATE);
                    }
                    char d = sql.charAt(i++);
                    if (d == c) {
                        if (i < n && sql.charAt(i) == c) {
                            text.append(c);
                            i++;
                        } else {
                            break;
                        }
                    } else {
                        text.append(d);
                    }
                }
                tokens.add(new Token(c == '\'' ? Kind.STRING : Kind.QUOTED, text.toString(), start));
            } else {
                // any other character is a symbol that no rule takes, reported where it stands
                tokens.add(new Token(Kind.SYMBOL, String.valueOf(c), i));
                i++;
            }
        }
        // END sits at offset n, so an error at the end reports position n + 1.
        tokens.add(new Token(Kind.END, "", n));
    }
}

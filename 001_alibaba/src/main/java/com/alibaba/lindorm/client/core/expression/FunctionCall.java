/*
 * A call of a named function on argument expressions, such as count(c1) or json_extract(col,
 * '$.a'). Once marked compiled, getFunction resolves the name and the number of arguments against
 * the functions registered in FunctionCenter. On the wire it writes the name, then a vint
 * argument count and each argument as its ExpressionType ordinal followed by its own fields.
 */
package com.alibaba.lindorm.client.core.expression;

import com.alibaba.lindorm.client.core.function.Function;
import com.alibaba.lindorm.client.core.function.FunctionCenter;
import com.alibaba.lindorm.client.core.function.FunctionName;
import com.alibaba.lindorm.client.core.utils.WritableUtils;
import com.alibaba.lindorm.client.exception.LindormException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Only after setCompiled(true) does getFunction look anything up; the resolved function is cached,
 * never written, and dropped by readFrom and by setCompiled(false), so each side resolves it anew.
 */
public class FunctionCall extends Expression {

    private String name;
    private List<Expression> arguments;
    private boolean compiled = false;
    private Function function;

    public FunctionCall() {
        this.arguments = new ArrayList<>();
    }

    public FunctionCall(String name, Expression... arguments) {
        this.name = name;
        // Wrapping in a new ArrayList gives a growable list that does not write through to the
        // caller's array.
        this.arguments = new ArrayList<>(Arrays.asList(arguments));
    }

    public FunctionCall(String name, String alias, Expression... arguments) {
        this(name, arguments);
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    /**
     * The live argument list; callers may replace arguments in place.
     */
    public List<Expression> getArguments() {
        return arguments;
    }

    public boolean isCompiled() {
        return compiled;
    }

    public void setCompiled(boolean compiled) {
        this.compiled = compiled;
        // Clearing the cache makes the next compile resolve the name again.
        if (!compiled) {
            this.function = null;
        }
    }

    /**
     * Null until the call is compiled, and null when no registered function has this name (any
     * case) and this number of arguments.
     */
    public Function getFunction() {
        if (!compiled) {
            return null;
        }
        if (function == null) {
            Map<FunctionName, List<Function>> functions = FunctionCenter.getRegistry().getFunctionMapByName();
            // Without a registry map it returns null and caches nothing, so a later call tries
            // again.
            if (functions == null) {
                return null;
            }
            for (Map.Entry<FunctionName, List<Function>> entry : functions.entrySet()) {
                // Names match ignoring case, so "COUNT" finds a function registered as "count".
                if (!entry.getKey().getName().equalsIgnoreCase(name)) {
                    continue;
                }
                for (Function candidate : entry.getValue()) {
                    // A candidate with variable arguments takes any count; a fixed one needs as
                    // many argTypes as arguments, e.g. two arguments match a fixed two-type
                    // candidate but not a three-type one. The first match in the map's iteration
                    // order is kept.
                    if (!candidate.isFixedArgumentsLength() || candidate.argTypes().size() == arguments.size()) {
                        function = candidate;
                        return function;
                    }
                }
            }
        }
        return function;
    }

    @Override
    public <T> T accept(ExpressionVisitor<T> visitor) throws LindormException {
        return visitor.visit(this);
    }

    @Override
    public void resetParamValues(List<Object> params) throws LindormException {
        // Binding reaches each argument, and through nested calls their arguments too.
        for (Expression argument : arguments) {
            argument.resetParamValues(params);
        }
    }

    @Override
    public void writeTo(DataOutput out) throws IOException {
        super.writeTo(out);
        WritableUtils.writeString(out, name);
        WritableUtils.writeVInt(out, arguments.size());
        for (Expression argument : arguments) {
            // Each argument carries its class code so readFrom can rebuild it with fromOrdinal
            // before reading its fields.
            WritableUtils.writeVInt(out, ExpressionType.getOrdinal(argument));
            argument.writeTo(out);
        }
        // The compiled flag follows the arguments; readFrom reads it last.
        out.writeBoolean(compiled);
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        super.readFrom(in);
        this.name = WritableUtils.readString(in);
        int size = WritableUtils.readVInt(in);
        this.arguments = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            Expression argument = ExpressionType.fromOrdinal(WritableUtils.readVInt(in));
            argument.readFrom(in);
            arguments.add(argument);
        }
        this.compiled = in.readBoolean();
        this.function = null;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // E.g. new FunctionCall("count", "n", new Identifier("c1")) prints "count(c1) AS n".
        builder.append(name).append("(");
        for (int i = 0; i < arguments.size(); i++) {
            if (i != 0) {
                builder.append(", ");
            }
            builder.append(arguments.get(i));
        }
        builder.append(")");
        if (alias != null) {
            builder.append(" AS ").append(alias);
        }
        return builder.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FunctionCall)) {
            return false;
        }
        FunctionCall other = (FunctionCall) o;
        // Name (case-sensitive), arguments in order and alias decide equality; the compiled flag
        // and the cached function do not.
        return (name == null ? other.name == null : name.equals(other.name))
                && arguments.equals(other.arguments)
                && (alias == null ? other.alias == null : alias.equals(other.alias));
    }

    @Override
    public int hashCode() {
        int result = name == null ? 0 : name.hashCode();
        result = 31 * result + arguments.hashCode();
        return 31 * result + (alias == null ? 0 : alias.hashCode());
    }
}

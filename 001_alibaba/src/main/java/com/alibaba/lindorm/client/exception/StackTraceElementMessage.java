/*
 * Mutable holder of one stack frame's class, method, file and line, filled through setters and
 * read through getters. The strings start null and the line number starts at 0 until set.
 */
package com.alibaba.lindorm.client.exception;

/**
 * One frame of a stack trace, as carried with an error.
 */
public class StackTraceElementMessage {
    /**
     * No setter checks its argument, so a null name is kept as given.
     */
    private String declaringClass;
    private String methodName;
    private String fileName;
    private int    lineNumber;

    public String getDeclaringClass() {
        return declaringClass;
    }

    public void setDeclaringClass(String declaringClass) {
        this.declaringClass = declaringClass;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }
}

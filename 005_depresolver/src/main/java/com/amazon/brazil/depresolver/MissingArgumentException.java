/*
 * Unchecked exception carrying only a message about an absent argument.
 */
package com.amazon.brazil.depresolver;

public class MissingArgumentException extends RuntimeException {

    private static final long serialVersionUID = 273671275L;

    public MissingArgumentException(String msg) {
        super(msg);
    }

}

/*
 * Base for deferred cache tasks whose call returns Void and declares no checked exceptions.
 */
package com.amazon.brazil.path;

import java.util.concurrent.Callable;

public abstract class CachingRequest implements Callable<Void> {

    public abstract Void call();

}

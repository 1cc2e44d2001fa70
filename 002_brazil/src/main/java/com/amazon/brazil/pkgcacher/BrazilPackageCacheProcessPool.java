/*
 * Hands out BrazilPackageCacheProcess instances from a commons-pool GenericObjectPool, so up to a
 * fixed number of requests can run at once. usingProcess borrows a process, runs a Procedure with
 * it and then gives it back. exec wraps one request in such a Procedure and carries its
 * IOException through a Result, because Procedure.apply cannot throw checked exceptions.
 */
package com.amazon.brazil.pkgcacher;

import java.io.IOException;
import java.util.NoSuchElementException;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.GenericObjectPool;

public class BrazilPackageCacheProcessPool {

    /**
     * Every exception from borrowing, or unchecked from the procedure, is rethrown wrapped in a
     * RuntimeException; the process goes back to the pool even when apply throws.
     */
    public <T> T usingProcess(Procedure<T> procedure) {
        try {
            BrazilPackageCacheProcess process = (BrazilPackageCacheProcess) pool.borrowObject();
            try {
                return procedure.apply(process);
            }
            finally {
                // A failure to return the process is ignored, so it cannot replace the procedure's
                // value or the exception already in flight.
                try { pool.returnObject(process); } catch (Exception ex) { /* oh well */ }
            }
        }
        catch (NoSuchElementException ex) {
            throw new RuntimeException(ex);
        }
        catch (IllegalStateException ex) {
            throw new RuntimeException(ex);
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }        
    }

    public static interface Procedure<T> {
        T apply(BrazilPackageCacheProcess bpc);
    }

    public String exec(final String request) throws IOException {
        // The IOException is captured instead of thrown, then rethrown below with its original
        // type once the process has been returned.
        Result<String,IOException> result = usingProcess(new Procedure<Result<String,IOException>>() {
                public Result<String,IOException> apply(BrazilPackageCacheProcess bpc) {
                    try {
                        return Result.ok(bpc.exec(request));
                    } catch (IOException e) {
                        return Result.error(e);
                    }
                }
            });
        if (result.failed()) throw result.error();
        else return result.value();
    }

    /**
     * Holds either a value or an error; failed() looks only at the error, so ok(null) still counts
     * as success.
     */
    private static class Result<T,Error> {
        private final T value;
        private final Error error;
        public T value() { return value; }
        public Error error() { return error; }
        public boolean failed() { return error != null; }

        public static <T,Error> Result<T,Error> ok(T value) { return new Result<T,Error>(value, null); }
        public static <T,Error> Result<T,Error> error(Error e) { return new Result<T,Error>(null, e); }
        public Result(T v, Error e) { value = v; error = e; }
    }
    
    /**
     * For example, 8 available processors allow at most 16 processes at once.
     */
    private static final int DEFAULT_MAX_CONNS = 2 * Runtime.getRuntime().availableProcessors();
    private final ObjectPool pool;
    public BrazilPackageCacheProcessPool() { this(DEFAULT_MAX_CONNS, null); }
    public BrazilPackageCacheProcessPool(String[] cmd) { this(DEFAULT_MAX_CONNS, cmd); }
    public BrazilPackageCacheProcessPool(int maxConns, final String[] cmd) {
        GenericObjectPool.Config config = new GenericObjectPool.Config();
        config.maxIdle = -1; // aka "no idle limit"
        config.minIdle = 1;
        // Together with WHEN_EXHAUSTED_BLOCK, borrowObject waits with no time limit once maxConns
        // processes are lent out.
        config.maxWait = -1L; // aka: "block indefinitely in the event the pool is exhausted"
        config.maxActive = maxConns;
        config.whenExhaustedAction = GenericObjectPool.WHEN_EXHAUSTED_BLOCK;
        
        // makeObject only builds the wrapper; its child process starts on the first exec. A null
        // cmd selects the default command.
        pool = new GenericObjectPool(new BasePoolableObjectFactory() {
            public Object makeObject() {
                return cmd == null
                    ? new BrazilPackageCacheProcess()
                    : new BrazilPackageCacheProcess(cmd);
            }
        }, config);
    }
}

package com.amazon.brazil.pkgcacher;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages the running of brazil-package-cache processes. This class
 * is thread safe.
 */
public class BrazilPackageCacheProcess
{
    public static final String BRAZIL_BUILD_HOME = "BRAZIL_BUILD_HOME";
    public static final String SDETOOLS_ROOT_PATH = "/apollo/env/SDETools";

    private static Logger log = Logger.getLogger(BrazilPackageCacheProcess.class.getName());
    static {
        // Raises the level only to FINE, so a logger already set finer than FINE keeps its own
        // level.
        if ("true".equalsIgnoreCase(System.getenv("BPC_DEBUG"))) {
            if ((log.getLevel() == null) ||
                (log.getLevel().intValue() > Level.FINE.intValue())) {
                log.setLevel(Level.FINE);
            }
        }         
    }

    static final String[] DEFAULT_BPC_COMMAND;
    static {
        // The command is resolved once when the class loads; later changes to the environment do
        // not affect DEFAULT_BPC_COMMAND.
        ArrayList<String> cmd = new ArrayList<String>();
        File bpc = null;
        String bpcEnvRoot = null;

        // First check if the BRAZIL_BUILD_HOME environment variable is set,
        // and if so, check if BRAZIL_BUILD_HOME/bin contains brazil-package-cache      
        Map<String,String> env = System.getenv();
        if (env.containsKey(BRAZIL_BUILD_HOME)) {
            bpcEnvRoot = env.get(BRAZIL_BUILD_HOME);
            bpc = getBrazilPackageCachePath(bpcEnvRoot);
            // A BRAZIL_BUILD_HOME without bin/brazil-package-cache is treated as unset, so the
            // SDETools path is used instead.
            if (!bpc.exists()) bpc = null;
        }
        // Otherwise fall back to SDETools as the default location
        // for the brazil-package-cache command
        if (bpc == null) {
            // The fallback path is not checked for existence here; isAvailable reports whether it
            // exists.
            bpc = getBrazilPackageCachePath(SDETOOLS_ROOT_PATH);
            bpcEnvRoot = SDETOOLS_ROOT_PATH;
        }
        cmd.add(bpc.getPath());       

        // Use the formatted log format file for machine readable results in the error stream
        cmd.add("--version");
        cmd.add("1");
        cmd.add("--logLevel");
        // The log format file is taken from the same root as the chosen executable, so the two
        // always come from one environment.
        cmd.add(new File(new File(bpcEnvRoot,"etc"),"bpc-log-format.conf").getPath());
        String metricsFile = System.getenv("PACKAGE_CACHE_METRICS_FILE");
        if (metricsFile != null) {
            cmd.add("--metricsFile");
            cmd.add(metricsFile);
        }
        DEFAULT_BPC_COMMAND = cmd.toArray(new String[0]);
    }

    private static File getBrazilPackageCachePath(String envRoot) {
        return new File(new File(envRoot,"bin"),"brazil-package-cache");
    }

    private final String[] bpcCommand;
    private Process bpcProcess = null;
    private OutputStream send;
    private InputStream receive;
    private InputStream error;
        
    /**
     * A single daemon thread runs the idle-shutdown tasks and does not keep the JVM alive.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            }       
        });
        
    private ScheduledFuture<?> processCanceler = null;
    private ProcessDestroyer destroyer;
    private Thread errorThread;

    /**
     * Creates a new instance of the brazil-package-cache process. The process is
     * actually started when the first request is executed.
     */
    public BrazilPackageCacheProcess() {
        this(DEFAULT_BPC_COMMAND);
    }

    public BrazilPackageCacheProcess(String[] bpcCommand) {
        // Cloned so that later changes to the caller's array cannot alter the command.
        this.bpcCommand = bpcCommand.clone();
        destroyer = new ProcessDestroyer(this);
        // Each instance registers its own shutdown hook, so the process is stopped at JVM exit
        // even if the idle timer has not fired.
        Runtime.getRuntime().addShutdownHook(new Thread(destroyer));
    }

    /**
     * Starts the process lazily, and again once it has exited; callers hold the instance lock, so
     * two threads cannot start two processes.
     */
    private synchronized void initializeProcess() throws IOException {
        if (bpcProcess != null) {
            if (bpcProcess.isAlive()) return;
            destroyProcess(); // releases the streams of the process that exited
        }

        if (log.isLoggable(Level.FINE)) {
            StringBuilder msg = new StringBuilder("Starting cache process as:");
            for (String s : bpcCommand) {
                msg.append(" '").append(s).append("'");
            }
            log.fine(msg.toString());
        }
        
        bpcProcess = Runtime.getRuntime().exec(bpcCommand);
        send = bpcProcess.getOutputStream();
        receive = bpcProcess.getInputStream();
        error = bpcProcess.getErrorStream();

        // Set up thread to copy log messages in error stream
        errorThread = new Thread() {
            @Override
            public void run() {
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(error,"UTF-8"));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Each stderr line is expected as "LEVEL message"; a line with no space or
                        // an unknown level throws and is logged as a warning.
                        String[] parts = line.split(" ", 2);
                        try {
                            // An unknown level gives null and log.log throws on it, which the
                            // catch below turns into the warning.
                            Level level = levelMap.get(parts[0]);
                            String msg = parts[1];
                            log.log(level,msg);
                        } catch (Exception e) {
                            // If we get here, the stderr was something that brazil-package-cache wasn't
                            // supposed to print
                            log.warning("Unexpected output from brazil-package-cache: " + line);
                        }
                    }                   
                } catch (IOException e) { // Exiting the thread. Stream closed prematurely probably
                }
            }           
        };
        
        errorThread.setDaemon(true);
        errorThread.start();        
        log.fine("Debug logging enabled");
    }

    /**
     * Closing stdin is what tells the child to exit; waitFor then blocks until it does.
     */
    public synchronized void destroyProcess() {
        if (null == bpcProcess) return;

        // Shut down process by closing streams
        log.fine("Stopping " + bpcCommand[0]);
        String msg = "During BrazilPackageCacheProcess.destroyProcess():";
        try {send.close();} catch (Exception e) {log.log(Level.SEVERE,msg,e);}
        try {receive.close();} catch (Exception e) {log.log(Level.SEVERE,msg,e);}
        try {error.close();} catch (Exception e) {log.log(Level.SEVERE,msg,e);}
        try {bpcProcess.waitFor();} catch (Exception e) {log.log(Level.SEVERE,msg,e);}
        // Clearing the field lets the next exec start a fresh process.
        bpcProcess = null;
    }
        
    /**
     * Maps the level words in the child's stderr to java.util.logging levels.
     */
    static Map<String,Level> levelMap;
    static {
        Map<String,Level> temp = new HashMap<String,Level>();
        temp.put("DEBUG", Level.FINE);
        temp.put("ERROR", Level.SEVERE);
        temp.put("INFO", Level.INFO);
        temp.put("WARN", Level.WARNING);
        levelMap = Collections.unmodifiableMap(temp);
    }    

    /**
     * Sends one request and reads one response over the same pipes; synchronized so requests and
     * responses from different threads never interleave.
     */
    synchronized public String exec(String request) throws IOException {
        String response;
        ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
        // Stops any pending idle shutdown so the process cannot be destroyed mid-request.
        if (processCanceler != null) {
            processCanceler.cancel(false);
        }
        try {
            initializeProcess();
            send.write(request.getBytes("UTF-8")); // First write request

            // Write newline separator twice to terminate the request with a blank line
            send.write("\n\n".getBytes("UTF-8")); 
            send.flush();
            log.fine("Executed: " + request);

            boolean almostDone = false;
            boolean done = false;
            int c;
            // The response ends with a blank line (two newlines, carriage returns ignored)
            while (!done && (c=receive.read()) != -1) {
                // The bytes are decoded as UTF-8 once the response is complete; '\n' and '\r' never
                // occur inside a multi-byte character.
                responseBytes.write(c);
                switch ((char) c) {
                // For example "a\n\n" ends at the second newline, and "a\n\r\n" also ends because
                // '\r' does not reset the state.
                case '\n':
                    if (almostDone) {
                        done = true;
                    }
                    else {
                        almostDone = true;
                    }
                    break;
                case '\r': // ignore
                    break;
                default:
                    // Any other character resets the blank-line detection
                    almostDone = false;
                    break;
                }
            }
            response = responseBytes.toString("UTF-8");
        } finally {
            // Schedule the canceling of the process, in case it hasn't been done before by another thread exec'ing a new call
            // At the same time, this is also the most general mechanism to ensure that the process is stopped at some point in time
            processCanceler = scheduler.schedule(destroyer, 300, TimeUnit.SECONDS);
        }

        log.fine("Response: " + response);
        return response;
    }

    private static class ProcessDestroyer implements Runnable {
        private BrazilPackageCacheProcess process;
                
        public ProcessDestroyer(BrazilPackageCacheProcess process) {
            this.process = process;
        }
                
        public void run() {
            process.destroyProcess();
        }       
    }

    /** Verifies that the service is available.
     *  Currently the check is only limited to verifying that the 
     *  brazil-package-cache command exists. It does not check if 
     *  the command can run successfully.
     *  @return true if the service seems to be available  
     */
    public boolean isAvailable() {
        // Only checks that the file exists; it does not check that it can be executed.
        File executable = new File(bpcCommand[0]);
        return executable.exists() && executable.isFile();
    }

}

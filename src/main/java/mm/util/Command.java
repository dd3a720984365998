/*
 * Runs external commands with their stdin, stdout and stderr joined to caller streams by IO copier
 * threads. run waits for the child, joins the copiers and returns the exit code or -1. process
 * starts the same wiring but returns the Process at once, leaving the copiers running. Passing
 * null for a stream closes the matching child pipe straight away instead of copying it.
 */
package mm.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Command {

    private static final boolean DEBUG = false;
    
    /**
     * Copies an input stream to an output stream until the input ends.
     */
    public static class IO extends Thread {
        
        private InputStream instream;
        
        private OutputStream outstream;
        
        
        public IO(InputStream instream, OutputStream outstream) {
            this.instream  = instream;
            this.outstream = outstream;
        }
        
        /**
         * Set false when copying ends and by setRunning; the copy loop itself stops only at end of
         * input or on an error.
         */
        private boolean running = true;

        /** Set for a child's stdin, which must be closed for the child to see the end of input. */
        private boolean closeOut = false;
        
        public void setRunning(boolean value) {
            this.running = value;
        }
        
        
        /**
         * A fresh 1024-byte buffer for each call, so copier threads share none.
         */
        public static byte[] getBuffer() {
            return new byte[1024];
        }
        
        /**
         * Copies until end of input or an IOException. The output is flushed, and closed only when
         * it is a child's stdin.
         */
        @Override
        public void run() {
            byte[] buf = getBuffer();
            try {
                int read = 0;
                // read returns -1 at end of input; a read or write IOException also ends the copy,
                // without a report.
                while ((read = instream.read(buf)) > 0) {
                    outstream.write(buf, 0, read);
                }
            } catch (IOException e) {
            } finally {
                if (outstream != null) {
                    try {
                        // The output is flushed so copied bytes reach it before the thread ends;
                        // without closeOut it stays open, which keeps System.out and System.err
                        // usable.
                        outstream.flush();
                        if (closeOut)
                            outstream.close();
                    } catch (IOException e) {
                    }
                }
                this.running = false;
            }
        }
        
    }
    
    public static int run(String s) {
        return run(s, null); 
    }
    
    public static int run(String s, File dir) {
        return run(s, null, dir);
    }
    
    /**
     * Closes the child's stdin at once and sends its output to System.out and System.err.
     */
    public static int run(String s, String[] envp, File dir) {
        return run(s, envp, dir, null, System.out, System.err);
    }
    
    /**
     * Returns the child's exit code, or -1 if it could not be started or the wait was interrupted.
     */
    public static int run(String s, String[] envp, File dir,
            InputStream in, OutputStream out, OutputStream err) {
        
        IO pump_in = null, pump_out = null, pump_err = null;
        OutputStream os = null;
        InputStream is = null, es = null;
        Process process = null;
        boolean interrupted = false;
        
        try {

            // Runtime.exec(String) splits the command on whitespace without handling quotes; null
            // envp inherits this process's environment, and null dir uses its working directory.
            process = Runtime.getRuntime().exec(s, envp, dir);
            
            os = process.getOutputStream();
            is = process.getInputStream();
            es = process.getErrorStream();
            
            // Closing the child's stdin at once gives it end of input, so a command that reads
            // stdin does not wait forever.
            if (in == null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            } else {
                // closeOut makes the copier close the child's stdin when the caller's stream ends,
                // which is how the child sees end of input.
                pump_in = new IO(in, os);
                pump_in.closeOut = true;
                pump_in.start();
            }

            // A child stream that nobody reads is closed rather than left unread.
            if (out == null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            } else {
                pump_out = new IO(is, out);
                pump_out.start();
            }

            if (err == null) {
                try {
                    es.close();
                } catch (IOException e) {
                }
            } else {
                pump_err = new IO(es, err);
                pump_err.start();
            }

            // Blocks until the child exits; the finally block still runs before the exit code is
            // returned.
            return process.waitFor();
            
        } catch (IOException e) {
            // Reached when exec cannot start the command; no copiers exist yet.
            e.printStackTrace();
            return -1;
        } catch (InterruptedException e) {
            System.err.println("Interrupted");
            // The child is stopped first, so the pumps joined below end with its output.
            process.destroy();
            interrupted = true;
            return -1;
        } finally {
        	// Joining each copier makes sure everything the child wrote has been copied before run
        	// returns.
        	if(pump_in != null) {
        		pump_in.setRunning(false);
        		try {
        		    pump_in.join();
        		} catch (Exception e) {
        		}
        	}
        	if(pump_out != null) {
        		pump_out.setRunning(false);
        		try {
        		    pump_out.join();
        		} catch (Exception e) {
        		}
        	}
        	if(pump_err != null) {
        		pump_err.setRunning(false);
        		try {
        		    pump_err.join();
        		} catch (Exception e) {
        		}
        	}
            // Only pipes that were handed to a copier are closed here; the others were closed
            // right after the start.
            if (in != null && os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
            if (out != null && is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (err != null && es != null) {
                try {
                    es.close();
                } catch (IOException e) {
                }
            }
            // Reached after a normal exit as well as after an interrupt or failure.
            if(process != null) {
            	try {
            	    process.destroy();
            	} catch (Exception e) {
            	}
            }
            // The caller still learns of the interrupt.
            if (interrupted)
                Thread.currentThread().interrupt();
        }
        
    }

    public static Process process(String s) throws IOException { 
        return process(s, null); 
    }
    
    public static Process process(String s, File dir) throws IOException {
        return process(s, null, dir);
    }
    
    public static Process process(String s, String[] envp, File dir) throws IOException {
        return process(s, envp, dir, null, System.out, System.err);
    }
    
    /**
     * Unlike run, exec failures propagate as IOException and nothing waits. The caller owns the
     * returned Process and must wait for it, while the copier threads, which are not returned, run
     * until the child's pipes end.
     */
    public static Process process(String s, String[] envp, File dir,
            InputStream in, OutputStream out, OutputStream err) throws IOException {
        
        IO pump_in = null, pump_out = null, pump_err = null;
        OutputStream os = null;
        InputStream is = null, es = null;
        Process process = null;
        
        process = Runtime.getRuntime().exec(s, envp, dir);
        
        os = process.getOutputStream();
        is = process.getInputStream();
        es = process.getErrorStream();
        
        if (in == null) {
            try {
                os.close();
            } catch (IOException e) {
            }
        } else {
            pump_in = new IO(in, os);
            pump_in.closeOut = true;
            pump_in.start();
        }

        if (out == null) {
            try {
                is.close();
            } catch (IOException e) {
            }
        } else {
            pump_out = new IO(is, out);
            pump_out.start();
        }

        if (err == null) {
            try {
                es.close();
            } catch (IOException e) {
            }
        } else {
            pump_err = new IO(es, err);
            pump_err.start();
        }

        return process;
    }

    
    /**
     * Runs the first argument as a command and prints its exit code to standard error.
     */
    public static void main(String[] args) {
        System.err.println(run(args[0]));
    }
    
}

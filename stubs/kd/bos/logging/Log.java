package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the host platform's log, handed on to java.util.logging at level FINE, so that a
 * run prints only what the caller prints.
 */
public class Log {

	private final Logger logger;

	Log(String name) {
		logger = Logger.getLogger(name);
	}

	public void info(String message) {
		logger.log(Level.FINE, message);
	}
}

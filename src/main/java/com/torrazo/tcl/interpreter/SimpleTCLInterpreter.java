package com.torrazo.tcl.interpreter;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import tcl.lang.AlteraInterp;
import tcl.lang.TclException;

/**
 * One Jacl interpreter with a java.util.logging Logger beside it. Registered commands and failed
 * evaluations report through the logger; only the handlers added here receive them.
 */
public class SimpleTCLInterpreter {

	private final AlteraInterp interp = new AlteraInterp();
	private final Logger logger = Logger.getAnonymousLogger();
	/** When set, a script that fails in evalScript also throws a RuntimeTclError. */
	private boolean stopOnError = false;

	public SimpleTCLInterpreter() {
		logger.setUseParentHandlers(false);
		logger.setLevel(Level.ALL);
	}

	public AlteraInterp getJaclInterpreter() {
		return interp;
	}

	public Logger getLogger() {
		return logger;
	}

	public void addHandler(Handler handler) {
		logger.addHandler(handler);
	}

	public void setStopOnError(boolean stopOnError) {
		this.stopOnError = stopOnError;
	}

	/** Registers the command under its name; a name such as sopc::x goes into its namespace. */
	public void addCommandProfile(ISimpleTclCommand command) {
		interp.createCommand(command.getName(), command);
	}

	/** Evaluates the script at global level; a Tcl error is logged as severe. */
	public void evalScript(String script) {
		try {
			interp.eval(script, 0);
		} catch (TclException e) {
			String error = interp.getResult().toString();
			logger.log(Level.SEVERE, error);
			if (stopOnError)
				throw new RuntimeTclError(error);
		}
	}

	/** The result of the last evaluation or command, as text. */
	public String getResult() {
		return interp.getResult().toString();
	}
}

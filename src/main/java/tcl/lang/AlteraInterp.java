package tcl.lang;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The Jacl interpreter with what component scripts need beside it: evaluation of a script read
 * from a file, with errors placed at the file's own lines, and an action log that a script turns
 * on with the debug command. The log is the file named after the context in the log directory.
 */
public class AlteraInterp extends Interp {

	private String contextName;
	private String logDirectory;
	private boolean debug = false;

	/**
	 * The interpreters of component scripts live as long as what they run for and are left to the
	 * garbage collector, which is not told of it as an interpreter not disposed.
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected void finalize() {
	}

	/** Adds "debug ?on|off?", which turns the action log on or off and returns its state. */
	public void addDebugCommand() {
		createCommand("debug", new Command() {
			public void cmdProc(Interp interp, TclObject[] objv) throws TclException {
				if (objv.length > 2)
					throw new TclNumArgsException(interp, 1, objv, "?on|off?");
				if (objv.length == 2)
					debug = TclBoolean.get(interp, objv[1]);
				interp.setResult(debug);
			}
		});
	}

	public void setContextName(String contextName) {
		this.contextName = contextName;
	}

	public void setLogDirectory(String logDirectory) {
		this.logDirectory = logDirectory;
	}

	/** Appends the text as one line to the action log when debug is on and a directory is set. */
	public void logAction(String text) {
		if (!debug || logDirectory == null)
			return;
		String name = contextName == null ? "tcl" : new File(contextName).getName();
		try (FileWriter w = new FileWriter(new File(logDirectory, name + ".log"), true)) {
			w.write(text + "\n");
		} catch (IOException e) {
			throw new TclRuntimeError("cannot write the action log: " + e.getMessage());
		}
	}

	/**
	 * Evaluates a script read from filePath (null when it has no file) whose first line is line
	 * firstLine of that file; info script gives the file while it runs, and an error's errorInfo
	 * ends with the file and line where it happened.
	 */
	public void evalLoadedFile(String script, String filePath, int firstLine) throws TclException {
		String oldScriptFile = scriptFile;
		if (filePath != null)
			scriptFile = filePath;
		try {
			eval(script, 0);
		} catch (TclException e) {
			int code = e.getCompletionCode();
			if (code == TCL.RETURN) {
				if (updateReturnInfo() != TCL.OK)
					throw e;
			} else {
				if (code == TCL.ERROR && filePath != null)
					addErrorInfo("\n    (file \"" + filePath + "\" line " + (errorLine + firstLine - 1) + ")");
				throw e;
			}
		} finally {
			scriptFile = oldScriptFile;
		}
	}
}

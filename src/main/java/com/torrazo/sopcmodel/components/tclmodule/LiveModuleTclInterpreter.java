/*
 * Runs Tcl scripts against a LiveModuleScriptable. Construction wraps a SimpleTCLInterpreter and
 * routes the scriptable's messages through a logger that can abort evaluation on errors. create
 * then registers each public @TclCommand method of the scriptable as a Tcl command, installs
 * itself as the class's callback hook and seeds env variables and a bundled library script.
 * readTcl evaluates code with a caller logger attached only for that call, turning Tcl exceptions
 * into error messages. Static entry points run a file or string's global section in a fresh
 * interpreter and return a LiveModuleClass, or a CatalogCard that re-elaborates on demand.
 */
package com.torrazo.sopcmodel.components.tclmodule;

import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessage;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.librarianinterfaces.ILibrarian;
import com.torrazo.sopcmodel.components.tclmodule.LiveModuleScriptable.EContext;
import com.torrazo.sopcmodel.components.tclmodule.LiveModuleUtils.DowngradingMessageLogger;
import com.torrazo.sopcmodel.util.CatalogCard;
import com.torrazo.sopcmodel.util.ElementUtils.ECommonTags;
import com.torrazo.sopcmodel.util.MessageLogger;
import com.torrazo.sopcmodel.util.MessageUtils;
import com.torrazo.sopcmodel.util.Version;
import com.torrazo.tcl.interpreter.ISimpleTclCommand.CommandType;
import com.torrazo.tcl.interpreter.ISimpleTclCommand.EStatus;
import com.torrazo.tcl.interpreter.ReflectiveTclInterpreter.TclCommand;
import com.torrazo.tcl.interpreter.RuntimeTclError;
import com.torrazo.tcl.interpreter.SimpleTCLInterpreter;
import com.torrazo.tcl.interpreter.SimpleTclReflectiveHelper;
import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.AltSystem;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Logger;

import tcl.lang.AlteraInterp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/**
 * A TCL interpreter for Live modules.
 * The sti field holds the result of the interpretation.
 */
public class LiveModuleTclInterpreter implements LiveModuleClass.ICallbackHooks
{
   // code related to our underlying TCL engine: 

   AlteraInterp tcl = null;

   // When stopOnError is set, an error message stops the TCL execution at once.
   private SimpleTCLInterpreter sti;
   /**
    * Read by StoppingMessageLogger on every message and mirrored into sti by setStopOnError.
    */
   private boolean stopOnError = false;

   // The places where messages from TCL commands will go
   private IMessageLogger interpreterMessageLogger;

   /**
    * The scriptable whose annotated methods become Tcl commands and whose context runCallback
    * switches.
    */
   private LiveModuleScriptable lms;
   /**
    * The java.util.logging handler for the logger attached by setLogger; it is non-null only
    * between setLogger(non-null) and setLogger(null), and at most one is attached at a time.
    */
   private Handler handler;

   /**
    * Creates an interpreter for a given model.
    * @param lms. The model that this interpreter is interpreting for.
    */
   public static LiveModuleTclInterpreter create(LiveModuleScriptable lms)
   {
      return create(lms, null);
   }

   /** 
    * @param lms. The model that this interpreter is interpreting for.
    * @param registrationLogger
    *    Receives the messages produced while the interpreter commands are registered.
    */
   public static LiveModuleTclInterpreter create(LiveModuleScriptable lms, IMessageLogger registrationLogger)
   {
      LiveModuleTclInterpreter result = new LiveModuleTclInterpreter(lms);
      // The registration logger is attached only around command registration and detached right
      // after, so later readTcl calls can attach their own without tripping the single-logger
      // check.
      result.setLogger(registrationLogger);
      result.registerTclCommands();
      result.setLogger(null);

      // If our scriptable has an LMC in it, then let the LMC know that it has a scripting engine.
      LiveModuleClass lmc = result.lms.getLmc();
      // Only a scriptable that has a class gets this interpreter as its callback hook.
      if (lmc != null)
         lmc.setICallbackHooks(result);

      // Based on system info, set some TCL variables.
      result.populateEnvironment();
      return result;

   }

   private LiveModuleTclInterpreter(LiveModuleScriptable lms)
   {
      // tcl is the Jacl interpreter inside sti, so evaluation through either shares the same
      // variables, commands and result.
      this.sti = new SimpleTCLInterpreter();
      this.tcl = this.sti.getJaclInterpreter();

      tcl.addDebugCommand();

      // The scriptable reports through the stopping logger into sti's java logger, so whatever
      // handler setLogger has attached also receives the scriptable's messages.
      this.interpreterMessageLogger = MessageLogger.create(this.sti.getLogger());
      StoppingMessageLogger stopLogger = new StoppingMessageLogger(interpreterMessageLogger);
      lms.setLogger(stopLogger);
      this.lms = lms;
   }

   /** 
    * An IMessageLogger that also stops the current TCL interpretation on errors
    * when stopOnError is set.
    */
   class StoppingMessageLogger implements IMessageLogger
   {
      private IMessageLogger baseLogger;

      public StoppingMessageLogger(IMessageLogger baseLogger)
      {
         this.baseLogger = baseLogger;
      }

      @Override
      public void receiveMessage(IMessage message)
      {
         receiveMessage(message, true);
      }

      /**
       * Passing true turns an error message into a RuntimeTclError when stopOnError is set.
       */
      public void receiveMessage(IMessage message, boolean convertToException)
      {
         // With stopOnError true, an Error-level message becomes a RuntimeTclError thrown from the
         // reporting call and is not forwarded; a Warning, or any message while stopOnError is
         // false, goes to the base logger.
         if (convertToException && stopOnError && message.getLevel() == EMessageLevel.Error)
         {
            String text = message.getProblemDescription();
            throw new RuntimeTclError(text);
         }
         else
            baseLogger.receiveMessage(message);
      }
   }


   private void populateEnvironment()
   {
      String quartusRootdir = getQuartusHome();
      String globalEnv = "global env";
      sti.evalScript(globalEnv);
      
      // env(QUARTUS_ROOTDIR) is taken from the process environment with slashes normalized by
      // goodSlash.
      String setQuartusRootdir = TclUtils.tclLine("set", "env(QUARTUS_ROOTDIR)", quartusRootdir);
      sti.evalScript(setQuartusRootdir);

      // Pass PERL5LIB on to the TCL environment if it is set.
      String perl5Lib = AltSystem.getenv("PERL5LIB");
      // PERL5LIB is copied only when the process has it set; otherwise the Tcl env array gets no
      // entry for it.
      if( perl5Lib != null ) {
        perl5Lib = AltFile.goodSlash( perl5Lib );
        String setPerlLib = TclUtils.tclLine("set", "env(PERL5LIB)", perl5Lib);
        sti.evalScript(setPerlLib);
      }


      String cd = getCdTcl();
      String library = AltFile.readResource(LiveModuleTclInterpreter.class, "sopc_library.tcl");
      // The bundled library script is prefixed with a cd into the scriptable's current Tcl
      // directory when that directory exists.
      sti.evalScript(cd + library);
      // The commands-used flag is cleared after the setup scripts run, so it reflects only later
      // evaluations.
      lms.setCommandsUsed(false);
   }

   public static String getQuartusHome()
   {
      String quartusRootDir = AltSystem.getenv("QUARTUS_ROOTDIR"); // Quartus root dir
      quartusRootDir = AltFile.goodSlash(quartusRootDir);
      return quartusRootDir;
   }

   private void registerTclCommands()
   {
      // Reflectively add all methods in LMS that opt in
      registerCommandsFromObject(this.lms);
   }
   
   private void registerCommandsFromObject(Object o)
   {
      Class<?> clazz = o.getClass();
      // getMethods yields public methods, inherited ones included, so only public annotated
      // methods become Tcl commands.
      for (Method method : clazz.getMethods())
      {
         TclCommand ann = method.getAnnotation(TclCommand.class);
         if (ann == null)
            continue;

         String  tclName = ann.name();
         EStatus status = ann.deprecated()? EStatus.DEPRECATED : EStatus.ACTIVE;
         int     requiredArgs = ann.requiredArgs();
         String[] argumentNames = ann.argNames();
         String   tclObject = ann.object();
         CommandType tclCommandType = ann.commandType();
         
         SimpleTclReflectiveHelper.ReflectiveSimpleTclCommand istc = 
            SimpleTclReflectiveHelper.createISimpleTclCommand(this.sti.getLogger(), tclName, o, method, requiredArgs, argumentNames);
         // Methods for which the helper returns null are skipped without any message here.
         if (istc != null) {
            istc.setStatus(status);
            istc.setTclObject(tclObject);
            istc.setTclCommandType(tclCommandType);
            this.sti.addCommandProfile(istc);
         }
      }
   }

   /** 
    * Reads the tcl, returning the last execution results.
    * The code is not tied to a file and no logger is registered.
    */
   public String readTcl(String tclstring)
   {
      return readTcl(tclstring, null, 0, null, null);
   }

   /** 
    * Reads the tcl, returning the last execution results. 
    * TCL results are also stored in this object's state; this is exposed by {@link #getSimpleTclInterpreter()}
    */
   public String readTcl(String tclstring, IMessageLogger logger)
   {
      return readTcl(tclstring, null, 0, null, logger);
   }

   /**
    * Reads the tcl, returning the last execution results. 
    * TCL results are also stored in this object's state; this is exposed by {@link #getSimpleTclInterpreter()}
    * @param tclstring  The tcl to interpret
    * @param filePath The place where this tcl is from, or null if no file to report
    * @param firstLine The line number for the first line in the given TCL.
    * @param actionText Text logged as the action before the tcl runs, or null.
    * @param logger An optional logger to instrument information about the reads.
    */
   public String readTcl(String tclstring, String filePath, int firstLine, String actionText, IMessageLogger logger)
   {
      final String result;
      setLogger(logger);
      try
      {
         if (actionText != null)
            tcl.logAction(actionText);
         // CRLF pairs become LF; a lone CR is left as is.
         String cleanTcl = tclstring.replaceAll("\\r\\n", "\n");
         // Passing the file path and first line lets Tcl report error locations against the real
         // source.
         tcl.evalLoadedFile(cleanTcl, filePath, firstLine);
      }
      catch (TclException e)
      {
         // The result of a failed evaluation omits the source location;
         // errorInfo carries it, so prefer that when available.
         String tclError = tcl.getResult().toString();
         // Any failure while reading errorInfo is swallowed, so the plain result text is still
         // reported.
         try
         {
            TclObject errorInfo = tcl.getVar("errorInfo", 0);
            if (errorInfo != null)
               tclError = errorInfo.toString();
         }
         catch (Exception ignored) {}
         // The error is attributed to the scriptable's current culprit and logged through
         // interpreterMessageLogger, which reaches the handler attached for this call.
         Object culprit = lms.getCulprit();
         MessageUtils.errorF(interpreterMessageLogger, culprit, EMessageID.Other, "%s", tclError);
      }
      finally
      {
         // Detaching in finally also covers runtime exceptions such as RuntimeTclError, so the
         // next call can attach its logger.
         setLogger(null);
      }

      // Whatever sti holds after evaluation is returned, including after a failed evaluation.
      result = sti.getResult();
      return result;
   }

   public SimpleTCLInterpreter getSimpleTclInterpreter()
   {
      return sti;
   }

   /**
    * Attaching while a handler is already attached throws IllegalStateException; passing null
    * detaches, and does nothing if none is attached.
    */
   private void setLogger(IMessageLogger logger)
   {
      if (logger != null)
      {
         if (handler != null)
            throw new IllegalStateException("Logger registered more than once");

         handler = MessageLogger.getHandler(logger);
         sti.addHandler(handler);
      }
      else
      {
         if (handler != null)
            sti.getLogger().removeHandler(handler);
         handler = null;
      }
   }

   /**
    * Reads the given TCL file, using appropriate defaults for a live module.
    * Messages are passed up to the caller via logger.
    */
   public static LiveModuleClass tclToElementClass(File file, ILibrarian library, Logger logger)
   {
      String filePath = AltFile.getAbsolutePath(file);
      IMessageLogger mLogger = MessageLogger.create(logger);
      return tclToElementClass(filePath, library, mLogger);
   }

   /**
    * Given the full path of the tcl file, parse it and return the corresponding elaborated live module class.
    */
   public static LiveModuleClass tclToElementClass(String filePath, ILibrarian librarian, IMessageLogger logger)
   {
      // The librarian is required, because the private overload creates the LiveModuleClass from
      // it.
      if (librarian == null)
         throw new NullPointerException("Must provide a librarian");

      filePath = AltFile.getAbsolutePath(null, filePath);
      if (!AltFile.isExistingFile(filePath))
         MessageUtils.errorF(logger, null, EMessageID.Other, Msgs.NO_FILE, filePath);
      String tcl = AltFile.readFile(filePath);
      // The base directory is the file's parent directory, and the tcl file path is recorded on
      // the class after elaboration.
      LiveModuleClass result = tclToElementClass(tcl, filePath, AltFile.getParent(filePath), librarian, logger);
      result.setTclFile(filePath);
      return result;
   }

   
   /**
    * Parse tcl; this class configures the other arguments correctly.
    */
   @Deprecated
   public static LiveModuleClass tclToElementClass(String tcl, String baseDirectory, ILibrarian librarian, IMessageLogger logger)
   {
      // isFile is false, so the second argument is taken as a context directory and no tcl file is
      // recorded.
      return tclStringToElementClass(tcl, baseDirectory, false, librarian, logger);

   }
   
   
   /**
    * The workhorse for a variety of situations where there is not a simple TCL file around
    */
   static LiveModuleClass tclStringToElementClass(String tcl, ILibrarian librarian, IMessageLogger logger)
   {
      // The relative directory is turned into an absolute path by the overload it calls.
      return tclStringToElementClass(tcl, "testdata/", false, librarian, logger);

   }

   /**
    * The workhorse for a variety of situations where there is not a simple TCL file around
    * 
    * @param tclFileOrBaseDirectory If isFile is true, is the file providing this tcl. Otherwise is just the context directory.
    */
   public static LiveModuleClass tclStringToElementClass(String tcl, String tclFileOrBaseDirectory, boolean isFile, ILibrarian librarian, IMessageLogger logger)
   {
      tclFileOrBaseDirectory = AltFile.getAbsolutePath(null, tclFileOrBaseDirectory);
      String tclFile;
      String baseDirectory;
      // For "/a/b/x.tcl", isFile true gives tclFile "/a/b/x.tcl" and baseDirectory "/a/b"; false
      // gives tclFile null and baseDirectory "/a/b/x.tcl".
      if (isFile)
      {
         tclFile = tclFileOrBaseDirectory;
         baseDirectory = AltFile.getParent(tclFileOrBaseDirectory);
      }
      else
      {
         tclFile = null;
         baseDirectory = tclFileOrBaseDirectory;
      }
         
      return tclToElementClass(tcl, tclFile, baseDirectory, librarian, logger);
   }

   private static LiveModuleClass tclToElementClass(String tcl, String tclFile, String baseDirectory, ILibrarian librarian, IMessageLogger logger)
   {
      if (librarian == null)
         throw new NullPointerException("Must provide a librarian");

      LiveModuleClass lmc = LiveModuleClass.create(librarian);
      lmc.setTclFile(tclFile);
      LiveModuleScriptable lms = LiveModuleScriptable.create(EContext.GLOBAL, lmc, null);
      lms.setBaseDirectory(baseDirectory);

      IMessageLogger hidingLogger = new DowngradingMessageLogger(logger, true, lmc.getName());
      // The same downgrading logger receives command-registration messages and, through the tee
      // below, the evaluation messages.
      LiveModuleTclInterpreter lmti = LiveModuleTclInterpreter.create(lms, hidingLogger);
      lmti.tcl.setContextName(tclFile);
      lmti.tcl.setLogDirectory(baseDirectory);

      String actionText = Msgs.EXECUTING_GLOBAL.toString();
      int firstLine = 1;
      // The local logger both collects messages and tees them on, so everything reported while the
      // global section runs is kept on the class as permanent messages.
      MessageLogger localLogger = MessageLogger.create();
      localLogger.setTeeLogger(hidingLogger);
      lmti.readTcl(tcl, tclFile, firstLine, actionText, localLogger);
      List<IMessage> messages = localLogger.getMessages();
      lmc.setPermanentMessages(messages);

      // finishGlobalSection is called only after the whole global script has been evaluated.
      lmc.finishGlobalSection();
      return lmc;
   }

   /**
    * Reads the *minimal* set of TCL file properties into a catalog card.
    */
   public static CatalogCard tclToCatalogCard(final String filePath, final ILibrarian librarian, IMessageLogger logger)
   {
      if (librarian == null)
         throw new NullPointerException("Must provide a librarian");

      // Unlike tclToElementClass, a missing file here ends the read and returns null after
      // reporting the error.
      if (!AltFile.isExistingFile(filePath))
      {
         MessageUtils.errorF(logger, null, EMessageID.Other, Msgs.NO_FILE, filePath);
         return null;
      }
      String tcl = AltFile.readFile(filePath);
      final String baseDirectory = AltFile.getParent(filePath);

      // Path, editable tag and version 1.0 are set on the card before the script runs.
      final CatalogCard card = CatalogCard.create();
      card.setFilePath(filePath);
      card.setTag2(ECommonTags.COMPONENT_EDITABLE, true);
      card.setVersion(Version.create("1.0"));


      LiveModuleScriptable lms = LiveModuleScriptable.create(card);
      lms.setBaseDirectory(AltFile.getAbsolutePath(baseDirectory));

      IMessageLogger hidingLogger = new DowngradingMessageLogger(logger, true);
      LiveModuleTclInterpreter lmti = LiveModuleTclInterpreter.create(lms, hidingLogger);

      // The same logger serves both registration and evaluation; this is allowed because create
      // detaches the registration logger before returning.
      lmti.readTcl(tcl, filePath, 1, null, hidingLogger); // parse the TCL file

      card.setType(IElementClass.class);
      card.setSubtype(IModule.class);

      // The Card needs a callback to give it the top-level elaborated class object, if we are asked.
      card.setObjectGetter(new CatalogCard.IObjectGetter()
      {
         public <T> T getObject(Class<T> klazz, IMessageLogger getterLogger)
         {
            if (klazz != IElementClass.class)
               return null;
            LiveModuleClass lmc = LiveModuleTclInterpreter.tclToElementClass(filePath, librarian, getterLogger);
            lmc.setName(card.getName());
            lmc.setDisplayName(card.getDisplayName());
            return klazz.cast(lmc);
         }
      });

      return card;
   }
   
   /**
    * Execute the given callback Tcl code.
    * 
    * @param lm  The LiveModule, as constructed.
    * @param code The code to execute.
    * @param c The context that the callback occurred in.
    * @param logger To send messages about what happened during the callback operation.
    * @return The result text, if any.
    */
   @Override
   public synchronized String runCallback(LiveModule lm, String code, EContext c, IMessageLogger logger) {

      // The scriptable runs the callback in context c with the given module, then is put back into
      // GLOBAL with no module before the result is read, also when the callback's error is thrown.
      lms.setContext(c, lm);
      String actionText = String.format(Msgs.EXECUTING_CALLBACK.toString(), c.toString().toLowerCase());
      String cdScript = getCdTcl();
      // The newline keeps the last line of code a complete Tcl command.
      cdScript += code + '\n'; // Make sure the code ends with a newline
      try
      {
         readTcl(cdScript, null, 0, actionText, logger);
      }
      finally
      {
         lms.setContext(EContext.GLOBAL, null);
      }
      return sti.getResult();
   }

   /**
    * Returns an empty string when there is no scriptable or its current Tcl directory does not
    * exist; otherwise it returns a single cd line.
    */
   private String getCdTcl()
   {
      String cdScript = "";

      if (lms == null)
         return cdScript;
      String tclDir = lms.getTclCurrentDir();
      if ( !AltFile.isExistingDirectory(tclDir) )
          tclDir = null;

      if (tclDir != null)
      {
         cdScript += TclUtils.tclLine("cd", tclDir);
      }
      return cdScript;
   }
   
   @Override
   public synchronized void setStopOnError(boolean stop) {
      this.stopOnError = stop;     
      // The flag is kept both here for StoppingMessageLogger and in sti for its own evaluation.
      sti.setStopOnError( stop );
   }

}

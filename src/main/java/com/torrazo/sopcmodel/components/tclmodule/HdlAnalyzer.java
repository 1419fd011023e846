/*
 * Analyzes a top-level HDL file plus its support files through the QuartusMap analyzers and caches
 * the results at three levels: in memory, in an optional XML cache file, and per parameter set for
 * instance analysis. Callers set the file, support files, cache file, entity name and parameters.
 * They then call analyzeEntity for all module descriptions, or analyzeInstance for the named
 * entity with the parameters applied. Content hashes of the input files decide whether the memory
 * and file caches are still valid; a change in the hashes or in the top-level file drops both
 * cachedMds and cachedInstances. Elapsed times of analyzer runs are collected for getDebugReports.
 */
package com.torrazo.sopcmodel.components.tclmodule;

import com.torrazo.entityinterfaces.IParameterDescriptor;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessage;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.hdlcomponent.ModuleDescription;
import com.torrazo.hdlcomponent.QuartusMapAnalyzer;
import com.torrazo.hdlcomponent.QuartusMapDesignAnalyzer;
import com.torrazo.hdlcomponent.QuartusMapInstanceAnalyzer;
import com.torrazo.sopcmodel.util.Message;
import com.torrazo.sopcmodel.util.MessageLogger;
import com.torrazo.sopcmodel.util.ParameterDescriptor;
import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.Utilities;
import com.torrazo.utilities.altNode.AltNode;
import com.torrazo.utilities.altNode.AltNodeXML;
import com.torrazo.version.AlteraVersion;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HdlAnalyzer
{
   /**
    * Names used in the cache XML: a cache root carrying a version, one file child per input with a
    * relative name and a hex hash, and an entity child holding the analyzer's XML and a messages
    * list.
    */
   private static final String CACHE_ELEMENT = "cache";
   private static final String VERSION_ATTRIB = "version";

   private static final String FILE_ELEMENT = "file";
   private static final String NAME_ATTRIB = "name";
   private static final String HASH_ATTRIB = "hash";

   private static final String ENTITY_ELEMENT = "entity";

   private static final String MESSAGES_ELEMENT = "messages";
   private static final String MESSAGE_ELEMENT = "message";
   private static final String LEVEL_ATTRIB = "level";
   private static final String TEXT_ATTRIB = "text";

   /**
    * One digest instance is shared by all analyzers; hashContents is synchronized because a
    * MessageDigest keeps state between reset, update and digest.
    */
   static
   {
      try
      {
         md5 = MessageDigest.getInstance("MD5");
      }
      catch (NoSuchAlgorithmException e)
      {
      }
   }

   /**
    * Creates a fresh design analyzer just to ask whether it can run; nothing is cached.
    */
   public boolean isQuartusMapAvailable()
   {
      return new QuartusMapDesignAnalyzer().isQuartusMapAvailable();
   }

   /**
    * <p>
    * Sets the HDL file to be analyzed.
    * </p>
    * @param topLevelHdl The path to the HDL to analyze.
    */
   public void setFileToAnalyze(String topLevelHdl)
   {
      if (topLevelHdl == null)
         throw new NullPointerException();

      File topFile = new File(topLevelHdl);
      setFileToAnalyze(topFile);
   }

   /**
    * Setting an equal File keeps cached results; a different file discards the entity result and
    * all instance results. Null is rejected.
    */
   public void setFileToAnalyze(File topLevelHdlFile)
   {
      if (topLevelHdlFile == null)
         throw new NullPointerException();

      if (!topLevelHdlFile.equals(this.topLevelHdlFile))
      {
         this.topLevelHdlFile = topLevelHdlFile;
         cachedMds = null;
         cachedInstances.clear();
      }
   }

   /**
    * Sets the support files used to complete the analysis.
    * @param supportFiles The support files.
    */
   public void setSupportFiles(List<File> supportFiles)
   {
      if (supportFiles == null)
         throw new NullPointerException();

      // The list is kept as given and its files are hashed again on each analyzeEntity call.
      this.supportFiles = supportFiles;
   }

   /**
    * Null turns the cache file off; reading and writing it then do nothing.
    */
   public void setCacheFile(File cacheFile)
   {
      this.cacheFile = cacheFile;
   }

   /**
    * <p>
    * Invokes quartus_map to perform the module analysis of ports and parameters. This is an expensive operation so the
    * result is cached. If invoked repeatedly without changing the file being analysed this method will be efficient. If
    * the file is changed the cache is recomputed.
    * </p>
    * <p>
    * The <code>userLogger</code> parameter may be supplied if the list of {@link IMessage messages} from the analysis is
    * required. This may be useful to report detailed failures of the analysis. The special value <code>null</code> may
    * be passed if the messages are not required, such as in the normal use of the method to get parameters and ports
    * from HDL.
    * </p>
    * @param userLogger The logger.
    * @return The list of {@link ModuleDescription ModuleDescriptions} from the HDL file.
    */
   public List<ModuleDescription> analyzeEntity(IMessageLogger userLogger)
   {
      // Hashes are recomputed on every call, so editing any input file invalidates the memory
      // cache even when the paths stay the same. This must happen before loadCacheFile, which
      // compares the cache file's hashes with fileHashes.
      Map<String, Long> newFileHashes = getFileHashes();
      if (!newFileHashes.equals(fileHashes))
      {
         fileHashes = newFileHashes;
         cachedMds = null;
         cachedInstances.clear();
      }

      if (cachedMds == null)
      {
         MessageLogger logger = MessageLogger.create();

         // A valid cache file fills cachedMds and cachedMessages without running the analyzer.
         if (!loadCacheFile())
         {
            QuartusMapDesignAnalyzer analyzer = new QuartusMapDesignAnalyzer();
            analyzer.setLogger(logger);
            setupAnalyser(analyzer);

            long start = System.currentTimeMillis();
            List<ModuleDescription> mds = analyzer.analyze();
            long elapse = System.currentTimeMillis() - start;
            cachedMds = Collections.unmodifiableList(mds);
            cachedMessages = logger.getMessages();

            // Timing is recorded only for real analyzer runs, not for cache loads.
            if (debugEntityTime == null)
               debugEntityTime = new TimingReport();
            debugEntityTime.addRun(elapse);

            // The total becomes -1 as soon as one run has no elapsed-time message, and it stays -1
            // because it is only added to while non-negative.
            long quartusElapse = findQuartusTime(cachedMessages);
            if (quartusElapse >= 0 && debugEntityTimeTotalQuartus >= 0L)
               debugEntityTimeTotalQuartus += quartusElapse;
            else
               debugEntityTimeTotalQuartus = -1L;

            writeCacheFile(analyzer.getXmlResult());
         }
      }

      // Cached messages are replayed on every call, including calls answered from the cache.
      if (userLogger != null)
      {
         for (IMessage message : cachedMessages)
            userLogger.receiveMessage(message);
      }

      return cachedMds;
   }

   /**
    * Returns the elapsed time in milliseconds from the last message whose whole text matches
    * "Info: Elapsed time: h:m:s" (leading spaces allowed), or -1 when none matches. For example,
    * 00:01:05 gives (0*60+1)*60+5 = 65 seconds, so 65000.
    */
   private long findQuartusTime(List<IMessage> messages)
   {
      long result = -1L;

      Pattern elapsed = Pattern.compile("\\s*Info\\: Elapsed time: (\\d+)\\:(\\d+)\\:(\\d+)");

      for (IMessage message : messages)
      {
         String text = message.getProblemDescription();

         Matcher matcher = elapsed.matcher(text);
         if (!matcher.matches())
            continue;

         int hours = Integer.parseInt(matcher.group(1));
         int mins = Integer.parseInt(matcher.group(2));
         int secs = Integer.parseInt(matcher.group(3));

         result = ((hours * 60 + mins) * 60 + secs) * 1000L;
      }

      return result;
   }

   /**
    * Maps the absolute path of each support file and of the top-level file to its content hash.
    * The map is compared for equality with fileHashes, so adding, removing or editing any file
    * changes the result.
    */
   private Map<String, Long> getFileHashes()
   {
      Map<String, Long> hashes = new HashMap<String, Long>();

      for (File file : supportFiles)
         hashes.put(AltFile.getAbsolutePath(file), getFileHash(file));

      if (!hashes.containsKey(topLevelHdlFile))
         hashes.put(AltFile.getAbsolutePath(topLevelHdlFile), getFileHash((topLevelHdlFile)));

      return hashes;
   }

   /**
    * Returns 0 for an unreadable file; otherwise it ORs the first eight digest bytes into a long,
    * shifting byte i left by 8*i bits.
    */
   private long getFileHash(File file)
   {
      byte[] contents = AltFile.readFileBytes(file.getPath());
      if (contents == null)
         return 0L;

      byte[] hash = hashContents(contents);

      long result = 0;
      for (int i = 0; i < 8; i++)
         result |= (((long)(hash[i] & 0xff)) << 8 * i);

      return result;
   }

   private static synchronized byte[] hashContents(byte[] contents)
   {
      md5.reset();
      md5.update(contents);

      return md5.digest();
   }

   /**
    * Shared by the entity and instance analyzers so that both see the same top-level and support
    * files.
    */
   private void setupAnalyser(QuartusMapAnalyzer analyzer)
   {
      analyzer.setFileToAnalyze(topLevelHdlFile);
      for (File file : supportFiles)
         analyzer.addSupportFile(file);
   }

   /**
    * Writes nothing when there is no cache file, when it is a directory, or when an existing file
    * is read-only. A null analyzer result deletes the cache file so that an earlier cache is not
    * reloaded.
    */
   private void writeCacheFile(AltNode analysisResult)
   {
      if (cacheFile == null)
         return;

      if (cacheFile.isDirectory())
         return;

      if (cacheFile.isFile() && !cacheFile.canWrite())
         return;

      if (analysisResult == null)
      {
         cacheFile.delete();
         return;
      }

      AltNode cacheNode = new AltNode(CACHE_ELEMENT);
      cacheNode.setValue(VERSION_ATTRIB, AlteraVersion.VERSION.toString());

      String cachePath = cacheFile.getPath();

      boolean goodCache = true;

      for (Map.Entry<String, Long> entry : fileHashes.entrySet())
      {
         AltNode fileNode = new AltNode(FILE_ELEMENT);
         cacheNode.addChild(fileNode);

         String path = entry.getKey();
         // Paths are stored relative to the cache file and resolved against it again in
         // readCacheFile; if any path still comes back absolute, the cache file is deleted instead
         // of written.
         String relativePath = AltFile.getRelativePath(cachePath, path);
         if (AltFile.isAbsolute(relativePath))
            goodCache = false;

         fileNode.setValue(NAME_ATTRIB, relativePath);
         // The hash is written in base 16 and read back with Long.valueOf(..., 16).
         fileNode.setValue(HASH_ATTRIB, Long.toString(entry.getValue(), 16));
      }

      AltNode entityNode = new AltNode(ENTITY_ELEMENT);
      cacheNode.addChild(entityNode);

      entityNode.addChild(analysisResult);

      AltNode messagesNode = new AltNode(MESSAGES_ELEMENT);
      // The messages node sits inside the entity node, next to the analyzer XML; loadCacheFile
      // depends on this layout.
      entityNode.addChild(messagesNode);
      for (IMessage message : cachedMessages)
      {
         AltNode messageNode = new AltNode(MESSAGE_ELEMENT);
         messagesNode.addChild(messageNode);
         // Levels are stored in lower case and converted back through Utilities.valueOf.
         messageNode.setValue(LEVEL_ATTRIB, message.getLevel().toString().toLowerCase());
         messageNode.setValue(TEXT_ATTRIB, message.getProblemDescription());
      }

      if (goodCache)
      {
         String cacheString = AltNodeXML.toXmlString(cacheNode);

         AltFile.writeFile(cacheFile.getPath(), cacheString);
      }
      else
         cacheFile.delete();
   }

   /**
    * Returns true only when a matching cache file holds exactly one analyzer node besides
    * messages, and in that case sets cachedMds and cachedMessages. When it returns false, those
    * fields are left unchanged and the analyzer runs.
    */
   private boolean loadCacheFile()
   {
      AltNode entityNode = readCacheFile();
      if (entityNode == null)
         return false;

      List<AltNode> entityChildren = entityNode.getChildren();

      AltNode messagesNode = entityNode.getChild(MESSAGES_ELEMENT);
      // Once the messages node is removed, the analyzer's XML should be the only child left.
      entityChildren.remove(messagesNode);

      if (entityChildren.size() != 1)
         return false;

      AltNode quartusNode = entityChildren.get(0);
      QuartusMapDesignAnalyzer analyzer = new QuartusMapDesignAnalyzer();
      List<ModuleDescription> mds = analyzer.analyzeFromXml(quartusNode);
      cachedMds = Collections.unmodifiableList(mds);

      AltNode[] messageChildren = messagesNode.getChildren(MESSAGE_ELEMENT);
      List<IMessage> messages = new ArrayList<IMessage>(messageChildren.length);
      for (AltNode messageNode : messageChildren)
      {
         // Reloaded messages carry EMessageID.Other together with the stored level and text.
         Message message = Message.create(EMessageID.Other);
         message.setLevel(Utilities.valueOf(EMessageLevel.class, messageNode.getValue(LEVEL_ATTRIB)));
         message.setProblemDescription(messageNode.getValue(TEXT_ATTRIB));
         messages.add(message);
      }
      cachedMessages = messages;

      return true;
   }

   /**
    * Returns the entity node only if the cache file reads and parses, carries the running version
    * string, and lists exactly the same path-to-hash map as fileHashes; otherwise returns null.
    */
   private AltNode readCacheFile()
   {
      if (cacheFile == null)
         return null;

      String cacheString = AltFile.readFile(cacheFile);
      if (cacheString == null)
         return null;

      AltNode cacheNode = AltNodeXML.xmlFromString(cacheString);
      if (cacheNode == null)
         return null;

      if (!AlteraVersion.VERSION.toString().equals(cacheNode.getValue(VERSION_ATTRIB)))
         return null;

      String cachePath = cacheFile.getPath();

      Map<String, Long> cacheFileHashes = new HashMap<String, Long>();
      for (AltNode fileNode : cacheNode.getChildren(FILE_ELEMENT))
      {
         String relativePath = fileNode.getValue(NAME_ATTRIB);

         String path = AltFile.getAbsolutePath(cachePath, relativePath);
         // A missing hash attribute reads as 0.
         Long hash = Long.valueOf(fileNode.getValue(HASH_ATTRIB, "0"), 16);

         cacheFileHashes.put(path, hash);
      }

      if (!cacheFileHashes.equals(fileHashes))
         return null;

      return cacheNode.getChild(ENTITY_ELEMENT);
   }

   /**
    * Picks the module whose name equals entityName, ignoring case; returns null when none does or
    * entityName is unset.
    */
   private ModuleDescription getModuleDescription(IMessageLogger logger)
   {
      List<ModuleDescription> mds = analyzeEntity(logger);

      for (ModuleDescription md : mds)
         if (md.getModuleName().equalsIgnoreCase(entityName))
            return md;

      return null;
   }

   public void setEntityName(String entityName)
   {
      this.entityName = entityName;
   }

   public void setParameters(Map<IParameterDescriptor<?>, String> params)
   {
      this.params = params;
   }

   /**
    * Returns the entity's description with the configured parameters applied. Parameters the
    * entity analysis doesn't know, or that have no rendered value or analyzer type, are skipped.
    * Results are cached under a key built from the applied parameters and the entity name, so
    * repeating a parameter set skips the analyzer.
    */
   public ModuleDescription analyzeInstance(IMessageLogger logger)
   {
      ModuleDescription md = getModuleDescription(logger);
      if (md == null)
      {
         // When the entity is not found, all instance results are dropped and null is returned.
         cachedInstances.clear();
         return null;
      }

      QuartusMapInstanceAnalyzer instanceAnalyzer = new QuartusMapInstanceAnalyzer();
      instanceAnalyzer.setLogger(logger);
      setupAnalyser(instanceAnalyzer);
      instanceAnalyzer.setEntityName(md.getModuleName());

      StringBuffer paramsKey = new StringBuffer();

      for (Map.Entry<IParameterDescriptor<?>, String> entry : params.entrySet())
      {
         IParameterDescriptor<?> param = entry.getKey();

         ParameterDescriptor<?> mdParam = md.getParameter(param.getName());
         if (mdParam == null)
            // quartus_map doesn't know about this parameter, don't set it
            continue;

         String value = entry.getValue();
         value = LiveModuleUtils.render1Parameter(param, md, value);

         QuartusMapInstanceAnalyzer.ParameterType parameterType = LiveModuleUtils.getQuartusMapInstanceAnalyzerType(param);

         if ((value != null) && (parameterType != null))
         {
            String paramName = mdParam.getName();
            instanceAnalyzer.addParameterValue(paramName, value, parameterType);

            // Each applied parameter appends name;value;type; and semicolons inside the value are
            // doubled so they cannot read as separators. For example, WIDTH with value a;b
            // contributes WIDTH;a;;b; followed by the type representation and a semicolon.
            paramsKey.append(paramName).append(';');
            paramsKey.append(value.replaceAll(";", ";;")).append(';');
            paramsKey.append(parameterType.getRepresentation()).append(';');
         }
      }

      // with no parameters set and every port width resolved, the entity analysis already describes the instance
      if ((paramsKey.length() == 0) && analysisIsComplete(md))
      {
         cachedInstances.clear();
         return md;
      }

      // The entity name closes the key, so the same parameters for different entities give
      // different entries.
      paramsKey.append(entityName);
      ModuleDescription imd = cachedInstances.get(paramsKey.toString());
      if (imd != null)
         return imd;

      long start = System.currentTimeMillis();
      List<ModuleDescription> descriptions = instanceAnalyzer.analyze();
      long elapse = System.currentTimeMillis() - start;

      if (debugInstanceTime == null)
         debugInstanceTime = new TimingReport();
      debugInstanceTime.addRun(elapse);

      // Keeps the first returned description whose name equals entityName, ignoring case; if there
      // is none, imd stays null and null is stored under the key.
      for (ModuleDescription xmd : Utilities.nonNull(descriptions))
      {
         if (xmd.getModuleName().equalsIgnoreCase(entityName))
         {
            imd = xmd;
            break;
         }
      }

      cachedInstances.put(paramsKey.toString(), imd);
      return imd;
   }

   /**
    * True only when every port width is at least 1; any width below 1 forces an instance analysis
    * even when no parameters apply.
    */
   private boolean analysisIsComplete(ModuleDescription md)
   {
      for (IPort port : md.getPorts())
      {
         int width = port.getWidth();
         if (width < 1)
            return false;
      }

      return true;
   }

   /**
    * Each report puts QME before the entity timing summary or QMI before the instance one. When
    * the entity total is valid, the average per run is added in seconds with one decimal: 65000 ms
    * over 2 runs gives 32500, printed as (32.5s).
    */
   public List<String> getDebugReports()
   {
      List<String> reports = new ArrayList<String>();
      if (debugEntityTime != null)
      {
         String report = "QME:" + debugEntityTime.toString();
         if (debugEntityTimeTotalQuartus >= 0)
         {
            long quartusPerRun = debugEntityTimeTotalQuartus / debugEntityTime.runs;
            report += String.format("(%d.%1ds)", quartusPerRun / 1000L, (quartusPerRun / 100L) % 10L);
         }
         reports.add(report);
      }

      if (debugInstanceTime != null)
      {
         String report = "QMI:" + debugInstanceTime.toString();
         reports.add(report);
      }
      return reports;
   }

   private static MessageDigest md5;

   private File topLevelHdlFile;
   private List<File> supportFiles = Collections.emptyList();

   private File cacheFile;

   private String entityName;
   private Map<IParameterDescriptor<?>, String> params = Collections.emptyMap();

   /**
    * Null means there is no entity result yet; it is set by an analyzer run or a cache load.
    */
   private List<ModuleDescription> cachedMds = null;
   private List<IMessage> cachedMessages = Collections.emptyList();
   /**
    * Null until the first analyzeEntity call, so that first call always counts as a change.
    */
   private Map<String, Long> fileHashes = null;
   /**
    * Instance results keyed by the parameter key from analyzeInstance; cleared whenever the entity
    * result is invalidated.
    */
   private Map<String, ModuleDescription> cachedInstances = new HashMap<String, ModuleDescription>();

   private TimingReport debugEntityTime;
   /**
    * Sum of the analyzer-reported elapsed milliseconds over entity runs, or -1 once any run lacked
    * that message.
    */
   private long debugEntityTimeTotalQuartus = 0L;
   private TimingReport debugInstanceTime;

}

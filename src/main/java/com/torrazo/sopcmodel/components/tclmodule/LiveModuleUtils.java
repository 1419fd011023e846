/*
 * Static helpers for live modules that keep per-object settings in small extension classes
 * attached to parameter descriptors, connection points and ports, and copy those settings when
 * their owners are cloned. File lists reached through IFileInfoListThingie are searched by path
 * suffix and filtered by usage, and the synthesis paths that result are handed to an analyzer as
 * support files. Parameter values are rendered as VHDL generic literals according to an
 * IParameterHDLType extension, and the same extension chooses the QuartusMapInstanceAnalyzer
 * parameter type. A wrapping logger lowers selected messages to debug level, and hidden AUTO
 * system-info descriptors are built from a system's device family and border connection points.
 */
package com.torrazo.sopcmodel.components.tclmodule;

import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IParameterDescriptor;
import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessage;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.entityinterfaces.moduleext.IDeviceFamily;
import com.torrazo.entityinterfaces.moduleext.IModuleSystem2;
import com.torrazo.entityinterfaces.parameterext.IParameterHDLType;
import com.torrazo.entityinterfaces.parameterext.IParameterRequestSystemInfo;
import com.torrazo.hdlcomponent.ModuleDescription;
import com.torrazo.hdlcomponent.QuartusMapInstanceAnalyzer;
import com.torrazo.sopcmodel.ensemble.DeviceFamily;
import com.torrazo.sopcmodel.ensemble.Ensemble;
import com.torrazo.sopcmodel.internal.util.Misc;
import com.torrazo.sopcmodel.util.Message;
import com.torrazo.sopcmodel.util.MessageLogger;
import com.torrazo.sopcmodel.util.ParameterDescriptor;
import com.torrazo.sopcmodel.util.Port;
import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.Utilities;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LiveModuleUtils
{
  /**
   * Extra per-parameter flags kept as an extension on a ParameterDescriptor; a new instance has
   * systemH and affectsElaboration set and automatic cleared.
   */
  protected static class ParameterExtras {
    private boolean systemH;
    private boolean affectsElaboration;
    private boolean automatic;

    public ParameterExtras()
    {
      systemH = true;
      affectsElaboration = true;
      automatic = false;
    }

    /**
     * Returns a separate instance with the same three flags, so flags changed on the copy leave
     * the original as it was.
     */
    public static ParameterExtras clone(ParameterExtras original) {
      ParameterExtras result = new ParameterExtras();
      result.setAffectsElaboration(original.isAffectsElaboration());
      result.setSystemH(original.isSystemH());
      result.setAutomatic(original.isAutomatic());
      return result;
    }

    public boolean isAffectsElaboration() {
      return affectsElaboration;
    }

    public void setAffectsElaboration(boolean affectsElaboration) {
      this.affectsElaboration = affectsElaboration;
    }

    public boolean isSystemH() {
      return systemH;
    }

    public void setSystemH(boolean systemH) {
      this.systemH = systemH;
    }

    public boolean isAutomatic() {
      return automatic;
    }

    public void setAutomatic(boolean automatic) {
      this.automatic = automatic;
    }
  }
  
  /**
   * Looks up the ParameterExtras extension and, when there is none, stores a new default instance
   * on the descriptor with addExtension before returning it; a null descriptor gives null.
   */
  public static ParameterExtras getParameterExtras(ParameterDescriptor<?> pd)
  {
    ParameterExtras pe = null;
    if(pd != null){
      pe = pd.getExtension(ParameterExtras.class);
      if(pe == null){
        pe = new ParameterExtras();
        pd.addExtension(ParameterExtras.class, pe);
      }
    }
    return pe;
  }

  /**
   * Extra per-connection-point settings: an enabled flag, an internal point name, a lazily created
   * assignment map and an optional port-name map.
   */
  static class ConnectionPointExtras {

    private boolean enabled = true;
    private String internalPointName;
    private Map<String, String> assignments;
    private Map<String, String> portNameMap;
    private final static String SPACE = " ";

    ConnectionPointExtras() {
    }

    /**
     * Copy constructor that gives the copy its own HashMaps, so edits to its assignments or port
     * map do not reach the base; a null base leaves the defaults (enabled, everything else null).
     */
    ConnectionPointExtras(ConnectionPointExtras base) {
      if (base != null) {
        this.enabled = base.enabled;
        this.internalPointName = base.internalPointName;
        if (base.assignments != null) {
          this.assignments = new HashMap<String, String>(base.assignments);
        }
        if (base.portNameMap != null) {
          this.portNameMap = new HashMap<String, String>(base.portNameMap);
        }
      }
    }

    //Enabled by default.
    public boolean isEnabled() {
      return enabled;
    }

    public void setEnabled(boolean enabled) {
      this.enabled = enabled;
    }

    public String getInternalPointName() {
      return internalPointName;
    }

    public void setInternalPointName(String internalPointName) {
      this.internalPointName = internalPointName;
    }

    /**
     * Creates an empty map on first use, so callers can put entries into the returned map directly
     * and never see null.
     */
    public Map<String, String> getAssignments() {
      if(assignments == null){
        assignments = new HashMap<String, String>();
      }
      return assignments;
    }

    /**
     * Stores the caller's map itself, so later changes to that map show through getPortNameMap.
     */
    public void setPortNameMap(Map<String, String> portNameMap) {
      this.portNameMap = portNameMap;
    }

    /**
     * May return null when no map was ever set, unlike getAssignments.
     */
    public Map<String, String> getPortNameMap() {
      return portNameMap;
    }

    /**
     * Parses a whitespace-separated list of alternating key and value tokens; blank input gives an
     * empty map, and the LinkedHashMap keeps the pairs in input order.
     */
    static Map<String, String> stringToPortMap(String value) {
      Map<String, String> portMap = new LinkedHashMap<String, String>();
      if (AltString.isBlank(value)) {
        return portMap;
      }
      //Strip off leading and trailing whitespace in this space-delimited
      //list of stuff.
      value = value.trim();

      //Covert all strange whitespace to just ' '. String.split(" ") won't do
      //for any odd whitespace at all.
      value = value.replaceAll("\\s+", SPACE);

      // For example " a  b\tc d e" becomes "a b c d e", giving {a=b, c=d}; the unpaired last token
      // "e" is dropped, and a key that repeats keeps its first position but takes the later value.
      String[] mapAsArray = value.split(SPACE);
      for (int i = 0; i < mapAsArray.length; i += 2) {
        //Hope for alternating lstring and rstring pairs
        if (i < mapAsArray.length - 1) {
          String key = mapAsArray[i];
          String val = mapAsArray[i + 1];
          portMap.put(key, val);
        }
      }
      return portMap;
    }

    /**
     * Inverse of stringToPortMap: {a=b, c=d} is flattened to "a b c d", which parses back to the
     * same map; a null map gives null.
     */
    static String portMapToString(Map<String, String> portMap) {
      if (portMap == null) {
        return null;
      }
      //Create an array large enough to hold each key and value
      int flatLen = 2 * portMap.size();
      String[] mapAsArray = new String[flatLen];
      int i = 0;
      for (String key : portMap.keySet()) {
        mapAsArray[i++] = key;
        mapAsArray[i++] = portMap.get(key);
      }
      return AltString.join(mapAsArray, SPACE);
    }
  }

  /**
   * Copies the descriptor with ParameterDescriptor.create and then attaches a separate copy of any
   * ParameterExtras, so the clone's flags can change without touching the source.
   */
  public static ParameterDescriptor<?> clone(IParameterDescriptor<?> pd)
  {
    ParameterDescriptor<?> pd2 = ParameterDescriptor.create(pd);
    ParameterExtras pe = pd.getExtension(ParameterExtras.class);
    if(pe != null){
      ParameterExtras pe2 = ParameterExtras.clone(pe);
      pd2.addExtension(ParameterExtras.class, pe2);
    }
    return pd2;
  }
  

   public static interface IFileInfoListThingie {
    List<LiveModuleClass.FileInfo> getFiles();
    void setFiles(List<LiveModuleClass.FileInfo> files);
  }
  
  /**
   * Replaces the entry for the new file's path and then appends the new entry, so a replaced file
   * moves to the end of the list; a null owner, file or file list makes this do nothing.
   */
  public static void addFile(IFileInfoListThingie filt, LiveModuleClass.FileInfo file){
    if(filt==null||file==null){
      return;
    }
    List<LiveModuleClass.FileInfo> files = filt.getFiles();
    if(files == null){
      return;
    }
    // The lookup matches by suffix as well as exact path, so an existing entry whose path only
    // ends with "/" plus the new path is also replaced; only the first match is removed.
    LiveModuleClass.FileInfo already = findFile(files, file.getPath());
    if(already != null){
      files.remove(already);
    }
    files.add(file);
    filt.setFiles(files);
  }
  
  /**
   * Returns null when the owner, its file list or the fragment is null; otherwise it defers to the
   * list version below.
   */
  public static LiveModuleClass.FileInfo findFile(IFileInfoListThingie filt,String pathFragment)
  {
    if(filt==null){
      return null;
    }
    List<LiveModuleClass.FileInfo> files = filt.getFiles();
    if(files == null||pathFragment==null){
      return null;
    }
    return LiveModuleUtils.findFile(files,pathFragment);      
  }
  
  /**
   * Returns the first entry whose path, after slash normalisation, equals the fragment or ends
   * with "/" plus the fragment; entries with a null path are skipped.
   */
  public static LiveModuleClass.FileInfo findFile(List<LiveModuleClass.FileInfo> files,String pathFragment){
    pathFragment = AltFile.goodSlash(pathFragment);
    String sPathFragment = pathFragment;
    // For example "rtl/top.v" becomes "/rtl/top.v", which matches "/proj/rtl/top.v" but not
    // "/proj/myrtl/top.v".
    if(!sPathFragment.startsWith("/")){
      //match a suffix only at a directory boundary
      sPathFragment = "/"+sPathFragment;
    }
    for(LiveModuleClass.FileInfo fi : files){
      String fiPath = fi.getPath();
      if(fiPath==null){
        continue;
      }
      if(fiPath.equals(pathFragment) || fiPath.endsWith(sPathFragment)){
        return fi;
      }
    }
    return null;
  }

  /**
   * Keeps, in list order, each file whose getUsage is true for at least one of the given usages; a
   * null list gives null, while null or empty usages give an empty list.
   */
  public static List<LiveModuleClass.FileInfo> findFiles(List<LiveModuleClass.FileInfo> files,LiveModuleClass.FileInfo.EFileUsage... usages){
    if(files==null){
      return null;
    }
    List<LiveModuleClass.FileInfo> result = new ArrayList<LiveModuleClass.FileInfo>();
    if(usages==null){
      return result;
    }
    for(LiveModuleClass.FileInfo fi : files){
      boolean in = false;
      for(LiveModuleClass.FileInfo.EFileUsage usage : usages){
        in |= fi.getUsage(usage);
      }
      if(in){
        result.add(fi);
      }
    }    
    return result;
  }
  /**
   * Collects the paths of SYNTHESIS files, drops null paths and any path that equals
   * topLevelFileSkip exactly, and returns how many were passed to setSupportFiles.
   */
  public static int addSynthesisFilesToQuartusMapAnalyzer(HdlAnalyzer qm,IFileInfoListThingie filesOwner,String topLevelFileSkip){
    int result = 0;
    List<String> files = findFilePaths(filesOwner,LiveModuleClass.FileInfo.EFileUsage.SYNTHESIS);
    if(files==null){
      files = Collections.emptyList();
    }
    List<File> supportFiles = new ArrayList<File>(files.size());
    for(String file : files){
      if(file==null){
        continue;
      }
      if(topLevelFileSkip!=null && topLevelFileSkip.equals(file)){
        continue;
      }
      File fileF = new File(file);
      supportFiles.add(fileF);
      result++;
    }
    // Called even when the list is empty, so the analyzer's support files are always set to
    // exactly this list.
    qm.setSupportFiles(supportFiles);
    return result;
  }
  
  /**
   * Null only when the owner is null; otherwise the list holds each matching file's path in order,
   * and a file with a null path contributes a null entry.
   */
  public static List<String> findFilePaths(IFileInfoListThingie filt,LiveModuleClass.FileInfo.EFileUsage... usages){
    if(filt==null){
      return null;
    }
    List<LiveModuleClass.FileInfo> fis = filt.getFiles();
    fis = LiveModuleUtils.findFiles(fis, usages);
    List<String> result = new ArrayList<String>();
    if(fis!=null){
      for(LiveModuleClass.FileInfo fi : fis){
        String p = fi.getPath();
        result.add(p);
      }
    }
    return result;
  }

  public static enum EPortVhdlType {AUTO, STD_LOGIC_VECTOR, STD_LOGIC};
  
  /**
   * Extra per-port settings; a new instance has VHDL type AUTO, no termination, a termination
   * value of zero and no driver.
   */
  static class PortExtras {
    private Port port;
    private String interfaceName;
    private LiveModuleUtils.EPortVhdlType vhdlType;
    private boolean termination;
    private BigInteger terminationValue;
    private String drivenBy;
    
    public PortExtras(Port port, String interfaceName){
      this.port = port;
      this.interfaceName = interfaceName;
      this.vhdlType = LiveModuleUtils.EPortVhdlType.AUTO;
      this.termination = false;
      this.terminationValue = BigInteger.ZERO;
      this.drivenBy = null;   
    }

    /**
     * Copies every setting from another PortExtras; when no new port is given, a copy of the
     * other's port is made with Port.create, so the two never share a Port in that case.
     */
    public PortExtras(PortExtras other, Port newPort){
      if(newPort==null){
        newPort = Port.create(other.port);
      }
      this.port = newPort;
      this.interfaceName = other.interfaceName;
      this.vhdlType = other.vhdlType;
      this.termination = other.termination;
      // The BigInteger is shared rather than copied, and BigInteger values cannot be changed.
      this.terminationValue = other.terminationValue;
      this.drivenBy = other.drivenBy;
    }
    
    public Port getPort() {
      return port;
    }


    public void setInterfaceName(String interfaceName) {
      this.interfaceName = interfaceName;
    }

    public String getInterfaceName() {
      return interfaceName;
    }

    public LiveModuleUtils.EPortVhdlType getVhdlType() {
      return vhdlType;
    }

    public void setVhdlType(LiveModuleUtils.EPortVhdlType vhdlType) {
      this.vhdlType = vhdlType;
    }

    public boolean isTermination() {
      return termination;
    }

    public void setTermination(boolean termination) {
      this.termination = termination;
    }

    public BigInteger getTerminationValue() {
      return terminationValue;
    }

    public void setTerminationValue(BigInteger terminationValue) {
      this.terminationValue = terminationValue;
    }
    
    public void setDrivenBy(String drivenBy) {
      this.drivenBy = drivenBy;
    }

    public String getDrivenBy() {
      return drivenBy;
    }
  }

  /**
   * Width in bits of the upper bound of the first legal range, or -1 when the descriptor is null,
   * has no ranges, or the bound is neither BigInteger nor Integer.
   */
  protected static int getStdLogicWidth(IParameterDescriptor pd) {
    int result = -1;
    if (pd == null) {
      return result;
    }
    List<IParameterDescriptor.Range> ranges = pd.getLegalRanges();
    if (ranges == null || ranges.size() < 1) {
      return result;
    }
    IParameterDescriptor.Range range = ranges.get(0);
    Object high = range.getHigh();
    if (high instanceof BigInteger) {
      BigInteger b = (BigInteger) high;
      // bitLength gives the minimal two's-complement width without sign bit: a bound of 255 gives
      // 8 and a bound of 256 gives 9.
      result = b.bitLength();
      return result;
    }
    if (!(high instanceof Integer)) {
      return result;
    }
    int x = (Integer) high;
    // Integer bounds go through Utilities.digitsNeeded in base 2 rather than bitLength.
    result = Utilities.digitsNeeded(x, 2);
    return result;
  }
  
  /**
   * Turns a parameter value into the literal that its VHDL generic type needs; a value with no
   * IParameterHDLType extension, or with a null type, is returned unchanged.
   */
  public static String render1Parameter(IParameterDescriptor<?> pd,ModuleDescription md,String parameterValue)
  {
    String pdName = pd.getName();
    IParameterHDLType hdlTypeExt = pd.getExtension(IParameterHDLType.class);
    if(hdlTypeExt == null){
      return parameterValue;
    }
    IParameterHDLType.VHDLGenericType hdlType = hdlTypeExt.getParameterHDLType();
    if(hdlType != null){
      switch(hdlType){
        case BOOLEAN:
          boolean vb = AltString.stringToBoolean(parameterValue);
          // For example "true" is written as TRUE; the text is read through
          // AltString.stringToBoolean.
          parameterValue = vb ? "TRUE" : "FALSE";
          break;
        case STD_LOGIC_VECTOR:
          //the width comes from the module description's parameter ranges when available
          IParameterDescriptor<?> mpd = pd;
          // When a module description is given, the width comes from its parameter of the same
          // name rather than from this descriptor; if it has no such parameter the width is -1 and
          // the result is null.
          if(md!=null){
            mpd = md.getParameter(pdName);
          }
          int width = getStdLogicWidth(mpd);
          // A null result means no width could be found, so callers get null rather than an
          // unsized value.
          if(width < 0){
            parameterValue = null;
            break;
          }
          BigInteger x = AltString.stringToBig(parameterValue);
          // The value is written in radix 2 using the width from the range: with an upper bound of
          // 255 the width is 8.
          parameterValue = AltString.bigToRadixString(x,width,2);
          break;
        case STD_LOGIC:
          boolean vl = AltString.stringToBoolean(parameterValue);
          // STD_LOGIC values become the quoted VHDL character literals '1' or '0'.
          parameterValue = vl ? "'1'" : "'0'";
          break;
      }
    }
    return parameterValue;
  }

  /**
   * Picks the analyzer parameter type first from the Java type, with int upgraded to Integer
   * giving DECIMAL and String giving STRING, and then lets the HDL type extension override it.
   */
  public static QuartusMapInstanceAnalyzer.ParameterType getQuartusMapInstanceAnalyzerType(IParameterDescriptor<?> pd)
  {
    Class<?> type = pd.getType();
    // Stays null for Java types other than Integer and String unless an HDL type extension sets
    // it.
    QuartusMapInstanceAnalyzer.ParameterType parameterType = null;
    Class<?> upType = Misc.upgradePrimitiveType(type);
    if(upType == Integer.class){
      parameterType = QuartusMapInstanceAnalyzer.ParameterType.DECIMAL;
    }
    else if(type == String.class){
      parameterType = QuartusMapInstanceAnalyzer.ParameterType.STRING;
    }
    IParameterHDLType hdlTypeExt = pd.getExtension(IParameterHDLType.class);
    if(hdlTypeExt == null){
      return parameterType;
    }
    IParameterHDLType.VHDLGenericType hdlType = hdlTypeExt.getParameterHDLType();
    if(hdlType == null){
      return parameterType;
    }
    // BOOLEAN and STD_LOGIC are passed as ENUM and STD_LOGIC_VECTOR as BINARY, which matches the
    // TRUE/FALSE, '1'/'0' and binary strings produced by render1Parameter.
    switch(hdlType){
      case BOOLEAN:
        parameterType = QuartusMapInstanceAnalyzer.ParameterType.ENUM;
        break;
      case STD_LOGIC:
        parameterType = QuartusMapInstanceAnalyzer.ParameterType.ENUM;
        break;
      case STD_LOGIC_VECTOR:
        parameterType = QuartusMapInstanceAnalyzer.ParameterType.BINARY;
        break;
    }
    return parameterType;
  }

  /**
   * A wrapper (decorator) on IMessageLogger which downgrades
   * author-only, non-error messages from the given sources to debug level.
   */
  static class DowngradingMessageLogger implements IMessageLogger {
    //The logger to wrap
    private IMessageLogger baseLogger;
    //Set to true to hide messages from these sources
    private boolean hideAuthor;
    //The names of the sources of messages that will be hidden if the above is set
    private List<String> sourceNames;

    /**
     * Create a logger which downgrades messages under some rules
     *
     * @param baseLogger  The logger to downgrade messages to, or null to create
     *                    a new MessageLogger
     * @param hideAuthor  Set to true to hide the specified messages from the
     *                    specified sources
     * @param sourceNames Sources of message to do downgrading for
     */
    public DowngradingMessageLogger(IMessageLogger baseLogger, boolean hideAuthor, String... sourceNames) {
      this.baseLogger = baseLogger != null ? baseLogger : MessageLogger.create();
      this.hideAuthor = hideAuthor;
      // With no source names the list is empty, so no message is ever downgraded.
      this.sourceNames = Arrays.asList(sourceNames);
    }

    @Override
    public void receiveMessage(IMessage message) {
      // A copy is made with Message.create and lowered to Debug, so the caller's message object
      // keeps its own level.
      if (hideAuthor && messageAuthorOnly(message)) {
        Message m = Message.create(message);
        m.setLevel(EMessageLevel.Debug);
        message = m;
      }
      baseLogger.receiveMessage(message);
    }

    /**
     * True only when the message's object name is one of the sources, its level is not Error, and
     * it is a Message whose problem enum is a Msgs value marked author-only; any other IMessage is
     * passed on as it is.
     */
    private boolean messageAuthorOnly(IMessage message) {
      if (!sourceNames.contains(message.getObjectName())) {
        return false;
      }
      //Never downgrade errors
      if (message.getLevel() == EMessageLevel.Error) {
        return false;
      }
      if (message instanceof Message) {
        //Downgrade certain other messages
        Enum e = ((Message) message).getProblemEnum();
        if (e instanceof Msgs) {
          Msgs msgsEnum = (Msgs) e;
          return msgsEnum.isAuthorOnly();
        }
      }
      return false;
    }
  }
  
  /**
   * Builds the hidden system-info parameters a module needs: a device family entry first, then
   * three entries for each clock sink border point, then one tristate-conduit entry if any
   * tristate conduit slave exists.
   */
  public static List<ParameterDescriptor<?>> getRequiredSystemInfosForSystem(IModuleSystem2 system)
  {
    List<ParameterDescriptor<?>> systemInfos = new ArrayList<ParameterDescriptor<?>>();
    //DEVICE_FAMILY always in requested sysinfo list.
    ParameterDescriptor<?> deviceFamilyPd = 
      createAutoSystemInfo(IParameterRequestSystemInfo.ESystemInfoType.DEVICE_FAMILY,String.class);
    // The device family default is only filled in for an Ensemble with a known family that
    // resolves to an IDeviceFamily; otherwise it stays at the empty-string default.
    if (system instanceof Ensemble) {
      Ensemble e = (Ensemble) system;
      IDeviceFamily.EDeviceFamily deviceFamily = e.getDeviceFamily();
      if (deviceFamily != null && deviceFamily != IDeviceFamily.EDeviceFamily.UNKNOWN) {
        IDeviceFamily iDeviceFamily = DeviceFamily.getDeviceFamily(deviceFamily);
        if (iDeviceFamily != null) {
          String deviceFamilyDefaultValue = iDeviceFamily.getDisplayName();
          deviceFamilyPd.setDefaultValue(deviceFamilyDefaultValue);
        }
      }
    }
    systemInfos.add(deviceFamilyPd);
    boolean hasTristateConduitSlave = false;
    // Entries follow the iteration order of the border connection point map, and a clock sink is a
    // "clock" point that is not a start.
    Collection<IConnectionPoint> borders = system.getBorderConnectionPointMap().values();
    for (IConnectionPoint border : borders) {
      String name = border.getName();
      String type = border.getType();
      boolean start = border.isStart();
      boolean isClockSink = "clock".equals(type) && !start;
      boolean isTCSlave = "tristate_conduit".equals(type) && !start;
      if (isClockSink) {
        // Each clock sink named "clk" adds AUTO_CLK_CLOCK_RATE (Long) plus AUTO_CLK_CLOCK_DOMAIN
        // and AUTO_CLK_RESET_DOMAIN (Integer).
        ParameterDescriptor<?> clockRate = createAutoSystemInfo(IParameterRequestSystemInfo.ESystemInfoType.CLOCK_RATE,Long.class,name);
        ParameterDescriptor<?> clockDomain = createAutoSystemInfo(IParameterRequestSystemInfo.ESystemInfoType.CLOCK_DOMAIN,Integer.class,name);
        ParameterDescriptor<?> resetDomain = createAutoSystemInfo(IParameterRequestSystemInfo.ESystemInfoType.RESET_DOMAIN,Integer.class,name);
        systemInfos.add(clockRate);
        systemInfos.add(clockDomain);
        systemInfos.add(resetDomain);
      }
      if (isTCSlave) {
        hasTristateConduitSlave = true;
      }
    }
    // However many tristate conduit slaves there are, only one AUTO_TRISTATECONDUIT_MASTERS entry
    // is added, with argument "*".
    if (hasTristateConduitSlave) {
      ParameterDescriptor<?> tscm = createAutoSystemInfo(IParameterRequestSystemInfo.ESystemInfoType.TRISTATECONDUIT_MASTERS,String.class,"*");
      systemInfos.add(tscm);
    }
    return systemInfos;
  }
  /**
   * Makes a hidden descriptor named AUTO, then the upper-cased interface name if one was given and
   * it is not "*", then the sysinfo type name.
   */
  private static ParameterDescriptor<?> createAutoSystemInfo(IParameterRequestSystemInfo.ESystemInfoType sysinfoType, 
                                                             Class<?> parameterType,
                                                             String ... args){
    ParameterDescriptor pd = ParameterDescriptor.create();
    String name = "AUTO";
    String sysinfoTypeString = sysinfoType.toString();
    String displayName = "Auto "+sysinfoTypeString;
    String description = sysinfoTypeString.toLowerCase();    
    String interfaceName = null;
    // Only the first extra argument is used; a blank one counts the same as none and sets no
    // system-info argument.
    if(args.length > 0){
      interfaceName = args[0];
    }
    if(AltString.isNotBlank(interfaceName)){
      // "*" is still stored as the system-info argument but is kept out of the name and
      // description, giving AUTO_TRISTATECONDUIT_MASTERS.
      if(!interfaceName.equals("*")){
        name += ("_"+interfaceName.toUpperCase());
        description += (" for interface "+interfaceName);
      }
      pd.setSystemInfoArg(interfaceName);
    }
    name += ("_"+sysinfoType.name());
    pd.setName(name);
    pd.setType(parameterType);
    pd.setDisplayName(displayName);
    pd.setDescription(description);
    pd.setSystemInfoType(sysinfoType);
    pd.setVisible(false);
    // Defaults depend on the type: an empty string for String, and -1 for Long and Integer with a
    // legal range from -1 to that type's MAX_VALUE; other types get no default.
    if(parameterType == String.class){
      pd.setDefaultValue("");
    }
    else if (parameterType == Long.class){
      pd.setDefaultValue(-1l);
      pd.setSingleLegalRange(-1l, Long.MAX_VALUE);
    }
    else if (parameterType == Integer.class){
      pd.setDefaultValue(-1);
      pd.setSingleLegalRange(-1, Integer.MAX_VALUE);
    }
    return pd;
  }    
}

/*
 * Produces the text of a _hw.tcl component description for a generated component. getReport fills
 * a LiveModuleClass from the first entity generation record: its name, top-level HDL module and
 * file, and the full list of generated files. It then copies each mutable connection point of the
 * component into the model, sets its Tcl file to name_hw.tcl in the output directory, and hands
 * the model to LiveModuleTclWriter, whose text is returned. Two static helpers filter generated
 * files by type and pick the top-level HDL file from them.
 */
package com.torrazo.sopcmodel.components.tclmodule;

import com.torrazo.entityinterfaces.FileType;
import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IMutableConnectionPoint;
import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.message.IMessage;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.sopc.generator.DeploymentReportBase;
import com.torrazo.sopc.generator.IGenerationReport;
import com.torrazo.sopc.generator.Util;
import com.torrazo.sopc.generator.UtilMsgs;
import com.torrazo.sopcmodel.util.MessageUtils;
import com.torrazo.utilities.AltFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeploymentReportHwTcl extends DeploymentReportBase implements IGenerationReport
{
   @Override
   public String getReport(List<Util.EntityGenerationInfo> egis,
                           List<IMessage> messages,
                           IMessageLogger logger)
   {
      LiveModuleClass lmc = LiveModuleClass.create();

      // Default name used when there is no generation record; the model then gets no name or
      // files, and this only sets the Tcl file name, tcl_component_hw.tcl.
      String name = "tcl_component";
      if (egis.size() > 0)
      {
         // Only the first record is used; any further records are ignored.
         Util.EntityGenerationInfo one = egis.get(0);

         List<Util.EntityFileInfo> generatedFiles = one.getGeneratedFiles(true, true);
         // Only HDL and SDC files are candidates for the top-level file, but every generated file
         // is still recorded in the loop below.
         List<String> paths = getGfiPaths(generatedFiles,
                                          FileType.SYSTEM_VERILOG,
                                          FileType.SYSTEM_VERILOG_ENCRYPT,
                                          FileType.VERILOG,
                                          FileType.VERILOG_ENCRYPT,
                                          FileType.VHDL,
                                          FileType.VHDL_ENCRYPT,
                                          FileType.SDC);

         name = one.getName();
         // Null when no candidate file is named after the entity.
         String topLevelPath = findTopLevelFile(paths, name);
         lmc.setName(name);
         // The top-level module name is taken to be the same as the entity name.
         lmc.setTopLevelHdlModule(name);
         lmc.setTopLevelHdlFile(topLevelPath);

         List<LiveModuleClass.FileInfo> files = new ArrayList<LiveModuleClass.FileInfo>();
         for (Util.EntityFileInfo gfi : generatedFiles)
         {
            LiveModuleClass.FileInfo fi = new LiveModuleClass.FileInfo(gfi.getPath(), true, true);
            files.add(fi);
         }
         lmc.setFiles(files);
      }

      IModule component = getComponent();

      for (IConnectionPoint point : component.getConnectionPoints())
      {
         if (point instanceof IMutableConnectionPoint)
         {
            IMutableConnectionPoint mPoint = (IMutableConnectionPoint)point;
            // Each mutable point is added as a copy made by cloneConnectionPoint; any other
            // implementation is logged as an internal error naming its class and is left out of
            // the model.
            IMutableConnectionPoint cPoint = LiveModulePointsAndPorts.cloneConnectionPoint(mPoint);
            lmc.addConnectionPoint(cPoint);
         }
         else
         {
            MessageUtils.errorF(logger, this, EMessageID.GenerationRelated, UtilMsgs.INTERNAL_ERROR, point.getClass().getName());
         }
      }

      String outputDirectory = getOutputDirectory();
      // For example, name foo and output directory d give the absolute path d/foo_hw.tcl.
      lmc.setTclFile(AltFile.getAbsolutePath(outputDirectory, name + "_hw.tcl"));
      return LiveModuleTclWriter.getTcl(lmc);
   }

   /**
    * Returns the paths of files whose type is one of fileTypes, keeping input order; an empty
    * fileTypes gives an empty list.
    */
   private static List<String> getGfiPaths(List<Util.EntityFileInfo> gfis, FileType... fileTypes)
   {
      List<String> result = new ArrayList<String>();
      List<FileType> fileTypeList = Arrays.asList(fileTypes);
      for (Util.EntityFileInfo gfi : gfis)
      {
         String path = gfi.getPath();
         FileType type = gfi.getType();
         if (fileTypeList.contains(type))
         {
            result.add(path);
         }
      }
      return result;
   }

   /**
    * Returns the first path whose leaf name is instanceName plus .v or .vhd, ignoring directories:
    * for foo, .../foo.v or .../foo.vhd match but foo.sv does not. Returns null when no path
    * matches.
    */
   private static String findTopLevelFile(List<String> paths, String instanceName)
   {
      String leafV = instanceName + ".v";
      String leafVhd = instanceName + ".vhd";
      for (String path : paths)
      {
         String name = AltFile.getName(path);
         if (leafV.equals(name))
         {
            return path;
         }
         if (leafVhd.equals(name))
         {
            return path;
         }
      }
      return null;
   }
}

/*
 * Recognises Verilog and VHDL wizard variation files by two header comments and an embedded
 * retrieval XML block, and turns each one into a single catalog card for an internal module in the
 * Variations category. analyseFile reads the file, and internalAnalyseFile checks the header and
 * the XML root. The card holds only the path and a getter, so the element class is built later, on
 * request, by re-reading the file. Building it parses the XML instance and adds one child
 * instance, with its generics, to a live module. It then warns when the header's wizard name
 * differs from the child's display name and version.
 */
package com.torrazo.sopcmodel.components.tclmodule;

import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.librarianinterfaces.ECatalogCardTag;
import com.torrazo.librarianinterfaces.ICatalogCard;
import com.torrazo.librarianinterfaces.ILibrarian;
import com.torrazo.librarianinterfaces.IVersion;
import com.torrazo.sopcmodel.ensemble.Ensemble;
import com.torrazo.sopcmodel.extensions.ICatalogCardFactory2;
import com.torrazo.sopcmodel.util.CatalogCard;
import com.torrazo.sopcmodel.util.MessageUtils;
import com.torrazo.sopcmodel.util.Version;
import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.altNode.AltNode;
import com.torrazo.utilities.altNode.AltNodeException;
import com.torrazo.utilities.altNode.AltNodeXML;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/** The class that converts TCL IP Variations (also known as MegaWizard variations) e.g. ledr_base.v into IP Catalog
 * Components.
 *
 */
public class MegaVariationFactory implements ICatalogCardFactory2
   {
   /**
    * The XML root must have this key; entity-name and version are read from it, and each generic
    * child supplies a name/value pair.
    */
   private static final String XML_INSTANCE = "instance";

   private static final String XML_ENTITY_NAME = "entity-name";

   private static final String XML_VERSION = "version";

   private static final String XML_GENERIC = "generic";

   private static final String XML_GENERIC_NAME = "name";

   private static final String XML_GENERIC_VALUE = "value";

   /**
    * Passed to LiveModuleClass.create whenever an element class is built, so setLibrarian has to
    * run before any card's object getter is used.
    */
   private ILibrarian librarian;

   /**
    * getComment picks the comment marker from the extension: .vhd, in any case, reads "--"
    * comments and any other name reads "//".
    */
   private static String[] extensions =
      {
      ".v", ".vhd"
      };


   public String[] getFileExtensions()
      { return extensions; }

   public void setLibrarian(ILibrarian librarian)
      { this.librarian = librarian; }

   /** Turns a catalog file into zero or more Catalog Cards.
    *
    * @param file the file to be analysed.
    * @param logger receives messages about the file if necessary.
    * @return the Catalog Cards that represent the file
    */
   @Override
   public Collection<ICatalogCard> analyseFile(File file, IMessageLogger logger)
      {
      String filePath = AltFile.getAbsolutePath(file);
      String contents = AltFile.readFile(filePath);
      ICatalogCard card = null;
      // A null from readFile is the only case logged here; a readable file that is not a variation
      // gives an empty result without a message.
      if (contents == null)
         MessageUtils.errorF(logger, null, EMessageID.Other, Msgs.NO_FILE, filePath);
      else
         {
         card = internalAnalyseFile(filePath, contents, logger);
         }
      // There is at most one card per file: a singleton when the file qualifies, otherwise empty.
      if (card != null)
         return Collections.singletonList(card);
      else
         return Collections.emptyList();
      }

   /** converts the contents of a correctly formatted IP variation module-file into
    * a Catalog Card, otherwise returns null.
    */
   CatalogCard internalAnalyseFile(String filePath, final String contents, IMessageLogger logger)
      {
      // Both header checks and the XML extraction depend on this marker, so the same file read
      // with the wrong extension is not recognised.
      final String comment  = getComment(filePath);
      final String mwizName = findMagicComment(contents, comment);
      // A first line without the wizard prefix, or no deferred-generation marker, means an
      // ordinary HDL file rather than a variation.
      if (mwizName == null)
         return null;

      String xmlContents = findXmlContents(contents, comment);
      AltNode instance = null;
      try
         { instance = AltNodeXML.xmlFromString(xmlContents); }
      catch (AltNodeException ex)
         { return null; }

      if (!instance.getKey().equals(XML_INSTANCE))
         return null;

      final CatalogCard card = CatalogCard.create();
      card.setFilePath(filePath);
      card.setSourceFiles(Collections.singletonList(filePath));
      card.setFactoryName(getClass().getSimpleName());

      // The file's base name becomes the card name, and the version comes from Version.create()
      // rather than from the XML.
      final String systemName = AltFile.getBaseName(filePath);
      card.setType(IElementClass.class);
      card.setSubtype(IModule.class);
      card.setName(systemName);
      card.setVersion(Version.create());
      card.setCategories(new String[]
         {
         "Variations"
         });

      final Map<ECatalogCardTag, String> tagMap = new EnumMap<ECatalogCardTag, String>(ECatalogCardTag.class);
      // The INTERNAL_COMPONENT tag matches the INTERNAL property that getElementClass sets on the
      // built module.
      tagMap.put(ECatalogCardTag.INTERNAL_COMPONENT, Boolean.TRUE.toString());
      card.setTags(tagMap);

      // The element class is built lazily: each request rebuilds it from the file, and any type
      // other than IElementClass gets null.
      card.setObjectGetter(new CatalogCard.IObjectGetter()
         {
         public <T> T getObject(Class<T> clazz, IMessageLogger logger)
            {
            if (clazz != IElementClass.class)
               return null;
            return clazz.cast(MegaVariationFactory.this.getElementClass(card, logger));
            }
         });

      return card;
      }

   public IElementClass<?> getElementClass(CatalogCard card, IMessageLogger logger)
      {
      String filePath = card.getFilePath();
      String contents = AltFile.readFile(filePath);
      if (contents == null)
         return null;

      // The file is re-checked, so one that has vanished or stopped being a variation since
      // cataloguing gives null instead of a class.
      CatalogCard analysed = internalAnalyseFile(filePath, contents, logger);
      if (analysed == null)
         return null;

      return getElementClass(filePath, contents, logger);
      }

   /** Called to get the {@code IElementClass} for a variation file; pass it the contents of the file.
    *
    * @param filePath the name of the file.
    * @param contents the contents of the file.
    * @param logger collects messages while the file is analysed.
    * @return an {@code IElementClass} for the variation file.
    */
   IElementClass<?> getElementClass(String filePath, String contents, IMessageLogger logger)
      {
      String comment = getComment(filePath);
      String xmlContents = findXmlContents(contents, comment);
      // No root-key check happens here; the card-based overload validates the file before calling
      // this.
      AltNode instance = AltNodeXML.xmlFromString(xmlContents);

      LiveModuleClass result = LiveModuleClass.create(librarian);
      result.setTclFile(filePath);

      String systemName = AltFile.getBaseName(filePath);
      result.setName(systemName);

      // The GLOBAL-context scriptable configures the module; the properties put it in the
      // Variations group, mark it internal and turn on variation mode.
      LiveModuleScriptable lms = LiveModuleScriptable.create(LiveModuleScriptable.EContext.GLOBAL, result, null, logger);
      lms.setPackageVersion(LiveModuleClass.EPackageVersion.ACDS_9_1);
      lms.setProperty(LiveModuleScriptable.EModuleProperty.GROUP, "Variations");
      lms.setProperty(LiveModuleScriptable.EModuleProperty.INTERNAL, true);
      lms.setProperty(LiveModuleScriptable.EModuleProperty._VARIATION_MODE, true);

      String entityName = instance.getValue(XML_ENTITY_NAME);
      String version = instance.getValue(XML_VERSION);

      // The child instance is named "my_" plus the entity name, so entity foo gives my_foo, and
      // every parameter below is set on that name.
      final String instanceName = "my_" + entityName;
      lms.addInstance(instanceName, entityName, version);
      for (AltNode generic : instance.getChildren(XML_GENERIC))
         {
         final String paramName = generic.getValue(XML_GENERIC_NAME);
         // Generics with an empty name are skipped because they can't name a parameter.
         if (paramName.length() == 0)
            continue;
         final String value = generic.getValue(XML_GENERIC_VALUE);
         lms.setInstanceParameter(instanceName, paramName, value);
         }
      // This closes the global section only after the instance and all its parameters are set; the
      // ensemble is composed afterwards.
      result.finishGlobalSection();

      Ensemble ensemble = result.getComposedEnsemble(true);
      Collection<IModule> modules = ensemble.getModules();
      // The name check runs only when the composed ensemble holds exactly one module; otherwise no
      // warning is given.
      if (modules.size() == 1)
         {
         String mwizName = findMagicComment(contents, comment);
         IModule child = modules.iterator().next();
         String expect = expectedDisplayName(child.getElementClass());
         if (!mwizName.equals(expect))
            lms.warningF(Msgs.WRONG_MEGAWIZ_NAME, mwizName, expect);
         }
      return result;
      }

   String getComment(String filePath)
      {
      String leafName = AltFile.getName(filePath);
      // ".VHD" also selects VHDL "--" comments because the name is lowercased first.
      boolean inVhdl = leafName.toLowerCase().endsWith(".vhd");
      return inVhdl ? "--" : "//";
      }

   /** Returns the MegaWizard name from the first line if a deferred-generation marker follows
    * within the first five lines, otherwise null.
    */
   String findMagicComment(final String contents, final String comment)
      {
      boolean hasMagicComment = false;
      String firstLine = null;
      final String expectedMwiz = comment + " megafunction wizard: %";
      final String expectedComment = comment + " GENERATION: DEFERRED";
      for (int lineNum = 0, index = 0, length = contents.length(); lineNum < 5 && index < length; ++lineNum, ++index)
         {
         int endIndex = contents.indexOf('\n', index);
         if (endIndex < 0)
            break;
         // trim removes indentation and a trailing carriage return, so both the equality test and
         // the prefix test work on CRLF files.
         String line = contents.substring(index, endIndex).trim();
         if (lineNum == 0)
            firstLine = line;
         else if (line.equals(expectedComment))
            {
            hasMagicComment = true;
            break;
            }
         index = endIndex;
         }
      if (firstLine == null || !hasMagicComment)
         return null;
      if (!firstLine.startsWith(expectedMwiz) || !firstLine.endsWith("%"))
         return null;
      // The name is the text between the prefix and the closing %, so "// megafunction wizard:
      // %FOO%" gives FOO.
      return firstLine.substring(expectedMwiz.length(), firstLine.length() - 1);
      }

   private String expectedDisplayName(IElementClass<?> ec)
      {
      StringBuilder expect = new StringBuilder();
      expect.append(ec.getDisplayName()).append(" v");
      IVersion version = ec.getVersion();
      int[] numbers = version == null ? null : version.getNumbers();
      // A missing version, or one without numbers, counts as a single 0, so display name Foo gives
      // "Foo v0".
      if (numbers == null || numbers.length == 0)
         numbers = new int[]
            {
            0
            };
      for (int number : numbers)
         expect.append(number).append(".");
      // The loop leaves one trailing dot: Foo with numbers {1, 2} builds "Foo v1.2.", and trimming
      // one character gives "Foo v1.2".
      expect.setLength(expect.length() - 1);
      return expect.toString();
      }

   String findXmlContents(final String contents, final String comment)
      {
      final String prefix = comment + " Retrieval info:";
      // This stays empty when no line matches, and that empty string is what goes to the XML
      // parser.
      String xmlContents = "";
      for (int index = 0, length = contents.length(); index < length; ++index)
         {
         int endIndex = contents.indexOf('\n', index);
         // A final line without a newline is still read to the end of the contents.
         if (endIndex < 0)
            endIndex = length;
         String line = contents.substring(index, endIndex);
         // Only lines that start with the prefix at column 0 count, so leading whitespace excludes
         // a line. Their trimmed remainders are joined in file order with no separator, which
         // rejoins XML split across many retrieval lines.
         if (line.startsWith(prefix))
            xmlContents += line.substring(prefix.length()).trim();
         index = endIndex;
         }
      return xmlContents;
      }
   }

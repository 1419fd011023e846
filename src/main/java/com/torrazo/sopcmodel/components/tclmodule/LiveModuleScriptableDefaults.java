/*
 * Builds, once and on first request, a table per property enum of the default values of module,
 * file and parameter properties. It does this by creating a scratch global-context scriptable over
 * a fresh class and reading what it reports before any script runs. getDefaults initializes under
 * the class lock, then hands back the table for the requested enum class. Each table keeps enum
 * declaration order. Kept properties whose names lack a leading underscore map to the ALWAYS
 * sentinel, and the rest map to a read or fixed default.
 */
package com.torrazo.sopcmodel.components.tclmodule;

import com.torrazo.librarianinterfaces.ILibrarian;
import com.torrazo.sopcmodel.components.tclmodule.LiveModuleScriptable.EContext;
import com.torrazo.sopcmodel.components.tclmodule.LiveModuleScriptable.EFileProperty;
import com.torrazo.sopcmodel.components.tclmodule.LiveModuleScriptable.EModuleProperty;
import com.torrazo.sopcmodel.components.tclmodule.LiveModuleScriptable.EParameterProperty;
import com.torrazo.sopcmodel.components.tclmodule.LiveModuleScriptable.EParameterType;
import com.torrazo.sopclibrary.conan.ConanUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Default values of the properties of a LiveModuleScriptable, per property enum.
 * Properties whose names do not start with an underscore map to {@link #ALWAYS}.
 */
public class LiveModuleScriptableDefaults 
{
   /**
    * Sentinel with identity-only equality, so no real property value can ever equal it.
    */
   public static final Object ALWAYS = new Object();
   private final static String UNDERSCORE = "_";

   /**
    * Null until the first getDefaults call; it is only written from initDefaultValues, which is
    * reached only under the synchronized getDefaults.
    */
   private static Map<Class<? extends Enum<?>>, Map<Enum<?>, Object>> defaultValues;

   /**
    * Returns null for any enum class other than the three populated ones.
    */
   static synchronized<T extends Enum<?>> Map<T, Object> getDefaults(Class<T> clazz)
   {
      if (defaultValues == null)
         initDefaultValues();

      // The double cast through Map<?, ?> is needed because Map<Enum<?>, Object> cannot be cast
      // straight to Map<T, Object>.
      @SuppressWarnings("unchecked") // Safe, as defaults only ever populated with <T> <-> Map<T, <class-type>>
      Map<T, Object> result = (Map<T, Object>) (Map<?, ?>) defaultValues.get(clazz);
      return result;
   }

   private static void initDefaultValues()
   {
      defaultValues = new HashMap<Class<? extends Enum<?>>, Map<Enum<?>, Object>>();

      // We create a dummy scriptable object that can give us the default values for everything.
      ILibrarian librarian = ConanUtils.createSopcPartsLibrary();
      LiveModuleClass lmc = LiveModuleClass.create(librarian, "lmc");
      LiveModuleScriptable lms = LiveModuleScriptable.create(EContext.GLOBAL, lmc, null);

      initModuleDefaults(lms);
      initFileDefaults(lms);
      initParameterDefaults(lms);
   }

   private static void initModuleDefaults(LiveModuleScriptable lms)
   {
      LinkedHashMap<Enum<?>, Object> moduleDefaults = new LinkedHashMap<Enum<?>, Object>();
      defaultValues.put(EModuleProperty.class, moduleDefaults);

      for (EModuleProperty prop : EModuleProperty.values())
      {
         // A property is kept only if it is present on XML, persisted and canonical; an alias
         // whose resolveAlias returns another constant is skipped, so each property is listed once
         // under its canonical constant.
         if (!prop.isPresentOnXml() || !prop.isPersist() || prop.resolveAlias() != prop) // Skip properties that don't meet our exacting standards
            continue;

         if (!prop.toString().startsWith(UNDERSCORE)) // A prop we're always interested in regardless of defaultedness.
            moduleDefaults.put(prop, ALWAYS);
         else
         {
            // Read from the freshly created scriptable, so this is the value a new global-context
            // module reports before any script sets it.
            Object defValue = lms.getProperty(prop);
            moduleDefaults.put(prop, defValue);
         }
      }
   }

   private static void initFileDefaults(LiveModuleScriptable lms)
   {
      LinkedHashMap<Enum<?>, Object> fileDefaults = new LinkedHashMap<Enum<?>, Object>();
      defaultValues.put(EFileProperty.class, fileDefaults);

      for (EFileProperty prop : EFileProperty.values())
      {
         if (prop.resolveAlias() != prop || !prop.isPersist()) // Skip properties that don't meet our exacting standards
            continue;

         if (!prop.toString().startsWith(UNDERSCORE)) // A prop we're always interested in regardless of defaultedness.
            fileDefaults.put(prop, ALWAYS);
         else
         {
            // Underscore file properties are not read from the scriptable; every one of them
            // defaults to Boolean.FALSE.
            fileDefaults.put(prop, Boolean.FALSE);
         }
      }
   }

   private static void initParameterDefaults(LiveModuleScriptable lms)
   {
      // A throwaway integer parameter is added so that getParameterProperty has a parameter to
      // read defaults from.
      String PARAM_NAME = "ppp";
      lms.addParameter(PARAM_NAME, EParameterType.INTEGER, null, null);
      LinkedHashMap<Enum<?>, Object> paramDefaults = new LinkedHashMap<>();
      defaultValues.put(EParameterProperty.class, paramDefaults);

      for (EParameterProperty prop : EParameterProperty.values())
      {
         if (prop.resolveAlias() != prop || !prop.isPersist()) // Skip properties that don't meet our exacting standards
            continue;

         if (!prop.toString().startsWith(UNDERSCORE)) // A prop we're always interested in regardless of defaultedness.
            paramDefaults.put(prop, ALWAYS);
         else
         {
            Object defValue = lms.getParameterProperty(PARAM_NAME, prop);
            paramDefaults.put(prop, defValue);
         }
      }
   }
}

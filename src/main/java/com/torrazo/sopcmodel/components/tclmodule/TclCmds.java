/*
 * Lists the TCL command names known to the TCL module support, each constant carrying a deprecated
 * flag, and renders each constant as the lower-case command word a script writes. TclUtils.tclLine
 * turns a constant into the leading word of a generated TCL line through this toString.
 */
package com.torrazo.sopcmodel.components.tclmodule;

/**
 * This enum provides a tidy list of the TCL commands known to the
 * TCL module support. Not all commands are used.
 */
public enum TclCmds
{
   /**
    * A leading SOPC__ prefix stands for the sopc:: namespace, and toString converts it, so this
    * constant prints as sopc::set_package_version.
    */
   SOPC__SET_PACKAGE_VERSION,
   
   SET_MODULE_PROPERTY,
   GET_MODULE_PROPERTY,
   GET_MODULE_PROPERTIES,
   ADD_PARAMETER,
   SET_PARAMETER_VALUE,
   GET_PARAMETER_VALUE,
   SET_PARAMETER_PROPERTY,
   GET_PARAMETER_PROPERTY,
   GET_PARAMETER_PROPERTIES,
   GET_PARAMETERS,
   ADD_DISPLAY_ITEM,
   GET_DISPLAY_ITEMS,
   ADD_FILE,
   GET_FILES,
   SET_FILE_PROPERTY,
   GET_FILE_PROPERTY,
   GET_FILE_PROPERTIES,
   ADD_INTERFACE,
   SOPC__PREVIEW_REMOVE_INTERFACE,
   GET_INTERFACES,
   SET_INTERFACE_PROPERTY,
   GET_INTERFACE_PROPERTY,
   GET_INTERFACE_PROPERTIES,
   ADD_INTERFACE_PORT,
   GET_INTERFACE_PORTS,
   GET_PORT_PROPERTY,
   SET_PORT_PROPERTY,
   GET_PORT_PROPERTIES,
   GET_MODULE_PORTS,
   SEND_MESSAGE,
   CALL_HELPER,
   GET_GENERATION_PROPERTY,
   GET_GENERATION_PROPERTIES,
   GET_PROJECT_PROPERTY,
   SET_MODULE_ASSIGNMENT,
   GET_MODULE_ASSIGNMENT,
   GET_MODULE_ASSIGNMENTS,
   SET_INTERFACE_ASSIGNMENT,
   GET_INTERFACE_ASSIGNMENT,
   GET_INTERFACE_ASSIGNMENTS,
   ADD_INSTANCE,
   GET_INSTANCES,
   GET_INSTANCE_PARAMETERS,
   SET_INSTANCE_PARAMETER_VALUE,
   GET_INSTANCE_PARAMETER_VALUE,
   GET_INSTANCE_PARAMETER_PROPERTY,
   GET_INSTANCE_INTERFACES,
   GET_INSTANCE_INTERFACE_PROPERTIES,
   GET_INSTANCE_INTERFACE_PROPERTY,
   GET_INSTANCE_INTERFACE_PORTS,
   GET_INSTANCE_PORT_PROPERTY,
   ADD_CONNECTION,
   GET_CONNECTIONS,
   SET_CONNECTION_PARAMETER_VALUE,
   GET_CONNECTION_PARAMETER_VALUE,
   GET_CONNECTION_PARAMETERS,
   GET_DISPLAY_ITEM_PROPERTY,
   SET_DISPLAY_ITEM_PROPERTY,
   GET_DISPLAY_ITEM_PROPERTIES,
   ADD_DOCUMENTATION_LINK,
   ADD_FILESET,
   SET_FILESET_PROPERTY,
   GET_FILESET_PROPERTY,
   GET_FILESET_PROPERTIES,
   ADD_FILESET_FILE,
   SOPC__ADD_SCRIPT,
   SOPC__GET_SCRIPTS,
   SOPC__PREVIEW_ADD_TRANSFORM,
   SOPC__PREVIEW_GET_TRANSFORMS,
   SOPC__PREVIEW_RUN_TRANSFORM,
   SOPC__PREVIEW_REMOVE_INSTANCE,
   
   // Deprecated commands.
   
   SET_SOURCE_FILE(true),
   /**
    * Constants built with true use the one-argument constructor and report isDeprecated as true;
    * every constant listed above them uses the no-argument constructor and reports false.
    */
   SET_MODULE(true),
   GET_LIST_OF_PORTS(true),
   ADD_PORT_TO_CLOCK_INTERFACE(true),
   ADD_PORT_TO_INTERFACE(true),
   SET_PORT_DIRECTION_AND_WIDTH(true),
   ADD_CLOCK_INTERFACE(true),
   SET_MODULE_DESCRIPTION(true),
   GET_GENERATION_SETTING(true),
   SET_PARAMETER(true),
   GET_PARAMETER(true),
   SET_INSTANCE_PARAMETER(true),
   GET_INSTANCE_PARAMETER(true),
   SET_CONNECTION_PARAMETER(true),
   GET_CONNECTION_PARAMETER(true)
   ;
   
   ////////////////////////////////////////////////////////
   //// Instance data
   
   private boolean deprecated;
   
   ////////////////////////////////////////////////////////
   //// Constructors
   
   private TclCmds()
   {
      deprecated = false;
   }
   
   private TclCmds(boolean dep)
   {
      deprecated = dep;
   }
   
   /**
    * For most TclCmds, we'd like the user to see a leading 'sopc::'.
    * And we'd like everything to be in lower case.
    * 
    * Unfortunately, it is not legal in Java to have an enum constant
    * contain a colon, so we have to pretend it is a double underscore.
    */
   @Override
   public String toString()
   {
      // Only the prefix at the very start is replaced and all other underscores stay, so
      // ADD_PARAMETER gives add_parameter and SOPC__PREVIEW_RUN_TRANSFORM gives
      // sopc::preview_run_transform.
      return name().toLowerCase().replaceFirst("^sopc__", "sopc::");
   }
   
   ////////////////////////////////////////////////////////
   //// Public Methods
   
   public boolean isDeprecated()
   {
      return deprecated;
   }
}

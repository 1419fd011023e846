/*
 * Formats Java values into TCL statements and reads names from objects by reflection. Each tclLine
 * overload funnels into tclStatement, which joins the command word with the literalized arguments,
 * separated by spaces; the tclLine overloads add the trailing newline. Arguments are rendered by
 * type: strings, enum names, and boxed numbers or booleans go through literalizeForTcl, lists
 * become a braced sublist, and null becomes an empty quoted string. getNames and getNamesArray
 * apply getName to each element of an iterable.
 */
package com.torrazo.sopcmodel.components.tclmodule;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represents utility methods for TCL scripts.
 */
public class TclUtils
{
   /**
    * Format a statement or information for TCL.
    * This ends with a newline, so the next thing printed will start on
    * a new line. It is possible to call this with a null command and no
    * arguments to create a blank line.
    * 
    * If there happen to be any actual non-string non-number elements
    * in the args, those become angle-bracketed type names.
    * 
    * @param cmd    the primary command for the TCL line (often null)
    * @param arguments    the arguments for the TCL line (often empty)
    * @return
    *    The formatted TCL line, ending with a newline.
    */
   public static String tclLine(String cmd, Object... arguments)
   {
      String result = tclStatement(cmd, arguments);
      result += "\n";
      return result;
   }
   
   /**
    * Format a statement for TCL, see {@link #tclLine(String, Object...)}.
    * This version has a known-good {@link TclCmds} in place of the
    * string for the local command.
    * 
    * @param cmd    the primary command for the TCL line (often null)
    * @param arguments    the arguments for the TCL line (often empty)
    * @return
    *    The formatted TCL line, ending with a newline.
    */
   public static String tclLine(TclCmds cmd, Object... arguments)
   {
      // The TclCmds form supplies the command word through toString, so SOPC__ constants appear
      // with the sopc:: prefix.
      return tclLine(cmd.toString(), arguments);
   }
   
   /**
    * Format a TCL statement, dropping trailing null arguments.
    * The result will never contain more arguments than are
    * passed in. See {@link #tclLine(String, Object...)}.
    * 
    * @param argCountNeeded
    *    The number of arguments required in the output
    * @param cmd
    *    The primary command for the TCL line. This may not be null.
    * @param arguments
    *    The arguments for the TCL line (often empty)
    * @return
    *    The formatted TCL line.
    */
   public static String tclLine(int argCountNeeded, TclCmds cmd, Object... arguments)
   {
      // Strip off the trailing null arguments
      int argCount = arguments.length;
      while(argCount > argCountNeeded && arguments[argCount-1] == null) argCount--;
      
      // Trailing nulls were dropped above for as long as the count stayed above argCountNeeded;
      // with argCountNeeded 1 and arguments (a, b, null, null), the count goes 4, 3, 2 and stops
      // at b, leaving two arguments.
      Object[] argsNeeded = new Object[argCount];
      for(int i = 0; i < argCount; i++) argsNeeded[i] = arguments[i];
      
      // The shortened array reaches tclStatement, where any null still inside it prints as an
      // empty quoted string.
      return tclLine(cmd.toString(), argsNeeded);
   }
   
   /**
    * Build a statement as described in {@link #tclLine(String, Object...)}.
    * This is the inner implementation method used by tclLine.
    * 
    * @param cmd    the primary command for the TCL line (often null)
    * @param arguments    the arguments for the TCL line (often empty)
    * @return
    *    The formatted TCL statement
    */
   private static String tclStatement(String cmd, Object... arguments)
   {
      String result = cmd;
      
      // A null command is treated as empty
      if (result == null)
         result = "";
      
      for(Object argument : arguments)
      {
         // The space is added only once the result has content, so a null command gives no leading
         // space; tclStatement(null, "a", "b") yields a b.
         if (result.length() > 0)
            result += " ";
         
         // Literalize the array elements and join with space
         if (argument == null)
            result += "\"\"";
         else if (argument instanceof String)
         {
            String argumentString = (String) argument;
            String item = literalizeForTcl(argumentString);
            result += item;
         }
         else if (argument instanceof Enum<?>)
         {
            // Enums print their declared name, not toString, so a TclCmds argument appears in
            // upper case, as ADD_FILE rather than add_file.
            String argumentString = ((Enum<?>)argument).name();
            String item = literalizeForTcl(argumentString);
            result += item;            
         }
         else if (   argument instanceof Integer
                  || argument instanceof Long
                  || argument instanceof Float
                  || argument instanceof Double
                  || argument instanceof Boolean)
         {
            // Numbers and booleans use their toString form, for example 8 or true, and then pass
            // through literalizeForTcl like any string.
            String argumentString = argument.toString();
            String item = literalizeForTcl(argumentString);
            result += item;
         }
         else if (argument instanceof List<?>)
         {
            // This requires List. We do not recognize Set or Collection, 
            // because of their potentially random order.
            List<?> listArgument = (List<?>)argument;
            
            String item = null;
            // A list with one element collapses to that element alone, so a list holding only foo
            // prints as foo, not as a braced list of one.
            int n = listArgument.size();
            if (n == 0)
               item = "\"\""; // Yes, we treat empty list as empty string
            else if (n == 1)
               item = literalizeForTcl(listArgument.get(0) + "");
            else
            {
               // Recursive call
               Object[] arrayArgument = listArgument.toArray();
               // Longer lists reuse tclStatement with no command, so nested lists are handled the
               // same way; a list of a and b c becomes {a "b c"}.
               item = tclStatement(null, arrayArgument);
               item = "{" + item + "}";
            }
            
            result += item;
         }
         // Anything else is an internal coding issue
         else
            result += "<illegal value of type " 
                     + argument.getClass().getSimpleName() + ">";
      }
      return result;
   }
   
   /**
    * Format a String as a literal item for the TCL script
    * 
    * @param s
    *    any String. If it is null or the empty string, it will be coded
    *    as the empty string constant, i.e., "".
    * @return String
    *    the literal String in TCL syntax
    */
   public static String literalizeForTcl(String s)
   {
      // Each replacement puts a backslash in front of a backslash, double quote, dollar sign or
      // opening bracket. This escaping runs before quoting, so the added backslashes end up inside the
      // quotes. Quoting is triggered by a space, single quote, opening brace, carriage return or
      // line feed, or by an empty string, and (?s) lets the match span line breaks. So x$y becomes
      // x\$y, and a "b" becomes "a \"b\"" with outer quotes because of the space.
      if (s == null)
         return "\"\"";
            
      // Gotta preserve the content of certain characters:
      // backslashes, first, so the ones added below are not doubled
      s = s.replaceAll("\\\\", "\\\\\\\\");
      // double-quotes
      s = s.replaceAll("\"", "\\\\\\\"");
      // dollar signs, which indicate expansion of variables
      s = s.replaceAll("\\$", "\\\\\\$");
      // brackets, which delimit evaluation of statements
      s = s.replaceAll("\\[", "\\\\\\[");
      
      // Quote empty strings and strings containing spaces, single quotes,
      // braces or line breaks
      if (s.matches("(?s)^.*[ '{\r\n].*$") || s.length() == 0)
         s = '"' + s + '"';
      
      return s;
   }
   
   ////////////////////////////////////////////////////////////////////////////
   //// Helper Methods

   // Get the name of an object, or null
   public static String getName(Object o)
   {
      // getName is the only getter tried; any failure, whether the object is null, lacks a public
      // no-argument getName, or returns something other than a String, is caught and yields null.
      String[] getters = new String[] {"getName"};
      
      for (String getter : getters)
      {
         try
         {
            Method m = o.getClass().getMethod(getter, (Class[]) null);
            return (String) m.invoke(o, (Object[]) null);
         }
         catch (Exception ex)
         {
            continue;
         }
      }
      return null;
   }

   /**
    * Also see {@link #getNames(Iterable)}.
    * @param things
    * @return array of Strings
    */
   public static String[] getNamesArray(Iterable<? extends Object> things)
   {
      List<String> resultL = getNames(things);
      return resultL.toArray(new String[0]);
   }

   /**
    * Get the name of each object as a Strings List.
    * Objects may be null, Strings, or any other object type.
    * Any missing names will be a null.
    * @param things
    * @return List<String>
    */
   public static List<String> getNames(Iterable<? extends Object> things)
   {
      // Produces one entry per element in iteration order, with null where getName fails, so the
      // list is as long as the iterable; a String element gives null because String has no getName
      // method.
      List<String> result = new ArrayList<String>();

      for (Object o : things)
      {
         String oName = getName(o);
         result.add(oName);
      }
      return result;
   }
}

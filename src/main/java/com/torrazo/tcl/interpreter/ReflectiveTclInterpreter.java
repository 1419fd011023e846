package com.torrazo.tcl.interpreter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The vocabulary by which a Java object offers its methods as Tcl commands: the TclCommand
 * annotation, read by reflection when the commands are registered, and the property enums that
 * command arguments name.
 */
public class ReflectiveTclInterpreter {

	/** How a command's arguments are laid out when it is written as XML. */
	public enum XmlFlag {
		ATTRIB_ON_PARENT,
		LAST_ARG_DATA,
	}

	/**
	 * Marks a public method as the Tcl command name; requiredArgs counts the leading arguments
	 * that must be given, argNames names all of them for the usage message.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface TclCommand {
		String name();

		int requiredArgs() default 0;

		String[] argNames() default {};

		ISimpleTclCommand.CommandType commandType();

		String object();

		String element() default "";

		XmlFlag[] xmlFlags() default {};

		boolean deprecated() default false;
	}

	/** An enum whose constants a script names as properties, each with the type of its value. */
	public interface IPropertyEnum<T extends Enum<T>> {
		Class<?> getType();

		T resolveAlias();

		boolean isPersist();
	}

	/** A property enum whose constants may be left out of the XML form. */
	public interface IPropertyPresentOnXml {
		boolean isPresentOnXml();
	}
}

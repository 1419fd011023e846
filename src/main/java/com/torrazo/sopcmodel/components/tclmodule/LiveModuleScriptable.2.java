/*
 * Exposes a module's Tcl scripting commands as annotated Java methods: each command carries a
 * TclCommand annotation with its Tcl name and a TclContext annotation listing the lifecycle phases
 * where it may run. Most command methods first call requireContext with their Tcl name and stop
 * with null or nothing when it fails. They then read or change connection points, ports and
 * parameters through findPointsAndPorts, findConnectionPoint, the class-level lmc or the instance
 * lm, and the current context decides which of these is read. The package version changes return
 * values, error handling and which interface properties are redirected to hidden parameters, and
 * sopc::set_package_version refuses to change it once commandsUsed is true.
 */
package com.torrazo.sopcmodel.components.tclmodule;
import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IElement;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IMutableConnectionPoint;
import com.torrazo.entityinterfaces.IParameterDescriptor;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.hdlcomponent.ModuleDescription;
import com.torrazo.sopcmodel.ensemble.Ensemble;
import com.torrazo.sopcmodel.util.ElementUtils;
import com.torrazo.sopcmodel.util.ParameterDescriptor;
import com.torrazo.sopcmodel.util.Port;
import com.torrazo.tcl.interpreter.ISimpleTclCommand;
import com.torrazo.tcl.interpreter.ReflectiveTclInterpreter;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.Utilities;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds the current phase, the package version, the class-level lmc and the instance lm that the
 * command methods consult. Nested calls between commands, such as add_interface_port calling
 * add_interface, each run their own context check.
 */
public class LiveModuleScriptable 
{
	/**
	 * The context we're in 
	 */
	private EContext context;
	
	/**
	 * The context in which a .tcl command will be allowed to run. This is a guideline
	 * as to what commands can be used in what phase of the component's life.
	 */
	public enum EContext
	{
		/**
		 * Phases stored in context. DISCOVER makes add_interface only record the interface type,
		 * and GLOBAL makes getConnectionPoints read lmc instead of lm.
		 */
		DISCOVER,
		GLOBAL,
		EDIT,
		ELABORATE,
		VALIDATE,
		GENERATE,
		COMPOSE,
		GENERATE2,
	};
	/**
	 * Limit the .tcl commands by using meta data
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface TclContext
	{
		/**
		 * Contexts where the command is allowed. If more than one context is
		 * specified, the command will be allowed in any of those contexts. 
		 */
		EContext[] contexts() default {};
		/**
		 * If true, the command is accepted in all contexts that are *not* in 'contexts'.
		 * This format is designed for a command that should be permitted in many
		 * (but not all) contexts.
		 */
		boolean contextsExcept() default false;
		/**
		 * Optional package-version bounds for a command; both default to UNSET, the same value
		 * packageVersion starts with.
		 */
		LiveModuleClass.EPackageVersion minVersion() default LiveModuleClass.EPackageVersion.UNSET;
		LiveModuleClass.EPackageVersion maxVersion() default LiveModuleClass.EPackageVersion.UNSET;
	};
	/**
	 * Starts as UNSET and changes only through setPackageVersion with a non-null value.
	 */
	private LiveModuleClass.EPackageVersion packageVersion = LiveModuleClass.EPackageVersion.UNSET;
	/**
	 * Class-wide source of the package version, declared parameters, the module description and,
	 * in GLOBAL, the connection points.
	 */
	private LiveModuleClass lmc;
	/**
	 * Instance read for connection points outside GLOBAL and for parameter descriptors and values
	 * in get_parameter_value and set_parameter_value.
	 */
	private LiveModule lm;
	/**
	 * Set the SOPC package version to use. In practice, this version defines what
	 * warnings will be emitted for older scripts.
	 * @param version the version to set. This can be null, in which case nothing is done.
	 */
	void setPackageVersion(LiveModuleClass.EPackageVersion version)
	{
		// Null is ignored, so both this object and lmc keep their previous version.
		if(version == null)
		{
			return;
		}
		packageVersion = version;
		// Copied into lmc because addConnectionPointPort, setParameterValue and the property
		// lookups read the version from lmc.getSopcPackageVersion, not from this field.
		if(lmc != null)
		{
			lmc.setSopcPackageVersion(packageVersion);
		}
	}
	/**
	 * Read only by sopc::set_package_version; when true that command reports
	 * PACKAGE_VERSION_SET_LATE and changes nothing.
	 */
	private boolean commandsUsed = false;
	
	@ReflectiveTclInterpreter.TclCommand(name="sopc::set_package_version", argNames={"fileVersion"}, requiredArgs=1,
			commandType=ISimpleTclCommand.CommandType.OTHER, object="", element="module") 
	@TclContext(contexts={}) 
		/* we can always call this, but it is an error to call it after other commands have been used */
	public String setPackageVersion(String versionString)
	{
		if(commandsUsed)
		{
			errorF(Msgs.PACKAGE_VERSION_SET_LATE);
			return null;
		}
		// Dots become underscores under an ACDS_ prefix, so "9.1" becomes "ACDS_9_1" before it is
		// looked up among the EPackageVersion constants.
		String ver = "ACDS_"+versionString.replace('.','_');
		LiveModuleClass.EPackageVersion version = (LiveModuleClass.EPackageVersion) Utilities.valueOf(LiveModuleClass.EPackageVersion.class, ver);
		setPackageVersion(version);
		return null;
	}
	
	/**
	 * Is the module file allowed to be missing from the file system?
	 * By default it is not.
	 */
	private boolean allowMissingModule = false;
	/**
	 * Set whether the module file is allowed to be missing.
	 * @param allow is a missing module allowed?
	 */
	void setAllowMissingModule(boolean allow)
	{
		allowMissingModule = allow;
	}
	/**
	 * Is a missing module allowed?
	 * @return true if a missing module is allowed
	 */
	boolean isAllowMissingModule()
	{
		return allowMissingModule;
	}
	
	/**
	 * Is this module in variation mode with a composed ensemble holding exactly one module?
	 * @return true if so
	 */
	boolean isVariationModule()
	{
		// Returns true only when all four checks pass: variation mode, a composed ensemble,
		// exactly one element, and that element an IModule. An ensemble holding two modules gives
		// false.
		if(!lmc.isVariationMode())
		{
			return false;
		}
		Ensemble ensemble = lmc.getComposedEnsemble(false);
		if(ensemble == null)
		{
			return false;
		}
		List<IElement> elements = ensemble.getElements(null);
		if(elements.size() != 1)
		{
			return false;
		}
		if(!(elements.get(0) instanceof IModule))
		{
			return false;
		}
		return true;
	}

	/**
	 * Add a new interface (i.e. a connection point). Equivalent to
	 * <pre>
	 * add_interface "intfName" intfType $direction
	 * </pre>
	 * For EXAMPLE:  
	 * <pre>
	 * add_interface MM3 avalon start
	 * add_interface CLK clock $direction
	 * </pre>
	 * @param name the interface name
	 * @param type the interface type
	 * @param direction the direction is 'start' or 'end'
	 */
	public void addConnectionPoint(String name, String type, String direction)
	{
		// Passes a null associated clock, so no clock property is set; addConnectionPointPort uses
		// this form for the reset interfaces it invents.
		addConnectionPoint(name, type, direction, null);
	}
	@ReflectiveTclInterpreter.TclCommand(name="add_interface", requiredArgs=3, argNames={"name", "type", "direction", "associatedClock"},
			commandType=ISimpleTclCommand.CommandType.ADD,object="module", element="interface")
	@TclContext(contexts={EContext.DISCOVER, EContext.GLOBAL, EContext.ELABORATE, EContext.COMPOSE})
	public String addConnectionPoint(String name, String type, String direction, String associatedClock)
	{
		if(!requireContext("add_interface"))
		{
			return null;
		}
		// In DISCOVER only the interface type is recorded; no point is created and null is
		// returned instead of the name.
		if(context == EContext.DISCOVER)
		{
			addInterfaceDiscover(type);
			return null;
		}
		// When createConnectionPoint returns null nothing is added, yet the name is still
		// returned.
		IMutableConnectionPoint point = createConnectionPoint(name, type, direction);
		if(point != null)
		{
			findPointsAndPorts().addConnectionPoint(point);
			// The clock is applied only when it is non-empty and not "asynchronous" in any letter
			// case; "clk" sets _ASSOCIATED_CLOCK through set_interface_property, while
			// "ASYNCHRONOUS" is skipped.
			if(associatedClock != null && associatedClock.length()>0 && !associatedClock.equalsIgnoreCase("asynchronous"))
			{
				setConnectionPointParameter(name, EConnectionPointProperty._ASSOCIATED_CLOCK.name(), associatedClock);
			}
		}
		return name;
	}
	/**
	 * Remove an interface. The actual tcl command is sopc::preview_remove_interface.
	 */
	@ReflectiveTclInterpreter.TclCommand(name="sopc::preview_remove_interface", requiredArgs=1, argNames={"name"},
			commandType=ISimpleTclCommand.CommandType.REMOVE, object="module", element="interface")
	@TclContext(contexts={EContext.GLOBAL, EContext.ELABORATE, EContext.COMPOSE})
	public void removeConnectionPoint(String name)
	{
		if(!requireContext("sopc::preview_remove_interface"))
		{
			return;
		}
		// Removal is passed to the points-and-ports holder without a separate lookup here.
		findPointsAndPorts().removeConnectionPoint(name);
	}

	/**
	 * Add a port to a given interface (connection point)
	 * For EXAMPLE:
	 * add_interface_port MM1 MD writedata dataIn 8
	 * The width can be defaulted or assigned.
	 * @param connectionPointName the interface name
	 * @param portName the port name
	 * @param role the port role
	 * @param direction the port direction
	 * @param widthS the port width
	 */
	@ReflectiveTclInterpreter.TclCommand(name="add_interface_port", requiredArgs=2,
		argNames={"interface","name","role","direction","width"},
		commandType=ISimpleTclCommand.CommandType.ADD, object="interface", element="port")
	@TclContext(contexts={EContext.GLOBAL, EContext.ELABORATE})
	@SuppressWarnings("unchecked")
	public String addConnectionPointPort(String connectionPointName, String portName, String role, IPort.Direction direction, String widthS)
	{
		if(!requireContext("add_interface_port"))
		{
			return null;
		}

		/* Remove any existing port with the same name before adding it again. */
		findPointsAndPorts().removePort(portName);

		// An unknown interface name ends the command with null and no port is added.
		IMutableConnectionPoint point = findConnectionPoint(connectionPointName);
		if(point == null)
		{
			return null;
		}
		if(role == null)
		{
			// When errorFromVersion returns true the command stops; otherwise the port is created
			// with a null role.
			if(errorFromVersion(LiveModuleClass.EPackageVersion.ACDS_9_1, Msgs.PORT_ADDED_WITHOUT_ROLE, portName))
			{
				return null;
			}
		}
		/*
		 * Reset roles on clock or avalon interfaces get a reset-style connection point invented for them.
		 */
		List<String> resetRedirectTypes = Arrays.asList("clock", "avalon");
		// Only these four roles on a clock or avalon interface are moved onto an invented reset
		// interface; on other interface types they are added as given.
		List<String> resetRoles = Arrays.asList("reset", "reset_n", "resetrequest", "resetrequest_n");
		String pointType = point.getType();
		// Example: role reset_n on clock interface "clk" creates interface "clk_reset" of type
		// reset and attaches the port there instead of to "clk".
		if(resetRedirectTypes.contains(pointType) && resetRoles.contains(role))
		{
			// Invent a connection point
			String resetPointName = inventResetPointName(connectionPointName);
			// The invented reset interface takes the direction of the interface the port was aimed
			// at, unless the role below overrides it.
			boolean pointStart = point.isStart();
			String resetInterfaceDirection;
			if(pointStart)
			{
				resetInterfaceDirection = "start";
			}
			else
			{
				resetInterfaceDirection = "end";
			}
			// Request roles become plain reset roles on a start interface whatever the original
			// direction, so resetrequest_n on an avalon end interface gives role reset_n on a
			// start reset interface.
			if("resetrequest".equals(role))
			{
				role = "reset";
				resetInterfaceDirection = "start";
			}
			if("resetrequest_n".equals(role))
			{
				role = "reset_n";
				resetInterfaceDirection = "start";
			}
			// The three-argument form runs its own add_interface context check before creating the
			// point.
			addConnectionPoint(resetPointName, "reset", resetInterfaceDirection);
			// Records on the points-and-ports holder that at least one reset interface was added
			// automatically.
			findPointsAndPorts().setSomeResetsAddedAutomatically(true);
			String associatedClock;
			// A clock interface is its own clock source; for an avalon interface its
			// associatedClock value is carried over to the reset interface.
			if("clock".equals(pointType))
			{
				associatedClock = connectionPointName;
			}
			else
			{
				associatedClock = (String)ElementUtils.getValueOrNull(point, "associatedClock", String.class);
			}
			setConnectionPointParameter(resetPointName, "associatedClock", associatedClock);
			// Run again with this command's name after the nested add_interface and
			// set_interface_property calls ran their own checks; its result is ignored.
			requireContext("add_interface_port");
			debugF(Msgs.INVENTED_RESET, role, resetPointName, connectionPointName);
			// The port is attached to the reset interface, and its name becomes the return value
			// for older package versions.
			point = findConnectionPoint(resetPointName);
			if(point == null)
			{
				return null;
			}
			connectionPointName = point.getName();
		}

		/*
		 * For versions before 9.1, the value returned is the name of the resolved connection point and not the port name.
		 * From 9.1 on, the value returned when an interface port is added is the port name.
		 */
		LiveModuleClass.EPackageVersion packVersion = lmc.getSopcPackageVersion();
		// compareTo follows enum declaration order, so this is true for every constant declared
		// before ACDS_9_1.
		boolean version90orBefore=packVersion.compareTo(LiveModuleClass.EPackageVersion.ACDS_9_1)<0;

		IPort mdPort = null;

		// The module description is consulted only for package versions before 9.1.
		if(version90orBefore)
		{
			/*
			 * If the port is listed in the module description then retrieve the port info.
			 */
			ModuleDescription md = lmc.getModuleDescription();
			if(md!=null)
				mdPort = md.getPort(portName);

		}
		if(mdPort!=null)
		{
			// A direction listed in the module description replaces the one given by the script; a
			// null description direction keeps the argument.
			IPort.Direction portDirection = mdPort.getDirection();
			//
			// If possible, ignore the supplied direction argument and use the one
			// that's listed in the module description.
			//
			if(portDirection!=null)
				direction = portDirection;

		}

		// Created with width 0; the real width is applied afterwards through setPortWidth.
		Port port = Port.create(portName, role, direction, 0);
		LiveModulePointsAndPorts po = findPointsAndPorts();
		po.addPort(port, point);
		if(version90orBefore)
		{
			// For older versions a width of zero or less is taken from the module description and
			// clamped at 0: width "0" with a described width of 8 gives "8", and with no described
			// port it stays "0".
			int width = AltString.stringToInt(widthS);
			if(width <= 0)
			{
				if(mdPort!=null)
					width = mdPort.getWidth();
				//
				// If for some reason, it wasn't possible to retrieve
				// the width from the module description, or if it is
				// less then 0 then assume a width of 0.
				//
				if(width < 0)
						width=0;

				widthS=Integer.toString(width);
			}
		}
		// For 9.1 and later the width string is passed on exactly as the script gave it.
		po.setPortWidth(portName, widthS);
		// Older versions return the resolved interface name, e.g. "clk_reset" for an invented
		// reset; 9.1 and later return the port name.
		return version90orBefore?connectionPointName:portName;

	}

	private String inventResetPointName(String clockPointName)
	{
		// The copied name always equals the input, so the result is always the input plus
		// "_reset", e.g. "clk" becomes "clk_reset".
		String resetPointName = clockPointName;
		if(resetPointName.equals(clockPointName))
		{
			resetPointName += "_reset";
		}
		return resetPointName;
	}

	public List<IMutableConnectionPoint> getConnectionPoints()
	{
		// GLOBAL lists the class-level points from lmc; every other context lists those of the
		// instance lm.
		if(context == EContext.GLOBAL)
		{
			return lmc.getConnectionPoints();
		}
		else
		{
			return lm.getAllConnPoints();
		}
	}
	/**
	 * Get a list of the .tcl interface names. Equivalent to the Tcl:
	 * get_interfaces
	 * For EXAMPLE: set intsList [ get_interfaces ]
	 */
	@ReflectiveTclInterpreter.TclCommand(name="get_interfaces", commandType=ISimpleTclCommand.CommandType.LIST, object="module", element="interface")
	@TclContext(contextsExcept=true)
	public String[] getConnectionPointNames()
	{
		if(!requireContext("get_interfaces"))
		{
			return null;
		}
		List<IMutableConnectionPoint> points = getConnectionPoints();
        String[] result = TclUtils.getNamesA(points);
		return result;
	}

	/**
	 * List the ports available to a given interface name
	 * @param name is the specific interface name
	 * @return the interface's ports, or an empty list if there are no points and ports
	 */
	public List<IPort> getConnectionPointPorts(String name)
	{
		// A missing points-and-ports holder gives an empty list rather than null, so callers can
		// iterate directly.
		LiveModulePointsAndPorts po = findPointsAndPorts();
		if (po == null)
		{
			return Collections.emptyList();
		}
		// getPorts passes a null name here to ask for the module's ports.
		List<IPort> result = po.getInterfacePorts(name);
		return result;
	}
	/**
	 * Get a list of the ports associated with an interface. Equivalent to the Tcl:
	 * get_interface_ports
	 * For EXAMPLE: set intfPorts [ get_interface_ports GE3 ]
	 * @param interfaceName is the specific interface name
	 * @return the port names
	 */
	@ReflectiveTclInterpreter.TclCommand(name="get_interface_ports", argNames={"interfaceName"},
			commandType=ISimpleTclCommand.CommandType.LIST, object="interface", element="port")
	@TclContext(contextsExcept=true, contexts=EContext.COMPOSE)
	public String[] getConnectionPointPortNames(String interfaceName)
	{
		// The annotation permits every context except COMPOSE.
		if(!requireContext("get_interface_ports"))
		{
			return null;
		}
		List<IPort> ports = getConnectionPointPorts(interfaceName);
		String[] result = TclUtils.getNamesA(ports);
		return result;
	}

	/**
	 * Get the ports for the entire module.
	 * @return the module's ports
	 */
	public List<IPort> getPorts()
	{
		return getConnectionPointPorts(null);
	}
	/**
	 * Get a list of the ports available to the module. Equivalent to the Tcl:
	 * get_module_ports
	 * For EXAMPLE: set ports [ get_module_ports ]
	 * @return the port names
	 */
	@ReflectiveTclInterpreter.TclCommand(name="get_module_ports", commandType=ISimpleTclCommand.CommandType.OTHER, object="module")
	@TclContext(contextsExcept=true, contexts=EContext.COMPOSE)
	public String[] getPortNames()
	{
		if(!requireContext("get_module_ports"))
		{
			return null;
		}
		// Delegates with a null interface name, which runs the get_interface_ports check too; both
		// annotations exclude only COMPOSE.
		return getConnectionPointPortNames(null);
	}

	/** 
	 * Add a parameter to the list of module parameters. It does not set the value of the parameter, merely creates the slot.
	 * See setParameterValue for the way to set the value.
	 * @param name is the name of the parameter
	 * @param parameterType is the type of the parameter
	 * @param defaultValue is the parameter's default value, which might be null
	 * @param description is a string describing the nature of this parameter
	 */
	@ReflectiveTclInterpreter.TclCommand(name="add_parameter", requiredArgs=2,
			argNames={"name", "type", "defaultValue", "description"},
			commandType=ISimpleTclCommand.CommandType.ADD, object="module", element="define$parameter")
	@TclContext(contexts=EContext.GLOBAL)
	public String addParameter(String name,
								EParameterType parameterType,
								String defaultValue,
								String description
	)
	{
		if(!requireContext("add_parameter"))
		{
			return null;
		}
		// Skipped unless USE_TCL_FMT_FOR_STRING_LISTS has been turned on; then the default is
		// split as a Tcl list and rejoined with commas.
		if (parameterType == EParameterType.STRING_LIST && USE_TCL_FMT_FOR_STRING_LISTS)
		{
			List<String> defaultListValue = tclStringToList(defaultValue);
			defaultValue = AltString.join(defaultListValue,",");
		}
		ParameterDescriptor pd = 
			LiveModuleClass.createParameterDescriptor (	name,
														parameterType,
														defaultValue,
														description );
		// A descriptor without a type is handled like a failed creation: both report
		// BAD_PARAMETER_TYPE and return null, and only typed descriptors reach lmc.
		if(pd != null)
		{
			// A parameter without a type is rejected
			if(pd.getType() != null)
			{
				lmc.addParameter(pd);
			}
			else
			{
				pd = null;
			}
		}
		if(pd == null)
		{
			errorF(Msgs.BAD_PARAMETER_TYPE, parameterType, name);
			return null;
		}
		return name;
	}

	/**
	 * Gets the value of an existing parameter.
	 * @param name is the name used to access the parameter
	 * @return is the parameter's value or null if it may not be read in this context
	 */
	@ReflectiveTclInterpreter.TclCommand(name="get_parameter_value",
			requiredArgs=1,
			argNames={"name"},
			commandType=ISimpleTclCommand.CommandType.OTHER, object="module")
	@TclContext(contextsExcept=true, contexts=EContext.GLOBAL)
	public String getParameterValue(String name)
	{
		if(!requireContext("get_parameter_value"))
		{
			return null;
		}
		// Both checks below can run; in COMPOSE the parameter must pass both, so one that affects
		// elaboration but not generated files is refused there, with an error for each failed
		// check.
		boolean contextOk = true;
		//
		// Check if it's legal to get the value of this parameter during elaboration.
		//
		if(EContext.ELABORATE == context || EContext.COMPOSE == context)
		{
			ParameterDescriptor<?> pd = findParameter(name, true);
			if(!LiveModuleUtils.getParameterExtras(pd).isAffectsElaboration())
			{
				errorF(Msgs.CANT_GET_PARAM_VALUE_FROM_ELABORATION, name, context.toString().toLowerCase());
				contextOk = false;
			}
		}
		//
		// Check if it is legal to get the value during generation: the parameter must
		// be declared as affecting the generated files.
		//
		if(EContext.GENERATE == context || EContext.COMPOSE == context)
		{
			// During generation a parameter that cannot be found is refused as well as one not
			// marked as affecting generated files.
			ParameterDescriptor<?> pd = findParameter(name, true);
			if(pd==null || pd.isAffectsGeneratedFiles()==false)
			{
				errorF(Msgs.CANT_GET_PARAM_VALUE_FROM_GENERATION, name, context.toString().toLowerCase());
				contextOk = false;
			}
		}
		if(!contextOk)
			return null;
		// The value is read from the instance lm, not from the class-level lmc.
		String result = getParameter(lm, name);
		return result;
	}

	/**
	 * Set the value of a parameter. See addParameter.
	 * @param name is the name used to access the parameter
	 * @param value is the parameter's new value
	 */
	@ReflectiveTclInterpreter.TclCommand(name="set_parameter_value",
			requiredArgs=2,
			argNames={"name", "value"},
			commandType=ISimpleTclCommand.CommandType.OTHER, object="module" )
	@TclContext(contexts={EContext.EDIT, EContext.ELABORATE, EContext.COMPOSE, EContext.VALIDATE})
	public void setParameterValue(String name, String value)
	{
		if(!requireContext("set_parameter_value"))
		{
			return;
		}
        // The descriptor comes from the instance, and its system-info, derived and version rules
        // decide whether the value may be written.
        ParameterDescriptor<?> parameter = lm.getParameterDescriptor(name);
        
        // Assignments to system info parameters are not allowed.
        if (parameter.getSystemInfoType() != null)
        {
            // A system-info parameter is never written, whatever errorFromVersion returns.
            errorFromVersion(LiveModuleClass.EPackageVersion.ACDS_9_1, Msgs.NO_SETPARAM_SYSINFO, name);
            return;
        }
		switch (context)
		{
		//
		// During EDIT, derived parameters may not be set.
		//
		case EDIT :
			// In EDIT only non-derived parameters may be set.
			if(parameter.isDerived())
			{
				errorFromVersion(LiveModuleClass.EPackageVersion.ACDS_9_1, Msgs.NO_SETPARAM_EDIT_DERIVED, name);
				return;
			}
			break;
		//
		// During ELABORATE, VALIDATE and COMPOSE only derived parameters may be set,
		// for package version 9.1 and later.
		//
		case ELABORATE:
		case VALIDATE:
		case COMPOSE:
			{
				LiveModuleClass.EPackageVersion packVersion = lmc.getSopcPackageVersion();
				// For package 9.1 and later a non-derived parameter is refused in these phases;
				// e.g. version ACDS_9_1 in VALIDATE rejects it, while an earlier version lets it
				// through.
				boolean tooLate = packVersion.compareTo(LiveModuleClass.EPackageVersion.ACDS_9_1)>=0;
				if(parameter.isDerived()==false && tooLate)
				{
					errorFromVersion(LiveModuleClass.EPackageVersion.ACDS_9_1, Msgs.NO_SETPARAM_VALIDATE_NON_DERIVED, name, context.toString().toLowerCase());
					return;
				}		
			}
			break;
		// Other contexts add no rule here beyond the system-info check above.
		default:
			break;
		}
		setParameter(lm, name, value);
	}
	
	/**
	 * Parameter types accepted by add_parameter, with _INT as the script alias of INTEGER.
	 */
	public static enum EParameterType
	{
		INTEGER,
		NATURAL,
		POSITIVE,
		BOOLEAN,
		STD_LOGIC,
		STD_LOGIC_VECTOR,
		STRING,
		STRING_LIST,
		INTEGER_LIST,
		LONG,
		FLOAT,

		/* Coming from the script we allow _INT as an alias for INTEGER */
		_INT;		
		/**
		 * Maps _INT to INTEGER and returns any other value unchanged; it ignores the constant it
		 * is called on.
		 */
		public EParameterType resolveAlias(EParameterType t)
		{
			if(t == _INT)
			{
				t = EParameterType.INTEGER;
			}
			return t;
		}
	}
	/**
	 * Return a list of the interface properties associated with a given interface 
	 * See get_interface_property for info on a particular property
	 * @param interfaceName the interface name
	 * @return the parameter names and special property names of the interface
	 */
	@SuppressWarnings("deprecation")
	@ReflectiveTclInterpreter.TclCommand(name="get_interface_properties", requiredArgs=1, argNames={"interfaceName"},
			commandType=ISimpleTclCommand.CommandType.LIST, object="interface", element="iface$property")
	@TclContext(contextsExcept=true)
	public String[] getInterfaceProperties(String interfaceName)
	{
		if(!requireContext("get_interface_properties"))
		{
			return null;
		}
		// Parameter names come first, then the special properties that apply to the interface's
		// type and direction.
		List<String> result = new ArrayList<String>();
		Set<String> names = new HashSet<String>(); // parameter names, used to skip properties hidden by a parameter
		IConnectionPoint cp = findConnectionPoint(interfaceName);
		if (cp != null)
		{
			@SuppressWarnings("rawtypes")
            Collection<IParameterDescriptor> descs = cp.getParameterDescriptors();
			for (@SuppressWarnings("rawtypes") IParameterDescriptor pd : descs)
			{
				String paramName = pd.getName();
				result.add(paramName);
				names.add(paramName);
			}
		}
		for (EConnectionPointProperty p : EConnectionPointProperty.values())
		{
			String hiddenParam = p.getHiddenParam();
			// Without lmc every hidden parameter is treated as in use.
			boolean useHiddenParam = lmc == null ? true : p.isHiddenParamForVersion(lmc.getSopcPackageVersion());
			// A special property is left out when its hidden parameter is already listed and this
			// version uses it; with an unknown interface cp is null, isPropertyOnCp returns false,
			// and the result is empty.
			if ((!useHiddenParam || !names.contains(hiddenParam)) && isPropertyOnCp(p, cp))
			{
				result.add(p.name());
			}
		}
		String[] resultA = result.toArray(new String[0]);
		return resultA;
	}
	
	/**
	 * Static and off by default; only addParameter reads it, for STRING_LIST defaults.
	 */
	public static boolean USE_TCL_FMT_FOR_STRING_LISTS = false;

	/**
	 * Set the parameter associated with a particular interface name.
	 * To see what is permitted look at get_interface_properties and get_interface_property. 
	 * 
	 * @param connectionPointName the interface name
	 * @param parameterName the property or parameter name
	 * @param value the new value
	 * @return the resulting value
	 */
	@ReflectiveTclInterpreter.TclCommand(name="set_interface_property", requiredArgs=3, argNames={"iface", "name", "value"},
			commandType=ISimpleTclCommand.CommandType.SET, object="interface", element="iface$property")
	@TclContext(contexts={EContext.GLOBAL, EContext.ELABORATE, EContext.COMPOSE})
	public String setConnectionPointParameter(String connectionPointName, String parameterName, String value)
	{
		if(!requireContext("set_interface_property"))
		{
			return null;
		}
		IMutableConnectionPoint point = findConnectionPoint(connectionPointName);
		if(point == null)
		{
			return null;
		}
		// A name first resolves to a special property valid on this interface; when that property
		// maps to a hidden parameter present on the interface for this version, the parameter is
		// written instead.
		EConnectionPointProperty e = getSpecialConnectionPointParameter(point, parameterName);
		String hidden = getHiddenParamForPoint(e, point);
		if (hidden != null)
		{
			e = null;
			parameterName = hidden;
		}
		if (e != null)
		{
			setConnectionPointProperty(point, e, value);
			// The property is read back after the write; concatenation with "" turns a null result
			// into the text "null".
			return getConnectionPointProperty(connectionPointName, e, false) + "";
		}
		else
		{
			setParameter(point, parameterName, value);
			// Plain parameter writes also go through maybeSetAssociatedReset before the stored
			// value is read back.
			maybeSetAssociatedReset(point, parameterName, value);
			return getParameter(point, parameterName);
		}
	}
	/**
	 * Get the value of an interface property: either a special connection point property
	 * or a parameter of the connection point.
	 * @param parameterName is the specific name of the property we are looking for, as advertised by get_interface_properties
	 */
	@ReflectiveTclInterpreter.TclCommand(name="get_interface_property", requiredArgs=2, argNames={"interfaceName", "interfaceProperty"},
			commandType=ISimpleTclCommand.CommandType.GET, object="interface", element="iface$property")
	@TclContext(contexts={EContext.GLOBAL, EContext.ELABORATE, EContext.COMPOSE})
	public Object getConnectionPointParameter(String connectionPointName, String parameterName)
	{
		if(!requireContext("get_interface_property"))
		{
			return null;
		}
		IMutableConnectionPoint point = findConnectionPoint(connectionPointName);
		if(point == null)
		{
			return null;
		}
		Object value = null;
		// Resolution matches set_interface_property, so a name that writes a hidden parameter also
		// reads that parameter.
		EConnectionPointProperty e = getSpecialConnectionPointParameter(point, parameterName);
		String hidden = getHiddenParamForPoint(e, point);
		if (hidden != null)
		{
			e = null;
			parameterName = hidden;
		}
		if (e != null)
		{
			value = getConnectionPointProperty(connectionPointName, e, true);
		}
		else
		{
			value = getParameter(point, parameterName);
		}
		return value;
	}
	
	/**
	 * See if the given property corresponding to the string makes sense in our CP context.
	 * If not we assume we are working with a parameter name. */
	private EConnectionPointProperty getSpecialConnectionPointParameter(IConnectionPoint point, String paramName)
	{
		// A matching enum constant counts only if it applies to this interface; otherwise the name
		// is treated as a parameter.
		EConnectionPointProperty e = (EConnectionPointProperty) Utilities.valueOf(EConnectionPointProperty.class, paramName);
		if(e != null && isPropertyOnCp(e, point))
		{
			return e;
		}
		return null;
	}
	private boolean isPropertyOnCp(EConnectionPointProperty e, IConnectionPoint point)
	{
		if(point == null)
		{
			return false;
		}
		// A property with an empty getOnCps list applies to every interface.
		if(e.getOnCps().length == 0)
		{
			return true;
		}
		for(String cpType : e.getOnCps())
		{
			// The key is type plus direction, e.g. an avalon start interface gives "avalon/start",
			// compared with each entry of getOnCps.
			String type = point.getType()+(point.isStart()?"/start":"/end");
			if(cpType.equals(type))
			{
				return true;
			}
		}
		return false;
	}
	/**
	 * Returns the hidden parameter name only when the property has one, lmc exists, the package
	 * version uses it, and the interface has a parameter with that name; otherwise null keeps the
	 * special property.
	 */
	private String getHiddenParamForPoint(EConnectionPointProperty prop, IConnectionPoint point)
	{
		if(prop == null)
		{
			return null;
		}
		String name = prop.getHiddenParam();
		if(name == null)
		{
			return null;
		}
		if(lmc == null)
		{
			return null;
		}
		boolean useHiddenParam = prop.isHiddenParamForVersion(lmc.getSopcPackageVersion());
		if(!useHiddenParam)
		{
			return null;
		}
		@SuppressWarnings("unchecked")
		Collection<IParameterDescriptor> params = point.getParameterDescriptors();
		for(@SuppressWarnings("unchecked")
		IParameterDescriptor param : params)
		{
			if (name.equals(param.getName()))
			{
				return name;
			}
		}
		return null;
	}
	
	/**
	 * Get a list of the parameter names available to the module, leaving out automatic parameters.
	 * For EXAMPLE: set parameters [ get_parameters ]
	 * @return the parameter names
	 */
	@ReflectiveTclInterpreter.TclCommand(name="get_parameters",
			commandType=ISimpleTclCommand.CommandType.LIST, object="module", element="define$parameter")
	@TclContext(contextsExcept=true)
	public String[] getParameters()
	{
		if(!requireContext("get_parameters"))
		{
			return null;
		}
		// Parameters come from the class-level lmc in its order, with automatic parameters
		// filtered out.
		List<ParameterDescriptor> rawParams = lmc.getParameterDescriptors();
		List<IParameterDescriptor<?>> params = new ArrayList<IParameterDescriptor<?>>(rawParams.size());
		for(ParameterDescriptor<?> rawParam : rawParams)
		{
			if(!LiveModuleUtils.getParameterExtras(rawParam).isAutomatic())
			{
				params.add(rawParam);
			}
		}
		String[] result = TclUtils.getNamesA(params);
		return result;
	}

}

/*
 * Checks a live module's parameters and ports against a parsed HDL module description and sends
 * each mismatch to the logger. checkWidthsAndDirectionsMatchHdl sets the shared ok flag, then runs
 * the parameter check and then the port check. Every finding passes through report, which logs it
 * and clears ok when its level is Error or worse. Names are looked up by lower-cased keys, so a
 * name that differs only in case is found and then reported as a case mismatch rather than as
 * missing.
 */
package com.torrazo.sopcmodel.components.tclmodule;

import com.torrazo.entityinterfaces.FileType;
import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IParameterDescriptor;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.entityinterfaces.parameterext.IParameterHDLPresence;
import com.torrazo.entityinterfaces.portext.IPortFragmentList;
import com.torrazo.hdlcomponent.ModuleDescription;
import com.torrazo.sopcmodel.util.Message;
import com.torrazo.sopcmodel.util.MessageUtils;
import com.torrazo.sopcmodel.util.ParameterDescriptor;
import com.torrazo.utilities.Utilities;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * TCL-defined module generate-related methods
 */
class LiveModuleGenerateUtils {
    /**
     * Module whose parameters, connection points and terminated values are checked; it is also the
     * element attached to every message.
     */
    private final LiveModule lm;
    private final IMessageLogger logger;

    /**
     * Result of the current check: set true at its start, cleared by report, read at its end.
     */
    private boolean ok;

    LiveModuleGenerateUtils(LiveModule lm, IMessageLogger logger) {
        this.lm = lm;
        this.logger = logger;
    }

    /**
     * Examines this component and reports if the parameters that must exist on the HDL are
     * found there with matching case. The method also reports if there are differences of
     * names, widths, VHDL types and directions for the defined ports and HDL representations.
     * Every problem is reported to the IMessageLogger passed by construction; the method
     * returns false if any of them was reported at error level or above, true otherwise.
     * If no module description or no logger is available, nothing is checked and true is returned.
     * @return false if a mismatch was reported at error level or above
     */
    boolean checkWidthsAndDirectionsMatchHdl(ModuleDescription md, EMessageLevel failLevel, boolean strictParamCheck) {
        // Set before the null test, so the early return and ok agree on true.
        ok = true;
        if (md == null || logger == null) return true;
        // Parameters are checked first, so their messages reach the logger before any port
        // message.
        checkParameters(md, failLevel, strictParamCheck);
        checkPorts(md, failLevel);
        return ok;
    }

    /**
     * Both maps are keyed by lower-cased name, and a later entry with the same key replaces an
     * earlier one. Example: module parameter "Width" and HDL parameter "WIDTH" both map to
     * "width", so the lookup succeeds and only a case mismatch is reported.
     */
    private void checkParameters(ModuleDescription md, EMessageLevel level, boolean strictParamCheck) {
        Map<String, IParameterDescriptor<?>> hdlParams = new HashMap<String, IParameterDescriptor<?>>();
        Map<String, IParameterDescriptor<?>> eiParams = new HashMap<String, IParameterDescriptor<?>>();
        for (ParameterDescriptor<?> param: md.getParameters()) hdlParams.put(param.getName().toLowerCase(), param);
        for (IParameterDescriptor<?> param: getParams()) {
            // Every module parameter goes into eiParams, including those skipped below, because
            // the strict pass needs all of them.
            eiParams.put(param.getName().toLowerCase(), param);

            // parameter must exist in HDL?
            if (!param.getExtension(IParameterHDLPresence.class).isExistsOnChildHdl())
                continue;

            // find parameter in HDL
            IParameterDescriptor<?> hdlParam = hdlParams.get(param.getName().toLowerCase());
            // A missing parameter has nothing to compare case against, so the loop moves on.
            if (hdlParam == null) {
                report(level, Msgs.PARAMETER_MISSING, param.getName());
                continue;
            }

            // check that case matches
            if (!param.getName().equals(hdlParam.getName()))
                report(level, Msgs.PARAMETER_CASE_MISMATCH, param.getName());
        }

        // special mode
        // check that the flag for "exist on child hdl" is set for every HDL parameter
        // that the IModule also defines
        if (strictParamCheck) {
            // Strict pass: HDL parameters the module does not define are skipped; for the rest, a
            // message is sent when the module does not mark them as present on the child HDL. The
            // level is fixed at Warning, whatever level the caller passed.
            for (ParameterDescriptor<?> hdlParam : md.getParameters()) {
                IParameterDescriptor<?> eiParam = eiParams.get(hdlParam.getName().toLowerCase());
                if (eiParam == null)
                    continue;

                IParameterHDLPresence eiPresence =
                        eiParam.getExtension(IParameterHDLPresence.class);
                // A parameter with no presence extension counts as not on the HDL.
                boolean onHdl = (eiPresence != null) ? eiPresence.isExistsOnChildHdl() : false;
                if (!onHdl) {
                    report(EMessageLevel.Warning, Msgs.PARAMETER_HDL_PRESENCE_MISMATCH, eiParam.getName());
                }
            }
        }
    }

    private Collection<IParameterDescriptor<?>> getParams() {
        return lm.getParameterDescriptors();
    }

    private void checkPorts(ModuleDescription md, EMessageLevel level) {
        // VHDL types are compared only when the description comes from a VHDL file.
        boolean isVhdl = md.getFileType() == FileType.VHDL;
        Map<String, IPort> portsAsPerHdl = new HashMap<String, IPort>();
        for (IPort port : md.getPorts()) {
            portsAsPerHdl.put(port.getName().toLowerCase(), port);
        }
        // Ports on connection points are checked first, then the ports that have terminated
        // values.
        for (IConnectionPoint cp : Utilities.nonNull(lm.getConnectionPoints())) {
            for (IPort existingPort : Utilities.nonNull(cp.getPorts())) {
                checkPort(portsAsPerHdl, existingPort, isVhdl, level);
            }
        }
        // Check ports that have been set terminated values for, does not check them otherwise
        for (IPort existingPort : lm.getTerminatedValues().keySet()) {
            checkPort(portsAsPerHdl, existingPort, isVhdl, level);
        }
    }

    /**
     * Fragmented ports return before any test, even the missing test; a missing port reports once
     * and stops. After that, case, width, VHDL type and direction are tested independently, so one
     * port can produce several messages. Example: module width 8 against HDL width 16 reports the
     * name, then 8, then 16.
     */
    private void checkPort(Map<String, IPort> portsAsPerHdl, IPort existingPort, boolean isVhdl, EMessageLevel level) {
        IPort hdlPort = portsAsPerHdl.get(existingPort.getName().toLowerCase());

        // fragmented ports are not checked
        if (existingPort.hasExtension(IPortFragmentList.class)) {
            return;
        }

        if (hdlPort == null) {
            report(level, Msgs.PORT_MISSING, existingPort.getName());
            return;
        }

        // check that case matches
        if (!hdlPort.getName().equals(existingPort.getName()))
            report(level, Msgs.PORT_CASE_MISMATCH, existingPort.getName());

        if (hdlPort.getWidth() != existingPort.getWidth())
            report(level, Msgs.PORT_WIDTH_MISMATCH, existingPort.getName(),
                    existingPort.getWidth(), hdlPort.getWidth());
        if (isVhdl && hdlPort.getVhdlType() != existingPort.getVhdlType())
            report(level, Msgs.PORT_TYPE_MISMATCH, existingPort.getName(),
                    existingPort.getVhdlType(), hdlPort.getVhdlType());

        // Directions are compared with equals and passed to the message as strings, module value
        // first.
        if (!hdlPort.getDirection().equals(existingPort.getDirection()))
            report(level, Msgs.PORT_DIRECTION_MISMATCH, existingPort.getName(),
                    existingPort.getDirection().toString(), hdlPort.getDirection().toString());
    }

    /**
     * Every message carries lm as element and the generation-related ID. ok is cleared when the
     * level's severity is at least Error's.
     */
    private void report(EMessageLevel level, Msgs description, Object... args) {
        final Message message = MessageUtils.messageF(lm,
                EMessageID.GenerationRelated, description, level, args);
        logger.receiveMessage(message);
        if (level.getSeverity() >= EMessageLevel.Error.getSeverity())
            ok = false;
    }

}

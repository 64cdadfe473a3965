/*
 * Builds a WebWorkflowTable from the Workflow children of an XML element. Each workflow's name,
 * timeout, flow instructions, input and output message maps, notification switches, additional
 * data, reversal settings and engine names are read, then handed to setWorkflows. Flow
 * instructions are parsed recursively into numbered FlowAbstractObject lists. Message maps are
 * resolved through MessageLoader instances, which are cached per directory in hmloaders and shared
 * by every call on the same instance, with getFilePath finding each map file under cfg_mmap. A
 * failure while loading In or Out is logged and skips only that workflow; exceptions raised
 * elsewhere are not caught here and end the whole load.
 */
package com.braledex.crossroads.iris.loader.tables;

import com.braledex.crossroads.iris.foundation.AdditionalDataObject;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.tables.WebServiceNotificationObject;
import com.braledex.crossroads.iris.tables.WebServiceReversalObject;
import com.braledex.crossroads.iris.tables.WebWorkflowTable;
import com.braledex.crossroads.iris.workflow.FlowAbstractObject;
import com.braledex.crossroads.iris.workflow.FlowDeclareObject;
import com.braledex.crossroads.iris.workflow.FlowLeaveObject;
import com.braledex.crossroads.iris.workflow.FlowLeaveOnObject;
import com.braledex.crossroads.iris.workflow.FlowMapObject;
import com.braledex.crossroads.iris.workflow.FlowOnRejectObject;
import com.braledex.crossroads.iris.workflow.FlowOnSuccessObject;
import com.braledex.crossroads.iris.workflow.FlowOnTimeoutObject;
import com.braledex.crossroads.iris.workflow.FlowRestObject;
import com.braledex.crossroads.iris.workflow.FlowReverseRestObject;
import com.braledex.crossroads.iris.workflow.FlowRuleObject;
import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.definitions.MessageDefinition;
import com.braledex.crossroads.phoenix.loader.MessageLoader;
import com.braledex.crossroads.phoenix.parser.XMLParser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class LoadWorkFlow {

    /**
     * Prefix joined straight onto each normalised MessageMapPath with no separator added, so it
     * needs a trailing slash: "ACME/" plus "maps/" gives "ACME/maps/".
     */
    private String basepath;
    /**
     * MessageLoader cache keyed by the full normalised directory path, so workflows that point at
     * the same directory reuse one loader.
     */
    private HashMap<String, MessageLoader> hmloaders;

    public LoadWorkFlow(String basepath) {
        this.basepath = basepath;
        this.hmloaders = new HashMap<String, MessageLoader>();
    }

    /**
     * Passes false, so disabled workflows are still loaded and registered with their isEnabled
     * flag set to false.
     */
    public final WebWorkflowTable loadWorkflowService(XMLElement eRootWorkflows) throws Exception {
        return loadWorkflowService(eRootWorkflows, false);
    }

    public final WebWorkflowTable loadWorkflowService(XMLElement eRootWorkflows, boolean isEnabledOnly) throws Exception {
        WebWorkflowTable wt = new WebWorkflowTable();
        ArrayList<XMLElement> eWorkflows = eRootWorkflows.getChildren("Workflow");
        for (XMLElement eWorkflow : eWorkflows) {
            // Enabled is read before anything else, so with isEnabledOnly set a disabled workflow
            // is skipped without parsing its remaining elements.
            boolean isEnabled = eWorkflow.getAttributeBoolean("Enabled");
            if (!isEnabled && isEnabledOnly) continue;
            String wsname = eWorkflow.getAttribute("Name");
            // The suffix check is case-sensitive: "Payment" becomes "PaymentService",
            // "PaymentService" is kept, and "Paymentservice" becomes "PaymentserviceService".
            if (!wsname.endsWith("Service")) wsname = wsname + "Service";
            // 60000 applies when Timeout is absent or blank. A value that fails to parse also
            // keeps 60000, which the clamp leaves alone. Parsed values at or below zero, or above
            // 90000, become 90000: "0" gives 90000, "120000" gives 90000, "abc" gives 60000.
            int wstimeout = 60000;
            String wstimeout_ = eWorkflow.getAttribute("Timeout");
            if (wstimeout_ != null && wstimeout_.trim().length() > 0) {
                try { wstimeout = Integer.parseInt(wstimeout_); } catch (Exception exx) {}
                if (wstimeout <= 0 || wstimeout > 90000) wstimeout = 90000;
            }
            // Stays null rather than empty when there is no Flow child, so the table can tell a
            // missing flow from an empty one.
            ArrayList<FlowAbstractObject> flow = null;
            XMLElement eFlow = eWorkflow.getChild("Flow");
            if (eFlow != null) flow = loadFlowInstructions(eFlow.getChildren());
            ArrayList<MessageDefinition> mdin = null;
            // Starts as an empty list, so a workflow without In gets no input definitions rather
            // than null. If loading fails, the error is logged and the workflow is skipped, so it
            // never reaches the table.
            try {
                mdin = new ArrayList<MessageDefinition>();
                if (eWorkflow.getChild("In") != null) mdin = loadMessageMapWorkflow(eWorkflow.getChild("In").getChildren());
            } catch (Exception ex) {
                String errmsg = "Error loading composite input for " + wsname + ".";
                String exmsg = ex.getMessage();
                if (exmsg != null && exmsg.length() > 0) errmsg += "\r\n" + exmsg;
                ErrorLogger.log(errmsg, ex, null);
                continue;//for
            }
            ArrayList<MessageDefinition> mdou = null;
            // Fails the same way as the input block; any input already loaded for this workflow is
            // dropped together with it.
            try {
                mdou = new ArrayList<MessageDefinition>();
                if (eWorkflow.getChild("Out") != null) mdou = loadMessageMapWorkflow(eWorkflow.getChild("Out").getChildren());
            } catch (Exception ex) {
                String errmsg = "Error loading composite output for " + wsname + ".";
                String exmsg = ex.getMessage();
                if (exmsg != null && exmsg.length() > 0) errmsg += "\r\n" + exmsg;
                ErrorLogger.log(errmsg, ex, null);
                continue;//for
            }
            WebServiceNotificationObject onotify = null;
            XMLElement eNotify = eWorkflow.getChild("Notification");
            // The six child elements are dereferenced without a null check, so a Notification
            // element is expected to contain all of them.
            if (eNotify != null) {
                onotify = new WebServiceNotificationObject(eNotify.getChild("OnSuccess").getAttributeBoolean("Enabled"),
                                                           eNotify.getChild("OnReject").getAttributeBoolean("Enabled"),
                                                           eNotify.getChild("OnTimeout").getAttributeBoolean("Enabled"),
                                                           eNotify.getChild("OnReversal").getAttributeBoolean("Enabled"),
                                                           eNotify.getChild("OnLateGoodResponse").getAttributeBoolean("Enabled"),
                                                           eNotify.getChild("OnLateBadResponse").getAttributeBoolean("Enabled"));
            }
            // Always non-null and empty when there is no AdditionalData. Each Field element passes
            // its Id, Source and Value attributes through unchanged.
            ArrayList<AdditionalDataObject> aadds = new ArrayList<AdditionalDataObject>();
            XMLElement eAdditionalDatas = eWorkflow.getChild("AdditionalData");
            if (eAdditionalDatas != null) {
                ArrayList<XMLElement> eAdditionalData = eAdditionalDatas.getChildren("Field");
                for (XMLElement eData : eAdditionalData) aadds.add(new AdditionalDataObject(eData.getAttribute("Id"), eData.getAttribute("Source"), eData.getAttribute("Value")));
            }
            WebServiceReversalObject oreverse = null;
            XMLElement eReversal = eWorkflow.getChild("Reversal");
            if (eReversal != null) {
                oreverse = new WebServiceReversalObject(eReversal.getAttributeBoolean("Enabled"),
                                                        eReversal.getAttribute("Mode"),
                                                        eReversal.getAttribute("WebServiceName"));
            }
            ArrayList<String> aengines = new ArrayList<String>();
            // WebEngines is dereferenced without a check, so every loaded workflow is expected to
            // declare it. The collected names are the engines this workflow is registered against.
            ArrayList<XMLElement> eEngines = eWorkflow.getChild("WebEngines").getChildren("WebEngine");
            for (XMLElement eEngine : eEngines) aengines.add(eEngine.getAttribute("Name"));
            wt.setWorkflows(aengines, wsname, flow, mdin, mdou, aadds, wstimeout, oreverse, onotify, isEnabled);
        }//for
        return wt;
    }

    /**
     * Turns child elements into flow objects in document order. Tag names match
     * case-insensitively, and unrecognised tags are skipped without using up a sequence number.
     * For example, Map, Comment, Rest gives Map with sequence 0 and Rest with sequence 1.
     */
    private final ArrayList<FlowAbstractObject> loadFlowInstructions(ArrayList<XMLElement> eFlows) throws Exception {
        ArrayList<FlowAbstractObject> aflows = new ArrayList<FlowAbstractObject>();
        // Starts at -1 so the first recognised element gets 0. Each recursive call from the On*
        // loaders starts its own count again from 0.
        int sequence = -1;
        for (XMLElement eFlow : eFlows) {
            if (eFlow.getName().equalsIgnoreCase("Map")) {
                sequence++;
                aflows.add(loadMap(eFlow,sequence));
            } else if (eFlow.getName().equalsIgnoreCase("Rest")) {
                sequence++;
                aflows.add(loadRest(eFlow,sequence));
            } else if (eFlow.getName().equalsIgnoreCase("Reverse")) {
                sequence++;
                aflows.add(loadReverseRest(eFlow,sequence));
            } else if (eFlow.getName().equalsIgnoreCase("Rule")) {
                sequence++;
                aflows.add(loadRule(eFlow,sequence));
            } else if (eFlow.getName().equalsIgnoreCase("Declare")) {
                sequence++;
                aflows.add(loadDeclare(eFlow,sequence));
            } else if (eFlow.getName().equalsIgnoreCase("OnTimeout")) {
                sequence++;
                aflows.add(loadOnTimeout(eFlow,sequence));
            } else if (eFlow.getName().equalsIgnoreCase("OnReject")) {
                sequence++;
                aflows.add(loadOnReject(eFlow,sequence));
            } else if (eFlow.getName().equalsIgnoreCase("OnSuccess")) {
                sequence++;
                aflows.add(loadOnSuccess(eFlow,sequence));
            } else if (eFlow.getName().equalsIgnoreCase("Leave")) {
                sequence++;
                aflows.add(loadLeave(eFlow,sequence));
            } else if (eFlow.getName().equalsIgnoreCase("LeaveOn")) {
                sequence++;
                aflows.add(loadLeaveOn(eFlow,sequence));
            }
        }//for
        return aflows;
    }

    private final FlowLeaveOnObject loadLeaveOn(XMLElement eElem, int sequence) throws Exception {
        String id = eElem.getAttribute("Id");
        return new FlowLeaveOnObject(id,sequence);
    }

    private final FlowLeaveObject loadLeave(XMLElement eElem, int sequence) throws Exception {
        String id = eElem.getAttribute("Id");
        return new FlowLeaveObject(id,sequence);
    }

    /**
     * Its children are parsed recursively as a nested flow with its own numbering. Nesting depth
     * is limited only by the XML.
     */
    private final FlowOnSuccessObject loadOnSuccess(XMLElement eElem, int sequence) throws Exception {
        String id = eElem.getAttribute("Id");
        return new FlowOnSuccessObject(id,sequence,loadFlowInstructions(eElem.getChildren()));
    }

    private final FlowOnRejectObject loadOnReject(XMLElement eElem, int sequence) throws Exception {
        String id = eElem.getAttribute("Id");
        return new FlowOnRejectObject(id,sequence,loadFlowInstructions(eElem.getChildren()));
    }

    private final FlowOnTimeoutObject loadOnTimeout(XMLElement eElem, int sequence) throws Exception {
        String id = eElem.getAttribute("Id");
        return new FlowOnTimeoutObject(id,sequence,loadFlowInstructions(eElem.getChildren()));
    }

    /**
     * Variable, Source and Default are stored as target, source and value. Absent attributes pass
     * through as whatever getAttribute returns.
     */
    private final FlowDeclareObject loadDeclare(XMLElement eElem, int sequence) throws Exception {
        String id = eElem.getAttribute("Id");
        String target = eElem.getAttribute("Variable");
        String source = eElem.getAttribute("Source");
        String value = eElem.getAttribute("Default");
        return new FlowDeclareObject(id,sequence,target,source,value);
    }

    /**
     * The If, OnTrue and OnFalse strings are stored as written; nothing here evaluates or checks
     * them.
     */
    private final FlowRuleObject loadRule(XMLElement eElem, int sequence) throws Exception {
        String id = eElem.getAttribute("Id");
        String cond = eElem.getAttribute("If");
        String onTrue = eElem.getAttribute("OnTrue");
        String onFalse = eElem.getAttribute("OnFalse");
        return new FlowRuleObject(id, sequence, cond, onTrue, onFalse);
    }

    private final FlowReverseRestObject loadReverseRest(XMLElement eElem, int sequence) throws Exception {
        String id = eElem.getAttribute("Id");
        return new FlowReverseRestObject(id, sequence);
    }

    /**
     * Timeout defaults to 35000 and is clamped the same way as the workflow timeout but with a
     * ceiling of 60000: "-5" gives 60000, "70000" gives 60000, "abc" stays 35000.
     */
    private final FlowRestObject loadRest(XMLElement eElem, int sequence) throws Exception {
        String id = eElem.getAttribute("Id");
        String uri = eElem.getAttribute("URI");
        String source = eElem.getAttribute("Source");
        int timeout = 35000;
        String timeout_ = eElem.getAttribute("Timeout");
        if (timeout_ != null && timeout_.trim().length() > 0) {
            try { timeout = Integer.parseInt(timeout_); } catch (Exception exx) {}
            if (timeout <= 0 || timeout > 60000) timeout = 60000;
        }
        // Boolean.parseBoolean never throws and gives true only for "true" in any letter case
        // without padding. So "yes" and " true" both give false, because the blank check trims but
        // the parsed string is not trimmed.
        boolean acceptTimeout = false;
        String acceptTimeout_ = eElem.getAttribute("AcceptTimeout");
        if (acceptTimeout_ != null && acceptTimeout_.trim().length() > 0) {
            try { acceptTimeout = Boolean.parseBoolean(acceptTimeout_); } catch (Exception exx) {}
        }
        boolean acceptReject = false;
        String acceptReject_ = eElem.getAttribute("AcceptReject");
        if (acceptReject_ != null && acceptReject_.trim().length() > 0) {
            try { acceptReject = Boolean.parseBoolean(acceptReject_); } catch (Exception exx) {}
        }
        // These are plain attribute strings stored on the Rest object; they are separate from the
        // nested OnSuccess, OnReject and OnTimeout elements handled by loadFlowInstructions.
        String onSuccess = eElem.getAttribute("OnSuccess");
        String onReject = eElem.getAttribute("OnReject");
        String onTimeout = eElem.getAttribute("OnTimeout");
        return new FlowRestObject(id, sequence, uri, source, timeout, onSuccess, onReject, onTimeout, acceptTimeout, acceptReject);
    }

    /**
     * All seven attributes, including the three transpose settings, are passed through raw with no
     * defaults or validation.
     */
    private final FlowMapObject loadMap(XMLElement eElem, int sequence) throws Exception {
        String id = eElem.getAttribute("Id");
        String target = eElem.getAttribute("Target");
        String source = eElem.getAttribute("Source");
        String value = eElem.getAttribute("Default");
        String transpose = eElem.getAttribute("Transpose");
        String transposeFrom = eElem.getAttribute("TransposeFrom");
        String transposeTo = eElem.getAttribute("TransposeTo");
        return new FlowMapObject(id,sequence,target,source,value,transpose,transposeFrom,transposeTo);
    }

    /**
     * Loads every node, then merges definitions that share an id. Their fields are concatenated in
     * document order, the LinkedHashMap keeps ids in first-seen order, and the occurs flag is true
     * if any part had it. For example, A(f1,f2), B(f3), A(f4, recurring) becomes A(f1,f2,f4,
     * occurs) and then B(f3).
     */
    private final ArrayList<MessageDefinition> loadMessageMapWorkflow(ArrayList<XMLElement> eNodes) throws Exception {
        ArrayList<MessageDefinition> amds = new ArrayList<MessageDefinition>();
        for (XMLElement eNode : eNodes) amds.add(loadMessageMapWorkflow(eNode));
        LinkedHashMap<String, ArrayList<FieldDefinition>> hmap = new LinkedHashMap<String, ArrayList<FieldDefinition>>();
        HashMap<String, Boolean> hoccurs = new HashMap<String, Boolean>();
        for (MessageDefinition md : amds) {
            String key = md.getId();
            ArrayList<FieldDefinition> afds = hmap.get(key);
            ArrayList<FieldDefinition> afds_ = md.getFields();
            // A definition with null fields counts as empty, so its id still produces an entry.
            if (afds_ == null) afds_ = new ArrayList<FieldDefinition>();
            // The first time an id is seen its fields are copied into a new list, and later parts
            // append to that copy, so the loaded definitions' own field lists are never modified.
            if (afds == null) {
                afds = new ArrayList<FieldDefinition>();
                for (FieldDefinition fd : afds_) afds.add(fd);
            } else {
                for (FieldDefinition fd : afds_) afds.add(fd);
            }
            hmap.put(key, afds);
            Boolean isOccurs = hoccurs.get(key);
            if (isOccurs == null) isOccurs = new Boolean(false);
            // Acts as a logical OR across parts: once true for an id it stays true.
            if (!isOccurs.booleanValue() && md.isWorkflowOccurs()) isOccurs = new Boolean(true);
            hoccurs.put(key, isOccurs);
        }
        ArrayList<MessageDefinition> amds_ = new ArrayList<MessageDefinition>();
        for (Iterator<String> ikeys = hmap.keySet().iterator(); ikeys.hasNext(); ) {
            String key = ikeys.next();
            ArrayList<FieldDefinition> afds = hmap.get(key);
            // The merged result is a new definition carrying only the id and the combined fields.
            MessageDefinition md = new MessageDefinition(key, null, afds, null);
            md.setIsWorkflowOccurs(hoccurs.get(key).booleanValue());
            amds_.add(md);
        }
        return amds_;
    }

    /**
     * Resolves one In or Out child. Without MessageMapPath it returns a bare definition named by
     * Name with no fields, and Recurring is not applied to it.
     */
    private final MessageDefinition loadMessageMapWorkflow(XMLElement eMessageMap) throws Exception {
        MessageDefinition md = null;
        boolean isRecurring = false;
        // Boolean.parseBoolean returns false for a missing attribute, so Recurring defaults to
        // false.
        try { isRecurring = Boolean.parseBoolean(eMessageMap.getAttribute("Recurring")); } catch (Exception exx) {}
        String mpath = eMessageMap.getAttribute("MessageMapPath");
        if (mpath == null) {
            md = new MessageDefinition(eMessageMap.getAttribute("Name"), null, null, null);
        } else {
            // Normalises the path so "/maps" and "maps/" both become "maps/" and share one cached
            // loader key, such as "ACME/maps/".
            if (mpath.startsWith("/")) mpath = mpath.substring(1);
            if (!mpath.endsWith("/")) mpath = mpath + "/";
            mpath = this.basepath + mpath;
            MessageLoader mloader = this.hmloaders.get(mpath);
            // A newly created loader is cached only after getMessageDefinition has returned a
            // definition without throwing.
            if (mloader == null) mloader = new MessageLoader(mpath,false);
            // getFilePath returns a path relative to mpath, which the loader is given alongside
            // the definition Name.
            md = mloader.getMessageDefinition(eMessageMap.getAttribute("Name"), getFilePath(mpath, eMessageMap.getAttribute("MessageMapName")));
            md.setIsWorkflowOccurs(isRecurring);
            this.hmloaders.put(mpath, mloader);
        }
        return md;
    }

    // Searches fe, be and the root of cfg_mmap, first in the two-letter prefix dir of the name,
    // then directly, then in every two-letter subdirectory.
    private final String getFilePath(final String mloaderpath, final String rootfilename) throws Exception {
        // The returned pdir is relative to mloaderpath. Each later candidate is tried only while
        // nothing has been found yet.
        File file = null;
        boolean found = false;
        String apcd = null;
        String pdir = null;
        // The name is prefixed and suffixed, so "ABpay" looks for "mmap_ABpay.xml", first in
        // "cfg_mmap/fe/AB/".
        String pfil = "mmap_" + rootfilename + ".xml";
        // A prefix exists only for names longer than two characters, so a name such as "AB" skips
        // every prefix directory and goes straight to the direct paths.
        if (rootfilename.length() > 2) apcd = rootfilename.substring(0, 2);
        if (apcd != null) {
            pdir = "cfg_mmap/fe/" + apcd.trim() + "/" + pfil;
            file = new File(mloaderpath + pdir);
            if (file.exists() && file.isFile()) found = true;
        }
        if (!found) {
            pdir = "cfg_mmap/fe/" + pfil;
            file = new File(mloaderpath + pdir);
            if (file.exists() && file.isFile()) found = true;
        }
        if (!found && apcd != null) {
            pdir = "cfg_mmap/be/" + apcd.trim() + "/" + pfil;
            file = new File(mloaderpath + pdir);
            if (file.exists() && file.isFile()) found = true;
        }
        if (!found) {
            pdir = "cfg_mmap/be/" + pfil;
            file = new File(mloaderpath + pdir);
            if (file.exists() && file.isFile()) found = true;
        }
        if (!found && apcd != null) {
            pdir = "cfg_mmap/" + apcd.trim() + "/" + pfil;
            file = new File(mloaderpath + pdir);
            if (file.exists() && file.isFile()) found = true;
        }
        if (!found) {
            pdir = "cfg_mmap/" + pfil;
            file = new File(mloaderpath + pdir);
            if (file.exists() && file.isFile()) found = true;
        }
        // As a last resort, scans fe, then be, then cfg_mmap itself, checking only subdirectories
        // whose names are exactly two characters. Each later root is scanned only when the earlier
        // ones matched nothing.
        if (!found) {
            File fdir = null;
            pdir = "cfg_mmap/fe/";
            fdir = new File(mloaderpath + pdir);
            if (fdir.exists() && fdir.isDirectory()) {
                for (File dir : FileTools.listDirectory(fdir)) {
                    if (dir.getName().length() == 2) {
                        file = new File(mloaderpath + pdir + dir.getName() + "/" + pfil);
                        if (file.exists() && file.isFile()) {
                            pdir += dir.getName() + "/" + pfil;
                            found = true;
                        }
                    }
                }
            }
            if (!found) {
                pdir = "cfg_mmap/be/";
                fdir = new File(mloaderpath + pdir);
                if (fdir.exists() && fdir.isDirectory()) {
                    for (File dir : FileTools.listDirectory(fdir)) {
                        if (dir.getName().length() == 2) {
                            file = new File(mloaderpath + pdir + dir.getName() + "/" + pfil);
                            if (file.exists() && file.isFile()) {
                                pdir += dir.getName() + "/" + pfil;
                                found = true;
                            }
                        }
                    }
                }
            }
            if (!found) {
                pdir = "cfg_mmap/";
                fdir = new File(mloaderpath + pdir);
                if (fdir.exists() && fdir.isDirectory()) {
                    for (File dir : FileTools.listDirectory(fdir)) {
                        if (dir.getName().length() == 2) {
                            file = new File(mloaderpath + pdir + dir.getName() + "/" + pfil);
                            if (file.exists() && file.isFile()) {
                                pdir += dir.getName() + "/" + pfil;
                                found = true;
                            }
                        }
                    }
                }
            }
        }
        return pdir;
    }

    /**
     * Loads the Workflows element from a fixed relative configuration file with "ACME/" as the
     * base path, discards the result and prints any exception.
     */
    public static void main(String[] args) {
        try {
            XMLParser xmlp = new XMLParser(FileTools.readFromTextFile("ACME/iris_cfg/webworkflows.xml"));
            LoadWorkFlow instance = new LoadWorkFlow("ACME/");
            instance.loadWorkflowService(xmlp.getRootElement().getChild("Workflows"));
        } catch (Exception ex) { ex.printStackTrace(); }
    }

}

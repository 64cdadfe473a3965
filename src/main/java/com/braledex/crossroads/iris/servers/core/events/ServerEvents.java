/*
 * Worker thread that takes event messages from a queue, flattens each into a string map, pairs
 * request and response parts of a transaction through the message registry, and evaluates the rule
 * list once the data is complete. For each matching rule it submits the rule's action, plus an
 * optional sub-action, to a ten-thread pool. run loops until isEnd, sending each message through
 * processEvent, which builds the map with getData (and parseXML for XML bodies). Between messages
 * it cleans the registry each minute and resets the host lookup maps every two hours. Rules are
 * reloaded lazily whenever the rule table's version rises.
 */
package com.braledex.crossroads.iris.servers.core.events;

import com.braledex.crossroads.iris.foundation.EventMsgObj;
import com.braledex.crossroads.iris.foundation.TransformLogObject;
import com.braledex.crossroads.iris.foundation.beans.BeanEventMessage;
import com.braledex.crossroads.iris.foundation.beans.BeanEventsParsedLog;
import com.braledex.crossroads.iris.foundation.registry.EventMsgRegistryImpl;
import com.braledex.crossroads.iris.foundation.registry.EventsQueueRegistryImpl;
import com.braledex.crossroads.iris.helpers.RuleHelper;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.EventLogger;
import com.braledex.crossroads.iris.queues.EventQueueImpl;
import com.braledex.crossroads.iris.queues.HTTPQueueImpl;
import com.braledex.crossroads.iris.tables.ActionObject;
import com.braledex.crossroads.iris.tables.ActionTableImpl;
import com.braledex.crossroads.iris.tables.RuleConstraintObject;
import com.braledex.crossroads.iris.tables.RuleTableImpl;
import com.braledex.crossroads.iris.threads.ThreadChild;
import com.braledex.crossroads.iris.threads.ThreadParentImpl;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.parser.XMLParser;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;
import com.braledex.fenghuang.core.TransformationLogWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class ServerEvents extends ThreadChild
{
  /**
   * Passed unchanged to every task this thread launches.
   */
  private int threadNumber = 0;
  
  private RuleTableImpl ru = null; 
  private ActionTableImpl ac = null;
  private EventQueueImpl q_event = null;
  private HTTPQueueImpl q_parser_request = null;
  private EventsQueueRegistryImpl eq = null;  
  private EventMsgRegistryImpl em = null;  
  
  /**
   * Port and SSL flag per upper-cased instance name, read only when a queue is missing; both are
   * null when built through the shorter constructor.
   */
  private HashMap<String,Integer> hm_ports = null;
  private HashMap<String,Boolean> hm_ssl = null;

  /**
   * Snapshot of the rule table's constraints; vrules is the table version it was built from, 0
   * meaning none loaded yet.
   */
  private ArrayList<RuleConstraintObject> arules = null; 
  private long vrules = 0;
  
  /**
   * Host lookup maps handed to every task; clearHostInfo empties these objects and installs new
   * ones.
   */
  private HashMap<String,String> hbltyp = null;
  private HashMap<String,String> hbrcod = null;
  private HashMap<String,String> hlcnam = null; 
  
  /**
   * Fixed pool of ten threads; further tasks wait in the pool's queue.
   */
  private ExecutorService executor = null;
  
  public ServerEvents(ThreadParentImpl ti, String name, String pi, int threadNumber, RuleTableImpl ru, ActionTableImpl ac, EventMsgRegistryImpl em, EventQueueImpl q_event, HTTPQueueImpl q_parser_request, EventsQueueRegistryImpl eq)
  {
    this(ti, name, pi, threadNumber, ru, ac, em, q_event, q_parser_request, eq, null, null);
  }  
  
  public ServerEvents(ThreadParentImpl ti, String name, String pi, int threadNumber, RuleTableImpl ru, ActionTableImpl ac, EventMsgRegistryImpl em, EventQueueImpl q_event, HTTPQueueImpl q_parser_request, EventsQueueRegistryImpl eq, HashMap<String,Integer> hm_ports, HashMap<String,Boolean> hm_ssl)
  {
    super(ti, name, pi);
    this.threadNumber = threadNumber;
    this.ru = ru;
    this.ac = ac;
    this.q_event = q_event;
    this.q_parser_request = q_parser_request;
    this.eq = eq;
    this.em = em;        
    this.hm_ports = hm_ports;
    this.hm_ssl = hm_ssl;
    hbltyp = new HashMap<String,String>();
    hbrcod = new HashMap<String,String>();
    hlcnam = new HashMap<String,String>();
    executor = Executors.newFixedThreadPool(10);
  }
  
  public void run()
  { 
    try
    {    
      // NORM_PRIORITY is 5, so this runs at priority 2.
      this.setPriority(Thread.NORM_PRIORITY-3);
    }
    catch(Exception ex)
    {
      ErrorLogger.log(ex.getMessage(),ex,null);
    }
    EventLogger.debug("Thread started: ["+Long.toString(Thread.currentThread().getId())+"] "+getFullName()+".");
    
    try
    {
      // Waits five seconds before the first rule load; an interrupt only shortens the wait.
      Thread.sleep(5000);
    }
    catch(InterruptedException ex1){}
    
    loadRules();
    clearHostInfo();
    
    long lastClean = System.currentTimeMillis();
    long current = 0;
    
    long lastHostInfo = System.currentTimeMillis();
    
    while(!isEnd)
    {
      BeanEventMessage oEvent = null;
      try
      {
        // Waits up to two minutes and returns null on timeout, so the housekeeping below still
        // runs on an idle queue.
        oEvent = q_event.dequeue(120000);
        if(oEvent != null && ac != null)
        {
          processEvent(oEvent);
          TransformLogObject tlo = oEvent.getTransformLogObject();
          // A response with no HTTP message whose group the registry reports complete after
          // processing is queued again, so processEvent sees it once more.
          if(tlo != null && tlo.isResponse() && oEvent.getHTTPMessage() == null && tlo.getSubType().equalsIgnoreCase("COMPOSITE") && em.checkComplete(tlo.getReference(),tlo.getCount(),""))
          {
            q_event.enqueue(oEvent);
          }
          else if(tlo != null && tlo.isResponse() && oEvent.getHTTPMessage() == null && !tlo.getSubType().equalsIgnoreCase("COMPOSITE") && tlo.getNode().trim().equals("0") && em.checkComplete(tlo.getReference(),tlo.getCount(),tlo.getNode()))
          {
            q_event.enqueue(oEvent); 
          }          
        }
        else if(oEvent != null)
        {
          EventLogger.warn("Actions table not defined.");
        }
        
        // current is refreshed only here; the two-hour check below reuses the same reading.
        if((current=System.currentTimeMillis())-lastClean > 60000)
        { 
          // Holds the registry's monitor while it drops stale entries.
          synchronized(em)
          {
            em.cleanMsg();
            lastClean = current;
          }
        }
        
        // 7200000 ms is two hours.
        if(current-lastHostInfo > 7200000)
        {
          clearHostInfo();
          lastHostInfo= System.currentTimeMillis();          
        }
      }
      catch(Exception ex)
      {
        ErrorLogger.log(ex.getMessage(),ex,null);
      }
    }

    if(executor != null)
    {
      try
      {
        // Interrupts running tasks and discards queued ones.
        executor.shutdownNow(); 
      }
      catch(Exception exx){}
      executor = null;
    }
    
    shutdownParent();
  }
  
  /**
   * Decides whether the event's data is evaluated now, stored as a part of a larger transaction,
   * or both. isPartCompositeResp marks incomplete data, delayCompositePart means the part must
   * first be added to an existing composite group, isNormal marks a single node-"0" response
   * paired with its request, and forceProcess runs rules for a non-response.
   */
  private final void processEvent(BeanEventMessage oEvent) throws Exception
  {
    HashMap<String,String> hmap = null;    
    EventMsgObj[] evtMsgMaps = null;
    boolean isPartCompositeResp = false;  
    boolean delayCompositePart = false;
    boolean forceProcess = false;
    boolean isNormal = false;
    
    boolean isInternal = false;    
    
    TransformLogObject tlo = oEvent.getTransformLogObject();
    
    HTTPMessage httpMsg = null;
    // Internal events carry no transform log and an HTTP message with a fixed URI and user agent;
    // they skip registry handling and go straight to rule evaluation.
    if(tlo == null && (httpMsg=oEvent.getHTTPMessage()) != null && httpMsg.getURI().trim().equalsIgnoreCase("/eventsproc.nio") && httpMsg.getUserAgent().trim().equalsIgnoreCase("SilverlakeDSP/1.0"))
    { 
      isInternal = true;
      forceProcess = true;
    }
    
    if(!isInternal && tlo.isResponse())
    { 
      // Composite response: once the group is complete all stored parts are taken, otherwise it is
      // held as partial.
      if(tlo.getSubType().equalsIgnoreCase("COMPOSITE"))
      {
        if(em.checkComplete(tlo.getReference(),tlo.getCount(),""))
        {
          evtMsgMaps = em.removeMsg(tlo.getReference(),tlo.getCount(),"");
        }
        else
        {
          isPartCompositeResp = true;
        }
      }
      else if(tlo.getNode().trim().equals("0"))
      {
        evtMsgMaps = em.removeMsg(tlo.getReference(),tlo.getCount(),tlo.getNode());
        isNormal = true;
        if(evtMsgMaps == null)
        {
          isPartCompositeResp = true;
        }
      }
      else if(em.containsKey(tlo.getReference(),tlo.getCount(),""))
      {
        if(em.checkCompleteComposite(tlo.getReference(),tlo.getCount(),""))
        {
          delayCompositePart = true;
        }
        else
        {
          isPartCompositeResp = true;
        }
      }
      else
      {
        isPartCompositeResp = true;
      }
    }
    else
    {
      // A composite request also joins an existing group that is ready.
      if(!isInternal && tlo.getSubType().equalsIgnoreCase("COMPOSITE") && em.containsKey(tlo.getReference(),tlo.getCount(),"") && em.checkCompleteComposite(tlo.getReference(),tlo.getCount(),""))
      {
        delayCompositePart = true;
      }
    }
    
    // Built before the decision so it can be stored or evaluated.
    hmap = getData(oEvent,evtMsgMaps);
    
    if(delayCompositePart)
    {
      if(tlo.isResponse())
      {
        // The last argument is false for a response part and true for a request part; a
        // non-numeric node makes parseInt throw, which run logs.
        em.putMsg(tlo.getReference(),tlo.getCount(),"",Integer.parseInt(tlo.getNode()),hmap,false);
      }
      else
      {
        em.putMsg(tlo.getReference(),tlo.getCount(),"",Integer.parseInt(tlo.getNode()),hmap,true);
      }
      
      // When the added part completes the group, the whole group is removed; a composite request
      // that completes it forces rule evaluation.
      if(em.checkComplete(tlo.getReference(),tlo.getCount(),""))
      {
        evtMsgMaps = em.removeMsg(tlo.getReference(),tlo.getCount(),"");
        if(!tlo.isResponse() && delayCompositePart && tlo.getSubType().equalsIgnoreCase("COMPOSITE"))
        {
          forceProcess = true;
        }        
      }
      else
      {
        isPartCompositeResp = true;
      }
    }
    
    // Rules run only on complete data that is a response or forced.
    if(hmap != null && !isPartCompositeResp && ((tlo != null && tlo.isResponse()) || forceProcess))
    {      
      // Checked per evaluation so a newer rule table version takes effect without restarting the
      // thread.
      loadRules();
      
      if(!isInternal && isNormal)
      {
        // isNormal without the partial flag means removeMsg at the node key returned parts, so
        // index 0 exists.
        evtMsgMaps[0].setSingleResponseMsg(hmap,evtMsgMaps[0].getSeq());
      }
      
      if(arules != null)
      {
        boolean isMatched = false;
        String rulename = null;        
        // Every matching rule fires, not only the first; each task gets its own copy of the map
        // while the parts array is shared.
        for(RuleConstraintObject rco:arules)
        {
          isMatched = RuleHelper.evaluate(rco, hmap, evtMsgMaps);
          if(isMatched)
          {
            rulename = rco.getConstraintName();
            
            launchBackgroundTask(oEvent, rulename, cloneMap(hmap), evtMsgMaps, false);
            
            ActionObject action = ac.getAction(rulename);
            String _rulename = action != null ? action.getSubName() : null;
            if(_rulename != null && !_rulename.isEmpty())
            {
              launchBackgroundTask(oEvent, _rulename, cloneMap(hmap), evtMsgMaps, true);               
            }
          }
        }
      }      
    } 
    else if(!isInternal && hmap != null && !tlo.isResponse())
    {
      // Requests not yet evaluated are stored; node "0" uses its own node as key, matching the
      // lookup for single responses, and everything else uses the composite key.
      if(tlo.getSubType().equalsIgnoreCase("COMPOSITE"))
      {
        em.putMsg(tlo.getReference(),tlo.getCount(),"",Integer.parseInt(tlo.getNode()),hmap,true);
      }
      else if(tlo.getNode().trim().equals("0"))
      {
        em.putMsg(tlo.getReference(),tlo.getCount(),tlo.getNode(),Integer.parseInt(tlo.getNode()),hmap,true);
      }
      else
      {
        em.putMsg(tlo.getReference(),tlo.getCount(),"",Integer.parseInt(tlo.getNode()),hmap,true);
      }
    }
    else if(!isInternal && hmap != null && tlo.isResponse() && isPartCompositeResp && !isNormal)
    {
      // Partial response parts go under the composite key, flagged as responses.
      em.putMsg(tlo.getReference(),tlo.getCount(),"",Integer.parseInt(tlo.getNode()),hmap,false);
    }    
  }  
  
  /**
   * Shallow copy; the String entries are immutable, so one task's puts or removes cannot affect
   * another.
   */
  private HashMap<String,String> cloneMap(HashMap<String,String> h1)
  {
    HashMap<String,String> h2 = new HashMap<String,String>();
    h2.putAll(h1);
    return h2;
  }
  
  /**
   * Unknown rule names launch nothing. Port and SSL come from the instance maps only when either
   * queue is null, defaulting to 0 and false for an unlisted instance.
   */
  private final void launchBackgroundTask(BeanEventMessage oEvent, String rulename, HashMap<String,String> hmap, EventMsgObj[] evtMsgMaps, boolean isSubAction) throws Exception
  {    
    ActionObject ao = ac.getAction(rulename); 
    if(ao != null)
    {
      FutureTask<ServerEventsResponse> userMethod = null;
      int port = 0;
      boolean isSSL = false;
      
      if(eq == null || q_parser_request == null)
      {
        String instance_name = oEvent.getParsedLogObject().getInstanceName().toUpperCase();
        Integer port_ = hm_ports.get(instance_name);
        Boolean isSSL_ = hm_ssl.get(instance_name);
        
        if(port_ != null)
        {
          port = port_;
        }
        
        if(isSSL_ != null)
        {
          isSSL = isSSL_;
        }
      }
      
      try
      {
        userMethod = new FutureTask<ServerEventsResponse>(new ServerEventsCallable(getFullName(), threadNumber, ao, hmap, evtMsgMaps, hbltyp, hbrcod, hlcnam, rulename, q_parser_request, eq, port, isSSL, isSubAction));
        // If the pool rejects the task, for example after shutdown, the error is logged and the
        // future cancelled.
        executor.execute(userMethod);
      }
      catch(Exception ex)
      {
        ErrorLogger.log(ex.getMessage(),ex,null);
        if(userMethod != null)
        {
          userMethod.cancel(true);
          userMethod = null;
        } 
      }    
    }
  }
    
  /**
   * Old maps are emptied before new ones replace them, so tasks that still hold the old objects
   * see them cleared.
   */
  private final void clearHostInfo()
  {
    if(hbltyp != null)
    {
      hbltyp.clear();
    }
    if(hbrcod != null)
    {
      hbrcod.clear();
    }
    if(hlcnam != null)
    {
      hlcnam.clear();
    }
    hbltyp = new HashMap<String,String>();
    hbrcod = new HashMap<String,String>();
    hlcnam = new HashMap<String,String>();         
  }
  
  /**
   * Rebuilds the list when none exists or the table version is newer. Order follows HashMap key
   * iteration, so rule evaluation order is not defined.
   */
  private final void loadRules()
  {
    if(ru != null && (arules == null || vrules < ru.getVersion()))
    {
      try
      {
        arules = new ArrayList<RuleConstraintObject>();
        
        HashMap<String,RuleConstraintObject> hrco = ru.getRuleConstraints();
        if(hrco != null)
        {
          Iterator<String> ikeys = hrco.keySet().iterator();
          while(ikeys.hasNext())
          {
            String k = ikeys.next();          
            arules.add(ru.getRuleConstraints().get(k));
          }
        }
        
        if(vrules > 0 && vrules < ru.getVersion())
        {
          EventLogger.info("Events rules reloaded with version "+vrules);
        }        
        
        vrules = ru.getVersion();
      }
      catch(Exception ex)
      {
        ErrorLogger.log(ex.getMessage(),ex,null);
        // A failed load leaves no list, so rules are skipped and the next call retries.
        arules = null;
      }
    }
  }
  
  /**
   * Trigger requests flatten the XML body; web-service responses start from the wrapper's map and
   * add transform-log and parsed-log fields under "__" keys. Other request types yield an empty
   * map.
   */
  private final HashMap<String,String> getData(BeanEventMessage oEvent, EventMsgObj[] evtMsgMaps) throws Exception
  {
    HashMap<String,String> hmap = new HashMap<String,String>();
    
    if(oEvent.getRequestType() == BeanEventMessage.REQUEST_TYPE_TRIGGER)
    {
      HTTPMessage ohttp = oEvent.getHTTPMessage();
      
      XMLParser xmlp = new XMLParser(ohttp.getData());
      XMLElement eRoot = xmlp.getRootElement();     
      parseXML(eRoot.getName(), eRoot, hmap, false, 0);
      
      // Moves the two header values to fixed keys; an absent header stores null.
      String srvnam = hmap.remove("message/header/X-DSP-ServiceName");
      hmap.put("__serviceName", srvnam);
      
      String msgmap = hmap.remove("message/header/X-DSP-MessageMap");
      hmap.put("__messageMapName", msgmap);    
      
      String amount = hmap.get("message/body/TLBF02_singleFl2");
      if(amount != null)
      {
        // The raw amount has two implied decimals: "000123" becomes "0001.23" and then "1.23"
        // after leading zeros are stripped; "5" becomes ".5".
        if(amount.length() <= 2)
        {
          amount = "."+amount;
        }
        else
        {
          amount = amount.substring(0, amount.length()-2)+"."+amount.substring(amount.length()-2);
        }   
        amount = amount.replaceFirst("^0+(?!$)", "");
        hmap.put("__amount", amount);        
      }
      
      String currency = hmap.get("message/body/TLBCUR_currencycode");
      if(currency != null)
      {
        hmap.put("__currency", currency);
      }
      
      hmap.put("__entry", "JRN");
    } 
    else if(oEvent.getRequestType() == BeanEventMessage.REQUEST_TYPE_WSRESPONSE)
    {
      TransformationLogWrapper rw = oEvent.getTransformationLogWrapper();
      TransformLogObject to = oEvent.getTransformLogObject();
      BeanEventsParsedLog bo = oEvent.getParsedLogObject();
      
      if(rw != null)
      {
        hmap = rw.getHashMap();
      }     
      
      if(to != null)
      {      
        String srvnam = to.getURI();
        // Keeps the last path segment: "/svc/Pay" gives "Pay", while "/Pay" (slash at index 0)
        // stays "/Pay".
        int n = srvnam.lastIndexOf("/");
        if(n > 0)
        {
          srvnam = srvnam.substring(n+1);
        }        
        
        hmap.put("__name", to.getName());
        hmap.put("__messageMapName", to.getMessageMapName());
        hmap.put("__serviceName", srvnam);
        hmap.put("__uri", to.getURI());
        hmap.put("__completionCode", to.getCompletionFlag());
        hmap.put("__reference", to.getReference());        
        hmap.put("__count", to.getCount());
        hmap.put("__node", to.getNode());
        hmap.put("__remoteIP", to.getIP());
        hmap.put("__remotePort", to.getPort());        
        hmap.put("__entry", "WBS");
      }
      
      if(bo != null)
      {
        hmap.put("__sourceID", bo.getHostSourceID());
        hmap.put("__destinationID", bo.getHostDestinationID());
        hmap.put("__transactionCode1", bo.getHostTransactionCode());
        hmap.put("__transactionCode2", bo.getParsedHostTransactionCode());
        hmap.put("__account", bo.getAccount());
        hmap.put("__cif", bo.getCIF());
        hmap.put("__amount1", bo.getAmount1());
        hmap.put("__amount2", bo.getAmount2());
        hmap.put("__amount3", bo.getAmount3());
        hmap.put("__currency1", bo.getCurrency1());
        hmap.put("__currency2", bo.getCurrency2());
        hmap.put("__currency3", bo.getCurrency3());
      }
    }
    
    return hmap;
  }
  
  /**
   * Flattens the tree into keys joined by "/". Below the root, each element with children gets a
   * counter index among its siblings, and leaves inside it get "_@" plus that index; leaves with
   * index -1 get the bare path. For message/body/rows/row/field with two rows, keys are
   * message/body/rows/row/field_@0 and _@1, while a leaf directly under body is message/body/X.
   * Equal keys overwrite.
   */
  private final void parseXML(String path, XMLElement eElem, HashMap<String,String> hmap, boolean isRecurs, int recursCnt)
  {    
    if(eElem.hasChild())
    {      
      ArrayList<XMLElement> eChildren = eElem.getChildren();
      int recurs_cnt = -1;
      for(int recurs_idx=0;recurs_idx < eChildren.size(); recurs_idx++)
      {
        XMLElement eChild = eChildren.get(recurs_idx);
        if((!isRecurs) && eChild.hasChild())
        {
          parseXML(path+"/"+eChild.getName(), eChild, hmap, true, -1);
        }
        else if(isRecurs  && eChild.hasChild())
        {
          parseXML(path+"/"+eChild.getName(), eChild, hmap, true, ++recurs_cnt);
        }
        else
        {
          parseXML(path+"/"+eChild.getName(), eChild, hmap, false, recursCnt); 
        }
      }      
    }
    else if(recursCnt >= 0)
    {
      String k = path+"_@"+recursCnt;
      hmap.put(k,eElem.getValue());
    }
    else
    {
      hmap.put(path, eElem.getValue());
    }
  }
}

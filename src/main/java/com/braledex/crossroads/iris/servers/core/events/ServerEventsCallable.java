/*
 * Turns one event into SMS messages: call picks the recipients by the action's contact type, fills
 * the action's message template, and posts one SMS request per recipient. Recipients come from the
 * configured value, a CIF or account lookup, a card-to-CIF lookup, or the maintenance history of a
 * contact record. Each lookup is a GET built by getRESTRequest and sent by sendAndReceive, either
 * through the internal parser queue with a per-instance response queue or over HTTP to a local
 * port. Lookup results and template values are written back into the shared hmap, which
 * parseTemplate then reads, so the recipient step must run before the template is filled.
 */
package com.braledex.crossroads.iris.servers.core.events;

import com.braledex.crossroads.iris.foundation.ClientReference;
import com.braledex.crossroads.iris.foundation.EventMsgObj;
import com.braledex.crossroads.iris.foundation.ResponseObject;
import com.braledex.crossroads.iris.foundation.registry.EventsQueueRegistryImpl;
import com.braledex.crossroads.iris.helpers.ResponseHelper;
import com.braledex.crossroads.iris.helpers.RuleHelper;
import com.braledex.crossroads.iris.logger.ErrorLogger;
import com.braledex.crossroads.iris.logger.RequestLogger;
import com.braledex.crossroads.iris.logger.ResponseLogger;
import com.braledex.crossroads.iris.queues.HTTPQueueImpl;
import com.braledex.crossroads.iris.queues.ResponseQueue;
import com.braledex.crossroads.iris.tables.ActionObject;
import com.braledex.crossroads.phoenix.common.PairedString;
import com.braledex.crossroads.phoenix.common.Sanitizer;
import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.crossroads.phoenix.common.TemplateString;
import com.braledex.crossroads.phoenix.common.XMLElement;
import com.braledex.crossroads.phoenix.definitions.FieldDefinition;
import com.braledex.crossroads.phoenix.parser.HTTPParser;
import com.braledex.crossroads.phoenix.parser.XMLParser;
import com.braledex.crossroads.phoenix.sockets.HTTPClient;
import com.braledex.crossroads.phoenix.sockets.HTTPMessage;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Each instance serves one event and is meant to be run once through call(); its request counter,
 * reference and response-queue key belong to that instance, and hmap and the three description
 * maps are changed in place.
 */
@SuppressWarnings("unused")
public class ServerEventsCallable implements Callable<ServerEventsResponse> {

	/**
	 * Put into the X-Requested-With header of every request this instance builds.
	 */
	private String parentThreadName;
	/**
	 * Starts at -1, so the first request gets counter "0" from getRunningNumber.
	 */
	private int runningNumber;

	private ActionObject ao;
	/**
	 * Event field values keyed by path; this class also writes "__balance" and every resolved
	 * template variable into it.
	 */
	private HashMap<String,String> hmap;
	
	/**
	 * Description lookup maps filled lazily by loadBranchCode, loadBillerType and
	 * loadTellerLocationName when found empty.
	 */
	private HashMap<String,String> hbrcod;
	private HashMap<String,String> hbltyp;
	private HashMap<String,String> hlcnam;
	
	/**
	 * Component messages that RuleHelper.searchField consults for "comp." style field names.
	 */
	private EventMsgObj[] evtMsgMaps;
	private String rulename;
	
	private HTTPQueueImpl q_parser_in;
	private EventsQueueRegistryImpl eq;
	private int port;
	private boolean isSSL;
	private boolean isSubAction;
	/**
	 * Reference set on GET requests, sent as the SMS unique ID and as the card balance transaction
	 * reference.
	 */
	private String ref;
	/**
	 * CIF used by the last CIF lookup, kept only for the log line written when a recipient is
	 * blank.
	 */
	private String cifnolog;
	/**
	 * Random UUID with dots in place of dashes; it keys the response queue and tags the
	 * X-Requested-With header.
	 */
	private String uuid;

	/**
	 * Number of attempts per lookup: a request is resent only while its XML cannot be parsed or
	 * lacks the expected elements.
	 */
	public final static int MAX_TRIES = 3; 
	/**
	 * Page limit for the maintenance-history loop; reaching it with more records pending raises an
	 * error.
	 */
	public final static int MAX_PAGES = 20; 

	public ServerEventsCallable (String parentThreadName, int threadNumber, ActionObject ao, HashMap<String,String> hmap, EventMsgObj[] evtMsgMaps, HashMap<String,String> hbltyp, HashMap<String,String> hbrcod,HashMap<String,String> hlcnam, String rulename, HTTPQueueImpl q_parser_in, EventsQueueRegistryImpl eq, int port, boolean isSSL, boolean isSubAction) {
		this.parentThreadName = parentThreadName;
		this.ao = ao;
		this.hmap = hmap;
		this.evtMsgMaps = evtMsgMaps;
		this.hbrcod = hbrcod;
		this.hbltyp = hbltyp;
		this.hlcnam = hlcnam;
		this.rulename = rulename;
		this.q_parser_in = q_parser_in;
		this.eq = eq;
		this.port = port;
		this.isSSL = isSSL;
		this.isSubAction = isSubAction;

		// Generated once here, so all requests from this instance share one queue key and one
		// header tag.
		this.uuid = java.util.UUID.randomUUID().toString().replaceAll("-",".");
		this.ref = ClientReference.getInternalReference2(System.currentTimeMillis());
		runningNumber = -1;
	}

	/**
	 * Runs the whole event: resolves contacts, builds the message and sends it, with a 55-second
	 * deadline stamped on every request. Any failure is logged rather than thrown, and the value
	 * returned is eventResponse, which is never assigned, so the result is null on every path.
	 */
	@Override
	public ServerEventsResponse call() throws Exception {
		String forward = null;
		ServerEventsResponse eventResponse = null;
		ArrayList<String> acontacts = new ArrayList<String>();
		long now = System.currentTimeMillis();
		long timeout = now + 55000;
		try {
			// Contact types are matched case-insensitively; an unknown type leaves acontacts
			// empty, so the template is still parsed but sendSMS sends nothing.
			if (ao.getContactType().equalsIgnoreCase("CCNO")) {
				// Card flow is two steps: card number to CIF, then CIF to contact. An empty CIF
				// from the first step makes processByCIF fall back to the contact source field.
				String cif = processCifInquiryByCC(now, timeout);
				forward = processByCIF(acontacts, now, timeout, cif);
			}
			else if (ao.getContactType().equalsIgnoreCase("CIF")) {
				forward = processByCIF(acontacts, now, timeout, null);
			}
			else if (ao.getContactType().equalsIgnoreCase("ACCT")) {
				forward = processByAccount(acontacts, now, timeout);
			}
			else if (ao.getContactType().equalsIgnoreCase("VALUE")) {
				processByValue(acontacts);
			}
			else if (ao.getContactType().equalsIgnoreCase("MAINT")) {
				processByMaintenanceLog(acontacts, now, timeout, isSubAction);
			}
			// Runs after the lookups because processByAccount puts "__balance" into hmap, which
			// the template may reference.
			String msg = parseTemplate(ao.getTemplate(), hmap, evtMsgMaps);
			// forward is set only when a lookup found a contact but a fixed contact value was
			// configured; the looked-up contact is then named in the text, e.g. "Forwarded on
			// behalf of 0123. " prepended.
			if (forward != null)
				msg = new StringBuilder().append("Forwarded on behalf of ").append(forward).append(". ").append(msg).toString();
			sendSMS(hmap, acontacts, msg, now, timeout, evtMsgMaps);
		} catch (Exception ex) {
			ErrorLogger.log(ex.getMessage(),ex,null);
		}
		return eventResponse;
	}

	/**
	 * Looks up the CIF number of the card number found at the contact source. sendAndReceive sits
	 * outside the try, so a send failure propagates at once; only a bad or incomplete reply is
	 * retried, up to MAX_TRIES. A missing value becomes "".
	 */
	private final String processCifInquiryByCC(long now, long timeout) throws Exception {
		String forward = null;
		int nRetry = 0;
		boolean isSuccess = false;
		String cifNo = null;
		String intccno = RuleHelper.searchField(ao.getContactSource(), hmap, evtMsgMaps);
		HTTPMessage oreqs = getRESTRequest(new StringBuilder().append("/DDREST/DD21216_IFCClearCardInqService?CINACC_internalAccNumber=").append(intccno).append("&__prefer=xml").toString(), now, timeout);
		isSuccess = false;
		nRetry = 0;
		// Pre-increment makes the loop run at most MAX_TRIES times: nRetry goes 1, 2, 3 and stops
		// at 4.
		while (isSuccess == false && ++nRetry <= MAX_TRIES) {
			ResponseObject oresp = sendAndReceive(oreqs);
			try {
				// A null reply makes oresp.getData() throw inside the try, so it is logged and
				// counts as one failed attempt.
				XMLParser xmlp = new XMLParser(oresp.getData());
				cifNo = xmlp.getRootElement().getChild("body").getChild("subBody").getChild("CCIF_cifNumber").getValue();
				isSuccess = true;
			} catch (Exception ex) {
				ErrorLogger.log(ex.getMessage(),ex,null);
			}
		}
		if (isSuccess == false) {
			throw new Exception(new StringBuilder().append("Unable to query ").append(oreqs.getURI()).append(".").toString());
		} else  {
			if (cifNo == null) cifNo = "";
			forward = cifNo;
		}
		return forward;
	}
	
	/**
	 * Fetches the electronic address for a CIF, taken from the argument when non-blank or else
	 * from the contact source field. If the action has a fixed contact value, those values become
	 * the recipients and the fetched address is returned as the forward name; otherwise the
	 * fetched address is the only recipient and null is returned.
	 */
	private final String processByCIF(ArrayList<String> acontacts, long now, long timeout, String cif) throws Exception{
		String forward = null;
		int nRetry = 0;
		boolean isSuccess = false;
		String cifno = null;
		String contact = null;
		if (cif != null && cif.trim().length() > 0)
			cifno = cif;
		else
			cifno = RuleHelper.searchField(ao.getContactSource(), hmap, evtMsgMaps);
		HTTPMessage oreqs = getRESTRequest(new StringBuilder().append("/CFREST/CF16840_CIFDetailInqService?CFCIFN_customernumber=").append(cifno).append("&__prefer=xml").toString(), now, timeout);
		// Stored before the request is sent so the blank-recipient log in sendSMS names this CIF
		// even if later steps differ.
		this.cifnolog = cifno;
		isSuccess = false;
		nRetry = 0;
		while (isSuccess == false && ++nRetry <= MAX_TRIES) {
			ResponseObject oresp = sendAndReceive(oreqs);
			try {
				XMLParser xmlp = new XMLParser(oresp.getData());
				contact = xmlp.getRootElement().getChild("body").getChild("subBody").getChild("CFEADD3_electronicaddressdesc").getValue();
				isSuccess = true;
			} catch (Exception ex) {
				ErrorLogger.log(ex.getMessage(),ex,null);
			}
		}
		if (isSuccess == false) {
			throw new Exception(new StringBuilder().append("Unable to query ").append(oreqs.getURI()).append(".").toString());
		} else  {
			// A missing address is added as "", which sendSMS skips with a log line instead of
			// sending.
			if (contact == null) contact = "";
			String value = ao.getContactValue();
			if (value != null && value.trim().length() > 0) {
				processByValue(acontacts);
				forward = contact;
			} else
				acontacts.add(contact);
		}
		return forward;
	}

	/**
	 * Account flow: account number to primary CIF and account type, CIF to contact address, then
	 * for types D, S, T or L a balance inquiry whose value is stored in hmap as "__balance". Each
	 * stage is retried up to MAX_TRIES and throws if every attempt fails, so a later stage never
	 * runs on missing data.
	 */
	private final String processByAccount(ArrayList<String> acontacts, long now, long timeout) throws Exception {
		String forward = null;
		int nRetry = 0;
		boolean isSuccess = false;

		String acctno = "", contactsrc = ao.getContactSource();
		String cifno = null, accttype = null, contact = null;

		// Names beginning with "__" are template-style variables resolved by getReplaceVariableSP;
		// anything else is a plain field path.
		if (contactsrc.startsWith("__"))
			acctno = getReplaceVariableSP(contactsrc, hmap, evtMsgMaps);
		else
			acctno = RuleHelper.searchField(ao.getContactSource(), hmap, evtMsgMaps);
		// The regex removes leading zeros but keeps one zero when the value is all zeros, e.g.
		// "000" becomes "0" and "00123" becomes "123".
		String _acctno = acctno.replaceFirst("^0+(?!$)", "");
		int _lacctno = _acctno.length();
		// A 16-digit number starting with 4 has its last four digits replaced with 0000, e.g.
		// "0004123456789012345" strips to "4123456789012345" and becomes "4123456789010000". If
		// the rule does not apply, acctno keeps its leading zeros.
		if (_acctno.length() == 16 && _acctno.startsWith("4") && !_acctno.substring(_lacctno-4,_lacctno).equalsIgnoreCase("0000"))
			acctno = new StringBuilder(String.valueOf(_acctno.substring(0,_lacctno-4))).append("0000").toString();

		// Yields the primary holder's CIF and the account type code that selects the balance
		// service below.
		HTTPMessage oreqs0 = getRESTRequest(new StringBuilder().append("/CFREST/CF15122_CFAccRltshipSflInquirybyAccNoService?CFACCN_accountNumber=").append(acctno).append("&__prefer=xml").toString(), now, timeout);
		isSuccess = false;
		nRetry = 0;
		while (isSuccess == false && ++nRetry <= MAX_TRIES) {
			ResponseObject oresp0 = sendAndReceive(oreqs0);
			try {
				XMLParser xmlp0 = new XMLParser(oresp0.getData());
				cifno = xmlp0.getRootElement().getChild("body").getChild("subBody").getChild("CFPRIN_primaryHoldersCIFNo").getValue();
				accttype = xmlp0.getRootElement().getChild("body").getChild("subBody").getChild("CFATYP_accounttype_1").getValue();
				isSuccess = true;
			} catch (Exception ex) {
				ErrorLogger.log(ex.getMessage(),ex,null);
			}
		}
		if (isSuccess == false) {
			throw new Exception(new StringBuilder().append("Unable to query ").append(oreqs0.getURI()).append(".").toString());
		}

		// Same CIF-to-address lookup as processByCIF, repeated here with the CIF found for the
		// account.
		HTTPMessage oreqs1 = getRESTRequest(new StringBuilder().append("/CFREST/CF16840_CIFDetailInqService?CFCIFN_customernumber=").append(cifno).append("&__prefer=xml").toString(), now, timeout);
		this.cifnolog = cifno;
		isSuccess = false;
		nRetry = 0;
		while (isSuccess == false && ++nRetry <= MAX_TRIES) {
			ResponseObject oresp1 = sendAndReceive(oreqs1);
			try {
				XMLParser xmlp1 = new XMLParser(oresp1.getData());
				contact = xmlp1.getRootElement().getChild("body").getChild("subBody").getChild("CFEADD3_electronicaddressdesc").getValue();
				isSuccess = true;
			} catch (Exception ex) {
				ErrorLogger.log(ex.getMessage(),ex,null);
			}
		}
		if (isSuccess == false) {
			throw new Exception(new StringBuilder().append("Unable to query ").append(oreqs1.getURI()).append(".").toString());
		}

		if (contact == null) contact = "";
		String value = ao.getContactValue();
		if (value != null && value.trim().length() > 0) {
			processByValue(acontacts);
			forward = contact;
		} else
			acontacts.add(contact);
		
		// Retrieve Balance Inquiry
		String balance_inquiry = null;
		// D and S share one service and read the available balance; T and L use their own services
		// and read an original-balance element. Any other type skips the inquiry and leaves
		// "__balance" unset.
		if (accttype.equalsIgnoreCase("D")) {
			HTTPMessage oreqs2 = getRESTRequest(new StringBuilder().append("/DDREST/DD26841_CCCASABalanceInquiryService?ACCTNO_accountNo=").append(acctno).append("&ACTYPE_accountType=").append(accttype).append("&__prefer=xml").toString(), now, timeout);
			isSuccess = false;
			nRetry = 0;
			while (isSuccess == false && ++nRetry <= MAX_TRIES) {
				ResponseObject oresp2 = sendAndReceive(oreqs2);
				try {
					XMLParser xmlp2 = new XMLParser(oresp2.getData());
					balance_inquiry = xmlp2.getRootElement().getChild("body").getChild("subBody").getChild("AVLBAL_availableBalance").getValue();
					isSuccess = true;
				} catch (Exception ex) {
					ErrorLogger.log(ex.getMessage(),ex,null);
				}
			}
			if (isSuccess == false) {
				throw new Exception(new StringBuilder().append("Unable to query ").append(oreqs2.getURI()).append(".").toString());
			}
		} else if (accttype.equalsIgnoreCase("S")) {
			HTTPMessage oreqs2 = getRESTRequest(new StringBuilder().append("/DDREST/DD26841_CCCASABalanceInquiryService?ACCTNO_accountNo=").append(acctno).append("&ACTYPE_accountType=").append(accttype).append("&__prefer=xml").toString(), now, timeout);
			isSuccess = false;
			nRetry = 0;
			while (isSuccess == false && ++nRetry <= MAX_TRIES) {
				ResponseObject oresp2 = sendAndReceive(oreqs2);
				try {
					XMLParser xmlp2 = new XMLParser(oresp2.getData());
					balance_inquiry = xmlp2.getRootElement().getChild("body").getChild("subBody").getChild("AVLBAL_availableBalance").getValue();
					isSuccess = true;
				} catch (Exception ex) {
					ErrorLogger.log(ex.getMessage(),ex,null);
				}
			}
			if (isSuccess == false) {
				throw new Exception(new StringBuilder().append("Unable to query ").append(oreqs2.getURI()).append(".").toString());
			}
		} else if (accttype.equalsIgnoreCase("T")) {
			HTTPMessage oreqs2 = getRESTRequest(new StringBuilder().append("/CDREST/CD36840_FDInquiryService?ACCTNO_accountNumber=").append(acctno).append("&ACTYPE_accountType=").append(accttype).append("&__prefer=xml").toString(), now, timeout);
			isSuccess = false;
			nRetry = 0;
			while (isSuccess == false && ++nRetry <= MAX_TRIES) {
				ResponseObject oresp2 = sendAndReceive(oreqs2);
				try {
					XMLParser xmlp2 = new XMLParser(oresp2.getData());
					balance_inquiry = xmlp2.getRootElement().getChild("body").getChild("subBody").getChild("ORGBAL_originalBalance").getValue();
					isSuccess = true;
				} catch (Exception ex) {
					ErrorLogger.log(ex.getMessage(),ex,null);
				}
			}
			if (isSuccess == false) {
				throw new Exception(new StringBuilder().append("Unable to query ").append(oreqs2.getURI()).append(".").toString());
			}
		} else if (accttype.equalsIgnoreCase("L")) {
			HTTPMessage oreqs2 = getRESTRequest(new StringBuilder().append("/LNREST/LN86870_ODCLLNFNAccountDetailService?ACCTNO_accountNumber=").append(acctno).append("&ACTYPE_accountType=").append(accttype).append("&__prefer=xml").toString(), now, timeout);
			isSuccess = false;
			nRetry = 0;
			while (isSuccess == false && ++nRetry <= MAX_TRIES) {
				ResponseObject oresp2 = sendAndReceive(oreqs2);
				try {
					XMLParser xmlp2 = new XMLParser(oresp2.getData());
					balance_inquiry = xmlp2.getRootElement().getChild("body").getChild("subBody").getChild("ORGAMT_originalBalance").getValue();
					isSuccess = true;
				} catch (Exception ex) {
					ErrorLogger.log(ex.getMessage(),ex,null);
				}
			}
			if (isSuccess == false) {
				throw new Exception(new StringBuilder().append("Unable to query ").append(oreqs2.getURI()).append(".").toString());
			}
		}
		// Only leading zeros are stripped; the value is stored with no decimal formatting, e.g.
		// "000012345" becomes "12345".
		if (balance_inquiry != null) {
			balance_inquiry = balance_inquiry.replaceFirst("^0+(?!$)", "");
			hmap.put("__balance",balance_inquiry);
		}
		return forward;
	}

	/**
	 * Reads the contact-record maintenance history for the account, type and address sequence in
	 * the event, pages to the last record, and adds that record's old value as a recipient and,
	 * unless this is a sub-action, its new value too.
	 */
	private final void processByMaintenanceLog (ArrayList<String> acontacts, long now, long timeout, boolean isSubAction) throws Exception {
		int nRetry = 0;
		boolean isSuccess = false;
		String accountNumber = this.hmap.get("message/body/CFACCN_accountNumber");
		String accountType = this.hmap.get("message/body/CFATYP_accounttype");
		String electronicSequence = this.hmap.get("message/body/CFZSEQ_electronicaddressseq");
		// Key is the account padded to 19, the type, and the sequence padded to 5, joined by
		// colons, as the history service expects.
		String keyValue = new StringBuilder().append(StringTools.ensureSufficientZeros(19, accountNumber)).append(":").append(accountType).append(":").append(StringTools.ensureSufficientZeros(5, electronicSequence)).toString();
		String maintdate = null, mainttime = null, maintseqn = null;
		int nLoop = 0;
		String hasMore = "Y";
		int nRecord = 0;
		String datanew = null;
		String dataold = null;
		// Each page after the first passes the date, time and sequence of the previous page's last
		// record, so the service continues from there; only the last record of the last page is
		// kept.
		while (hasMore.equalsIgnoreCase("Y") && ++nLoop <= MAX_PAGES) {
			HTTPMessage oreqs = getRESTRequest(new StringBuilder().append("/DDREST/DD25005_MaintenanceHistoryinquiryService?SSPFIL_filename=CFCONN&KEYIN_keyValueIn=").append(keyValue).append(maintdate != null ? new StringBuilder().append("&SSPDT7_dateofmaintenance=").append(maintdate).toString() : "").append(mainttime != null ? new StringBuilder().append("&SSPTIM_timechangemade=").append(mainttime).toString() : "").append(maintseqn != null ? new StringBuilder().append("&SSPSQN_maintenancesequence=").append(maintseqn).toString() : "").append("&__prefer=xml").toString(), now, timeout);
			isSuccess = false;
			nRetry = 0;
			while (isSuccess == false && ++nRetry <= MAX_TRIES) {
				ResponseObject oresp = sendAndReceive(oreqs);
				try {
					XMLParser xmlp = new XMLParser(oresp.getData());
					hasMore = xmlp.getRootElement().getChild("header").getChild("HDMREC_moreRecordIndicator").getValue();
					String respCode = xmlp.getRootElement().getChild("header").getChild("HDRIND_responseResultCode").getValue();
					String recordCount = xmlp.getRootElement().getChild("header").getChild("HDNREC_numberOfRecords").getValue();
					nRecord = Integer.parseInt(recordCount);
					// Records are read only when the response code is AA and the count is
					// positive; any other reply ends paging by forcing hasMore to "N".
					if (respCode.equalsIgnoreCase("AA") && nRecord > 0) {
						ArrayList<XMLElement> eSubBodys = xmlp.getRootElement().getChild("body").getChildren("subBody");
						XMLElement eSubLast = eSubBodys.get(eSubBodys.size()-1);
						maintdate = eSubLast.getChild("SSPDT7_dateofmaintenance_1").getValue();
						mainttime = eSubLast.getChild("SSPTIM_timechangemade").getValue();
						maintseqn = eSubLast.getChild("SSPSQN_maintenancesequence").getValue();
						datanew = eSubLast.getChild("SSPNEW_newData").getValue();
						dataold = eSubLast.getChild("SSPOLD_oldData").getValue();
					} else {
						hasMore = "N";
					}
					isSuccess = true;
				} catch (Exception ex) {
					ErrorLogger.log(ex.getMessage(),ex,null);
				}
			}
			if (isSuccess == false) {
				throw new Exception(new StringBuilder().append("Unable to query ").append(oreqs.getURI()).append(".").toString());
			}
		}
		// Still "Y" here means MAX_PAGES pages were read with more pending, so the run stops
		// instead of using a record that may not be the latest.
		if (hasMore.equalsIgnoreCase("Y")) {
			throw new Exception(new StringBuilder().append("Infinite loop detected on ").append(keyValue).append(".").toString());
		} else if (dataold != null && dataold.trim().length() > 0) {
			acontacts.add(sanitizeMaintenanceRecord(dataold));
			if (isSubAction == false && (datanew != null && datanew.trim().length() > 0))
				acontacts.add(sanitizeMaintenanceRecord(datanew));
		}
	}

	/**
	 * Drops everything up to and including the first colon when that colon is past position 0,
	 * then trims, e.g. "ABC: 5551234" becomes "5551234"; a leading colon or no colon keeps the
	 * whole text.
	 */
	private final String sanitizeMaintenanceRecord (String data) throws Exception {
		String udata = null;
		int n = data.indexOf(":");
		if (n > 0) {
			udata = data.substring(n+1);
		} else {
			udata = data;
		}
		return udata.trim();
	}

	/**
	 * Adds the action's fixed contact value as recipients, split on commas when a comma appears
	 * after the first character, e.g. "111,222" gives two entries. The value must not be null.
	 */
	private final void processByValue(ArrayList<String> acontacts) throws Exception {
		String contact_ = ao.getContactValue();
		if (contact_.indexOf(",") > 0) {
			for (String contact : StringTools.tokenize(contact_, ","))
				acontacts.add(contact);
		} else
			acontacts.add(contact_);
	}	
	
	/**
	 * Resolves each template variable, stores every non-null result in hvalues (the shared event
	 * map), and then substitutes and XML-escapes the text, so the result can be placed straight
	 * into the SMS XML. Names starting with "comp." go to RuleHelper.searchField; all others go to
	 * getReplaceVariableSP.
	 */
	private final String parseTemplate (String template, HashMap<String,String> hvalues, EventMsgObj[] evtMsgSet)	throws Exception	{
		TemplateString ts = new TemplateString(template);
		ArrayList<String> avarname = ts.getVariableName();
		if (!avarname.isEmpty())	{
			String fnam = null;
			String val = "";
			for (int i=0; i<avarname.size(); i++)	{
				fnam = avarname.get(i);
				if (fnam.length() > 0 && fnam != null && !fnam.startsWith("comp.")) {	// parse __DESCR_ from template
					val = getReplaceVariableSP(fnam, hvalues, evtMsgSet);
				}else if (fnam.startsWith("comp.")){
					val = RuleHelper.searchField(fnam, hvalues, evtMsgSet);	
				}
				// Written into the map before replaceVariables runs, so substitution reads
				// resolved values rather than raw fields.
				if (val != null) hvalues.put(fnam, val);
			}
		}
		String msg = ts.replaceVariables(new ArrayList<FieldDefinition>(), hvalues, false);
		return Sanitizer.sanitizeXMLValue(msg);
	}

	/**
	 * Fills hbrcod with control-unit codes mapped to descriptions. Unlike the contact lookups, it
	 * does not throw after MAX_TRIES failures; the map stays as it was and the caller's lookup
	 * returns null.
	 */
	private void loadBranchCode (long now, long timeout) throws Exception {
		int nRetry = 0;
		boolean isSuccess = false;
		HTTPMessage oreqs0 = getRESTRequest("/DB2/GetControlUnnitDescService?__prefer=xml", now, timeout);
		isSuccess = false;
		nRetry = 0;
		while (isSuccess == false && ++nRetry <= MAX_TRIES) {
			ResponseObject oresp0 = sendAndReceive(oreqs0);
			try {
				XMLParser xmlp0 = new XMLParser(oresp0.getData());
				String cnt = xmlp0.getRootElement().getChild("count").getValue();
				// A count of zero or a missing count still counts as success, so an empty table is
				// not retried.
				if (cnt != null && Integer.parseInt(cnt) > 0) {
					ArrayList<XMLElement> aRecChld = xmlp0.getRootElement().getChildren("record");
					for (XMLElement recChld : aRecChld) {
						hbrcod.put(recChld.getChild("TLCTL").getValue(), recChld.getChild("TLCTLD").getValue());
					}
				}
				isSuccess = true;
			} catch (Exception ex) {
				ErrorLogger.log(ex.getMessage(),ex,null);
			}
		}
	}
	
	/**
	 * Fills hbltyp with codes mapped to biller names, with the same retry and no-throw behaviour
	 * as loadBranchCode.
	 */
	private void loadBillerType (long now, long timeout) throws Exception{
		int nRetry = 0;
		boolean isSuccess = false;
		HTTPMessage oreqs0 = getRESTRequest("/DB2/GetBillerTypeDescService?__prefer=xml", now, timeout);
		isSuccess = false;
		nRetry = 0;
		while (isSuccess == false && ++nRetry <= MAX_TRIES) {
			ResponseObject oresp0 = sendAndReceive(oreqs0);
			try {
				XMLParser xmlp0 = new XMLParser(oresp0.getData());
				String cnt = xmlp0.getRootElement().getChild("count").getValue();
				if (cnt != null && Integer.parseInt(cnt) > 0) {
					ArrayList<XMLElement> aRecChld = xmlp0.getRootElement().getChildren("record");
					for (XMLElement recChld : aRecChld) {
						hbltyp.put(recChld.getChild("AGCOMP").getValue(), recChld.getChild("AGNAME").getValue());
					}
				}
				isSuccess = true;
			} catch (Exception ex) {
				ErrorLogger.log(ex.getMessage(),ex,null);
			}
		}
	}
	
	/**
	 * Fills hlcnam with teller numbers mapped to location names, with the same retry and no-throw
	 * behaviour as loadBranchCode.
	 */
	private void loadTellerLocationName(long now, long timeout) throws Exception{
		int nRetry = 0;
		boolean isSuccess = false;
		HTTPMessage oreqs0 = getRESTRequest("/DB2/GetLocationNameDescService?__prefer=xml", now, timeout);
		isSuccess = false;
		nRetry = 0;
		while (isSuccess == false && ++nRetry <= MAX_TRIES) {
			ResponseObject oresp0 = sendAndReceive(oreqs0);
			try {
				XMLParser xmlp0 = new XMLParser(oresp0.getData());
				String cnt = xmlp0.getRootElement().getChild("count").getValue();
				if (cnt != null && Integer.parseInt(cnt) > 0) {
					ArrayList<XMLElement> aRecChld = xmlp0.getRootElement().getChildren("record");
					for (XMLElement recChld : aRecChld) {
						hlcnam.put(recChld.getChild("TLNUM").getValue(), recChld.getChild("TLNAME").getValue());
					}
				}
				isSuccess = true;
			} catch (Exception ex) {
				ErrorLogger.log(ex.getMessage(),ex,null);
			}
		}
	}
	
	/**
	 * Builds one bulk-SMS XML request per usable contact and posts it; only the last reply is
	 * returned, and null if nothing was sent. The transaction code placed in the header filler is
	 * taken from the first source that gives a value: the TLBTCD field, the RMTCOD field,
	 * component requests searched from the last index down to 1, the header HDTXCD, or else "".
	 */
	private final ResponseObject sendSMS(HashMap<String,String> hmap, ArrayList<String> acontacts, String msg, long now, long timeout, EventMsgObj[] evtMsgSet) throws Exception {
		ResponseObject ro = null;
		String context = "";
		
		String mnam = "message/body/TLBTCD_transactionCode";
		String oriTranscode = hmap.get(mnam);
		if (oriTranscode == null)
			oriTranscode = hmap.get("message/body/RMTCOD_transactionCode");
		
		if (oriTranscode == null){
			if (evtMsgSet != null && evtMsgSet.length > 0){
				int comp= evtMsgSet.length;
				// Walks component indexes downward, so a later component's transaction code is
				// preferred; index 0 is not visited.
				for(int i = (comp-1); i > 0; i--){
					context = new StringBuilder().append("comp.").append(i).append(".req.").append(mnam).toString();
					oriTranscode = RuleHelper.searchField(context, hmap, evtMsgSet);	
					if (oriTranscode!=null)
						break;
				}
			}	
		}

		if (oriTranscode == null)
			oriTranscode = hmap.get("message/header/HDTXCD");
		
		if (oriTranscode == null)
			oriTranscode = "";
		
		for (String contact : acontacts) {
			// Blank contacts and the literal "0" are logged and skipped rather than sent.
			if (contact != null && contact.trim().length() > 0 && !contact.equals("0")) {
				// The original reference, count and node from the event map are passed on as
				// X-Original headers, linking each SMS to its source message.
				String org_ref =hmap.get("__reference");
				String org_cnt =hmap.get("__count");
				String org_nod =hmap.get("__node");
				StringBuilder sb = new StringBuilder();
				sb.append("<message>");
				sb.append("<header>");
				// The transaction code and mobile number are escaped here; msg is added as is
				// because parseTemplate has already escaped it.
				sb.append(new StringBuilder("<HDFILR_fillerH>").append(Sanitizer.sanitizeXMLValue(oriTranscode)).append("</HDFILR_fillerH>").toString());
				sb.append("</header>");
				sb.append("<body>");
				sb.append(new StringBuilder("<WSUNQID_uniqueID>").append(ref).append("</WSUNQID_uniqueID>").toString());
				sb.append("<WSSCNLTR_scheduleForLater>false</WSSCNLTR_scheduleForLater>");
				sb.append("<WSUSETPL_useTemplate>false</WSUSETPL_useTemplate>");
				sb.append(new StringBuilder("<WSMBLNUM_mobileNumber>").append(Sanitizer.sanitizeXMLValue(contact)).append("</WSMBLNUM_mobileNumber>").toString());
				sb.append("<WSCHL_channel>OTP</WSCHL_channel>");
				sb.append("<WSLNG_language>english</WSLNG_language>");
				sb.append(new StringBuilder("<WSMSS_message>").append(msg).append("</WSMSS_message>").toString());
				sb.append("</body>");
				sb.append("</message>");
				HTTPMessage oreqs = getRESTRequest("/ZYREST/ZY_SMSBulkSMSService?__prefer=xml", StringTools.toByteArray(sb.toString()), "text/xml;charset=UTF-8", ref, org_ref, org_cnt, org_nod, now, timeout);
				ro = sendAndReceive(oreqs);
			}
			else {
				ErrorLogger.log("Event SMS transaction not send due to mobile number is null  for transcode - "+ oriTranscode + " and CIF " + cifnolog, null, null);
			}
		}
		return ro;
	}

	/**
	 * Builds a POST message by writing raw request headers, parsing them with HTTPParser, and
	 * copying the parsed fields into an HTTPMessage with the given body. Timestamp, timeout and a
	 * fixed local remote address are added to the header map. Each call takes the next counter
	 * value, so requests from one instance are numbered 0, 1, 2 and so on.
	 */
	private final HTTPMessage getRESTRequest(String ep, byte[] body, String type, String ref, String org_ref, String org_cnt, String org_nod, long now, long timeout) throws Exception {
		String remoteip = "127.0.0.1";
		String remoteport = "0";
		StringBuilder sb_head = new StringBuilder();
		// The leading slash is removed and added back, so "/x" and "x" both give "POST /x
		// HTTP/1.1".
		sb_head.append(new StringBuilder().append("POST /").append(ep.startsWith("/")?ep.substring(1):ep).append(" HTTP/1.1").append("\r\n").toString());
		sb_head.append("Host: localhost\r\n");
		// Length is counted in bytes of the already converted body, matching what is sent.
		sb_head.append(new StringBuilder().append("Content-Length: ").append(body.length).append("\r\n").toString());
		sb_head.append(new StringBuilder().append("Content-Type: ").append(type).append("\r\n").toString());
		sb_head.append("Connection: keep-alive\r\n");
		sb_head.append(new StringBuilder().append("X-Requested-With: IrisEvents-").append(this.uuid).append(" ").append("[").append(Long.toString(Thread.currentThread().getId())).append("] ").append(parentThreadName).append("\r\n").toString());
		sb_head.append(new StringBuilder().append("X-Rule: ").append(this.rulename).append("\r\n").toString());
		sb_head.append(new StringBuilder().append("X-Original-Reference: ").append(org_ref).append("\r\n").toString());
		sb_head.append(new StringBuilder().append("X-Original-Count: ").append(org_cnt).append("\r\n").toString());
		sb_head.append(new StringBuilder().append("X-Original-Node: ").append(org_nod).append("\r\n").toString());
		HTTPParser parser = new HTTPParser(StringTools.toByteArray(sb_head.toString()), null);
		HashMap<String, String> hhttp = parser.getValues();
		hhttp.put("X-Original-Method", parser.getValue("Method"));
		hhttp.put("X-Timestamp", Long.toString(now));
		hhttp.put("X-Timeout", Long.toString(timeout));
		hhttp.put("X-Remote-Ip", "127.0.0.1");
		hhttp.put("X-Remote-Port", "0");
		HTTPMessage ohttp = new HTTPMessage(parser.getHost(), parser.isKeepAlive(), parser.getUserAgent(), parser.getURI(), 
				parser.getVersion(), parser.getMethod(), parser.getAcceptEncoding(), 
				parser.getContentType(), parser.getContentTypeAdditional(), parser.getContentEncoding(),
				parser.getRange(), parser.getParameters(), now, timeout, 
				"127.0.0.1", "0", parser.getForwardedFor(), 
				null, parser.getRequestedWith(), parser.getMaxAllowedPerRequest(), 
				parser.getSenderInfo(), parser.getCorrelationID(), parser.getMessageId(), 
				parser.getMessageSequence(), parser.getReturnQueue(), 
				parser.getDSPParameters(), 
				hhttp, null, 
				StringTools.toByteArray(sb_head.toString()), body);
		ohttp.setReference(ref);
		ohttp.setCounter(getRunningNumber());
		ohttp.setNode("0");
		return ohttp;
	}	
	/**
	 * GET variant of the builder: no body, no content headers and no X-Rule or X-Original headers,
	 * and the reference is always this instance's ref.
	 */
	private final HTTPMessage getRESTRequest(String ep, long now, long timeout) throws Exception {
		String remoteip = "127.0.0.1";
		String remoteport = "0";
		StringBuilder sb_head = new StringBuilder();
		sb_head.append(new StringBuilder().append("GET /").append(ep.startsWith("/")?ep.substring(1):ep).append(" HTTP/1.1").append("\r\n").toString());
		sb_head.append("Host: localhost\r\n");
		sb_head.append("Connection: keep-alive\r\n");
		sb_head.append(new StringBuilder().append("X-Requested-With: IrisEvents-").append(this.uuid).append(" ").append("[").append(Long.toString(Thread.currentThread().getId())).append("] ").append(parentThreadName).append("\r\n").toString());
		HTTPParser parser = new HTTPParser(StringTools.toByteArray(sb_head.toString()), null);
		HashMap<String, String> hhttp = parser.getValues();
		hhttp.put("X-Original-Method", parser.getValue("Method"));
		hhttp.put("X-Timestamp", Long.toString(now));
		hhttp.put("X-Timeout", Long.toString(timeout));
		hhttp.put("X-Remote-Ip", "127.0.0.1");
		hhttp.put("X-Remote-Port", "0");
		HTTPMessage ohttp = new HTTPMessage(parser.getHost(), parser.isKeepAlive(), parser.getUserAgent(), parser.getURI(), 
				parser.getVersion(), parser.getMethod(), parser.getAcceptEncoding(), 
				parser.getContentType(), parser.getContentTypeAdditional(), parser.getContentEncoding(),
				parser.getRange(), parser.getParameters(), now, timeout, 
				"127.0.0.1", "0", parser.getForwardedFor(), 
				null, parser.getRequestedWith(), parser.getMaxAllowedPerRequest(), 
				parser.getSenderInfo(), parser.getCorrelationID(), parser.getMessageId(), 
				parser.getMessageSequence(), parser.getReturnQueue(), 
				parser.getDSPParameters(), 
				hhttp, null, 
				StringTools.toByteArray(sb_head.toString()), null);
		ohttp.setReference(this.ref);
		ohttp.setCounter(getRunningNumber());
		ohttp.setNode("0");
		return ohttp;
	}	

	/**
	 * Chooses the route per request: internal queue when both the registry and parser queue were
	 * given, otherwise a direct HTTP call to the local port.
	 */
	private final ResponseObject sendAndReceive(HTTPMessage ohttp) throws Exception {
		ResponseObject oresp = null;
		if (eq != null && q_parser_in != null)
			oresp = sendAndReceiveInternalQueue(ohttp);
		else
			oresp = sendAndReceiveHTTP(ohttp);
		return oresp;
	}

	/**
	 * Sends the message over a new local HTTP connection and converts the reply into a
	 * ResponseObject, or returns null when the client returns no message. The query string is
	 * split back into a parameter map because writeAndRead takes parameters separately from the
	 * URI.
	 */
	private final ResponseObject sendAndReceiveHTTP(HTTPMessage ohttp) throws Exception {
		ResponseObject ro = null;
		HTTPClient client = null;
		HashMap<String,String> hparm = new HashMap<String,String>();
		String uri_ = ohttp.getParameters();
		if (uri_ != null && uri_.length() > 0) {
			ArrayList<String> apairs = StringTools.parseDelimiter(uri_, "&", null);
			PairedString paired = StringTools.parsePropertyValue(apairs, "=", null);
			ArrayList<String> afields_ = paired.getFields();
			ArrayList<String> avalues_ = paired.getValues();
			for (int n=0; n<afields_.size(); n++) {
				String key = afields_.get(n);
				String val = avalues_.get(n);
				// Removes a leftover "&" or "?" from the first character of each key so "?a=1" is
				// stored as "a".
				if (key.startsWith("&"))
					key = key.substring(1);
				else if (key.startsWith("?"))
					key = key.substring(1);
				hparm.put(key,val);
			}
		}
		HashMap<String,String> hhead = new HashMap<String,String>();
		hhead.put("X-Requested-With",ohttp.getHeader("X-Requested-With"));
		try {
			String method = "GET";
			// The method comes from whether a body exists, not from the message's own method
			// field.
			if (ohttp.getData() != null && ohttp.getData().length > 0) {
				method = "POST";
				hhead.put("Content-Length",Integer.toString(ohttp.getData().length));
				hhead.put("Content-Type",ohttp.getContentType());
			}
			client = new HTTPClient("127.0.0.1",port,isSSL,5000,58000);
			client.connect();
			HTTPMessage oresp = client.writeAndRead(ohttp.getHost(), ohttp.getURI(), hparm, hhead, method, ohttp.getData(), true, true);
			if (oresp != null) {
				ro = ResponseHelper.getResponseObjectFiles(oresp,null,false,false,oresp.getData());
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			if (client != null) {
	        	try { client.close(); } catch (Exception e) {}
	        	client = null;
			}
		}
		return ro;
	}

	/**
	 * Registers a response queue under uuid, places the request on the parser queue, and waits
	 * with dequeue(60000) for the reply, which may be null. The queue is always removed in finally
	 * so no stale entry stays registered for this key.
	 */
	private final ResponseObject sendAndReceiveInternalQueue(HTTPMessage ohttp) throws Exception {
		ResponseObject ro = null;
		try {
			ResponseQueue rq = new ResponseQueue(uuid);
			// The queue must be registered before enqueueing, otherwise a fast reply could arrive
			// with no queue to take it.
			eq.putQueue(rq, uuid);
			q_parser_in.enqueue(ohttp);
			RequestLogger.log(ohttp);
			ro = rq.dequeue(60000);
			if (ro != null) ResponseLogger.log(ro);
		} catch (Exception ex) {
			throw ex;
		} finally {
			try { eq.removeQueue(uuid); } catch (Exception e) {}
		}
		return ro;
	}

	/**
	 * Resolves a template variable whose characters 2-5 pick a kind (BCK, FLD, INT, CAL), 5-8 a
	 * format and 8-10 a field number. For example "__BCKAMT01" reads
	 * "message/body/TLBF01_singleFl1" and formats it as an amount. When the text after the first
	 * two characters splits on underscores into four parts, parts 1-3 joined with dots prefix the
	 * path and the lookup goes through RuleHelper.searchField. Names shorter than 10 characters
	 * return null.
	 */
	public final String getReplaceVariableSP(String fnam, HashMap<String,String> hvalues, EventMsgObj[] evtMsgSet) throws Exception {
		int nRetry = 0;
		boolean  isSuccess = false;
		boolean searchComp = false;
		String mnam = "";
		String comnam = "";
		String val = null;
		String[] afnam = StringTools.tokenize(fnam.substring(2), "_");
		if (afnam.length == 4){
			searchComp = true;
			comnam =  new StringBuilder(String.valueOf(afnam[1])).append(".").append(afnam[2]).append(".").append(afnam[3]).append(".").toString();
		}
		if (fnam.length() >= 10) {
			String vcod = fnam.substring(2,5);
			String vnam = fnam.substring(5,8);
			String bval = fnam.substring(8,10);
			if (vcod.equals("BCK")) { // Back End ResponseXML __DESCR_BCKCCN01_
				// The path uses the two-digit number and also its form without leading zeros, e.g.
				// "07" gives "TLBF07_singleFl7".
				mnam = new StringBuilder("message/body/TLBF").append(bval).append("_singleFl").append(bval.replaceFirst("^0+(?!$)", "")).toString();
				val = searchComp ?RuleHelper.searchField(new StringBuilder().append(comnam).append(mnam).toString(), hvalues, evtMsgSet):hvalues.get(mnam);
				if (val != null) {
					if (vnam.equals("ACC") || vnam.equals("DES")) val = val.replaceFirst("^0+(?!$)", "");		// __DESCR_BCKxxACC_ or __DESCR_BCKxxDES_
					else if (vnam.equals("AMT")) {	// __DESCR_BCKxxAMT_
						// Amounts carry two implied decimals: "000012345" becomes "12345" and then
						// "123.45", "5" becomes "0.05", "45" becomes "0.45", and all zeros reduce
						// to "0" and then "0.00".
						val = val.replaceFirst("^0+(?!$)", "");
						if (val.length() == 0) val = "0.00";
						else if (val.length() == 1) val = new StringBuilder().append("0.0").append(val).toString();
						else if (val.length() == 2) val = new StringBuilder().append("0.").append(val).toString();
						else {val = new StringBuilder(String.valueOf(val.substring(0, val.length()-2))).append(".").append(val.substring(val.length()-2)).toString();}// format amount xxx.xx
					} else if (vnam.equals("CHQ")) {	// __DESCR_BCKxxCHQ_
						// Needs at least six characters; a shorter value makes substring throw,
						// which ends the whole call.
						val = val.substring(val.length()-6,val.length());	// only get last 6 digits
					} else if (vnam.equals("DAT")){
						String transDate = searchComp?RuleHelper.searchField(new StringBuilder().append(comnam).append(mnam).toString(), hvalues, evtMsgSet):hvalues.get(mnam);
						if (transDate != null) {
							// A five-digit date gets one leading zero, e.g. "10524" becomes
							// "010524", which formats as "01/05/24".
							if (transDate.length() < 6) transDate = new StringBuilder().append("0").append(transDate).toString();
							SimpleDateFormat sdbefore = new SimpleDateFormat("ddMMyy");
							SimpleDateFormat sdafter = new SimpleDateFormat("dd/MM/yy");
							Date parseDate = null;
							try {
								parseDate = sdbefore.parse(transDate);
								val = sdafter.format(parseDate);
							} catch (ParseException ex) { throw ex;}
						} else val = "";
					} else {
						val = val.replaceFirst("^0+(?!$)", "");
					}
				}
			} else if (vcod.equals("FLD")) { // Response Field _FLDxxxxx_
				// For FLD, characters 5-10 choose the lookup, e.g. "__FLDBRCOD" selects the branch
				// description.
				String vfld = fnam.substring(5,10);
				long now = System.currentTimeMillis();
				long timeout = now + 55000;
				if (vfld.equals("BRCOD")){
					mnam = "message/body/TLBCUD_controlunit";
					String unitcode = searchComp ? RuleHelper.searchField(new StringBuilder().append(comnam).append(mnam).toString(), hvalues, evtMsgSet):hvalues.get(mnam);
					if (unitcode != null){
						unitcode.replaceFirst("^0+(?!$)", "");
						// The map is loaded only when empty, so the first variable that needs it
						// pays for the query and later lookups reuse the same map.
						if (hbrcod == null || hbrcod.size() == 0) loadBranchCode(now, timeout);
							val = hbrcod.get(unitcode);
					}
				}else if (vfld.equals("BLTYP")){
					mnam = "message/body/D8REQTYP_requestType";
					String reqtype = searchComp ? RuleHelper.searchField(new StringBuilder().append(comnam).append(mnam).toString(), hvalues, evtMsgSet):hvalues.get(mnam);
					if (reqtype != null){
						reqtype.replaceFirst("^0+(?!$)", "");
						if (hbltyp == null || hbltyp.size() == 0) loadBillerType(now, timeout);
							val = hbltyp.get(reqtype);
					}
				}else if (vfld.equals("LCNAM")){
					mnam = "message/body/TLBID_tellerID";
					String telid = searchComp ? RuleHelper.searchField(new StringBuilder().append(comnam).append(mnam).toString(), hvalues, evtMsgSet):hvalues.get(mnam);
					if (telid != null){
						telid.replaceFirst("^0+(?!$)", "");
						if (hlcnam == null || hlcnam.size() == 0) loadTellerLocationName(now, timeout);
							val = hlcnam.get(telid);
					}
				}else if (vfld.equals("MTDAT")){
					mnam = "message/body/TLBF01_singleFl1";
					String acctno = searchComp ? RuleHelper.searchField(new StringBuilder().append(comnam).append(mnam).toString(), hvalues, evtMsgSet):hvalues.get(mnam);
					if (acctno != null) {
						acctno.replaceFirst("^0+(?!$)", "");
						// Retries parse failures like the contact lookups but only logs after
						// MAX_TRIES failures; val then stays null and becomes "".
						HTTPMessage oreqs0 = getRESTRequest(new StringBuilder().append("/CDREST/CD36100_FDAccountInfoDetailInquiryService?ACCTNO_accountNumber=").append(acctno).append("&ACTYPE_accountType=T").append("&__prefer=xml").toString(), now, timeout);
						isSuccess = false;
						nRetry = 0;
						while (isSuccess == false && ++nRetry <= MAX_TRIES) {
							ResponseObject oresp0 = sendAndReceive(oreqs0);
							try {
								XMLParser xmlp0 = new XMLParser(oresp0.getData());
								val = xmlp0.getRootElement().getChild("body").getChild("subBody").getChild("MATDT6_maturityDate").getValue();
								isSuccess = true;
							} catch (Exception ex) {
								ErrorLogger.log(ex.getMessage(),ex,null);
							}
						}
						if (isSuccess == false) {
							ErrorLogger.log(new StringBuilder().append("Unable to query ").append(oreqs0.getURI()).append(".").toString(),null,null);
						}
						if (val != null) {
							if (val.length() < 6) val = new StringBuilder().append("0").append(val).toString();
							SimpleDateFormat sdbefore = new SimpleDateFormat("ddMMyy");
							SimpleDateFormat sdafter = new SimpleDateFormat("dd/MM/yy");
							Date parseDate = null;
							try {
								parseDate = sdbefore.parse(val);
								val = sdafter.format(parseDate);
							} catch (ParseException ex) { throw ex;}
						} else val = "";
					}
				}else if (vfld.equals("TRDAT")){
					mnam= "message/body/TLBTDT_transactionDate";
					String transDate = searchComp ? RuleHelper.searchField(new StringBuilder().append(comnam).append(mnam).toString(), hvalues, evtMsgSet):hvalues.get(mnam);
					if (transDate != null) {
						SimpleDateFormat sdbefore = new SimpleDateFormat("ddMMyy");
						SimpleDateFormat sdafter = new SimpleDateFormat("dd/MM/yy");
						Date parseDate = null;
						try {
							parseDate = sdbefore.parse(transDate);
							val = sdafter.format(parseDate);
						} catch (ParseException ex) { throw ex;}
					} else val = "";
				}else if (vfld.equals("CCAVL")){	//CreditCard Availble Balance
					mnam= "message/body/T8CRDNO_cardNumber";
					String ccno = searchComp ? RuleHelper.searchField(new StringBuilder().append(comnam).append(mnam).toString(), hvalues, evtMsgSet):hvalues.get(mnam);
					if (ccno == null) {
						mnam= "message/body/T11CRDNO_cardNumber";
						ccno = searchComp ? RuleHelper.searchField(new StringBuilder().append(comnam).append(mnam).toString(), hvalues, evtMsgSet):hvalues.get(mnam);
					}
					if (ccno != null) {
						// Date and time are taken at call time in yyyyMMdd and HHmmss, and this
						// instance's ref is sent as the transaction reference.
						HTTPMessage oreqs0 = getRESTRequest(new StringBuilder().append("/ZXREST/ZX_AFS1300BalanceEnquirySingleService?T6BNKCDE_bankCode=061&T6MSGTYP_messageType=1300&T6TXNDAT_transactionDate=").append(getCurrentDate()).append("&T6TXNTIM_transactionTime=").append(getCurrentTime()).append("&T6TXNREF_transactionRef=").append(ref).append("&T6CRDNO_cardNumber=").append(ccno).append("&__prefer=xml").toString(), now, timeout);
						isSuccess = false;
						nRetry = 0;
						while (isSuccess == false && ++nRetry <= MAX_TRIES) {
							ResponseObject oresp0 = sendAndReceive(oreqs0);
							try {
								XMLParser xmlp0 = new XMLParser(oresp0.getData());
								val = xmlp0.getRootElement().getChild("body").getChild("T6AVCRLM_availblCreditLimit").getValue();
								isSuccess = true;
							} catch (Exception ex) {
								ErrorLogger.log(ex.getMessage(),ex,null);
							}
						}
						if (isSuccess == false) {
							ErrorLogger.log(new StringBuilder().append("Unable to query ").append(oreqs0.getURI()).append(".").toString(),null,null);
						}
						if (val != null) {
							// The first character is kept as is and the rest loses its leading
							// zeros; a remainder of three or fewer characters gets a "0" inserted,
							// e.g. "+000000012" becomes "+012" and "+000012345" becomes "+12345".
							String _val = val.substring(1).replaceFirst("^0+(?!$)", "");
							if (_val.length() <= 3)
								val = new StringBuilder(String.valueOf(val.substring(0,1))).append("0").append(_val).toString();
							else
								val = new StringBuilder(String.valueOf(val.substring(0,1))).append(_val).toString();
						} else val = "";
					}
				}else if (vfld.equals("DELIM")){
					mnam= "message/body/TLBREM1_rEMARKS";
					String remark= searchComp ? RuleHelper.searchField(new StringBuilder().append(comnam).append(mnam).toString(), hvalues, evtMsgSet):hvalues.get(mnam);
					if (remark != null){
						// Characters 10-12 give a zero-based index into the remark split on "-",
						// e.g. "__FLDDELIM01" takes the second piece; too few pieces makes the
						// index throw.
						String adelim = fnam.substring(10, 12);
						String[] aremark = StringTools.tokenize(remark,"-");
						val = aremark[Integer.parseInt(adelim)].trim();
						if (val == null)val ="";
					}
				}else if (vfld.equals("SUBST")){
					mnam= "message/body/TLBREM1_rEMARKS";
					String remark= searchComp ? RuleHelper.searchField(new StringBuilder().append(comnam).append(mnam).toString(), hvalues, evtMsgSet):hvalues.get(mnam);
					if (remark != null){
						// Characters 10-13 and 13-16 give start and end offsets into the remark,
						// e.g. "__FLDSUBST000005" takes characters 0 to 4.
						String start = fnam.substring(10, 13);
						String end = fnam.substring(13, 16);
						val = remark.substring(Integer.parseInt(start),Integer.parseInt(end)); 
						if (val == null)val ="";
					}
				}
			} else if (vcod.equals("INT")) { // Back End ResponseXML with alternative backend source field __DESCR_INTCCN01_
				// INT reads the field at characters 8-10 first and uses the one at 10-12 only when
				// the first is null, so the name needs at least 12 characters.
				String _bval = fnam.substring(10,12);
				mnam = new StringBuilder("message/body/TLBF").append(bval).append("_singleFl").append(bval.replaceFirst("^0+(?!$)", "")).toString();
				val = searchComp ?RuleHelper.searchField(new StringBuilder().append(comnam).append(mnam).toString(), hvalues, evtMsgSet):hvalues.get(mnam);
				String _mnam = new StringBuilder("message/body/TLBF").append(_bval).append("_singleFl").append(_bval.replaceFirst("^0+(?!$)", "")).toString(); 
				String _val = searchComp ?RuleHelper.searchField(new StringBuilder().append(comnam).append(_mnam).toString(), hvalues, evtMsgSet):hvalues.get(_mnam);
				val = val != null?val:_val;
				if (vnam.equals("AMT")) {	// __DESCR_INTxxAMT_
					// A missing amount becomes "0" and then "0.00", so the variable always yields
					// text.
					if (val == null) val = "0";
					val = val.replaceFirst("^0+(?!$)", "");
					if (val.length() == 0) val = "0.00";
					else if (val.length() == 1) val = new StringBuilder().append("0.0").append(val).toString();
					else if (val.length() == 2) val = new StringBuilder().append("0.").append(val).toString();
					else {val = new StringBuilder(String.valueOf(val.substring(0, val.length()-2))).append(".").append(val.substring(val.length()-2)).toString();}// format amount xxx.xx
				} else if (vnam.equals("ACC") || vnam.equals("DES")){		// __DESCR_INTxxACC_ or __DESCR_INTxxDES_
					if (val == null) val = "";
					val = val.replaceFirst("^0+(?!$)", "");
				}else {
					if (val != null)
						val = val.replaceFirst("^0+(?!$)", "");
					else
						val = "";
				}
			} else if (vcod.equals("CAL")) { // Back End ResponseXML with calculation __DESCR_CALCCN01_
				// CAL reads two fields like INT; SMA formats each as a two-decimal amount and adds
				// them, e.g. "150" and "25" give 1.50 + 0.25 = "1.75".
				String _bval = fnam.substring(10,12);
				mnam = new StringBuilder("message/body/TLBF").append(bval).append("_singleFl").append(bval.replaceFirst("^0+(?!$)", "")).toString();
				val = searchComp ?RuleHelper.searchField(new StringBuilder().append(comnam).append(mnam).toString(), hvalues, evtMsgSet):hvalues.get(mnam);
				String _mnam = new StringBuilder("message/body/TLBF").append(_bval).append("_singleFl").append(_bval.replaceFirst("^0+(?!$)", "")).toString();
				String _val = searchComp ?RuleHelper.searchField(new StringBuilder().append(comnam).append(_mnam).toString(), hvalues, evtMsgSet):hvalues.get(_mnam);
				if (vnam.equals("SMA")) {	// SUM up two values
					if (val == null) val = "0";
					if (_val == null) _val = "0";
					val = val.replaceFirst("^0+(?!$)", "");
					_val = _val.replaceFirst("^0+(?!$)", "");
					if (val.length() == 0) val = "0.00";
					else if (val.length() == 1) val = new StringBuilder().append("0.0").append(val).toString();
					else if (val.length() == 2) val = new StringBuilder().append("0.").append(val).toString();
					else {val = new StringBuilder(String.valueOf(val.substring(0, val.length()-2))).append(".").append(val.substring(val.length()-2)).toString();}// format amount xxx.xx
					if (_val.length() == 0) _val = "0.00";
					else if (_val.length() == 1) _val = new StringBuilder().append("0.0").append(_val).toString();
					else if (_val.length() == 2) _val = new StringBuilder().append("0.").append(_val).toString();
					else {_val = new StringBuilder(String.valueOf(_val.substring(0, _val.length()-2))).append(".").append(_val.substring(_val.length()-2)).toString();}// format amount xxx.xx
					// Both strings already have two decimals after formatting, so setScale(2)
					// needs no rounding.
					java.math.BigDecimal bdval = new BigDecimal(val).setScale(2);
					java.math.BigDecimal _bdval = new BigDecimal(_val).setScale(2);
					val = bdval.add(_bdval).toString();
				} else {
					if (val != null)
						val = val.replaceFirst("^0+(?!$)", "");
					else
						val = "";
				}
			} else if (vcod.equals("CCY")) { // Currency __DESCR_CCYxxacc_
			}
			// Applies to every kind: MSKFT keeps the last four characters and MSKLT the first
			// four, only when the value is longer than four.
			if (val != null && val.length() > 4) {
				if (fnam.contains("MSKFT")) val = val.substring(val.length()-4, val.length());
				else if (fnam.contains("MSKLT")) val = val.substring(0,4);
			}
		}
		return val;
	}

	/**
	 * Copies each 'X' in msk over the character at the same position in val and leaves other
	 * positions unchanged, e.g. val "1234" with msk "XX.." gives "XX34". msk must be at least as
	 * long as val.
	 */
	public final String mask (String val, String msk) {
		char[] caval = val.toCharArray();
		char[] camask = msk.toCharArray();
		for (int i=0; i<caval.length; i++)
			if (camask[i] == 'X')
				caval[i] = camask[i];
		return new String(caval);
	}
	/**
	 * Pre-increment from -1, so the values run "0", "1", "2" across this instance's requests.
	 */
	private final String getRunningNumber() {
		return Integer.toString(++runningNumber);
	}	
	
	/**
	 * A new formatter is created on each call, so no formatter state is shared between threads.
	 */
	private final String getCurrentDate() {
		long timestamps = System.currentTimeMillis();
		SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
		return DATE_FORMAT.format(timestamps);
	}	

	private final String getCurrentTime() {
		long timestamps = System.currentTimeMillis();
		SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HHmmss");
		return TIME_FORMAT.format(timestamps);
	}	
}

/*
 * Turns a ServerConfiguration into the bytes of an XML file. writeServerConfiguration builds a DOM
 * tree under an Iris root by calling four private builders in turn: server instances, performance,
 * logging and housekeeping. Each section is preceded by an explanatory XML comment. The tree is
 * serialized in memory with three-space indentation, and makePrettyXML then adds a line break
 * after the root tag and after each of the four section ends. The result is checked against the
 * schema that ConfigurationLoader gives for the configuration's environment, and only then wrapped
 * with its path and elapsed time in an OutputObject.
 */
package com.braledex.crossroads.iris.gui.writer;

import com.braledex.crossroads.iris.gui.loader.ConfigurationLoader;
import com.braledex.crossroads.iris.gui.objects.OutputObject;
import com.braledex.crossroads.iris.gui.objects.ServerConfiguration;
import com.braledex.crossroads.iris.gui.objects.ServerHousekeeping;
import com.braledex.crossroads.iris.gui.objects.ServerInstance;
import com.braledex.crossroads.iris.gui.objects.ServerListener;
import com.braledex.crossroads.iris.gui.objects.ServerLogging;
import com.braledex.crossroads.iris.gui.objects.ServerLoggingEvent;
import com.braledex.crossroads.iris.gui.objects.ServerPerformance;
import com.braledex.crossroads.phoenix.common.SchemaTools;
import com.braledex.crossroads.phoenix.common.StringTools;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Every method is static and no fields exist, so instances carry no state.
 */
public class ConfigurationWriter {
	public ConfigurationWriter() {
	}

	/**
	 * Sections appear in the output in the order they are appended here: the Servers groups, then
	 * Performance, Logging and Housekeeping. makePrettyXML searches for their closing tags in this
	 * same order, so moving a section here means changing that method too. Failures from the
	 * builders or the transformer propagate unchanged; only a validation failure is rewrapped.
	 */
	public static final OutputObject writeServerConfiguration(ServerConfiguration config) throws Exception {
		long start = System.currentTimeMillis();
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.newDocument();

		Element eIris = doc.createElement("Iris");

		Element[] serverElements = writeServerInstances(doc, config.getServerInstances());
		for (Element eServer : serverElements)
			eIris.appendChild(eServer);
		Comment cServers = doc.createComment("Parameters relating to HTTP configurations");
		// Each element is appended before its comment is inserted, because insertBefore needs a
		// reference node that is already a child. With zero server instances the reference is
		// null, and DOM insertBefore then appends; eIris is still empty at that point, so the
		// comment still comes first.
		eIris.insertBefore(cServers, serverElements.length > 0 ? serverElements[0] : null);

		Element ePerformance = writePerformanceSettings(doc, config.getServerPerformance());
		eIris.appendChild(ePerformance);
		Comment cPerformance = doc.createComment("Parameters relating to performance tuning");
		eIris.insertBefore(cPerformance, ePerformance);

		Element eLogging = writeLoggingSettings(doc, config.getServerLogging());
		eIris.appendChild(eLogging);
		Comment cLogging = doc.createComment("Parameters relating to logging path");
		eIris.insertBefore(cLogging, eLogging);

		Element eHousekeeping = writeHousekeepingSettings(doc, config.getServerHousekeeping());
		eIris.appendChild(eHousekeeping);
		Comment cHousekeeping = doc.createComment("Parameters relating to log files retention");
		eIris.insertBefore(cHousekeeping, eHousekeeping);

		// The root is attached to the document only after all its sections are built.
		doc.appendChild(eIris);
		doc.setXmlStandalone(true);

		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer t = tf.newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		// This sets the indent for each nesting level to three spaces; OutputKeys.INDENT alone
		// does not set a width.
		t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "3");

		DOMSource dom = new DOMSource(doc);
		// A 12 KiB starting capacity; the stream grows if the document is larger.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(12 * 1024);

		StreamResult outp = new StreamResult(baos);
		t.transform(dom, outp);

		byte[] bdata = baos.toByteArray();
		baos = null;
		outp = null;
		doc = null;
		dom = null;
		t = null;
		tf = null;

		// The bytes pass through a String so makePrettyXML can splice in line breaks, and are then
		// converted back. The validated and returned data are these final bytes, not the
		// transformer's raw output.
		String sdata = StringTools.toString(bdata);
		sdata = makePrettyXML(sdata);
		bdata = StringTools.toByteArray(sdata);

		try {
			// The schema is chosen by the configuration's environment. Any validation error
			// becomes "Invalid file format." with the original as its cause, so callers never
			// receive an OutputObject for data that failed the check.
			SchemaTools.validateXML(ConfigurationLoader.getSchemaPath(config.getEnvironment()), bdata);
		} catch (Exception ex) {
			throw new Exception("Invalid file format.", ex);
		}

		// The last argument is elapsed wall-clock milliseconds since start, covering building,
		// serializing, reformatting and validation.
		return new OutputObject(
				config.getEnvironment(), config.getPath(), bdata,
				System.currentTimeMillis() - start);
	}

	/**
	 * Create XML elements based on the configuration data.
	 * @param doc Document instance for building of XML elements.
	 * @param instances Contains configuration details for various server instances.
	 * @return XML elements for collection and generation of server XML data file.
	 * @throws Exception Error occurred when parsing data for server instances.
	 */
	private static final Element[] writeServerInstances(Document doc, ServerInstance[] instances) throws Exception {
		// Each ServerInstance becomes one Servers element named after it, holding one Server child
		// per listener. The returned array keeps the input order of both instances and listeners.
		ArrayList<Element> elements = new ArrayList<>();
		for (ServerInstance instance : instances) {
			Element eServers = doc.createElement("Servers");
			eServers.setAttribute("Name", instance.getName());
			for (ServerListener listener : instance.getListeners()) {
				Element eServer = doc.createElement("Server");
				eServer.setAttribute("Name", listener.getName());
				eServer.setAttribute("Ip", listener.getBindIP());
				// SSL and Enabled are written as the literal text "true" or "false".
				eServer.setAttribute("SSL", Boolean.toString(listener.isSSL()));
				eServer.setAttribute("Enabled", Boolean.toString(listener.isEnabled()));

				//	Add the port numbers.
				int[] ports = listener.getListeningPorts();
				// The port comment is added once per listener, ahead of all its Port elements. An
				// empty port array leaves only the comment.
				Comment cPort = doc.createComment("Port number to host service");
				eServer.appendChild(cPort);

				for (int port : ports) {
					Element ePort = doc.createElement("Port");
					ePort.setTextContent(Integer.toString(port));
					eServer.appendChild(ePort);
				}

				//	Add SSL parameters.
				Element eSSL = doc.createElement("SSL");

				//	Java keystore path - if any.
				Element eKeystorePath = doc.createElement("KeystorePath");
				String keyStorePath = listener.getKeyStorePath();
				// A null or blank path still produces an empty KeystorePath element rather than
				// omitting it. The SSL block therefore always has its three children, whatever
				// listener.isSSL() returns.
				if (keyStorePath != null && keyStorePath.trim().length() > 0)
					eKeystorePath.setTextContent(listener.getKeyStorePath());
				eSSL.appendChild(eKeystorePath);
				Comment cKeystorePath = doc.createComment("Path of Java key store where certificate or private key is stored");
				eSSL.insertBefore(cKeystorePath, eKeystorePath);

				//	Java keystore password - if any.
				Element eKeystorePassword = doc.createElement("KeystorePassword");
				String keyStorePass = listener.getKeyStorePassword();
				// Same rule as the key store path: a null or blank password yields an empty
				// KeystorePassword element.
				if (keyStorePass != null && keyStorePass.trim().length() > 0)
					eKeystorePassword.setTextContent(listener.getKeyStorePassword());
				eSSL.appendChild(eKeystorePassword);
				Comment cKeystorePassword = doc.createComment("Java key store password");
				eSSL.insertBefore(cKeystorePassword, eKeystorePassword);

				//	SSL context - if any.
				Element eContext = doc.createElement("Context");
				String context = listener.getContext();
				// Same rule again: a null or blank context yields an empty Context element.
				if (context != null && context.trim().length() > 0)
					eContext.setTextContent(listener.getContext());
				eSSL.appendChild(eContext);
				Comment cContext = doc.createComment("SSL context use either SSLv3 or TLS");
				eSSL.insertBefore(cContext, eContext);

				//	SSL.
				eServer.appendChild(eSSL);
				Comment cSSL = doc.createComment("Parameters relating to SSL configuration");
				// The SSL block is appended after the Port elements, so it is always the last
				// child of Server.
				eServer.insertBefore(cSSL, eSSL);

				//	Server
				eServers.appendChild(eServer);
			}

			//	Servers
			elements.add(eServers);
		}

		// The list is copied into an array sized exactly to its contents, which is empty when
		// there are no instances.
		Element[] elementArray = new Element[elements.size()];
		elements.toArray(elementArray);
		return elementArray;
	}

	/**
	 * Create XML elements based on the configuration data.
	 * @param doc Document instance for building of XML elements.
	 * @param performance Server capacity configuration details.
	 * @return XML elements for collection and generation of server XML data
	 *         file.
	 * @throws Exception Error occurred when parsing server capacity details.
	 */
	private static final Element writePerformanceSettings(Document doc, ServerPerformance performance) throws Exception {
		// Six children are written, each with a ThreadCount attribute taken from the matching
		// getter and preceded by its comment. Counts are written exactly as given; this method
		// does no range check.
		Element ePerformance = doc.createElement("Performance");

		Element eAccept = doc.createElement("Accept");
		eAccept.setAttribute("ThreadCount", Integer.toString(performance.getAcceptCount()));
		ePerformance.appendChild(eAccept);
		Comment cAccept = doc.createComment("Accept new connection from HTTP socket");
		ePerformance.insertBefore(cAccept, eAccept);

		Element eReader = doc.createElement("Reader");
		eReader.setAttribute("ThreadCount", Integer.toString(performance.getReaderCount()));
		ePerformance.appendChild(eReader);
		Comment cReader = doc.createComment("Read from HTTP socket");
		ePerformance.insertBefore(cReader, eReader);

		Element eWriter = doc.createElement("Writer");
		eWriter.setAttribute("ThreadCount", Integer.toString(performance.getWriterCount()));
		ePerformance.appendChild(eWriter);
		Comment cWriter = doc.createComment("Write to HTTP socket");
		ePerformance.insertBefore(cWriter, eWriter);

		Element eParser = doc.createElement("Parser");
		eParser.setAttribute("ThreadCount", Integer.toString(performance.getParserCount()));
		ePerformance.appendChild(eParser);
		Comment cParser = doc.createComment("HTTP header parsers");
		ePerformance.insertBefore(cParser, eParser);

		Element eService = doc.createElement("Service");
		eService.setAttribute("ThreadCount", Integer.toString(performance.getServiceCount()));
		ePerformance.appendChild(eService);
		Comment cService = doc.createComment("Application services");
		ePerformance.insertBefore(cService, eService);

		Element eEndpoint = doc.createElement("Endpoint");
		eEndpoint.setAttribute("ThreadCount", Integer.toString(performance.getEndpointCount()));
		ePerformance.appendChild(eEndpoint);
		Comment cEndpoint = doc.createComment("Number of clients to legacy systems");
		ePerformance.insertBefore(cEndpoint, eEndpoint);

		return ePerformance;
	}

	/**
	 * Create XML elements based on the configuration data.
	 * @param doc Document instance for building of XML elements.
	 * @param logging Server log path configuration details.
	 * @return XML elements for collection and generation of server XML data
	 *         file.
	 * @throws Exception Error occurred when parsing log path details.
	 */
	private static final Element writeLoggingSettings(Document doc, ServerLogging logging) throws Exception {
		Element eLogging = doc.createElement("Logging");

		ServerLoggingEvent events = logging.getEventsLogging();
		// The element name comes from the event's getName() rather than a fixed tag. A name that
		// is not a valid XML name makes createElement throw a DOMException. Console and Path are
		// written as given.
		Element eEvents = doc.createElement(events.getName());
		eEvents.setAttribute("Console", Boolean.toString(events.isLogToConsole()));
		eEvents.setAttribute("Path", events.getPath());
		eLogging.appendChild(eEvents);
		Comment cEvents = doc.createComment("INFO, WARN and DEBUG logging directory");
		eLogging.insertBefore(cEvents, eEvents);

		ServerLoggingEvent transactions = logging.getTransactionLogging();
		// Transactions and errors follow the same name-from-data pattern as events, always in the
		// order events, transactions, errors.
		Element eTransactions = doc.createElement(transactions.getName());
		eTransactions.setAttribute("Console", Boolean.toString(transactions.isLogToConsole()));
		eTransactions.setAttribute("Path", transactions.getPath());
		eLogging.appendChild(eTransactions);
		Comment cTransactions = doc.createComment("Message logging directory");
		eLogging.insertBefore(cTransactions, eTransactions);

		ServerLoggingEvent errors = logging.getErrorLogging();
		Element eErrors = doc.createElement(errors.getName());
		eErrors.setAttribute("Console", Boolean.toString(errors.isLogToConsole()));
		eErrors.setAttribute("Path", errors.getPath());
		eLogging.appendChild(eErrors);
		Comment cErrors = doc.createComment("Error logging directory");
		eLogging.insertBefore(cErrors, eErrors);

		return eLogging;
	}

	/**
	 * Create XML elements based on the configuration data.
	 * @param doc Document instance for building of XML elements.
	 * @param housekeep Log rotation and maintenance details.
	 * @return XML elements for collection and generation of server XML data
	 *         file.
	 * @throws Exception Error occurred when parsing log rotation details.
	 */
	private static final Element writeHousekeepingSettings(Document doc, ServerHousekeeping housekeep) throws Exception {
		Element eHousekeep = doc.createElement("Housekeeping");

		Element eContinue = doc.createElement("Continue");
		// Continue is written as "true" or "false" text content, not as an attribute.
		eContinue.setTextContent(Boolean.toString(housekeep.isContinue()));
		eHousekeep.appendChild(eContinue);
		Comment cContinue = doc.createComment("Append last log file after restart");
		eHousekeep.insertBefore(cContinue, eContinue);

		Element eMaximumSize = doc.createElement("MaximumSize");
		// The size is an int, so it is limited to Integer.MAX_VALUE bytes.
		eMaximumSize.setTextContent(Integer.toString(housekeep.getMaximumFileSize()));
		eHousekeep.appendChild(eMaximumSize);
		Comment cMaximumSize = doc.createComment("Maximum size in bytes per log file");
		eHousekeep.insertBefore(cMaximumSize, eMaximumSize);

		Element eMaximumLog = doc.createElement("MaximumLog");
		eMaximumLog.setTextContent(Integer.toString(housekeep.getMaximumLogCount()));
		eHousekeep.appendChild(eMaximumLog);
		Comment cMaximumLog = doc.createComment("Number of maximum log files to keep");
		eHousekeep.insertBefore(cMaximumLog, eMaximumLog);

		return eHousekeep;
	}

	/**
	 * Process the XML content for addition of custom line breaks.
	 * @param data XML string to be processed.
	 * @return Processed XML content.
	 * @throws Exception Error occurred when processing XML string.
	 */
	private static final String makePrettyXML(String data) throws Exception {
		// Uses the platform line separator, so line endings differ between systems. Expects
		// "<Iris>" and each closing section tag to be present, in order. If one is missing,
		// indexOf returns -1 and substring throws.
		String linebreak = System.getProperty("line.separator");
		StringBuilder sb = new StringBuilder();

		String tag = "<Iris>";
		int x = 0, y = data.indexOf(tag);
		// Example: if "<Iris>" starts at index 40, the text from 0 up to index 46 is copied, then
		// a break is added, and x becomes 46.
		sb.append(data.substring(x, y + tag.length()));
		sb.append(linebreak);
		x = y + tag.length();

		tag = "</Servers>";
		// Each search starts one past the previous cut, and each copied slice runs up to and
		// including the tag, so the break lands right after it.
		y = data.indexOf(tag, x + 1);
		sb.append(data.substring(x, y + tag.length()));
		sb.append(linebreak);
		x = y + tag.length();

		tag = "</Performance>";
		y = data.indexOf(tag, x + 1);
		sb.append(data.substring(x, y + tag.length()));
		sb.append(linebreak);
		x = y + tag.length();

		tag = "</Logging>";
		y = data.indexOf(tag, x + 1);
		sb.append(data.substring(x, y + tag.length()));
		sb.append(linebreak);
		x = y + tag.length();

		tag = "</Housekeeping>";
		y = data.indexOf(tag, x + 1);
		sb.append(data.substring(x, y + tag.length()));
		sb.append(linebreak);
		x = y + tag.length();

		// Whatever follows "</Housekeeping>" is copied unchanged, including the closing root tag.
		sb.append(data.substring(x));
		return sb.toString();
	}

	/**
	 * Loads the environment named by the first argument, or "dev" when none is given. It prints
	 * the bytes, decoded with the platform default charset, prints the target path, then passes
	 * the result to OutputToFile.writeConfiguration. Any exception is printed rather than
	 * rethrown.
	 */
	public static void main(String[] args) {
		try {
			ServerConfiguration config = ConfigurationLoader.loadServerConfiguration(args.length > 0 ? args[0] : "dev");
			OutputObject out = writeServerConfiguration(config);
			System.out.println(new String(out.getData()));
			System.out.println(out.getPath());
			OutputToFile.writeConfiguration(out);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}

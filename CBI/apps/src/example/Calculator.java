package example;

import com.braledex.crossroads.iris.servers.endpoints.application.ServerEPJAVAInterface;
import com.braledex.crossroads.iris.servers.endpoints.application.ServerEPJAVARequest;
import com.braledex.crossroads.iris.servers.endpoints.application.ServerEPJAVAResponse;

import java.util.HashMap;

/**
 * Example Java application of the JAVA endpoint APPS (webapplications.xml "Calculator", web service
 * CalculatorService on /APPREST): answers the sum and the product of the request's two numbers.
 * The values come keyed by the fields of message map CA0100I (message/body/FIRST, ...); the answer
 * is the request's values, host header and its status "/" included, with the results added as the
 * MBASE host response holds them: map CA0100O has no records map R, so its fields are record 0
 * (message/body/SUM_@0, ...).
 */
public class Calculator implements ServerEPJAVAInterface {

	public void initialize() throws Exception {
	}

	public ServerEPJAVAResponse execute(ServerEPJAVARequest rq) throws Exception {
		HashMap<String, String> values = new HashMap<String, String>(rq.getMappedData());
		long first = Long.parseLong(values.get("message/body/FIRST").trim());
		long second = Long.parseLong(values.get("message/body/SECOND").trim());
		values.put("message/body/SUM_@0", Long.toString(first + second));
		values.put("message/body/PRODUCT_@0", Long.toString(first * second));
		return new ServerEPJAVAResponse(values, false);
	}

	public void shutdown() throws Exception {
	}
}

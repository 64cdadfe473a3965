package com.braledex.crossroads.iris.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braledex.crossroads.iris.gui.loader.RouteLoader;
import com.braledex.crossroads.iris.gui.objects.OutputObject;
import com.braledex.crossroads.iris.gui.objects.RouteConfiguration;
import com.braledex.crossroads.iris.gui.objects.RouteGroup;
import com.braledex.crossroads.iris.gui.objects.RouteURI;
import com.braledex.crossroads.iris.gui.writer.OutputToFile;
import com.braledex.crossroads.iris.gui.writer.RouteWriter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The GUI config writer job on the sample routes: RouteLoader reads CBI's webroutes.xml, RouteWriter regenerates it,
 * OutputToFile writes it over the file it came from, and RouteLoader reads the written file back to the same routes
 * (a file route without Subtype is written with Subtype="", so the routes are compared as the writer writes them).
 */
class ConfigWriterRoundTripTest {

	@Test
	void routesRoundTripThroughOutputToFile(@TempDir Path base) throws Exception {
		// Only webroutes.xml and its schema are copied. The writer overwrites this copy, never the
		// file under CBI.
		Files.createDirectories(base.resolve("iris_cfg/schemas"));
		Files.copy(Paths.get("CBI/iris_cfg/webroutes.xml"), base.resolve("iris_cfg/webroutes.xml"));
		Files.copy(Paths.get("CBI/iris_cfg/schemas/webroutes.xsd"), base.resolve("iris_cfg/schemas/webroutes.xsd"));

		// The loader takes the base directory, and the output path points back into it, as the
		// first assertion checks.
		RouteConfiguration config = RouteLoader.loadRouteConfiguration(base.toString());
		OutputObject out = RouteWriter.writeRouteConfiguration(config);
		OutputToFile.writeConfiguration(out);

		assertEquals(base.resolve("iris_cfg/webroutes.xml").toString(), out.getPath());
		// The file on disk holds exactly the bytes the writer produced.
		assertArrayEquals(out.getData(), Files.readAllBytes(base.resolve("iris_cfg/webroutes.xml")));
		List<String> routes = routes(config);
		// These come from the config loaded before writing, so a file route without Subtype still
		// shows "null" here.
		assertTrue(routes.contains("*:0 /files file null file://htdocs/") && routes.contains("*:0 /upload file upload file://uploads/")
				&& routes.contains("*:0 /MBREST webservice null MBREST") && routes.contains("*:0 /sql sql null MARIADB"), routes.toString());
		// Loading the written file and writing it again must give identical bytes. So a missing
		// Subtype and Subtype="" must write the same.
		assertArrayEquals(out.getData(), RouteWriter.writeRouteConfiguration(RouteLoader.loadRouteConfiguration(base.toString())).getData());
	}

	/**
	 * Each route is listed as "host:port URI type subtype resource", with null fields printed as
	 * "null".
	 */
	private static List<String> routes(RouteConfiguration config) {
		List<String> routes = new ArrayList<String>();
		for (RouteGroup group : config.getRoutingGroups()) {
			for (RouteURI uri : group.getRoutes()) {
				routes.add(group.getHostname() + ":" + group.getPort() + " " + uri.getURI() + " " + uri.getType() + " " + uri.getSubType() + " " + uri.getResource());
			}
		}
		return routes;
	}
}

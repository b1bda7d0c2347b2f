/*
 * Tests QTIServlet end to end. start() builds a temporary data folder with two resources and a
 * file that is not a zip, and it starts the local SOAP server from StandInServer on a free port.
 * It then writes the servlet's settings into a new catalina.base and starts an embedded Tomcat
 * with QTIServlet mapped at /qti-api/qti. The tests call that URL over HTTP through get and post,
 * which assert status 200, and they compare the XML text of the answers. All tests share one
 * server and one data folder, set up once for the class, so no test may change the data.
 */
package org.daldenix.qti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ee.telverio.htk.waramu.wssoap.WaramuProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.codec.binary.Base64;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import r2q2.util.streams.StreamCopier;
import standin.StandInServer;

/**
 * Runs the servlet in Tomcat against the stand-ins in stubs/, over HTTP as the widget does.
 */
public class QTIServletTest {

	/**
	 * The path is relative, so the tests must run with the project folder as the working
	 * directory.
	 */
	private static final File EXAMPLE = new File("stubs/example");

	private static Tomcat tomcat;
	private static String qtiUrl;
	private static String waramuUrl;
	private static String packageUrlId;
	private static String notZipUrlId;

	@BeforeClass
	public static void start() throws Exception {
		// The folder name res1 becomes the uid that the servlet passes to Waramu, and package.zip
		// becomes its attachment.
		File base = Files.createTempDirectory("qti").toFile();
		File resource = new File(base, "data/res1");
		resource.mkdirs();
		Files.copy(new File(EXAMPLE, "data/res1/metadata.xml").toPath(), new File(resource, "metadata.xml").toPath());
		File packageFile = new File(resource, "package.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(packageFile))) {
			for (String name : new String[] { "test.xml", "item1.xml", "item2.xml" }) {
				out.putNextEntry(new ZipEntry(name));
				out.write(Files.readAllBytes(new File(EXAMPLE, "package/" + name).toPath()));
			}
		}
		// res2 matches a geograafia search too, but it has no title and no attachment. Because
		// searchListsTheTestsFound expects exactly one test, it checks that such a resource is
		// left out.
		File untitled = new File(base, "data/res2");
		untitled.mkdirs();
		Files.write(new File(untitled, "metadata.xml").toPath(), "<metadata><keywords>geograafia</keywords></metadata>".getBytes("UTF-8"));
		// not.zip holds plain text and is used to check the answer for a package URL whose bytes
		// are not a zip.
		File notZip = new File(base, "not.zip");
		Files.write(notZip.toPath(), "not a zip".getBytes("UTF-8"));
		// For resourceKey zip, the id is the Base64 of the package's file: URL. Base64 output can
		// hold +, / and =, so the tests pass it through encode.
		packageUrlId = Base64.encodeBase64String(packageFile.toURI().toString().getBytes("UTF-8"));
		notZipUrlId = Base64.encodeBase64String(notZip.toURI().toString().getBytes("UTF-8"));

		// Binding port 0 and then closing the socket gives a free port number for the SOAP server.
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// The login and password here must match waramu.username and waramu.password below, or
		// newSession answers status 1.
		StandInServer.start(port, new File(base, "data"), "qti", "secret");
		waramuUrl = "http://localhost:" + port + "/axis/services/waramu";

		File catalinaBase = new File(base, "tomcat");
		catalinaBase.mkdirs();
		// The router and waramu services run on the same server, side by side under
		// /axis/services/.
		String settings = "r2q2.router.ws.location=http://localhost:" + port + "/axis/services/router\n"
				+ "waramu.ws.location=" + waramuUrl + "\nwaramu.username=qti\nwaramu.password=secret\n"
				+ "waramu.query.xmlns=http://waramu.telverio.ee/query\n";
		// The settings file goes into the folder that becomes catalina.base next, before Tomcat
		// starts and before any request reaches the servlet.
		Files.write(new File(catalinaBase, "local.daldenix_qti_api.properties").toPath(), settings.getBytes("UTF-8"));
		System.setProperty("catalina.base", catalinaBase.getPath());
		tomcat = new Tomcat();
		tomcat.setBaseDir(catalinaBase.getPath());
		tomcat.setPort(0);
		// Fixes the connector's URI decoding to ISO-8859-1; the non-ASCII search test runs under
		// this setting.
		tomcat.getConnector().setURIEncoding("ISO-8859-1");
		// The context has no docBase folder. The servlet is registered as an instance, so Tomcat
		// calls this very object.
		Context context = tomcat.addContext("/qti-api", null);
		Tomcat.addServlet(context, "qti", new QTIServlet());
		context.addServletMappingDecoded("/qti", "qti");
		tomcat.start();
		// Port 0 let Tomcat choose a free port; getLocalPort gives the one bound after start.
		qtiUrl = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/qti-api/qti";
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
	}

	private static String get(String query) throws Exception {
		return read((HttpURLConnection) new URL(qtiUrl + "?" + query).openConnection());
	}

	private static String post(String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(qtiUrl).openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.getBytes("UTF-8"));
		}
		return read(connection);
	}

	/**
	 * HttpURLConnection.getInputStream throws on an error status, so the assertion reports the
	 * status first.
	 */
	private static String read(HttpURLConnection connection) throws Exception {
		assertEquals(200, connection.getResponseCode());
		return new String(StreamCopier.copyToByteArray(connection.getInputStream()), "UTF-8");
	}

	private static String encode(String value) throws Exception {
		return URLEncoder.encode(value, "UTF-8");
	}

	/**
	 * Captures the guid attribute written just before identifier="item1", for example. The
	 * servlet's output must put guid directly before identifier, or this fails.
	 */
	private static String guid(String assessmentXml, String identifier) {
		Matcher matcher = Pattern.compile("guid=\"([^\"]+)\" identifier=\"" + identifier + "\"").matcher(assessmentXml);
		assertTrue(assessmentXml, matcher.find());
		return matcher.group(1);
	}

	/**
	 * Builds the XML a widget posts: item1's choice goes under RESPONSE and item2's text under
	 * ANSWER, with guids taken from an assessment or made up.
	 */
	private static String widgetResponse(String id, String resourceKey, String guid1, String choice, String guid2, String answer) {
		return "<widgetResponse><test id=\"" + id + "\" resourceKey=\"" + resourceKey + "\"/>"
				+ "<item guid=\"" + guid1 + "\" identifier=\"item1\"><response identifier=\"RESPONSE\"><value>" + choice + "</value></response></item>"
				+ "<item guid=\"" + guid2 + "\" identifier=\"item2\"><response identifier=\"ANSWER\"><value>" + answer + "</value></response></item>"
				+ "</widgetResponse>";
	}

	/**
	 * The package title must come out escaped as &amp;, and each item must carry an empty response
	 * element for the widget to fill.
	 */
	private static void assertAssessment(String xml) {
		assertTrue(xml, xml.startsWith("<assessmentRoot><assessment title=\"Geography &amp; rivers\">"));
		guid(xml, "item1");
		guid(xml, "item2");
		assertTrue(xml, xml.contains("Capital of Estonia?"));
		assertTrue(xml, xml.contains("name=\"RESPONSE\" value=\"ChoiceA\""));
		assertTrue(xml, xml.contains("<input type=\"text\" name=\"ANSWER\">"));
		assertTrue(xml, xml.contains("<response identifier=\"RESPONSE\"></response></item>"));
		assertTrue(xml, xml.contains("<response identifier=\"ANSWER\"></response></item>"));
	}

	@Test
	public void searchListsTheTestsFound() throws Exception {
		// With locale et, the Estonian title and description are chosen. The id is the name of the
		// package attachment and resourceKey is the uid.
		String xml = get("query=geograafia&locale=et");
		assertEquals("<testList>\n<tests><test title=\"Eesti geograafia\" id=\"package.zip\" resourceKey=\"res1\""
				+ " description=\"Pealinnad ja jõed\"></test>\n</tests></testList>\n", xml);
	}

	@Test
	public void searchFindsANonAsciiWordAndNothingForAnUnknownWord() throws Exception {
		assertTrue(get("query=" + encode("jõed")).contains("resourceKey=\"res1\""));
		assertFalse(get("query=unknownword").contains("<test "));
	}

	@Test
	public void searchWithoutTheLocaleTakesTheFirstTitleAndDescription() throws Exception {
		// fr has no title of its own, so the first title and description, here the English ones,
		// are used.
		assertTrue(get("query=maateadus&locale=fr").contains("title=\"Geography of Estonia\" id=\"package.zip\" resourceKey=\"res1\" description=\"Capitals &amp; rivers\""));
	}

	@Test
	public void opensATestFromWaramu() throws Exception {
		assertAssessment(get("resourceKey=res1&id=package.zip"));
		// Reads this process's open descriptors through Linux /proc. It fails if one still points
		// to a deleted file ending in zip, which would mean the package's temp copy was deleted
		// while still open. The descriptor that did the listing may be closed by the time it is
		// read.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				assertFalse("the package's temp file is left open", Files.readSymbolicLink(fd.toPath()).toString().endsWith("zip (deleted)"));
			} catch (NoSuchFileException e) {
				// the descriptor that listed the folder is closed
			}
		}
	}

	@Test
	public void opensATestFromAPackageUrl() throws Exception {
		assertAssessment(get("resourceKey=zip&id=" + encode(packageUrlId)));
	}

	@Test
	public void aMissingPackageOrOneThatIsNotQtiAnswersStatusOne() throws Exception {
		// resourceKey ZIP in capitals still takes the package-URL path. Both a non-zip file and an
		// unknown attachment name answer status code 1 with HTTP 200.
		assertEquals("<status><code>1</code></status>", get("resourceKey=ZIP&id=" + encode(notZipUrlId)));
		assertEquals("<status><code>1</code></status>", get("resourceKey=res1&id=missing.zip"));
	}

	@Test
	public void marksTheAnswers() throws Exception {
		String assessment = get("resourceKey=res1&id=package.zip");
		// ChoiceA and Emajogi are both right, so outcomeFinal is 1.0 + 1.0 = 2.0. item2 has no
		// feedback for its answer, so its CDATA is empty.
		String xml = post(widgetResponse("package.zip", "res1", guid(assessment, "item1"), "ChoiceA", guid(assessment, "item2"), "Emajogi"));
		assertEquals("<serverResponse>\n<item identifier=\"item1\" SCORE=\"1.0\">\n<feedback><![CDATA[Right, Tallinn.]]></feedback>\n</item>\n"
				+ "<item identifier=\"item2\" SCORE=\"1.0\">\n<feedback><![CDATA[]]></feedback>\n</item>\n"
				+ "<outcomeFinal SCORE=\"2.0\"></outcomeFinal>\n</serverResponse>", xml);
	}

	@Test
	public void aWrongAnswerScoresZeroWithItsFeedback() throws Exception {
		String assessment = get("resourceKey=res1&id=package.zip");
		// ChoiceB scores 0.0 with that choice's feedback; with item2 right, the total is 0.0 + 1.0
		// = 1.0.
		String xml = post(widgetResponse("package.zip", "res1", guid(assessment, "item1"), "ChoiceB", guid(assessment, "item2"), "Emajogi"));
		assertTrue(xml, xml.contains("<item identifier=\"item1\" SCORE=\"0.0\">\n<feedback><![CDATA[No, Tartu is not.]]>"));
		assertTrue(xml, xml.contains("<outcomeFinal SCORE=\"1.0\">"));
	}

	@Test
	public void aResponseWithAnEmptyIdentifierLeavesItsItemOut() throws Exception {
		String assessment = get("resourceKey=res1&id=package.zip");
		// Blanking item2's response identifier drops item2 from the answer altogether instead of
		// scoring it 0.
		String xml = post(widgetResponse("package.zip", "res1", guid(assessment, "item1"), "ChoiceA", guid(assessment, "item2"), "Emajogi")
				.replace("identifier=\"ANSWER\"", "identifier=\"\""));
		assertTrue(xml, xml.contains("identifier=\"item1\" SCORE=\"1.0\""));
		assertFalse(xml, xml.contains("item2"));
	}

	@Test
	public void marksAStaleGuidAgainThroughWaramuAndThroughAPackageUrl() throws Exception {
		String expected = "<item identifier=\"item1\" SCORE=\"1.0\">\n<feedback><![CDATA[Right, Tallinn.]]></feedback>\n</item>\n"
				+ "<item identifier=\"item2\" SCORE=\"0.0\">";
		// stale1 and stale2 were never issued, yet both items are marked. This holds once for a
		// Waramu resource and once for a package URL, and Tartu scores item2 0.0.
		assertTrue(post(widgetResponse("package.zip", "res1", "stale1", "ChoiceA", "stale2", "Tartu")).contains(expected));
		assertTrue(post(widgetResponse(packageUrlId, "zip", "stale1", "ChoiceA", "stale2", "Tartu")).contains(expected));
	}

	@Test
	public void waramuProxyCallsTheDefaultOrAGivenAddress() throws Exception {
		// The no-argument proxy must end up at the waramu.ws.location written in start(); the
		// other proxy is given the URL directly.
		WaramuProxy proxy = new WaramuProxy();
		assertEquals(waramuUrl, proxy.getEndpoint());
		assertTrue(proxy.newSession("qti", "secret").contains("<sessionId>"));
		assertTrue(new WaramuProxy(waramuUrl).newSession("qti", "secret").contains("<sessionId>"));
	}
}

/*
 * Tests the verifyVersions goal from end to end against files in a temporary folder and a local
 * HTTP server started by NexusStub. setUp writes a pom at version 1.0.0-SNAPSHOT, a
 * ResourceTypeDefinition.xml declaring 1.2.0 with two device types, and the matching device type
 * files. Each test calls mojo() to build a goal with its fields injected by reflection, runs
 * execute, and checks the failure message, the printed output or the pom bytes. A version counts
 * as released when its folder under releases holds any file, because the server reports that file
 * count as totalCount.
 */
package cern.en.ice.csar.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.project.MavenProject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpServer;

import nexus.NexusStub;

/**
 * 
 * Runs the goal on a temporary project, with its parameters injected as Maven does and the
 * Nexus stand-in answering on a free port.
 */
public class VerifyVersionsMojoTest {

	/**
	 * Gives each test a fresh root that holds both the releases tree and the project files, and
	 * deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer nexus;

	private File pom;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port, which mojo() reads back; the releases folder
		// starts empty, so every version reports a count of 0.
		nexus = NexusStub.start(folder.newFolder("releases"), 0);
		// The parent's version element comes before the project's own, so the check in
		// pomVersionFollowsDefinition shows that only the project version is rewritten.
		pom = write("pom.xml", "<project>\n\t<parent><version>7</version></parent>\n\t<groupId>org.example</groupId>\n\t<artifactId>resource</artifactId>\n"
				+ "\t<version>1.0.0-SNAPSHOT</version>\n</project>");
		// Each DeviceType's Version must equal the Version inside
		// DeviceTypes/<Name>DeviceType.xml, as deviceTypeVersionMismatchFails shows.
		write("src/Resources/ResourceTypeDefinition.xml", "<ResourceType Version=\"1.2.0\"><DeviceTypes>"
				+ "<DeviceType Name=\"Pump\" Version=\"1.0\"/><DeviceType Name=\"Valve\" Version=\"2.0\"/></DeviceTypes></ResourceType>");
		write("src/Resources/DeviceTypes/PumpDeviceType.xml", "<DeviceType><Information><Version>1.0</Version></Information></DeviceType>");
		write("src/Resources/DeviceTypes/ValveDeviceType.xml", "<DeviceType><Information><Version>2.0</Version></Information></DeviceType>");
	}

	@After
	public void tearDown() {
		// Stops the server without waiting for open exchanges, which frees its port.
		nexus.stop(0);
	}

	@Test
	public void descriptorDeclaresGoalPhaseAndParameters() throws Exception {
		// Reads the generated plugin descriptor from the classpath and takes its first mojo
		// element.
		Element mojo = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(getClass().getResourceAsStream("/META-INF/maven/plugin.xml")).getElementsByTagName("mojo").item(0);
		assertEquals("verifyVersions", mojo.getElementsByTagName("goal").item(0).getTextContent());
		assertEquals("validate", mojo.getElementsByTagName("phase").item(0).getTextContent());
		assertEquals("${project}", mojo.getElementsByTagName("project").item(0).getTextContent());
		assertEquals("${basedir}/src/Resources/ResourceTypeDefinition.xml",
				((Element) mojo.getElementsByTagName("xmlFile").item(0)).getAttribute("default-value"));
		assertTrue(mojo.getTextContent().contains("nexusBase"));
	}

	@Test
	public void releasedVersionFailsBeforePomIsTouched() throws Exception {
		// A single file in the group/artifact/version folder makes the server answer totalCount 1,
		// so 1.2.0 counts as released.
		write("releases/org/example/resource/1.2.0/resource-1.2.0.pom", "");
		byte[] before = Files.readAllBytes(pom.toPath());
		MojoFailureException e = assertThrows(MojoFailureException.class, mojo("1.0.0-SNAPSHOT")::execute);
		assertTrue(e.getMessage().contains("Version 1.2.0 is already released, please specify other version"));
		// The failure must come before any write, so the pom keeps its exact bytes.
		assertArrayEquals(before, Files.readAllBytes(pom.toPath()));
	}

	@Test
	public void pomVersionFollowsDefinition() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush makes each println reach the buffer before the assertion reads it.
		System.setOut(new PrintStream(printed, true));
		try {
			mojo("1.0.0-SNAPSHOT").execute();
		} finally {
			// Restoring in finally keeps a failing execute from leaving System.out redirected for
			// later tests.
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("Updated version in pom.xml to 1.2.0-SNAPSHOT"));
		String updated = new String(Files.readAllBytes(pom.toPath()), StandardCharsets.UTF_8);
		assertTrue(updated, updated.contains("<project>\n\t<parent><version>7</version></parent>\n\t<groupId>org.example</groupId>\n\t<artifactId>resource</artifactId>\n"
				+ "\t<version>1.2.0-SNAPSHOT</version>\n</project>"));
		// With the project version already at 1.2.0-SNAPSHOT, a second run must leave the pom
		// byte-for-byte unchanged.
		byte[] before = Files.readAllBytes(pom.toPath());
		mojo("1.2.0-SNAPSHOT").execute();
		assertArrayEquals(before, Files.readAllBytes(pom.toPath()));
	}

	@Test
	public void deviceTypeVersionMismatchFails() throws Exception {
		write("src/Resources/DeviceTypes/ValveDeviceType.xml", "<DeviceType><Information><Version>2.1</Version></Information></DeviceType>");
		String message = assertThrows(MojoFailureException.class, mojo("1.2.0-SNAPSHOT")::execute).getMessage();
		// The message pairs the definition's version with the device file's version, separated by
		// a tab.
		assertTrue(message, message.contains("and ValveDeviceType.xml\nResourceTypeDefinition.xml:2.0\tValveDeviceType.xml:2.1"));
	}

	@Test
	public void missingDefinitionFails() throws Exception {
		VerifyVersionsMojo mojo = mojo("1.2.0-SNAPSHOT");
		set(mojo, "xmlFile", folder.getRoot() + "/missing.xml");
		assertTrue(assertThrows(MojoFailureException.class, mojo::execute).getMessage().startsWith("IOError in verifying versions"));
	}

	@Test
	public void unreachableNexusFails() throws Exception {
		// Binding to port 0 and then closing the socket leaves a loopback port with no listener,
		// so the request cannot connect.
		ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		socket.close();
		VerifyVersionsMojo mojo = mojo("1.2.0-SNAPSHOT");
		set(mojo, "nexusBase", "http://127.0.0.1:" + socket.getLocalPort() + "/nexus");
		assertTrue(assertThrows(MojoFailureException.class, mojo::execute).getMessage().startsWith("IOException in verifying versions"));
	}

	/**
	 * The groupId and artifactId match the releases path used in
	 * releasedVersionFailsBeforePomIsTouched, and the xmlFile and nexusBase values stand in for
	 * the defaults Maven would inject.
	 */
	private VerifyVersionsMojo mojo(String version) throws Exception {
		MavenProject project = new MavenProject();
		project.setFile(pom);
		project.setGroupId("org.example");
		project.setArtifactId("resource");
		project.setVersion(version);
		VerifyVersionsMojo mojo = new VerifyVersionsMojo();
		set(mojo, "project", project);
		set(mojo, "xmlFile", folder.getRoot() + "/src/Resources/ResourceTypeDefinition.xml");
		set(mojo, "nexusBase", "http://127.0.0.1:" + nexus.getAddress().getPort() + "/nexus");
		return mojo;
	}

	private static void set(VerifyVersionsMojo mojo, String name, Object value) throws Exception {
		Field field = VerifyVersionsMojo.class.getDeclaredField(name);
		// Lets the test write fields that are not public.
		field.setAccessible(true);
		field.set(mojo, value);
	}

	private File write(String path, String content) throws IOException {
		File file = new File(folder.getRoot(), path);
		// Creates missing parent folders such as src/Resources/DeviceTypes; the write replaces an
		// existing file, as deviceTypeVersionMismatchFails relies on.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}
}

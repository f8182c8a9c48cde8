package cern.en.ice.csar.plugin;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.project.MavenProject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 
 * Check if <resourceType> and the internal device type versions are the same
 * and if the same version is used in previously released versions
 * 
 * @goal verifyVersions
 * 
 * @phase validate
 */
public class VerifyVersionsMojo extends AbstractMojo {

	/**
	 * The Maven Project Object
	 * 
	 * @parameter expression="${project}"
	 * @required
	 * @readonly
	 */
	private MavenProject project;

	/**
	 * Name of xml file to use
	 * 
	 * @parameter default-value="${basedir}/src/Resources/ResourceTypeDefinition.xml"
	 * @required
	 */
	private String xmlFile;

	/**
	 * Nexus server address
	 * 
	 * @parameter
	 * @required
	 */
	private String nexusBase;

	public void execute() throws MojoExecutionException, MojoFailureException {
		DocumentBuilder builder;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new File(xmlFile));
			Element rootElement = doc.getDocumentElement();
			// Runs before the pom update, so a version already present in Nexus stops the build
			// before pom.xml is modified.
			checkVersions(project.getGroupId(), project.getArtifactId(), rootElement.getAttribute("Version")); // check previously released versions

			DOMSource source;
			PrintStream ps;
			StreamResult result;
			Transformer transformer;
			TransformerFactory transformerFactory;
			// update pom, update version if necessary
			String definitionVersion = rootElement.getAttribute("Version") + "-SNAPSHOT";
			NodeList nlist;
			// Definition version "1.2.0" becomes "1.2.0-SNAPSHOT"; the pom is rewritten only when
			// that string differs from the current project version, so a matching build leaves the
			// file untouched.
			if (!definitionVersion.equals(project.getVersion())) {
				builder = factory.newDocumentBuilder();
				// The pom is re-read from disk rather than taken from the project model so the
				// file itself can be rewritten.
				doc = builder.parse(project.getBasedir() + "/pom.xml");
				Element pomRoot = doc.getDocumentElement();
				nlist = pomRoot.getChildNodes();
				// Only the project's own <version>, a direct child of <project>, is rewritten; the
				// versions of the parent and of dependencies lie deeper and are left as they are.
				for (int j = 0; j < nlist.getLength(); j++) {
					if (nlist.item(j).getNodeName().equals("version")) {
						nlist.item(j).getChildNodes().item(0).setNodeValue(definitionVersion);
					}
				}

				source = new DOMSource(doc);
				ps = new PrintStream(project.getBasedir() + "/pom.xml");
				result = new StreamResult(ps);
				transformerFactory = TransformerFactory.newInstance();
				transformer = transformerFactory.newTransformer();
				try {
					transformer.transform(source, result);
				} finally {
					ps.close();
				}

				System.out.println("Updated version in pom.xml to " + definitionVersion);
			}

			// get all deviceTypes, for each type get version and verify with the version in the deviceType xml
			NodeList deviceTypes = rootElement.getElementsByTagName("DeviceType");
			for (int i = 0; i < deviceTypes.getLength(); i ++) {
				Node childNode = deviceTypes.item(i);
				// A DeviceType lacking a Version or Name attribute makes getNamedItem return null
				// and stops the loop with an unchecked exception.
				String childVersion = childNode.getAttributes().getNamedItem("Version").getNodeValue();
				String childName = childNode.getAttributes().getNamedItem("Name").getNodeValue();
				builder = factory.newDocumentBuilder();
				// Each DeviceType's Name attribute selects its own file, e.g. Name "Pump" reads
				// src/Resources/DeviceTypes/PumpDeviceType.xml.
				doc = builder.parse(new File(project.getBasedir() + "/src/Resources/DeviceTypes/" + childName + "DeviceType.xml"));
				rootElement = doc.getDocumentElement();
				NodeList informationElements = rootElement.getElementsByTagName("Information");
				// Every <Version> child of the first <Information> element is compared, and the
				// first mismatch fails the build; a file without <Information> fails with an
				// unchecked exception that none of the catch blocks below handle.
				for (int k = 0; k < informationElements.item(0).getChildNodes().getLength(); k++) {
					if (informationElements.item(0).getChildNodes().item(k).getNodeName().equals("Version")) {
						if (!informationElements.item(0).getChildNodes().item(k).getChildNodes().item(0).getNodeValue().equals(childVersion)) {
							// version not matching, throw failureException
							throw new MojoFailureException("Versions not matching in " + xmlFile + " and " + childName
									+ "DeviceType.xml\n" + "ResourceTypeDefinition.xml:" + childVersion + "\t" + childName
									+ "DeviceType.xml:" + informationElements.item(0).getChildNodes().item(k).getChildNodes().item(0).getNodeValue());
						}
					}
				}
			}
		} catch (ParserConfigurationException e) {
			// Every parse, I/O and transform problem is reported as a build failure rather than an
			// execution error.
			throw new MojoFailureException("ParserConfiguration error in verifying versions: " + e.getMessage());
		} catch (SAXException e) {
			throw new MojoFailureException("SAXException in verifying versions: " + e.getMessage());
		} catch (IOException e) {
			throw new MojoFailureException("IOError in verifying versions: " + e.getMessage());
		} catch (TransformerConfigurationException e1) {
			throw new MojoFailureException("Updating xml error in verifying versions: " + e1.getMessage());
		} catch (TransformerException e1) {
			throw new MojoFailureException("Updating xml error in verifying versions: " + e1.getMessage());
		}
	}

	/**
	 * Check Nexus if the given Maven Resource already exists.
	 * 
	 * @param group GroupId of the Maven Resource
	 * @param artifact ArtifactId of the Maven Resource
	 * @param version Version of the Maven Resource 
	 * @throws MojoFailureException
	 */
	private void checkVersions(String group, String artifact, String version) throws MojoFailureException {
		DocumentBuilder builder;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// the response comes from the network, so no external entities or DTDs are resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			builder = factory.newDocumentBuilder();
			// The query combines groupId, artifactId and the definition version without the
			// -SNAPSHOT suffix, so only a released version with exactly that number is matched.
			Document doc = builder.parse(nexusBase + "/service/local/data_index?" + "g=" + group + "&a=" +
					artifact + "&v=" + version);
			Element rootElement = doc.getDocumentElement();
			NodeList results = rootElement.getElementsByTagName("totalCount");
			// Any totalCount other than "0" means the version already exists in Nexus, and the
			// build fails.
			if (!results.item(0).getChildNodes().item(0).getNodeValue().equals("0")) {
				throw new MojoFailureException("Version " + version +
						" is already released, please specify other version");
			}
		} catch (SAXException e) {
			throw new MojoFailureException("Exception in verifying versions: " + e.getMessage());
		} catch (IOException e) {
			throw new MojoFailureException("IOException in verifying versions: " + e.getMessage());
		} catch (ParserConfigurationException e) {
			throw new MojoFailureException("ParserConfiguration exception in verifying versions: " + e.getMessage());
		} catch (Exception e) {
			throw new MojoFailureException("Exception in verifying versions: " + e.getMessage());
		}
	}
}

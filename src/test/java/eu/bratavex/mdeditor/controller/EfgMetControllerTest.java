/*
 * Runs the editor end to end through a DispatcherServlet built from the webapp's Spring
 * configuration, with mock POSTs sharing one HTTP session that holds a logged-in user. Each test
 * works on fresh copies of two sample records and an empty sessions folder. Helpers post patch
 * batches, read the editor session back through the index page and read record files directly, so
 * tests can compare edits in the session with the store. restart swaps in a new servlet and HTTP
 * session for the same user.
 */
package eu.bratavex.mdeditor.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import eu.bratavex.mdeditor.record.PatchedRecord;
import eu.bratavex.mdeditor.sessions.Session;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.GrantedAuthorityImpl;
import org.springframework.security.context.SecurityContext;
import org.springframework.security.context.SecurityContextImpl;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;
import org.springframework.security.userdetails.User;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Drives the editor through the real Spring XML and DispatcherServlet, on copies of the sample
 * records and an empty sessions folder.
 */
public class EfgMetControllerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File records;
	private DispatcherServlet servlet;
	private MockHttpSession httpSession;
	/**
	 * request and response keep the last call, so tests read its attributes and its forward or
	 * redirect target after call returns.
	 */
	private MockHttpServletRequest request;
	private MockHttpServletResponse response;

	@Before
	public void start() throws Exception {
		records = tmp.newFolder("records");
		for (String id : new String[] { "av1", "nonav1" })
			Files.copy(Paths.get("stubs/records", id + ".xml"), new File(records, id + ".xml").toPath());
		// These are set before restart, so they are in place when the servlet is initialized.
		System.setProperty("mdeditor.records", records.getPath());
		System.setProperty("mdeditor.sessions", tmp.newFolder("sessions").getPath());
		restart();
	}

	/** A new servlet and a new login of the same user, as after a restart. */
	private void restart() throws Exception {
		servlet = new DispatcherServlet();
		// Named mdeditor, the servlet reads its context from WEB-INF/mdeditor-servlet.xml under
		// src/main/webapp, by Spring's default naming.
		servlet.init(new MockServletConfig(new MockServletContext("src/main/webapp", new FileSystemResourceLoader()), "mdeditor"));
		SecurityContextImpl context = new SecurityContextImpl();
		// The user is rebuilt on each restart with the same name and authority, so a restart looks
		// like a new login of the same person.
		User alice = new User("alice", "alice", true, true, true, true, new GrantedAuthority[] { new GrantedAuthorityImpl("ROLE_USER") });
		context.setAuthentication(new UsernamePasswordAuthenticationToken(alice, "alice", alice.getAuthorities()));
		httpSession = new MockHttpSession();
		// This is the attribute name Spring Security reads the context from, so every request
		// through this session is authenticated.
		httpSession.setAttribute("SPRING_SECURITY_CONTEXT", context);
	}

	private void call(final String uri, final String... params) throws Exception {
		request = new MockHttpServletRequest("POST", uri);
		request.setSession(httpSession);
		// params alternate names and values, so call(uri, "id", "av1") sends id=av1; an odd count
		// throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2)
			request.addParameter(params[i], params[i + 1]);
		response = new MockHttpServletResponse();
		servlet.service(request, response);
	}

	private String apply(final String type, final String id, final String... actions) throws Exception {
		StringBuilder json = new StringBuilder();
		// actions come in triples of operation, fieldType and value, so EDIT, gauge, 35mm becomes
		// one JSON object. Values are copied unescaped, so they must hold no quote or backslash.
		for (int i = 0; i < actions.length; i += 3)
			json.append(i == 0 ? "[" : ",").append("{\"operation\":\"").append(actions[i]).append("\",\"fieldType\":\"")
					.append(actions[i + 1]).append("\",\"value\":\"").append(actions[i + 2]).append("\"}");
		call("/efgmet/applyPatches" + type + ".do", "id", id, "patches", json.append("]").toString());
		// Success and failure both forward to this page, so the OK or FAIL outcome is read from
		// the response attribute.
		assertEquals("/WEB-INF/jsp/efg/ajaxResponse.jsp", response.getForwardedUrl());
		return (String) request.getAttribute("response");
	}

	private Session session() throws Exception {
		// The index page exposes the current Session, so tests see the edits as the controller
		// holds them, not as stored.
		call("/efgmet/index.do");
		return (Session) request.getAttribute("session");
	}

	private String edited(final String id) throws Exception {
		return session().getPatched(id).getXml();
	}

	/**
	 * Reads the record file straight from the store, to check what commit wrote or what clear left
	 * alone.
	 */
	private String stored(final String id) throws Exception {
		return new String(Files.readAllBytes(new File(records, id + ".xml").toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void homeShowsSessionRepositoriesAndLightUI() throws Exception {
		call("/efgmet/index.do");
		assertEquals("/WEB-INF/jsp/efg/index.jsp", response.getForwardedUrl());
		Map<?, ?> repositories = (Map<?, ?>) request.getAttribute("repositories");
		assertEquals(2, repositories.size());
		assertEquals("Example Film Museum", repositories.get("filmmuseum"));
		assertEquals("http://localhost:8080/lightui/", request.getAttribute("lightuiURL"));
		assertTrue(((Session) request.getAttribute("session")).getRecords().isEmpty());
	}

	@Test
	public void editsOfEveryAvFieldGroupAddUp() throws Exception {
		assertEquals("OK", apply("AV", "av1",
				"EDIT", "isShownAt", "http://x/a",
				"EDIT", "title", "Train::-::translated::-::it",
				"EDIT", "keyword", "undef::-:: film ::-::undef::-::subject::-::en",
				"EDIT", "description", "A train::-::synopsis::-::en",
				"EDIT", "colour", "tinted::-::Colour",
				"EDIT", "sound", "none::-::No",
				"EDIT", "thumbnail", "http://x/t.jpg"));
		// The second batch must build on the first, since setPatches works on the record as it
		// already stands.
		assertEquals("OK", apply("AV", "av1",
				"EDIT", "rightsholderUrl", "New Holder::-::",
				"EDIT", "countryOfReference", "FR",
				"EDIT", "language", "fr::-::original"));
		String xml = edited("av1");
		assertTrue(xml.contains("<efg:item><efg:isShownAt>http://x/a</efg:isShownAt></efg:item>"));
		String title = "<efg:title lang=\"it\"><efg:text>Train</efg:text><efg:relation>translated</efg:relation></efg:title>";
		// split with limit -1 keeps trailing empty parts, so the part count minus one is the
		// number of occurrences: here exactly two.
		assertEquals(2, xml.split(title, -1).length - 1);
		assertTrue(xml.contains("<efg:keywords type=\"subject\" lang=\"en\"><efg:term>film</efg:term></efg:keywords>"));
		assertTrue(xml.contains("<efg:description type=\"synopsis\" lang=\"en\">A train</efg:description>"));
		assertTrue(xml.contains("<efg:format><efg:colour hasColor=\"Colour\">tinted</efg:colour><efg:sound hasSound=\"No\">none</efg:sound></efg:format>"));
		assertTrue(xml.contains("<efg:thumbnail>http://x/t.jpg</efg:thumbnail>"));
		assertTrue(xml.contains("<efg:rightsHolder URL=\"http://archive.example/\">New Holder</efg:rightsHolder>"));
		assertTrue(xml.contains("<efg:countryOfReference>FR</efg:countryOfReference></efg:avcreation>"));
		assertTrue(xml.contains("<efg:language usage=\"original\">fr</efg:language>"));
	}

	@Test
	public void deletesRemoveTheirAvFields() throws Exception {
		assertEquals("OK", apply("AV", "av1", "EDIT", "gauge", "35mm", "EDIT", "aggregator", "EFG"));
		// gauge and aggregator come from the batch before, so this deletes edits that are held
		// only in the session.
		assertEquals("OK", apply("AV", "av1",
				"DELETENODE", "gauge", "",
				"DELETENODE", "aggregator", "",
				"DELETENODE", "duration", "",
				"DELETENODE", "rightsholderUrl", "",
				"DELETENODE", "productionYear", ""));
		String xml = edited("av1");
		for (String name : new String[] { "gauge", "aggregator", "duration", "rightsHolder", "productionYear" })
			assertFalse(name, xml.contains("efg:" + name));
		assertTrue(xml.contains("<efg:format/>"));
	}

	@Test
	public void nonAvEditsGoUnderTheNonAvCreation() throws Exception {
		assertEquals("OK", apply("NONAV", "nonav1",
				"EDIT", "isShownBy", "http://x/b",
				"DELETENODE", "isShownAt", "",
				"EDIT", "title", "Poster::-::original::-::en",
				"EDIT", "rightsholderUrl", "undef::-::http://h",
				"EDIT", "provenance", "Archive",
				"EDIT", "countryOfReference", "FR"));
		String xml = edited("nonav1");
		assertTrue(xml.contains("<efg:item><efg:isShownBy>http://x/b</efg:isShownBy></efg:item>"));
		assertEquals(2, xml.split("<efg:text>Poster</efg:text>", -1).length - 1);
		// undef in the name part leaves no holder text, only the URL attribute.
		assertTrue(xml.contains("<efg:rightsHolder URL=\"http://h\"/>"));
		assertTrue(xml.contains("<efg:provenance>Archive</efg:provenance></efg:nonAVManifestation>"));
		assertTrue(xml.contains("<efg:countryOfReference>FR</efg:countryOfReference></efg:nonavcreation>"));
	}

	@Test
	public void malformedActionsFailAndStoreNothing() throws Exception {
		// colour lacks the second part after ::-::, so the whole batch fails, its valid gauge edit
		// included.
		assertEquals("FAIL", apply("AV", "av1", "EDIT", "gauge", "35mm", "EDIT", "colour", "tinted"));
		call("/efgmet/applyPatchesAV.do", "id", "av1", "patches", "not json");
		assertEquals("FAIL", request.getAttribute("response"));
		assertEquals("FAIL", apply("AV", "missing", "EDIT", "gauge", "35mm"));
		// After three failures the session is still empty, so a failed batch keeps none of its
		// patches.
		assertTrue(session().getRecords().isEmpty());
	}

	@Test
	public void commitWritesTheRecordStoreAndEmptiesTheSession() throws Exception {
		apply("AV", "av1", "EDIT", "gauge", "35mm");
		// commit writes the edited record to its file and redirects back to the index.
		call("/efgmet/index.do", "action", "commit");
		assertEquals("index.do", response.getRedirectedUrl());
		assertTrue(stored("av1").contains("<efg:gauge>35mm</efg:gauge>"));
		assertTrue(session().getRecords().isEmpty());
	}

	@Test
	public void clearDropsTheEditsAndLeavesTheRecordStore() throws Exception {
		String before = stored("av1");
		apply("AV", "av1", "EDIT", "gauge", "35mm");
		call("/efgmet/index.do", "action", "clear");
		assertEquals("index.do", response.getRedirectedUrl());
		// clear drops the edits without writing, so the file is byte for byte as before.
		assertEquals(before, stored("av1"));
		assertTrue(session().getRecords().isEmpty());
	}

	@Test
	public void logoutClearsTheAuthentication() throws Exception {
		call("/efgmet/index.do", "action", "logout");
		// logout keeps the context in the HTTP session but removes its authentication.
		assertEquals("http://login.portal.example/logout", response.getRedirectedUrl());
		assertNull(((SecurityContext) httpSession.getAttribute("SPRING_SECURITY_CONTEXT")).getAuthentication());
	}

	@Test
	public void theSameLoginGetsItsSessionBackAfterARestart() throws Exception {
		apply("AV", "av1", "EDIT", "gauge", "35mm");
		// Only the sessions folder connects the two logins; the new servlet and HTTP session carry
		// nothing over.
		restart();
		assertTrue(edited("av1").contains("<efg:gauge>35mm</efg:gauge>"));
	}

	@Test
	public void editPagesShowTheEditedRecordWithTheChoices() throws Exception {
		apply("AV", "av1", "EDIT", "gauge", "35mm");
		call("/efgmet/patchEdit.do", "id", "av1");
		assertEquals("/WEB-INF/jsp/efg/patchEdit.jsp", response.getForwardedUrl());
		assertTrue(((PatchedRecord) request.getAttribute("record")).getXml().contains("<efg:gauge>35mm</efg:gauge>"));
		assertEquals("[{\"name\":\"DE\",\"id\":\"DE\"},{\"name\":\"FR\",\"id\":\"FR\"},{\"name\":\"IT\",\"id\":\"IT\"},{\"name\":\"NL\",\"id\":\"NL\"}]",
				request.getAttribute("countries"));
		for (String vocabulary : new String[] { "sounds", "colours", "languages", "languageUsages", "titleTypes", "descriptionTypes", "keywordTypes" })
			assertNotEquals(vocabulary, "[]", request.getAttribute(vocabulary));
		assertTrue(((String) request.getAttribute("lsch")).contains("{\"id\":\"sh85091430\",\"name\":\"Newsreels\",\"lang\":\"en\"}"));
		call("/efgmet/patchEdit.do", "id", "nonav1");
		// A non-AV record gets its own page, and type is the creation element's local name taken
		// from PatchedRecord.
		assertEquals("/WEB-INF/jsp/efg/patchEditNonAv.jsp", response.getForwardedUrl());
		assertEquals("nonavcreation", request.getAttribute("type"));
	}

	@Test
	public void theScriptFollowsTheRecordType() throws Exception {
		// The script, like the edit page, follows the record type.
		call("/efgmet/javascript.js", "id", "av1");
		assertEquals("/WEB-INF/jsp/efg/javascript.jsp", response.getForwardedUrl());
		call("/efgmet/javascript.js", "id", "nonav1");
		assertEquals("/WEB-INF/jsp/efg/javascriptNonAV.jsp", response.getForwardedUrl());
	}
}

/*
 * Spring MVC controller for a metadata editing UI: each handler finds the logged-in user's editor
 * Session through the Spring Security context, then either changes that session or fills the model
 * for a view. patchEdit and getJavascript load the same record with vocabulary and LSCH lists as
 * JSON, and pick an AV or non-AV view by the record's type. The two applyPatches endpoints turn
 * JSON UIActions into Patch lists, store them on the record and save the session. index dispatches
 * list, commit, clear and logout.
 */
package eu.bratavex.mdeditor.controller;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.gson.Gson;

import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.mdeditor.record.Patch;
import eu.bratavex.mdeditor.record.PatchedRecord;
import eu.bratavex.mdeditor.record.RecordFactory;
import eu.bratavex.mdeditor.sessions.Session;
import eu.bratavex.mdeditor.sessions.SessionManager;
import eu.bratavex.mdeditor.util.MetadataEditorException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.context.SecurityContext;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class EfgMetController {

	@Resource
	private SessionManager sessionManager;

	@Resource
	private RecordFactory recordFactory;

	@Resource(name = "lightuiURL")
	private String lightuiURL;

	@Resource(name = "lookupLocator")
	private ServiceLocator<ISLookUpService> lookupLocator;

	private String countries = null;
	private String colours = null;
	private String sounds = null;
	private String languages = null;
	private String languageUsages = null;
	private String titleTypes = null;
	private String lsch = null;
	private String descriptionTypes = null;
	private String keywordTypes = null;

	private static final Log log = LogFactory.getLog(EfgMetController.class);

	/**
	 * Values of the optional action parameter of index; the request text must match a name
	 * exactly, since it is parsed with valueOf.
	 */
	private enum Operation {
		list, commit, clear, logout
	}

	/**
	 * Reads the security context Spring Security keeps in the HTTP session and loads the editor
	 * Session keyed by the principal's toString; without that attribute the call fails with a
	 * NullPointerException before sessionManager is reached.
	 */
	public Session getSession(final HttpSession httpSession) throws MetadataEditorException {
		SecurityContext context = (SecurityContext) httpSession.getAttribute("SPRING_SECURITY_CONTEXT");
		String user = context.getAuthentication().getPrincipal().toString();
		return sessionManager.load(user);
	}

	/**
	 * Spring adds this to the model of every request this controller handles, so each view can
	 * read lightuiURL.
	 */
	@ModelAttribute("lightuiURL")
	public String getLightuiURL() {
		return lightuiURL;
	}

	/**
	 * Builds a JSON array from the LSCH.csv classpath resource, one object per line, passing the
	 * ';'-separated columns to LSCH as second, first, third. An IOException returns null, but a
	 * line with fewer than three fields throws ArrayIndexOutOfBoundsException, which is not
	 * caught.
	 */
	private String getLSCHToJSON() {
		try (BufferedReader br = new BufferedReader(new InputStreamReader(this.getClass().getResourceAsStream("/eu/bratavex/mdeditor/LSCH.csv")))) {
			String s = br.readLine();
			List<LSCH> out = new ArrayList<LSCH>();

			while (s != null) {
				String[] lsch = s.split(";");

				out.add(new LSCH(lsch[1], lsch[0], lsch[2]));
				s = br.readLine();
			}
			return new Gson().toJson(out);
		} catch (IOException e) {
			return null;
		}

	}

	/**
	 * Returns json as is when it is not null; otherwise asks the lookup service for the encoding
	 * of every TERM in the named vocabulary, sorts the terms and maps each to an object whose id
	 * and name are both the term, so ["FR","DE"] becomes
	 * [{"id":"DE","name":"DE"},{"id":"FR","name":"FR"}].
	 */
	private String getVocabularyJSON(String json, String vocabulary) {
		if (json == null) {
			try {
				List<String> result = lookupLocator.getService().quickSearchProfile("//*[./VOCABULARY_NAME = '" + vocabulary + "']//TERM/@encoding/string()");
				Collections.sort(result);
				List<Map<String, String>> list = Lists.transform(result, new Function<String, Map<String, String>>() {

					@Override
					public Map<String, String> apply(final String input) {
						Map<String, String> map = new HashMap<>();
						map.put("id", input);
						map.put("name", input);
						return map;
					}
				});
				json = new Gson().toJson(list);
			} catch (Exception e) {
				log.error("Error obtaining countries");
			}
		}

		// A lookup failure leaves json null, so the view still receives "[]".
		return json != null && !json.isEmpty() ? json : "[]";
	}

	@RequestMapping("/efgmet/index.do")
	public String index(final ModelMap map,
			final HttpSession httpSession,
			@RequestParam(value = "action", required = false) final String operationString) throws MetadataEditorException {
		// A missing action means list; an unknown one makes valueOf throw
		// IllegalArgumentException.
		Operation operation = (operationString == null) ? Operation.list : Operation.valueOf(operationString);

		Session session = getSession(httpSession);

		switch (operation) {
		case logout:

			SecurityContext context = (SecurityContext) httpSession.getAttribute("SPRING_SECURITY_CONTEXT");
			context.setAuthentication(null);
			// The model is emptied before each redirect so its entries are not carried onto the
			// redirect URL.
			map.clear();
			return "redirect:http://login.portal.example/logout";

		case commit:

			// commit and clear redirect back to index.do, so reloading the page does not repeat
			// the action.
			session.commit();
			map.clear();
			return "redirect:index.do";

		case clear:

			session.clear();
			map.clear();
			return "redirect:index.do";

		default:

			map.addAttribute("repositories", getRepositories());
			map.addAttribute("session", session);
			return "efg/index";
		}
	}

	private Map<String, String> getRepositories() {
		String xquery = "for $x in collection('/db/DRIVER/RepositoryServiceResources/RepositoryServiceResourceType')"
				+"return concat($x//RESOURCE_IDENTIFIER/@value,\'@@@\',$x//ENGLISH_NAME)";

		Map<String, String> map = new HashMap<>();
		try {
			for (String s : lookupLocator.getService().quickSearchProfile(xquery)) {
				String[] arr = s.split("@@@");
				map.put(arr[0], arr[1]);
			}
		} catch (Exception e) {
			log.error("Error executing xquery: " + xquery);
		}
		return map;
	}

	@RequestMapping("/efgmet/patchEdit.do")
	public String patchEdit(
			final ModelMap map,
			final HttpSession httpSession,
			@RequestParam(value = "id", required = true) final String id) throws MetadataEditorException {
		Session session = getSession(httpSession);

		// A record already edited in this session is taken from the session rather than rebuilt by
		// RecordFactory.
		PatchedRecord record = session.hasPatched(id) ? session.getPatched(id) : recordFactory.obtainRecordForPatchEdit(id);

		map.addAttribute("record", record);
		map.addAttribute("id", id);
		map.addAttribute("type", record.getType());
		map.addAttribute("session", session);
		map.addAttribute("countries", getVocabularyJSON(countries, "Iso3166-1CountryCS"));
		map.addAttribute("sounds", getVocabularyJSON(sounds, "Sound"));
		map.addAttribute("colours", getVocabularyJSON(colours, "Colour"));
		map.addAttribute("languages", getVocabularyJSON(languages, "Names of Languages"));
		map.addAttribute("languageUsages", getVocabularyJSON(languageUsages, "LanguageUsage"));
		map.addAttribute("titleTypes", getVocabularyJSON(titleTypes, "AVTitleType"));
		map.addAttribute("descriptionTypes", getVocabularyJSON(descriptionTypes, "DescriptionType"));
		map.addAttribute("keywordTypes", getVocabularyJSON(keywordTypes, "KeywordType"));
		map.addAttribute("lsch", getLSCHToJSON());

		// Only the exact type "nonavcreation" selects the non-AV view; any other type, null
		// included, gets the AV view.
		if ("nonavcreation".equals(record.getType()))

			return "efg/patchEditNonAv";

		else

			return "efg/patchEdit";
	}

	/**
	 * Renders a script from a view template with the same model as patchEdit, so the script can
	 * embed the record and vocabulary lists.
	 */
	@RequestMapping("/efgmet/javascript.js")
	public String getJavascript(
			final ModelMap map,
			final HttpSession httpSession,
			@RequestParam(value = "id", required = true) final String id) throws MetadataEditorException {
		Session session = getSession(httpSession);

		PatchedRecord record = session.hasPatched(id) ? session.getPatched(id) : recordFactory.obtainRecordForPatchEdit(id);

		map.addAttribute("record", record);
		map.addAttribute("id", id);
		map.addAttribute("type", record.getType());
		map.addAttribute("session", session);
		map.addAttribute("countries", getVocabularyJSON(countries, "Iso3166-1CountryCS"));
		map.addAttribute("sounds", getVocabularyJSON(sounds, "Sound"));
		map.addAttribute("colours", getVocabularyJSON(colours, "Colour"));
		map.addAttribute("languages", getVocabularyJSON(languages, "Names of Languages"));
		map.addAttribute("languageUsages", getVocabularyJSON(languageUsages, "LanguageUsage"));
		map.addAttribute("titleTypes", getVocabularyJSON(titleTypes, "AVTitleType"));
		map.addAttribute("descriptionTypes", getVocabularyJSON(descriptionTypes, "DescriptionType"));
		map.addAttribute("keywordTypes", getVocabularyJSON(keywordTypes, "KeywordType"));
		map.addAttribute("lsch", getLSCHToJSON());

		if ("nonavcreation".equals(record.getType()))

			return "efg/javascriptNonAV";

		else

			return "efg/javascript";
	}

	@RequestMapping("/efgmet/applyPatchesAV.do")
	public String applyPatchesAV(
			final ModelMap map,
			final HttpSession httpSession,
			@RequestParam(value = "id", required = true) final String id,
			@RequestParam(value = "patches", required = true) final String jsonPatches) {
		log.info("Chiamata applyPatches id:" + id + " patches " + jsonPatches);

		// The only difference from applyPatchesNONAV is the entity type, which decides whether
		// patches target avcreation/avManifestation or nonavcreation/nonAVManifestation elements.
		generateActions(map, httpSession, id, jsonPatches, UIAction.EntityTypes.avcreation);

		// The view renders the "response" attribute set by generateActions, OK or FAIL.
		return "efg/ajaxResponse";
	}

	@RequestMapping("/efgmet/applyPatchesNONAV.do")
	public String applyPatchesNONAV(
			final ModelMap map,
			final HttpSession httpSession,
			@RequestParam(value = "id", required = true) final String id,
			@RequestParam(value = "patches", required = true) final String jsonPatches) {
		log.info("Chiamata applyPatches id:" + id + " patches " + jsonPatches);

		generateActions(map, httpSession, id, jsonPatches, UIAction.EntityTypes.nonavcreation);

		return "efg/ajaxResponse";
	}

	/**
	 * Takes a json array of json UIActions, converts them into patches and saves them into the session
	 */
	private void generateActions(
			final ModelMap map,
			final HttpSession httpSession,
			final String id,
			final String jsonPatches,
			UIAction.EntityTypes entityType) {
		try {
			Session session = getSession(httpSession);

			PatchedRecord record = session.hasPatched(id) ? session.getPatched(id) : recordFactory
					.obtainRecordForPatchEdit(id);

			List<Patch> patches = new ArrayList<Patch>();

			// Gson fills each UIAction by field name; an empty patches string yields a null array,
			// and the resulting exception is reported as FAIL.
			UIAction[] arrayAction = new Gson().fromJson(jsonPatches, UIAction[].class);

			for (int i = 0; i < arrayAction.length; i++) {

				// Has to be set before asPatches, because most of its builders switch on
				// entityType.
				arrayAction[i].setEntityType(entityType);

				patches.addAll(arrayAction[i].asPatches());

			}

			// The record receives the list built from this request, grouped per action in the
			// order the actions arrived.
			record.setPatches(patches);

			session.addPatchedRecord(record);

			session.save();

			map.addAttribute("response", "OK");
		} catch (Exception e) {
			// Any failure, from session lookup to save, is logged and answered with FAIL instead
			// of an error page.
			log.warn(e);
			map.addAttribute("response", "FAIL");
		}
	}

}

/*
 * Models one edit made in the editor UI, read from JSON, and turns it into Patch objects that
 * select XML elements by local-name XPath and state what to do there. asPatches picks a builder by
 * fieldType: title, description, keyword and language always add a new dom4j subtree in the efg
 * namespace, while the other fields use operation to emit verify patches followed by an EDIT, or a
 * DELETENODE. Composite values pack several parts into value, separated by "::-::". entityType
 * must be set before asPatches, since most builders switch on it.
 */
package eu.bratavex.mdeditor.controller;

import eu.bratavex.mdeditor.record.Operation;
import eu.bratavex.mdeditor.record.Patch;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class UIAction implements Serializable {

	private static final long serialVersionUID = -5689869014308142684L;

	/**
	 * Namespace of the elements built for ADDSUBTREE patches; asXML writes its xmlns:efg
	 * declaration on the root element.
	 */
	private static final Namespace EFG_NS = new Namespace("efg", "http://www.europeanfilmgateway.eu/efg");

	// FieldTypes defines which XML element the action refers to
	public static enum FieldTypes {
		/**
		 * Constant names are put verbatim into local-name() selectors, so they must equal the
		 * record's element names.
		 */
		isShownAt, isShownBy, aggregator, thumbnail, title, rightsStatus, rightsholderUrl, keyword, description, duration, provenance, language, colour, sound, gauge, countryOfReference, productionYear
	};

	// it indicates which type of record has to be modified
	// it can be avcreation or nonavcreation
	public static enum EntityTypes {

		avcreation, nonavcreation
	}

	/**
	 * Read only by the non-subtree builders, which handle just EDIT and DELETENODE; any other
	 * operation yields no patches there.
	 */
	private Operation operation;
	private FieldTypes fieldType;
	private String value;

	/**
	 * Left null by both constructors; builders that switch on it throw NullPointerException until
	 * it is set.
	 */
	private EntityTypes entityType;

	/**
	 * No-argument constructor used when Gson creates instances.
	 */
	public UIAction() {

	}

	public UIAction(final Operation operation, final FieldTypes elementType, final String value) {
		super();

		this.operation = operation;
		this.fieldType = elementType;
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(final String value) {
		this.value = value;
	}

	public Operation getOperation() {
		return operation;
	}

	public void setOperation(final Operation operation) {
		this.operation = operation;
	}

	public FieldTypes getFieldType() {
		return fieldType;
	}

	public void setFieldType(final FieldTypes fieldType) {
		this.fieldType = fieldType;
	}

	public EntityTypes getEntityType() {
		return entityType;
	}

	public void setEntityType(final EntityTypes entityType) {
		this.entityType = entityType;
	}

	/**
	 * Every FieldTypes constant has a case, so a constant added without one would return an empty
	 * list; a null fieldType throws NullPointerException.
	 */
	public List<Patch> asPatches() {
		List<Patch> out = new ArrayList<Patch>();

		switch (fieldType) {
		case title:
			processTitle(out);
			break;
		case description:
			processDescription(out);
			break;
		case keyword:
			processKeyword(out);
			break;
		case isShownAt:
		case isShownBy:
		case aggregator:
			processItemField(out);
			break;
		case colour:
		case sound:
		case gauge:
			processFormatField(out);
			break;
		case thumbnail:
		case rightsStatus:
		case duration:
		case provenance:
			processManifestationField(out);
			break;
		case rightsholderUrl:
			processManifestationAttribute("rightsHolder", "URL", out);
			break;
		case countryOfReference:
		case productionYear:
			processField(out);
			break;		
		case language:
			processLanguage(out);
			break;
		}

		return out;
	}

	/**
	 * value is "text::-::usage"; "it::-::original" adds an efg:language element with text it and
	 * usage="original" to the manifestation. Both parts must be non-empty, because split drops
	 * trailing empty strings and arr[1] would not exist.
	 */
	private void processLanguage(final List<Patch> out) {

		String[] arr = value.split("::-::");

		Element lang = DocumentHelper.createElement(new QName("language", EFG_NS));
		lang.setText(arr[0]);
		lang.addAttribute("usage", arr[1]);

		switch (entityType) {
		case avcreation:

			out.add(new Patch("//*[local-name()='avManifestation']", Operation.ADDSUBTREE, lang.asXML()));

			break;
		case nonavcreation:

			out.add(new Patch("//*[local-name()='nonAVManifestation']", Operation.ADDSUBTREE, lang.asXML()));

			break;
		}

	}

	/**
	 * value is "text::-::relation::-::lang"; the same title XML is added twice, under the creation
	 * element and under the manifestation.
	 */
	private void processTitle(final List<Patch> out) {
		String[] arr = value.split("::-::");

		Element title = DocumentHelper.createElement(new QName("title", EFG_NS));
		title.addElement(new QName("text", EFG_NS)).setText(arr[0]);
		title.addElement(new QName("relation", EFG_NS)).setText(arr[1]);
		title.addAttribute("lang", arr[2]);

		switch (entityType) {
		case avcreation:

			out.add(new Patch("//*[local-name()='avcreation']", Operation.ADDSUBTREE, title.asXML()));
			out.add(new Patch("//*[local-name()='avManifestation']", Operation.ADDSUBTREE, title.asXML()));
			break;
		case nonavcreation:

			out.add(new Patch("//*[local-name()='nonavcreation']", Operation.ADDSUBTREE, title.asXML()));
			out.add(new Patch("//*[local-name()='nonAVManifestation']", Operation.ADDSUBTREE, title.asXML()));
			break;

		}

	}

	private void processKeyword(final List<Patch> out) {
		// value layout: id::-::text::-::scheme::-::type::-::lang, "undef" marks a missing part
		String[] arr = value.split("::-::");

		// scheme, type and lang go on the keywords wrapper while id goes on the inner term;
		// "undef::-:: film ::-::undef::-::undef::-::en" gives keywords lang="en" around a term
		// with text "film" and no id.
		Element subject = DocumentHelper.createElement(new QName("keywords", EFG_NS));

		Element term = subject.addElement(new QName("term", EFG_NS));
		if (!arr[2].equals("undef"))
			subject.addAttribute("scheme", arr[2]);
		if (!arr[3].equals("undef"))
			subject.addAttribute("type", arr[3]);
		if (!arr[4].equals("undef"))
			subject.addAttribute("lang", arr[4]);
		if (!arr[0].equals("undef"))
			term.addAttribute("id", arr[0]);
		term.setText(arr[1].trim());

		// Keywords go under the creation element only, not the manifestation.
		switch (entityType) {
		case avcreation:

			out.add(new Patch("//*[local-name()='avcreation']", Operation.ADDSUBTREE, subject.asXML()));

			break;
		case nonavcreation:

			out.add(new Patch("//*[local-name()='nonavcreation']", Operation.ADDSUBTREE, subject.asXML()));

			break;
		}
	}

	/**
	 * For countryOfReference and productionYear: EDIT adds a VERIFYNODE on the creation element
	 * (entityType's name, such as avcreation) naming the field, then an EDIT setting that field to
	 * value; DELETENODE asks the creation element to delete the child of that name.
	 */
	private void processField(final List<Patch> out) {

		switch (operation) {

		case EDIT:

			out.add(new Patch("//*[local-name()='" + entityType.toString() + "']", Operation.VERIFYNODE, fieldType.toString()));
			out.add(new Patch("//*[local-name()='" + fieldType.toString() + "']", Operation.EDIT, value));
			break;

		case DELETENODE:

			out.add(new Patch("//*[local-name()='" + entityType.toString() + "']", Operation.DELETENODE, fieldType.toString()));
			break;
		}

	}

	/**
	 * value is "text::-::type::-::lang"; the description goes under the creation element only.
	 */
	private void processDescription(final List<Patch> out) {
		String[] arr = value.split("::-::");

		Element descr = DocumentHelper.createElement(new QName("description", EFG_NS));
		descr.addAttribute("type", arr[1]).addAttribute("lang", arr[2]).setText(arr[0]);

		switch (entityType) {
		case avcreation:

			out.add(new Patch("//*[local-name()='avcreation']", Operation.ADDSUBTREE, descr.asXML()));

			break;
		case nonavcreation:

			out.add(new Patch("//*[local-name()='nonavcreation']", Operation.ADDSUBTREE, descr.asXML()));

			break;

		}
	}

	/**
	 * EDIT works through three levels: isShownAt on avcreation yields VERIFYNODE item on
	 * avManifestation, VERIFYNODE isShownAt on item, then EDIT isShownAt to value. DELETENODE
	 * ignores entityType and selects item elements wherever they are.
	 */
	private void processItemField(final List<Patch> out) {
		switch (operation) {

		case EDIT:
			switch (entityType) {
			case avcreation:

				out.add(new Patch("//*[local-name()='avManifestation']", Operation.VERIFYNODE, "item"));

				break;
			case nonavcreation:

				out.add(new Patch("//*[local-name()='nonAVManifestation']", Operation.VERIFYNODE, "item"));

				break;
			}

			out.add(new Patch("//*[local-name()='item']", Operation.VERIFYNODE, fieldType.toString()));
			out.add(new Patch("//*[local-name()='" + fieldType.toString() + "']", Operation.EDIT, value));

			break;

		case DELETENODE:

			out.add(new Patch("//*[local-name()='item']", Operation.DELETENODE, fieldType.toString()));

			break;
		}

	}

	private void processFormatField(final List<Patch> out) {
		switch (operation) {

		case EDIT:
			switch (entityType) {
			case avcreation:

				out.add(new Patch("//*[local-name()='avManifestation']", Operation.VERIFYNODE, "format"));

				break;
			case nonavcreation:

				out.add(new Patch("//*[local-name()='nonAVManifestation']", Operation.VERIFYNODE, "format"));

				break;
			}

			out.add(new Patch("//*[local-name()='format']", Operation.VERIFYNODE, fieldType.toString()));
			// colour and sound carry "label::-::flag": the label becomes the element text, and the
			// flag goes into hasColor or hasSound after a VERIFYATTRIBUTE for it; gauge takes
			// value whole.
			if (fieldType == FieldTypes.colour) {
				String[] arr = value.split("::-::");
				out.add(new Patch("//*[local-name()='" + fieldType.toString() + "']", Operation.EDIT, arr[0]));
				out.add(new Patch("//*[local-name()='" + fieldType.toString() + "']", Operation.VERIFYATTRIBUTE, "hasColor"));
				out.add(new Patch("//*[local-name()='" + fieldType.toString() + "']/@hasColor", Operation.EDIT, arr[1]));

			}
			else if (fieldType == FieldTypes.sound) {
				String[] arr = value.split("::-::");
				out.add(new Patch("//*[local-name()='" + fieldType.toString() + "']", Operation.EDIT, arr[0]));
				out.add(new Patch("//*[local-name()='" + fieldType.toString() + "']", Operation.VERIFYATTRIBUTE, "hasSound"));
				out.add(new Patch("//*[local-name()='" + fieldType.toString() + "']/@hasSound", Operation.EDIT, arr[1]));
			}

			else {
				out.add(new Patch("//*[local-name()='" + fieldType.toString() + "']", Operation.EDIT, value));
			}

			break;

		case DELETENODE:

			out.add(new Patch("//*[local-name()='format']", Operation.DELETENODE, fieldType.toString()));

			break;
		}

	}

	/**
	 * Same verify-then-edit pattern, with the field directly under the manifestation; unlike item
	 * and format fields, DELETENODE here also depends on entityType.
	 */
	private void processManifestationField(final List<Patch> out) {
		switch (operation) {

		case EDIT:
			switch (entityType) {
			case avcreation:

				out.add(new Patch("//*[local-name()='avManifestation']", Operation.VERIFYNODE, fieldType.toString()));

				break;
			case nonavcreation:

				out.add(new Patch("//*[local-name()='nonAVManifestation']", Operation.VERIFYNODE, fieldType.toString()));

				break;
			}

			out.add(new Patch("//*[local-name()='" + fieldType.toString() + "']", Operation.EDIT, value));

			break;

		case DELETENODE:

			switch (entityType) {
			case avcreation:

				out.add(new Patch("//*[local-name()='avManifestation']", Operation.DELETENODE, fieldType.toString()));

				break;
			case nonavcreation:

				out.add(new Patch("//*[local-name()='nonAVManifestation']", Operation.DELETENODE, fieldType.toString()));

				break;
			}

			break;
		}

	}

	/**
	 * For rightsholderUrl the value is "name::-::url". A part that is empty or "undef" is skipped,
	 * so "undef::-::u" only sets the URL attribute and "n::-::" only the name.
	 */
	private void processManifestationAttribute(final String nodeName, final String attributeName, final List<Patch> out) {

		// EDIT first checks that the manifestation has the node and that the node has the
		// attribute, then adds the edits.
		switch (operation) {

		case EDIT:
			switch (entityType) {
			case avcreation:

				out.add(new Patch("//*[local-name()='avManifestation']", Operation.VERIFYNODE, nodeName));

				break;
			case nonavcreation:

				out.add(new Patch("//*[local-name()='nonAVManifestation']", Operation.VERIFYNODE, nodeName));

				break;
			}

			out.add(new Patch("//*[local-name()='" + nodeName + "']", Operation.VERIFYATTRIBUTE, attributeName));

			if (fieldType == FieldTypes.rightsholderUrl) {
				// The -1 limit keeps trailing empty parts, so "n::-::" splits into ["n",""] and
				// the empty URL is skipped; value still needs the separator, or arr[1] does not
				// exist.
				String[] arr = value.split("::-::", -1);
				if (arr[0] != null && arr[0].length() > 0 && !"undef".equals(arr[0]))
					out.add(new Patch("//*[local-name()='" + nodeName + "']", Operation.EDIT, arr[0]));
				if (arr[1] != null && arr[1].length() > 0 && !"undef".equals(arr[1]))
					out.add(new Patch("//*[local-name()='" + nodeName + "']/@" + attributeName, Operation.EDIT, arr[1]));

			}

			else
				out.add(new Patch("//*[local-name()='" + nodeName + "']/@" + attributeName, Operation.EDIT, value));

			break;

		// DELETENODE removes the whole node, name and URL attribute together.
		case DELETENODE:
			switch (entityType) {
			case avcreation:

				out.add(new Patch("//*[local-name()='avManifestation']", Operation.DELETENODE, nodeName));

				break;

			case nonavcreation:

				out.add(new Patch("//*[local-name()='nonAVManifestation']", Operation.DELETENODE, nodeName));

				break;
			}
			break;
		}
	}

}

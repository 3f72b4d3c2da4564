/*
 * Applies one edit to a dom4j document: apply evaluates xpath and runs the operation on each
 * selected node, with value serving as child name, attribute name, new text or an XML fragment.
 * All operations but EDIT cast the node to Element.
 */
package eu.bratavex.mdeditor.record;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;

/**
 * One edit of a record: the operation, applied with value to each node that xpath selects.
 */
public class Patch {

	private final String xpath;
	private final Operation operation;
	private final String value;

	public Patch(final String xpath, final Operation operation, final String value) {
		this.xpath = xpath;
		this.operation = operation;
		this.value = value;
	}

	public void apply(final Document document) throws DocumentException {
		for (Node node : document.selectNodes(xpath)) {
			switch (operation) {
			case VERIFYNODE:
				Element parent = (Element) node;
				// Adding only when absent lets the patch run again without making duplicate
				// children.
				if (parent.element(value) == null)
					parent.addElement(new QName(value, parent.getNamespace()));
				break;
			case VERIFYATTRIBUTE:
				if (((Element) node).attribute(value) == null)
					((Element) node).addAttribute(value, "");
				break;
			case EDIT:
				// an attribute's text is its value
				node.setText(value);
				break;
			case DELETENODE:
				for (Element child : ((Element) node).elements(value))
					((Element) node).remove(child);
				break;
			case ADDSUBTREE:
				((Element) node).add(DocumentHelper.parseText(value).getRootElement().createCopy());
				break;
			}
		}
	}
}

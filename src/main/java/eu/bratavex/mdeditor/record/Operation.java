package eu.bratavex.mdeditor.record;

/**
 * What a Patch does to each node that its xpath selects.
 */
public enum Operation {
	// ensure a child element named value, in the parent's namespace
	VERIFYNODE,
	// ensure an attribute named value, empty when missing
	VERIFYATTRIBUTE,
	// set the element text or the attribute value to value
	EDIT,
	// remove the child elements named value
	DELETENODE,
	// parse value as XML and append it as a child
	ADDSUBTREE
}

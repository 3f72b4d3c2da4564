/*
 * Stand-in for the information service's lookup, which can't be had here: it evaluates the
 * XQuery it is given with Saxon-HE over a folder of profile XML files. The context item is one
 * document holding every profile, and collection('/db/DRIVER/A/B') is the sub-folder A/B.
 */
package eu.bratavex.enabling.is.lookup.rmi;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.URIQueryParameters;
import net.sf.saxon.lib.CollectionFinder;
import net.sf.saxon.lib.ResourceCollection;
import net.sf.saxon.resource.DirectoryCollection;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.trans.XPathException;

public class ISLookUpService {

	private final Processor processor = new Processor(false);

	public ISLookUpService(final String folder) {
		final Configuration config = processor.getUnderlyingConfiguration();
		config.setCollectionFinder(new CollectionFinder() {

			@Override
			public ResourceCollection findCollection(final XPathContext context, final String uri) throws XPathException {
				File dir = new File(folder, URI.create(uri).getPath().replaceFirst("^/db/DRIVER", ""));
				return new DirectoryCollection(config, uri, dir, new URIQueryParameters("recurse=yes;select=*.xml", config));
			}
		});
	}

	public List<String> quickSearchProfile(final String xquery) throws SaxonApiException {
		XQueryCompiler compiler = processor.newXQueryCompiler();
		compiler.setBaseURI(URI.create("file:///"));
		XQueryEvaluator evaluator = compiler.compile(xquery).load();
		evaluator.setContextItem(compiler.compile("document{ collection('/db/DRIVER') }").load().evaluateSingle());
		List<String> out = new ArrayList<String>();
		for (XdmItem item : evaluator)
			out.add(item.getStringValue());
		return out;
	}
}

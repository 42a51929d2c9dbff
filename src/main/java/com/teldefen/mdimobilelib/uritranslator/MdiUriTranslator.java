/*
 * Rewrites a URI using an XML config made of item elements, each with an "in" regex and an "out"
 * element whose text is the destination and whose "target" attribute asks for external opening.
 * translateUri walks the items in document order and returns the first match. With no config, or
 * no match, the URI comes back unchanged and not external. configure, or the two-argument
 * constructor, must supply the XML before any rewriting happens.
 */
package com.teldefen.mdimobilelib.uritranslator;

import android.content.Context;

import com.androidquery.util.XmlDom;

import java.util.List;

public class MdiUriTranslator
{
	private XmlDom _paramsXml;
	private Context context;
	public boolean launchingExternalApp;

	public MdiUriTranslator() { }
	public MdiUriTranslator(XmlDom paramsXml, Context ctxt)
	{
		context = ctxt;
		configure(paramsXml);
	}
	
	public void setContext(Context ctext)
	{
		context = ctext;
	}
	
	public Context getContext()
	{
		return context;
	}
	public void configure(XmlDom paramsXml)
	{
		_paramsXml = paramsXml;
	}

	public MdiUriTranslatorResult translateUri(String uri)
	{
		if (_paramsXml != null)
		{
			List<XmlDom> items = _paramsXml.tags("item");
			for (XmlDom item : items)
			{	
				XmlDom out = item.child("out");
				String destUri = out.text();
				// An empty or missing out text keeps the original URI, so such an item only
				// decides external opening.
				if (destUri == null || destUri.equals("")) destUri = uri;
				String target = out.attr("target");
				String regex = item.child("in").text();
				
				// String.matches needs the whole URI to fit the regex. Any URI containing "google"
				// takes the first item, whatever that item's regex says.
				if (uri.matches(regex) || uri.contains("google"))
				{			
					// Flag store links that point at the companion apps
					if (uri.contains("google") && (uri.contains("NYLotteryApp") || uri.contains("com.nyl.D3")))
						launchingExternalApp = true;

					// Any non-empty target value, whatever its text, means the URI opens
					// externally.
					boolean shouldOpenExternally = target != null && !target.equals("");		
					return new MdiUriTranslatorResult(destUri, shouldOpenExternally);
				}
			}
		}
		
		return new MdiUriTranslatorResult(uri, false);
	}
}

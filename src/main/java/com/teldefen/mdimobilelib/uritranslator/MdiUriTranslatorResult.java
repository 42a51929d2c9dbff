/*
 * Holds the result of one translation: the URI to load and whether to open it outside the app.
 */
package com.teldefen.mdimobilelib.uritranslator;

public class MdiUriTranslatorResult
{
	public String translatedUri;
	public boolean shouldOpenExternally;
	
	public MdiUriTranslatorResult(String uri, boolean shouldOpenExternally)
	{
		translatedUri = uri;
		this.shouldOpenExternally = shouldOpenExternally;
	}
}

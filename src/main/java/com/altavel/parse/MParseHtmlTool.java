/*
 * Parses an HTML string into a jsoup Document while holding a class-wide lock.
 */
package com.altavel.parse;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class MParseHtmlTool {
	
	public synchronized static void ParseHtml(String doc){
		Document document = Jsoup.parse(doc);
	}

}

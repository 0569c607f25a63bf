/*
 * Keeps welcome file names in the order added, so getWelcomeFiles walks them in that same order;
 * duplicates are kept.
 */
package jrun.servlet.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The welcome-file-list element of web.xml.
 */
public class WelcomeFileListMetaData {

	private List welcomeFiles = new ArrayList();

	public void addWelcomeFile(String welcomeFile) {
		welcomeFiles.add(welcomeFile);
	}

	public Iterator getWelcomeFiles() {
		return welcomeFiles.iterator();
	}
}

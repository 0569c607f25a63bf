/*
 * Pairs a file extension with the MIME type it maps to; both are strings stored exactly as given
 * and are null until set.
 */
package jrun.servlet.metadata;

/**
 * A mime-mapping element of web.xml.
 */
public class MimeMappingMetaData {

	private String extension;
	private String mimeType;

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
}

package com.torrazo.entityinterfaces.elementclassext;

import java.util.List;

/** An element class that links to its documentation. */
public interface IElementClassDocumentationInfo {

	/** One documentation link. */
	public interface IDocumentUrl {
		public enum EDocType {
			DATASHEET,
			OTHER,
		}

		String getTitle();

		String getUrl();
	}

	List<IDocumentUrl> getDocumentUrls();
}

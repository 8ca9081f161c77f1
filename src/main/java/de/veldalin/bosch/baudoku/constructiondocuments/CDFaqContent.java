package de.veldalin.bosch.baudoku.constructiondocuments;

import de.veldalin.bosch.baudoku.view.FaqContent;

/**
 * Shows one answer of the construction documents help section.
 */
public class CDFaqContent extends FaqContent {

	static final String VIDEO_LINK = "http://m.toolbox.example/toolbox-video2/";

	@Override
	protected String getVideoLink() {
		return VIDEO_LINK;
	}
}

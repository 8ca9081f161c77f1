package de.veldalin.bosch.baudoku.constructiondocuments;

import de.veldalin.bosch.baudoku.R;
import de.veldalin.bosch.baudoku.view.FaqMenu;

/**
 * Help section of the construction documents: each item's tag is the index of its question and
 * answer below.
 */
public class CDFaqMenu extends FaqMenu {

	private static final int[] QUESTIONS = { R.string.faq_question_0, R.string.faq_question_1,
			R.string.faq_question_2, R.string.faq_question_3, R.string.faq_question_4,
			R.string.faq_question_5 };

	private static final int[] ANSWERS = { R.string.faq_answer_0, R.string.faq_answer_1,
			R.string.faq_answer_2, R.string.faq_answer_3, R.string.faq_answer_4,
			R.string.faq_answer_5 };

	@Override
	public int getLayoutId() {
		return R.layout.construction_documents_faq_menu;
	}

	@Override
	protected String getHtml(int itemId) {
		return getHead() + openBody() + makeTitle(getString(QUESTIONS[itemId]))
				+ parseAnswer(getString(ANSWERS[itemId])) + closeBody() + "</html>";
	}

	@Override
	protected Class<?> getFaqContetClass() {
		return CDFaqContent.class;
	}

	@Override
	protected String getVideoLink() {
		return CDFaqContent.VIDEO_LINK;
	}
}

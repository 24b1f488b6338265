/*
 * Shows the correction for one answered question: the question text or image, the right answer,
 * the user's answer colored by whether it matches, the question's comment, and a button that opens
 * the comment link. Only the question and answer ids travel in the arguments and the saved state.
 * onCreate, and onCreateView after recreation, rebuild both objects through their helpers and take
 * the right answer from the question. Colors, captions and typefaces come from
 * ConfigurationManager, LocalizationManager and TypefaceManager.
 */
package com.cylelix.quiz.core.correction;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.model.Answer;
import com.cylelix.quiz.core.data.model.Question;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.utils.TypefaceManager;

import java.util.HashMap;

/**
 * A simple {@link Fragment} subclass showing the correction of one question.
 */
public class CellFragmentQuestion extends Fragment {

	/**
	 * Bundle keys shared by the arguments written in newInstance and the state written in
	 * onSaveInstanceState.
	 */
	private static final String QUESTION_ID_KEY = "questionID";
	private static final String USER_ANSWER_ID_KEY = "userAnswerID";

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param question Question attached to the cell.
	 * @param userAnswer Answer given by the user.
	 * @return A new instance of fragment CellFragmentQuestion.
	 */
	public static CellFragmentQuestion newInstance(Question question, Answer userAnswer) {
		CellFragmentQuestion fragment = new CellFragmentQuestion();
		Bundle args = new Bundle();
		// Only ids are stored here; onCreate rebuilds the objects from them.
		args.putLong(QUESTION_ID_KEY, question.getId());
		args.putLong(USER_ANSWER_ID_KEY, userAnswer.getId());
		fragment.setArguments(args);
		return fragment;
	}

    /**
     * Filled in onCreate from the argument ids; correctAnswer is taken from the question, never
     * stored in a bundle.
     */
    private Question question = null;
    private Answer userAnswer = null;
    private Answer correctAnswer = null;

	public CellFragmentQuestion() {
		// Required empty public constructor
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The ids written here are read back in onCreateView when the fragment is recreated.
        outState.putLong(QUESTION_ID_KEY, question.getId());
        outState.putLong(USER_ANSWER_ID_KEY, userAnswer.getId());
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if(bundle != null) {
			question = Question.helper().buildObject(bundle.getLong(QUESTION_ID_KEY));
			userAnswer = Answer.helper().buildObject(bundle.getLong(USER_ANSWER_ID_KEY));
            correctAnswer = question.getRightAnswer();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.cell_fragment_correction, container, false);
		// After recreation, the saved ids replace the objects that onCreate loaded from the
		// arguments.
		if(savedInstanceState != null) {
			question = Question.helper().buildObject(savedInstanceState.getLong(QUESTION_ID_KEY));
			userAnswer = Answer.helper().buildObject(savedInstanceState.getLong(USER_ANSWER_ID_KEY));
            correctAnswer = question.getRightAnswer();
		}

		TextView questionTextView = (TextView) v.findViewById(R.id.cell_fragment_correction_question_textview);
        TextView rightAnswerTextView = (TextView) v.findViewById(R.id.cell_fragment_correction_rightanswer_textview);
		TextView commentTextView = (TextView) v.findViewById(R.id.cell_fragment_correction_comment_textview);
		TextView userAnswerTextView = (TextView) v.findViewById(R.id.cell_fragment_correction_useranswer_textview);
		ImageView questionImageView = (ImageView)v.findViewById(R.id.cell_fragment_correction_question_imageview);
        View commentLinkView =  v.findViewById(R.id.cell_fragment_correction_comment_link_view);

        questionTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.normal.text"));
        rightAnswerTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.rightAnswer.text"));
        commentTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.comment.text"));
        Button commentLinkButton = (Button) v.findViewById(R.id.cell_fragment_correction_comment_link_button);
        commentLinkButton.setText(LocalizationManager.sharedInstance().localizedString("CorrectionViewControllerCell.moreInfo.button"));
        commentLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the link with any app that handles ACTION_VIEW for that URI; a null or
                // empty link makes the click do nothing.
                if((question.getCommentLink() != null) && (question.getCommentLink().length()>0))
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(question.getCommentLink()));
                    startActivity(intent);
                }
            }
        });
        commentLinkButton.setTextColor(ConfigurationManager.sharedInstance().colorForKey("buttons.color.text"));

		// A question with no image shows its text; otherwise the image takes its place. INVISIBLE,
		// unlike GONE, keeps the hidden view's space in the layout.
		if ((question.getImage() == null) || (question.getImage().length()==0)) {
			questionTextView.setText(question.getQuestion());
			
			questionImageView.setVisibility(View.INVISIBLE);
			questionTextView.setVisibility(View.VISIBLE);
		}
		else {
			questionImageView.setImageDrawable(question.questionImage(getActivity()));
			questionImageView.setVisibility(View.VISIBLE);
			questionTextView.setVisibility(View.INVISIBLE);
		}

        rightAnswerTextView.setText(correctAnswer.getCaption());

		TypefaceManager.sharedInstance().configureViewTypeface(questionTextView, "FUTURA_STD");
        TypefaceManager.sharedInstance().configureViewTypeface(rightAnswerTextView, "FUTURA_STD");
		TypefaceManager.sharedInstance().configureViewTypeface(commentTextView, "FUTURA_STD");
		
		String commentString = question.getComment();

        HashMap<String, String> placeholders = new HashMap<>();

        // The user's answer caption replaces the USER_ANSWER placeholder in the localized caption
        // template.
        placeholders.put("USER_ANSWER", userAnswer.getCaption());
        String userAnswerString =  LocalizationManager.sharedInstance().localizedStringWithPlaceholders("CorrectionViewControllerCell.userAnswer.caption", placeholders);

		// Right and wrong are told apart by comparing answer ids, which picks the text color.
		if(userAnswer.getId() == correctAnswer.getId()) {
			userAnswerTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.correction.right.text"));
		}
		else {
			userAnswerTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.correction.wrong.text"));
		}
		userAnswerTextView.setText(userAnswerString);

		// The comment is wrapped in a SpannableString and set with BufferType.SPANNABLE, so the
		// TextView keeps a spannable buffer.
		SpannableString text = new SpannableString(commentString);
		commentTextView.setText(text, TextView.BufferType.SPANNABLE);

		// The link row is shown only for a non-empty comment link, the same test the button's
		// click uses.
		if((question.getCommentLink() != null) && (question.getCommentLink().length()>0))
            commentLinkView.setVisibility(View.VISIBLE);
        else
            commentLinkView.setVisibility(View.GONE);

		return v;
		
	}
}

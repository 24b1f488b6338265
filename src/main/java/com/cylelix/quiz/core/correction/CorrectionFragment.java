/*
 * Lets the user page through quiz corrections in a ViewPager whose pages
 * CorrectionFragmentQuestionAdapter builds from a QuizManager. The QuizManager arrives as a
 * Parcelable in the arguments and is kept in the saved state. Previous and next arrows step one
 * page and are hidden at the first and last page, and a bottom button posts a back-to-home
 * NavigationEvent. A localized help bubble is shown once the view has been created.
 */
package com.cylelix.quiz.core.correction;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.quizManager.QuizManager;
import com.cylelix.quiz.core.events.NavigationEvent;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.utils.GATracker;
import com.cylelix.quiz.core.utils.HelpManager;
import com.cylelix.quiz.core.utils.SoundManager;
import com.cylelix.quiz.core.utils.TypefaceManager;

import de.greenrobot.event.EventBus;

public class CorrectionFragment extends Fragment implements View.OnClickListener{
	/**
	 * Key for the QuizManager Parcelable, used in both the arguments and the saved state.
	 */
	private static final String QUIZ_MANAGER_KEY = "QuizManager";

	public static CorrectionFragment newInstance(QuizManager quizManager) {
		CorrectionFragment fragment = new CorrectionFragment();
		Bundle args = new Bundle();
		args.putParcelable(QUIZ_MANAGER_KEY, quizManager);
		fragment.setArguments(args);
		return fragment;
	}

	private ViewPager viewPager;
	private QuizManager quizManager;
	private ImageButton previousButton;
	private ImageButton nextButton;

	public CorrectionFragment() {
		// Required empty public constructor
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that onCreateView can restore it when the fragment is recreated.
		outState.putParcelable(QUIZ_MANAGER_KEY, quizManager);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			quizManager = args.getParcelable(QUIZ_MANAGER_KEY);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		GATracker.sharedInstance().trackView("Correction");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_correction, container, false);
		// Saved state, when present, replaces the QuizManager read from the arguments in onCreate,
		// before the adapter is built from it.
		if (savedInstanceState != null) {
			quizManager = savedInstanceState.getParcelable(QUIZ_MANAGER_KEY);
		}
		this.viewPager = (ViewPager) view.findViewById(R.id.fragment_correction_viewPager);

		this.previousButton = (ImageButton) view.findViewById((R.id.fragment_correction_previouscorrection_button));
		this.previousButton.setOnClickListener(this);
		this.nextButton = (ImageButton) view.findViewById((R.id.fragment_correction_nextcorrection_button));
		this.nextButton.setOnClickListener(this);

		view.findViewById(R.id.fragment_correction_nextscreen_button).setOnClickListener(this);
		((Button)view.findViewById(R.id.fragment_correction_nextscreen_button)).setTextColor(ConfigurationManager.sharedInstance().colorForKey("buttons.color.text"));

		TypefaceManager.sharedInstance().configureViewTypeface(view, R.id.fragment_correction_title_textView, "FUTURA_HEAVY");

		TextView correctionTitleTextView = ((TextView)view.findViewById(R.id.fragment_correction_title_textView));
		correctionTitleTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("navigationBar.color.text"));
		correctionTitleTextView.setText(LocalizationManager.sharedInstance().localizedString("CorrectionViewController.title"));

		((Button) view.findViewById(R.id.fragment_correction_nextscreen_button)).setText(LocalizationManager.sharedInstance().localizedString("CorrectionFragment.backToHome.caption"));

		// The adapter must be set before refreshButtons runs, because that method reads its page
		// count.
		viewPager.setAdapter(new CorrectionFragmentQuestionAdapter(getActivity(), quizManager));
		// Every page change, whether by swipe or by the arrows, updates which arrows are visible.
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				refreshButtons();
			}
		});

		// Sets the arrows for the initial page, which onPageSelected is not called for.
		refreshButtons();

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Shows the localized help caption through HelpManager once this fragment's view exists.
		HelpManager.sharedInstance().showHelp(this, LocalizationManager.sharedInstance().localizedString("CorrectionViewController.helpBubble.caption"));
	}


    @Override
	public void onClick(View view) {
		// All three buttons play the click sound before acting.
		SoundManager.sharedInstance().playSound(SoundManager.SoundEffect.ButtonSoundEffet);

		int id = view.getId();
		if (id == R.id.fragment_correction_nextscreen_button) {
			EventBus.getDefault().post(NavigationEvent.backToHomeNavigationEvent());
		}
		else if(id == R.id.fragment_correction_previouscorrection_button)
		{
			// The bounds checks keep the page index within [0, count - 1], the same limits
			// refreshButtons uses to hide the arrows.
			if(viewPager.getCurrentItem()>0)
				viewPager.setCurrentItem(viewPager.getCurrentItem()-1);
		}
		else if(id == R.id.fragment_correction_nextcorrection_button)
		{
			if(viewPager.getCurrentItem()<viewPager.getAdapter().getCount()-1)
				viewPager.setCurrentItem(viewPager.getCurrentItem()+1);
		}
	}

	private void refreshButtons()
	{
		// With 5 pages, page 0 hides the previous arrow and page 4 hides the next arrow; with a
		// single page, both arrows are hidden.
		if(viewPager.getCurrentItem()==0)
			this.previousButton.setVisibility(View.INVISIBLE);
		else
			this.previousButton.setVisibility(View.VISIBLE);

		if(viewPager.getCurrentItem()==viewPager.getAdapter().getCount()-1)
			this.nextButton.setVisibility(View.INVISIBLE);
		else
			this.nextButton.setVisibility(View.VISIBLE);
	}
}

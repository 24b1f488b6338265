/*
 * Lists the question categories sorted by position, each row showing its name, image and progress,
 * or the reason it is unavailable. The list is rebuilt from the stored categories on every resume,
 * so the progress shown stays current. One availability check drives the row's caption, its color,
 * whether the row is enabled and whether a click starts a quiz. A click on an available row pushes
 * the fragment from quizFragment, which subclasses override to start something else.
 */
package com.cylelix.quiz.core.theme;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.AssetsManager.AssetsManager;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.model.QuestionCategory;
import com.cylelix.quiz.core.data.model.QuizConfiguration;
import com.cylelix.quiz.core.events.NavigationEvent;
import com.cylelix.quiz.core.localization.LocalizationManager;
import com.cylelix.quiz.core.quiz.QuizFragment;
import com.cylelix.quiz.core.utils.SoundManager;
import com.cylelix.quiz.core.utils.TypefaceManager;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The question categories by position, with their progress; an available one starts a quiz.
 */
public class ThemeFragment extends ListFragment {

    private List<QuestionCategory> categories;

    public static Fragment newInstance() {
        return new ThemeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_theme, container, false);
        TextView titleTextView = (TextView) view.findViewById(R.id.fragment_theme_title_textView);
        titleTextView.setText(LocalizationManager.sharedInstance().localizedString("ThemeViewController.title"));
        titleTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("navigationBar.color.text"));
        TypefaceManager.sharedInstance().configureViewTypeface(titleTextView, "FUTURA_HEAVY");
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on each resume refreshes progress and availability after a quiz returns here;
        // the adapter reads this same list.
        categories = QuestionCategory.helper().buildObjects();
        Collections.sort(categories, new Comparator<QuestionCategory>() {
            @Override
            public int compare(QuestionCategory category1, QuestionCategory category2) {
                // Subtraction orders by ascending position; categories with equal positions
                // compare as 0 and keep their relative order, since the sort is stable.
                return category1.getPosition() - category2.getPosition();
            }
        });
        setListAdapter(new ThemeAdapter());
    }

    private static QuizConfiguration.Availability availability(QuestionCategory category) {
        QuizConfiguration configuration = category.getQuizConfiguration();
        // A category with no quiz configuration counts as available.
        return configuration == null ? QuizConfiguration.Availability.Available : configuration.checkAvailability();
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        QuestionCategory category = categories.get(position);
        // Clicks on unavailable rows do nothing here, on top of the adapter reporting those rows
        // as disabled.
        if (availability(category) == QuizConfiguration.Availability.Available) {
            SoundManager.sharedInstance().playSound(SoundManager.SoundEffect.ButtonSoundEffet);
            // The pushed fragment is tagged with the plain quiz's back-stack code even when a
            // subclass returns another fragment.
            EventBus.getDefault().post(NavigationEvent.pushNavigationEvent(quizFragment(category), QuizFragment.BACKSTACK_CODE));
        }
    }

    /**
     * The quiz that a pick starts.
     */
    protected Fragment quizFragment(QuestionCategory category) {
        return QuizFragment.newInstance(category);
    }

    private class ThemeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public Object getItem(int position) {
            return categories.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the category's own id rather than its position.
            return categories.get(position).getId();
        }

        @Override
        public boolean isEnabled(int position) {
            // Disabled rows are not clickable in the ListView, and getView also grays out their
            // text.
            return availability(categories.get(position)) == QuizConfiguration.Availability.Available;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every field below is set on each call to clear leftovers from
            // the row's previous category.
            View cell = convertView != null ? convertView : LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_fragment_theme, parent, false);
            QuestionCategory category = categories.get(position);
            TextView nameTextView = (TextView) cell.findViewById(R.id.cell_fragment_theme_name_textview);
            TextView progressTextView = (TextView) cell.findViewById(R.id.cell_fragment_theme_progress_textview);
            nameTextView.setText(category.getName());
            QuizConfiguration.Availability availability = availability(category);
            if (availability == QuizConfiguration.Availability.Available) {
                Map<String, String> placeholders = new HashMap<>();
                // Progress is read as a fraction and shown as a rounded percentage, so 0.456 shows
                // as 46.
                placeholders.put("PROGRESS", Integer.toString((int) Math.round(category.getProgress() * 100)));
                progressTextView.setText(LocalizationManager.sharedInstance().localizedStringWithPlaceholders("ThemeViewController.progress.caption", placeholders));
            } else {
                // The caption key is built from the availability's enum name as
                // "ThemeViewController.<name>.caption", so each unavailable state needs its own
                // localized string.
                progressTextView.setText(LocalizationManager.sharedInstance().localizedString("ThemeViewController." + availability.name() + ".caption"));
            }
            int textColor = isEnabled(position) ? ConfigurationManager.sharedInstance().colorForKey("texts.color.themePicker.text") : Color.GRAY;
            nameTextView.setTextColor(textColor);
            progressTextView.setTextColor(textColor);
            ((ImageView) cell.findViewById(R.id.cell_fragment_theme_imageview)).setImageDrawable(
                    AssetsManager.sharedInstance().drawableForFile(QuestionCategory.CATEGORIES_FOLDER + "/" + category.getImage() + ".png"));
            return cell;
        }
    }
}

/*
 * Fetches the user's duel counts and shows them as a pie chart of wins, losses and draws with a
 * total caption, or a placeholder message when the total is not positive or the request fails. A
 * fetch starts on each resume and on each LocalizationEvent received while the fragment is
 * registered with the EventBus, between onResume and onPause. Each fetch is tagged with a
 * time-based id stored in currentRequestUID, and every callback checks that id so only the newest
 * request touches the views. The running flag gates chart building and progress bar changes.
 */
package com.cylelix.quiz.core.statistics;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.PercentFormatter;
import com.squareup.okhttp.Response;
import com.cylelix.quiz.core.R;
import com.cylelix.quiz.core.data.configurationManager.ConfigurationManager;
import com.cylelix.quiz.core.data.serverConnection.ServerConnectionRequest;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestUIDErrorAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestUIDFinallyAction;
import com.cylelix.quiz.core.data.serverConnection.actions.ServerConnectionRequestUIDSuccessAction;
import com.cylelix.quiz.core.data.serverConnection.connections.DuelServerConnection;
import com.cylelix.quiz.core.events.LocalizationEvent;
import com.cylelix.quiz.core.localization.LocalizationManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class StatisticsDuelFragment extends Fragment {

    /**
     * Field names read from the "response" object of the server's stats JSON.
     */
    private static final String WIN_KEY = "win";
    private static final String LOSS_KEY = "loss";
    private static final String DRAW_KEY = "draw";
    private static final String TOTAL_KEY = "total";

    /**
     * True between onResume and onPause; a response arriving while paused is stored but not drawn,
     * and the next resume fetches again anyway.
     */
    private boolean running;

    /**
     * Id of the newest request; responses carrying any other id are ignored.
     */
    private String currentRequestUID;
    private JSONObject loadedStatsData;

    private ProgressBar progress;
    private FrameLayout pieLayout;
    private TextView totalDuelTextView;

    public static StatisticsDuelFragment newInstance() {
        StatisticsDuelFragment fragment = new StatisticsDuelFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_statistics_duel, container, false);
        progress = (ProgressBar) view.findViewById(R.id.fragment_statistics_duel_progress);
        pieLayout = (FrameLayout) view.findViewById(R.id.fragment_statistics_duel_piechart);
        totalDuelTextView = (TextView) view.findViewById(R.id.fragment_statistics_duel_total_textview);
        totalDuelTextView.setTextColor(ConfigurationManager.sharedInstance().colorForKey("texts.color.badgesCell.text").intValue());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        running = true;
        EventBus.getDefault().register(this);
        refreshLocalization();
    }

    /**
     * EventBus calls this on the main thread because of the method name. A language change
     * triggers a refetch so the labels are rebuilt in the new language.
     */
    public void onEventMainThread(LocalizationEvent event) {
        refreshLocalization();
    }

    /**
     * Localized strings are only applied when data arrives, so refreshing the text means fetching
     * the stats again.
     */
    private void refreshLocalization() {
        refreshDuels();
    }

    @Override
    public void onPause() {
        super.onPause();
        running = false;
        EventBus.getDefault().unregister(this);
    }

    private void refreshDuels() {
        // Clears the previous chart and hides the caption so stale results are not shown while the
        // new request runs.
        pieLayout.removeAllViewsInLayout();
        totalDuelTextView.setVisibility(View.INVISIBLE);

        showLoadingIndicator();

        // Millisecond timestamp used as the request id; storing it makes every earlier request
        // stale.
        final String requestUID = Long.toString(new Date().getTime());
        this.currentRequestUID = requestUID;

        DuelServerConnection.duelStats(requestUID, new ServerConnectionRequestUIDSuccessAction() {
            @Override
            public void execute(String requestUID, ServerConnectionRequest request, JSONObject jsonData, Response response) {
                // Drops responses from superseded requests, so a slow early reply cannot overwrite
                // newer data.
                if (currentRequestUID.equals(requestUID)) {
                    loadedStatsData = jsonData.optJSONObject("response");

                    if (running) {
                        try {
                            // A total of exactly 1 uses the singular label; for example, a total
                            // of 5 gives "5", a line break, then the plural label.
                            if (loadedStatsData.getInt(TOTAL_KEY) > 0) {
                                if (loadedStatsData.getInt(TOTAL_KEY) == 1)
                                    totalDuelTextView.setText(1 + "\n" + LocalizationManager.sharedInstance().localizedString("DuelsStatsViewController.duel.singular"));
                                else
                                    totalDuelTextView.setText(loadedStatsData.getInt(TOTAL_KEY) + "\n" + LocalizationManager.sharedInstance().localizedString("DuelsStatsViewController.duel.plural"));
                                // A fresh chart is added each time; refreshDuels removed the old
                                // one.
                                PieChart pieChart = new PieChart(getActivity());
                                pieLayout.addView(pieChart);
                                pieChart.setDrawHoleEnabled(true);
                                pieChart.setHoleColorTransparent(true);
                                pieChart.setHoleRadius(30f);
                                pieChart.setTransparentCircleRadius(30f);
                                // Slices show shares of the sum; for example, 3 wins and 1 loss
                                // are drawn as 75% and 25%.
                                pieChart.setUsePercentValues(true);

                                ArrayList<Entry> yVals = new ArrayList<Entry>();
                                ArrayList<String> xVals = new ArrayList<String>();

                                // x index counts only the categories with a non-zero value
                                int i = 0;
                                ArrayList<Integer> colors = new ArrayList<Integer>();
                                // Zero categories are skipped so no empty slices appear, and
                                // colors are added in the same branch to stay aligned with the
                                // entries. Example: 0 wins, 2 losses and 1 draw put the loss at
                                // index 0 and the draw at index 1.
                                if (loadedStatsData.getInt(WIN_KEY) > 0) {
                                    yVals.add(new Entry(loadedStatsData.getInt(WIN_KEY), i));
                                    xVals.add(LocalizationManager.sharedInstance().localizedString("globals.win"));
                                    colors.add(ConfigurationManager.sharedInstance().colorForKey("duelStats.color.win"));
                                    i++;
                                }
                                if (loadedStatsData.getInt(LOSS_KEY) > 0) {
                                    yVals.add(new Entry(loadedStatsData.getInt(LOSS_KEY), i));
                                    xVals.add(LocalizationManager.sharedInstance().localizedString("globals.loss"));
                                    colors.add(ConfigurationManager.sharedInstance().colorForKey("duelStats.color.defeat"));
                                    i++;
                                }
                                if (loadedStatsData.getInt(DRAW_KEY) > 0) {
                                    yVals.add(new Entry(loadedStatsData.getInt(DRAW_KEY), i));
                                    xVals.add(LocalizationManager.sharedInstance().localizedString("globals.draw"));
                                    colors.add(ConfigurationManager.sharedInstance().colorForKey("duelStats.color.draw"));
                                }

                                // Empty label, as the legend is disabled below.
                                PieDataSet dataSet = new PieDataSet(yVals, "");

                                dataSet.setColors(colors);

                                PieData data = new PieData(xVals, dataSet);
                                data.setValueFormatter(new PercentFormatter());
                                data.setValueTextSize(16f);
                                data.setValueTextColor(Color.WHITE);

                                pieChart.setData(data);

                                pieChart.setDescription("");
                                pieChart.getLegend().setEnabled(false);
                                // Slices animate in over 2000 ms.
                                pieChart.animateY(2000);

                                pieChart.invalidate();
                            } else {
                                totalDuelTextView.setText(LocalizationManager.sharedInstance().localizedString("DuelsStatsViewController.placeholder.message"));
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The finally action repeats these two steps under the same request-id check.
                    hideLoadingIndicator();
                    totalDuelTextView.setVisibility(View.VISIBLE);
                }
            }
        }, new ServerConnectionRequestUIDErrorAction() {
            @Override
            public void execute(String requestUID, ServerConnectionRequest request, Response response, String errorMessage, Exception exception) {
                // On error the placeholder message replaces the caption; the text is set even
                // while paused.
                if (currentRequestUID.equals(requestUID)) {
                    showLoadingError();
                }
            }
        }, new ServerConnectionRequestUIDFinallyAction() {
            @Override
            public void execute(String requestUID, ServerConnectionRequest request) {
                // Runs after success or error, so the caption becomes visible and the spinner
                // hides either way.
                if (currentRequestUID.equals(requestUID)) {
                    hideLoadingIndicator();
                    totalDuelTextView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * The progress bar changes only while running; the same guard is used in the other two helpers
     * below.
     */
    private void showLoadingIndicator() {
        if (running) {
            progress.setVisibility(View.VISIBLE);
        }
    }

    private void showLoadingError() {
        if (running) {
            progress.setVisibility(View.INVISIBLE);
        }
        totalDuelTextView.setText(LocalizationManager.sharedInstance().localizedString("DuelsStatsViewController.placeholder.message"));
    }

    private void hideLoadingIndicator() {
        if (running) {
            progress.setVisibility(View.INVISIBLE);
        }
    }
}

/*
 * Robolectric tests for QuizFragment, reached through a chapter's practice link in
 * SubjectActivity. setUp signs in, opens subject "11" and waits until rlContents is visible before
 * any chapter is searched. openPractice taps the practice link of the named chapter and returns
 * whichever fragment then sits in fragmentLayout. answer() picks an option and taps btnNext, which
 * submits it; a further tap on btnNext moves to the next question. scoreAfterTimeRunsOut advances
 * the main looper clock five minutes, waits for the score dialog and returns its view, which
 * carries tvScore, tvMessage and tvContinue.
 */
package com.calravel.smartup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.calravel.smartup.fragment.QuizFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

/**
 * The chapter quiz, opened from a chapter's practice card in SubjectActivity: questions, the
 * per-answer check, and the answers posted and scored when the time runs out; a quiz that fails to
 * load.
 */
@RunWith(RobolectricTestRunner.class)
public class QuizFragmentTest {

    /**
     * Replaced in the one test that opens subject "12" instead.
     */
    private SubjectActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.init();
        TestSupport.signIn("919800000001");
        activity = Robolectric.buildActivity(SubjectActivity.class,
                new Intent().putExtra("subject_id", "11")).setup().get();
        // The chapter list is ready only after the subject loads asynchronously, and rlContents
        // turning visible marks that.
        TestSupport.waitFor(() -> activity.findViewById(R.id.rlContents).getVisibility() == View.VISIBLE);
    }

    private QuizFragment openPractice(String chapter) throws Exception {
        RecyclerView chapters = activity.findViewById(R.id.rvSubject);
        // Only rows currently attached to the RecyclerView are searched, so the chapter must be on
        // screen; the loop has no break, so every matching row is tapped.
        for (int i = 0; i < chapters.getChildCount(); i++) {
            View row = chapters.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tvTitle)).getText().toString().equals(chapter))
                row.findViewById(R.id.tvPractice).performClick();
        }
        // Commits the transaction started by the tap, so findFragmentById sees the quiz instead of
        // null.
        activity.getSupportFragmentManager().executePendingTransactions();
        return (QuizFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
    }

    private void answer(QuizFragment quiz, int option) {
        // Options 1 to 4 map to rl1 to rl4; any other number throws
        // ArrayIndexOutOfBoundsException.
        quiz.getView().findViewById(new int[]{R.id.rl1, R.id.rl2, R.id.rl3, R.id.rl4}[option - 1]).performClick();
        // Here btnNext acts as the submit button for the chosen option.
        quiz.getView().findViewById(R.id.btnNext).performClick();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Waits for the score dialog that the end of the time brings, and returns its view. */
    private View scoreAfterTimeRunsOut() throws Exception {
        // Advancing the clock by five minutes runs the quiz timer to its end; posting and scoring
        // happen afterwards, hence the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        // Taking the root view of tvScore returns the whole dialog layout, so callers can read
        // tvMessage and tap tvContinue.
        return ShadowDialog.getLatestDialog().findViewById(R.id.tvScore).getRootView();
    }

    @Test
    public void practiceCardOpensTheQuizAndEachAnswerIsChecked() throws Exception {
        QuizFragment quiz = openPractice("Rational Numbers");
        // The total reading "/3" shows that the three questions have loaded.
        TestSupport.waitFor(() -> text(quiz.getView(), R.id.tvTotalQuestionNo).equals("/3"));
        assertEquals("Qualifying Score : 2", text(quiz.getView(), R.id.tvQScore));

        // Option 1 is the right answer to question 1; after a submit, btnNext reads "Next
        // Question".
        answer(quiz, 1);
        assertEquals("Congrats, right answer", ShadowToast.getTextOfLatestToast());
        assertEquals("Next Question", text(quiz.getView(), R.id.btnNext));
        quiz.getView().findViewById(R.id.btnNext).performClick();
        // Option 1 is wrong for question 2.
        answer(quiz, 1);
        assertEquals("Sorry, wrong answer", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsShowOneLetterAndAnAnsweredQuestionKeepsItsButtonAfterPrevAndNext() throws Exception {
        QuizFragment quiz = openPractice("Rational Numbers");
        TestSupport.waitFor(() -> text(quiz.getView(), R.id.tvTotalQuestionNo).equals("/3"));
        View view = quiz.getView();
        // The answer text stays empty until an answer is submitted, and each option carries a
        // single letter prefix.
        assertEquals("", text(view, R.id.tvAnswer1));
        assertEquals("a. 3/4", text(view, R.id.tvOption1));

        answer(quiz, 1);
        view.findViewById(R.id.btnNext).performClick();
        // Question 2 is answered with option 2; Prev then returns to question 1.
        answer(quiz, 2);
        view.findViewById(R.id.btnPrev).performClick();
        assertEquals("Question 1", text(view, R.id.tvQuestionNo));
        assertEquals("Submit Answer", text(view, R.id.btnNext));
        // On question 1 the button reads "Submit Answer" again, so the first tap submits and the
        // second moves on to question 2.
        view.findViewById(R.id.btnNext).performClick();
        view.findViewById(R.id.btnNext).performClick();

        assertEquals("Question 2", text(view, R.id.tvQuestionNo));
        // The option submitted earlier keeps its tick after the Prev and Next moves.
        assertEquals(View.VISIBLE, view.findViewById(R.id.tick2).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.btnNext).getVisibility());
        assertEquals("Submit Answer", text(view, R.id.btnNext));
        view.findViewById(R.id.btnNext).performClick();
        assertEquals("Next Question", text(view, R.id.btnNext));
        view.findViewById(R.id.btnNext).performClick();
        assertEquals("Question 3", text(view, R.id.tvQuestionNo));
    }

    @Test
    public void textQuestionAfterAOneAnswerHtmlQuestionShowsItsFirstTwoOptions() throws Exception {
        activity = Robolectric.buildActivity(SubjectActivity.class,
                new Intent().putExtra("subject_id", "12")).setup().get();
        TestSupport.waitFor(() -> activity.findViewById(R.id.rlContents).getVisibility() == View.VISIBLE);
        QuizFragment quiz = openPractice("Crop Production");
        TestSupport.waitFor(() -> text(quiz.getView(), R.id.tvTotalQuestionNo).equals("/3"));
        // The first question of this chapter shows only one option, so cv2 is hidden.
        assertEquals(View.GONE, quiz.getView().findViewById(R.id.cv2).getVisibility());

        answer(quiz, 1);
        quiz.getView().findViewById(R.id.btnNext).performClick();
        assertEquals("Question 2", text(quiz.getView(), R.id.tvQuestionNo));
        assertEquals(View.VISIBLE, quiz.getView().findViewById(R.id.cv1).getVisibility());
        // The text question that follows shows its first two option cards again.
        assertEquals(View.VISIBLE, quiz.getView().findViewById(R.id.cv2).getVisibility());
    }

    @Test
    public void quizThatFailsToLoadStopsLoadingAndSaysSo() throws Exception {
        // The quiz is opened while TestSupport.offline is in effect, so its load fails; the
        // shimmer hiding marks the end of loading.
        TestSupport.offline(() -> {
            QuizFragment quiz = openPractice("Rational Numbers");
            TestSupport.waitFor(() -> quiz.getView().findViewById(R.id.shimmer_view_container).getVisibility() == View.GONE);
        });
        assertEquals("Something went wrong, Please try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void answersArePostedWhenTheTimeRunsOutAndScoredAsNotQualified() throws Exception {
        QuizFragment quiz = openPractice("Rational Numbers");
        TestSupport.waitFor(() -> text(quiz.getView(), R.id.tvTotalQuestionNo).equals("/3"));
        // One right answer out of three falls below the qualifying score of 2.
        answer(quiz, 1);

        View score = scoreAfterTimeRunsOut();
        assertEquals("Your Score : 1/3", text(score, R.id.tvScore));
        assertEquals("Sorry, You have not qualified for this practice test, Try again later",
                text(score, R.id.tvMessage));
    }

    @Test
    public void qualifiedScoreAndContinueReloadsTheSubject() throws Exception {
        RecyclerView featured = activity.findViewById(R.id.rvFeatured);
        // The featured count is taken before the quiz, to check that reloading the subject does
        // not duplicate its items.
        int featuredCount = featured.getAdapter().getItemCount();
        QuizFragment quiz = openPractice("Rational Numbers");
        TestSupport.waitFor(() -> text(quiz.getView(), R.id.tvTotalQuestionNo).equals("/3"));
        answer(quiz, 1);
        quiz.getView().findViewById(R.id.btnNext).performClick();
        // Option 1 right on question 1 and option 2 on question 2 give 2/3, which meets the
        // qualifying score.
        answer(quiz, 2);

        View score = scoreAfterTimeRunsOut();
        assertEquals("Your Score : 2/3", text(score, R.id.tvScore));
        assertEquals("Congrats, You have been qualified", text(score, R.id.tvMessage));

        // Continue removes the quiz fragment and reloads the subject; rlContents turns visible
        // again once that load finishes.
        score.findViewById(R.id.tvContinue).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout));
        TestSupport.waitFor(() -> activity.findViewById(R.id.rlContents).getVisibility() == View.VISIBLE);
        assertEquals(featuredCount, featured.getAdapter().getItemCount());
    }

    @Test
    public void chapterWithoutQuestionsIsToldAndClosed() throws Exception {
        // The fragment is added at first, then removes itself once it learns the chapter has no
        // questions.
        assertNotNull(openPractice("Linear Equations"));
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout) == null);
        ArrayList<View> told = new ArrayList<>();
        // findViewsWithText searches the whole window, so the message must appear exactly once on
        // screen.
        activity.getWindow().getDecorView().findViewsWithText(told, "Quiz is being updated, Please check later",
                View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, told.size());
    }
}

/*
 * Holds a failed test's report: whether to make a full report, whether to repeat, and the subject,
 * title and text, all set once in the constructor.
 */
package app.control;

/**
 * The report of a failed diagnostic test.
 */
public class TestResult {
    public final boolean makeFullReport;
    public final boolean repeat;
    public final String subject;
    public final String title;
    public final String text;

    public TestResult(boolean fMakeFullReport, boolean fRepeat, String strSubject, String strTitle, String strText) {
        makeFullReport = fMakeFullReport;
        repeat = fRepeat;
        subject = strSubject;
        title = strTitle;
        text = strText;
    }
}

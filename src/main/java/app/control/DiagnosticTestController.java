/*
 * Runs the diagnostic test through the shared Test engine and reports progress by broadcast.
 * startTest records the initial text and config, marks the flow in-step and starts the engine,
 * keeping the handle it returns. The engine then calls back once per step, and each step appends a
 * line to the progress text. A final success or failure callback stores the outcome. startTest and
 * every callback broadcast the new state value; cancelTest cancels by the saved handle and sets
 * idle without broadcasting.
 */
package app.control;

import JavaVoipCommonCodebaseItf.Test.ITest;
import JavaVoipCommonCodebaseItf.Test.Test;

import android.content.Context;
import android.content.Intent;

import java.util.Locale;

import util.Logger;

public class DiagnosticTestController implements ITest {

    private int testHandle = 0;

    FlowState state = FlowState.idle;

    String progressText = null;
    TestResult result = null;
    String testConfig= null;

    Context context;

    public DiagnosticTestController(Context context) {
        this.context = context;


    }

    @Override
    public void ITestResultFailed(int iTestHandle, boolean fMakeFullReport, boolean fRepeat, String strSubject, String strTitle, String strText) {

        result = new TestResult(fMakeFullReport, fRepeat, strSubject, strTitle, strText);
        state = FlowState.finished_failed;

        broadcastState();

    }

    @Override
    public void ITestResultOk(int iTestHandle) {

        state = FlowState.finished_success;
        broadcastState();

    }

    @Override
    public void ITestTestDataEachStep(int iTestHandle, String strTestName, String strTestResult) {
        // After a null start text, the first step begins the log and later steps add a newline
        // first. Example: a null start, then steps A/ok and B/ok, gives "A ...ok" followed by "B
        // ...ok" on the next line.
        if (progressText == null) {

            progressText = String.format(Locale.US,
                    "%s ...%s", strTestName, strTestResult);
        }
        else {
            progressText += String.format(Locale.US,
                    "\n%s ...%s", strTestName, strTestResult);
        }

        state = FlowState.inStep;
        broadcastState();

    }

    public void cancelTest() {

        Logger.debug("DYCOLO", "--== CANCEL DIAGNOSE tests ==--");

        Test.getInstance().Cancel(testHandle);
        state = FlowState.idle;
    }


    public void startTest(String initialProgress, String testConfig) {

        this.progressText = initialProgress;
        this.testConfig = testConfig;

        state = FlowState.inStep;

        broadcastState();

        // Start actual work
        int[] startResultList = new int[1];

        // Start fills slot 0 of the one-element array with the handle that cancelTest later passes
        // back.
        Test.getInstance().Start(startResultList, this.testConfig);

        testHandle = startResultList[0];

    }

    public TestResult getResult() {
        return result;
    }

    public String getProgressText() {
        return progressText;
    }

    public boolean isRunning() {
        return state == FlowState.inStep;
    }

    private void broadcastState() {
        Intent intent = new Intent("finarea.MobileVoip.BroadCastId.TEST_CHANGED");
        intent.putExtra("finarea.MobileVoip.Value.TEST_STATE", state.getValue());
        context.sendBroadcast(intent);
    }
}

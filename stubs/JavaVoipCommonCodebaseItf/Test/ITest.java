// Stand-in for the VoIP engine (a native library with the provider's servers, not to be had here).
package JavaVoipCommonCodebaseItf.Test;

/** The engine's reports of a diagnostic test. */
public interface ITest {
    void ITestResultFailed(int iTestHandle, boolean fMakeFullReport, boolean fRepeat, String strSubject, String strTitle, String strText);

    void ITestResultOk(int iTestHandle);

    void ITestTestDataEachStep(int iTestHandle, String strTestName, String strTestResult);
}

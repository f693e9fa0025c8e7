/*
 * Checks that each enum's value or code survives a round trip through its lookup method, and what
 * happens to input that matches no constant: flow and receive states throw
 * InvalidParameterException, while verification methods and result codes fall back to a default
 * constant.
 */
package app.control;

import static org.junit.Assert.assertEquals;

import java.security.InvalidParameterException;

import org.junit.Test;

/**
 * The value mappings the jobs rest on, including their unknown values.
 */
public class EnumMappingTest {

    @Test
    public void flowAndReceiveStatesMapBackAndRejectUnknownValues() {
        // Each constant goes through getValue and then fromValue and must come back unchanged, so
        // two constants that shared a value would fail here.
        for (FlowState state : FlowState.values()) {
            assertEquals(state, FlowState.fromValue(state.getValue()));
        }
        for (VoipUserAccount.ReceiveState state : VoipUserAccount.ReceiveState.values()) {
            assertEquals(state, VoipUserAccount.ReceiveState.fromValue(state.getValue()));
        }
        // The AssertionError is reached only if fromValue returns instead of throwing, and the
        // catch takes only InvalidParameterException, so the test then fails.
        try {
            FlowState.fromValue(4);
            throw new AssertionError("4 is no flow state");
        } catch (InvalidParameterException expected) {
        }
        try {
            VoipUserAccount.ReceiveState.fromValue(-1);
            throw new AssertionError("-1 is no receive state");
        } catch (InvalidParameterException expected) {
        }
    }

    @Test
    public void verificationCodesMapBackAndUnknownCodesFallBack() {
        for (VoipUserAccount.PhoneVerification.VerificationMethod method : VoipUserAccount.PhoneVerification.VerificationMethod.values()) {
            assertEquals(method, VoipUserAccount.PhoneVerification.VerificationMethod.fromCode(method.getCode()));
        }
        for (VoipUserAccount.PhoneVerification.VerificationResultCode code : VoipUserAccount.PhoneVerification.VerificationResultCode.values()) {
            assertEquals(code, VoipUserAccount.PhoneVerification.VerificationResultCode.fromCode(code.getCode()));
        }
        // Unmatched codes do not throw: 7 must give Unspecified and 1001 must give rcUnknown.
        assertEquals(VoipUserAccount.PhoneVerification.VerificationMethod.Unspecified, VoipUserAccount.PhoneVerification.VerificationMethod.fromCode(7));
        assertEquals(VoipUserAccount.PhoneVerification.VerificationResultCode.rcUnknown, VoipUserAccount.PhoneVerification.VerificationResultCode.fromCode(1001));
    }
}

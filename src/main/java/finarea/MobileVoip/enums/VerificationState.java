package finarea.MobileVoip.enums;

/**
 * What the caller-ID verification wizard is doing.
 */
public enum VerificationState {
    addCallerId
}

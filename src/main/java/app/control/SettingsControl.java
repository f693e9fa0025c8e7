package app.control;

/**
 * The user's settings, handed to the account control with the other controls.
 */
public class SettingsControl {
}

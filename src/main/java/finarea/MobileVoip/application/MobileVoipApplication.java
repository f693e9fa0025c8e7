package finarea.MobileVoip.application;

import shared.MobileVoip.MobileApplication;

/**
 * The application class the manifest names; all of its work is in MobileApplication.
 */
public class MobileVoipApplication extends MobileApplication {
}
